/*
 * The MIDlet of this part: creates the canvas (Util) once, shows it and runs its loop; pausing or
 * destroying stops the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCAOF extends MIDlet {

    public static Canvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new Util();
        }
        Display.getDisplay(this).setCurrent(canvas);
        ((Util) canvas).running = true;
        new Thread((Util) canvas).start();
    }

    protected void pauseApp() {
        ((Util) canvas).running = false;
    }

    protected void destroyApp(boolean unconditional) {
        pauseApp();
    }
}
