/*
 * Unit checks of Game's helpers, message queue, key bits and scene sorting, and of SpriteSheet
 * decoding and drawing on a small hand-built sheet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        // The race starts once for the whole class, so every test shares and changes the same game
        // state.
        Race.start();
    }

    @Test
    public void isqrtFloorsUpToTheLargestChordTheRendererTakes() {
        assertEquals(0, Game.isqrt(0));
        assertEquals(3, Game.isqrt(15));
        assertEquals(4, Game.isqrt(16));
        // 2 * 32767² = 2147352578. 46339² = 2147302921 fits under it and 46340² = 2147395600 does
        // not.
        assertEquals(46339, Game.isqrt(2 * 32767 * 32767));
    }

    @Test
    public void blendColorMovesEachChannelByTheShareOfTheSecond() {
        assertEquals(0x102030, Game.blendColor(0x102030, 0xFFFFFF, 0));
        // Per channel, 0xFF, 0x80 and 0x40 at 50 become 127, 64 and 32.
        assertEquals(0x7F4020, Game.blendColor(0x000000, 0xFF8040, 50));
        assertEquals(0x000000, Game.blendColor(0xFFFFFF, 0, 100));
    }

    @Test
    public void openPakLeavesTheStreamOnItsEntryAndEmptyEntriesLeaveNoSheet() throws Exception {
        Game.openPak("/STAGE.pak", 0);
        assertEquals(RoadRenderer.stageSymbolCount, Game.dataStream.read());
        Game.openPak("/SHEETS.pak", 7);
        // Entry 7 of SHEETS.pak is empty, so startRace left no sheet there.
        assertEquals(0, Game.dataStream.available());
        assertNull(Game.sheets[7]);
    }

    @Test
    public void aMessageShowingKeepsItsPlaceAndTheNextWaits() {
        Game.messageTimer = 0;
        Game.announce(31, 2);
        // The first message shows at once and the second waits; after 2 ticks the second replaces
        // it with its own timer of 5.
        Game.announce(37, 5);
        assertEquals(Race.text(31), Game.messageText);
        Race.step(2);
        assertEquals(Race.text(37), Game.messageText);
        assertEquals(5, Game.messageTimer);
        assertNull(Game.pendingMessage);
    }

    @Test
    public void keysSetTheirBitsUntilTheTickThatSeesThem() {
        Game.Screen screen = Race.game.screen;
        screen.keyPressed(Canvas.KEY_NUM9);
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        // KEY_NUM9 gives 0x100 << 8 = 0x10000, and LEFT gives 0x4.
        assertEquals(0x10004, Game.input);
        screen.keyReleased(Canvas.KEY_NUM9);
        assertEquals(0x4, Game.pressed);
        assertEquals(0x10000, Game.inputHeld);
        Race.step(1);
        assertEquals(0, Game.input | Game.inputHeld);
        // Releases LEFT so that the held key does not carry into later tests.
        screen.keyReleased(screen.getKeyCode(Canvas.LEFT));
    }

    @Test
    public void recycledSpritesLeaveAndTheRestStaySortedByDepth() {
        Sprite gone = Game.sceneObjects[0];
        Game.recycle(gone);
        Race.step(1);
        for (int i = 0; i < Game.spriteCount; i++) {
            assertFalse(Game.sprites[i] == gone);
        }
        for (int i = 1; i < Game.sceneCount; i++) {
            assertFalse(Game.sceneObjects[i - 1].posZ > Game.sceneObjects[i].posZ);
        }
    }

    // two frames, 2x1 and 1x1; colours: see-through, red, green; one animation of two steps
    static SpriteSheet sheet() throws Exception {
        // Decoded: flags 0x200; frame 0 is 2x1 with pixels 1 and 2, frame 1 is 1x1 with pixel 1; 1
        // palette of 3 colours read little-endian, 0, 0xFFFF0000 and 0xFF00FF00; one animation
        // starting at 0; 2 steps of 5 bytes.
        byte[] b = {0, 2, 0, 0, 2, 2, 1, 1, 1, 1, 2, 1, 1, 3,
            0, 0, 0, 0, 0, 0, (byte) 255, (byte) 255, 0, (byte) 255, 0, (byte) 255,
            1, 0, 0, 2, 2, 0, 1, 0, 0, 0, 0, 1, (byte) 0xE1, 0, 0, 0};
        SpriteSheet s = new SpriteSheet();
        s.load(new ByteArrayInputStream(b));
        s.init();
        return s;
    }

    @Test
    public void aSheetDecodesFramesThroughItsPaletteAndSteps() throws Exception {
        SpriteSheet s = sheet();
        s.setFrame(0, 2);
        assertEquals(0xFFFF0000, SpriteSheet.scanColors[0]);
        assertEquals(0xFF00FF00, SpriteSheet.scanColors[1]);
        assertEquals(1, s.lookupFrame(0, 0));
        // The second step's bytes 1 and 0xE1 give 1 | (0xE1 & 0x1F) << 8 = 257.
        assertEquals("13 bits, flip bits left out", 257, s.lookupFrame(0, 1));
    }

    @Test
    public void drawFrameScalesAroundTheCentreOnItsGroundRowFlipsAndClips() throws Exception {
        SpriteSheet s = sheet();
        Image img = Image.createImage(8, 4);
        Graphics g = img.getGraphics();
        SpriteSheet.canvas = g;
        // Size 512 doubles the 2x1 frame to 4x2. Centred on x 4 it spans columns 2 to 5, and its
        // ground row 3 puts it on rows 1 and 2, each source pixel drawn twice. The blank image
        // reads as -1.
        s.drawFrame(0, 4, 3, 0, 512);
        int[] row = new int[8];
        img.getRGB(row, 0, 8, 0, 2, 8, 1);
        assertArrayEquals(new int[] {-1, -1, 0xFFFF0000, 0xFFFF0000, 0xFF00FF00, 0xFF00FF00, -1, -1}, row);
        // Ground row 1 puts the top at -1, so only row 0 is drawn, with the colours swapped by
        // 0x40.
        s.drawFrame(0, 4, 1, 0x40, 512);
        img.getRGB(row, 0, 8, 0, 0, 8, 1);
        assertArrayEquals(new int[] {-1, -1, 0xFF00FF00, 0xFF00FF00, 0xFFFF0000, 0xFFFF0000, -1, -1}, row);
        g.setClip(0, 3, 8, 1);
        // This drawing covers rows 1 and 2 and the clip is only row 3, so drawFrame returns
        // without drawing.
        s.drawFrame(0, 4, 3, 0x40, 512);
        img.getRGB(row, 0, 8, 0, 2, 8, 1);
        assertEquals("outside the clip nothing changes", 0xFFFF0000, row[2]);
    }
}
