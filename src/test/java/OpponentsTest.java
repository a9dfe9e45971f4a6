/*
 * Checks that the game creates one opponent per variant record, each at its variant's start depth
 * with its full energy, and that variant 0 is the leader. It then weaves and samples the sky band
 * of each painted frame until arrows of both colours show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpponentsTest {
    // the game's own loop may have moved it one tick before the test took over
    static void assertStartDepth(int depth, Sprite s) {
        // Allows the start depth itself, or that depth plus one tick of the sprite's speed.
        assertTrue(s.posZ == depth || s.posZ == depth + s.speed);
    }

    @Test
    public void everyVariantStartsAtItsDepthAndFarAheadShowsAnArrow() throws Exception {
        Race.start();
        byte[] variants = RoadRenderer.spriteData;
        int found = 0;
        for (int i = 0; i < Game.sceneCount; i++) {
            Sprite s = Game.sceneObjects[i];
            if (s.kind == 4) {
                found++;
                // This reads as (12800 + 100072 + projectionDepth) << (9 - variant), so each
                // higher variant starts at half the depth of the one before.
                assertStartDepth(12800 + 100072 + RoadRenderer.projectionDepth << 9 - s.variant, s);
                // Energy is the unsigned byte at offset 2 of the variant's 7-byte record.
                assertEquals(variants[s.variant * 7 + 2] & 255, s.energy);
                assertEquals(s.variant == 0, s == Game.leader);
            }
        }
        // There is one opponent for each 7-byte record.
        assertEquals(variants.length / 7, found);
        // arrows from sheet 40 over the far opponents: the leader's is yellow, the others white
        int yellow = 0;
        int white = 0;
        for (int t = 0; t < 600 && (yellow == 0 || white == 0); t++) {
            Race.drive(1, 0, true);
            int[] sky = new int[128 * 59];
            // Reads the band 128 wide and 59 high starting at y 21. The mask below drops alpha
            // before the colours are compared.
            Race.paint().getRGB(sky, 0, 128, 0, 21, 128, 59);
            yellow = 0;
            white = 0;
            for (int i = 0; i < sky.length; i++) {
                yellow += (sky[i] & 0xFFFFFF) == 0xFFD020 ? 1 : 0;
                white += (sky[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue(yellow > 0 && white > 0);
    }
}
