/*
 * Starts the game. The constructor makes the canvas and a thread that repaints it every frameDelay
 * milliseconds while the app runs. startApp shows the canvas, and exitApp ends the app through the
 * shared instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    static short frameDelay = 35;
    static GameMIDlet instance;
    private DisplayMetrics canvas;
    private Thread thread;

    public GameMIDlet() {
        instance = this;
        canvas = new DisplayMetrics();
        thread = new Thread(this);
        thread.start();
    }

    public final void openGamePortal() {
        try {
            platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean z) {
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Exceptions from the sleep or the repaint are swallowed so the loop keeps going. Lowering
     * frameDelay raises the repaint rate.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(frameDelay);
                this.canvas.repaint();
            } catch (Exception e) {
            }
        }
    }
}
