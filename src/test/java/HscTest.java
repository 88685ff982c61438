import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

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

    static DCRappel midlet;
    static GameView canvas;
    static GameScreen game;
    static Image screen;

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = '8', FIRE = '5';

    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Emulator.start("DCRappel");
        Emulator.await(() -> DCRappel.state == 2 && GameScreen.currentScene == 15 && GameScreen.screenMode == 1);
        midlet = (DCRappel) GameMidlet.getInstance();
        midlet.pauseApp();
        Thread.sleep(300);
        canvas = (GameView) Display.getDisplay(midlet).getCurrent();
        game = DCRappel.game;
        screen = Image.createImage(214, 238);
        key(FIRE);
        frames(4);
        key(LEFT_SOFT);
        // The part's data (p, keys 10-12) makes this run a trial, which keeps the record stores
        // locked; the test alone sets the paid state, in which the high scores are saved.
        GameView.setRecordsLocked(true);
        key(RIGHT_SOFT);
        key(FIRE);
        frames(2);
        key(FIRE);
        assertEquals("main menu", 0, GameScreen.currentScene);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            midlet.update(50);
            midlet.paint(screen.getGraphics());
        }
    }

    static void key(int code) {
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(4);
    }

    static String row() {
        return game.entries[game.selectedIndex][game.entryIndexes[game.selectedIndex][2]];
    }

    static Object field(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The title and the first row of the score screen the client shows. */
    static String[] shown() {
        Object page = field(HybridScoreClient.class, DCRappel.menuScreen, "currentScreen");
        return new String[] { (String) field(LoadingScreen.class, page, "title"), ((String[]) field(LoadingScreen.class, page, "texts"))[0] };
    }

    /** Main-menu item 61, as a player opens it. */
    static String[] openHighScores() {
        while (!row().equals(DCRappel.menuScreen.getTitle())) {
            key(DOWN);
        }
        key(FIRE);
        frames(2);
        assertEquals("the high scores stage", 4, DCRappel.state);
        return shown();
    }

    static void back() {
        key(RIGHT_SOFT);
        frames(4);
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
        assertTrue(table[1], table[1].startsWith("1. " + midlet.formatInt(1230) + " \\n2. 0 "));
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
