/*
 * Drives until the car leaves the ground at a crest, then checks that it flies above its shadow
 * and lands back at groundY with dust.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JumpTest {
    @Test
    public void overTheCrestTheCarFliesAboveItsShadowAndLandsWithDust() throws Exception {
        Race.start();
        Race.cruise(200);
        Sprite car = Game.player;
        // Waits for the airborne bit 0x20000.
        for (int i = 0; i < 100 && (car.flags & 0x20000) == 0; i++) {
            Race.cruise(1);
        }
        Race.cruise(2);
        assertTrue(car.posY > Sprite.groundY);
        // the car's ground row as chase(null) draws it: the shadow stays lower, on the road
        int carRow = 114 + (RoadRenderer.cameraY - car.posY >> 8) - RoadRenderer.cameraHeight;
        assertTrue(Sprite.shadow.posY > carRow);
        int dust = 0;
        for (int i = 0; i < 20 && dust == 0; i++) {
            Race.cruise(1);
            for (int e = 0; e < Game.effectCount; e++) {
                // Dust is counted as effects showing frame 15.
                dust += Game.effects[e].frameIndex == 15 ? 1 : 0;
            }
        }
        // After landing the airborne bit is clear and the car is back at groundY.
        assertEquals(0, car.flags & 0x20000);
        assertEquals(car.posY, Sprite.groundY);
        assertTrue(dust > 0);
    }
}
