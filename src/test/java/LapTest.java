/*
 * Drives a weaving lap until a kind 9 sprite shows ahead and checks that it uses sheet 27 and
 * stands at the track's end. It then drives on until the track wraps and checks the state after
 * the wrap: the player starts near zero again, the leader keeps its gap, the segment cursor
 * returns to zero and only type 2 objects stay placed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LapTest {
    @Test
    public void crossingTheEndShowsTheFinishBannerAndWrapsEverySprite() throws Exception {
        Race.start();
        // The last segment distance shifted left by 8 gives the track's end in the same units as
        // posZ.
        int end = RoadRenderer.segmentDistances[RoadRenderer.segmentDistances.length - 1] << 8;
        Sprite banner = null;
        while (banner == null) {
            Race.drive(1, 0, true);
            banner = Race.find(9);
        }
        assertTrue(Game.sheets[27] == banner.sheet);
        // The banner must lie within one tick of the player's travel from the end.
        assertTrue(Math.abs(banner.posZ - end) < Game.player.speed);
        Sprite leader = Game.leader;
        int lead = leader.posZ - Game.player.posZ;
        while (!Game.trackWrapped) {
            Race.drive(1, 0, true);
        }
        assertTrue(Game.player.posZ < Game.player.speed);
        // The leader is wrapped along with the player, so its gap changes by less than one
        // top-speed tick.
        assertTrue(Math.abs(leader.posZ - Game.player.posZ - lead) < Sprite.topSpeed);
        assertEquals(0, RoadRenderer.segmentCursor);
        for (int i = 0; i < RoadRenderer.spriteVisible.length; i++) {
            // spriteInfo holds five ints per object, and the first one is its type.
            assertEquals("only objects of type 2 stay placed", RoadRenderer.spriteInfo[i * 5] == 2, RoadRenderer.spriteVisible[i]);
        }
    }
}
