/*
 * Follows the helicopter chaser from its arrival and checks that it rises and falls along the
 * track and is gone after more than 300 ticks.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelicopterFlightTest {
    @Test
    public void itClimbsOverTheTunnelDivesUnderTheBridgeAndLeavesAfter300Ticks() throws Exception {
        Race.start();
        while (Game.focus == null || Game.focus.kind != 10) {
            Race.drive(1, 0, true);
        }
        Sprite helicopter = Game.focus;
        boolean over = false;
        boolean under = false;
        int ticks = 0;
        for (; Game.focus != null && ticks < 400; ticks++) {
            int baseline = helicopter.baseline;
            Race.drive(1, 0, true);
            // Phase 50 must see baseline fall and phase 51 see it rise.
            over |= helicopter.phase == 50 && helicopter.baseline < baseline;
            under |= helicopter.phase == 51 && helicopter.baseline > baseline;
        }
        assertTrue(over && under);
        // The loop ends when focus clears, which has to take more than 300 ticks and leave the
        // helicopter dead.
        assertTrue(ticks > 300 && helicopter.dead);
    }
}
