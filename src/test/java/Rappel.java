import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * DCRappel (004_part) as its tests drive it. Once the language list is up, the loop is paused and
 * the tests run frames themselves (update, then paint into one 214x238 screen). Keys and taps go
 * to the canvas.
 */
final class Rappel {
    private Rappel() {
    }

    static DCRappel midlet;
    static GameView canvas;
    static GameScreen game;
    static Image screen;

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    /** Starts DCRappel and pauses its loop at the language list. */
    static void start() throws InterruptedException {
        Emulator.start("DCRappel");
        pauseAtTheLanguageList();
    }

    /** Starts DCRappel with the application properties of a .jad file, paused as start() does. */
    static void start(String jad) throws InterruptedException {
        Emulator.start("DCRappel", jad);
        pauseAtTheLanguageList();
    }

    private static void pauseAtTheLanguageList() throws InterruptedException {
        Emulator.await(() -> DCRappel.state == 2 && GameScreen.currentScene == 15 && GameScreen.screenMode == 1);
        midlet = (DCRappel) GameMidlet.getInstance();
        midlet.pauseApp();
        Thread.sleep(300);
        canvas = (GameView) Display.getDisplay(midlet).getCurrent();
        game = DCRappel.game;
        screen = Image.createImage(214, 238);
    }

    /** From the language list: English, then past the trial screen to the sound prompt. */
    static void toSoundPrompt() {
        key(FIRE);
        frames(4);
        key(LEFT_SOFT);
    }

    /** From the sound prompt: sound off, then past the splash and the title to the main menu. */
    static void soundOffToMainMenu() {
        key(RIGHT_SOFT);
        key(FIRE);
        frames(2);
        key(FIRE);
        assertEquals("main menu", 0, GameScreen.currentScene);
    }

    /** From the language list to the main menu, sound off. */
    static void toMainMenu() {
        toSoundPrompt();
        soundOffToMainMenu();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            midlet.update(50);
            midlet.paint(screen.getGraphics());
        }
    }

    /** A key held for two frames, then released, then frames for the change to show. */
    static void key(int code) {
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(4);
    }

    /** A tap on the game's 214x238 view, held for two frames. */
    static void tap(int x, int y) {
        int dx = (Integer) view("offsetX");
        int dy = (Integer) view("offsetY");
        canvas.pointerPressed(x + dx, y + dy);
        frames(2);
        canvas.pointerReleased(x + dx, y + dy);
        frames(4);
    }

    /** A field of the canvas. */
    static Object view(String name) {
        return Emulator.field(GameView.class, canvas, name);
    }

    /** The selected row of the menu shown. */
    static String row() {
        return game.entries[game.selectedIndex][game.entryIndexes[game.selectedIndex][2]];
    }

    static int pixel(int x, int y) {
        int[] p = new int[1];
        screen.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }
}
