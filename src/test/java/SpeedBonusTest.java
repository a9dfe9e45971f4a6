/*
 * Checks the two speed bonuses. Holding above 200 for 25 ticks sets counters[4], adds 100 and
 * announces text 39. Holding above 300, which needs nitro, sets counters[5], adds 200 and
 * announces text 41.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class SpeedBonusTest {
    @Test
    public void twentyFiveTicksAboveTwoAndThreeHundredScoreAndAnnounce() throws Exception {
        Race.start();
        // speed >> 9 gives the speed in the units of these limits.
        while (Game.player.speed >> 9 <= 200) {
            Race.cruise(1);
        }
        int score = Game.totalScore;
        // 26 ticks cover the 25-tick hold plus the tick that awards the bonus.
        Race.cruise(26);
        assertEquals(1, Game.counters[4]);
        assertEquals(score + 100, Game.totalScore);
        assertTrue(Race.announced(39));

        while (Game.player.speed < Sprite.topSpeed) {
            Race.cruise(1);
        }
        // Nitro is needed to pass topSpeed and reach 300.
        Race.press(Canvas.FIRE);
        while (Game.player.speed >> 9 < 300) {
            Race.cruise(1);
        }
        score = Game.totalScore;
        Race.cruise(26);
        assertEquals(1, Game.counters[5]);
        assertEquals(score + 200, Game.totalScore);
        assertTrue(Race.announced(41));
    }
}
