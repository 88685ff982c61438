import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * DCRappel's high scores offline (no settings key 3): a result goes into the local table that
 * main-menu item 61 shows, and the table is read back from "hsnull" by the client a new start
 * builds. The loop is paused at the main menu and the tests run frames themselves, as RappelTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HscTest {

    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Rappel.start();
        Rappel.toSoundPrompt();
        // The part's data (p, keys 10-12) makes this run a trial, which keeps the record stores
        // locked; the test alone sets the paid state, in which the high scores are saved.
        GameView.setRecordsLocked(true);
        Rappel.soundOffToMainMenu();
    }

    /** The title and the first row of the score screen the client shows. */
    static String[] shown() {
        Object page = Emulator.field(HybridScoreClient.class, DCRappel.menuScreen, "currentScreen");
        return new String[] { (String) Emulator.field(LoadingScreen.class, page, "title"), ((String[]) Emulator.field(LoadingScreen.class, page, "texts"))[0] };
    }

    /** Main-menu item 61, as a player opens it. */
    static String[] openHighScores() {
        while (!Rappel.row().equals(DCRappel.menuScreen.getTitle())) {
            Rappel.key(Rappel.DOWN);
        }
        Rappel.key(Rappel.FIRE);
        Rappel.frames(2);
        assertEquals("the high scores stage", 4, DCRappel.state);
        return shown();
    }

    static void back() {
        Rappel.key(Rappel.RIGHT_SOFT);
        Rappel.frames(4);
        assertEquals(2, DCRappel.state);
        assertEquals(0, GameScreen.currentScene);
    }

    @Test
    public void a_aResultGoesIntoTheLocalTableOfItem61() {
        assertTrue("a fresh table", openHighScores()[1].startsWith("1. 0 "));
        back();
        // The score goes in as the results screen hands it over (GameScreen.checkUnlocks: the
        // total of the level scores into table 0); RappelRaceTest gets it there from a race.
        GameScreen.scoreBuffer[0] = 1230;
        DCRappel.menuScreen.submitScore(0, GameScreen.scoreBuffer, null);
        String[] table = openHighScores();
        assertEquals(GameView.readString(97), table[0]);
        assertTrue(table[1], table[1].startsWith("1. " + Rappel.midlet.formatInt(1230) + " \\n2. 0 "));
        back();
    }

    @Test
    public void b_theTableSurvivesARestart() {
        // A new start builds the client again (DCRappel.loadMenus) from the record store alone.
        String before = openHighScores()[1];
        back();
        DCRappel.menuScreen = GameView.newScene();
        assertEquals(before, openHighScores()[1]);
        back();
    }
}
