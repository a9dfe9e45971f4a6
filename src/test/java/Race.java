import java.util.Random;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless host as a phone starts it, then stops its loop after
// its first tick so that a test runs the ticks itself: one tick and one paint at a time, as the
// loop does.
final class Race {
    static Game game;

    static void start(String... args) throws Exception {
        // Three fixed arguments first, then the caller's: start("--propertiesjad", path) makes
        // five.
        String[] all = new String[args.length + 3];
        all[0] = "--appclassloader";
        all[1] = "system";
        all[2] = "Game";
        System.arraycopy(args, 0, all, 3, args.length);
        Thread loop;
        // Holding Game.class stops the loop at its next synchronized tick.
        synchronized (Game.class) {
            Headless.main(all);
            game = (Game) MIDletBridge.getCurrentMIDlet();
            // Seed 7 makes every run draw the same numbers from here on.
            Game.random = new Random(7);
            loop = game.loop;
            // Spins until the loop blocks, so it sits between ticks when pauseApp is called.
            while (loop.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            game.pauseApp();
        }
        // Waits for the loop thread to end, so no tick of its own overlaps the test's.
        loop.join();
    }

    static Image step(int ticks) {
        // Paints once before ticking, so step(0) still returns a frame.
        Image frame = paint();
        for (int i = 0; i < ticks; i++) {
            Game.tick();
            frame = paint();
        }
        return frame;
    }

    static Image paint() {
        Image frame = Image.createImage(128, 128);
        Game.draw(frame.getGraphics());
        return frame;
    }

    static int pixel(Image frame, int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    static void press(int gameAction) {
        game.screen.keyPressed(game.screen.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        game.screen.keyReleased(game.screen.getKeyCode(gameAction));
    }

    // drives to speed, keeping the car near x; weaving, it swings 40 to each side every 12 ticks
    static void drive(int ticks, int x, boolean weave) {
        for (int i = 0; i < ticks; i++) {
            // animTick / 12 % 2 flips every 12 ticks, so the target swings between 40 and -40.
            int target = weave ? (Game.animTick / 12 % 2 == 0 ? 40 : -40) : x;
            // Leads the position by 4 times the last input so the steering does not overshoot.
            int ahead = Game.player.posX + 4 * Sprite.lastInput;
            // Right of the target presses 0x8 and left of it 0x4; within 4 of it neither.
            Game.pressed = ahead > target + 4 ? 0x8 : ahead < target - 4 ? 0x4 : 0;
            step(1);
        }
        // Clears the keys so later ticks do not keep steering.
        Game.pressed = 0;
    }

    static void cruise(int ticks) {
        drive(ticks, 0, false);
    }

    // the nearest sprite of a kind ahead of the player
    static Sprite find(int kind) {
        for (int i = 0; i < Game.sceneCount; i++) {
            Sprite s = Game.sceneObjects[i];
            if (s.kind == kind && s.posZ > Game.player.posZ) {
                return s;
            }
        }
        return null;
    }

    // the effects showing from a sheet
    static int effects(int sheet) {
        int n = 0;
        for (int i = 0; i < Game.effectCount; i++) {
            // Compares the images themselves, not their contents.
            n += Game.effects[i].sheet == Game.sheets[sheet] ? 1 : 0;
        }
        return n;
    }

    static String text(int id) {
        return new String(Game.texts[id]);
    }

    // shown, or waiting behind the message that shows
    static boolean announced(int id) {
        return text(id).equals(Game.messageText) || text(id).equals(Game.pendingMessage);
    }
}
