import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * DCRappel (004_part) from its first start to the trial's end. Once the language list is up, the
 * loop is paused and each test runs frames itself (update, then paint into one 214x238 screen), in
 * name order, each starting where the one before left the menus. Keys and taps go to the canvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RappelTest {

    static DCRappel midlet;
    static GameView canvas;
    static GameScreen game;
    static Image screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start("DCRappel");
        Emulator.await(() -> DCRappel.state == 2 && GameScreen.currentScene == 15 && GameScreen.screenMode == 1);
        midlet = (DCRappel) GameMidlet.getInstance();
        midlet.pauseApp();
        Thread.sleep(300);
        canvas = (GameView) Display.getDisplay(midlet).getCurrent();
        game = DCRappel.game;
        screen = Image.createImage(214, 238);
    }

    static Object view(String name) {
        try {
            Field f = GameView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            midlet.update(50);
            midlet.paint(screen.getGraphics());
        }
    }

    /** A key held for two frames, then released, then frames for the change to show. */
    static void key(int code) {
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(4);
    }

    /** A tap on the game's 214x238 view, held for two frames. */
    static void tap(int x, int y) {
        int dx = (Integer) view("offsetX");
        int dy = (Integer) view("offsetY");
        canvas.pointerPressed(x + dx, y + dy);
        frames(2);
        canvas.pointerReleased(x + dx, y + dy);
        frames(4);
    }

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', RIGHT = '6', FIRE = '5';

    static String row() {
        return game.entries[game.selectedIndex][game.entryIndexes[game.selectedIndex][2]];
    }

    static int pixel(int x, int y) {
        int[] p = new int[1];
        screen.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    @Test
    public void a_firstStartShowsTheLanguageListAndSavesTheChoice() {
        assertEquals("the language list", 15, GameScreen.currentScene);
        assertEquals("English", row());
        assertEquals("none saved yet", -1, game.language);
        key(FIRE);
        assertEquals(0, game.language);
        assertEquals("the choice is saved in prefs", 0, GameView.readRecord("prefs")[0]);
    }

    @Test
    public void b_theTrialScreenCountsTheRunInPc() {
        frames(4);
        assertEquals("the trial's screens", 7, DCRappel.state);
        assertEquals("one run used", 1, GameView.readRecord("pc")[0]);
        assertEquals(GameView.readString(10), view("leftCommandLabel"));
        key(LEFT_SOFT);
    }

    @Test
    public void c_soundPromptSplashAndTitleLeadToTheMainMenu() {
        assertEquals("sound prompt", 27, GameScreen.currentScene);
        assertEquals("Yes", game.rightSoftKeyText);
        key(LEFT_SOFT);
        assertTrue(game.soundActive);
        assertEquals("splash", 1, DCRappel.state);
        key(FIRE);
        frames(2);
        assertEquals("title", 17, GameScreen.currentScene);
        key(FIRE);
        assertEquals("main menu", 0, GameScreen.currentScene);
        assertEquals("Play", row());
    }

    @Test
    public void d_playOpensTheNextScreen() {
        key(FIRE);
        assertEquals(7, GameScreen.currentScene);
        assertEquals("Single race", row());
        key(RIGHT_SOFT);
        assertEquals(0, GameScreen.currentScene);
    }

    @Test
    public void e_optionsSetSoundVolumeLanguageAndResetProgress() {
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals("Options", game.title);
        key(FIRE);
        assertFalse("sound off", game.soundActive);
        key(FIRE);
        assertTrue("sound on", game.soundActive);
        key(DOWN);
        int volume = game.volumeLevel;
        key(RIGHT);
        assertEquals(volume + 1, game.volumeLevel);

        key(DOWN);
        game.levelScores[0] = 500;
        key(FIRE);
        assertEquals("the confirmation", 2, GameScreen.screenMode);
        assertEquals("Yes", game.rightSoftKeyText);
        assertEquals("No", game.leftSoftKeyText);
        assertEquals("its box", 0x0090B9, pixel(107, game.startY + game.rowH - 2));
        key(LEFT_SOFT);
        assertEquals(0, game.levelScores[0]);
        assertEquals("Progress reset.", game.dialogLines[0]);
        key(LEFT_SOFT);
        assertEquals(1, GameScreen.screenMode);

        key(DOWN);
        key(FIRE);
        assertEquals("only the languages", 1, game.entries.length);
        assertEquals("English", row());
        key(FIRE);
        assertEquals("Options", game.title);
        key(RIGHT_SOFT);
    }

    @Test
    public void f_helpPagesScroll() {
        assertEquals(0, GameScreen.currentScene);
        key(DOWN);
        key(FIRE);
        assertEquals(1, GameScreen.currentScene);
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertEquals("Scoring", game.title);
        assertEquals(0, game.firstVisible);
        key(DOWN);
        key(DOWN);
        assertEquals(2, game.firstVisible);
        key(UP);
        assertEquals(1, game.firstVisible);
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        assertEquals(0, GameScreen.currentScene);
    }

    @Test
    public void g_aboutShowsItsText() {
        key(DOWN);
        key(FIRE);
        assertEquals("About", game.title);
        assertEquals("Rally racing game.", game.entries[0][0]);
        key(RIGHT_SOFT);
        assertEquals("About", row());
    }

    @Test
    public void h_theBuyItemOpensTheTrialScreen() {
        for (int i = 0; i < 4; i++) {
            key(UP);
        }
        assertEquals("Buy game", row());
        key(FIRE);
        frames(2);
        assertEquals(7, DCRappel.state);
        assertEquals(GameView.readString(13), view("rightCommandLabel"));
        key(RIGHT_SOFT);
        frames(4);
        assertEquals(2, DCRappel.state);
        assertEquals(0, GameScreen.currentScene);
    }

    @Test
    public void i_tapsDoWhatKeysDo() {
        int rowY = game.bodyY + game.listOffset * (game.selectedIndex - game.firstVisible) + game.listOffset / 2;
        tap(107, rowY + game.listOffset);
        assertEquals("a tap below the selection moves it down", "High scores", row());
        tap(107, rowY - game.listOffset);
        tap(107, rowY - game.listOffset);
        assertEquals("Play", row());
        tap(107, rowY - game.listOffset);
        assertEquals("a tap on the selection opens it", 7, GameScreen.currentScene);
        tap(200, 236);
        assertEquals("a tap on the right soft key goes back", 0, GameScreen.currentScene);
    }

    @Test
    public void j_pauseAndResume() throws Exception {
        midlet.startApp();
        Emulator.await(() -> GameScreen.currentMusic == 65549);
        midlet.pauseApp();
        assertEquals("a pause forgets the music", -1, GameScreen.currentMusic);
        Thread.sleep(300);
        midlet.startApp();
        assertEquals("a resume in the menus plays it again", 65549, GameScreen.currentMusic);
        Thread.sleep(300);
        midlet.pauseApp();
        Thread.sleep(300);
        key(DOWN);
        assertEquals("keys act after the resume", "Buy game", row());
        key(UP);
    }

    @Test
    public void k_backAsksToExitAndYesExits() {
        key(RIGHT_SOFT);
        assertEquals(2, GameScreen.screenMode);
        assertEquals(GameView.readString(45), game.dialogTitle);
        assertEquals("Yes", game.rightSoftKeyText);
        key(RIGHT_SOFT);
        assertEquals("No", 1, GameScreen.screenMode);
        tap(200, 236);
        assertEquals(2, GameScreen.screenMode);
        assertEquals("Play", row());
        tap(20, 236);
        assertTrue("Yes", midlet.quitting);
        // The loop is paused, so the flag only records the exit; the next test goes on.
        midlet.quitting = false;
    }

    @Test
    public void l_whenThePlayTimeIsUsedUpTheEndScreenOnlyExits() {
        GameView.getHud().tick(600001);
        frames(4);
        assertEquals(7, DCRappel.state);
        assertEquals(-1, view("leftCommand"));
        assertEquals(GameView.readString(14), view("rightCommandLabel"));
        key(RIGHT_SOFT);
        frames(2);
        assertTrue(midlet.quitting);
    }
}
