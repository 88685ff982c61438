/*
 * The MIDlet of this part: creates the canvas (Util) once, shows it and runs its loop; pausing or
 * destroying stops the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCAOF extends MIDlet {

    public static Canvas canvas;

    private static Thread loopThread;

    protected void startApp() {
        if (canvas == null) {
            canvas = new Util();
        }
        Display.getDisplay(this).setCurrent(canvas);
        if (loopThread != null) {
            try {
                loopThread.join();
            } catch (InterruptedException e) {
            }
        }
        ((Util) canvas).running = true;
        loopThread = new Thread((Util) canvas);
        loopThread.start();
    }

    protected void pauseApp() {
        ((Util) canvas).running = false;
    }

    protected void destroyApp(boolean unconditional) {
        pauseApp();
    }
}
