/*
 * Steers the car into the police each tick and checks that the police ends up at least 3 past the
 * road edge when it is beaten.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PoliceTakedownTest {
    @Test
    public void pushedPastTheEdgeThePoliceIsTakenDown() throws Exception {
        Race.start();
        Sprite police = PoliceTest.chasing();
        boolean[] pastTheEdge = {false};
        PoliceTest.beat(police, () -> {
            // Bit 0x4 raises x and bit 0x8 lowers it, matching the rule in drive, so the car turns
            // toward the police.
            Game.pressed = police.posX > Game.player.posX ? 0x4 : 0x8;
            Race.step(1);
            pastTheEdge[0] = Math.abs(police.posX) >= RoadRenderer.roadEdge + 3;
        });
        assertTrue(pastTheEdge[0]);
    }
}
