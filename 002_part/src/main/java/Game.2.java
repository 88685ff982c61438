/*
 * A MIDP canvas whose static fields hold all menu, dialog and loading state, shared by every
 * method. Each tick, handleNavigation or handleMenuInput reads inputMask, moves cursorIndex3 over
 * the code array in activeMenu and passes the chosen code to handleAction. handleAction switches
 * screens through pushState, popState and setState, or through startTransition, which opens a
 * two-choice confirmation drawn by paintDialog. loadStage runs one loading step per call, keyed on
 * state, and paintLoadingScreen shows its progress. loadResource and readResourceHeader read a
 * packed resource file into slot 0 of imageBytes and imageOffsets.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    public static final int MAX_SMILES = ((Game) null).dataTable.length;
    public static int frameCount;
    public static int frameCounter;
    /**
     * Half of the 240 by 320 area that every clip, fill and blit below uses.
     */
    public static int centerX = 120;
    public static int centerY = 160;

    /**
     * Set to -1 to force a full redraw; paintScene redraws the in-game panel only while bit 64 is
     * set and then clears that bit, and paintDialog resets the whole value to 0.
     */
    public static int dirtyFlags;
    /**
     * Any nonzero value makes paintScene, outside the game, redraw the title banner and code list
     * into the back buffer; paintScene then stores 0 so later frames only repaint the bottom bar.
     */
    public static int cursorState;

    // Resources
    public static SpriteSheet[] sprites;
    public static SpriteSheet font;
    public static SpriteSheet overlay;
    public static SpriteSheet cursorSprite;

    public static int frameCounter2;
    public static String versionString = "x.x.x";
    public static int scrollOffset;
    public static int cursorIndex2 = -1;
    public static boolean exitRequested2 = false;

    public static int frameDelta = 0;
    private static long lastTickTime = 0L;

    /**
     * Created at 286 by 418 in loadStage with its clip set to 240 by 320, so only the top-left
     * screen-sized area is drawn into and blitted at 0,0.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image backImage;
    public static Graphics backGraphics2;
    public static Graphics screenGraphics;

    public static int animTick;
    public static int state;
    public static int currentMode;

    /**
     * Each menu array holds action codes, with flag bits above the low 16-bit id. The cursor only
     * travels over indices 1 to length-3, so the first and last two entries are never selected by
     * moving the cursor. 131074 is 0x20000 plus id 2, so navigation skips it while that bit is
     * set.
     */
    public static int[] introSequence = {66, 1, 131074, 83, 3, 64, 20, 4, 5, 66, 59};
    /**
     * After the leading 83, entries 84 to 96 are page codes that handleAction maps to levelIds[id
     * - 84]. Case 83 sets or clears bit 0x20000 on entries 1 to 13 before opening this menu.
     */
    public static int[] keyCodesB = {83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 58, 59};
    public static int[] cursorCodes = {3, 12, 16, 19, 58, 59};
    public static int[] keyCodes = {66, 35, 45, 12, 20, 0, 5, 58, 59};
    /**
     * Reset to 250 on each cursor move and when a code list is loaded in cases 1 and 30.
     */
    public static int messageTimer;
    public static int[] altCodes;
    public static int[] activeMenu;
    public static int cursorIndex3;
    public static int firstVisible;
    public static int hudY;
    public static int codeCount;
    public static int cursorX;
    public static int frameTicks;
    public static boolean inGameFlag;
    public static int lastCodeA;
    public static int cameraX2;
    public static int cameraY3;
    public static int dialogDefaultId;
    public static int dialogSecondId;
    public static long sessionStart;
    public static Image hudImage;
    public static boolean hasStarted;
    private static int bytesRead;

    /**
     * One row per slot. Case 393 treats column 10 as the price taken from totalScore, and the
     * hidden reset in handleNavigation writes counters for every row, so counters needs at least
     * levelTable.length entries.
     */
    public static final int[][] levelTable;

    public static int focusIndex;
    public static int bonusCount;
    public static int cameraY2;
    public static Actor player;
    public static int lastAction;
    public static short[] savedSettings;
    /**
     * Only its length is used here, as the count passed to startRange by case 20.
     */
    public static final int[] levelRowOffsets;

    public static int mainMenuIndex;
    public static int comboMultiplier;
    public static int difficulty;
    public static int bonusCount2;
    public static int cameraOffset;
    public static int currentLevel;
    public static int backgroundColor;
    public static int ammoCount;
    public static int comboCount2;
    public static int comboTimer2;
    public static int animFrame;
    public static int extraCounter;
    public static int boxTop;
    public static int bottomLimit;

    /**
     * Indexed by id - 84 for ids 84 to 96, so it needs at least 13 entries.
     */
    public static final int[] levelIds;

    public static boolean gameActive;
    public static boolean gamePaused;
    public static int selectedPageValue;
    public static int pendingAction;
    public static boolean dialogOpen;
    public static boolean hintShown2;
    public static int currentSlot;

    public static byte[] counters;
    public static int animPhase;
    /**
     * Cases 26 and 30 set it to -1. When it is -1, case 1 and the page ids act at once; otherwise
     * they first ask through startTransition.
     */
    public static byte audioChannel;
    /**
     * Filled in loadStage case 7 with 181 little-endian 16-bit values taken from resource entry 5.
     */
    public static short[] actorX;
    public static boolean isMenuOpen;
    public static int fadeTimer;
    /**
     * Tested in bit groups: 1028 moves the cursor up, 2304 moves it down, and 4227072, 8454144 and
     * 16416 are the three select inputs.
     */
    public static int inputMask;
    public static boolean hasKeyItem;
    public static boolean inputEnabled;
    /**
     * Slot 0 is filled by readResourceHeader: imageOffsets[0][i] is the end offset of entry i
     * inside imageBytes[0], and index 0 stays 0.
     */
    public static byte[][] imageBytes;
    public static short[][] imageOffsets;
    public static String currentResourcePath;
    public static int totalScore;
    public static short bonusLevel2;

    /**
     * Drives a code-list menu. It handles the top-left hit area, cursor movement with skipping and
     * wrap-around, and then at most one of three select inputs.
     */
    private static void handleNavigation() {
        // A touch in the 15 by 15 area at the top-left corner sets every counter to 1, totalScore
        // to 100000 and audioChannel to 0, reloads the current list, forces a redraw and skips all
        // other input for this tick.
        if (inputEnabled && isPointInRect(0, 0, 15, 15)) {
            animFrame = 20;
            cameraOffset = 15;
            totalScore = 100000;
            for (int i = 0; i < levelTable.length; i++) counters[i] = 1;
            audioChannel = 0;
            loadCodeList(activeMenu, cursorIndex3);
            dirtyFlags = -1;
            cursorState = -1;
            animFrame = 20;
            return;
        }

        // Counts 20 down to 1 and then wraps back to 20.
        if (--animFrame <= 0) animFrame = 20;

        if (cursorX > 0) {
            // The loop moves up and skips any entry carrying a bit of 655360, wrapping from index
            // 1 to length-3. For the 11-entry introSequence that range is 1 to 8. The list must
            // hold at least one entry without those bits, or the loop never ends.
            if ((inputMask & 1028) != 0) {
                playSound(13);
                dirtyFlags = -1;
                do {
                    messageTimer = 250;
                    cursorIndex3--;
                    if (cursorIndex3 <= 0) cursorIndex3 = activeMenu.length - 3;
                } while ((activeMenu[cursorIndex3] & 655360) != 0);
                updateScrollWindow();
            } else if ((inputMask & 2304) != 0) {
                playSound(13);
                dirtyFlags = -1;
                do {
                    messageTimer = 250;
                    if (++cursorIndex3 > activeMenu.length - 3) cursorIndex3 = 1;
                } while ((activeMenu[cursorIndex3] & 655360) != 0);
                updateScrollWindow();
            }
        }

        // Code 66 means no action for both the lastCodeA and cameraX2 inputs. The third input
        // fires the highlighted entry only when bit 65536 is clear and the cursor is enabled.
        if ((inputMask & 4227072) != 0) {
            dirtyFlags = -1;
            if (lastCodeA != 66) handleAction(lastCodeA);
        } else if ((inputMask & 8454144) != 0) {
            dirtyFlags = -1;
            if (cameraX2 != 66) {
                playSound(3);
                handleAction(cameraX2);
            }
        } else if ((inputMask & 16416) != 0) {
            dirtyFlags = -1;
            if ((activeMenu[cursorIndex3] & 65536) == 0 && cursorX > 0) {
                handleAction(activeMenu[cursorIndex3]);
                playSound(-1);
                playSound(3);
            }
        }
    }

    /**
     * Bit 65536 disables a code outright; otherwise only the low 16 bits select the case. Cases
     * that end with break fall through to setState(nextState); every other case returns on its
     * own.
     */
    private static void handleAction(int code) {
        if ((code & 65536) != 0) return;

        int id = code & 0xffff;

        // Page ids 84 to 96 store the matching level id. With audioChannel at -1 the level starts
        // at once; otherwise confirmation 32 is shown, whose default answer 33 calls
        // enterLevel(selectedPageValue).
        if (id >= 84 && id <= 96) {
            selectedPageValue = levelIds[id - 84];
            if (audioChannel == -1) {
                enterLevel(levelIds[id - 84]);
                resetStats();
            } else {
                startTransition(32, 34, 33);
            }
            return;
        }

        int nextState;

        switch (id) {
            case 0:
            case 60:
                startTransition(39, 41, 40);
                return;
            case 1:
                if (audioChannel == -1) {
                    pushState();
                    loadCodeList(altCodes, difficulty + 1);
                    messageTimer = 250;
                    nextState = 14;
                } else {
                    startTransition(29, 31, 30);
                    return;
                }
                break;
            case 2:
                pushState();
                // Continues from the level stored in audioChannel with a fresh combo, then enters
                // state 10 on top of the pushed state.
                currentLevel = audioChannel;
                gameActive = true;
                gamePaused = false;
                resetCombo();
                pendingAction = -1;
                setState(10);
                dirtyFlags = -1;
                cursorState = -1;
                return;
            case 3:
                hasStarted = true;
                openMenu(cursorCodes);
                return;
            case 4:
                hasStarted = true;
                startRange(1, 0, 4);
                return;
            case 5:
                hasStarted = true;
                stopAllSounds();
                startTransition(36, 38, 37);
                return;
            case 12:
                // Flips isMenuOpen and plays sound 22 on the cursorCodes menu or 17 elsewhere, or
                // stops all sounds when it turns off. Setting state to 0 makes paintScene redraw
                // the list.
                isMenuOpen = !isMenuOpen;
                if (isMenuOpen) {
                    if (activeMenu == cursorCodes) playSound(22);
                    else playSound(17);
                } else {
                    stopAllSounds();
                }
                state = 0;
                return;
            case 16:
                // Cycles difficulty through 0, 1 and 2, then saves.
                difficulty++;
                if (difficulty > 2) difficulty = 0;
                state = 0;
                syncRecords(true);
                return;
            case 19:
                stopAllSounds();
                startTransition(25, 27, 26);
                return;
            case 20:
                hasStarted = true;
                startRange(0, levelRowOffsets.length, 20);
                return;
            case 22:
                difficulty = 0;
                applyDifficulty();
                return;
            case 23:
                difficulty = 1;
                applyDifficulty();
                return;
            case 24:
                difficulty = 2;
                applyDifficulty();
                return;
            case 26:
                // Clears savedSettings, counters and totalScore, sets cameraOffset to 1 and
                // audioChannel to -1, saves, pops one state and then calls applyLevelState(28,
                // true).
                cameraOffset = 1;
                audioChannel = -1;
                for (int i = 0; i < savedSettings.length; i++) savedSettings[i] = 0;
                totalScore = 0;
                for (int i = 0; i < counters.length; i++) counters[i] = 0;
                syncRecords(true);
                resetInput(10);
                popState();
                applyLevelState(28, true);
                return;
            case 27:
            case 38:
            case 58:
                // Shared way back: the cursorCodes menu saves its settings first, then one state
                // is popped and a full redraw is forced.
                if (activeMenu == cursorCodes) syncRecords(true);
                resetInput(2);
                popState();
                dirtyFlags = -1;
                cursorState = -1;
                return;
            case 30:
                // Performs the same reset as case 26, but then opens the altCodes list at
                // difficulty + 1 and moves to state 14 instead of popping.
                cameraOffset = 1;
                audioChannel = -1;
                for (int i = 0; i < savedSettings.length; i++) savedSettings[i] = 0;
                totalScore = 0;
                for (int i = 0; i < counters.length; i++) counters[i] = 0;
                syncRecords(true);
                loadCodeList(altCodes, difficulty + 1);
                messageTimer = 250;
                nextState = 14;
                break;
            case 31:
            case 34:
            case 41:
            case 48:
                popState();
                dirtyFlags = -1;
                cursorState = -1;
                resetInput(0);
                return;
            case 33:
                enterLevel(selectedPageValue);
                resetStats();
                return;
            case 35:
                resetInput(0);
                popState();
                dirtyFlags = -1;
                cursorState = -1;
                return;
            case 37:
                exitRequested2 = true;
                return;
            case 40:
                // Pops until frameTicks is negative, so popState must lower frameTicks or this
                // loop never ends.
                clearObjects();
                while (frameTicks >= 0) popState();
                return;
            case 43:
                isMenuOpen = true;
                syncRecords(true);
                resetStack();
                nextState = 1;
                break;
            case 44:
                isMenuOpen = false;
                syncRecords(true);
                resetStack();
                nextState = 1;
                break;
            case 45:
                startTransition(46, 48, 47);
                return;
            case 47:
                popState();
                popState();
                bonusLevel2++;
                gameActive = true;
                gamePaused = false;
                resetCombo();
                pendingAction = -1;
                setState(10);
                state = 0;
                dirtyFlags = -1;
                cursorState = -1;
                return;
            case 59:
                // Re-dispatches the highlighted entry, so code 59 acts like pressing select on the
                // current row.
                if (cursorX > 0) handleAction(activeMenu[cursorIndex3]);
                return;
            case 64:
                currentLevel = audioChannel;
                // An audioChannel of -1 starts play from level 5.
                if (currentLevel == -1) currentLevel = 5;
                resetCombo();
                hintShown2 = true;
                stopPlayer();
                nextState = 12;
                break;
            case 83:
                // Enables the first cameraOffset page entries and disables the rest. For example,
                // with cameraOffset 3, entries 1 to 3 lose bit 0x20000 and entries 4 to 13 gain
                // it. The bound length-2 leaves the trailing 58 and 59 untouched.
                for (int i = 1; i < keyCodesB.length - 2; i++) {
                    keyCodesB[i] = i < cameraOffset + 1
                            ? keyCodesB[i] & ~0x20000
                            : keyCodesB[i] | 0x20000;
                }
                openMenu(keyCodesB);
                return;
            case 393:
                // Buys one level of the current slot when totalScore covers column 10. Slots 0 and
                // 5 add 15 to defaultDamage and copy it to deaths, slots 1 and 12 add 10 to
                // aggression, and slots 4 and 6 raise barCount to at least 2 or 3. The dialog
                // always closes, whether or not the purchase happened.
                if (totalScore >= levelTable[currentSlot][10]) {
                    totalScore -= levelTable[currentSlot][10];
                    counters[currentSlot]++;
                    if (currentSlot == 0 || currentSlot == 5) {
                        Actor.defaultDamage += 15;
                        Actor.deaths = Actor.defaultDamage;
                    }
                    if (currentSlot == 1 || currentSlot == 12) Actor.aggression += 10;
                    if (currentSlot == 4 && Actor.barCount < 2) Actor.barCount = 2;
                    if (currentSlot == 6) {
                        // Buying slot 6 also sets slot 4's counter to 2.
                        counters[4] = 2;
                        if (Actor.barCount < 3) Actor.barCount = 3;
                    }
                    saveProgress();
                    syncRecords(true);
                }
                popState();
                animPhase = 0;
                dialogOpen = false;
                return;
            case 394:
                popState();
                animPhase = 0;
                dialogOpen = false;
                return;
            default:
                return;
        }

        // Reached only from cases 1, 30, 43, 44 and 64.
        setState(nextState);
    }

    /**
     * Draws frame 0 of sprite 41, centred on the full 240 by 320 back buffer.
     */
    private static void drawTitleBanner() {
        backGraphics.setClip(0, 0, 240, 320);
        sprites[41].selected(0);
        sprites[41].paintFrame(backGraphics, 0, 120, 160, 0);
    }

    private static void updateMenuPhase() {
        // On the intro menu in state 1, sound 22 plays unless hasStarted was set by cases 3, 4, 5
        // or 20. The flag is then cleared, so it holds off the sound for one pass only.
        if (state == 1 && activeMenu == introSequence) {
            if (!hasStarted) {
                playSound(22);
            }
            hasStarted = false;
        }

        handleNavigation();
    }

    private static void tickFrame2() {
        handleNavigation();
    }

    /**
     * The in-game path rebuilds the framed code-list panel only when bit 64 of dirtyFlags is set.
     * The menu path paints into the back buffer and blits it to the screen. Both paths end by
     * drawing the cursor code and the scroll buttons straight onto g.
     */
    private static void paintScene(Graphics g) {
        Graphics g2 = g;
        if (state == -1) {
            state = 0;
        }

        if (inGameFlag) {
            g2.setClip(0, 0, 240, 320);
            if ((dirtyFlags & 64) != 0) {
                dirtyFlags &= -65;

                drawHeader(g2);
                renderObjects(g2);
                drawInfoPanel(g2);
                updateLayout();
                renderEffects(g2);

                int panelY;
                g2.setClip(0, 0, 240, 320);
                g2.setColor(backgroundColor);
                g2.fillRect(0, 0, 240, 0);
                g2.fillRect(0, 320, 240, 0);
                int panelH = 192;
                // Centres the 192-pixel panel between boxTop and bottomLimit; for example, boxTop
                // 40 and bottomLimit 300 give panelY 94. The 21-pixel title strip then sits at 72,
                // just above it.
                panelY = boxTop + (bottomLimit - panelH) / 2;
                drawGradientBox(g2, panelY - 22, 21, -3004672, -181746, 16777215);
                drawGradientBox(g2, panelY, panelH, -847151431, -843467302, 16777215);
                font.selected(0);
                font.drawData(getSpriteData(60), 120, panelY - 11, 3);
                drawCodeList(g2);
                drawBottomBar(g2);
            }
            drawBottomBar(g2);
        } else {
            // The banner and list are repainted only when cursorState is nonzero or state is 0,
            // while the bottom bar and text 81 at y 308 are repainted every frame.
            if (cursorState != 0 || state == 0) {
                Graphics g4 = backGraphics;
                drawTitleBanner();
                drawCodeList(g4);
                cursorState = 0;
            }

            Graphics g3 = backGraphics;
            drawBottomBar(g3);

            font.selected(0);
            font.paintData(g3, getSpriteData(81), 120, 308, 17);

            g2.drawImage(backBuffer, 0, 0, 20);
        }

        g2.setClip(0, 0, 240, 320);
        drawCursorCode(g2);
        paintPanel(g2);
    }

    /**
     * Draws the up and down buttons above and below the list, but only when codeCount is at least
     * hudY. Frame 1 highlights a button when hasKeyItem is set and the point falls in its hit box.
     * The lower button's y adds hudY * frameCount, the height of the visible rows. The intro menu
     * uses frame 21 with 60 by 20 boxes; other menus use frame 20 with a 50 by 13 upper box.
     */
    private static void paintPanel(Graphics g) {
        if (codeCount < hudY) return;

        if (activeMenu == introSequence) {
            sprites[8].selected(hasKeyItem && isPointInRect(90, fadeTimer - 28 - 4, 60, 20) ? 1 : 0);
            sprites[8].paintFrame(g, 21, 120, fadeTimer - 28 - 4, 2);
            sprites[8].selected(0);

            sprites[8].selected(hasKeyItem && isPointInRect(90, 28 + fadeTimer + hudY * frameCount - 32, 60, 20) ? 1 : 0);
            sprites[8].paintFrame(g, 21, 120, 28 + fadeTimer + hudY * frameCount - 18 + 4, 0);
        } else {
            sprites[8].selected(hasKeyItem && isPointInRect(95, fadeTimer - 25, 50, 13) ? 1 : 0);
            sprites[8].paintFrame(g, 20, 120, fadeTimer - 25, 2);
            sprites[8].selected(0);

            sprites[8].selected(hasKeyItem && isPointInRect(95, fadeTimer + hudY * frameCount - 11 + 13, 50, 20) ? 1 : 0);
            sprites[8].paintFrame(g, 20, 120, fadeTimer + hudY * frameCount + 13, 0);
        }
        sprites[8].selected(0);
    }

    /**
     * Stores the message id and the two answer ids, pushes the current state and enters state 5.
     * For example, case 5 passes (36, 38, 37): text 36 is shown, the first answer 37 sets
     * exitRequested2, and the second answer 38 pops back.
     */
    private static void startTransition(int mainId, int secondId, int defaultId) {
        dialogDefaultId = defaultId;
        dialogSecondId = secondId;
        cameraY3 = mainId;
        pushState();
        setState(5);
        dirtyFlags = -1;
        cursorState = -1;
    }

    /**
     * With dialogOpen set, the box is drawn over the last back-buffer image, centred at y 100 with
     * answers at 145 and 185. Otherwise the screen is cleared to black, the box is centred at y 80
     * and the answers sit at 170 and 210. Either way the box height is (lines[0] + k) * (rowHeight
     * + side), with k being 2 or 3. For example, 3 rows, rowHeight 1 and side 10 with k 2 give 55,
     * so boxY is 73. The highlighted answer uses font style 1.
     */
    private static void paintDialog(Graphics g) {
        final Graphics graphics = g;

        if (dialogOpen) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(backBuffer, 0, 0, 0);
            SpriteSheet.paintBackdrop(g);

            g.setClip(0, 0, 240, 320);
            int fontSideHalf = font.side();

            drawPanelBox(g, 1, 100, 238, 110, -843467302);

            byte[] dialogText = getSpriteData(cameraY3);
            font.selected(0);
            font.rowHeight = 1;

            short[] lines = font.decodeRows(dialogText, 240);
            int contentHeight = (lines[0] + 2) * (font.rowHeight + fontSideHalf);
            int boxHeight = contentHeight;
            int boxY = 100 - (boxHeight >> 1);
            int boxBottom = 100 + (boxHeight >> 1);

            drawPanelBox(g, 1, boxY, 238, boxHeight, -181746);

            g.setColor(-1);
            g.drawLine(1, boxY, 238, boxY);
            g.drawLine(1, boxBottom, 238, boxBottom);

            font.drawRows(dialogText, lines, 240 >> 1, 100, 0, -1, 3);

            sprites[8].drawAt(19, 240 >> 1, 145, 0);
            sprites[8].drawAt(19, 240 >> 1, 185, 0);

            if (cursorIndex3 == 0) {
                font.selected(1);
                font.drawData(getSpriteData(dialogDefaultId), 240 >> 1, 145, 3);
                font.selected(0);
                font.drawData(getSpriteData(dialogSecondId), 240 >> 1, 185, 3);
            } else if (cursorIndex3 == 1) {
                font.selected(0);
                font.drawData(getSpriteData(dialogDefaultId), 240 >> 1, 145, 3);
                font.selected(1);
                font.drawData(getSpriteData(dialogSecondId), 240 >> 1, 185, 3);
            }
        } else {
            SpriteSheet.paintBackdrop(g);
            g.setClip(0, 0, 240, 320);

            int fontSideHalf = font.side();
            int dialogWidth = 240;

            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            byte[] dialogText = getSpriteData(cameraY3);
            font.selected(0);
            font.rowHeight = 1;

            short[] lines = font.decodeRows(dialogText, dialogWidth);
            int contentHeight = (lines[0] + 3) * (font.rowHeight + fontSideHalf);
            int boxHeight = contentHeight;
            int boxY = 80 - (boxHeight >> 1);
            int boxBottom = 80 + (boxHeight >> 1);

            drawPanelBox(g, 0, boxY, dialogWidth, boxHeight, -181746);

            g.setColor(-1);
            g.drawLine(0, boxY, dialogWidth, boxY);
            g.drawLine(0, boxBottom, dialogWidth, boxBottom);

            font.drawRows(dialogText, lines, 240 >> 1, 81, 0, -1, 3);

            sprites[8].drawAt(19, 240 >> 1, 170, 0);
            sprites[8].drawAt(19, 240 >> 1, 210, 0);

            if (cursorIndex3 == 0) {
                font.selected(1);
                font.drawData(getSpriteData(dialogDefaultId), 240 >> 1, 170, 3);
                font.selected(0);
                font.drawData(getSpriteData(dialogSecondId), 240 >> 1, 210, 3);
            } else if (cursorIndex3 == 1) {
                font.selected(0);
                font.drawData(getSpriteData(dialogDefaultId), 240 >> 1, 170, 3);
                font.selected(1);
                font.drawData(getSpriteData(dialogSecondId), 240 >> 1, 210, 3);
            }
        }

        drawSoftKeys(graphics, 66, 59);
        dirtyFlags = 0;
    }

    /**
     * Toggles cursorIndex3 between 0 and 1. Either the second or the third select input fires
     * dialogDefaultId for index 0 and dialogSecondId for index 1.
     */
    private static void handleMenuInput() {
        if ((inputMask & 2304) != 0) {
            playSound(13);
            cursorIndex3++;
            if (cursorIndex3 > 1) cursorIndex3 = 0;
            dirtyFlags = -1;
            cursorState = -1;
        } else if ((inputMask & 1028) != 0) {
            playSound(13);
            cursorIndex3--;
            if (cursorIndex3 < 0) cursorIndex3 = 1;
            dirtyFlags = -1;
            cursorState = -1;
        } else if ((inputMask & 8454144) != 0 || (inputMask & 16416) != 0) {
            playSound(3);
            handleAction(cursorIndex3 == 0 ? dialogDefaultId : dialogSecondId);
        }
    }

    /**
     * Each call performs one loading step chosen by the current state, which spreads the work over
     * frames. focusIndex goes from 0 in case 4 to 4 in case 8 for the progress bar. The default
     * case waits until at least 3 seconds have passed since sessionStart, or until the clock has
     * gone backwards. It then loads the last resource, builds the shared byte map and moves to
     * state 101.
     */
    private static void loadStage() {
        switch (state) {
            case 0:
                SpriteSheet.clearCache();
                loadResourceIndex("/q", true);
                cursorSprite = new SpriteSheet();
                cursorSprite.loadData(readResource(0), 0);
                cursorSprite.setBounds(0, 0, -1, -1);
                resetResources();
                break;

            case 1:
                try {
                    hudImage = Image.createImage("/g");
                } catch (Exception ignored) {
                }
                break;

            case 2:
                try {
                    // Any failure here leaves backGraphics null, which case 3 then uses.
                    backBuffer = Image.createImage(286, 418);
                    backGraphics = backBuffer.getGraphics();
                    backGraphics.setClip(0, 0, 240, 320);

                    backImage = Image.createImage(240, 400);
                    backGraphics2 = backImage.getGraphics();
                } catch (Exception ignored) {
                }
                break;

            case 3:
                // Paints hudImage centred on white into the back buffer and drops the reference so
                // it can be collected. sessionStart marks the start of the minimum 3-second wait
                // in the default case.
                backGraphics.setColor(16777215);
                backGraphics.fillRect(0, 0, 240, 320);
                backGraphics.drawImage(hudImage, 240 >> 1, 320 >> 1, 3);
                hudImage = null;
                System.gc();
                sessionStart = System.currentTimeMillis();
                break;

            case 4:
                sprites = new SpriteSheet[46];
                Actor.sprites = sprites;
                focusIndex = 0;
                accessRecordStore(false);
                break;

            case 5:
                focusIndex++;
                loadResourceIndex("/d12", false);
                resetResources();
                loadResourceIndex("/d4", false);
                // Fills sprites 7 to 11 from entries 0 to 4 of the current pack, keeping any sheet
                // that is already present.
                for (int i = 0; i < 5; i++) {
                    if (sprites[7 + i] == null) {
                        sprites[7 + i] = new SpriteSheet();
                        sprites[7 + i].loadData(readResource(i), 0);
                    }
                }
                resetResources();
                break;

            case 6:
                focusIndex++;
                loadResourceIndex("/d1", true);
                // Slots 39 and 40 are also published as font and overlay, which later drawing
                // calls use directly.
                sprites[39] = new SpriteSheet();
                font = sprites[39];
                font.loadData(readResource(0), 0);

                sprites[40] = new SpriteSheet();
                overlay = sprites[40];
                overlay.loadData(readResource(1), 0);
                break;

            case 7:
                focusIndex++;
                actorX = new short[181];
                int pos = 0;

                byte[] raw = readResource(5);

                for (int i = 0; i < 181; i++) {
                    // Reads little-endian pairs, so bytes 0x34 then 0x12 give 0x1234. The cast to
                    // short makes values above 32767 negative, and entry 5 must hold at least 362
                    // bytes.
                    actorX[i] = (short) ((raw[pos++] & 255) + ((raw[pos++] & 255) << 8));
                }
                resetResources();
                loadResourceIndex("/d2", true);
                break;

            case 8:
                focusIndex++;
                sprites[41] = new SpriteSheet();
                sprites[41].loadData(readResource(0), 0);
                if (isIndexAllowed(41)) {
                    sprites[41].setBounds(0, 0, -1, -1);
                }
                resetResources();
                break;

            default:
                long currentTimeMillis;
                if ((currentTimeMillis = System.currentTimeMillis()) < sessionStart || currentTimeMillis - sessionStart > 3000L) {
                    focusIndex = -1;
                    loadResource("/s");
                    resetResources();
                    // font and overlay share one array, so changing one map changes both.
                    font.byteMap = buildByteMap();
                    overlay.byteMap = font.byteMap;
                    setState(101);
                }
                break;
        }
    }

    // Reverse lookup table: byte value -> its index in entry 441, -1 where absent
    private static byte[] buildByteMap() {
        // When a byte occurs more than once, the later index overwrites the earlier one. Indices
        // above 127 wrap to negative in the byte cast.
        byte[] map = new byte[256];
        final byte[] source = getSpriteData(441);
        final int length = source.length;

        for (int i = 0; i < 256; ++i) {
            map[i] = -1;
        }
        for (int i = 0; i < length; ++i) {
            map[0xFF & source[i]] = (byte) i;
        }
        return map;
    }

    /**
     * Returns false if anything throws, including close on the null stream that
     * getResourceAsStream returns for a missing path. The gc calls run between steps to free
     * memory around the large read.
     */
    private static boolean loadResource(String path) {
        resetResources();
        currentResourcePath = path;

        try {
            System.gc();
            // The String class serves only as the class whose getResourceAsStream resolves the
            // absolute path.
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream(path);

            System.gc();
            readResourceHeader(resourceAsStream);

            resourceAsStream.close();
            System.gc();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // Reads a resource pack: entry count, offset table and data block
    private static int readResourceHeader(final InputStream in) {
        int n = 0;
        try {
            n = readInt32(in);
            imageOffsets[0] = new short[n + 1];
            for (int i = 1; i < n + 1; ++i) {
                imageOffsets[0][i] = (short) readInt32(in);
            }
            imageBytes[0] = new byte[imageOffsets[0][n]];
            readFully(in, imageBytes[0], 0, imageBytes[0].length);
        } catch (Exception ex) {
        }
        return imageBytes[0].length + (n + 1 << 2);
    }

    private static int readInt32(final InputStream in) throws Exception {
        // Assembles four bytes with the low byte first.
        return (readUnsignedByte(in) & 255) | ((readUnsignedByte(in) & 255) << 8) | ((readUnsignedByte(in) & 255) << 16) | ((readUnsignedByte(in) & 255) << 24);
    }

    /**
     * Counts only bytes actually delivered and passes -1 through at end of stream.
     */
    private static int readUnsignedByte(final InputStream in) throws Exception {
        final int read;
        if ((read = in.read()) >= 0) {
            Game.bytesRead += 1;
        }
        return read;
    }

    /**
     * Repeats read until the requested length has been filled, then adds the requested length to
     * bytesRead rather than a count of what arrived.
     */
    private static int readFully(final InputStream in, final byte[] array, int n, int i) {
        int off = n;
        int len = i;
        try {
            while (len > 0) {
                final int read = in.read(array, off, len);
                len -= read;
                off += read;
            }
        } catch (Exception ex) {
        }
        Game.bytesRead += i;
        return i;
    }

    /**
     * Until state passes 2, the splash image is drawn directly on white, or nothing at all before
     * it loads. Afterwards the bar drawn over the back buffer shows focusIndex out of 4, and the
     * buffer is then blitted.
     */
    private static void paintLoadingScreen(Graphics g) {
        final Graphics g2 = g;
        if (state <= 2) {
            g2.setColor(16777215);
            g2.fillRect(0, 0, 240, 320);
            if (hudImage == null) {
                return;
            }
            g2.drawImage(hudImage, 240 >> 1, 320 >> 1, 3);
        } else {
            drawProgressBar(backGraphics, 300, focusIndex, 4);
            g2.drawImage(backBuffer, 0, 0, 20);
        }
    }
}
