/*
 * Gates play behind a trial that is active only when config string 10 exists. It counts launches
 * in a one-byte record and can cap timed play. The constructor updates the stored launch count and
 * picks the starting state. update lazily builds three screens indexed by state and turns their
 * results into return codes, while tick counts timed play and handleKey switches state. paint and
 * pointer events reach only the screen that update last activated, so update must run before they
 * have any effect.
 */
import javax.microedition.lcdui.Graphics;

public final class TrialController implements Runnable {
    /**
     * Index into menus: 0 is the starting screen, 1 is set once runs or time are used up, and 2 is
     * set by key 4 in handleKey.
     */
    private int state;

    private LoadingScreen currentMenu;
    private LoadingScreen[] menus;

    private String trialKey;
    /**
     * Milliseconds of timed play, added to only in tick and never reset in this class.
     */
    private int elapsed;
    private int timeLimit;

    private boolean timing;
    private int runCount;
    private int maxRuns;
    /**
     * False when string 10 is missing; every public method then does nothing, and update returns
     * 2.
     */
    private boolean enabled;

    public TrialController() {
        state = 0;
        trialKey = GameView.getString(10);
        enabled = (trialKey != null);

        String timeStr = GameView.getString(11);
        if (timeStr != null) {
            // Seconds become milliseconds, so "90" gives 90000; a non-numeric string throws
            // NumberFormatException out of the constructor.
            timeLimit = 1000 * Integer.parseInt(timeStr);
        }

        String limitStr = GameView.getString(12);
        if (limitStr != null) {
            maxRuns = Integer.parseInt(limitStr);
            // A limit of 0 turns counting off, so the record is not touched and state stays 0.
            if (maxRuns != 0) {
                byte[] rec = GameView.readRecord("pc");
                if (rec != null) {
                    runCount = rec[0];
                } else {
                    // On the first launch there is no record, so runCount stays 0 and becomes 1
                    // below.
                    rec = new byte[1];
                }
                runCount++;
                rec[0] = (byte)runCount;
                // The count is saved before the check, so every construction uses up a run, even
                // one already over the limit.
                GameView.saveRecordWithFlag("pc", rec, 1);
                // With maxRuns 3, the fourth launch gives runCount 4 and starts on state 1.
                if (runCount > maxRuns) {
                    state = 1;
                }
            }
        }
    }

    public final boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }
        // Key 2 locks records and returns to whichever screen the run count allows; key 4 stops
        // the timer and shows screen 2; true means the key was consumed.
        if (keyCode == 2) {
            GameView.setRecordsLocked(false);
            if (runCount > maxRuns) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        } else if (keyCode == 4) {
            timing = false;
            state = 2;
            return true;
        }
        return false;
    }

    public final int update(int dt) {
        if (!enabled) {
            return 2;
        }
        int command = 0;
        int action = 0;

        if (menus == null) {
            buildMenus();
        }

        // A changed state only activates the new screen on this call, and its update starts on the
        // next call, so that call's dt is not passed on.
        if (currentMenu == null || currentMenu != menus[state]) {
            currentMenu = menus[state];
            currentMenu.activate();
        } else {
            int[] cmd = currentMenu.update(dt);
            if (cmd != null) {
                if (cmd[1] == 1) {
                    timing = true;
                    command = 4;
                } else if (cmd[1] != 24) {
                    if (cmd[1] == 5) {
                        timing = true;
                        command = 4;
                    } else if (cmd[1] == 6) {
                        command = 3;
                        action = 1;
                    }
                }
            }
        }

        // Any command sends state back to 0 and drops the screens, so buildMenus runs again with
        // current counts on the next call.
        if (command != 0) {
            state = 0;
            GameView.resetCommands();
            currentMenu = null;
            menus = null;
        }

        if (action != 0) {
            // Exceptions from destroyApp are swallowed, and command 3 is still returned.
            try {
                GameMidlet.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
        }

        return command;
    }

    public final void paint(Graphics g) {
        if (!enabled) {
            return;
        }
        if (currentMenu != null) {
            currentMenu.paint(g, 0, 0);
        }
    }

    public final void pointerPressed(int x, int y) {
        if (!enabled) {
            return;
        }
        if (currentMenu != null) {
            currentMenu.pointerPressed(x, y);
        }
    }

    public final void pointerDragged(int x, int y, int finger) {
        if (!enabled) {
            return;
        }
        if (currentMenu != null) {
            currentMenu.pointerDragged(x, y, finger);
        }
    }

    public final void run() {
    }

    private void buildMenus() {
        String trialText = GameView.readString(140);
        String endText;

        // Remaining runs include the current one, so maxRuns 5 and runCount 2 give 4; the "\\n"
        // literal is a backslash followed by n, not a newline character.
        if (maxRuns > 0) {
            // append the number of remaining runs
            trialText = trialText + "\\n" + GameView.formatTemplate(GameView.readString(143), new String[]{"" + (maxRuns - runCount + 1)});
            if (runCount > maxRuns) {
                endText = GameView.readString(142);
            } else {
                endText = GameView.readString(141);
            }
        } else {
            endText = GameView.readString(141);
        }

        String fullText = endText + "\\n" + GameView.readString(144);
        String purchaseText = GameView.readString(144);

        // The three screens share a title line and layout and differ only in body text and the
        // command set on them.
        menus = new LoadingScreen[3];

        menus[0] = GameMidlet.getInstance().createLoader();
        menus[0].configure(1, 2, 0);
        menus[0].addLine(GameView.readString(139), null, 1);
        menus[0].addItem(1, 1, trialText, null, 0);
        menus[0].setCommand(1, 0);
        menus[0].layout(GameView.getViewWidth(), GameView.getViewHeight());

        menus[1] = GameMidlet.getInstance().createLoader();
        menus[1].configure(1, 2, 0);
        menus[1].addLine(GameView.readString(139), null, 1);
        menus[1].addItem(1, 1, fullText, null, 0);
        menus[1].setCommand(6, 1);
        menus[1].layout(GameView.getViewWidth(), GameView.getViewHeight());

        menus[2] = GameMidlet.getInstance().createLoader();
        menus[2].configure(1, 2, 0);
        menus[2].addLine(GameView.readString(139), null, 1);
        menus[2].addItem(1, 1, purchaseText, null, 0);

        // Once runs are used up, screen 2 gets the same 6 as screen 1; otherwise it gets 5.
        if (runCount > maxRuns) {
            menus[2].setCommand(6, 1);
        } else {
            menus[2].setCommand(5, 1);
        }

        menus[2].layout(GameView.getViewWidth(), GameView.getViewHeight());
    }

    public final void tick(int dt) {
        // A timeLimit of 0 means no cap. The check is strict, so a 60000 limit fires only once
        // elapsed is 60001 or more; clearing timing makes handleCommand(5) run once.
        if (timing && timeLimit != 0) {
            elapsed += dt;
            if (elapsed > timeLimit) {
                state = 1;
                timing = false;
                GameMidlet.getInstance().handleCommand(5);
            }
        }
    }

    public final String getTitle() {
        if (!enabled) {
            return null;
        }
        return GameView.readString(145);
    }
}
