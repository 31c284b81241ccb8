import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's Headless host (system class loader, so the game's
 * statics are the test's), stops its frame loop, and drives frames and keys itself.
 */
public abstract class GameHarness {

    static final int FIRE = GameCanvas.KEY_FIRE, SOFT_LEFT = GameCanvas.KEY_SOFT_LEFT,
            SOFT_RIGHT = GameCanvas.KEY_SOFT_RIGHT, UP = GameCanvas.KEY_UP, DOWN = GameCanvas.KEY_DOWN,
            LEFT = GameCanvas.KEY_LEFT, RIGHT = GameCanvas.KEY_RIGHT;
    static GameCanvas canvas;
    /** What the last frame drew, in order: "text S", "image ID" or "fill RRGGBB". */
    static final List<String> drawn = new ArrayList<String>();
    static final Graphics recorder = new Graphics() {
        int color;
        public void setColor(int c) { color = c; }
        public int getColor() { return color; }
        public void setFont(Font font) {}
        public void translate(int x, int y) {}
        public void fillRect(int x, int y, int w, int h) { drawn.add("fill " + Integer.toHexString(color)); }
        public void drawRect(int x, int y, int w, int h) {}
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
        public void fillArc(int x, int y, int w, int h, int s, int a) {}
        public void drawArc(int x, int y, int w, int h, int s, int a) {}
        public void drawLine(int x, int y, int x2, int y2) {}
        public void drawString(String s, int x, int y, int anchor) { drawn.add("text " + s); }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            for (int id = 0; id < DrawQueue.imageNames.length; id++) {
                if (DrawQueue.getImage(id) == img) {
                    drawn.add("image " + id);
                    return;
                }
            }
        }
    };

    @Before
    public void resetGame() throws Exception {
        if (GameMIDlet.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            Thread loop = GameMIDlet.instance.loop;
            GameMIDlet.instance.loop = null;
            loop.join();
            canvas = GameMIDlet.instance.canvas;
            // The host paints only what it shows: with the canvas off its display, frames come
            // from frame() alone. callSerially returns once the host has made the switch.
            Display display = Display.getDisplay(GameMIDlet.instance);
            display.setCurrent(new Form(""));
            CountDownLatch switched = new CountDownLatch(1);
            display.callSerially(switched::countDown);
            switched.await();
        }
        GameCanvas.setState((byte) 24);
        GameCanvas.inputMask = 0;
        GameCanvas.transitionPending = false;
        GameCanvas.battleMode = 0;
        GameCanvas.cursor = 0;
        SoundManager.sfxEnabled = true;
        for (int[] row : DuelScreen.unlocks) java.util.Arrays.fill(row, 0);
        DuelScreen.unlocks[0][0] = 1;
        DuelScreen.difficulty = 1;
        DuelScreen.randomSource = new Random(7);
        DuelScreen.phase = DuelScreen.pendingPhase = 0;
        canvas.stage.clashTimer = 0;
        canvas.pausedFlag = false;
        DuelScreen.viewport.redFlashTimer = DuelScreen.viewport.blackFlashTimer = DuelScreen.viewport.hitTimer = 0;
        Tracker.offset = Tracker.shake = Tracker.shakeTimer = 0;
        DrawQueue.queueCount = 0;
        GameMIDlet.frameCount = 0;
        try {
            RecordStore.deleteRecordStore("SG");
        } catch (Exception none) {
        }
    }

    /** One tick of GameMIDlet's loop: the frame count grows, then the canvas paints. */
    static void frame() {
        GameMIDlet.frameCount++;
        drawn.clear();
        canvas.paint(recorder);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void until(BooleanSupplier done, int bound) {
        for (int i = 0; i < bound && !done.getAsBoolean(); i++) frame();
        assertTrue("not reached in " + bound + " frames, state " + state() + " phase " + DuelScreen.phase, done.getAsBoolean());
    }

    static int count(String entry) {
        return Collections.frequency(drawn, entry);
    }

    static byte state() {
        return GameCanvas.currentState;
    }

    static Fighter p(int side) {
        return DuelScreen.players[side];
    }

    /** The main menu with its rows in place. */
    static void mainMenu() {
        GameCanvas.setState((byte) 2);
        frames(14);
    }

    /** Moves the main menu's cursor to the row and opens it. */
    static void openRow(int row) {
        mainMenu();
        for (int i = 0; i < row; i++) press(DOWN);
        press(FIRE);
        frames(10);
    }

    /** From the VS screen on, runs frames until the round is in play. */
    static void untilPlay() {
        until(() -> state() == 7 && DuelScreen.phase == 2, 300);
    }

    /** Story mode as fighter 0 against its first opponent, in play; the AI is held still. */
    static void storyBattle() {
        openRow(0);
        press(FIRE);
        untilPlay();
        p(1).thinkDelay = 100000;
        p(1).idle();
    }

    /** A knock-out of the side, played on until the next round is in play or the match ends. */
    static void knockOut(int side) {
        int round = DuelScreen.roundCount;
        p(side).blocksLeft = 0;
        p(side).takeDamage(p(side).health, 0);
        until(() -> state() != 7 || DuelScreen.roundCount != round && DuelScreen.phase == 2, 400);
    }

    /** Both fighters open the chain side by side; the clash locks them on the next frame. */
    static void startClash() {
        p(0).posX = 100;
        p(1).posX = 130;
        p(1).performComboStep();
        canvas.keyPressed(FIRE);
        frame();
        canvas.keyReleased(FIRE);
        assertEquals(30, canvas.stage.clashTimer);
        frame();
    }

    static int pixel(int imageId, int x, int y) {
        int[] rgb = new int[1];
        DrawQueue.getImage(imageId).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
