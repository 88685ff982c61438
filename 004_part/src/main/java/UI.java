/*
 * The overlay that DCRappel.paint draws after every stage, on top of whatever the stage drew.
 */
import javax.microedition.lcdui.Graphics;

public final class UI {
    /**
     * Nothing in the game gives the overlay content of its own, so it draws nothing over the
     * stage.
     */
    public static void paint(final Graphics g) {
    }
}
