import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A GloftCHUK (002_part) stage played with the keys: loading, tutorial, play, cut-scene, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChukLevelTest {

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        Chuk.start();
        Chuk.toMainMenu();
    }

    static int heroMode() {
        return ((Number) Chuk.get("Actor", "mode")).intValue();
    }

    @Test
    public void a_newGameLoadsTheStageWithATip() throws InterruptedException {
        Chuk.choose(1);
        assertTrue("difficulty menu", Chuk.get("activeMenu") == Chuk.get("altCodes"));
        Chuk.press(Chuk.SELECT);
        Emulator.await(() -> Chuk.state() == 10);
        assertTrue(new String((byte[]) Chuk.get("textLayout")).startsWith("Tip "));
        // The bar fills step by step, then "press any key".
        Emulator.await(() -> Chuk.num("state") >= 14);
        Chuk.pressUntil(Chuk.SELECT, () -> Chuk.state() == 4);
        assertEquals("tutorial", 1, Chuk.num("levelPhase"));
    }

    @Test
    public void b_tutorialPagesTurnThenPlayStarts() throws InterruptedException {
        int page = Chuk.num("hintTimer");
        Chuk.pressUntil(Chuk.SELECT, () -> Chuk.num("hintTimer") != page);
        assertEquals(page + 1, Chuk.num("hintTimer"));
        Chuk.pressUntil(Chuk.SELECT, () -> Chuk.num("levelPhase") == 0);
        assertEquals(0, Chuk.num("currentLevel"));
    }

    @Test
    public void c_theHeroWalksAndAttacks() throws InterruptedException {
        int x = Chuk.heroX();
        Chuk.hold(Chuk.RIGHT, 500);
        assertTrue(Chuk.heroX() > x);
        int y = ((Number) Chuk.of(Chuk.hero(), "posY")).intValue();
        Chuk.hold(Chuk.UP, 300);
        assertTrue(((Number) Chuk.of(Chuk.hero(), "posY")).intValue() < y);
        Chuk.hold(Chuk.DOWN, 300);
        // 5 attacks: the hero leaves its standing and walking modes for a while.
        boolean attacked = false;
        for (int i = 0; i < 6 && !attacked; i++) {
            Chuk.press('5');
            int mode = heroMode();
            attacked = mode != 0 && mode != 1 && mode != 22 && mode != 23;
        }
        assertTrue(attacked);
    }

    @Test
    public void d_theStageHoldsEnemiesItemsCratesTargetsAndAHud() throws InterruptedException {
        assertEquals("two enemies", 2, Chuk.count("activeObjects", 3));
        assertTrue("a weapon", Chuk.count("itemsShop", 14) >= 1);
        assertTrue("pickups", Chuk.count("pickupActors", 4) >= 2);
        assertEquals("a crate", 1, Chuk.count("doorActors", 10));
        assertEquals("a pop-up target", 1, Chuk.count("coinActors", 23));
        // The health bar across the top of the play view.
        javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image) Chuk.get("backImage");
        int[] p = new int[1];
        screen.getRGB(p, 0, 1, 60, 13, 1, 1);
        assertTrue(Integer.toHexString(p[0]), (p[0] >> 16 & 255) > 200 && (p[0] >> 8 & 255) < 60);
    }

    @Test
    public void e_aCutSceneRunsThenIsSkippedOnceSeen() throws InterruptedException {
        // Level 0's event trigger at x 150 starts its script.
        for (int i = 0; i < 20 && Chuk.num("levelPhase") != 110; i++) {
            Chuk.hold(Chuk.RIGHT, 200);
        }
        assertEquals(110, Chuk.num("levelPhase"));
        Emulator.await(() -> Chuk.num("levelPhase") == 0);
        // The script played again (as its trigger does): seen once, so 7 skips it.
        Chuk.call("loadLevelById", 0);
        assertEquals(110, Chuk.num("levelPhase"));
        Thread.sleep(300);
        Chuk.press('7');
        long start = System.currentTimeMillis();
        Emulator.await(() -> Chuk.num("levelPhase") == 0);
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void f_walkingOverItemsTakesThem() throws InterruptedException {
        int items = Chuk.count("pickupActors", 4);
        // Past the checkpoint trigger at x 400, however slowly the machine runs the loop.
        for (int i = 0; i < 40 && Chuk.heroX() < 450; i++) {
            Chuk.hold(Chuk.RIGHT, 400);
        }
        assertTrue(Chuk.heroX() >= 450);
        assertTrue(Chuk.count("pickupActors", 4) < items);
    }

    @Test
    public void g_thePauseMenuResumes() throws InterruptedException {
        Chuk.press(Chuk.LEFT_SOFT);
        Emulator.await(() -> Chuk.state() == 6);
        assertTrue(Chuk.get("activeMenu") == Chuk.get("keyCodes"));
        assertEquals("Resume", Chuk.text(((int[]) Chuk.get("keyCodes"))[Chuk.num("menuSelection")]));
        Chuk.press(Chuk.SELECT);
        Emulator.await(() -> Chuk.state() == 4);
    }

    @Test
    public void h_thePauseMenuRestartsFromTheCheckpoint() throws InterruptedException {
        Chuk.pauseAndConfirm(45, 46);
        Emulator.await(() -> Chuk.state() == 10);
        Chuk.loadToPlay();
        // The checkpoint trigger at x 400 was passed: the hero starts there again.
        assertTrue(Chuk.heroX() >= 400 && Chuk.heroX() <= 440);
    }

    @Test
    public void i_theTimeLimitEndsInTheTimeOverMessage() throws InterruptedException {
        // Stage 13 (level 12) has a 100-second limit; the Stages page starts it this way.
        Chuk.call("jumpToLevel", 12);
        Chuk.call("resetStats");
        Chuk.loadToPlay();
        assertEquals(100, ((int[]) Chuk.get("levelTimeLimits"))[12]);
        // 99.9 s of the level clock have gone.
        Chuk.set("rankTarget", 99900);
        Emulator.await(() -> Chuk.state() == 3);
        assertEquals(70, Chuk.num("messageId"));
        int retries = Chuk.num("attempts");
        Thread.sleep(600);
        Chuk.press(Chuk.SELECT);
        Emulator.await(() -> Chuk.state() == 10);
        assertEquals(retries + 1, Chuk.num("attempts"));
    }

    /** Calls the public method of the game's object target with this name and number of arguments. */
    static Object call(Object target, String name, Object... args) throws Throwable {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The level from its start; returns its enemies, the melee one and the gunner. */
    static Object[] restartLevel(int level) throws InterruptedException {
        Chuk.call("jumpToLevel", level);
        Chuk.call("resetStats");
        Chuk.loadToPlay();
        return Chuk.actors("activeObjects", 3);
    }

    /** Puts the actor dx pixels right of the hero, on his row. */
    static void place(Object actor, int dx) throws ReflectiveOperationException {
        Field x = actor.getClass().getDeclaredField("posX");
        Field y = actor.getClass().getDeclaredField("posY");
        x.setAccessible(true);
        y.setAccessible(true);
        x.setInt(actor, x.getInt(Chuk.hero()) + (dx << 8));
        y.setInt(actor, y.getInt(Chuk.hero()));
    }

    @Test
    public void j_anAttackCostsTheHeroNoHealth() throws Exception {
        Object enemy = restartLevel(0)[1];
        int health = ChukStageTest.health();
        int[] stats = (int[]) Chuk.of(enemy, "stats");
        // The starting weapon shoots (a melee blow needs the enemy ahead): the shot hits an enemy
        // that stands just behind the hero, next to him.
        for (int i = 0; i < 20 && stats[21] == 0; i++) {
            place(enemy, -8);
            Chuk.press('5');
        }
        assertTrue("the enemy is hit", stats[21] > 0);
        Thread.sleep(500);
        assertEquals(health, ChukStageTest.health());
    }

    @Test
    public void ja_aShotFliesToAnEnemyAFewTilesAway() throws Exception {
        Object enemy = restartLevel(0)[1];
        int[] stats = (int[]) Chuk.of(enemy, "stats");
        int health = stats[5];
        // 100 px ahead of the hero, who faces right.
        place(enemy, 100);
        Chuk.press('5');
        Emulator.await(() -> stats[5] < health);
        assertTrue("hit from afar", (((Number) Chuk.of(enemy, "posX")).intValue() >> 8) - Chuk.heroX() > 40);
    }

    /** Taps the first object of this kind on the screen; returns its hit box. */
    static int[] tap(int kind) throws Throwable {
        int[] box = null;
        int index = -1;
        for (int i = 0; box == null && i < 300; i++) {
            int[] b = ((int[][]) Chuk.get("hitBoxes"))[i];
            int object = ((int[]) Chuk.get("hitIndexes"))[i];
            Object actor = object < 0 ? null : ((Object[]) Chuk.get("objects"))[object];
            if (b != null && actor != null && ((Number) Chuk.of(actor, "kind")).intValue() == kind) {
                box = b;
                index = i;
            }
        }
        Object canvas = Chuk.get("GloftCHUK", "canvas");
        call(canvas, "pointerPressed", box[2] + box[4] / 2, box[3] + box[5] / 2);
        call(canvas, "pointerReleased", box[2] + box[4] / 2, box[3] + box[5] / 2);
        assertEquals(index, Chuk.num("targetIndex"));
        return box;
    }

    @Test
    public void k_aTapWalksTheHeroToTheTappedObject() throws Throwable {
        restartLevel(0);
        int x = Chuk.heroX();
        // The crate to the lower right of the hero. With the weapon the hero goes down to the
        // crate's row, shoots there (5, which ends the walk) and does not walk on.
        int[] crate = tap(10);
        Emulator.await(() -> Chuk.num("pointerY") == 0);
        Thread.sleep(1000);
        assertTrue(Math.abs(((Number) Chuk.of(Chuk.hero(), "posY")).intValue() - crate[1]) < crate[5] << 8);
        assertEquals(x, Chuk.heroX());
        // Without one (level 5) he walks to a crate ahead on his row (before the weapon on the
        // floor), the walk ends where he touches it, and the 5 it presses lifts the crate.
        restartLevel(5);
        place(Chuk.actors("objects", 10)[0], 60);
        Thread.sleep(300);
        int[] ahead = tap(10);
        Emulator.await(() -> Chuk.num("pointerY") == 0);
        assertTrue(Math.abs(Chuk.heroX() - (ahead[0] >> 8)) < 20);
        Emulator.await(() -> heroMode() == 14);
    }

    @Test
    public void ka_theUnarmedHeroGrabsAnEnemyAndSlamsItOut() throws Exception {
        // Level 5: the hero starts without a weapon and walks into the enemy.
        Object enemy = restartLevel(5)[1];
        int[] stats = (int[]) Chuk.of(enemy, "stats");
        int knockedOut = Chuk.num("type0Kills");
        place(enemy, 30);
        Chuk.hold(Chuk.RIGHT, 400);
        assertEquals("held", 13, stats[0]);
        Chuk.pressUntil('5', () -> stats[0] == 19);
        assertEquals(knockedOut + 1, Chuk.num("type0Kills"));
        assertEquals("score popup", 1, Chuk.count("objects", 29));
    }

    @Test
    public void kb_oneShotHurtsTheHeroOnce() throws Exception {
        Object[] enemies = restartLevel(5);
        place(enemies[0], 300);
        place(enemies[1], 100);
        int health = ChukStageTest.health();
        Emulator.await(() -> ChukStageTest.health() < health);
        // The shot goes on hitting for the ticks of its hit animation: the hurt hero is not hit
        // again.
        Thread.sleep(1000);
        assertEquals(health - ((int[]) Chuk.of(enemies[1], "stats"))[7], ChukStageTest.health());
    }

    static int x(Object actor) {
        return ((Number) Chuk.of(actor, "posX")).intValue() >> 8;
    }

    @Test
    public void kc_theUnarmedHeroLiftsCarriesAndThrowsTheCrate() throws Exception {
        restartLevel(5);
        Object crate = Chuk.actors("objects", 10)[0];
        int[] stats = (int[]) Chuk.of(crate, "stats");
        place(crate, 10);
        Chuk.pressUntil('5', () -> heroMode() == 14);
        assertTrue("over his head", stats[6] >= 40);
        int y = ((Number) Chuk.of(crate, "posY")).intValue();
        Chuk.hold(Chuk.DOWN, 400);
        assertTrue("carried", ((Number) Chuk.of(crate, "posY")).intValue() > y);
        Chuk.press('5');
        Emulator.await(() -> x(crate) > Chuk.heroX() + 60);
        assertTrue("thrown", stats[0] == 3 || stats[0] == 6);
    }

    @Test
    public void kd_shortPressesAtTheWalksLimitLeaveTheHeroThere() throws Exception {
        restartLevel(5);
        Chuk.hold(Chuk.LEFT, 1500);
        int limit = Chuk.heroX();
        for (int i = 0; i < 10; i++) {
            Chuk.press(Chuk.LEFT);
        }
        assertTrue("at the limit", Chuk.heroX() >= limit - 4);
        Chuk.hold(Chuk.RIGHT, 500);
        assertTrue("walks on", Chuk.heroX() > limit + 10);
    }

    @Test
    public void l_theShopAndPlayTextsRead() throws Throwable {
        assertEquals("Locked", Chuk.text(395));
        assertEquals("Buy", Chuk.text(389));
        assertEquals("Owned", Chuk.text(396));
        for (int id : new int[] {71, 72, 73, 74, 384, 385, 386, 387}) {
            assertFalse(Chuk.text(id), Chuk.text(id).startsWith("Text"));
        }
        // The money at the shop's top left is centred: the zero bytes after its digits take no room.
        Object font = Chuk.get("font");
        assertEquals(call(font, "textWidth", "$2,110".getBytes()), call(font, "textWidth", ("$" + Chuk.call("formatNumber", 2110)).getBytes()));
    }
}
