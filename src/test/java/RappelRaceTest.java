import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * DCRappel's races (004_part), played from the main menu with keys, in name order, each test
 * starting where the one before left. The loop is paused and the tests run frames themselves, as
 * in RappelTest. The part's data keeps the trial on, which locks the record stores; the save test
 * alone sets the paid state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RappelRaceTest {

    static DCRappel midlet;
    static GameView canvas;
    static GameScreen game;
    static Image screen;

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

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

    static int pixel(int x, int y) {
        int[] p = new int[1];
        screen.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    static Object field(Class<?> c, Object o, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String row() {
        return game.entries[game.selectedIndex][game.entryIndexes[game.selectedIndex][2]];
    }

    static Car player() {
        return GameScreen.playerCar;
    }

    /** Frames until the condition holds, at most n. */
    static void until(java.util.function.BooleanSupplier condition, int n) {
        for (int i = 0; i < n && !condition.getAsBoolean(); i++) {
            frames(1);
        }
        assertTrue("reached in " + n + " frames", condition.getAsBoolean());
    }

    /** Main menu → Play → Single race → the first car → the track list. */
    static void toTrackList() {
        assertEquals(0, GameScreen.currentScene);
        key(FIRE);
        assertEquals("play menu", 7, GameScreen.currentScene);
        key(FIRE);
        assertEquals("car select", 18, GameScreen.currentScene);
        key(FIRE);
        if (GameScreen.currentScene == 4) {
            key(FIRE); // the car's info page, shown until the car has been raced
        }
        assertEquals("track select", 19, GameScreen.currentScene);
    }

    /** From the track list or "press a key": the race, with the pan skipped, after the countdown. */
    static void startRace() {
        for (int i = 0; i < 3 && GameScreen.stage != 42; i++) {
            key(FIRE);
        }
        assertEquals(42, GameScreen.stage);
        if (game.startState == 0) {
            key(FIRE);
        }
        until(() -> game.startState == 2, 200);
    }

    /**
     * Drives as a player would: with the lane ahead blocked, to a clear neighbouring lane, else
     * toward a coin; with seek, into the first blocked cell ahead instead. Frames until the race
     * has a result, and returns it.
     */
    static int drive(boolean seek, int n) {
        return drive(seek ? 0 : Integer.MAX_VALUE, n);
    }

    /** Drives, seeking a crash from y on. */
    static int drive(int seekFrom, int n) {
        int f = 0;
        while (f < n && game.raceResult == 0 && GameScreen.stage == 42) {
            Car p = player();
            int steer = 0;
            int row = (p.posY >> 10) >> 4;
            boolean seek = (p.posY >> 10) >= seekFrom;
            if (p.selected == -1 && p.state < 13) {
                if (seek) {
                    for (int c = 0; c < Screen.lanes && steer == 0; c++) {
                        if (!Screen.clear(c, row + 2, 2)) {
                            steer = Integer.signum(c - p.lane);
                            if (steer == 0) {
                                break;
                            }
                        }
                    }
                } else if (!Screen.clear(p.lane, row + 1, 4)) {
                    if (p.lane > 0 && Screen.clear(p.lane - 1, row, 6)) {
                        steer = -1;
                    } else if (p.lane < Screen.lanes - 1 && Screen.clear(p.lane + 1, row, 6)) {
                        steer = 1;
                    } else if (p.lane > 0 && Screen.clear(p.lane - 1, row, 4)) {
                        steer = -1;
                    } else if (p.lane < Screen.lanes - 1 && Screen.clear(p.lane + 1, row, 4)) {
                        steer = 1;
                    }
                } else {
                    for (int c = 0; c < Screen.lanes && steer == 0; c++) {
                        for (int r = row + 2; r < row + 6 && r < Screen.rows && steer == 0; r++) {
                            if (Screen.current[r][c] == Screen.COIN && Math.abs(c - p.lane) == 1 && Screen.clear(c, row, r - row + 3)) {
                                steer = Integer.signum(c - p.lane);
                            }
                        }
                    }
                }
            }
            if (steer != 0) {
                canvas.keyPressed(steer < 0 ? LEFT : RIGHT);
            }
            frames(1);
            f++;
            if (steer != 0) {
                canvas.keyReleased(steer < 0 ? LEFT : RIGHT);
            }
        }
        // the run's end clears result 1 as it moves on to the results
        return game.raceResult == 0 && GameScreen.stage != 42 ? 1 : game.raceResult;
    }

    @Test
    public void a_playLeadsThroughCarAndTrackSelectionToPressAKeyPanAndCountdown() {
        toTrackList();
        assertEquals(GameView.readString(71), game.title.substring(0, GameView.readString(71).length()));
        assertEquals("only the first track is open", 1, game.difficulty & 0x7ff);
        key(DOWN);
        assertEquals(1, game.selectedIndex);
        key(FIRE);
        assertEquals("a locked track only says so", 2, GameScreen.screenMode);
        assertEquals(GameView.readString(76).split("\\\\n")[0], game.dialogTitle);
        key(LEFT_SOFT);
        key(UP);
        // On the phone the paints can miss the list's last frames, as here, leaving its request
        // to redraw the selection (set while a long name scrolls) pending as the race starts.
        game.animating = true;
        canvas.keyPressed(FIRE);
        midlet.update(50);
        midlet.update(50);
        canvas.keyReleased(FIRE);
        frames(4);
        assertEquals(41, GameScreen.stage);
        assertTrue("the track is built", Screen.current != null && Screen.tiles.length > 0);
        frames(10);
        assertEquals("\"press a key\" waits for a key", 41, GameScreen.stage);
        key(FIRE);
        assertEquals(42, GameScreen.stage);
        assertEquals("the camera pans down from the end", 0, game.startState);
        int y = game.viewY;
        frames(3);
        assertTrue(game.viewY < y);
        key(FIRE);
        assertEquals("a key skips the pan", 1, game.startState);
        int carY = player().posY;
        frames(10);
        assertEquals("the cars wait for the countdown", carY, player().posY);
        until(() -> game.startState == 2, 200);
        frames(5);
        assertTrue("then race", player().posY > carY);
        assertFalse("the menu's selection is not drawn over the race", game.animating);
    }

    @Test
    public void b_racingSteersBoostsAndTheRivalDrives() {
        Car p = player();
        int lane = p.lane;
        canvas.keyPressed(RIGHT);
        frames(1);
        canvas.keyReleased(RIGHT);
        frames(12);
        assertEquals("right", lane + 1, p.lane);
        canvas.keyPressed(LEFT);
        frames(1);
        canvas.keyReleased(LEFT);
        frames(12);
        assertEquals("left", lane, p.lane);
        until(() -> p.state == 1 && p.speed < 8192, 100);
        canvas.keyPressed(FIRE);
        frames(1);
        canvas.keyReleased(FIRE);
        assertEquals("boost", 10, p.state);
        assertEquals(8192, p.speed);
        int rivalY = game.rival.posY;
        frames(5);
        assertTrue("the rival drives", game.rival.posY > rivalY);
    }

    @Test
    public void c_theHudMovesWithTheRace() {
        Car p = player();
        int score = p.score, time = game.raceTime, marker = p.position;
        boolean radar = game.radarOn;
        drive(false, 60);
        assertTrue(p.score > score);
        assertTrue(game.raceTime > time);
        assertTrue(p.position > marker);
        assertTrue("the radar follows the first track (GameScreen never calls drawRadar)", radar);
        // the player's marker (the HUD sheet's icon colour) right of the left bar, at its share
        // of the track
        int y = game.cellUnit - (game.cellUnit >> 2) + (p.position >> 10) * game.gapSize / game.mapHeight + 2;
        assertEquals(0xFAD228, pixel(17, y));
        // Coins give popups; each gate keeps its split time, and the next run through it shows
        // the difference.
        int popups = 0;
        for (int f = 0; f < 8000 && (popups == 0 || game.timerFlash == 0); f++) {
            if (drive(false, 1) != 0) {
                key(FIRE);
                until(() -> game.startState == 2, 200);
            }
            for (int i = 0; i < 10; i++) {
                popups += GameScreen.popupKind[i];
            }
        }
        assertTrue("coins give popups", popups > 0);
        assertTrue("a split time shows", game.timerFlash > 0);
        assertTrue(game.bonusFlags[0] > 0);
    }

    @Test
    public void d_reachingTheEndOrTheRivalFallingRerunsTheTrack() {
        byte[] prefs = GameView.readRecord("prefs");
        int result = drive(false, 4000);
        assertTrue("the end (2) or a rival fall (4): " + result, result == 2 || result == 4);
        if (result == 2) {
            assertEquals("over the finish line", 4, player().progress);
        }
        assertEquals("the track runs again", 41, GameScreen.stage);
        frames(2);
        assertEquals("from the start", 40, player().posY >> 10);
        key(FIRE);
        assertEquals("without the pan", 1, game.startState);
        assertTrue("the trial keeps the records locked", java.util.Arrays.equals(prefs, GameView.readRecord("prefs")));
    }

    @Test
    public void e_theBackKeyOpensThePauseMenu() {
        until(() -> game.startState == 2, 200);
        frames(10);
        key(RIGHT_SOFT);
        assertEquals("pause menu", 3, GameScreen.currentScene);
        assertEquals(1, GameScreen.screenMode);
        String[] rows = new String[game.entries.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = game.entries[i][game.entryIndexes[i][2]];
        }
        assertEquals("[Resume, Sound: off, Help, Restart, Quit race]", java.util.Arrays.toString(rows));
        int y = player().posY;
        frames(10);
        assertEquals("the race stands", y, player().posY);
        key(FIRE);
        assertEquals("resume", 0, GameScreen.screenMode);
        frames(5);
        assertTrue(player().posY > y);

        key(RIGHT_SOFT);
        key(DOWN);
        key(FIRE);
        assertTrue("sound on", game.soundActive);
        key(FIRE);
        assertFalse("sound off", game.soundActive);
        key(DOWN);
        key(DOWN);
        assertEquals("Restart", row());
        key(FIRE);
        assertEquals(2, GameScreen.screenMode);
        key(LEFT_SOFT);
        assertEquals("restart", 41, GameScreen.stage);
        key(FIRE);
        assertEquals(42, GameScreen.stage);
        assertEquals(40, player().posY >> 10);

        frames(10);
        key(RIGHT_SOFT);
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        assertEquals("Quit race", row());
        key(FIRE);
        assertEquals(GameView.readString(44), game.dialogTitle);
        key(LEFT_SOFT);
        assertEquals("quit: back to the menus", 1, GameScreen.screenMode);
        assertTrue(Screen.current == null);
    }

    @Test
    public void f_aCrashEndsTheRunAndTheResultsCountUpToStarsAndTheNextTrack() {
        GameView.setRecordsLocked(true); // the paid state, in which progress is saved
        if (GameScreen.currentScene != 19) {
            toTrackList();
        }
        assertEquals(0, game.selectedIndex);
        startRace();
        // drives round everything up to a few rows before the last thing that crashes a car
        int last = Screen.rows - 1;
        while (Screen.clear(0, last, 1) && Screen.clear(1, last, 1) && Screen.clear(2, last, 1) && Screen.clear(3, last, 1)) {
            last--;
        }
        int seekFrom = (last - 6) * 16;
        int result = drive(seekFrom, 4000);
        for (int i = 0; i < 10 && result != 1; i++) {
            key(FIRE);
            until(() -> game.startState == 2, 200);
            result = drive(seekFrom, 4000);
        }
        assertEquals("a crash or fall ends the run", 1, result);
        assertEquals(13, player().state);
        frames(2);
        assertEquals("results", 20, GameScreen.currentScene);
        int score = player().finishTime;
        assertEquals(score, game.lastRaceTime);
        assertTrue("a run near the end scores a star: " + score, score >= GameScreen.gaugeMaxTable[0] / 2);
        // a blink, the count-up, a blink; messages for what the run earned wait for a key
        java.util.List<Integer> shown = new java.util.ArrayList<>();
        java.util.List<String> messages = new java.util.ArrayList<>();
        for (int i = 0; i < 400 && (game.animFrame < 60 || GameScreen.screenMode == 2); i++) {
            if (GameScreen.screenMode == 2) {
                messages.add(game.dialogTitle);
                key(FIRE);
            } else {
                frames(1);
                if (shown.isEmpty() || shown.get(shown.size() - 1) != game.animValue) {
                    shown.add(game.animValue);
                }
            }
        }
        assertTrue("counts up " + shown, shown.size() > 3 && shown.get(1) < shown.get(2));
        assertEquals("the score and the bonus the fast run unlocked", score + GameScreen.levelBonuses[0], game.animValue);
        assertTrue(game.levelFlags[0]);
        assertTrue("stars", game.levelStars[0] >= 1);
        assertTrue("the star message " + messages, messages.equals(java.util.Arrays.asList(GameView.readString(74).split("\\\\n")[0], GameView.readString(62).split("\\\\n")[0])));
        key(FIRE);
        assertEquals(game.lastRaceTime, game.levelScores[0]);
        assertEquals("the next track, now open", 1, game.track);
        assertEquals(3, game.difficulty & 3);
        assertEquals("the next series starts at the track list", 19, GameScreen.currentScene);
    }

    @Test
    public void g_progressIsSavedInPrefsAndReadBackAtTheNextStart() throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameView.readRecord("prefs")));
        in.skipBytes(3);
        assertEquals("unlocked tracks", 3, in.readShort() & 3);
        in.readShort();
        assertEquals("score", game.levelScores[0], in.readInt());
        assertEquals("stars", game.levelStars[0], in.readByte());
        assertTrue("bonus", in.readBoolean());
        in.skipBytes(10 * 6 + 4 + 4 + 2);
        assertEquals("split time", game.bonusFlags[0], in.readInt());
        assertTrue(game.bonusFlags[0] > 0);

        // a new start reads it back (GameScreen.loadSaveData, as in stage 1)
        int score = game.levelScores[0], stars = game.levelStars[0], split = game.bonusFlags[0];
        game.levelScores[0] = 0;
        game.levelStars[0] = 0;
        game.levelFlags[0] = false;
        game.difficulty = 1;
        game.bonusFlags[0] = 0;
        Method load = GameScreen.class.getDeclaredMethod("loadSaveData");
        load.setAccessible(true);
        load.invoke(game);
        assertEquals(score, game.levelScores[0]);
        assertEquals(stars, game.levelStars[0]);
        assertTrue(game.levelFlags[0]);
        assertEquals(3, game.difficulty & 3);
        assertEquals(split, game.bonusFlags[0]);
    }

    @Test
    public void h_theResultsScoreIsInTheOfflineHighScores() {
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        assertEquals("main menu", 0, GameScreen.currentScene);
        while (!row().equals(DCRappel.menuScreen.getTitle())) {
            key(DOWN);
        }
        key(FIRE);
        frames(2);
        assertEquals("the high scores stage", 4, DCRappel.state);
        Object page = field(HybridScoreClient.class, DCRappel.menuScreen, "currentScreen");
        String first = ((String[]) field(LoadingScreen.class, page, "texts"))[0];
        // the results hand over the total of the track scores
        assertTrue(first, first.startsWith("1. " + midlet.formatInt(game.levelScores[0]) + " "));
        key(RIGHT_SOFT);
        frames(4);
        assertEquals(2, DCRappel.state);
        assertEquals(0, GameScreen.currentScene);
    }

    /** The y of the first particle of each weather emitter. */
    static String particles() {
        int[][][] p = (int[][][]) field(GameScreen.class, game, "particles");
        return p[0][0][1] + "," + p[1][0][1];
    }

    @Test
    public void i_twoPlayersRaceInTurnAndSeeTheirResult() {
        while (!row().equals("Play")) {
            key(UP);
        }
        key(FIRE);
        key(DOWN);
        assertEquals("Two players", row());
        key(FIRE);
        assertEquals(2, game.gameType);
        assertEquals("player one's car", 18, GameScreen.currentScene);
        key(FIRE);
        assertEquals("player two's car", 18, GameScreen.currentScene);
        key(RIGHT);
        key(FIRE);
        frames(4);
        assertEquals(19, GameScreen.currentScene);
        assertNotEquals(game.playerOneCar, game.playerTwoCar);
        // the test opens the third track, which has rain
        game.difficulty |= 4;
        while (game.selectedIndex != 2) {
            key(game.selectedIndex < 2 ? DOWN : UP);
        }
        startRace();
        assertEquals("player one races", game.playerOneCar, game.selectedCar);
        assertEquals(0, game.playerOneTime);
        assertTrue(game.weatherActive);
        assertFalse("no radar in the rain", game.radarOn);
        String drops = particles();
        frames(2);
        assertNotEquals("the rain falls", drops, particles());
        drive(true, 4000);
        assertEquals("player two's turn", 41, GameScreen.stage);
        assertTrue(game.playerOneTime > 0);
        startRace();
        assertEquals("player two races", game.playerTwoCar, game.selectedCar);
        drive(true, 4000);
        frames(2);
        assertEquals("the two-player result", 20, GameScreen.currentScene);
        assertEquals(2, game.gameType);
        assertTrue(game.playerTwoTime > 0);
    }
}
