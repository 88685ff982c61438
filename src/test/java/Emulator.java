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

    /** Waits up to ten seconds for a condition the MIDlet's threads make true. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
