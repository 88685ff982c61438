/*
 * Tests the menu front end by stepping its frames by hand instead of letting its loop run. The
 * class hook starts the MIDlet, waits until the main track rests on index 0, and then pauses the
 * loop. From then on, only frame() advances the game: it runs one update and paints into a fresh
 * image of the game area. The pixel helpers read the progress bar and the box's edge back from
 * that image. The tests depend on NAME_ASCENDING order, and each one keeps the track and language
 * state left by the one before. The last test restarts the real loop and checks it with real-time
 * waits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * DCFiesta2Go's menu front end (001_part) on 004's framework, started as Fiesta2Go. Once it has
 * loaded, its loop is paused and each test runs frames itself (update, then paint into an image of
 * the game area), in name order, each starting where the one before left the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FiestaTest {

    /**
     * Set only once the loop has loaded; main() therefore reads through GameMidlet.getInstance()
     * so that it works during the hook's wait.
     */
    static Fiesta2Go midlet;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start("Fiesta2Go");
        // Waits until an instance exists and the main track rests on its first item.
        Emulator.await(() -> GameMidlet.getInstance() != null && main() != null && main().index == 0 && !main().sliding);
        midlet = (Fiesta2Go) GameMidlet.getInstance();
        // Once paused, only the frames this test runs move the menus; the sleep gives a frame
        // already running time to end.
        midlet.pauseApp();
        Thread.sleep(300);
    }

    /**
     * Writes a private field of the running DCFiesta2Go by reflection, to rewind its loading
     * state.
     */
    static void set(String name, Object value) throws ReflectiveOperationException {
        Field f = DCFiesta2Go.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(midlet, value);
    }

    static Track main() {
        return (Track) Emulator.field(DCFiesta2Go.class, GameMidlet.getInstance(), "mainMenu");
    }

    static Track options() {
        return (Track) Emulator.field(DCFiesta2Go.class, midlet, "optionsMenu");
    }

    static Track current() {
        return (Track) Emulator.field(DCFiesta2Go.class, midlet, "current");
    }

    static Object view(String name) {
        return Emulator.field(GameView.class, null, name);
    }

    /** One frame: update with the keys given since the last one, then paint into the game area. */
    static Image frame() {
        // The keys given through handleKey are only acted on here, so a key takes effect in the
        // next frame.
        midlet.update(40);
        Image image = Image.createImage(GameView.getViewWidth(), GameView.getViewHeight());
        midlet.paint(image.getGraphics());
        return image;
    }

    /** A frame for the keys given, then frames until the current track rests. */
    static void settle() {
        frame();
        // Keeps running frames while the track slides or a selection is pending (selected not -1),
        // up to 40 of them.
        for (int i = 0; i < 40 && (current().sliding || current().selected != -1); i++) {
            frame();
        }
        // Fails if 40 frames were not enough for the track to rest.
        assertFalse(current().sliding);
    }

    /** The row through the progress bar's fill. */
    static int[] barRow(Image image) {
        int panelY = GameView.getBottomPanelY();
        // The bar is panelY/20 high but at least 6; for example, panelY 200 gives 10.
        int barHeight = Math.max(panelY / 20, 6);
        int[] row = new int[240];
        // Reads two pixels into a bar that is centred above the panel: with panelY 200, (200 - 10)
        // >> 1 is 95, so the row is y 97.
        image.getRGB(row, 0, 240, 0, (panelY - barHeight >> 1) + 2, 240, 1);
        return row;
    }

    /** Width of the progress bar's fill, or 0 without a bar. */
    static int barFill(Image image) {
        int fill = 0;
        for (int c : barRow(image)) {
            // Only the RGB part is compared; the alpha byte is masked off.
            if ((c & 0xffffff) == 16529236) {
                fill++;
            }
        }
        return fill;
    }

    /** White pixels in column x between the box's top and bottom edges. */
    static int whiteAt(Image image, int x) {
        int[] column = new int[56];
        // The 56 pixels from y 72 to 127 run between the box's top and bottom edges.
        image.getRGB(column, 0, 1, x, 72, 1, 56);
        int white = 0;
        for (int c : column) {
            if ((c & 0xffffff) == 0xffffff) {
                white++;
            }
        }
        return white;
    }

    @Test
    public void aLoadingFillsTheWholeBarInTenStepsThenTheMainTrackSlidesIn() throws Exception {
        set("initialized", false);
        set("loading", false);
        set("itemProgress", 0);
        int[] fills = new int[40];
        for (int i = 0; i < fills.length; i++) {
            Image image = frame();
            fills[i] = barFill(image);
            if (i == 10) {
                int[] row = barRow(image);
                // By frame 10 the outline ends at x 224, with the background past it.
                assertEquals("the outline's right end", 7540514, row[224] & 0xffffff);
                assertEquals("and white past it", 0xffffff, row[225] & 0xffffff);
            }
        }
        assertEquals("armed, nothing loaded", 0, fills[0]);
        for (int step = 1; step <= 10; step++) {
            // Integer steps: step 3 gives 3*50/10 = 15 percent, and 15*206/100 = 30 pixels; step
            // 10 gives 103, half of the 206-pixel bar.
            assertEquals("after step " + step, step * 50 / 10 * 206 / 100, fills[step]);
        }
        int i = 11;
        // The bar grows until the frame it disappears in, where its fill reads 0.
        while (fills[i] != 0) {
            assertTrue("the bar never shrinks", fills[i] >= fills[i - 1]);
            i++;
        }
        // The last frame with a bar must be past 90 * 206 / 100 = 185 pixels.
        assertTrue("on past 90% while the track slides in", fills[i - 1] > 90 * 206 / 100);
        assertSame(main(), current());
        assertEquals(0, main().index);
    }

    @Test
    public void bTheMainMenuHoldsTheOptionsAloneFireOpensThemAndBackReturns() {
        assertEquals(1, main().bytes.length);
        assertEquals("Options", ((MenuScreen) main().screen).getLabel(0, 0, 0));
        assertEquals("Select on the left", 1, view("leftCommand"));
        assertEquals("nothing on the right", -1, view("rightCommand"));
        Image image = frame();
        // An 81 by 30 area below the box must be a single colour.
        int[] under = new int[81 * 30];
        image.getRGB(under, 0, 81, 80, 140, 81, 30);
        for (int c : under) {
            assertEquals("nothing under the box", under[0], c);
        }
        // Key 53 with type 0 is fire; the first frame acts on it, and the second finishes the
        // switch of track.
        midlet.handleKey(53, 0); // '5', fire
        frame();
        frame();
        assertSame(options(), current());
        settle();
        assertEquals(0, options().index);
        assertEquals("Select on the left", 1, view("leftCommand"));
        assertEquals("Back on the right", 2, view("rightCommand"));
        // Type 3 marks a soft key: 2 is Back and 1 is Select.
        midlet.handleKey(2, 3); // the Back soft key
        frame();
        frame();
        assertSame(main(), current());
        assertEquals(1, view("leftCommand"));
        assertEquals(-1, view("rightCommand"));
    }

    @Test
    public void cKeysMoveBetweenItemsWithASlideAndTheArrowsAnimate() {
        midlet.handleKey(1, 3); // the Select soft key: the options
        frame();
        settle();
        midlet.handleKey(56, 0); // '8', down
        // The frame the key is handled in starts the slide but still draws the box at rest, with
        // its full 56-pixel edge at x 30.
        Image resting = frame();
        assertTrue(options().sliding);
        assertEquals(1, options().selected);
        Image sliding = frame();
        assertEquals("the box's left edge at x 30 at rest", 56, whiteAt(resting, 30));
        assertTrue("and moved off it while sliding", whiteAt(sliding, 30) < 56);
        assertEquals(0, barFill(sliding));
        settle();
        assertEquals(1, options().index);
        midlet.handleKey(50, 0); // '2', up
        settle();
        assertEquals(0, options().index);
        // Over 30 frames, the down arrow's frameIndex takes exactly two values.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            frame();
            seen.add(Drawing.downCommand.frameIndex);
        }
        assertEquals("both frames of the down arrow", 2, seen.size());
    }

    @Test
    public void dSoftKeysAndTapsOnThemRunTheirCommands() {
        GameView canvas = (GameView) view("instance");
        // With no horizontal offset, pointer x maps directly onto the game area.
        assertEquals("the game area fills the screen's width", 0, Emulator.field(GameView.class, canvas, "offsetX"));
        // Y 236 lies in the soft-key band; the band's half decides the command.
        canvas.pointerPressed(200, 236); // the right half of the soft-key band: Back
        frame();
        frame();
        assertSame(main(), current());
        canvas.pointerPressed(20, 236); // the left half: Select
        frame();
        frame();
        assertSame(options(), current());
    }

    @Test
    public void ePointerPressAndDragMoveTheItem() {
        settle();
        MenuScreen screen = ((MenuHandler) options().screen).delegate;
        // Press at y 100, then drag to 133 and 153: the box's offset follows to 153 - 100 = 53.
        midlet.handlePointer(120, 100, 0);
        midlet.handlePointer(120, 133, 2);
        midlet.handlePointer(120, 153, 2);
        assertEquals("the box follows the drag", 53, Emulator.field(MenuScreen.class, screen, "offsetY"));
        frame();
        // On release the offset snaps back to 0; a swipe down asks for the previous node, and
        // index 0 has none, so nothing slides.
        midlet.handlePointer(120, 153, 1); // released: a swipe down brings in the node before
        assertEquals(0, Emulator.field(MenuScreen.class, screen, "offsetY"));
        frame();
        assertFalse("no node before the first", options().sliding);
        // A tap without a drag at y 125 moves on to the next node.
        midlet.handlePointer(120, 125, 0); // a tap on the box's last quarter: the next node
        midlet.handlePointer(120, 125, 1);
        settle();
        assertEquals(1, options().index);
        // A 50-pixel swipe down from index 1 goes back to index 0.
        midlet.handlePointer(120, 100, 0);
        midlet.handlePointer(120, 150, 2);
        midlet.handlePointer(120, 150, 1); // a swipe down: the node before
        settle();
        assertEquals(0, options().index);
    }

    @Test
    public void fTheLanguageSwitchRereadsTheLabels() {
        midlet.handleKey(56, 0); // down to Français
        settle();
        midlet.handleKey(1, 3); // Select
        frame();
        // Choosing Français sets languageIndex 1 at once, while the labels change one frame later.
        assertEquals(1, view("languageIndex"));
        frame();
        assertEquals("Choisir", view("leftCommandLabel"));
        assertEquals("Retour", view("rightCommandLabel"));
        midlet.handleKey(50, 0); // up to English
        settle();
        midlet.handleKey(53, 0); // fire sends Select
        frame();
        frame();
        assertEquals(0, view("languageIndex"));
        assertEquals("Select", view("leftCommandLabel"));
        midlet.handleKey(2, 3);
        frame();
        settle();
        assertSame(main(), current());
    }

    @Test
    public void gPauseStopsTheLoopAndResumeRestartsIt() throws Exception {
        // The await below passes only once the restarted loop again shows Select on the left.
        GameView.resetCommands();
        // From here the real loop runs frames, so the test waits in real time instead of calling
        // frame().
        midlet.startApp();
        Emulator.await(() -> (Integer) view("leftCommand") == 1);
        midlet.handleKey(53, 0);
        Emulator.await(() -> current() == options() && !options().sliding);
        midlet.handleKey(56, 0);
        Emulator.await(() -> options().index == 1);
        midlet.pauseApp();
        Thread.sleep(300);
        // With the loop paused, the up key is never acted on, and the index stays at 1.
        midlet.handleKey(50, 0);
        Thread.sleep(300);
        assertEquals("paused: no frame ran", 1, options().index);
        assertFalse(options().sliding);
    }
}
