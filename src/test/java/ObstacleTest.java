/*
 * Steers the player into a barrel's lane and checks that it dies with a sheet 29 effect, then into
 * a block's lane and checks that the block moves sideways.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObstacleTest {
    /**
     * Cruises until a sprite of the kind is ahead and within 1000 << 8, then sets the player's x
     * to its x.
     */
    static Sprite inTheLaneOf(int kind) {
        Sprite s = null;
        while (s == null || s.posZ - Game.player.posZ > 1000 << 8) {
            Race.cruise(1);
            s = Race.find(kind);
        }
        Game.player.posX = s.posX;
        return s;
    }

    @Test
    public void aHitBarrelBurstsAndLeavesAndAHitBlockIsPushed() throws Exception {
        Race.start();
        Sprite barrel = inTheLaneOf(6);
        for (int i = 0; i < 3 && !barrel.dead; i++) {
            Race.step(1);
        }
        assertTrue(barrel.dead && Race.effects(29) > 0);
        Sprite block = inTheLaneOf(8);
        int x = block.posX;
        // params[0] turns nonzero once the block is hit.
        for (int i = 0; i < 3 && block.params[0] == 0; i++) {
            Race.step(1);
        }
        // One more tick lets the push move the block.
        Race.step(1);
        assertTrue(block.posX != x);
    }
}
