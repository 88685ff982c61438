/*
 * Drives the game from its start through the main menu and its pages, pressing keys as a player
 * would. The static hook starts the MIDlet and samples the first loader's progress until the state
 * leaves 0. Each test then carries on from where the one before left the menus, so they depend on
 * NAME_ASCENDING order. Tests poll for states through Emulator.await and check fields and text ids
 * by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GloftCHUK (002_part) from its start to the main menu and its pages, keys pressed as a player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChukMenuTest {

    /**
     * Highest focusIndex seen during the first loader; it is static so the first test can check it
     * after the hook returns.
     */
    static int bootProgress;

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        Chuk.start();
        // The first loader shows its progress (focusIndex out of 4) while it reads the packs.
        while (Chuk.state() == 0) {
            // Math.max keeps the peak, because the loader moves on between samples.
            bootProgress = Math.max(bootProgress, Chuk.num("focusIndex"));
            Thread.sleep(20);
        }
    }

    @Test
    public void a_bootLoadsTheDataWithProgressAndAsksForSound() throws InterruptedException {
        // State 5 with box 42 is the sound question; the hook only waited for state 0 to end.
        Emulator.await(() -> Chuk.state() == 5);
        // Sampling every 20 ms can miss the last step, so 3 of the 4 steps are enough.
        assertTrue(bootProgress >= 3);
        assertNotNull(Chuk.of(Chuk.get("font"), "byteMap"));
        assertNotNull(((Object[]) Chuk.get("sprites"))[41]);
        assertEquals(42, Chuk.num("boxWidth"));
        assertEquals("Enable sound?", Chuk.text(42));
    }

    @Test
    public void b_soundOnThenTheTitleWaitsForAKey() throws InterruptedException {
        Chuk.press(Chuk.UP);
        // UP then SELECT answers yes, which leaves isMenuOpen true.
        Chuk.press(Chuk.SELECT);
        assertTrue("sound on", (Boolean) Chuk.get("isMenuOpen"));
        // The second loader ends on the title, where "press any key" blinks.
        Emulator.await(() -> Chuk.state() == 1 && Chuk.num("focusIndex") == -2);
        assertEquals("Press any key", Chuk.text(75));
        // After half a second the state is still 1, which shows the title waits for a key instead
        // of timing out.
        Thread.sleep(500);
        assertEquals(1, Chuk.state());
        // pressUntil repeats SELECT until the main menu (state 2) is reached.
        Chuk.pressUntil(Chuk.SELECT, () -> Chuk.state() == 2);
    }

    @Test
    public void c_mainMenuShowsItsItemsByProgress() {
        int[] menu = (int[]) Chuk.get("activeMenu");
        assertTrue(menu == Chuk.get("introSequence"));
        // Only the low 16 bits of an entry are compared; the higher bits carry the hidden
        // (0x20000) and greyed (0x90000) flags tested below.
        assertEquals(1, menu[1] & 0xffff);
        assertTrue("no save: Continue hidden", (menu[2] & 0x20000) != 0);
        assertTrue("one stage page: Stages greyed", (menu[3] & 0x90000) != 0);
        assertTrue("no save: Upgrades hidden", (menu[5] & 0x20000) != 0);
        // Entry 4 has no flag bits set, so it serves directly as the text id.
        assertEquals("Options", Chuk.text(menu[4]));
    }

    @Test
    public void d_optionsToggleSoundCycleDifficultyAndResetData() throws InterruptedException {
        // Reset data is offered once a second stage page is open.
        Chuk.set("cameraOffset", 2);
        // Options' entries are picked by text id: 12 toggles sound, 16 difficulty, 19 reset data.
        Chuk.choose(3);
        assertTrue(Chuk.get("activeMenu") == Chuk.get("cursorCodes"));
        boolean sound = (Boolean) Chuk.get("isMenuOpen");
        Chuk.choose(12);
        assertEquals(!sound, Chuk.get("isMenuOpen"));
        int difficulty = Chuk.num("difficulty");
        Chuk.choose(16);
        // Difficulty wraps modulo 3; for example 2 becomes 0.
        assertEquals((difficulty + 1) % 3, Chuk.num("difficulty"));
        Chuk.choose(19);
        // Box 25 is the reset confirmation; UP then SELECT confirms it.
        Emulator.await(() -> Chuk.state() == 5 && Chuk.num("boxWidth") == 25);
        Chuk.press(Chuk.UP);
        Chuk.press(Chuk.SELECT);
        // The reset brings cameraOffset back to 1 and audioChannel to -1, matching the progress
        // before any stage.
        Emulator.await(() -> Chuk.num("cameraOffset") == 1);
        assertEquals(-1, Chuk.num("audioChannel"));
        Chuk.pressUntil(Chuk.RIGHT_SOFT, () -> Chuk.get("activeMenu") == Chuk.get("introSequence"));
    }

    @Test
    public void e_helpAndAboutPagesTurn() throws InterruptedException {
        // Text id 20 opens Help as an info page in state 23.
        Chuk.choose(20);
        Emulator.await(() -> Chuk.state() == 23);
        int page = Chuk.num("infoPage");
        Chuk.press(Chuk.RIGHT);
        assertTrue(Chuk.num("infoPage") != page);
        Chuk.press(Chuk.RIGHT_SOFT);
        Emulator.await(() -> Chuk.state() == 2);
        Chuk.choose(4);
        Emulator.await(() -> Chuk.state() == 23);
        assertTrue("the about text has pages", Chuk.num("infoPageCount") > 2);
        Chuk.press(Chuk.RIGHT);
        // A single RIGHT reaching page 1 shows that About starts on page 0.
        assertEquals(1, Chuk.num("infoPage"));
        Chuk.press(Chuk.RIGHT_SOFT);
        Emulator.await(() -> Chuk.state() == 2);
    }

    @Test
    public void f_exitAsksForConfirmation() throws InterruptedException {
        Chuk.choose(5);
        // Exit's question is box 36 in state 5.
        Emulator.await(() -> Chuk.state() == 5 && Chuk.num("boxWidth") == 36);
        assertEquals("Exit the game?", Chuk.text(36));
        // The default answer is "no": back to the menu, the game goes on.
        Chuk.press(Chuk.SELECT);
        Emulator.await(() -> Chuk.state() == 2);
        assertFalse((Boolean) Chuk.get("quitRequested"));
    }
}
