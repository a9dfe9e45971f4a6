/*
 * Drives to traffic markers 0 and 2 and checks that each places its sprite at the marker's depth
 * in a lane. Same-way traffic advances two thirds of the player's speed per tick, while oncoming
 * traffic moves back. Same-way traffic is removed from the sprites once it is more than 256 behind
 * the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrafficTest {
    /**
     * A lane's x is its stage cell's first value shifted left by 2.
     */
    static boolean inALane(Sprite s) {
        for (int lane = 0; lane < RoadRenderer.stageSymbolCount; lane++) {
            if (RoadRenderer.stageCells[lane][0] << 2 == s.posX) {
                return true;
            }
        }
        return false;
    }

    static Sprite placed(int marker) {
        // Marker positions are shifted left by 11 to give posZ units.
        int at = Game.track.markerPositions[marker] << 11;
        // Cruises until the marker comes within projectionDepth << 11 ahead of the player, where
        // it should be placed.
        while (Game.player.posZ + (RoadRenderer.projectionDepth << 11) < at) {
            Race.cruise(1);
        }
        Sprite s = Race.find(Game.track.markerKinds[marker]);
        assertEquals(at, s.posZ);
        assertTrue(inALane(s));
        return s;
    }

    @Test
    public void markersPlaceTrafficBothWaysThatLeavesBehindThePlayer() throws Exception {
        Race.start();
        Sprite same = placed(0);
        int z = same.posZ;
        Race.cruise(1);
        // Compares against the speed after the tick, so the two-thirds rule must use that value.
        assertEquals(Game.player.speed * 2 / 3, same.posZ - z);
        Sprite oncoming = placed(2);
        z = oncoming.posZ;
        Race.cruise(1);
        assertTrue(oncoming.posZ < z);
        // Cruises until the car is more than 256 behind the player, then one more tick for its
        // removal.
        while (same.posZ >= Game.player.posZ - 256) {
            Race.cruise(1);
        }
        Race.cruise(1);
        for (int i = 0; i < Game.spriteCount; i++) {
            assertFalse(Game.sprites[i] == same);
        }
    }
}
