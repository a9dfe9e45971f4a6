/*
 * Starts the race with a properties file that selects play mode 1. It checks that opponents start
 * at a shallower depth than in the default mode and with half their energy, and that no type 2
 * objects appear. It then checks that the player passes an opponent, and that holding left for a
 * while lets a passed opponent catch up and overtake.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ModeOneTest {
    /**
     * Tells whether any opponent (kind 4) is ahead of the player when ahead is true, or behind it
     * when ahead is false.
     */
    static boolean anyOpponent(boolean ahead) {
        for (int i = 0; i < Game.sceneCount; i++) {
            Sprite s = Game.sceneObjects[i];
            // The > comparison binds tighter than ==, so this tests (posZ > player posZ) == ahead.
            if (s.kind == 4 && s.posZ > Game.player.posZ == ahead) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opponentsStartNearerWithHalfTheEnergyRaceAndPass() throws Exception {
        Race.start("--propertiesjad", "src/test/resources/mode1.jad");
        assertEquals(1, Game.playMode);
        Sprite near = Race.find(4);
        // The shift is (sum) << (4 - variant), five bits less than the default mode's 9 - variant,
        // so for example variant 0 starts 32 times nearer.
        OpponentsTest.assertStartDepth(12800 + 100072 + RoadRenderer.projectionDepth << 4 - near.variant, near);
        // Energy is half of the unsigned byte at offset 2 of the variant's 7-byte record.
        assertEquals((RoadRenderer.spriteData[near.variant * 7 + 2] & 255) / 2, near.energy);
        assertFalse(anyOpponent(false));
        for (int t = 0; t < 250; t++) {
            Race.cruise(1);
            for (int i = 0; i < Game.sceneCount; i++) {
                Sprite s = Game.sceneObjects[i];
                assertFalse("objects of type 2 are left out", s.kind == 12 && s.params[0] == 2);
            }
        }
        assertTrue("the player passed one", anyOpponent(false));
        Sprite passed = null;
        // Takes the first opponent in scene order. The loop has no bound, so it relies on the
        // assertion above having found an opponent.
        for (int i = 0; passed == null; i++) {
            passed = Game.sceneObjects[i].kind == 4 ? Game.sceneObjects[i] : null;
        }
        // off the road the player grows hot, and opponents behind a hot player catch up
        Race.press(Canvas.LEFT);
        Race.step(25);
        Race.release(Canvas.LEFT);
        assertTrue(Game.player.energy > passed.energy);
        // Weaves for up to 200 ticks, stopping once the chosen opponent is ahead again.
        for (int i = 0; i < 200 && passed.posZ < Game.player.posZ; i++) {
            Race.drive(1, 0, true);
        }
        assertTrue("and is passed", passed.posZ > Game.player.posZ);
    }
}
