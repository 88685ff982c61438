import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * DCRappel's high scores online, against the score server's stand-in (stubs/ScoreServer.java) on a
 * free port of 127.0.0.1. The settings are stubs/scores.jad's, with that port, given as the
 * application properties of the start. Main-menu item 61 is opened as a player opens it, the
 * account forms are filled in and sent with their own command.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HscOnlineTest {

    static Process server;
    static DCRappel midlet;
    static GameView canvas;
    static GameScreen game;
    static Image screen;

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = '8', FIRE = '5';

    @BeforeClass
    public static void startTheStandInAndTheGame() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        File jad = File.createTempFile("scores", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("stubs/scores.jad").toPath()), "UTF-8")
                .replace("127.0.0.1:8765", "127.0.0.1:" + port).getBytes("UTF-8"));
        Emulator.start("DCRappel", jad.getPath());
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

    @AfterClass
    public static void stopTheStandIn() throws Exception {
        server.destroy();
        server.waitFor();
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

    static Object field(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object page() {
        return field(HybridScoreClient.class, DCRappel.menuScreen, "currentScreen");
    }

    static String title() {
        return (String) field(LoadingScreen.class, page(), "title");
    }

    static String[] rows() {
        return (String[]) field(LoadingScreen.class, page(), "texts");
    }

    /** Moves down the client's list to the row and chooses it. */
    static void choose(String label) {
        for (int i = 0; i < 5 && !label.equals(rows()[(Integer) field(LoadingScreen.class, page(), "selected")]); i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Runs frames until the client shows a page with the title; the network calls run meanwhile. */
    static void awaitPage(String title) throws InterruptedException {
        Emulator.await(() -> {
            frames(1);
            return page() != null && title.equals(title());
        });
    }

    /** Main-menu item 61, as a player opens it. */
    static void openOnlineScores() throws InterruptedException {
        while (!game.entries[game.selectedIndex][game.entryIndexes[game.selectedIndex][2]].equals(DCRappel.menuScreen.getTitle())) {
            key(DOWN);
        }
        key(FIRE);
        awaitPage(GameView.readString(146));
    }

    static void leave() {
        while (DCRappel.state != 2) {
            key(RIGHT_SOFT);
        }
        frames(4);
        assertEquals(0, GameScreen.currentScene);
    }

    /** Opens the account form (156 create, 163 log in) from the client's main page. */
    static Form accountForm(int item) throws InterruptedException {
        choose(GameView.readString(148));
        key(LEFT_SOFT);
        choose(GameView.readString(item));
        key(LEFT_SOFT);
        Emulator.await(() -> {
            frames(1);
            return Display.getDisplay(midlet).getCurrent() instanceof Form;
        });
        return (Form) Display.getDisplay(midlet).getCurrent();
    }

    /** Types into the form's two fields and sends it with its OK command. */
    static void send(Form form, String name, String secret) throws Exception {
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(secret);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((Command) c).getCommandType() == Command.OK) {
                DCRappel.menuScreen.commandAction((Command) c, form);
            }
        }
        Emulator.await(() -> Display.getDisplay(midlet).getCurrent() == canvas);
    }

    @Test
    public void a_createAnAccount() throws Exception {
        openOnlineScores();
        send(accountForm(156), "alice", "1234");
        awaitPage(GameView.readString(161));
        assertEquals(GameView.formatTemplate(GameView.readString(162), new String[] { "alice" }), rows()[0]);
        key(LEFT_SOFT);
        assertEquals(GameView.readString(146), title());
    }

    @Test
    public void b_anEmptyNameOrARefusedLoginShowsTheErrorMessage() throws Exception {
        send(accountForm(156), "", "1234");
        awaitPage(GameView.readString(166));
        assertTrue(rows()[0].length() > 0);
        key(RIGHT_SOFT);
        send(accountForm(163), "alice", "999");
        awaitPage(GameView.readString(166));
        assertTrue(rows()[0].length() > 0);
        key(RIGHT_SOFT);
        assertEquals(GameView.readString(146), title());
    }

    @Test
    public void c_logInReportThePendingScoreAndSeeItOnTheLeaderBoard() throws Exception {
        leave();
        // No race can end yet (Car, Screen): the result goes in as a race's end hands it over.
        GameScreen.scoreBuffer[0] = 250;
        DCRappel.menuScreen.submitScore(-1, GameScreen.scoreBuffer, null);
        openOnlineScores();
        send(accountForm(163), "alice", "1234");
        awaitPage(GameView.readString(146));
        assertEquals(GameView.readString(178), rows()[1]);
        choose(GameView.readString(178));
        assertEquals(GameView.readString(178), title());
        assertTrue(rows()[0], rows()[0].startsWith("1. alice: 250\\n"));
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        assertEquals("logged in", GameView.readString(149) + " (alice)", rows()[2]);
    }

    @Test
    public void d_withTheServerStoppedTheNetworkErrorShows() throws Exception {
        server.destroy();
        server.waitFor();
        choose(GameView.readString(148));
        awaitPage(GameView.readString(166));
        assertEquals(GameView.readString(167), rows()[0]);
        key(RIGHT_SOFT);
        assertEquals(GameView.readString(146), title());
    }
}
