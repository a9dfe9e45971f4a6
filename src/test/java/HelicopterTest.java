/*
 * Checks that the helicopter catches a car that keeps cruising: its hit count reaches 22, alert 18
 * is raised and the race then stays frozen with the caught text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelicopterTest {
    @Test
    public void itsSpotlightHeldOnTheCarCatchesItAndEndsTheRace() throws Exception {
        Race.start();
        while (Game.focus == null || Game.focus.kind != 10) {
            Race.cruise(1);
        }
        Sprite helicopter = Game.focus;
        int longest = 0;
        for (int i = 0; i < 300 && Game.alertCode != 18; i++) {
            Race.cruise(1);
            longest = Math.max(longest, helicopter.hitCount);
        }
        assertEquals("caught as the count passes 21", 22, longest);
        assertEquals(18, Game.alertCode);
        // From the next tick on, tick returns early, so the player's posZ no longer changes.
        Race.cruise(1);
        int z = Game.player.posZ;
        Race.cruise(10);
        assertEquals(Race.text(18), Game.messageText);
        assertEquals("the race is over", z, Game.player.posZ);
    }
}
