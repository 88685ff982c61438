import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    @BeforeClass
    public static void startMidlet() throws Exception {
        Rappel.start();
    }

    @Test
    public void a_firstStartShowsTheLanguageListAndSavesTheChoice() {
        assertEquals("the language list", 15, GameScreen.currentScene);
        assertEquals("English", Rappel.row());
        assertEquals("none saved yet", -1, Rappel.game.language);
        Rappel.key(Rappel.FIRE);
        assertEquals(0, Rappel.game.language);
        assertEquals("the choice is saved in prefs", 0, GameView.readRecord("prefs")[0]);
    }

    @Test
    public void b_theTrialScreenCountsTheRunInPc() {
        Rappel.frames(4);
        assertEquals("the trial's screens", 7, DCRappel.state);
        assertEquals("one run used", 1, GameView.readRecord("pc")[0]);
        assertEquals(GameView.readString(10), Rappel.view("leftCommandLabel"));
        Rappel.key(Rappel.LEFT_SOFT);
    }

    @Test
    public void c_soundPromptSplashAndTitleLeadToTheMainMenu() {
        assertEquals("sound prompt", 27, GameScreen.currentScene);
        assertEquals("Yes", Rappel.game.rightSoftKeyText);
        Rappel.key(Rappel.LEFT_SOFT);
        assertTrue(Rappel.game.soundActive);
        assertEquals("splash", 1, DCRappel.state);
        Rappel.key(Rappel.FIRE);
        Rappel.frames(2);
        assertEquals("title", 17, GameScreen.currentScene);
        Rappel.key(Rappel.FIRE);
        assertEquals("main menu", 0, GameScreen.currentScene);
        assertEquals("Play", Rappel.row());
    }

    @Test
    public void d_playOpensTheNextScreen() {
        Rappel.key(Rappel.FIRE);
        assertEquals(7, GameScreen.currentScene);
        assertEquals("Single race", Rappel.row());
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals(0, GameScreen.currentScene);
    }

    @Test
    public void da_rankingRowsAreAnIconRowApart() {
        Rappel.key(Rappel.FIRE);
        for (int i = 0; i < 3; i++) {
            Rappel.key(Rappel.DOWN);
        }
        Rappel.key(Rappel.FIRE);
        assertEquals("Rankings", Rappel.game.title);
        assertTrue("rows do not overlap", Rappel.game.listOffset >= Rappel.game.fontHeight);
        Rappel.key(Rappel.RIGHT_SOFT);
    }

    @Test
    public void db_theBonusesItemOpensTheBonusList() {
        Rappel.key(Rappel.UP);
        assertEquals("Bonuses", Rappel.row());
        Rappel.key(Rappel.FIRE);
        assertEquals(22, GameScreen.currentScene);
        assertEquals("Bonuses", Rappel.game.title);
        Rappel.key(Rappel.RIGHT_SOFT);
    }

    @Test
    public void dc_twoPlayersPickCarsBesideTheirIconsAndTheTrackNameStays() {
        Rappel.key(Rappel.UP);
        Rappel.key(Rappel.FIRE);
        assertEquals("two players' car choice", 18, GameScreen.currentScene);
        int y = Rappel.game.contentY + 4 + (Rappel.game.listOffset << 1) + 4;
        assertEquals("the second icon's stand-in is a black box", 0, Rappel.pixel(5, y + 1));
        Rappel.key(Rappel.FIRE);
        Rappel.key(Rappel.FIRE);
        Rappel.frames(30);
        assertEquals("track select", 19, GameScreen.currentScene);
        for (int i = 0; i < 40; i++) {
            Rappel.frames(1);
            assertEquals("the selected name stays in place", 0, Rappel.game.columnOffsets[3]);
        }
        Rappel.key(Rappel.RIGHT_SOFT);
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals("Play", Rappel.row());
    }

    @Test
    public void e_optionsSetSoundVolumeLanguageAndResetProgress() {
        Rappel.key(Rappel.DOWN);
        Rappel.key(Rappel.DOWN);
        Rappel.key(Rappel.DOWN);
        Rappel.key(Rappel.FIRE);
        assertEquals("Options", Rappel.game.title);
        Rappel.key(Rappel.FIRE);
        assertFalse("sound off", Rappel.game.soundActive);
        Rappel.key(Rappel.FIRE);
        assertTrue("sound on", Rappel.game.soundActive);
        Rappel.key(Rappel.DOWN);
        int volume = Rappel.game.volumeLevel;
        Rappel.key(Rappel.RIGHT);
        assertEquals(volume + 1, Rappel.game.volumeLevel);

        Rappel.key(Rappel.DOWN);
        Rappel.game.levelScores[0] = 500;
        Rappel.key(Rappel.FIRE);
        assertEquals("the confirmation", 2, GameScreen.screenMode);
        assertEquals("Yes", Rappel.game.rightSoftKeyText);
        assertEquals("No", Rappel.game.leftSoftKeyText);
        assertEquals("its box", 0x0090B9, Rappel.pixel(107, Rappel.game.startY + Rappel.game.rowH - 2));
        Rappel.key(Rappel.LEFT_SOFT);
        assertEquals(0, Rappel.game.levelScores[0]);
        assertEquals("Progress reset.", Rappel.game.dialogLines[0]);
        Rappel.key(Rappel.LEFT_SOFT);
        assertEquals(1, GameScreen.screenMode);

        Rappel.key(Rappel.DOWN);
        Rappel.key(Rappel.FIRE);
        assertEquals(2, Rappel.game.entries.length);
        assertEquals("English", Rappel.row());
        Rappel.key(Rappel.DOWN);
        Rappel.key(Rappel.FIRE);
        assertEquals("Optionen", Rappel.game.title);
        Rappel.key(Rappel.FIRE);
        Rappel.key(Rappel.FIRE);
        assertEquals("Options", Rappel.game.title);
        Rappel.key(Rappel.RIGHT_SOFT);
    }

    @Test
    public void f_helpPagesScroll() {
        assertEquals(0, GameScreen.currentScene);
        Rappel.key(Rappel.DOWN);
        Rappel.key(Rappel.FIRE);
        assertEquals(1, GameScreen.currentScene);
        for (int i = 0; i < 5; i++) {
            Rappel.key(Rappel.DOWN);
        }
        Rappel.key(Rappel.FIRE);
        assertEquals("Scoring", Rappel.game.title);
        assertEquals(0, Rappel.game.firstVisible);
        Rappel.key(Rappel.DOWN);
        Rappel.key(Rappel.DOWN);
        assertEquals(2, Rappel.game.firstVisible);
        Rappel.key(Rappel.UP);
        assertEquals(1, Rappel.game.firstVisible);
        Rappel.key(Rappel.RIGHT_SOFT);
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals(0, GameScreen.currentScene);
    }

    @Test
    public void g_aboutShowsItsText() {
        Rappel.key(Rappel.DOWN);
        Rappel.key(Rappel.FIRE);
        assertEquals("About", Rappel.game.title);
        assertEquals("Rally racing game.", Rappel.game.entries[0][0]);
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals("About", Rappel.row());
    }

    @Test
    public void h_theBuyItemOpensTheTrialScreen() {
        for (int i = 0; i < 4; i++) {
            Rappel.key(Rappel.UP);
        }
        assertEquals("Buy game", Rappel.row());
        Rappel.key(Rappel.FIRE);
        Rappel.frames(2);
        assertEquals(7, DCRappel.state);
        assertEquals(GameView.readString(13), Rappel.view("rightCommandLabel"));
        Rappel.key(Rappel.RIGHT_SOFT);
        Rappel.frames(4);
        assertEquals(2, DCRappel.state);
        assertEquals(0, GameScreen.currentScene);
    }

    @Test
    public void i_tapsDoWhatKeysDo() {
        int rowY = Rappel.game.bodyY + Rappel.game.listOffset * (Rappel.game.selectedIndex - Rappel.game.firstVisible) + Rappel.game.listOffset / 2;
        Rappel.tap(107, rowY + Rappel.game.listOffset);
        assertEquals("a tap below the selection moves it down", "High scores", Rappel.row());
        Rappel.tap(107, rowY - Rappel.game.listOffset);
        Rappel.tap(107, rowY - Rappel.game.listOffset);
        assertEquals("Play", Rappel.row());
        Rappel.tap(107, rowY - Rappel.game.listOffset);
        assertEquals("a tap on the selection opens it", 7, GameScreen.currentScene);
        Rappel.tap(200, 236);
        assertEquals("a tap on the right soft key goes back", 0, GameScreen.currentScene);
    }

    @Test
    public void j_pauseAndResume() throws Exception {
        Rappel.midlet.startApp();
        Emulator.await(() -> GameScreen.currentMusic == 65549);
        Rappel.midlet.pauseApp();
        assertEquals("a pause forgets the music", -1, GameScreen.currentMusic);
        Thread.sleep(300);
        Rappel.midlet.startApp();
        assertEquals("a resume in the menus plays it again", 65549, GameScreen.currentMusic);
        Thread.sleep(300);
        Rappel.midlet.pauseApp();
        Thread.sleep(300);
        Rappel.key(Rappel.DOWN);
        assertEquals("keys act after the resume", "Buy game", Rappel.row());
        Rappel.key(Rappel.UP);
    }

    @Test
    public void ja_aResumeBeforeThePausedFrameEndsStillResumes() throws Exception {
        Rappel.midlet.startApp();
        Thread.sleep(300);
        // The frame running at the pause ends at the midlet's lock, after the resume.
        synchronized (Rappel.midlet) {
            Rappel.midlet.pauseApp();
            Thread.sleep(100);
            Rappel.midlet.startApp();
        }
        Emulator.await(() -> !(Boolean) Emulator.field(GameMidlet.class, Rappel.midlet, "paused"));
        Rappel.midlet.pauseApp();
        Thread.sleep(300);
    }

    @Test
    public void k_backAsksToExitAndYesExits() {
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals(2, GameScreen.screenMode);
        assertEquals(GameView.readString(45), Rappel.game.dialogTitle);
        assertEquals("Yes", Rappel.game.rightSoftKeyText);
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals("No", 1, GameScreen.screenMode);
        Rappel.tap(200, 236);
        assertEquals(2, GameScreen.screenMode);
        assertEquals("Play", Rappel.row());
        Rappel.tap(20, 236);
        assertTrue("Yes", Rappel.midlet.quitting);
        // The loop is paused, so the flag only records the exit; the next test goes on.
        Rappel.midlet.quitting = false;
    }

    @Test
    public void l_whenThePlayTimeIsUsedUpTheEndScreenOnlyExits() {
        GameView.getHud().tick(600001);
        Rappel.frames(4);
        assertEquals(7, DCRappel.state);
        assertEquals(-1, Rappel.view("leftCommand"));
        assertEquals(GameView.readString(14), Rappel.view("rightCommandLabel"));
        Rappel.key(Rappel.RIGHT_SOFT);
        Rappel.frames(2);
        assertTrue(Rappel.midlet.quitting);
    }
}
