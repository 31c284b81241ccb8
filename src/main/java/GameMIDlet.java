import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. Creates the GameCanvas once and runs the game loop: one frame every 100 ms, in which
 * frameCount grows by one and the canvas paints, and GameCanvas.paint advances every screen.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    public static final int FRAME_MILLIS = 100;
    static int frameCount;
    static int roundDelay;
    static int gameState;
    static GameMIDlet instance;
    GameCanvas canvas;
    /**
     * The thread running the loop; the loop ends once this no longer names it.
     */
    volatile Thread loop;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            ++frameCount;
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
