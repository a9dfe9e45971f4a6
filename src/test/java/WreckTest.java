/*
 * Holds left at cruising speed until flag 0x4000000 marks the car as wrecked. It checks text 30
 * and frame 30, then waits for the flag to clear and checks that the car is back at x 0 with full
 * health and a running stun timer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class WreckTest {
    @Test
    public void atZeroHealthTheCarIsWreckedThenRecoversBlinkingMidRoad() throws Exception {
        Race.start();
        Race.cruise(120);
        Sprite car = Game.player;
        Race.press(Canvas.LEFT);
        // Holds left for up to 100 ticks, off the road, until the wreck flag is set.
        for (int i = 0; i < 100 && (car.flags & 0x4000000) == 0; i++) {
            Race.step(1);
        }
        Race.release(Canvas.LEFT);
        assertTrue((car.flags & 0x4000000) != 0);
        assertEquals(Race.text(30), Game.messageText);
        assertEquals(30, car.frameIndex);
        for (int i = 0; i < 100 && (car.flags & 0x4000000) != 0; i++) {
            Race.step(1);
        }
        assertEquals(0, car.posX);
        assertEquals(Sprite.maxHealth, Sprite.health);
        // A positive stunTimer is the blinking after recovery.
        assertTrue(Sprite.stunTimer > 0);
    }
}
