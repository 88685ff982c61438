/*
 * Drives DCRappel's online high-score client over HTTP against a score server process on a local
 * port, in name order, so each test starts from the page and account the one before left. Setup
 * picks a free port, starts the server on it, rewrites the settings to that port and brings the
 * game to its main menu. The helpers read the client's current page through Emulator.field, press
 * keys and run frames through Rappel, and fill the LCDUI forms directly. d_ ends the server, and
 * e_ then binds its port itself to answer two calls by hand in a chosen order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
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

    /**
     * Shared by every test; d_ destroys it so that e_ can bind the same port, and the after-class
     * step then only waits on a process that has already ended.
     */
    static Process server;
    /**
     * Chosen before the server starts and written into the settings copy, so the game, the server
     * and e_'s own socket all use this number.
     */
    static int port;

    @BeforeClass
    public static void startTheStandInAndTheGame() throws Exception {
        // Port 0 asks the system for any free port; the socket is closed at once so the server
        // process can bind that number itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the server as a single-file source program; with errors merged into standard
        // output, the one reader below sees whichever the process writes first.
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
        // Blocks until the process writes its first line or closes its output, so the game does
        // not start before the server is running; later output is never read.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        File jad = File.createTempFile("scores", ".jad");
        jad.deleteOnExit();
        // Every occurrence of the address with port 8765 is replaced; if the settings file lacks
        // that exact text, the copy is identical and the game calls 8765.
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("stubs/scores.jad").toPath()), "UTF-8")
                .replace("127.0.0.1:8765", "127.0.0.1:" + port).getBytes("UTF-8"));
        // Pauses at the language list; toMainMenu then picks English and sound off and ends on
        // main-menu scene 0.
        Rappel.start(jad.getPath());
        Rappel.toMainMenu();
    }

    @AfterClass
    public static void stopTheStandIn() throws Exception {
        server.destroy();
        server.waitFor();
    }

    static Object page() {
        // Read from the client's private currentScreen; it can be null before the client's first
        // page exists, which awaitPage checks.
        return Emulator.field(HybridScoreClient.class, DCRappel.menuScreen, "currentScreen");
    }

    static String title() {
        return (String) Emulator.field(LoadingScreen.class, page(), "title");
    }

    static String[] rows() {
        return (String[]) Emulator.field(LoadingScreen.class, page(), "texts");
    }

    /** Moves down the client's list to the row and chooses it. */
    static void choose(String label) {
        // Each DOWN is checked against the selected row's text: with the label at row 2 and row 0
        // selected, DOWN is pressed twice, then FIRE. After five moves without a match, FIRE picks
        // whatever row is selected.
        for (int i = 0; i < 5 && !label.equals(rows()[(Integer) Emulator.field(LoadingScreen.class, page(), "selected")]); i++) {
            Rappel.key(Rappel.DOWN);
        }
        Rappel.key(Rappel.FIRE);
    }

    /**
     * Runs frames until the client shows a page with the title and its network call has ended; one
     * frame more shows what the call's end refreshes.
     */
    static void awaitPage(String title) throws InterruptedException {
        Emulator.await(() -> {
            Rappel.frames(1);
            // One frame runs before each check; worker is read as a static field, and null means
            // no network call is running.
            return page() != null && title.equals(title()) && Emulator.field(HybridScoreClient.class, null, "worker") == null;
        });
        Rappel.frames(1);
    }

    /** Main-menu item 61, as a player opens it. */
    static void openOnlineScores() throws InterruptedException {
        // Relies on the menu row that opens the client having the same text as the client's title.
        while (!Rappel.row().equals(DCRappel.menuScreen.getTitle())) {
            Rappel.key(Rappel.DOWN);
        }
        Rappel.key(Rappel.FIRE);
        awaitPage(GameView.readString(146));
    }

    static void leave() {
        // RIGHT_SOFT is pressed until DCRappel is back in state 2; four more frames let main-menu
        // scene 0 take over.
        while (DCRappel.state != 2) {
            Rappel.key(Rappel.RIGHT_SOFT);
        }
        Rappel.frames(4);
        assertEquals(0, GameScreen.currentScene);
    }

    /** Opens the account form (156 create, 163 log in) from the client's main page. */
    static Form accountForm(int item) throws InterruptedException {
        // Row 148 and then the given item are each chosen and followed by LEFT_SOFT.
        choose(GameView.readString(148));
        Rappel.key(Rappel.LEFT_SOFT);
        choose(GameView.readString(item));
        Rappel.key(Rappel.LEFT_SOFT);
        // The form is an LCDUI screen that takes the canvas's place on the Display, so the wait
        // polls the Display's current screen, one frame per poll.
        Emulator.await(() -> {
            Rappel.frames(1);
            return Display.getDisplay(Rappel.midlet).getCurrent() instanceof Form;
        });
        return (Form) Display.getDisplay(Rappel.midlet).getCurrent();
    }

    /** Types into the form's two fields and sends it with its OK command. */
    static void send(Form form, String name, String secret) throws Exception {
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(secret);
        // getCommands is not public on Displayable, so reflection opens it to list the form's
        // commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((Command) c).getCommandType() == Command.OK) {
                // Each OK-type command goes straight to the client's commandAction with the form
                // as its source.
                DCRappel.menuScreen.commandAction((Command) c, form);
            }
        }
        // Waits, without running frames, until the client puts the game canvas back on the
        // Display.
        Emulator.await(() -> Display.getDisplay(Rappel.midlet).getCurrent() == Rappel.canvas);
    }

    @Test
    public void a_createAnAccount() throws Exception {
        openOnlineScores();
        send(accountForm(156), "alice", "1234");
        awaitPage(GameView.readString(161));
        // Row 0 of the page titled 161 is string 162 with the account name filled in through
        // formatTemplate.
        assertEquals(GameView.formatTemplate(GameView.readString(162), new String[] { "alice" }), rows()[0]);
        Rappel.key(Rappel.LEFT_SOFT);
        assertEquals(GameView.readString(146), title());
    }

    @Test
    public void b_anEmptyNameOrARefusedLoginShowsTheErrorMessage() throws Exception {
        // Starts on the main page a_ left; the error page (title 166) only has to carry a
        // non-empty message.
        send(accountForm(156), "", "1234");
        awaitPage(GameView.readString(166));
        assertTrue(rows()[0].length() > 0);
        Rappel.key(Rappel.RIGHT_SOFT);
        // a_'s account with a different secret, which the server refuses.
        send(accountForm(163), "alice", "999");
        awaitPage(GameView.readString(166));
        assertTrue(rows()[0].length() > 0);
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals(GameView.readString(146), title());
    }

    @Test
    public void c_logInReportThePendingScoreAndSeeItOnTheLeaderBoard() throws Exception {
        leave();
        // No race can end yet (Car, Screen): the result goes in as a race's end hands it over.
        GameScreen.scoreBuffer[0] = 250;
        // No account is logged in yet; the score is expected on the leaderboard once the login
        // below succeeds.
        DCRappel.menuScreen.submitScore(-1, GameScreen.scoreBuffer, null);
        openOnlineScores();
        send(accountForm(163), "alice", "1234");
        awaitPage(GameView.readString(146));
        assertEquals(GameView.readString(178), rows()[1]);
        choose(GameView.readString(178));
        assertEquals(GameView.readString(178), title());
        // The \\n in the expected text is a backslash and an n, not a line break.
        assertTrue(rows()[0], rows()[0].startsWith("1. alice: 250\\n"));
        // Two RIGHT_SOFT presses lead from the leaderboard to the main page, whose row 2 then
        // names the logged-in account.
        Rappel.key(Rappel.RIGHT_SOFT);
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals("logged in", GameView.readString(149) + " (alice)", rows()[2]);
    }

    @Test
    public void d_withTheServerStoppedTheNetworkErrorShows() throws Exception {
        // With the server ended and waited for, the next call from row 148 finds nothing listening
        // on the port.
        server.destroy();
        server.waitFor();
        choose(GameView.readString(148));
        awaitPage(GameView.readString(166));
        assertEquals(GameView.readString(167), rows()[0]);
        Rappel.key(Rappel.RIGHT_SOFT);
        assertEquals(GameView.readString(146), title());
    }

    /** Takes the client's next call on the server's port and reads its request. */
    static Socket takeCall(ServerSocket calls) throws Exception {
        Socket call = calls.accept();
        DataInputStream in = new DataInputStream(call.getInputStream());
        int length = 0;
        // DataInputStream.readLine drops the line terminator, so the empty line that ends the
        // headers stops the loop.
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                // Matched without regard to case; the 15 characters of the header name are cut
                // off, and with no such header the length stays 0 and no body is read.
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        // The body is read and dropped, so the whole request has been taken before any reply.
        in.readFully(new byte[length]);
        return call;
    }

    /** Answers a call with a refusal (a non-zero code and its message), as the server does. */
    static void refuse(Socket call, String message) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(body);
        // An int code, then a writeUTF string (two length bytes, then the text): for "second" that
        // is 4 + 2 + 6 = 12 bytes, so Content-Length is 12.
        reply.writeInt(1);
        reply.writeUTF(message);
        // The status is 200 either way; the refusal lies only in the body's non-zero code.
        call.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.size() + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        body.writeTo(call.getOutputStream());
        call.getOutputStream().flush();
    }

    @Test
    public void e_aCancelledCallsLateReplyLeavesTheNextCallsPage() throws Exception {
        try (ServerSocket calls = new ServerSocket()) {
            // Set before binding, so the port the ended server just left can be bound again at
            // once.
            calls.setReuseAddress(true);
            calls.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            choose(GameView.readString(148));
            Socket first = takeCall(calls);
            // The first call's worker thread, kept so the test can wait for it after its late
            // reply.
            Thread firstWorker = (Thread) Emulator.field(HybridScoreClient.class, null, "worker");
            // Title 168 shows while the call is still open.
            Emulator.await(() -> {
                Rappel.frames(1);
                return GameView.readString(168).equals(title());
            });
            // RIGHT_SOFT leaves the open call for the main page while the first worker keeps
            // waiting.
            Rappel.key(Rappel.RIGHT_SOFT);
            Rappel.frames(1);
            assertEquals(GameView.readString(146), title());
            choose(GameView.readString(148));
            // The second call is refused at once, so its error page carries the message second.
            refuse(takeCall(calls), "second");
            awaitPage(GameView.readString(166));
            refuse(first, "first");
            // The join makes sure the first call's late reply has been handled before the frame
            // and the check that the page still shows the second call's message.
            firstWorker.join(30000);
            Rappel.frames(1);
            assertEquals("second", rows()[0]);
        }
    }
}
