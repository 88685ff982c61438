/*
 * Plays DCRappel's single and two-player races through the paused loop, pressing keys on the
 * canvas and checking GameScreen's static scene, stage and car fields. The drive helper does the
 * steering: each frame it reads the player's car and the track grid in Screen, picks a lane change
 * or a boost, taps that key for one frame and stops once the race has a result or leaves stage 42.
 * The tests depend on one another: d_ to e_ continue the race c_ left running, f_ unlocks the
 * record stores whose contents g_ and h_ then read, and i_ starts from the main menu h_ returns
 * to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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

    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        // Unlike HscTest, the record stores stay locked here until f_ sets the paid state.
        Rappel.start();
        Rappel.toMainMenu();
    }

    static Car player() {
        return GameScreen.playerCar;
    }

    /** Frames until the condition holds, at most n. */
    static void until(java.util.function.BooleanSupplier condition, int n) {
        // Checked before each frame and once more after the loop, so a miss fails with the frame
        // count in its message.
        for (int i = 0; i < n && !condition.getAsBoolean(); i++) {
            Rappel.frames(1);
        }
        assertTrue("reached in " + n + " frames", condition.getAsBoolean());
    }

    /** Main menu → Play → Single race → the first car → the track list. */
    static void toTrackList() {
        // Each FIRE takes the selected first row: Play, Single race, then the first car, with the
        // scene checked after every step.
        assertEquals(0, GameScreen.currentScene);
        Rappel.key(Rappel.FIRE);
        assertEquals("play menu", 7, GameScreen.currentScene);
        Rappel.key(Rappel.FIRE);
        assertEquals("car select", 18, GameScreen.currentScene);
        Rappel.key(Rappel.FIRE);
        if (GameScreen.currentScene == 4) {
            Rappel.key(Rappel.FIRE); // the car's info page, shown until the car has been raced
        }
        assertEquals("track select", 19, GameScreen.currentScene);
    }

    /** From the track list or "press a key": the race, with the pan skipped, after the countdown. */
    static void startRace() {
        // From the track list one FIRE builds the track (stage 41) and a second starts it; from
        // stage 41 one press is enough, so three tries cover both.
        for (int i = 0; i < 3 && GameScreen.stage != 42; i++) {
            Rappel.key(Rappel.FIRE);
        }
        assertEquals(42, GameScreen.stage);
        // startState 0 is the camera pan, which a key skips to 1; 2 follows when the countdown
        // ends.
        if (Rappel.game.startState == 0) {
            Rappel.key(Rappel.FIRE);
        }
        until(() -> Rappel.game.startState == 2, 200);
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
        // A result or a stage change also ends the loop, so n is only a limit; if n runs out
        // first, 0 is returned.
        while (f < n && Rappel.game.raceResult == 0 && GameScreen.stage == 42) {
            Car p = player();
            int steer = 0;
            // posY has 10 fraction bits and a row is 16 units: a car at posY 40 << 10, the start,
            // is in row 40 >> 4 = 2.
            int row = (p.posY >> 10) >> 4;
            // seekFrom 0 seeks from the start and Integer.MAX_VALUE never; c_ passes half the
            // finish line to crash only late in the run.
            boolean seek = (p.posY >> 10) >= seekFrom;
            // A lane is chosen only while p.selected is -1 and the state is below 13, the state of
            // a finished car in f_.
            if (p.selected == -1 && p.state < 13) {
                if (seek) {
                    // Lanes are tried left to right for one Screen.clear reports blocked two rows
                    // ahead; the car steers toward the first, and if that is its own lane it holds
                    // course.
                    for (int c = 0; c < Screen.lanes && steer == 0; c++) {
                        if (!Screen.clear(c, row + 2, 2)) {
                            steer = Integer.signum(c - p.lane);
                            if (steer == 0) {
                                break;
                            }
                        }
                    }
                } else if (!Screen.clear(p.lane, row + 1, 4)) {
                    // Left is tried before right, first with a clear stretch of 6, then of 4; with
                    // neither, the car keeps its blocked lane.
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
                    // Only coins in an adjacent lane, two to five rows ahead and inside
                    // Screen.rows, count, and that lane must be clear three rows past the coin:
                    // from row 2 with a coin in row 4 that is clear(c, 2, 5).
                    for (int c = 0; c < Screen.lanes && steer == 0; c++) {
                        for (int r = row + 2; r < row + 6 && r < Screen.rows && steer == 0; r++) {
                            if (Screen.current[r][c] == Screen.COIN && Math.abs(c - p.lane) == 1 && Screen.clear(c, row, r - row + 3)) {
                                steer = Integer.signum(c - p.lane);
                            }
                        }
                    }
                }
            }
            // boosts on a clear lane
            int key = steer != 0 ? (steer < 0 ? Rappel.LEFT : Rappel.RIGHT) : (f & 1) == 0 && !seek && Screen.clear(p.lane, row + 1, 6) ? Rappel.FIRE : 0;
            if (key != 0) {
                // Each key is held for exactly one update and paint.
                Rappel.canvas.keyPressed(key);
            }
            Rappel.frames(1);
            f++;
            if (key != 0) {
                Rappel.canvas.keyReleased(key);
            }
        }
        // the run's end clears result 1 as it moves on to the results
        return Rappel.game.raceResult == 0 && GameScreen.stage != 42 ? 1 : Rappel.game.raceResult;
    }

    @Test
    public void a_playLeadsThroughCarAndTrackSelectionToPressAKeyPanAndCountdown() {
        toTrackList();
        assertEquals(GameView.readString(71), Rappel.game.title.substring(0, GameView.readString(71).length()));
        // The low 11 bits of difficulty hold one bit per open track.
        assertEquals("only the first track is open", 1, Rappel.game.difficulty & 0x7ff);
        Rappel.key(Rappel.DOWN);
        assertEquals(1, Rappel.game.selectedIndex);
        Rappel.key(Rappel.FIRE);
        // Screen mode 2 is the dialog; its title is the first line of string 76, split at a
        // literal backslash-n.
        assertEquals("a locked track only says so", 2, GameScreen.screenMode);
        assertEquals(GameView.readString(76).split("\\\\n")[0], Rappel.game.dialogTitle);
        Rappel.key(Rappel.LEFT_SOFT);
        Rappel.key(Rappel.UP);
        // On the phone the paints can miss the list's last frames, as here, leaving its request
        // to redraw the selection (set while a long name scrolls) pending as the race starts.
        Rappel.game.animating = true;
        Rappel.canvas.keyPressed(Rappel.FIRE);
        Rappel.midlet.update(50);
        Rappel.midlet.update(50);
        Rappel.canvas.keyReleased(Rappel.FIRE);
        Rappel.frames(4);
        // Stage 41 is "press a key", with the track built.
        assertEquals(41, GameScreen.stage);
        assertTrue("the track is built", Screen.current != null && Screen.tiles.length > 0);
        Rappel.frames(10);
        assertEquals("\"press a key\" waits for a key", 41, GameScreen.stage);
        Rappel.key(Rappel.FIRE);
        assertEquals(42, GameScreen.stage);
        assertEquals("the camera pans down from the end", 0, Rappel.game.startState);
        int y = Rappel.game.viewY;
        Rappel.frames(3);
        // During the pan viewY falls frame by frame.
        assertTrue(Rappel.game.viewY < y);
        Rappel.key(Rappel.FIRE);
        assertEquals("a key skips the pan", 1, Rappel.game.startState);
        int carY = player().posY;
        Rappel.frames(10);
        // During the countdown the cars hold their posY.
        assertEquals("the cars wait for the countdown", carY, player().posY);
        until(() -> Rappel.game.startState == 2, 200);
        Rappel.frames(5);
        assertTrue("then race", player().posY > carY);
        assertFalse("the menu's selection is not drawn over the race", Rappel.game.animating);
    }

    @Test
    public void b_racingSteersBoostsAndTheRivalDrives() {
        Car p = player();
        int lane = p.lane;
        // A one-frame press moves one lane; twelve frames give the move time to finish.
        Rappel.canvas.keyPressed(Rappel.RIGHT);
        Rappel.frames(1);
        Rappel.canvas.keyReleased(Rappel.RIGHT);
        Rappel.frames(12);
        assertEquals("right", lane + 1, p.lane);
        Rappel.canvas.keyPressed(Rappel.LEFT);
        Rappel.frames(1);
        Rappel.canvas.keyReleased(Rappel.LEFT);
        Rappel.frames(12);
        assertEquals("left", lane, p.lane);
        // A boost needs driving state 1 and a speed below 8192; the frame with the key down sets
        // state 10 and speed 8192.
        until(() -> p.state == 1 && p.speed < 8192, 100);
        Rappel.canvas.keyPressed(Rappel.FIRE);
        Rappel.frames(1);
        Rappel.canvas.keyReleased(Rappel.FIRE);
        assertEquals("boost", 10, p.state);
        assertEquals(8192, p.speed);
        int rivalY = Rappel.game.rival.posY;
        Rappel.frames(5);
        assertTrue("the rival drives", Rappel.game.rival.posY > rivalY);
    }

    @Test
    public void c_theHudMovesWithTheRace() {
        Car p = player();
        // Score, race time and track position are taken before 60 frames of driving, and each must
        // grow.
        int score = p.score, time = Rappel.game.raceTime, marker = p.position;
        boolean radar = Rappel.game.radarOn;
        drive(false, 60);
        assertTrue(p.score > score);
        assertTrue(Rappel.game.raceTime > time);
        assertTrue(p.position > marker);
        assertTrue("the radar follows the first track", radar);
        // its icon (the radar sheet's one colour), centred on the offset from the radar's anchor
        // at x 144 and world y 352
        assertTrue(Rappel.game.radarIcon > -1);
        // radarX and radarY are scaled by radarDist with 10 fraction bits: at radarDist 1024 the
        // offsets are used as they are.
        assertEquals("the radar is drawn", 0x20E0FF, Rappel.pixel(144 + (Rappel.game.radarX * Rappel.game.radarDist >> 10), 352 - Rappel.game.viewY + (Rappel.game.radarY * Rappel.game.radarDist >> 10)));
        // the player's marker (the HUD sheet's icon colour) right of the left bar, at its share
        // of the track
        int y = Rappel.game.cellUnit - (Rappel.game.cellUnit >> 2) + (p.position >> 10) * Rappel.game.gapSize / Rappel.game.mapHeight + 2;
        assertEquals(0xFAD228, Rappel.pixel(17, y));
        // Coins give popups; each gate keeps its split time, and the next run through it shows
        // the difference. A crash halfway runs the track again.
        int popups = 0;
        // drive runs one frame per call, seeking a crash only past half the finish; any non-zero
        // result restarts the run with FIRE and waits out the countdown. The loop ends after 8000
        // frames or once a popup and a split-time flash have both been seen.
        for (int f = 0; f < 8000 && (popups == 0 || Rappel.game.timerFlash == 0); f++) {
            if (drive(Screen.finishY / 2, 1) != 0) {
                Rappel.key(Rappel.FIRE);
                until(() -> Rappel.game.startState == 2, 200);
            }
            for (int i = 0; i < 10; i++) {
                // Becomes positive once any of the ten popup slots holds a non-zero kind during a
                // frame.
                popups += GameScreen.popupKind[i];
            }
        }
        assertTrue("coins give popups", popups > 0);
        assertTrue("a split time shows", Rappel.game.timerFlash > 0);
        // bonusFlags[0] holds the split time g_ later finds in prefs.
        assertTrue(Rappel.game.bonusFlags[0] > 0);
    }

    @Test
    public void d_aCrashOrTheRivalReachingTheEndFirstRerunsTheTrack() {
        // The record before the run, compared with the record after it.
        byte[] prefs = GameView.readRecord("prefs");
        // Seeks from the start, so the run ends in a crash (2) unless the rival finishes first
        // (4).
        int result = drive(true, 4000);
        assertTrue("a crash (2) or the rival over first (4): " + result, result == 2 || result == 4);
        if (result == 2) {
            // State 16 and crash sequence 3; progress stays below the 4 a finished run reaches in
            // f_.
            assertEquals("the crashed car has dropped out of the screen", 16, player().state);
            assertEquals("the crash sequence", 3, player().animation.sequence);
            assertTrue(player().progress < 4);
        }
        assertEquals("the track runs again", 41, GameScreen.stage);
        Rappel.frames(2);
        // 40 whole units is the start line every rerun resets to.
        assertEquals("from the start", 40, player().posY >> 10);
        Rappel.key(Rappel.FIRE);
        // A rerun's key goes straight to the countdown.
        assertEquals("without the pan", 1, Rappel.game.startState);
        assertTrue("the trial keeps the records locked", java.util.Arrays.equals(prefs, GameView.readRecord("prefs")));
    }

    @Test
    public void e_theBackKeyOpensThePauseMenu() {
        // d_ left the rerun in its countdown, which must end before the race runs and is paused.
        until(() -> Rappel.game.startState == 2, 200);
        Rappel.frames(10);
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals("pause menu", 3, GameScreen.currentScene);
        assertEquals(1, GameScreen.screenMode);
        // The menu is painted within the key's own frames, so its selected row's colour is already
        // on the screen.
        assertEquals("drawn at once: its selected row", 0xFFBE07, Rappel.pixel(87, 108));
        String[] rows = new String[Rappel.game.entries.length];
        for (int i = 0; i < rows.length; i++) {
            // Each row's shown text is the variant entryIndexes[i][2] picks, as Rappel.row reads
            // it; sound is off from the prompt at the start.
            rows[i] = Rappel.game.entries[i][Rappel.game.entryIndexes[i][2]];
        }
        assertEquals("[Resume, Sound: off, Help, Restart, Quit race]", java.util.Arrays.toString(rows));
        int y = player().posY;
        Rappel.frames(10);
        assertEquals("the race stands", y, player().posY);
        Rappel.key(Rappel.FIRE);
        assertEquals("resume", 0, GameScreen.screenMode);
        Rappel.frames(5);
        assertTrue(player().posY > y);
        assertEquals("the HUD's score bar", 0x2828A0, Rappel.pixel(100, 3));

        // FIRE on row 1 turns sound on and then off again, leaving it as it was.
        Rappel.key(Rappel.RIGHT_SOFT);
        Rappel.key(Rappel.DOWN);
        Rappel.key(Rappel.FIRE);
        assertTrue("sound on", Rappel.game.soundActive);
        Rappel.key(Rappel.FIRE);
        assertFalse("sound off", Rappel.game.soundActive);
        // Two more DOWN presses reach Restart; its confirm dialog is accepted with LEFT_SOFT.
        Rappel.key(Rappel.DOWN);
        Rappel.key(Rappel.DOWN);
        assertEquals("Restart", Rappel.row());
        Rappel.key(Rappel.FIRE);
        assertEquals(2, GameScreen.screenMode);
        Rappel.key(Rappel.LEFT_SOFT);
        assertEquals("restart", 41, GameScreen.stage);
        Rappel.key(Rappel.FIRE);
        assertEquals(42, GameScreen.stage);
        assertEquals(40, player().posY >> 10);

        Rappel.frames(10);
        Rappel.key(Rappel.RIGHT_SOFT);
        // From Resume, four DOWN presses reach the fifth row, Quit race.
        for (int i = 0; i < 4; i++) {
            Rappel.key(Rappel.DOWN);
        }
        assertEquals("Quit race", Rappel.row());
        Rappel.key(Rappel.FIRE);
        assertEquals(GameView.readString(44), Rappel.game.dialogTitle);
        // Accepting ends the race: the menus in screen mode 1, with Screen.current released to
        // null.
        Rappel.key(Rappel.LEFT_SOFT);
        assertEquals("quit: back to the menus", 1, GameScreen.screenMode);
        assertTrue(Screen.current == null);
        Rappel.frames(2);
        assertEquals("the main menu's soft-key strip, as at the first start", Rappel.game.backColor, Rappel.pixel(1, 236));
    }

    @Test
    public void f_theEndOfTheTrackEndsTheRunAndTheResultsCountUpToStarsAndTheNextTrack() {
        GameView.setRecordsLocked(true); // the paid state, in which progress is saved
        // After the quit, toTrackList asserts the main menu and takes the way from there.
        if (GameScreen.currentScene != 19) {
            toTrackList();
        }
        assertEquals(0, Rappel.game.selectedIndex);
        startRace();
        int result = drive(false, 4000);
        // Up to ten reruns after a crash or the rival's win, each with FIRE and the countdown
        // before driving again.
        for (int i = 0; i < 10 && result != 1; i++) {
            Rappel.key(Rappel.FIRE);
            until(() -> Rappel.game.startState == 2, 200);
            result = drive(false, 4000);
        }
        assertEquals("the end of the track ends the run", 1, result);
        assertEquals(4, player().progress);
        assertEquals(13, player().state);
        assertEquals("the driving sequence, not the crash's", 0, player().animation.sequence);
        Rappel.frames(2);
        assertEquals("results", 20, GameScreen.currentScene);
        int score = player().finishTime;
        assertEquals(score, Rappel.game.lastRaceTime);
        // finishTime is what the results show; a star needs at least half of gaugeMaxTable[0].
        assertTrue("a run to the end scores a star: " + score, score >= GameScreen.gaugeMaxTable[0] / 2);
        // a blink, the count-up, a blink; messages for what the run earned wait for a key
        java.util.List<Integer> shown = new java.util.ArrayList<>();
        java.util.List<String> messages = new java.util.ArrayList<>();
        // Runs until the count-up has ended (animFrame 60 and animValue at the race time) with no
        // dialog open; a dialog's title is kept and dismissed with FIRE, otherwise one frame runs
        // and a changed animValue is recorded.
        for (int i = 0; i < 400 && (Rappel.game.animFrame < 60 || Rappel.game.animValue < Rappel.game.lastRaceTime || GameScreen.screenMode == 2); i++) {
            if (GameScreen.screenMode == 2) {
                messages.add(Rappel.game.dialogTitle);
                Rappel.key(Rappel.FIRE);
            } else {
                Rappel.frames(1);
                if (shown.isEmpty() || shown.get(shown.size() - 1) != Rappel.game.animValue) {
                    shown.add(Rappel.game.animValue);
                }
            }
        }
        // More than three distinct values, the second below the third, mark a count-up rather than
        // a jump.
        assertTrue("counts up " + shown, shown.size() > 3 && shown.get(1) < shown.get(2));
        assertEquals("the score and the bonus the fast run unlocked", score + GameScreen.levelBonuses[0], Rappel.game.animValue);
        assertTrue(Rappel.game.levelFlags[0]);
        assertTrue("stars", Rappel.game.levelStars[0] >= 1);
        // Exactly two messages, in this order: the first lines of strings 74 and 62.
        assertTrue("the star message " + messages, messages.equals(java.util.Arrays.asList(GameView.readString(74).split("\\\\n")[0], GameView.readString(62).split("\\\\n")[0])));
        // Leaving the results stores the score, opens track 1 (difficulty bits 0 and 1) and
        // returns to the track list.
        Rappel.key(Rappel.FIRE);
        assertEquals(Rappel.game.lastRaceTime, Rappel.game.levelScores[0]);
        assertEquals("the next track, now open", 1, Rappel.game.track);
        assertEquals(3, Rappel.game.difficulty & 3);
        assertEquals("the next series starts at the track list", 19, GameScreen.currentScene);
    }

    @Test
    public void g_progressIsSavedInPrefsAndReadBackAtTheNextStart() throws Exception {
        // Read as: 3 bytes skipped, a short at offset 3 with the open-track bits, a short at 5,
        // the score int at 7, stars at 11, the bonus flag at 12, 70 skipped bytes (10 * 6 + 4 + 4
        // + 2), then the split-time int at 83.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameView.readRecord("prefs")));
        in.skipBytes(3);
        assertEquals("unlocked tracks", 3, in.readShort() & 3);
        in.readShort();
        assertEquals("score", Rappel.game.levelScores[0], in.readInt());
        assertEquals("stars", Rappel.game.levelStars[0], in.readByte());
        assertTrue("bonus", in.readBoolean());
        in.skipBytes(10 * 6 + 4 + 4 + 2);
        assertEquals("split time", Rappel.game.bonusFlags[0], in.readInt());
        assertTrue(Rappel.game.bonusFlags[0] > 0);

        // a new start reads it back (GameScreen.loadSaveData, as in stage 1)
        int score = Rappel.game.levelScores[0], stars = Rappel.game.levelStars[0], split = Rappel.game.bonusFlags[0];
        // Cleared first, so matching values afterwards can only come from the record.
        Rappel.game.levelScores[0] = 0;
        Rappel.game.levelStars[0] = 0;
        Rappel.game.levelFlags[0] = false;
        Rappel.game.difficulty = 1;
        Rappel.game.bonusFlags[0] = 0;
        // loadSaveData is private, so reflection calls it on the running game.
        Method load = GameScreen.class.getDeclaredMethod("loadSaveData");
        load.setAccessible(true);
        load.invoke(Rappel.game);
        assertEquals(score, Rappel.game.levelScores[0]);
        assertEquals(stars, Rappel.game.levelStars[0]);
        assertTrue(Rappel.game.levelFlags[0]);
        assertEquals(3, Rappel.game.difficulty & 3);
        assertEquals(split, Rappel.game.bonusFlags[0]);
    }

    @Test
    public void h_theResultsScoreIsInTheOfflineHighScores() {
        // Two RIGHT_SOFT presses lead from the track list back to the main menu.
        Rappel.key(Rappel.RIGHT_SOFT);
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals("main menu", 0, GameScreen.currentScene);
        while (!Rappel.row().equals(DCRappel.menuScreen.getTitle())) {
            Rappel.key(Rappel.DOWN);
        }
        Rappel.key(Rappel.FIRE);
        Rappel.frames(2);
        assertEquals("the high scores stage", 4, DCRappel.state);
        Object page = Emulator.field(HybridScoreClient.class, DCRappel.menuScreen, "currentScreen");
        String first = ((String[]) Emulator.field(LoadingScreen.class, page, "texts"))[0];
        // the results hand over the total of the track scores
        assertTrue(first, first.startsWith("1. " + Rappel.midlet.formatInt(Rappel.game.levelScores[0]) + " "));
        Rappel.key(Rappel.RIGHT_SOFT);
        Rappel.frames(4);
        assertEquals(2, DCRappel.state);
        assertEquals(0, GameScreen.currentScene);
    }

    /** The y of the first particle of each weather emitter. */
    static String particles() {
        // Indexed emitter, particle, coordinate; coordinate 1 is y, read for particle 0 of
        // emitters 0 and 1.
        int[][][] p = (int[][][]) Emulator.field(GameScreen.class, Rappel.game, "particles");
        return p[0][0][1] + "," + p[1][0][1];
    }

    @Test
    public void i_twoPlayersRaceInTurnAndSeeTheirResult() {
        // h_ ended on the main menu; UP moves back to Play.
        while (!Rappel.row().equals("Play")) {
            Rappel.key(Rappel.UP);
        }
        Rappel.key(Rappel.FIRE);
        Rappel.key(Rappel.DOWN);
        assertEquals("Two players", Rappel.row());
        Rappel.key(Rappel.FIRE);
        assertEquals(2, Rappel.game.gameType);
        assertEquals("player one's car", 18, GameScreen.currentScene);
        Rappel.key(Rappel.FIRE);
        assertEquals("player two's car", 18, GameScreen.currentScene);
        // RIGHT gives player two a different car, which the inequality below checks.
        Rappel.key(Rappel.RIGHT);
        Rappel.key(Rappel.FIRE);
        Rappel.frames(4);
        assertEquals(19, GameScreen.currentScene);
        assertNotEquals(Rappel.game.playerOneCar, Rappel.game.playerTwoCar);
        // the test opens the third track, which has rain
        Rappel.game.difficulty |= 4;
        while (Rappel.game.selectedIndex != 2) {
            Rappel.key(Rappel.game.selectedIndex < 2 ? Rappel.DOWN : Rappel.UP);
        }
        startRace();
        assertEquals("player one races", Rappel.game.playerOneCar, Rappel.game.selectedCar);
        assertEquals(0, Rappel.game.playerOneTime);
        assertTrue(Rappel.game.weatherActive);
        assertFalse("no radar in the rain", Rappel.game.radarOn);
        String drops = particles();
        Rappel.frames(2);
        assertNotEquals("the rain falls", drops, particles());
        // Player one crashes on purpose, which records 90000000 as the time and passes the turn
        // on.
        drive(true, 4000);
        assertEquals("player two's turn", 41, GameScreen.stage);
        assertEquals("a crash gives no time", 90000000, Rappel.game.playerOneTime);
        startRace();
        assertEquals("player two races", Rappel.game.playerTwoCar, Rappel.game.selectedCar);
        // Player two drives to the end; result 1 leads to the two-player results in scene 20.
        assertEquals(1, drive(false, 4000));
        Rappel.frames(2);
        assertEquals("the two-player result", 20, GameScreen.currentScene);
        assertEquals(2, Rappel.game.gameType);
        assertEquals("the finisher's time wins", Rappel.game.raceTime, Rappel.game.playerTwoTime);
    }
}
