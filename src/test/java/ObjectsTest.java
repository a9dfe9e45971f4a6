/*
 * Waits until object 2 becomes visible and checks that its sprite takes posZ from spriteScale and
 * x and frame from spriteInfo. It then cruises until the sprite dies and checks that it is behind
 * the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectsTest {
    @Test
    public void objectsArePlacedAtTheirPositionsAndLeaveWhenPassed() throws Exception {
        Race.start();
        int at = RoadRenderer.spriteScale[2];
        while (!RoadRenderer.spriteVisible[2]) {
            Race.cruise(1);
        }
        Sprite object = Game.sceneObjects[0];
        for (int i = 0; i < Game.sceneCount; i++) {
            // Keeps the last kind 12 sprite in scene order.
            object = Game.sceneObjects[i].kind == 12 ? Game.sceneObjects[i] : object;
        }
        assertEquals(at, object.posZ);
        // Each object has five ints in spriteInfo: x is at offset 3 and the frame at offset 2.
        assertEquals(RoadRenderer.spriteInfo[2 * 5 + 3], object.posX);
        assertEquals(RoadRenderer.spriteInfo[2 * 5 + 2], object.frameIndex);
        while (!object.dead) {
            Race.cruise(1);
        }
        assertTrue(object.posZ < Game.player.posZ);
    }
}
