import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The canvas of this part. Its loop draws each frame into the back buffer scratch: a banded
 * backdrop, four Sparkle bursts (one per style, restarted when done) and a BlendSprite moving
 * across the screen whose blend mode steps through 0, 1, 2 and 4. paint shows the back buffer.
 */
public final class Util extends Canvas implements Runnable {

    static final int[] MODES = { 0, 1, 2, 4 };

    Image scratch = Image.createImage(240, 320);
    volatile boolean running;
    int tick;
    Sparkle[] sparkles = new Sparkle[4];
    BlendSprite sprite = new BlendSprite();

    Util() {
        setFullScreenMode(true);
        for (int i = 0; i < 4; i++) {
            sparkles[i] = new Sparkle(i);
        }
        // One 64x64 frame made by code: red and green grow across, blue (whose top three bits
        // are the blend modes' row shift) falls from 255 to 0 down the frame.
        int w = 64, h = 64;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = 0xff000000 | (x * 4 << 16) | (x * 2 << 8) | Math.min(255, (h - 1 - y) * 8);
            }
        }
        sprite.frames = new int[][][] { { pixels } };
        sprite.widths = new int[] { w };
        sprite.heights = new int[] { h };
    }

    static int scale(int value) {
        return value << Config.scaleShift;
    }

    /** Writes pixels into the back buffer. */
    static void drawRgb(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        ((Util) GloftCAOF.canvas).scratch.getGraphics().drawRGB(rgb, offset, scan, x, y, w, h, alpha);
    }

    public void run() {
        while (running) {
            step();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Draws one frame into the back buffer. */
    void step() {
        Graphics g = scratch.getGraphics();
        for (int band = 0; band < 8; band++) {
            g.setColor(0x101040 + band * 0x141008);
            g.fillRect(0, band * 40, 240, 40);
        }
        for (int i = 0; i < 4; i++) {
            if (sparkles[i].done) {
                sparkles[i].start(600, 48, (i & 1) != 0);
            }
            sparkles[i].render(g);
        }
        sprite.blendMode = MODES[(tick / 60) % 4];
        // MicroEmulator's drawRGB does not clip, so the frame stays wholly on the screen.
        sprite.draw(g, 0, (tick * 3) % 177, 128, 0);
        tick++;
    }

    protected void paint(Graphics g) {
        g.drawImage(scratch, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
