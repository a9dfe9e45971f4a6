/*
 * Provides the helpers for the police tests: one brings the police into a chase, and one runs
 * ticks until the police is beaten and gone. The test holds fire after the chase starts and
 * expects the police to be beaten by cruising alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PoliceTest {
    /**
     * After 150 cruised ticks, the focus must be a kind 5 sprite in phase 2, 12800 ahead plus one
     * tick of its own speed.
     */
    static Sprite chasing() {
        Race.cruise(150);
        Sprite police = Game.focus;
        assertEquals(5, police.kind);
        assertEquals(2, police.phase);
        assertEquals(Game.player.posZ + 12800 + police.speed, police.posZ);
        return police;
    }

    // ticks until the police is beaten: 5000 on that tick and texts[37]; then it leaves
    static void beat(Sprite police, Runnable tick) {
        int gain = 0;
        // Runs up to 60 ticks. gain keeps the score change of the last tick, which is the tick
        // that set counters[0].
        for (int i = 0; i < 60 && Game.counters[0] == 0; i++) {
            int score = Game.totalScore;
            tick.run();
            gain = Game.totalScore - score;
        }
        assertEquals(1, Game.counters[0]);
        assertEquals(5000, gain);
        assertTrue(Race.announced(37));
        // Cruises until the police is no longer the focus.
        while (Game.focus != null) {
            Race.cruise(1);
        }
        assertTrue(police.dead);
    }

    @Test
    public void theMarkerBringsThePoliceThatNitroLeavesBehind() throws Exception {
        Race.start();
        Sprite police = chasing();
        Race.press(Canvas.FIRE);
        beat(police, () -> Race.cruise(1));
    }
}
