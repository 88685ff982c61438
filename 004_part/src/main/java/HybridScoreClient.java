/*
 * Keeps high score tables for each table on the device and, when GameView.getString(3) is set,
 * also runs an online account flow over HTTP. The game calls start, then update once per frame,
 * and passes drawing, keys, pointer events and form commands to paint, keyEvent, pointerEvent and
 * commandAction. update builds the LoadingScreen set lazily. It rebuilds the shown screen whenever
 * states[STATE_CURRENT_SCREEN] changes or refreshPending is set, and turns screen events into
 * screen changes. Network work runs on a worker thread that update starts when threadPending is
 * set; run chains login, stats report and leader board through the shared static states and texts
 * arrays, guarded by a lock and a cancel flag. Scores and account data persist in one record
 * through save and load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * High score tables kept on the device and, when a server is configured,
 * an online account with stats reporting and leader boards.
 */
public final class HybridScoreClient implements Runnable, CommandListener
{
    /**
     * Rows shown and saved per table. The scores array keeps one extra row so insertScore can
     * shift the last kept row down without leaving the array; that extra row is never saved.
     */
    private static final int MAX_NUMBER_OF_SCORES = 5;

    /**
     * Indices into screens and backTargets, and the values of states[STATE_CURRENT_SCREEN]. The
     * value -7 in their place means leaving the score screens; the event handlers then return 1
     * from update.
     */
    private static final int SCREEN_MAIN = 0;
    private static final int SCREEN_TABLES = 1;
    private static final int SCREEN_TABLES_PLUS = 2;
    private static final int SCREEN_MY_SCORE = 3;
    private static final int SCREEN_HIGHSCORES = 4;
    private static final int SCREEN_INFO = 5;
    private static final int SCREEN_ACCOUNT = 6;
    private static final int SCREEN_CREATE_ACCOUNT_INFO = 7;
    private static final int SCREEN_CREATE_ACCOUNT = 8;
    private static final int SCREEN_CREATING_ACCOUNT = 9;
    private static final int SCREEN_LOGIN_INFO = 10;
    private static final int SCREEN_LOGIN = 11;
    private static final int SCREEN_PROGRESS = 12;
    private static final int SCREEN_ACCOUNT_CREATED = 13;
    private static final int SCREEN_SHOW_SCORE = 14;
    private static final int SCREEN_SHOW_PLUS_SCORE = 15;
    private static final int SCREEN_MESSAGE = 16;

    /**
     * Path segments appended to the server URL; run picks one through actionNames, indexed by the
     * OPERATION_ value.
     */
    private static final String ACTION_CREATE_ACCOUNT = "createAccount";
    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_REPORT_STATS = "reportStats";
    private static final String ACTION_GET_LEADER_BOARD = "getLeaderBoard";
    private static final String ACTION_CREATE_VALIDATED_ACCOUNT = "createValidatedAccount";
    private static final String ACTION_FIND_ACCOUNT_BY_PHONE_NUMBER = "findAccountByPhoneNumber";

    /**
     * Values of states[STATE_OPERATION]. OPERATION_NONE ends the worker loop in run, and each
     * value must match the entry at the same position in actionNames.
     */
    private static final int OPERATION_NONE = 0;
    private static final int OPERATION_CREATE_ACCOUNT = 1;
    private static final int OPERATION_LOGIN = 2;
    private static final int OPERATION_REPORT_STATS = 3;
    private static final int OPERATION_GET_LEADER_BOARD = 4;
    private static final int OPERATION_CREATE_VALIDATED_ACCOUNT = 5;
    private static final int OPERATION_FIND_ACCOUNT_BY_PHONE_NUMBER = 6;

    /**
     * Slots in the states array. Slots 2 to 5 and 15 are used by number only; slots 2 to 5 are
     * filled from the leader board reply.
     */
    private static final int STATE_NUMBER_OF_TABLES = 0;
    private static final int STATE_NUMBER_OF_SCORES = 1;
    private static final int STATE_REPORT_COUNT = 6;
    private static final int STATE_PENDING_COUNT = 7;
    private static final int STATE_PENDING_SCORE = 8;
    private static final int STATE_OPERATION = 9;
    private static final int STATE_ERROR_CODE = 12;
    private static final int STATE_SELECTED_CHOICE_INDEX = 13;
    private static final int STATE_CURRENT_SCREEN = 18;
    private static final int STATE_HIGH_SCORE_INDEX = 19;
    private static final int STATE_LEADER_BOARD_FIRST = 21;
    private static final int STATE_LEADER_BOARD_LAST = 22;

    /**
     * Slots in the texts array. Slots 0, 2, 4 to 7 and 13 are used by number only; texts[2] takes
     * the second field of the SCREEN_CREATE_ACCOUNT input and texts[4] the second field of the
     * SCREEN_LOGIN input.
     */
    private static final int TEXT_HIGH_SCORE_PLAYER = 1;
    private static final int TEXT_SESSION = 3;
    private static final int TEXT_ERROR_CODE = 10;
    private static final int TEXT_MESSAGE = 11;
    private static final int TEXT_RECORD_STORE_NAME = 12;

    /**
     * Set once in the constructor, when GameView.getString(3) is null. It chooses the screen set,
     * the event handler and the record layout used by save and load.
     */
    private static boolean offlineMode;

    /**
     * Indexed [table][row][column]. Row 0 holds the best score, and only column 0 is compared when
     * ranking.
     */
    private static int[][][] scores;

    /**
     * Labels of the selectable entries, with choices[i][0] as the shown name. Online it holds the
     * local tables plus two more entries; offline it is the label array itself.
     */
    private static String[][] choices;

    /**
     * True when start was called with choice 1. It changes where start lands and where back leads
     * from the first screen.
     */
    private boolean confirmSelected;
    /**
     * The screen whose content was last built. update compares it with screens[current screen] to
     * decide whether a rebuild is due, so setting it to null forces one.
     */
    private LoadingScreen currentScreen;
    private LoadingScreen[] screens;

    private static int[] states;
    private static String[] texts;

    private static Thread worker;
    private static boolean cancelled;

    /**
     * Set on the UI side to ask update to start a worker on its next call, so the thread is always
     * started from update.
     */
    private boolean threadPending;
    private TextField passwordField;
    private TextField nameField;
    private TextField phoneField;
    private Form createAccountForm;
    private Form loginForm;
    private Command okCommand;
    private Command submitCommand;
    private Command backCommand;

    /**
     * Target for each screen of command 5 and of the native forms' back command. On the info
     * screens and SCREEN_ACCOUNT_CREATED it also gives the next screen for command 1.
     */
    private int[] backTargets;

    /**
     * Set by key paging and after every worker iteration, so update rebuilds the current screen
     * with fresh text even when the screen index has not changed.
     */
    private boolean refreshPending = false;

    /**
     * Filled by the leader board reply. statRecords[block][row][field] holds the text fields.
     * statLayout[block] holds the row count, the field count and two values passed to the summary
     * template; -1 in slot 2 is shown as a dash.
     */
    private static String[][][] statRecords;
    private static int[][] statLayout;
    private static String recordStoreName;

    /**
     * Indexed by OPERATION_ value. Entry 0 is empty because OPERATION_NONE never reaches a
     * request.
     */
    private static final String[] actionNames = {
        "",
        ACTION_CREATE_ACCOUNT,
        ACTION_LOGIN,
        ACTION_REPORT_STATS,
        ACTION_GET_LEADER_BOARD,
        ACTION_CREATE_VALIDATED_ACCOUNT,
        ACTION_FIND_ACCOUNT_BY_PHONE_NUMBER
    };

    /**
     * Sets up the shared arrays, the table count, the mode and the record name, then loads the
     * stored record.
     */
    public HybridScoreClient()
    {
        // The static arrays are replaced by each new instance, so the last client constructed
        // holds the shared state. A current screen of -7 marks that no score screen is showing
        // yet.
        states = new int[24];
        texts = new String[15];
        states[STATE_CURRENT_SCREEN] = -7;

        String[][] localScoresPlace = GameMidlet.getInstance().getLabels();
        // The table count comes from the game's label array; every later loop over tables, and the
        // online choice list, depend on it.
        states[STATE_NUMBER_OF_TABLES] = localScoresPlace.length;

        states[STATE_NUMBER_OF_SCORES] = 1;
        // One score column per row; see MAX_NUMBER_OF_SCORES for the extra row.
        scores = new int[states[STATE_NUMBER_OF_TABLES]][MAX_NUMBER_OF_SCORES + 1][states[STATE_NUMBER_OF_SCORES]];

        offlineMode = GameView.getString(3) == null;
        if (!offlineMode)
        {
            // One layout slot more than there are tables, for the extra online choice whose index
            // equals the table count.
            statLayout = new int[states[STATE_NUMBER_OF_TABLES] + 1][4];
            texts[0] = "";
            texts[TEXT_MESSAGE] = "";
            texts[TEXT_SESSION] = "";
            texts[TEXT_HIGH_SCORE_PLAYER] = "";
            texts[4] = "";
            texts[TEXT_RECORD_STORE_NAME] = "1064";
            texts[13] = "yes";
            texts[5] = "0";
            texts[6] = GameView.getString(2);
            // String concatenation turns a missing locale property into the text "null".
            texts[7] = "" + System.getProperty("microedition-locale");
            // The leader board request asks for every table, from index 0 through the last.
            states[STATE_LEADER_BOARD_FIRST] = 0;
            states[STATE_LEADER_BOARD_LAST] = states[STATE_NUMBER_OF_TABLES] - 1;
        }

        // Offline, texts[TEXT_RECORD_STORE_NAME] is never set, so concatenation yields "hsnull".
        // The two modes therefore read and write different records, which keeps their different
        // layouts apart.
        recordStoreName = "hs" + texts[TEXT_RECORD_STORE_NAME];

        // load needs the table count, the mode and the record name set above; a missing record or
        // short data leaves the defaults in place.
        load();
    }

    public final int submitScore(int table, int[] value, String player)
    {
        if (table == -1)
        {
            // no table: only add to the score that is reported online
            states[STATE_PENDING_SCORE] += value[0];
            // Saved at once, so the pending score is kept until a successful stats report clears
            // it.
            save();
            return 0;
        }
        else
        {
            // Remembering the table makes the score screens open on it. The return value is the
            // rank from insertScore, or -1 when the score does not qualify.
            states[STATE_SELECTED_CHOICE_INDEX] = table;
            states[STATE_HIGH_SCORE_INDEX] = insertScore(table, value);
            return states[STATE_HIGH_SCORE_INDEX];
        }
    }

    /**
     * Always returns true; the screen is built on the next call to update.
     */
    public final boolean start(int choice)
    {
        confirmSelected = (choice == 1);

        if (offlineMode)
        {
            // With one table there is no offline table list, so the scores are shown directly.
            if (states[STATE_NUMBER_OF_TABLES] == 1 || confirmSelected)
            {
                states[STATE_CURRENT_SCREEN] = SCREEN_TABLES;

                return true;
            }
        }
        else
        {
            // A confirmed entry without a session shows the info screen, whose command 1 leads on
            // to the account menu.
            if (confirmSelected && (texts[TEXT_SESSION].equals("") || texts[TEXT_SESSION] == null))
            {
                states[STATE_CURRENT_SCREEN] = SCREEN_INFO;

                return true;
            }

            if (confirmSelected)
            {
                // With a session, confirming starts the report-stats chain at once; run continues
                // it with the leader board.
                states[STATE_CURRENT_SCREEN] = SCREEN_PROGRESS;
                texts[TEXT_MESSAGE] = GameView.readString(172);
                states[STATE_OPERATION] = OPERATION_REPORT_STATS;
                threadPending = true;

                return true;
            }
        }

        states[STATE_CURRENT_SCREEN] = SCREEN_MAIN;

        return true;
    }

    public final int update(int command)
    {
        GameMidlet.requestFrameTimeSkip();

        int r = 0;

        // Screens are built lazily on the first update, and again after an exit has set screens to
        // null.
        if (screens == null)
        {
            if (offlineMode)
            {
                createOfflineScreens();
            }
            else
            {
                createOnlineScreens();
            }
        }

        if (threadPending)
        {
            // The flag is cleared with the new worker in place, under the lock, so a worker still
            // waiting on an earlier call sees that it is no longer the current one.
            synchronized (this)
            {
                cancelled = false;
                worker = new Thread(this);
            }
            // threadPending is cleared only after the thread has started. Any earlier worker stops
            // applying replies once worker points at this one.
            worker.start();
            threadPending = false;
        }

        // While a native form is showing, the canvas screens get no updates; commandAction clears
        // the form fields so drawing resumes.
        if (createAccountForm != null || loginForm != null) return 0;

        // Same screen and no refresh: input is passed through and the screen's event becomes a
        // state change, which takes effect on the next call.
        if (currentScreen == screens[states[STATE_CURRENT_SCREEN]] && !refreshPending)
        {
            int[] event = currentScreen.update(command);
            if (event != null)
            {
                if (offlineMode)
                {
                    r = handleOfflineEvent(event);
                }
                else
                {
                    r = handleOnlineEvent(event);
                }
            }
        }
        else
        {
            // Screen changed or refresh requested: adopt the new screen and fill in its changing
            // content before activating it.
            currentScreen = screens[states[STATE_CURRENT_SCREEN]];
            refreshPending = false;

            if (offlineMode)
            {
                if (states[STATE_CURRENT_SCREEN] == SCREEN_TABLES)
                {
                    // Back leaves the score screens when start went straight here or when no table
                    // list exists.
                    if (confirmSelected || states[STATE_NUMBER_OF_TABLES] <= 1)
                    {
                        backTargets[SCREEN_TABLES] = -7;
                    }
                    else
                    {
                        backTargets[SCREEN_TABLES] = 0;
                    }

                    // Each rebuild adds the table name line and one item with all rows, joined by
                    // a backslash-n sequence.
                    currentScreen.addLine(choices[states[STATE_SELECTED_CHOICE_INDEX]][0], null, 1);

                    String value = "";
                    for (int i = 1; i <= MAX_NUMBER_OF_SCORES; i++)
                    {
                        value += formatScoreLine(states[STATE_SELECTED_CHOICE_INDEX], i);
                        if (i < MAX_NUMBER_OF_SCORES)
                        {
                            value += "\\n";
                        }
                    }

                    currentScreen.addItem(0, 1, value, null, -1);
                    currentScreen.layout(GameView.getViewWidth(), GameView.getViewHeight());
                }
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_MAIN && confirmSelected)
            {
                backTargets[SCREEN_MAIN] = -7;

                // Item slot 2 shows the my-score entry, labelled with the player name and leading
                // to SCREEN_MY_SCORE, only while a session is stored; otherwise it is hidden.
                if (!texts[TEXT_SESSION].equals(""))
                {
                    screens[SCREEN_MAIN].addItem(2, 0, GameView.readString(149) + " (" + texts[TEXT_HIGH_SCORE_PLAYER] + ")", null, 3);
                }
                else
                {
                    screens[SCREEN_MAIN].hideItem(2);
                }

                screens[SCREEN_MAIN].layout(GameView.getViewWidth(), GameView.getViewHeight());
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_MAIN)
            {
                if (!texts[TEXT_SESSION].equals(""))
                {
                    screens[SCREEN_MAIN].addItem(2, 0, GameView.readString(149) + " (" + texts[TEXT_HIGH_SCORE_PLAYER] + ")", null, 3);
                }
                else
                {
                    screens[SCREEN_MAIN].hideItem(2);
                }

                screens[SCREEN_MAIN].layout(GameView.getViewWidth(), GameView.getViewHeight());
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_SHOW_SCORE)
            {
                // Both score screens get their text from buildScoreText, which branches on the
                // current screen and the selected choice.
                currentScreen.addLine(choices[states[STATE_SELECTED_CHOICE_INDEX]][0], null, 1);

                String value = buildScoreText();
                currentScreen.addItem(0, 1, value, null, -1);
                currentScreen.layout(GameView.getViewWidth(), GameView.getViewHeight());
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_SHOW_PLUS_SCORE)
            {
                currentScreen.addLine(choices[states[STATE_SELECTED_CHOICE_INDEX]][0], null, 1);

                String value = buildScoreText();
                currentScreen.addItem(0, 1, value, null, -1);
                currentScreen.layout(GameView.getViewWidth(), GameView.getViewHeight());
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_PROGRESS)
            {
                // texts[TEXT_MESSAGE] grows as run finishes each step, and every iteration sets
                // refreshPending, so this item is added again with the latest progress.
                currentScreen.addItem(0, 1, texts[TEXT_MESSAGE], null, -1);
                currentScreen.layout(GameView.getViewWidth(), GameView.getViewHeight());
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_MESSAGE)
            {
                currentScreen.addLine(GameView.readString(166), null, 1);

                // texts[TEXT_MESSAGE] holds the server's error text or the fallback string set by
                // run.
                currentScreen.addItem(0, 1, texts[TEXT_MESSAGE], null, -1);
                currentScreen.layout(GameView.getViewWidth(), GameView.getViewHeight());
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_ACCOUNT_CREATED)
            {
                // Fills the player name into the template shown on the account-created screen.
                screens[SCREEN_ACCOUNT_CREATED].addItem(0, 1, GameView.formatTemplate(GameView.readString(162), new String[] { texts[TEXT_HIGH_SCORE_PLAYER] }), null, -1);
                currentScreen.layout(GameView.getViewWidth(), GameView.getViewHeight());
            }
            else
            {
                // SCREEN_LOGIN is shown as a native form with a free-text field and a numeric
                // field instead of the canvas screen. The loop is stopped and currentScreen
                // dropped, so the canvas screen is rebuilt after the form closes.
                if (states[STATE_CURRENT_SCREEN] == SCREEN_LOGIN)
                {
                    GameView.stopLoop();

                    currentScreen = null;
                    GameView.setFullScreen(false);
                    nameField = new TextField(GameView.readString(157), "", 15, TextField.ANY);
                    phoneField = new TextField(GameView.readString(159), "", 15, TextField.NUMERIC);

                    createAccountForm = new Form(GameView.readString(163));
                    createAccountForm.append(nameField);
                    createAccountForm.append(phoneField);

                    // commandAction compares commands by identity, so the commands created with
                    // the current form are the ones it matches.
                    okCommand = new Command(GameView.readString(18), Command.SCREEN, 0);
                    submitCommand = new Command(GameView.readString(163), Command.OK, 0);
                    backCommand = new Command(GameView.readString(13), Command.BACK, 0);
                    createAccountForm.addCommand(okCommand);
                    createAccountForm.addCommand(submitCommand);
                    createAccountForm.addCommand(backCommand);
                    createAccountForm.setCommandListener(this);

                    GameMidlet.showScreen(createAccountForm);

                    // Returns before activate, since no canvas screen is current.
                    return 0;
                }

                // The text screens listed here were filled at creation and only need a fresh
                // layout. Any other screen not handled above keeps its layout from creation.
                if (states[STATE_CURRENT_SCREEN] != SCREEN_MY_SCORE
                        && states[STATE_CURRENT_SCREEN] != SCREEN_HIGHSCORES
                        && states[STATE_CURRENT_SCREEN] != SCREEN_INFO
                        && states[STATE_CURRENT_SCREEN] != SCREEN_CREATE_ACCOUNT_INFO
                        && states[STATE_CURRENT_SCREEN] != SCREEN_CREATING_ACCOUNT
                        && states[STATE_CURRENT_SCREEN] != SCREEN_LOGIN_INFO)
                {
                    // SCREEN_CREATE_ACCOUNT is replaced by a native form with a free-text field
                    // and a phone-number field; it is kept in loginForm and read back by
                    // commandAction.
                    if (states[STATE_CURRENT_SCREEN] == SCREEN_CREATE_ACCOUNT)
                    {
                        GameView.stopLoop();

                        currentScreen = null;
                        GameView.setFullScreen(false);
                        nameField = new TextField(GameView.readString(157), "", 15, TextField.ANY);
                        passwordField = new TextField(GameView.readString(158), "", 15, TextField.PHONENUMBER);

                        loginForm = new Form(GameView.readString(156));
                        loginForm.append(nameField);
                        loginForm.append(passwordField);

                        okCommand = new Command(GameView.readString(18), Command.SCREEN, 0);
                        submitCommand = new Command(GameView.readString(156), Command.OK, 0);
                        backCommand = new Command(GameView.readString(13), Command.BACK, 0);
                        loginForm.addCommand(okCommand);
                        loginForm.addCommand(submitCommand);
                        loginForm.addCommand(backCommand);
                        loginForm.setCommandListener(this);

                        GameMidlet.showScreen(loginForm);

                        return 0;
                    }
                }
                else
                {
                    currentScreen.layout(GameView.getViewWidth(), GameView.getViewHeight());
                }
            }

            // Runs for every rebuilt screen, including those that needed no new content.
            currentScreen.activate();
        }

        return r;
    }

    /**
     * Draws nothing while a native form is up or after an exit, when currentScreen is null.
     */
    public final void paint(Graphics graphics)
    {
        if (currentScreen != null)
        {
            currentScreen.paint(graphics, 0, 0);
        }
    }

    public final void keyEvent(int keyCode, int action)
    {
        if (currentScreen != null)
        {
            boolean handled = false;

            // Only action 0 is checked for paging; other keys and actions go to the screen
            // unchanged.
            if (action == 0)
            {
                // key 5 pages to the next table
                int k = GameView.mapGameAction(keyCode);
                if (k == 53)
                {
                    // Paging wraps around. With 3 tables the plus screen cycles 0, 1, 2, 3, 4 and
                    // back to 0, covering the tables, the extra online entry and the player
                    // summary; the plain score screen cycles 0, 1, 2.
                    if (states[STATE_CURRENT_SCREEN] == SCREEN_SHOW_PLUS_SCORE)
                    {
                        states[STATE_SELECTED_CHOICE_INDEX] = (states[STATE_SELECTED_CHOICE_INDEX] + 1) % (states[STATE_NUMBER_OF_TABLES] + 2);
                        refreshPending = true;
                        handled = true;
                    }
                    else if (states[STATE_CURRENT_SCREEN] == SCREEN_SHOW_SCORE)
                    {
                        states[STATE_SELECTED_CHOICE_INDEX] = (states[STATE_SELECTED_CHOICE_INDEX] + 1) % states[STATE_NUMBER_OF_TABLES];
                        refreshPending = true;
                        handled = true;
                    }
                }
            }

            if (!handled)
            {
                // Unhandled keys reach the screen through pointerPressed, with the key code and
                // action.
                currentScreen.pointerPressed(keyCode, action);
            }
        }
    }

    /**
     * Handles the native forms shown by update. The form fields are read here, and the request
     * goes to a worker that the next update starts.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand)
        {
            // Back uses the same backTargets entry as command 5 on the canvas screens. Clearing
            // both form fields lets update resume drawing.
            states[STATE_CURRENT_SCREEN] = backTargets[states[STATE_CURRENT_SCREEN]];
            loginForm = null;
            createAccountForm = null;
            GameView.setFullScreen(true);
        }

        if (command == submitCommand)
        {
            // The SCREEN_LOGIN form's numeric field goes to texts[4] and its name field to the
            // player name; the login request sends both.
            if (states[STATE_CURRENT_SCREEN] == SCREEN_LOGIN)
            {
                texts[4] = phoneField.getString();

                states[STATE_CURRENT_SCREEN] = SCREEN_PROGRESS;
                states[STATE_OPERATION] = OPERATION_LOGIN;

                texts[TEXT_HIGH_SCORE_PLAYER] = nameField.getString();

                texts[TEXT_MESSAGE] = GameView.readString(172);

                createAccountForm = null;
                GameView.setFullScreen(true);
                threadPending = true;
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_CREATE_ACCOUNT)
            {
                // The SCREEN_CREATE_ACCOUNT form's second field goes to texts[2], which the
                // account-creation request sends after the name.
                texts[2] = passwordField.getString();

                states[STATE_CURRENT_SCREEN] = SCREEN_CREATING_ACCOUNT;
                states[STATE_OPERATION] = OPERATION_CREATE_ACCOUNT;

                texts[TEXT_HIGH_SCORE_PLAYER] = nameField.getString();

                texts[TEXT_MESSAGE] = GameView.readString(172);

                loginForm = null;
                GameView.setFullScreen(true);
                threadPending = true;
            }
        }
    }

    public final void pointerEvent(int x, int y, int action)
    {
        if (currentScreen != null)
        {
            currentScreen.pointerDragged(x, y, action);
        }
    }

    /** Inserts a score into a table and returns its rank from 1, or -1 when it does not qualify. */
    private int insertScore(int difficulty, int[] value)
    {
        // index starts one past the last rank and drops by one for each row the new score beats.
        int index = MAX_NUMBER_OF_SCORES + 1;
        int[] tempScores = new int[1];
        for (int i = 0; i < value.length; i++)
        {
            tempScores[i] = value[i];
        }

        // A score equal to the fifth does not qualify. A new score equal to a higher one is placed
        // below it.
        if (tempScores[0] <= scores[difficulty][MAX_NUMBER_OF_SCORES - 1][0])
        {
            return -1;
        }
        else
        {
            // Example: rows 50, 40, 30, 20, 10 and a new 35. The rows 10, 20 and 30 are beaten and
            // shifted down while index falls from 6 to 3. 40 is not beaten, so 35 goes into row 2
            // and rank 3 is returned, and the old 10 lands in the unsaved extra row.
            for (int i = MAX_NUMBER_OF_SCORES - 1; i >= 0; i--)
            {
                if (tempScores[0] > scores[difficulty][i][0])
                {
                    // Rows move by reference, not by copy. The row moved from is overwritten in
                    // the next step or by the new score, so no two rows share an array afterwards.
                    scores[difficulty][i + 1] = scores[difficulty][i];
                    index--;

                    if (i == 0)
                    {
                        scores[difficulty][i] = tempScores;
                        break;
                    }
                }
                else if (tempScores[0] <= scores[difficulty][i][0])
                {
                    scores[difficulty][i + 1] = tempScores;
                    break;
                }
            }

            // Saved only when the score entered the table.
            save();

            return index;
        }
    }

    /**
     * Builds "rank. score " for row i, counted from 1. It reads the table given by
     * states[STATE_SELECTED_CHOICE_INDEX] and formats the value with the game's formatInt.
     */
    private static String formatScoreLine(int difficulty, int i)
    {
        String value = i + ". ";
        for (int j = 0; j < 1; j++)
        {
            value += GameMidlet.getInstance().formatInt(scores[states[STATE_SELECTED_CHOICE_INDEX]][i - 1][0]);
            if (i != 0)
            {
                value += " ";
            }
        }

        return value;
    }

    /**
     * Writes the whole record each time. Offline it writes the ints of the five kept rows, table
     * by row by column. Online it first writes the report count, pending count, pending score,
     * player name and session, then the same ints. load reads the same order, so the two must
     * change together.
     */
    private static void save()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            if (offlineMode)
            {
                for (int i = 0; i < states[STATE_NUMBER_OF_TABLES]; i++)
                {
                    for (int j = 0; j < MAX_NUMBER_OF_SCORES; j++)
                    {
                        for (int k = 0; k < states[STATE_NUMBER_OF_SCORES]; k++)
                        {
                            dos.writeInt(scores[i][j][k]);
                        }
                    }
                }
            }
            else
            {
                dos.writeInt(states[STATE_REPORT_COUNT]);
                dos.writeInt(states[STATE_PENDING_COUNT]);
                dos.writeInt(states[STATE_PENDING_SCORE]);

                dos.writeUTF(texts[TEXT_HIGH_SCORE_PLAYER]);
                dos.writeUTF(texts[TEXT_SESSION]);

                for (int i = 0; i < states[STATE_NUMBER_OF_TABLES]; i++)
                {
                    for (int j = 0; j < MAX_NUMBER_OF_SCORES; j++)
                    {
                        for (int k = 0; k < states[STATE_NUMBER_OF_SCORES]; k++)
                        {
                            dos.writeInt(scores[i][j][k]);
                        }
                    }
                }
            }

            // The bytes are stored through GameView under recordStoreName. Exceptions are
            // swallowed, so a failure before this call leaves the stored record untouched.
            GameView.saveRecordWithFlag(recordStoreName, bos.toByteArray(), 0);

            dos.close();
            bos.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads back save's layout for the current mode. A missing record or short data ends in the
     * swallowed exception, and the values not yet read stay as they were.
     */
    private static void load()
    {
        try
        {
            byte[] r = GameView.readRecord(recordStoreName);
            ByteArrayInputStream bis = new ByteArrayInputStream(r);
            DataInputStream dis = new DataInputStream(bis);
            if (offlineMode)
            {
                for (int i = 0; i < states[STATE_NUMBER_OF_TABLES]; i++)
                {
                    for (int j = 0; j < MAX_NUMBER_OF_SCORES; j++)
                    {
                        for (int k = 0; k < states[STATE_NUMBER_OF_SCORES]; k++)
                        {
                            scores[i][j][k] = dis.readInt();
                        }
                    }
                }
            }
            else
            {
                states[STATE_REPORT_COUNT] = dis.readInt();
                states[STATE_PENDING_COUNT] = dis.readInt();
                states[STATE_PENDING_SCORE] = dis.readInt();
                texts[TEXT_HIGH_SCORE_PLAYER] = dis.readUTF();
                texts[TEXT_SESSION] = dis.readUTF();

                for (int i = 0; i < states[STATE_NUMBER_OF_TABLES]; i++)
                {
                    for (int j = 0; j < MAX_NUMBER_OF_SCORES; j++)
                    {
                        for (int k = 0; k < states[STATE_NUMBER_OF_SCORES]; k++)
                        {
                            scores[i][j][k] = dis.readInt();
                        }
                    }
                }
            }

            dis.close();
            bis.close();
        }
        catch (Exception e)
        {
        }
    }

    private void createOnlineScreens()
    {
        screens = null;

        String[][] s = GameMidlet.getInstance().getLabels();

        // the local tables followed by two online-only entries
        choices = new String[states[STATE_NUMBER_OF_TABLES] + 2][1];

        for (int i = states[STATE_NUMBER_OF_TABLES] - 1; i >= 0; i--)
        {
            choices[i] = s[i];
        }

        // The entry at the table-count index shows the stats in buildScoreText's second branch;
        // the last entry opens the player summary.
        choices[states[STATE_NUMBER_OF_TABLES]] = new String[] {
            GameView.readString(178), GameView.readString(177) };
        choices[states[STATE_NUMBER_OF_TABLES] + 1] = new String[] {
            GameView.readString(169), "" };

        // One loader per screen constant from 0 to 16, so screens and backTargets can be indexed
        // by any SCREEN_ value.
        screens = new LoadingScreen[17];
        backTargets = new int[17];
        for (int i = 16; i >= 0; i--)
        {
            screens[i] = GameMidlet.getInstance().createLoader();
        }

        // SCREEN_MAIN
        screens[SCREEN_MAIN].configure(0, 4, 0);

        screens[SCREEN_MAIN].addLine(GameView.readString(146), null, 1);

        // With one table the tables list is skipped, and the main item opens the score screen
        // directly.
        if (states[STATE_NUMBER_OF_TABLES] > 1)
        {
            screens[SCREEN_MAIN].addItem(0, 0, GameView.readString(147), null, SCREEN_TABLES);
        }
        else
        {
            screens[SCREEN_MAIN].addItem(0, 0, GameView.readString(147), null, SCREEN_SHOW_SCORE);
        }

        screens[SCREEN_MAIN].addItem(1, 0, GameView.readString(148), null, SCREEN_INFO);

        // Item slot 2 is left for update, which fills or hides the my-score entry depending on the
        // session.
        screens[SCREEN_MAIN].addItem(3, 0, GameView.readString(151), null, SCREEN_HIGHSCORES);

        // Command ids given to setCommand come back as value[1] of a command event in
        // handleOnlineEvent; command 5 is back, resolved through backTargets.
        screens[SCREEN_MAIN].setCommand(0, 0);
        screens[SCREEN_MAIN].setCommand(5, 1);
        backTargets[SCREEN_MAIN] = -7;

        if (states[STATE_NUMBER_OF_TABLES] > 1)
        {
            // SCREEN_TABLES
            screens[SCREEN_TABLES].configure(0, states[STATE_NUMBER_OF_TABLES], 0);

            screens[SCREEN_TABLES].addLine(GameView.readString(147), null, 1);

            for (int i = 0; i < states[STATE_NUMBER_OF_TABLES]; i++)
            {
                screens[SCREEN_TABLES].addItem(i, 0, choices[i][0], null, i);
            }

            screens[SCREEN_TABLES].setCommand(0, 0);
            screens[SCREEN_TABLES].setCommand(5, 1);
            backTargets[SCREEN_TABLES] = 0;
        }

        // SCREEN_TABLES_PLUS
        screens[SCREEN_TABLES_PLUS].configure(0, states[STATE_NUMBER_OF_TABLES] + 2, 0);

        screens[SCREEN_TABLES_PLUS].addLine(GameView.readString(146), null, 1);

        for (int i = 0; i < states[STATE_NUMBER_OF_TABLES] + 2; i++)
        {
            screens[SCREEN_TABLES_PLUS].addItem(i, 0, choices[i][0], null, i);
        }

        screens[SCREEN_TABLES_PLUS].setCommand(0, 0);
        screens[SCREEN_TABLES_PLUS].setCommand(5, 1);
        backTargets[SCREEN_TABLES_PLUS] = 0;

        // SCREEN_MY_SCORE
        screens[SCREEN_MY_SCORE].configure(1, 1, 0);

        screens[SCREEN_MY_SCORE].addLine(GameView.readString(149), null, 1);

        screens[SCREEN_MY_SCORE].addItem(0, 1, GameView.readString(150), null, -1);

        screens[SCREEN_MY_SCORE].setCommand(2, 0);
        screens[SCREEN_MY_SCORE].setCommand(7, 1);
        backTargets[SCREEN_MY_SCORE] = 0;

        // SCREEN_HIGHSCORES
        screens[SCREEN_HIGHSCORES].configure(1, 1, 0);
        screens[SCREEN_HIGHSCORES].addLine(GameView.readString(151), null, 1);

        screens[SCREEN_HIGHSCORES].addItem(0, 1, GameView.readString(152), null, -1);

        screens[SCREEN_HIGHSCORES].setCommand(5, 1);
        backTargets[SCREEN_HIGHSCORES] = 0;

        // SCREEN_INFO
        screens[SCREEN_INFO].configure(1, 1, 0);
        screens[SCREEN_INFO].addLine(GameView.readString(153), null, 1);

        screens[SCREEN_INFO].addItem(0, 1, GameView.readString(154), null, -1);

        screens[SCREEN_INFO].setCommand(1, 0);
        screens[SCREEN_INFO].setCommand(5, 1);
        backTargets[SCREEN_INFO] = 0;

        // SCREEN_ACCOUNT
        screens[SCREEN_ACCOUNT].configure(0, 2, 0);
        screens[SCREEN_ACCOUNT].addLine(GameView.readString(146), null, 1);

        screens[SCREEN_ACCOUNT].addItem(0, 0, GameView.readString(156), null, SCREEN_CREATE_ACCOUNT_INFO);
        screens[SCREEN_ACCOUNT].addItem(1, 0, GameView.readString(163), null, SCREEN_LOGIN_INFO);

        screens[SCREEN_ACCOUNT].setCommand(0, 0);
        screens[SCREEN_ACCOUNT].setCommand(5, 1);
        backTargets[SCREEN_ACCOUNT] = 0;

        // SCREEN_CREATE_ACCOUNT_INFO
        screens[SCREEN_CREATE_ACCOUNT_INFO].configure(1, 1, 0);
        screens[SCREEN_CREATE_ACCOUNT_INFO].addLine(GameView.readString(156), null, 1);

        screens[SCREEN_CREATE_ACCOUNT_INFO].addItem(0, 1, GameView.readString(155), null, -1);

        screens[SCREEN_CREATE_ACCOUNT_INFO].setCommand(1, 0);
        screens[SCREEN_CREATE_ACCOUNT_INFO].setCommand(5, 1);
        // For the info screens, backTargets holds the next step for command 1, while command 5
        // there returns to SCREEN_ACCOUNT in handleOnlineEvent.
        backTargets[SCREEN_CREATE_ACCOUNT_INFO] = SCREEN_CREATE_ACCOUNT;

        // SCREEN_CREATE_ACCOUNT
        screens[SCREEN_CREATE_ACCOUNT].configure(0, 3, 0);
        screens[SCREEN_CREATE_ACCOUNT].addLine(GameView.readString(156), null, 1);

        screens[SCREEN_CREATE_ACCOUNT].setTextField(0, 0, "", GameView.readString(157), null, 12, -1);

        String t;

        // the phone number field starts with the configured number, if any
        if ((t = GameView.getString(8)) == null || t.equals("")) t = "";
        screens[SCREEN_CREATE_ACCOUNT].setTextField(1, 2, t, GameView.readString(158), null, 20, -1);

        // Item target 9 is the value handleOnlineEvent checks before submitting this screen's
        // fields.
        screens[SCREEN_CREATE_ACCOUNT].addItem(2, 0, GameView.readString(156), null, 9);

        screens[SCREEN_CREATE_ACCOUNT].setCommand(1, 0);
        screens[SCREEN_CREATE_ACCOUNT].setCommand(5, 1);
        backTargets[SCREEN_CREATE_ACCOUNT] = SCREEN_ACCOUNT;

        // SCREEN_CREATING_ACCOUNT
        screens[SCREEN_CREATING_ACCOUNT].configure(1, 1, 0);
        screens[SCREEN_CREATING_ACCOUNT].addLine(GameView.readString(168), null, 1);

        screens[SCREEN_CREATING_ACCOUNT].addItem(0, 1, GameView.readString(160), null, -1);

        // Command 11 is cancel, handled under the lock in handleOnlineEvent.
        screens[SCREEN_CREATING_ACCOUNT].setCommand(11, 1);
        backTargets[SCREEN_CREATING_ACCOUNT] = SCREEN_ACCOUNT_CREATED;

        // SCREEN_LOGIN_INFO
        screens[SCREEN_LOGIN_INFO].configure(1, 1, 0);
        screens[SCREEN_LOGIN_INFO].addLine(GameView.readString(163), null, 1);

        screens[SCREEN_LOGIN_INFO].addItem(0, 1, GameView.readString(164), null, -1);

        screens[SCREEN_LOGIN_INFO].setCommand(1, 0);
        screens[SCREEN_LOGIN_INFO].setCommand(5, 1);
        backTargets[SCREEN_LOGIN_INFO] = SCREEN_LOGIN;

        // SCREEN_LOGIN
        screens[SCREEN_LOGIN].configure(0, 3, 0);
        screens[SCREEN_LOGIN].addLine(GameView.readString(163), null, 1);

        screens[SCREEN_LOGIN].setTextField(0, 0, "", GameView.readString(157), null, 12, -1);
        screens[SCREEN_LOGIN].setTextField(1, 3, "", GameView.readString(159), null, 4, -1);

        // Item target 12 submits the login fields in the same way.
        screens[SCREEN_LOGIN].addItem(2, 0, GameView.readString(163), null, 12);

        screens[SCREEN_LOGIN].setCommand(1, 0);
        screens[SCREEN_LOGIN].setCommand(5, 1);
        backTargets[SCREEN_LOGIN] = SCREEN_ACCOUNT;

        // SCREEN_PROGRESS
        screens[SCREEN_PROGRESS].configure(1, 1, 0);
        screens[SCREEN_PROGRESS].addLine(GameView.readString(168), null, 1);

        screens[SCREEN_PROGRESS].addItem(0, 1, GameView.readString(165), null, -1);

        screens[SCREEN_PROGRESS].setCommand(11, 1);
        backTargets[SCREEN_PROGRESS] = SCREEN_TABLES_PLUS;

        // SCREEN_ACCOUNT_CREATED
        screens[SCREEN_ACCOUNT_CREATED].configure(1, 1, 0);
        screens[SCREEN_ACCOUNT_CREATED].addLine(GameView.readString(161), null, 1);

        screens[SCREEN_ACCOUNT_CREATED].setCommand(1, 0);
        backTargets[SCREEN_ACCOUNT_CREATED] = SCREEN_MAIN;

        // SCREEN_SHOW_SCORE
        screens[SCREEN_SHOW_SCORE].configure(1, 1, 0);
        // Command 12 pages to the next table, and is offered only when there is more than one
        // table.
        if (states[STATE_NUMBER_OF_TABLES] > 1)
        {
            screens[SCREEN_SHOW_SCORE].setCommand(12, 0);
        }

        screens[SCREEN_SHOW_SCORE].setCommand(5, 1);
        if (states[STATE_NUMBER_OF_TABLES] > 1)
        {
            backTargets[SCREEN_SHOW_SCORE] = SCREEN_TABLES;
        }
        else
        {
            backTargets[SCREEN_SHOW_SCORE] = SCREEN_MAIN;
        }

        // SCREEN_SHOW_PLUS_SCORE
        screens[SCREEN_SHOW_PLUS_SCORE].configure(1, 1, 0);
        screens[SCREEN_SHOW_PLUS_SCORE].setCommand(12, 0);

        screens[SCREEN_SHOW_PLUS_SCORE].setCommand(5, 1);
        backTargets[SCREEN_SHOW_PLUS_SCORE] = SCREEN_TABLES_PLUS;

        // SCREEN_MESSAGE
        screens[SCREEN_MESSAGE].configure(1, 1, 0);
        screens[SCREEN_MESSAGE].setCommand(5, 1);
        backTargets[SCREEN_MESSAGE] = SCREEN_MAIN;

        // SCREEN_TABLES is skipped in the single-table case, where it was never configured.
        // Screens filled later are laid out again in update.
        for (int i = 16; i >= 0; i--)
        {
            if (i != 1 || states[STATE_NUMBER_OF_TABLES] > 1)
            {
                screens[i].layout(GameView.getViewWidth(), GameView.getViewHeight());
            }
        }
    }

    /**
     * value[0] 0 is a command, with value[1] its id from setCommand; value[0] 1 is an item choice,
     * with value[1] the target given to addItem. Returns 1 only when back leaves the score
     * screens.
     */
    private int handleOnlineEvent(int[] value)
    {
        int r = 0;

        if (value[0] == 0)
        {
            if (value[1] == 1)
            {
                // Command 1 on SCREEN_INFO opens the account menu.
                if (states[STATE_CURRENT_SCREEN] == SCREEN_INFO)
                {
                    states[STATE_CURRENT_SCREEN] = SCREEN_ACCOUNT;
                }
                else if (states[STATE_CURRENT_SCREEN] == SCREEN_LOGIN_INFO || states[STATE_CURRENT_SCREEN] == SCREEN_CREATE_ACCOUNT_INFO || states[STATE_CURRENT_SCREEN] == SCREEN_ACCOUNT_CREATED)
                {
                    states[STATE_CURRENT_SCREEN] = backTargets[states[STATE_CURRENT_SCREEN]];
                    if (states[STATE_CURRENT_SCREEN] == SCREEN_PROGRESS)
                    {
                        texts[TEXT_MESSAGE] = GameView.readString(172);
                        states[STATE_OPERATION] = OPERATION_LOGIN;
                        threadPending = true;
                    }
                }
            }
            else if (value[1] == 5)
            {
                // On the two info screens back returns to the account menu; elsewhere backTargets
                // decides. A target of -7 drops all screens, so the next entry rebuilds them.
                if (states[STATE_CURRENT_SCREEN] != SCREEN_LOGIN_INFO && states[STATE_CURRENT_SCREEN] != SCREEN_CREATE_ACCOUNT_INFO)
                {
                    states[STATE_CURRENT_SCREEN] = backTargets[states[STATE_CURRENT_SCREEN]];
                    if (states[STATE_CURRENT_SCREEN] == -7)
                    {
                        r = 1;
                        currentScreen = null;
                        screens = null;
                    }
                }
                else
                {
                    states[STATE_CURRENT_SCREEN] = SCREEN_ACCOUNT;
                }
            }
            else if (value[1] == 2)
            {
                // log out
                if (states[STATE_CURRENT_SCREEN] == SCREEN_MY_SCORE)
                {
                    states[STATE_CURRENT_SCREEN] = SCREEN_MAIN;
                    texts[TEXT_SESSION] = "";
                    // The report count is reset and saved, while the pending score is kept for the
                    // next login.
                    states[STATE_REPORT_COUNT] = 0;
                    save();
                }
            }
            else if (value[1] == 7)
            {
                if (states[STATE_CURRENT_SCREEN] == SCREEN_MY_SCORE)
                {
                    states[STATE_CURRENT_SCREEN] = SCREEN_MAIN;
                }
            }
            else if (value[1] == 11)
            {
                if (states[STATE_CURRENT_SCREEN] == SCREEN_PROGRESS || states[STATE_CURRENT_SCREEN] == SCREEN_CREATING_ACCOUNT)
                {
                    // The worker checks this flag under the same lock before applying any
                    // response, so a cancelled reply changes no state. The cancel ends the chain
                    // here, as a later action may already have set its own operation when the
                    // reply comes.
                    synchronized (this)
                    {
                        cancelled = true;
                        states[STATE_OPERATION] = OPERATION_NONE;
                        states[STATE_CURRENT_SCREEN] = SCREEN_MAIN;
                    }
                }
            }
            else if (value[1] == 12)
            {
                if (states[STATE_CURRENT_SCREEN] == SCREEN_SHOW_PLUS_SCORE)
                {
                    states[STATE_SELECTED_CHOICE_INDEX] = (states[STATE_SELECTED_CHOICE_INDEX] + 1) % (states[STATE_NUMBER_OF_TABLES] + 2);
                    refreshPending = true;
                }
                else if (states[STATE_CURRENT_SCREEN] == SCREEN_SHOW_SCORE)
                {
                    states[STATE_SELECTED_CHOICE_INDEX] = (states[STATE_SELECTED_CHOICE_INDEX] + 1) % states[STATE_NUMBER_OF_TABLES];
                    refreshPending = true;
                }
            }
        }
        else if (value[0] == 1)
        {
            // Canvas version of the login submit: the fields are read from the screen instead of
            // the native form, with the same result.
            if (states[STATE_CURRENT_SCREEN] == SCREEN_LOGIN)
            {
                if (value[1] == 12)
                {
                    texts[TEXT_HIGH_SCORE_PLAYER] = screens[SCREEN_LOGIN].getFieldText(0);
                    texts[4] = screens[SCREEN_LOGIN].getFieldText(1);
                    states[STATE_CURRENT_SCREEN] = SCREEN_PROGRESS;
                    texts[TEXT_MESSAGE] = GameView.readString(172);
                    states[STATE_OPERATION] = OPERATION_LOGIN;
                    threadPending = true;
                }
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_CREATE_ACCOUNT)
            {
                if (value[1] == 9)
                {
                    texts[TEXT_HIGH_SCORE_PLAYER] = screens[SCREEN_CREATE_ACCOUNT].getFieldText(0);
                    texts[2] = screens[SCREEN_CREATE_ACCOUNT].getFieldText(1);
                    states[STATE_CURRENT_SCREEN] = SCREEN_CREATING_ACCOUNT;
                    texts[TEXT_MESSAGE] = GameView.readString(172);
                    states[STATE_OPERATION] = OPERATION_CREATE_ACCOUNT;
                    threadPending = true;
                }
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_MAIN)
            {
                // Choosing from the main list resets the selection to the first table.
                states[STATE_SELECTED_CHOICE_INDEX] = 0;
                // With a session, the SCREEN_INFO item starts the report chain instead of showing
                // the info text.
                if (value[1] == SCREEN_INFO && !texts[TEXT_SESSION].equals(""))
                {
                    states[STATE_CURRENT_SCREEN] = SCREEN_PROGRESS;
                    texts[TEXT_MESSAGE] = GameView.readString(172);
                    states[STATE_OPERATION] = OPERATION_REPORT_STATS;
                    threadPending = true;
                }
                else
                {
                    states[STATE_CURRENT_SCREEN] = value[1];
                }
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_TABLES)
            {
                // The item target is the table index, set by the loops in createOnlineScreens.
                states[STATE_SELECTED_CHOICE_INDEX] = value[1];
                states[STATE_CURRENT_SCREEN] = SCREEN_SHOW_SCORE;
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_TABLES_PLUS)
            {
                states[STATE_SELECTED_CHOICE_INDEX] = value[1];
                states[STATE_CURRENT_SCREEN] = SCREEN_SHOW_PLUS_SCORE;
            }
            else if (states[STATE_CURRENT_SCREEN] == SCREEN_ACCOUNT)
            {
                states[STATE_CURRENT_SCREEN] = value[1];
            }
        }

        return r;
    }

    /**
     * Text for the two score screens. The plain screen lists the local rows and the pending score.
     * The plus screen branches on the selected choice: a local table, the extra entry at the
     * table-count index, or the player summary beyond it.
     */
    private static String buildScoreText()
    {
        StringBuffer sb = new StringBuffer("");

        if (states[STATE_CURRENT_SCREEN] == SCREEN_SHOW_SCORE)
        {
            for (int index = 0; index < MAX_NUMBER_OF_SCORES; index++)
            {
                // With one column and a best score of 120, row 1 reads "1.  " followed by
                // formatInt(120), then the separator.
                sb.append(index + 1);
                sb.append(". ");
                for (int j = 0; j < states[STATE_NUMBER_OF_SCORES]; j++)
                {
                    sb.append(" ");
                    sb.append(GameMidlet.getInstance().formatInt(scores[states[STATE_SELECTED_CHOICE_INDEX]][index][j]));
                    if (j < states[STATE_NUMBER_OF_SCORES] - 1)
                    {
                        sb.append(" ");
                    }
                }

                sb.append("\\n");
            }

            // A blank line, then the label and the score still waiting to be reported.
            sb.append("\\n");
            sb.append(GameView.readString(170));
            sb.append(": ");
            sb.append(states[STATE_PENDING_SCORE]);
        }
        else
        {
            if (states[STATE_SELECTED_CHOICE_INDEX] < states[STATE_NUMBER_OF_TABLES])
            {
                // Prints statLayout[..][0] rows. Each row shows its first field, a dot, its second
                // field and a colon, then the remaining fields from index 2 up to the field count.
                for (int index = 0; index < statLayout[states[STATE_SELECTED_CHOICE_INDEX]][0]; index++)
                {
                    sb.append(statRecords[states[STATE_SELECTED_CHOICE_INDEX]][index][0]);
                    sb.append(". ");
                    sb.append(statRecords[states[STATE_SELECTED_CHOICE_INDEX]][index][1]);
                    sb.append(": ");
                    for (int j = 2; j < statLayout[states[STATE_SELECTED_CHOICE_INDEX]][1]; j++)
                    {
                        try
                        {
                            // Fields that parse as integers are formatted by the game; any other
                            // text is appended unchanged.
                            sb.append(GameMidlet.getInstance().formatInt(Integer.parseInt(statRecords[states[STATE_SELECTED_CHOICE_INDEX]][index][j])));
                        }
                        catch (NumberFormatException nfe)
                        {
                            sb.append(statRecords[states[STATE_SELECTED_CHOICE_INDEX]][index][j]);
                        }
                    }
                    sb.append("\\n");
                }

                sb.append("\\n");
                // The template gets slot 2 of the layout, or a dash when it is -1, and slot 3.
                sb.append(GameView.formatTemplate(GameView.readString(171), new String[] {
                    statLayout[states[STATE_SELECTED_CHOICE_INDEX]][2] == -1 ? "-" : "" + statLayout[states[STATE_SELECTED_CHOICE_INDEX]][2],
                    "" + statLayout[states[STATE_SELECTED_CHOICE_INDEX]][3] }));
                sb.append("\\n\\n");
                // texts[0] is the first string of the leader board reply.
                sb.append(texts[0]);
            }
            else if (states[STATE_SELECTED_CHOICE_INDEX] == states[STATE_NUMBER_OF_TABLES])
            {
                // Same as for a local table, but the fields are appended without parsing.
                for (int index = 0; index < statLayout[states[STATE_SELECTED_CHOICE_INDEX]][0]; index++)
                {
                    sb.append(statRecords[states[STATE_SELECTED_CHOICE_INDEX]][index][0]);
                    sb.append(". ");
                    sb.append(statRecords[states[STATE_SELECTED_CHOICE_INDEX]][index][1]);
                    sb.append(": ");
                    for (int j = 2; j < statLayout[states[STATE_SELECTED_CHOICE_INDEX]][1]; j++)
                    {
                        sb.append(statRecords[states[STATE_SELECTED_CHOICE_INDEX]][index][j]);
                    }
                    sb.append("\\n");
                }

                sb.append("\\n");
                sb.append(GameView.formatTemplate(GameView.readString(171), new String[] {
                    statLayout[states[STATE_SELECTED_CHOICE_INDEX]][2] == -1 ? "-" : "" + statLayout[states[STATE_SELECTED_CHOICE_INDEX]][2],
                    "" + statLayout[states[STATE_SELECTED_CHOICE_INDEX]][3] }));
                sb.append("\\n\\n");
                sb.append(texts[0]);
            }
            else
            {
                // Player summary: the name, then states[5] and states[4] as read from the leader
                // board reply, then texts[0].
                sb.append(GameView.readString(180));
                sb.append(": ");
                sb.append(texts[TEXT_HIGH_SCORE_PLAYER]);
                sb.append("\\n\\n");
                sb.append(GameView.readString(2));
                sb.append(" ");
                sb.append(GameView.readString(177));
                sb.append(": ");
                sb.append(states[5]);
                sb.append("\\n");
                sb.append(GameView.readString(179));
                sb.append(": ");
                sb.append(states[4]);
                sb.append("\\n\\n");
                sb.append(texts[0]);
            }
        }

        return sb.toString();
    }

    /**
     * Offline needs only two screens. One is a table list at SCREEN_MAIN when there are several
     * tables; the other is SCREEN_TABLES, which update fills with the selected table's rows.
     */
    private void createOfflineScreens()
    {
        screens = null;

        // choices is the label array itself, so choices[i][0] is the table name.
        choices = GameMidlet.getInstance().getLabels();

        screens = new LoadingScreen[17];
        backTargets = new int[17];

        if (states[STATE_NUMBER_OF_TABLES] != 1)
        {
            // SCREEN_MAIN: list of the tables
            screens[SCREEN_MAIN] = GameMidlet.getInstance().createLoader();

            backTargets[SCREEN_MAIN] = -7;

            screens[SCREEN_MAIN].configure(0, states[STATE_NUMBER_OF_TABLES], 0);

            screens[SCREEN_MAIN].addLine(GameView.readString(173), null, 1);

            for (int i = 0; i < states[STATE_NUMBER_OF_TABLES]; i++)
            {
                screens[SCREEN_MAIN].addItem(i, 0, choices[i][0], null, i);
            }

            screens[SCREEN_MAIN].setCommand(0, 0);
            screens[SCREEN_MAIN].setCommand(5, 1);

            screens[SCREEN_MAIN].layout(GameView.getViewWidth(), GameView.getViewHeight());
        }

        // SCREEN_TABLES: scores of one table
        screens[SCREEN_TABLES] = GameMidlet.getInstance().createLoader();

        screens[SCREEN_TABLES].configure(1, 1, 0);
        screens[SCREEN_TABLES].setCommand(5, 1);
    }

    /**
     * Handles only command 5 and item choices on the table list; the table index comes back as the
     * item target.
     */
    private int handleOfflineEvent(int[] value)
    {
        int r = 0;

        if (value[0] == 0)
        {
            if (value[1] == 5)
            {
                states[STATE_CURRENT_SCREEN] = backTargets[states[STATE_CURRENT_SCREEN]];
                if (states[STATE_CURRENT_SCREEN] == -7)
                {
                    r = 1;
                    currentScreen = null;
                    screens = null;
                }
            }

        }
        else if (value[0] == 1 && states[STATE_CURRENT_SCREEN] == SCREEN_MAIN)
        {
            states[STATE_SELECTED_CHOICE_INDEX] = value[1];
            states[STATE_CURRENT_SCREEN] = SCREEN_TABLES;
        }

        return r;
    }

    /**
     * Worker body: sends one POST per operation and applies the reply, looping while the reply
     * queued another operation. Replies change the states and texts that update reads on the UI
     * thread.
     */
    public final void run()
    {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;
        String url = null;

        // Cleared so that an exception before any server message shows the fallback text.
        texts[TEXT_ERROR_CODE] = null;

        // each successful operation may queue the next one, while this worker is the current one
        while (isCurrentWorker() && states[STATE_OPERATION] != OPERATION_NONE)
        {
            try
            {
                // The base URL comes from GameView.getString(4), followed by the fixed path and
                // the action for the current operation.
                url = GameView.getString(4) + "services/hybrid/" + HybridScoreClient.actionNames[states[STATE_OPERATION]];
                conn = (HttpConnection)Connector.open(url);
                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("Accept-Language", GameView.readString(136));

                // The body is built in memory first so its length can be sent as Content-Length.
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);

                // Every request starts with the same three strings: texts[TEXT_RECORD_STORE_NAME],
                // texts[6] and the MIDlet-Version property.
                dos.writeUTF(texts[TEXT_RECORD_STORE_NAME]);
                dos.writeUTF(texts[6]);
                dos.writeUTF(GameMidlet.getInstance().getAppProperty("MIDlet-Version"));

                switch (states[STATE_OPERATION])
                {
                    // Both account-creation operations send the name, texts[2], the language
                    // string, the locale, texts[5] and texts[13], in this order.
                    case OPERATION_CREATE_ACCOUNT:
                    case OPERATION_CREATE_VALIDATED_ACCOUNT:
                        dos.writeUTF(texts[TEXT_HIGH_SCORE_PLAYER]);
                        dos.writeUTF(texts[2]);
                        dos.writeUTF(GameView.readString(136));
                        dos.writeUTF(texts[7]);
                        dos.writeUTF(texts[5]);
                        dos.writeUTF(texts[13]);

                        break;
                    case OPERATION_LOGIN:
                        dos.writeUTF(texts[TEXT_HIGH_SCORE_PLAYER]);
                        dos.writeUTF(texts[4]);
                        dos.writeUTF(texts[5]);
                        break;
                    // A stats report sends the session, the three counters, and JSON with each
                    // table's best score.
                    case OPERATION_REPORT_STATS:
                        dos.writeUTF(texts[TEXT_SESSION]);
                        dos.writeInt(states[STATE_REPORT_COUNT]);
                        dos.writeInt(states[STATE_PENDING_COUNT]);
                        dos.writeInt(states[STATE_PENDING_SCORE]);
                        dos.writeUTF(buildStatsJson());

                        break;
                    // A leader board request sends the session, two fixed ints and the table range
                    // set in the constructor.
                    case OPERATION_GET_LEADER_BOARD:
                        dos.writeUTF(texts[TEXT_SESSION]);
                        dos.writeInt(5);
                        dos.writeInt(3);
                        dos.writeInt(states[STATE_LEADER_BOARD_FIRST]);
                        dos.writeInt(states[STATE_LEADER_BOARD_LAST]);

                        break;
                    default:
                        break;
                }

                try
                {
                    dos.close();
                }
                catch (IOException e)
                {
                }

                // The length is set before the output stream is opened, because HTTP headers must
                // be sent before the body.
                conn.setRequestProperty("Content-Length", "" + bos.toByteArray().length);
                out = conn.openDataOutputStream();
                out.write(bos.toByteArray());

                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                }

                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                }

                in = conn.openDataInputStream();

                // Responses are applied under the lock, and cancelled is read there, so a reply
                // that arrives after a cancel, or after a later worker has started, is dropped.
                synchronized (this)
                {
                    // The reply is read inside the lock, so a cancel made during the read waits
                    // until this reply has been applied or dropped.
                    if (isCurrentWorker())
                    {
                        states[STATE_ERROR_CODE] = in.readInt();
                        // Error code 0 means success. Each case records its result, then either
                        // ends the chain or queues the next operation for the loop.
                        if (states[STATE_ERROR_CODE] == 0)
                        {
                            switch (states[STATE_OPERATION])
                            {
                                case OPERATION_CREATE_ACCOUNT:
                                    save();
                                    states[15] = 0;
                                    states[STATE_CURRENT_SCREEN] = SCREEN_ACCOUNT_CREATED;
                                    states[STATE_OPERATION] = OPERATION_NONE;
                                    break;
                                case OPERATION_LOGIN:
                                case OPERATION_CREATE_VALIDATED_ACCOUNT:
                                case OPERATION_FIND_ACCOUNT_BY_PHONE_NUMBER:
                                    // A new session sets the report count to 1, and the chain goes
                                    // on with the stats report.
                                    states[STATE_REPORT_COUNT] = 1;
                                    texts[TEXT_SESSION] = in.readUTF();
                                    save();
                                    texts[TEXT_MESSAGE] += " " + GameView.readString(174);
                                    states[STATE_OPERATION] = OPERATION_REPORT_STATS;
                                    break;
                                case OPERATION_REPORT_STATS:
                                    // A successful report clears the pending counters and advances
                                    // the count, saving at once so the cleared values persist.
                                    states[STATE_PENDING_COUNT] = 0;
                                    states[STATE_PENDING_SCORE] = 0;
                                    states[STATE_REPORT_COUNT]++;
                                    save();
                                    texts[TEXT_MESSAGE] += " " + GameView.readString(175);
                                    states[STATE_OPERATION] = OPERATION_GET_LEADER_BOARD;
                                    break;
                                case OPERATION_GET_LEADER_BOARD:
                                    // Reply layout: a string, four ints into states 5, 4, 2 and 3,
                                    // then the table blocks.
                                    texts[0] = in.readUTF();
                                    states[5] = in.readInt();
                                    states[4] = in.readInt();
                                    states[2] = in.readInt();
                                    states[3] = in.readInt();

                                    statRecords = new String[states[STATE_NUMBER_OF_TABLES] + 1][8][states[STATE_NUMBER_OF_SCORES] + 2];

                                    // one block per table while the server sends true
                                    for (int i = 0; in.readBoolean(); i++)
                                    {
                                        // Within a block, the field count follows the row count,
                                        // and slot 3 is read before slot 2.
                                        statLayout[i][0] = in.readInt();
                                        statLayout[i][1] = in.readInt();
                                        statLayout[i][3] = in.readInt();
                                        statLayout[i][2] = in.readInt();

                                        for (int j = 0; j < statLayout[i][0]; j++)
                                        {
                                            for (int k = 0; k < statLayout[i][1]; k++)
                                            {
                                                statRecords[i][j][k] = in.readUTF();
                                            }
                                        }
                                    }

                                    save();
                                    texts[TEXT_MESSAGE] += " " + GameView.readString(176);
                                    // The chain ends on the extended table list.
                                    states[STATE_CURRENT_SCREEN] = SCREEN_TABLES_PLUS;
                                    states[STATE_OPERATION] = OPERATION_NONE;
                                    break;
                                default:
                                    states[STATE_OPERATION] = OPERATION_NONE;
                                    break;
                            }
                        }
                        else
                        {
                            // A non-zero code is followed by the message text, which is shown on
                            // SCREEN_MESSAGE.
                            texts[TEXT_ERROR_CODE] = in.readUTF();

                            states[STATE_CURRENT_SCREEN] = SCREEN_MESSAGE;
                            texts[TEXT_MESSAGE] = texts[TEXT_ERROR_CODE];
                            if (texts[TEXT_MESSAGE] == null)
                            {
                                texts[TEXT_MESSAGE] = GameView.readString(167);
                            }
                            states[STATE_OPERATION] = OPERATION_NONE;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                synchronized (this)
                {
                    // A cancelled or replaced worker leaves the screens and the operation to the
                    // current one.
                    if (isCurrentWorker())
                    {
                        // When the last error code read is 100 or 200, the stored session and
                        // texts[4] are cleared and saved. Any exception then ends on
                        // SCREEN_MESSAGE with the server text, or with the fallback when none was
                        // read.
                        if (states[STATE_ERROR_CODE] == 100 || states[STATE_ERROR_CODE] == 200)
                        {
                            texts[TEXT_SESSION] = "";
                            texts[4] = "";

                            save();
                        }

                        states[STATE_CURRENT_SCREEN] = SCREEN_MESSAGE;
                        texts[TEXT_MESSAGE] = texts[TEXT_ERROR_CODE];
                        if (texts[TEXT_MESSAGE] == null)
                        {
                            texts[TEXT_MESSAGE] = GameView.readString(167);
                        }

                        states[STATE_OPERATION] = OPERATION_NONE;
                    }
                }
            }

            // in and conn are closed after every iteration, whatever happened. Close failures are
            // ignored, including the exception raised when a stream was never opened.
            try
            {
                in.close();
            }
            catch (Exception e)
            {
            }
            in = null;
            try
            {
                conn.close();
            }
            catch (Exception e)
            {
            }

            // Asks update to rebuild the shown screen with the new texts.
            refreshPending = true;
        }

        // Clears worker only if no newer worker has replaced it.
        synchronized (this)
        {
            if (worker == Thread.currentThread())
            {
                worker = null;
            }
        }
        System.gc();
    }

    /** True while the running thread is the latest worker and its call has not been cancelled. */
    private static boolean isCurrentWorker()
    {
        return !cancelled && worker == Thread.currentThread();
    }

    /** JSON with the best score of every table that has one. */
    private static String buildStatsJson()
    {
        boolean sep = false;
        StringBuffer sb = new StringBuffer("{");

        for (int i = 0; i < states[STATE_NUMBER_OF_TABLES]; i++)
        {
            // Tables whose best score is 0 are left out. With best scores 120, 0 and 45 and one
            // column, the result is
            // {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[120]}]},"T-2":{"key":"T-2-C-0","order":"d","table":[{"T-2-C-0":[45]}]}},
            // and it is {} when no table has a score.
            if (scores[i][0][0] != 0)
            {
                // sep puts a comma before every entry after the first.
                if (sep)
                {
                    sb.append(",");
                }
                sb.append("\"T-" + i + "\":{\"key\":\"T-" + i + "-C-0\",\"order\":\"d\",\"table\":[");
                for (int j = 0; j < states[STATE_NUMBER_OF_SCORES]; j++)
                {
                    if (j > 0)
                    {
                        sb.append(",");
                    }
                    sb.append("{\"T-" + i + "-C-" + j + "\":[" + scores[i][0][j] + "]}");
                }

                sb.append("]}");

                sep = true;
            }
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Title string for the score screens, chosen by mode.
     */
    public final String getTitle()
    {
        if (offlineMode)
        {
            return GameView.readString(173);
        }
        else
        {
            return GameView.readString(146);
        }
    }
}
