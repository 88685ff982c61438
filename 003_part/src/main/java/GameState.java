import javax.microedition.lcdui.Graphics;

/*
 * Draws the bright head of a sparkle burst at the newest particle position that Sparkle.render
 * has just stored in Sparkle.lastX/lastY.
 */
public final class GameState {
    static void drawSparkHead(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(Sparkle.lastX - 1, Sparkle.lastY - 1, 3, 3);
    }
}
