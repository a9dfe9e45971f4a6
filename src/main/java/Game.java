/*
 * Loads all game data into memory at start-up, then runs a fixed-pace loop that advances every
 * sprite, resolves contacts with the player and paints the frame. startApp builds the race once
 * through startRace: car records, the text lines, every sheet from SHEETS.pak, the road and the
 * first sprites. After that a thread calls tick and repaints roughly every 60 ms. tick and draw
 * are both synchronized on the class, so a paint never sees half a tick. Key events collect into
 * the input, pressed and inputHeld bitmasks, and tick clears the per-tick ones once it has run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// The MIDlet: loads the data, builds the stage and the cars, runs the race loop and paints the
// 128x128 screen. It also holds the state that RoadRenderer and Sprite share.
public class Game extends MIDlet implements Runnable {
    /**
     * openPak replaces this with a stream over one pak entry, and sheet loading reads from it.
     */
    public static InputStream dataStream;
    public static byte[] data;                      // car records, 65 bytes each
    /**
     * One entry per line of texts.txt, indexed by text id; announce and tick turn them into
     * Strings.
     */
    public static byte[][] texts;
    /**
     * Indexed by entry number in SHEETS.pak; an empty entry leaves its slot null.
     */
    public static SpriteSheet[] sheets = new SpriteSheet[41];
    public static Random random = new Random();
    public static Sprite player;
    public static Sprite finishLine;
    public static Sprite leader;
    public static Sprite focus;                     // the police car or helicopter on the player
    public static int focusX;
    public static Sprite[] sprites = new Sprite[32];
    public static int spriteCount;
    public static Sprite[] sceneObjects = new Sprite[32];   // all sprites but the player, by posZ
    public static int sceneCount;
    public static RoadRenderer track;
    /**
     * Only slot 2 is filled, by startRace, with one full turn of cosine in 1024 steps.
     */
    public static short[][] sineTables = new short[3][];
    public static int[][] blendTable = {null, null, {20, 30}};
    public static int[] counters = new int[6];
    public static int totalScore;
    public static int points;
    public static boolean scoreChanged;
    public static boolean bonus;
    public static int pendingColor;
    public static int hint;
    public static boolean dirty;
    /**
     * A text id that the next tick announces once; 18 instead stops the race for good.
     */
    public static int alertCode;
    public static boolean trackWrapped;
    public static int animTick;
    public static String messageText;
    public static int messageTimer;
    public static String pendingMessage;
    public static int lockout;
    public static int playerLane = -1;
    public static int playMode;
    public static int trackId;                      // the player's car record
    public static int variantIndex;                 // the player's gear
    public static int throttle = -1;
    public static int input;                        // keys pressed since the last tick
    public static int pressed;                      // keys held
    public static int inputHeld;                    // keys let go since the last tick

    /**
     * How long pendingMessage shows once it takes over.
     */
    static int pendingTimer;
    /**
     * pakName and pak cache the last pak file read, so reading several entries of one pak loads
     * the file once.
     */
    static String pakName;
    static byte[] pak;
    /**
     * Short-lived sprites kept apart from sprites; tick drops each one as soon as its loopCount is
     * no longer 0.
     */
    static Sprite[] effects = new Sprite[32];
    static int effectCount;
    /**
     * One Player per sound id, created on first use, so ids run from 0 to 15.
     */
    static Player[] sounds = new Player[16];

    /**
     * run keeps looping only while this is its own thread, so clearing it stops the loop after the
     * current tick.
     */
    Thread loop;
    Screen screen;

    /**
     * Reads a whole classpath resource into memory in 4096-byte chunks; the loop ends when read
     * returns 0 or -1.
     */
    static byte[] resource(String name) throws IOException {
        InputStream in = Game.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Little-endian: the bytes 0x10, 0x01, 0, 0 read as 0x110, or 272.
     */
    static int readInt(byte[] b, int at) {
        return b[at] & 255 | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | (b[at + 3] & 255) << 24;
    }

    // a pak is a 16-bit entry count, one 32-bit offset per entry plus the end offset, then the
    // entries; dataStream is left on the entry. The last pak read is kept for its next entry.
    public static void openPak(String name, int index) throws IOException {
        if (!name.equals(pakName)) {
            pak = resource(name);
            pakName = name;
        }
        // Offsets start after the 2-byte count. Entry i begins at the offset stored at 2 + 4i and
        // ends where entry i + 1 begins, at 6 + 4i. When both offsets are equal the stream is
        // empty.
        int start = readInt(pak, 2 + index * 4);
        dataStream = new ByteArrayInputStream(pak, start, readInt(pak, 6 + index * 4) - start);
    }

    /**
     * Digit-by-digit binary square root, rounded down; bit walks down the powers of four from
     * 2^30. For n = 15, bit 4 gives n = 11 and root = 4, then bit 1 gives n = 6 and root = 3.
     */
    public static int isqrt(int n) {
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    // percent is the share of c2
    public static int blendColor(int c1, int c2, int percent) {
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = c1 >> shift & 255;
            color |= a + ((c2 >> shift & 255) - a) * percent / 100 << shift;
        }
        return color;
    }

    /**
     * Both arrays grow together, so sceneObjects can always hold every sprite that sortScene
     * places in it.
     */
    public static Sprite registerSprite(Sprite s) {
        if (spriteCount == sprites.length) {
            Sprite[] more = new Sprite[spriteCount * 2];
            System.arraycopy(sprites, 0, more, 0, spriteCount);
            sprites = more;
            more = new Sprite[spriteCount * 2];
            System.arraycopy(sceneObjects, 0, more, 0, sceneCount);
            sceneObjects = more;
        }
        sprites[spriteCount++] = s;
        return s;
    }

    // the sprite leaves at the end of the tick
    public static void recycle(Sprite s) {
        s.dead = true;
    }

    /**
     * When all 32 slots are taken, the new effect is dropped without a word.
     */
    public static void spawn(Sprite s) {
        if (effectCount < effects.length) {
            effects[effectCount++] = s;
        }
    }

    /**
     * A sound that is still playing is not restarted or changed, so a second request for the same
     * id while it plays is lost. Any failure, such as a missing file or a missing VolumeControl,
     * is swallowed.
     */
    public static void playSound(int id, int loops, int volume, int priority) {
        try {
            if (sounds[id] == null) {
                sounds[id] = Manager.createPlayer(Game.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
                sounds[id].realize();
            }
            if (sounds[id].getState() != Player.STARTED) {
                sounds[id].setLoopCount(loops);
                ((VolumeControl) sounds[id].getControl("VolumeControl")).setLevel(volume);
                sounds[id].start();
            }
        } catch (Exception e) {
            // no sound device here is not an error
        }
    }

    // a message already showing keeps its place and the new one waits
    public static void announce(int textId, int ticks) {
        // Only one message can wait, so a second announce while one is showing replaces the
        // waiting one.
        if (messageTimer > 0) {
            pendingMessage = new String(texts[textId]);
            pendingTimer = ticks;
        } else {
            messageText = new String(texts[textId]);
            messageTimer = ticks;
        }
    }

    /**
     * The host calls startApp again after pauseApp. The track guard loads everything only once,
     * but each call starts a fresh thread. With no Mode property the mode is 0; a value that is
     * not a number throws.
     */
    protected void startApp() {
        if (track == null) {
            try {
                String mode = getAppProperty("Mode");
                playMode = mode == null ? 0 : Integer.parseInt(mode.trim());
                startRace();
            } catch (IOException e) {
                // startApp cannot throw a checked exception, so a failed load becomes an unchecked
                // one.
                throw new RuntimeException(e.toString());
            }
            screen = new Screen();
            Display.getDisplay(this).setCurrent(screen);
        }
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        // run sees that its thread is no longer loop and exits after the tick in progress.
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
        track.releaseStage();
    }

    static void startRace() throws IOException {
        // Entry i is cos(2πi/1024) * 32767, so entry 256 is 0 and entry 512 is -32767.
        sineTables[2] = new short[1024];
        for (int i = 0; i < 1024; i++) {
            sineTables[2][i] = (short) (32767 * Math.cos(Math.PI * i / 512));
        }
        data = resource("/CARS.dat");
        byte[] words = resource("/texts.txt");
        // Each '\n' ends a line, and start = end + 1 skips it. A last line with no newline is
        // still read. If the file has fewer than 42 lines, the rest stay null.
        texts = new byte[42][];                     // ids 0 to 41, one a line
        for (int id = 0, start = 0, end = 0; id < texts.length && start < words.length; id++, start = end + 1) {
            for (end = start; end < words.length && words[end] != '\n'; end++) {
            }
            texts[id] = new byte[end - start];
            System.arraycopy(words, start, texts[id], 0, end - start);
        }
        // All 41 entries are tried, and only non-empty ones become sheets.
        for (int i = 0; i < sheets.length; i++) {
            openPak("/SHEETS.pak", i);
            if (dataStream.available() > 0) {
                sheets[i] = new SpriteSheet();
                sheets[i].load(dataStream);
                sheets[i].init();
            }
        }
        track = new RoadRenderer(0);
        Sprite.shadow = new Sprite(sheets[13], -1, null, false);
        // player and finishLine start out as the same sprite.
        player = finishLine = new Sprite(sheets[1], 1, null, true);
        byte[] d = RoadRenderer.spriteData;
        // spriteData comes in 7-byte records. Bytes 1 and 2 are read unsigned and bytes 0, 3 and 6
        // signed; bytes 4 and 5 are not used here.
        for (int at = 0; at < d.length; at += 7) {
            new Sprite(sheets[4], 4, new int[] {d[at], 0, d[at + 1] & 255, d[at + 2] & 255, d[at + 3], d[at + 6]}, true);
        }
        // Sorting before the first tick and paint makes sceneObjects valid from the start.
        sortScene();
        track.updateCamera(player);
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long started = System.currentTimeMillis();
            tick();
            screen.repaint();
            screen.serviceRepaints();
            try {
                // Sleeps for what is left of 60 ms and at least 1 ms: a tick and paint taking 45
                // ms sleeps 15.
                Thread.sleep(Math.max(1, 60 - (System.currentTimeMillis() - started)));
            } catch (InterruptedException e) {
            }
        }
    }

    static synchronized void tick() {
        // alertCode stays 18, so every later tick returns here and nothing moves again.
        if (alertCode == 18) {
            // caught: the race is over
            messageText = new String(texts[18]);
            messageTimer = 1;
            return;
        }
        if (alertCode != 0) {
            // Any other alert shows its text for 20 ticks, once.
            announce(alertCode, 20);
            alertCode = 0;
        }
        animTick++;
        // Each car record is 65 bytes. Byte 4 is the gear count, and 5-byte gear entries start at
        // byte 5. The second byte of each entry is an upshift speed in units of 1024, so a value
        // of 40 is passed once speed exceeds 40960. variantIndex stops at the first gear not
        // passed, or at the count.
        int car = 65 * trackId;
        for (variantIndex = 0; variantIndex < data[car + 4] && player.speed > (data[car + 5 + variantIndex * 5 + 1] & 255) << 10; variantIndex++) {
        }
        player.updateKind(0);
        player.advanceAnim();
        // Every sprite moves before any contact is checked, so all contacts use this tick's
        // positions.
        for (int i = 0; i < sceneCount; i++) {
            sceneObjects[i].updateKind(i);
            sceneObjects[i].advanceAnim();
        }
        for (int i = 0; i < sceneCount; i++) {
            contact(sceneObjects[i]);
        }
        // Sprites placed here are sorted in straight away, and sprites recycled this tick drop out
        // of the scene.
        placeAhead();
        sortScene();
        track.updateCamera(player);
        // Compacts effects in place, keeping their order.
        int n = 0;
        for (int i = 0; i < effectCount; i++) {
            effects[i].advanceAnim();
            if (effects[i].loopCount == 0) {
                effects[n++] = effects[i];
            }
        }
        effectCount = n;
        // When the showing message runs out and another waits, the waiting one takes over with its
        // own timer.
        if (messageTimer > 0 && --messageTimer == 0 && pendingMessage != null) {
            messageText = pendingMessage;
            messageTimer = pendingTimer;
            pendingMessage = null;
        }
        // The edge bits are cleared only after a tick has seen them; pressed keeps the held keys.
        input = 0;
        inputHeld = 0;
    }

    // a car or obstacle touches the player where it is drawn over the player's car: its ground
    // row, projected as Sprite.chase projects it, lies within the car's rows and the two overlap
    // sideways; it is pushed out of the overlap and along with the player's own sideways step,
    // and sparks fly on that side
    static void contact(Sprite s) {
        // depth is the distance ahead in units of 128. Objects level with or behind the player are
        // skipped, which also keeps the division below away from 0.
        int depth = s.posZ - player.posZ >> 7;
        if (s.dead || depth <= 0 || s.kind < 2 || s.kind > 8 || s.kind == 7) {
            return;
        }
        // The object's screen row: its height below the camera, less its frame's height byte
        // shifted left 9, divided by depth and measured down from row 88.
        int row = 88 + (RoadRenderer.cameraY - s.posY - ((s.sheet.imageOffsets[s.imageIndex] & 255) << 9)) / depth;
        // The player's ground row, from the fixed row 125 and the player's height below the camera
        // in 256ths.
        int ground = 125 + (RoadRenderer.cameraY - player.posY >> 8) - RoadRenderer.cameraHeight;
        int dx = s.posX - player.posX;
        // animLength serves as each sprite's half-width: 10 + 12 against a gap of 15 overlaps by
        // 7.
        int overlap = s.animLength + player.animLength - Math.abs(dx);
        // Only a row within the player's frame height above its ground row counts as a touch.
        if (row > ground || row < ground - (player.sheet.imageOffsets[player.imageIndex] & 255) || overlap <= 0) {
            return;
        }
        // The push points away from the player: a gap of -15 with an overlap of 7 gives -7, plus
        // the player's own sideways step.
        s.params[0] = (dx < 0 ? -overlap : overlap) + Sprite.lastInput;
        // Kinds 6 and 8 flag both themselves and the player with their own bits; the other kinds
        // take 0x40000.
        if (s.kind == 6 || s.kind == 8) {
            s.flags |= 1;
            player.flags |= 0x2000;
        } else {
            s.flags |= 0x40000;
        }
        // 0x800 when the object is on the player's left (dx < 0), else 0x1000.
        player.flags |= dx < 0 ? 0x800 : 0x1000;
    }

    // objects and markers come in as they enter the view range ahead of the player
    static void placeAhead() {
        // The view range reaches projectionDepth << 11 beyond the player.
        int ahead = player.posZ + (RoadRenderer.projectionDepth << 11);
        // rowCounter only moves forward, so each entry is looked at once. The loop stops at the
        // first entry beyond range, so entries are taken in array order.
        while (RoadRenderer.rowCounter < RoadRenderer.spriteScale.length && RoadRenderer.spriteScale[RoadRenderer.rowCounter] <= ahead) {
            int i = RoadRenderer.rowCounter++;
            // spriteVisible keeps an entry from being placed twice.
            if (!RoadRenderer.spriteVisible[i]) {
                RoadRenderer.spriteVisible[i] = true;
                int[] values = new int[5];
                // spriteInfo holds 5 values for each entry.
                System.arraycopy(RoadRenderer.spriteInfo, i * 5, values, 0, 5);
                new Sprite(sheets[12], 12, values, true).posZ = RoadRenderer.spriteScale[i];
            }
        }
        // Marker positions are in units of 2048 posZ.
        while (track.markerCount < track.markerPositions.length && track.markerPositions[track.markerCount] << 11 <= ahead) {
            int kind = track.markerKinds[track.markerCount];
            // Kinds 5 and 10 become the chaser only when there is none; a marker of these kinds
            // that comes in while one is active is used up with no sprite.
            if (kind == 5 || kind == 10) {
                if (focus == null) {
                    focus = new Sprite(sheets[kind], kind, null, true);
                }
            } else {
                Sprite s = new Sprite(sheets[kind], kind, null, true);
                s.posZ = track.markerPositions[track.markerCount] << 11;
                // The remainder can be negative, so Math.abs keeps the index between 0 and
                // stageSymbolCount - 1. The chosen cell's first value times 4 gives the x
                // position.
                s.posX = RoadRenderer.stageCells[Math.abs(random.nextInt() % RoadRenderer.stageSymbolCount)][0] << 2;
                if (kind == 3) {
                    // oncoming traffic drives at the player's top speed
                    s.speed = -Sprite.topSpeed;
                }
            }
            track.markerCount++;
        }
    }

    // recycled sprites leave; the others but the player are sorted by ascending posZ
    static void sortScene() {
        // One pass does two jobs: it compacts sprites in place, keeping their order, and
        // insertion-sorts the live ones except the player. Equal posZ keep registration order,
        // because only strictly larger ones shift.
        int n = 0;
        sceneCount = 0;
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (!s.dead) {
                sprites[n++] = s;
                if (s != player) {
                    int j = sceneCount++;
                    for (; j > 0 && sceneObjects[j - 1].posZ > s.posZ; j--) {
                        sceneObjects[j] = sceneObjects[j - 1];
                    }
                    sceneObjects[j] = s;
                }
            }
        }
        // Clears the tail so recycled sprites are not held.
        for (int i = n; i < spriteCount; i++) {
            sprites[i] = null;
        }
        spriteCount = n;
    }

    // synchronized with tick: the host may paint on its own thread at any time
    static synchronized void draw(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(RoadRenderer.baseColor);
        g.fillRect(0, 0, 128, 128);
        // SpriteSheet draws through this static, so it has to be set before any sprite is drawn.
        SpriteSheet.canvas = g;
        // the sprites behind the player are not in view
        int behind = 0;
        // sceneObjects is sorted by posZ, so the sprites behind the player form a prefix.
        while (behind < sceneCount && sceneObjects[behind].posZ < player.posZ) {
            behind++;
        }
        Sprite[] ahead = new Sprite[sceneCount - behind];
        System.arraycopy(sceneObjects, behind, ahead, 0, ahead.length);
        track.drawScene(g, ahead, ahead.length);
        // Rows 21 to 116 only, the band between the bars filled below.
        g.setClip(0, 21, 128, 96);
        // Effects with posZ <= 0 are drawn under the car, the others over it.
        drawEffects(false);
        player.chase(null);
        drawEffects(true);
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 21);
        g.fillRect(0, 117, 128, 11);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // The score shows totalScore plus the player's score, which is kept in 256ths.
        g.drawString(String.valueOf(totalScore + (player.score >> 8)), 64, 3, Graphics.TOP | Graphics.HCENTER);
        if (messageTimer > 0) {
            g.drawString(messageText, 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // kind 7 effects: behind the player when posZ < 0, in front when posZ > 0
    static void drawEffects(boolean front) {
        for (int i = 0; i < effectCount; i++) {
            // An effect at posZ 0 goes in the back group.
            if (effects[i].posZ > 0 == front) {
                effects[i].render();
            }
        }
    }

    static class Screen extends Canvas {
        protected void paint(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Centres the 128x128 playfield; on a smaller screen the offsets are negative and the
            // edges are cut off.
            g.translate((getWidth() - 128) / 2, (getHeight() - 128) / 2);
            draw(g);
        }

        /**
         * Number keys 1 to 9 map to bits 0x100 to 0x10000 (key 9 is 0x100 << 8); game actions map
         * to the low five bits. Any other key gives 0.
         */
        int key(int code) {
            if (code >= KEY_NUM1 && code <= KEY_NUM9) {
                return 0x100 << (code - KEY_NUM1);
            }
            switch (getGameAction(code)) {
                case FIRE:
                    return 0x1;
                case DOWN:
                    return 0x2;
                case LEFT:
                    return 0x4;
                case RIGHT:
                    return 0x8;
                case UP:
                    return 0x10;
            }
            return 0;
        }

        protected void keyPressed(int code) {
            int bit = key(code);
            // input keeps a press until the next tick, and pressed keeps it until release.
            input |= bit;
            pressed |= bit;
        }

        protected void keyReleased(int code) {
            int bit = key(code);
            pressed &= ~bit;
            // inputHeld collects releases until the next tick.
            inputHeld |= bit;
        }
    }
}
