import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of a GloftCHUK (002_part) stage: results, upgrade shop, next stage, the saved progress,
 * the boss stage and the end notice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChukStageTest {

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        Chuk.start();
        Chuk.toMainMenu();
        Chuk.newGameToPlay();
    }

    @Test
    public void a_theExitEndsTheStageWithATallyAndARank() throws InterruptedException {
        // The exit trigger is at the right end of the stage (a cut-scene runs on the way).
        for (int i = 0; i < 150 && Chuk.state() != 25; i++) {
            Chuk.hold(Chuk.RIGHT, 200);
        }
        assertEquals(25, Chuk.state());
        int total = Chuk.num("totalScore");
        Emulator.await(() -> Chuk.num("tallyStep") >= 20);
        // The rank's bonus (rank A, 1800 and more, for a quick clear at full health) is added.
        assertTrue(Chuk.num("inputDelay") > 0);
        assertEquals(total + Chuk.num("inputDelay"), Chuk.num("totalScore"));
        assertEquals("continue from the next stage", 1, Chuk.num("audioChannel"));
        assertEquals("second stage page open", 2, Chuk.num("cameraOffset"));
    }

    @Test
    public void b_theShopSellsAnUpgradeForScore() throws InterruptedException {
        Chuk.press(Chuk.SELECT);
        Emulator.await(() -> Chuk.state() == 12);
        Chuk.pressUntil(Chuk.SELECT, () -> Chuk.state() == 13);
        byte[] rows = (byte[]) Chuk.get("counters");
        int slot = Chuk.num("currentSlot");
        assertEquals("buyable", 1, rows[slot]);
        // The tally gives 500 less when an enemy hit the hero on the way (its health line): the
        // score is made to cover the price either way.
        Chuk.set("totalScore", Math.max(Chuk.num("totalScore"), ((int[][]) Chuk.get("levelTable"))[slot][10]));
        int total = Chuk.num("totalScore");
        Chuk.pressUntil('5', () -> Chuk.state() == 5);
        assertEquals("buy?", 391, Chuk.num("boxWidth"));
        Chuk.press(Chuk.UP);
        Chuk.press(Chuk.SELECT);
        Emulator.await(() -> Chuk.state() == 13);
        assertTrue(rows[slot] >= 2);
        assertTrue(Chuk.num("totalScore") < total);
    }

    @Test
    public void c_theNextStageFollows() throws InterruptedException {
        Chuk.press(Chuk.RIGHT_SOFT);
        Emulator.await(() -> Chuk.state() == 10);
        assertEquals(1, Chuk.num("currentLevel"));
        Chuk.loadToPlay();
        // It plays on: the last stage's exit does not end it again.
        int tick = Chuk.num("animTick");
        Emulator.await(() -> Chuk.state() != 4 || Chuk.num("animTick") > tick + 60);
        assertEquals(4, Chuk.state());
    }

    static int health() {
        return ((Number) Chuk.get("Actor", "deaths")).intValue();
    }

    static int fullHealth() {
        return ((Number) Chuk.get("Actor", "defaultDamage")).intValue();
    }

    /** The hero is hit (Actor.takeDamage). */
    static void hurt(int damage) throws Throwable {
        java.lang.reflect.Method m = Chuk.type("Actor").getDeclaredMethod("takeDamage", int.class);
        m.setAccessible(true);
        java.lang.invoke.MethodHandles.lookup().unreflect(m).invoke(damage);
    }

    @Test
    public void ca_aRestartAfterAStageEndBringsBackTheStageAndTheHealth() throws Throwable {
        hurt(30);
        Chuk.pauseAndConfirm(45, 46);
        Chuk.loadToPlay();
        assertEquals("two enemies", 2, Chuk.count("activeObjects", 3));
        assertEquals(fullHealth(), health());
    }

    @Test
    public void cb_aLostLifeLeadsToTheRetryMessageAndARetry() throws Throwable {
        int retries = Chuk.num("attempts");
        hurt(fullHealth());
        Emulator.await(() -> Chuk.state() == 3);
        assertTrue(Chuk.num("messageId") >= 71 && Chuk.num("messageId") <= 74);
        Thread.sleep(600);
        Chuk.press(Chuk.SELECT);
        Chuk.loadToPlay();
        assertEquals(retries + 1, Chuk.num("attempts"));
        assertEquals(fullHealth(), health());
        // Keys count again once the start's input lock is over.
        Emulator.await(() -> Chuk.num("inputLock") == 0);
    }

    @Test
    public void d_progressIsSavedInChukAndReadBack() throws InterruptedException {
        int slot = Chuk.num("currentSlot");
        int total = Chuk.num("totalScore");
        Chuk.call("syncRecords", true);
        // What the next start reads back in its boot step.
        Chuk.set("cameraOffset", 1);
        Chuk.set("audioChannel", (byte) -1);
        Chuk.set("totalScore", 0);
        ((byte[]) Chuk.get("counters"))[slot] = 0;
        Chuk.call("syncRecords", false);
        assertEquals(2, Chuk.num("cameraOffset"));
        assertEquals(1, Chuk.num("audioChannel"));
        assertTrue(((byte[]) Chuk.get("counters"))[slot] >= 2);
        assertEquals(total, Chuk.num("totalScore"));
        assertEquals("Chuk", Chuk.get("gameTitle"));
    }

    @Test
    public void e_continueAndStagesOpenAfterAStage() throws InterruptedException {
        Chuk.pauseAndConfirm(0, 39);
        Emulator.await(() -> Chuk.state() == 2 && Chuk.get("activeMenu") == Chuk.get("introSequence"));
        int[] menu = (int[]) Chuk.get("introSequence");
        assertEquals("Continue shown", 0, menu[2] & 0x20000);
        assertEquals("Stages open", 0, menu[3] & 0x90000);
        assertEquals("Upgrades shown", 0, menu[5] & 0x20000);
        Chuk.choose(83);
        Emulator.await(() -> Chuk.get("activeMenu") == Chuk.get("keyCodesB"));
        int[] pages = (int[]) Chuk.get("keyCodesB");
        assertEquals("page 2 shown", 0, pages[2] & 0x20000);
        assertTrue("page 3 hidden", (pages[3] & 0x20000) != 0);
        Chuk.press(Chuk.RIGHT_SOFT);
        Emulator.await(() -> Chuk.get("activeMenu") == Chuk.get("introSequence"));
        Chuk.choose(2);
        Emulator.await(() -> Chuk.state() == 10);
        assertEquals("continued", 1, Chuk.num("currentLevel"));
        Chuk.loadToPlay();
    }

    /** Walks past the stage's checkpoint (x 400 on levels 0 and 1), which saves, then to the main menu. */
    static void checkpointThenMainMenu() throws InterruptedException {
        for (int i = 0; i < 40 && Chuk.heroX() < 450; i++) {
            Chuk.hold(Chuk.RIGHT, 400);
        }
        Chuk.pauseAndConfirm(0, 39);
        Emulator.await(() -> Chuk.state() == 2 && Chuk.get("activeMenu") == Chuk.get("introSequence"));
    }

    @Test
    public void ea_aRestartAfterAStagesJumpStartsThatStage() throws InterruptedException {
        // Level 1's checkpoint is saved; Stages then starts stage 1 (level 0) over that save.
        checkpointThenMainMenu();
        Chuk.choose(83);
        Emulator.await(() -> Chuk.get("activeMenu") == Chuk.get("keyCodesB"));
        Chuk.choose(84);
        Emulator.await(() -> Chuk.state() == 5 && Chuk.num("boxWidth") == 32);
        Chuk.press(Chuk.UP);
        Chuk.press(Chuk.SELECT);
        Chuk.loadToPlay();
        assertEquals(0, Chuk.num("currentLevel"));
        Chuk.pauseAndConfirm(45, 46);
        Chuk.loadToPlay();
        assertTrue("at the start", Chuk.heroX() < 100);
        for (Object actor : (Object[]) Chuk.get("objects")) {
            assertTrue(actor == null || ((Number) Chuk.of(actor, "kind")).intValue() >= 0);
        }
    }

    @Test
    public void eb_aRestartAfterANewGameOverASaveStartsTheNewGame() throws InterruptedException {
        // Level 0's checkpoint is saved; New game then starts over that save.
        checkpointThenMainMenu();
        Chuk.choose(1);
        Emulator.await(() -> Chuk.state() == 5 && Chuk.num("boxWidth") == 29);
        Chuk.press(Chuk.UP);
        Chuk.press(Chuk.SELECT);
        Emulator.await(() -> Chuk.get("activeMenu") == Chuk.get("altCodes"));
        Chuk.press(Chuk.SELECT);
        Chuk.loadToPlay();
        Chuk.pauseAndConfirm(45, 46);
        Chuk.loadToPlay();
        assertTrue("at the start", Chuk.heroX() < 100);
        assertEquals("two enemies", 2, Chuk.count("activeObjects", 3));
    }

    @Test
    public void f_theBossStageHoldsTheBoss() throws InterruptedException {
        Chuk.call("jumpToLevel", 3);
        Chuk.call("resetStats");
        Chuk.loadToPlay();
        Object boss = Chuk.get("bossActor");
        assertNotNull(boss);
        assertEquals(21, ((Number) Chuk.of(boss, "kind")).intValue());
        assertEquals(33, ((Number) Chuk.of(boss, "spriteIndex")).intValue());
    }

    @Test
    public void g_theEndNoticeFollowsTheLastStage() throws InterruptedException {
        // Level 15, after stage 13 and level 14, opens with no tutorial page; its exit ends the game.
        Chuk.call("jumpToLevel", 15);
        Chuk.call("resetStats");
        Chuk.loadToPlay();
        for (int i = 0; i < 150 && Chuk.state() == 4; i++) {
            Chuk.hold(Chuk.RIGHT, 400);
            // The unarmed hero grabs an enemy he walks into; 5 slams it and lets it go.
            if (ChukLevelTest.heroMode() == 8) {
                Chuk.press('5');
            }
        }
        assertEquals(100, Chuk.state());
        assertEquals("The end", Chuk.text(77));
        Thread.sleep(2500);
        Chuk.pressUntil(Chuk.SELECT, () -> Chuk.state() == 2);
    }
}
