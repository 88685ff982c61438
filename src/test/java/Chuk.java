import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * GloftCHUK (002_part) as its tests drive it. The game reads its data through MicroEmulator's
 * MIDlet class loader only, so it runs from that loader and the tests reach its static state (most
 * of it in class Game) by reflection.
 */
final class Chuk {
    private Chuk() {
    }

    static ClassLoader loader;

    /** Starts GloftCHUK and waits until its canvas runs. */
    static void start() throws InterruptedException {
        Emulator.startLoaded("GloftCHUK", "002_part/src/main/resources");
        Emulator.await(() -> Emulator.loader() != null);
        loader = Emulator.loader();
        Emulator.await(() -> get("GloftCHUK", "canvas") != null);
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of class type. */
    static Object get(String type, String name) {
        try {
            return field(type(type), name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of Game. */
    static Object get(String name) {
        return get("Game", name);
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            field(type("Game"), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of an object of the game, e.g. an Actor. */
    static Object of(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the static method of Game with this name and number of arguments. */
    static Object call(String name, Object... args) {
        for (Method m : type("Game").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return invoke(m, null, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * Calls m through a method handle: after a few reflective calls the JVM would define an accessor
     * class in the MIDlet's class loader, which MicroEmulator's loader refuses.
     */
    private static Object invoke(Method m, Object target, Object... args) {
        try {
            java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
            if (target != null) {
                h = h.bindTo(target);
            }
            return h.invokeWithArguments(args);
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    /** The game's current state (Game.currentMode). */
    static int state() {
        return num("currentMode");
    }

    private static void key(String method, int code) {
        Object canvas = get("GloftCHUK", "canvas");
        try {
            invoke(canvas.getClass().getMethod(method, int.class), canvas, code);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key as a player does, for a few frames. */
    static void press(int code) throws InterruptedException {
        key("keyPressed", code);
        Thread.sleep(150);
        key("keyReleased", code);
        Thread.sleep(150);
    }

    /** Holds a key for the given time. */
    static void hold(int code, long millis) throws InterruptedException {
        key("keyPressed", code);
        Thread.sleep(millis);
        key("keyReleased", code);
        Thread.sleep(100);
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Presses select, or a key, until the condition holds (up to ten seconds). */
    static void pressUntil(int code, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            press(code);
        }
        Emulator.await(condition);
    }

    /** From a fresh start: the sound dialog answered "no", the title passed, the main menu shown. */
    static void toMainMenu() throws InterruptedException {
        Emulator.await(() -> state() == 5);
        press(SELECT);
        Emulator.await(() -> state() == 1 && num("focusIndex") == -2);
        pressUntil(SELECT, () -> state() == 2);
    }

    /** Moves the menu cursor down to the item with this id and selects it. */
    static void choose(int id) throws InterruptedException {
        for (int i = 0; i < 16 && (item() & 0xffff) != id; i++) {
            press(DOWN);
        }
        if ((item() & 0xffff) != id) {
            throw new AssertionError("no menu item " + id);
        }
        press(SELECT);
    }

    private static int item() {
        return ((int[]) get("activeMenu"))[num("menuSelection")];
    }

    /** From play, the pause menu's item with this id, answered "yes" to the question it asks. */
    static void pauseAndConfirm(int id, int question) throws InterruptedException {
        press(LEFT_SOFT);
        Emulator.await(() -> state() == 6);
        choose(id);
        Emulator.await(() -> state() == 5 && num("boxWidth") == question);
        press(UP);
        press(SELECT);
    }

    static Object hero() {
        return get("spawnActor");
    }

    /** The hero's x in pixels. */
    static int heroX() {
        return ((Number) of(hero(), "posX")).intValue() >> 8;
    }

    /** The actors of this kind in one of Game's actor arrays. */
    static Object[] actors(String array, int kind) {
        java.util.List<Object> found = new java.util.ArrayList<>();
        for (Object actor : (Object[]) get(array)) {
            if (actor != null && ((Number) of(actor, "kind")).intValue() == kind) {
                found.add(actor);
            }
        }
        return found.toArray();
    }

    /** Actors of this kind in one of Game's actor arrays. */
    static int count(String array, int kind) {
        return actors(array, kind).length;
    }

    /** From the loading screen of a stage, through its tutorial pages, to play. */
    static void loadToPlay() throws InterruptedException {
        Emulator.await(() -> state() == 10 && num("state") >= 14);
        pressUntil(SELECT, () -> state() == 4 && num("levelPhase") == 0);
    }

    /** From the main menu: New game on the default difficulty, then play. */
    static void newGameToPlay() throws InterruptedException {
        choose(1);
        press(SELECT);
        loadToPlay();
    }

    /** The text with this id of the "/s" pack, as the game reads it. */
    static String text(int id) {
        return new String((byte[]) call("disassemble", id));
    }
}
