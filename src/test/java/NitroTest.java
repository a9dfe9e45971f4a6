/*
 * Cruises up to speed and fires once, then checks that a charge is spent and a sheet 28 effect
 * shows. While the burst runs, a second press spends no further charge, and the burst lifts the
 * speed above topSpeed until its timer reaches zero. With the charges set to zero, fire starts no
 * burst.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class NitroTest {
    @Test
    public void fireSpendsAChargeOnAThirtyTickBurstPastTheCap() throws Exception {
        Race.start();
        Race.cruise(180);
        Sprite car = Game.player;
        Race.press(Canvas.FIRE);
        Race.release(Canvas.FIRE);
        Race.cruise(2);
        // params[3] holds the charges left, and params[2] holds the burst's remaining ticks.
        assertEquals(4, car.params[3]);
        assertTrue(Race.effects(28) > 0);
        Race.press(Canvas.FIRE);
        Race.cruise(20);
        assertEquals("a burst running spends no charge", 4, car.params[3]);
        assertTrue(car.speed > Sprite.topSpeed);
        Race.cruise(9);
        // The 2, 20 and 9 cruised ticks since the first press cover the whole burst.
        assertEquals(0, car.params[2]);

        car.params[3] = 0;
        Race.press(Canvas.FIRE);
        Race.cruise(1);
        assertEquals("no charge, no burst", 0, car.params[2]);
    }
}
