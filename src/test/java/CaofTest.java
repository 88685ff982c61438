/*
 * Starts GloftCAOF in the emulator, then stops its canvas loop so each test alone draws into the
 * 240x320 scratch back buffer and reads pixels back from it. fill clears that buffer to one
 * colour, pixel reads one RGB value, and blend builds a single-frame BlendSprite and draws it at
 * (20, 40). The tests check sparkle bursts, the blend modes by exact pixel values, and that a
 * pause followed by a resume leaves a single loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** GloftCAOF (003_part): sparkle bursts and blended sprites in the canvas's back buffer. */
public class CaofTest {

    static Util util;

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        Emulator.start("GloftCAOF");
        // Waiting for tick to pass 2 lets the loop run a few frames before it is stopped.
        Emulator.await(() -> GloftCAOF.canvas != null && ((Util) GloftCAOF.canvas).tick > 2);
        util = (Util) GloftCAOF.canvas;
        // Stop the loop so that the tests alone draw into the back buffer.
        util.running = false;
        // Gives the loop time to leave its current frame after running goes false.
        Thread.sleep(200);
    }

    static Graphics fill(int color) {
        Graphics g = util.scratch.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
        return g;
    }

    static int pixel(int x, int y) {
        int[] p = new int[1];
        util.scratch.getRGB(p, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so assertions compare plain 24-bit RGB.
        return p[0] & 0xffffff;
    }

    @Test
    public void aBurstIsDrawnIntoTheBackBuffer() {
        Graphics g = fill(0);
        Sparkle burst = new Sparkle(2);
        burst.start(600, 48, true);
        for (int i = 0; i < 12; i++) {
            burst.render(g);
        }
        assertEquals("the head of the newest step", 0xffffff, pixel(Sparkle.lastX, Sparkle.lastY));
        int lit = 0;
        int[] row = new int[240];
        for (int y = 0; y < 320; y++) {
            util.scratch.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; x++) {
                if ((row[x] & 0xffffff) != 0) {
                    lit++;
                }
            }
        }
        assertTrue("ten particles over the trail steps", lit > 30);
        // The burst is rendered until done so that it ends inside this test.
        while (!burst.done) {
            burst.render(g);
        }
    }

    /**
     * A one-frame sprite of w x h pixels of one colour, its last row black (unshifted), drawn at
     * (20, 40) in the given mode.
     */
    static void blend(int mode, int color, int w, int h) {
        BlendSprite sprite = new BlendSprite();
        int[] frame = new int[w * h];
        java.util.Arrays.fill(frame, 0, w * (h - 1), color);
        java.util.Arrays.fill(frame, w * (h - 1), w * h, 0xff000000);
        sprite.frames = new int[][][] { { frame } };
        sprite.widths = new int[] { w };
        sprite.heights = new int[] { h };
        sprite.blendMode = mode;
        sprite.draw(util.scratch.getGraphics(), 0, 20, 40, 0);
    }

    @Test
    public void aResumeRightAfterAPauseRunsOneLoop() throws InterruptedException {
        GloftCAOF midlet = (GloftCAOF) org.microemu.MIDletBridge.getCurrentMIDlet();
        midlet.startApp();
        midlet.pauseApp();
        midlet.startApp();
        java.util.Set<Thread> loops = new java.util.HashSet<>();
        // Every thread's stack is sampled 15 times about 20 ms apart, and each thread with
        // Util.run on its stack is collected; a second loop started by the resume would show up as
        // a second thread.
        for (int i = 0; i < 15; i++) {
            Thread.getAllStackTraces().forEach((thread, stack) -> {
                for (StackTraceElement call : stack) {
                    if (call.getClassName().equals("Util") && call.getMethodName().equals("run")) {
                        loops.add(thread);
                    }
                }
            });
            Thread.sleep(20);
        }
        // The loop is paused again after sampling, and the sleep lets it stop before the count is
        // checked.
        midlet.pauseApp();
        Thread.sleep(200);
        assertEquals("loop threads", 1, loops.size());
    }

    @Test
    public void modeZeroDrawsTheFramePlainly() {
        fill(0x204060);
        blend(0, 0xff102030, 8, 8);
        // (24, 44) lies inside the 8x8 sprite at (20, 40), while x 28 = 20 + 8 falls just past its
        // right edge, so it keeps the background.
        assertEquals(0x102030, pixel(24, 44));
        assertEquals(0x204060, pixel(28, 44));
    }

    @Test
    public void modeFourAddsTheFrameAndSaturates() {
        fill(0x204060);
        blend(4, 0xffe02030, 8, 8);
        // Each channel is added and clipped: 0x20 + 0xe0 = 0x100 becomes 0xff, 0x40 + 0x20 = 0x60,
        // 0x60 + 0x30 = 0x90.
        assertEquals(0xff6090, pixel(24, 44));
    }

    @Test
    public void modeOneCopiesThePixelRowsBelow() {
        Graphics g = fill(0x204060);
        g.setColor(0x00ff00);
        g.fillRect(0, 41, 240, 1);
        // Blue 0x20: a shift of one row, so row 40 takes row 41's pixel.
        blend(1, 0xff000020, 8, 8);
        assertEquals(0x00ff00, pixel(24, 40));
        // Row 41 takes row 42, which still holds the background.
        assertEquals(0x204060, pixel(24, 41));
    }

    @Test
    public void shiftsOnTheFramesLastRowsStayInTheFrame() {
        // This test has no assertion and passes as long as both draws complete without throwing.
        for (int mode = 1; mode <= 2; mode++) {
            fill(0x204060);
            BlendSprite sprite = new BlendSprite();
            int[] frame = new int[64];
            // Blue 0xe0: a shift of 7 rows in mode 1, one row down in mode 2, on every row.
            java.util.Arrays.fill(frame, 0xff0000e0);
            sprite.frames = new int[][][] { { frame } };
            sprite.widths = new int[] { 8 };
            sprite.heights = new int[] { 8 };
            sprite.blendMode = mode;
            sprite.draw(util.scratch.getGraphics(), 0, 20, 40, 0);
        }
    }

    @Test
    public void modeTwoBrightensTheRowBelow() {
        Graphics g = fill(0x204060);
        g.setColor(0x646464);
        g.fillRect(0, 41, 240, 1);
        // Blue 0x80: shift value 4, one row down, channels raised by half: 100 -> 150.
        blend(2, 0xff000080, 8, 8);
        // 0x64 is 100 and 0x96 is 150.
        assertEquals(0x969696, pixel(24, 40));
    }
}
