/*
 * Checks that a corner number key drifts, fills the boost and drains it after release, and that a
 * side key counts as a drift only if it comes shortly after DOWN.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DriftTest {
    @Test
    public void aCornerKeyDriftsFillingTheBoostThatDrainsWhenLetGo() throws Exception {
        Race.start();
        Race.cruise(200);
        Sprite car = Game.player;
        Race.game.screen.keyPressed(Canvas.KEY_NUM1);
        Race.step(1);
        // One tick after the press, only the drift bit 0x80000 is set.
        assertEquals(0x80000, car.flags & 0x180000);
        assertTrue(Race.effects(28) > 0);
        Race.step(8);
        assertEquals("full: the boost is active", 0x180000, car.flags & 0x180000);
        assertEquals(Game.data[47], Sprite.boost);
        Race.game.screen.keyReleased(Canvas.KEY_NUM1);
        Race.step(1);
        // After release only 0x100000 is left, and 30 ticks later the boost is 0.
        assertEquals(0x100000, car.flags & 0x180000);
        Race.cruise(30);
        assertEquals(0, Sprite.boost);

        Race.press(Canvas.DOWN);
        Race.release(Canvas.DOWN);
        Race.cruise(6);
        Race.press(Canvas.LEFT);
        Race.step(1);
        Race.release(Canvas.LEFT);
        // DOWN followed 6 ticks later by a side key does not drift, but 3 ticks later it does.
        assertEquals("a side key 6 ticks after DOWN is no drift", 0, car.flags & 0x80000);
        Race.press(Canvas.DOWN);
        Race.release(Canvas.DOWN);
        Race.cruise(3);
        Race.press(Canvas.LEFT);
        Race.step(1);
        assertEquals(0x80000, car.flags & 0x80000);
    }
}
