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
 * loaded, its loop is paused and each test runs frames itself (update, then paint into a 214x238
 * image), in name order, each starting where the one before left the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FiestaTest {

    static Fiesta2Go midlet;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start("Fiesta2Go");
        Emulator.await(() -> GameMidlet.getInstance() != null && main() != null && main().index == 0 && !main().sliding);
        midlet = (Fiesta2Go) GameMidlet.getInstance();
        midlet.pauseApp();
        Thread.sleep(300);
    }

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

    /** One frame: update with the keys given since the last one, then paint. */
    static Image frame() {
        midlet.update(40);
        Image image = Image.createImage(214, 238);
        midlet.paint(image.getGraphics());
        return image;
    }

    /** A frame for the keys given, then frames until the current track rests. */
    static void settle() {
        frame();
        for (int i = 0; i < 40 && (current().sliding || current().selected != -1); i++) {
            frame();
        }
        assertFalse(current().sliding);
    }

    /** Width of the progress bar's fill, or 0 without a bar. */
    static int barFill(Image image) {
        int panelY = GameView.getBottomPanelY();
        int barHeight = Math.max(panelY / 20, 6);
        int[] row = new int[214];
        image.getRGB(row, 0, 214, 0, (panelY - barHeight >> 1) + 2, 214, 1);
        int fill = 0;
        for (int x = 0; x < 214; x++) {
            if ((row[x] & 0xffffff) == 16529236) {
                fill++;
            }
        }
        return fill;
    }

    /** White pixels in column x between the box's top and bottom edges. */
    static int whiteAt(Image image, int x) {
        int[] column = new int[56];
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
    public void aLoadingFillsTheBarInTenStepsThenTheMainTrackSlidesIn() throws Exception {
        set("initialized", false);
        set("loading", false);
        set("itemProgress", 0);
        int[] fills = new int[40];
        for (int i = 0; i < fills.length; i++) {
            fills[i] = barFill(frame());
        }
        assertEquals("armed, nothing loaded", 0, fills[0]);
        for (int step = 1; step <= 10; step++) {
            assertEquals("after step " + step, step * 50 / 10 * 206 / 100, fills[step]);
        }
        int i = 11;
        while (fills[i] != 0) {
            assertTrue("the bar never shrinks", fills[i] >= fills[i - 1]);
            i++;
        }
        assertTrue("on past 90% while the track slides in", fills[i - 1] > 90 * 206 / 100);
        assertSame(main(), current());
        assertEquals(0, main().index);
    }

    @Test
    public void bKeysMoveBetweenItemsWithASlideAndTheArrowsAnimate() {
        midlet.handleKey(54, 0); // '6', right
        Image resting = frame();
        assertTrue(main().sliding);
        assertEquals(1, main().selected);
        Image sliding = frame();
        assertTrue("the box's left edge at x 30 at rest", whiteAt(resting, 30) == 56);
        assertEquals("and moved off it while sliding", 0, whiteAt(sliding, 30));
        assertEquals(0, barFill(sliding));
        settle();
        assertEquals(1, main().index);
        midlet.handleKey(52, 0); // '4', left
        settle();
        assertEquals(0, main().index);
        midlet.handleKey(56, 0); // '8', down
        settle();
        assertEquals(1, main().index);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            frame();
            seen.add(Drawing.rightCommand.frameIndex);
        }
        assertEquals("both frames of the right arrow", 2, seen.size());
    }

    @Test
    public void cFireOnOptionsOpensTheOptionsMenuAndBackReturns() {
        midlet.handleKey(53, 0); // '5', fire on Options
        frame();
        frame();
        assertSame(options(), current());
        settle();
        assertEquals(0, options().index);
        assertEquals("Select on the left", 1, view("leftCommand"));
        assertEquals("Back on the right", 2, view("rightCommand"));
        midlet.handleKey(2, 3); // the Back soft key
        frame();
        frame();
        assertSame(main(), current());
        assertEquals(1, main().index);
        assertEquals(1, view("leftCommand"));
        assertEquals("Next", view("rightCommandLabel"));
    }

    @Test
    public void dSoftKeysAndTapsOnThemRunTheirCommands() {
        midlet.handleKey(3, 3); // the Next soft key
        settle();
        assertEquals(2, main().index);
        assertEquals(-1, view("leftCommand"));
        GameView canvas = (GameView) view("instance");
        int offsetX = (Integer) Emulator.field(GameView.class, canvas, "offsetX");
        canvas.pointerPressed(offsetX + 200, 236); // the right half of the soft-key band: Next
        settle();
        assertEquals("Next goes round to the first item", 0, main().index);
    }

    @Test
    public void ePointerPressAndDragMoveTheItem() {
        MenuScreen screen = (MenuScreen) main().screen;
        midlet.handlePointer(107, 100, 0);
        midlet.handlePointer(140, 100, 2);
        midlet.handlePointer(160, 100, 2);
        assertEquals("the box follows the drag", 53, Emulator.field(MenuScreen.class, screen, "offsetX"));
        frame();
        midlet.handlePointer(160, 100, 1); // released: a swipe to the right brings in the node before
        assertEquals(0, Emulator.field(MenuScreen.class, screen, "offsetX"));
        frame();
        assertFalse("no node before the first", main().sliding);
        midlet.handlePointer(107, 100, 0);
        midlet.handlePointer(50, 100, 2);
        midlet.handlePointer(50, 100, 1); // a swipe to the left: the next node
        settle();
        assertEquals(1, main().index);
        midlet.handlePointer(180, 100, 0); // a tap on the box's last quarter: the next node
        midlet.handlePointer(180, 100, 1);
        settle();
        assertEquals(2, main().index);
    }

    @Test
    public void fTheLanguageSwitchRereadsTheLabels() {
        midlet.handleKey(52, 0);
        settle();
        midlet.handleKey(53, 0); // to the options
        frame();
        settle();
        assertSame(options(), current());
        midlet.handleKey(56, 0); // down to Français
        settle();
        assertEquals(1, options().index);
        midlet.handleKey(1, 3); // Select
        frame();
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
        assertEquals("Play", ((MenuScreen) main().screen).getLabel(0, 0, 0));
    }

    @Test
    public void gPauseStopsTheLoopAndResumeRestartsIt() throws Exception {
        int index = main().index;
        GameView.resetCommands();
        midlet.startApp();
        Emulator.await(() -> (Integer) view("rightCommand") == 3);
        assertEquals("resume shows the soft keys again", 1, view("leftCommand"));
        midlet.handleKey(54, 0);
        Emulator.await(() -> main().index == index + 1);
        midlet.pauseApp();
        Thread.sleep(300);
        midlet.handleKey(52, 0);
        Thread.sleep(300);
        assertEquals("paused: no frame ran", index + 1, main().index);
        assertFalse(main().sliding);
    }
}
