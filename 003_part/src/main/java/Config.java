/*
 * Screen scale settings read by Layout and Util.scale: at 240x320 a shift of 1 (Layout's base
 * unit 160 << 1 is the screen height) and no extra fraction step.
 */
public final class Config {
    public static int scaleShift = 1;
    public static int fractionStep = 0;
}
