import org.microemu.app.Headless;

/** Starts a MIDlet in MicroEmulator without a window, as the README's start does with one. */
final class Emulator {
    private Emulator() {
    }

    /** Starts the MIDlet; its classes are the test's own (system class loader). */
    static void start(String midlet) {
        Headless.main(new String[] { "--appclassloader", "system", "--device", "device/240x320.xml", midlet });
    }

    /** Starts the MIDlet with the application properties of a .jad file, as a run's --propertiesjad. */
    static void start(String midlet, String jad) {
        Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "--device", "device/240x320.xml", midlet });
    }

    /**
     * Starts the MIDlet as the README's start does: MicroEmulator's MIDlet class loader reads it from
     * its part's data folder and the folder its classes were compiled to, so its classes are not
     * the test's own; the test reaches them through loader().
     */
    static void startLoaded(String midlet, String data) {
        String classes = ClassLoader.getSystemResource(midlet + ".class").getPath();
        classes = classes.substring(0, classes.length() - midlet.length() - ".class".length());
        Headless.main(new String[] { "--appclasspath", data + java.io.File.pathSeparator + classes, "--device", "device/240x320.xml", midlet });
    }

    /** The class loader of the running MIDlet, null before it starts. */
    static ClassLoader loader() {
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : midlet.getClass().getClassLoader();
    }

    /** A field of an object (or a static field, o null) that the test reads by name. */
    static Object field(Class<?> c, Object o, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to thirty seconds for a condition the MIDlet's threads make true. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
