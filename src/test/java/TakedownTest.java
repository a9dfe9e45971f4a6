/*
 * In mode 1, steers the car into the nearest opponent ahead until its targetState turns
 * non-negative. It checks for a knock, sparks, the opponent at the road edge, one takedown
 * counted, 2500 points and text 31 announced. It also checks that the push flag clears 20 ticks
 * later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TakedownTest {
    @Test
    public void rammingAnOpponentAgainstTheEdgeTakesItDown() throws Exception {
        Race.start("--propertiesjad", "src/test/resources/mode1.jad");
        Race.cruise(240);
        Sprite rival = Race.find(4);
        int score = Game.totalScore;
        int sparks = 0;
        boolean knocked = false;
        // A negative targetState means the opponent has not been taken down yet.
        for (int i = 0; i < 40 && rival.targetState < 0; i++) {
            Game.pressed = rival.posX > Game.player.posX ? 0x4 : 0x8;
            Race.step(1);
            // The knock shows as flag 0x40000 together with a nonzero params[0].
            knocked |= (rival.flags & 0x40000) != 0 && rival.params[0] != 0;
            for (int e = 0; e < Game.effectCount; e++) {
                // Effects with positive posZ are counted as sparks.
                sparks += Game.effects[e].posZ > 0 ? 1 : 0;
            }
        }
        assertTrue(knocked && sparks > 0);
        // The opponent must end within 3 of the road edge or beyond it.
        assertTrue(Math.abs(rival.posX) >= RoadRenderer.roadEdge - 3);
        assertEquals(1, Game.counters[1]);
        assertEquals(score + 2500, Game.totalScore);
        assertTrue(Race.announced(31));
        Race.step(20);
        assertEquals("the push has ended", 0, rival.flags & 0x40000);
    }
}
