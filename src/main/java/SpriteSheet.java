import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image sheet: frames of palette indices, the palettes that colour them, and the animations
// that step through the frames. The layout that load reads is described in the README.
public final class SpriteSheet {
    public static int sheetWidth;
    public static int sheetHeight;
    public static int[] scanColors;
    public static Graphics canvas;

    public byte[][] frames;
    public int[][] palettes;
    public Image[][] image;
    public byte[] frameData;
    public int[] frameStarts;
    public byte[] frameDurations;
    public long featureFlags;
    public byte[] imageIds;
    public byte[] imageOffsets;
    public int defaultImage;
    public int defaultOffset;

    private int[] palette;
    private int layer;

    /**
     * Little-endian. At end of stream read returns -1, which masks to 255, so truncated data reads
     * as 0xFF bytes and throws nothing.
     */
    private static int read(InputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= (in.read() & 0xFF) << (i * 8);
        }
        return value;
    }

    public void load(InputStream in) throws IOException {
        featureFlags = read(in, 4);
        int count = read(in, 1);
        frames = new byte[count][];
        // imageIds holds each frame's width and imageOffsets its height, so a frame is at most 255
        // by 255, and frame 0 must exist.
        imageIds = new byte[count];
        imageOffsets = new byte[count];
        for (int f = 0; f < count; f++) {
            imageIds[f] = (byte) in.read();
            imageOffsets[f] = (byte) in.read();
        }
        for (int f = 0; f < count; f++) {
            frames[f] = new byte[(imageIds[f] & 0xFF) * (imageOffsets[f] & 0xFF)];
            in.read(frames[f]);
        }
        defaultImage = imageIds[0] & 0xFF;
        defaultOffset = imageOffsets[0] & 0xFF;
        // Every palette has the same number of colours; a colour is four bytes, least significant
        // first, so 0, 0, 255, 255 is 0xFFFF0000.
        palettes = new int[read(in, 1)][read(in, 1)];
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = read(in, 4);
            }
        }
        palette = palettes[0];
        count = read(in, 1);
        frameStarts = new int[count];
        frameDurations = new byte[count];
        for (int a = 0; a < count; a++) {
            frameStarts[a] = read(in, 2);
            frameDurations[a] = (byte) in.read();
        }
        // Five bytes per animation step; the step count is 16-bit.
        frameData = new byte[read(in, 2) * 5];
        in.read(frameData);
    }

    // builds one image of every frame in every palette; the colours keep their alpha byte
    public void init() {
        image = new Image[palettes.length][frames.length];
        for (int p = 0; p < palettes.length; p++) {
            setPalette(palettes[p], null);
            for (int f = 0; f < frames.length; f++) {
                bindFrame(f);
                // bindFrame sets the size createRGBImage reads; scanColors may be longer than the
                // frame, and only its first width times height colours are used.
                setFrame(f, frames[f].length);
                image[p][f] = Image.createRGBImage(scanColors, sheetWidth, sheetHeight, true);
            }
        }
        palette = palettes[0];
    }

    public void bindFrame(int f) {
        sheetWidth = imageIds[f] & 0xFF;
        sheetHeight = imageOffsets[f] & 0xFF;
    }

    public void selectFrame(int f) {
        bindFrame(f);
    }

    // the second table is not used by the game's callers, which always pass null
    public void setPalette(int[] colours, int[] unused) {
        palette = colours;
    }

    // decodes the first count pixels of frame f through the current palette into scanColors
    public void setFrame(int f, int count) {
        // The buffer only grows.
        if (scanColors == null || scanColors.length < count) {
            scanColors = new int[count];
        }
        for (int i = 0; i < count; i++) {
            scanColors[i] = palette[frames[f][i] & 0xFF];
        }
    }

    public void setLayer(int n) {
        layer = n;
    }

    public void selectAnim(int n) {
        setLayer(n);
    }

    // the frame number of one step of an animation, decoded as Sprite.updateFrame does
    public int lookupFrame(int anim, int step) {
        int at = (frameStarts[anim] + step) * 5;
        // Thirteen bits: the low byte plus the low 5 bits of the next, so 0x01, 0xE1 give 1 + 256
        // = 257.
        return frameData[at] & 0xFF | (frameData[at + 1] & 0x1F) << 8;
    }

    // x is the left edge of the layer
    public void drawLayer(int f, int x, int y, int flip, int size) {
        drawFrame(f, x + (imageIds[f] & 0xFF) / 2, y, flip, size);
    }

    // x is the centre and y the ground row; size is in 256ths and 0 draws the frame's own size;
    // flip bit 0x40 mirrors left to right and 0x80 top to bottom
    public void drawFrame(int f, int x, int y, int flip, int size) {
        // The layer picks the palette, since init builds image[p] from palettes[p].
        Image img = image[layer][f];
        int w = img.getWidth();
        int h = img.getHeight();
        if (size == 0) {
            size = 256;
        }
        // A 2x1 frame at size 512 becomes 4x2; at x 4 and ground row 3 it covers columns 2 to 5
        // and rows 1 and 2. A size that shrinks it to zero width or height returns at the clip
        // test before any division.
        int sw = w * size >> 8;
        int sh = h * size >> 8;
        int left = x - sw / 2;
        int top = y - sh;
        // only the part inside the clip is scaled and drawn
        int x0 = Math.max(left, canvas.getClipX());
        int y0 = Math.max(top, canvas.getClipY());
        int x1 = Math.min(left + sw, canvas.getClipX() + canvas.getClipWidth());
        int y1 = Math.min(top + sh, canvas.getClipY() + canvas.getClipHeight());
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[(x1 - x0) * (y1 - y0)];
        int i = 0;
        for (int row = y0; row < y1; row++) {
            // Nearest source pixel; flips apply after scaling.
            int sy = (row - top) * h / sh;
            if ((flip & 0x80) != 0) {
                sy = h - 1 - sy;
            }
            for (int col = x0; col < x1; col++) {
                int sx = (col - left) * w / sw;
                if ((flip & 0x40) != 0) {
                    sx = w - 1 - sx;
                }
                dst[i++] = src[sy * w + sx];
            }
        }
        // Alpha is kept, so see-through pixels stay see-through.
        canvas.drawImage(Image.createRGBImage(dst, x1 - x0, y1 - y0, true), x0, y0, Graphics.TOP | Graphics.LEFT);
    }
}
