/*
 * Runs the shown screens of a MIDP game canvas: the message shown before a level, a notice that
 * leads to the main menu, the stage selection screen, and the loader that builds stage selection
 * one step at a time. All state is static and shared, so routines pass information through fields
 * such as stateTimer, selectState, keysPressed and loadStep rather than through parameters. Each
 * screen has an update routine that reads keysPressed and advances timers or state, and a draw
 * routine that composes into backBuffer through backGraphics and then copies it to the screen. The
 * backDirty and overlayDirty flags ask for a rebuild: routines set them to -1, and drawMessage
 * clears backDirty to 0 once it has rebuilt the buffer. Screens hand off through setState, for
 * example 4 for the message, 10 after startLevel, 13 for stage selection and 2 for the main menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only static state appears here, so the canvas instance and every screen routine read and write
 * the same fields, and the order in which update and draw routines run decides what each one sees.
 */
public final class Game extends Canvas implements Runnable {
    public static int frameCounter;
    /**
     * The middle of the 240 by 320 area that every routine here clips to and fills.
     */
    public static int centerX = 120;
    public static int centerY = 160;
    /**
     * Nonzero means the layer must be redrawn; callers set -1 and drawMessage resets backDirty to
     * 0 after rebuilding.
     */
    public static int overlayDirty;
    public static int backDirty;
    public static SpriteSheet[] sprites;
    public static SpriteSheet font;
    public static SpriteSheet imageBanner;
    private static String midletVersionKey = "MIDlet-Version";
    public static Game instance;
    public static boolean fullRedraw = false;
    public static int frameDir = 0;
    /**
     * Screens draw into this image through backGraphics and then copy it to the screen with
     * drawImage at 0,0.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image backImage;
    public static Graphics screenGraphics;
    public static int tickCount;
    public static int loadStep;
    /**
     * Item lists for openMenu; entries are found by value with indexOfItem, as when leaving stage
     * select reopens the main menu on the entry equal to 64.
     */
    public static int[] mainMenuItems = {66, 1, 131074, 83, 3, 64, 20, 4, 5, 66, 59};
    public static int[] secondaryMenuItems = {83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 58, 59};
    public static int[] ingameMenuItems = {66, 35, 45, 12, 20, 0, 5, 58, 59};
    public static int keyState;
    public static int mask;
    public static int mask2;
    public static int screen;
    public static int bgLayer12_x;
    public static int bgLayer01_x;
    public static int bgLayer01_width;
    public static Actor activeActor;
    public static int gameMode;
    public static int levelTimer;
    public static int scoreTotal;
    public static int bonusScore;
    public static int comboCount;
    public static int lifeCount;
    public static int selectedIndex;
    public static int stateTimer;
    public static int characterId;
    public static int lastStageId;
    public static Actor cameraActor;
    public static int resourceCount;
    public static int saveSlot;
    public static int scrollX;
    public static int scrollY;
    /**
     * Indexed by characterId: value 2 selects sprite sheet 6 for the hero, and any other value
     * selects sheet 5, using palette 0 for type 1 and palette 1 otherwise.
     */
    public static final int[] characterTypes;
    public static boolean playing;
    public static boolean paused;
    public static byte[] loadingText;
    public static byte[] loadingCaption;
    public static int pendingEvent;
    public static int messageId;
    public static int messageHeight;
    public static boolean unlockPending;
    public static boolean selectFromMenu;
    public static int selectedStage;
    /**
     * One row per stage. Columns used here: 1 description text id, 2 base hero animation (plus
     * facing), 3 stage id matched against lastStageId, 4 to 9 three pairs of bar values, 10 unlock
     * cost compared with currency, 11 to 14 effect animations per facing (11 equal to -1 means
     * none), 15 hero x in pixels, 17 to 20 effect positions per facing.
     */
    public static final int[][] stageData;
    public static int stageCount;
    /**
     * Per stage; the value 1 shows the unlock button and lets selection move to selectState 3.
     */
    public static byte[] stageLockState;
    public static int idleTimer;
    /**
     * Stage select sub-state: 0 browsing, 1 and 2 curtain animations, 3 unlock check, 4 detail
     * panel.
     */
    public static int selectState;
    public static Actor heroActor;
    public static Actor previewActor;
    public static Actor effectActor;
    public static Actor curtainActor;
    public static int heroStartX;
    public static int heroStartY;
    public static byte[] saveData;
    public static byte savedCharacter;
    /**
     * Bitmask of keys pressed this frame; screens test it against fixed masks and treat any
     * nonzero value as a key press.
     */
    public static int keysPressed;
    public static boolean exitToStore;
    public static int currency;
    public static short playCount;

    /**
     * savedCharacter must be set before buildSaveData so the built bytes include the current
     * character.
     */
    public static void saveCharacter() {
        savedCharacter = (byte) characterId;
        saveData = buildSaveData();
        writeSaveData();
    }

    /**
     * Enters state 4 with a fresh timer; both dirty flags are set so the first frame rebuilds the
     * back buffer with the new text.
     */
    public static void showMessage(int id) {
        messageId = id;
        setState(4);
        selectedIndex = -1;
        playMusic(11);
        stateTimer = 0;
        backDirty = -1;
        overlayDirty = -1;
    }

    /**
     * stateTimer is raised before the checks, so the sound switch happens on the fifth call and
     * keys are honoured from the seventh call on, which keeps a held key from skipping the message
     * at once.
     */
    private static void updateMessage() {
        stateTimer++;
        if (stateTimer == 5) {
            stopSound();
            playSound(19);
        }
        // any key after the intro delay starts the level
        if (stateTimer > 6 && keysPressed != 0) {
            // Starting the level resets pause, clears pendingEvent and restarts loadStep at 0, so
            // the level loader begins at its first step in state 10.
            playCount++;
            playing = true;
            paused = false;
            startLevel();
            pendingEvent = -1;
            setState(10);
            loadStep = 0;
            overlayDirty = -1;
            backDirty = -1;
        }
    }

    /**
     * Rebuilds the back buffer only when backDirty is nonzero; other frames just copy it, then
     * draw the blinking prompt and two red lines on top.
     */
    private static void drawMessage(Graphics graphics) {
        fullRedraw = false;
        graphics.setClip(0, 0, 240, 320);
        if (backDirty != 0) {
            backDirty = 0;
            backGraphics.setClip(0, 0, 240, 320);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 240, 320);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 116, 240, 88);
            SpriteSheet.setTarget(backGraphics);
            font.selectPalette(0);
            drawMessageText();
        }
        if (fullRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawMessageText();
        } else {
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
        SpriteSheet.setTarget(graphics);
        // Four ticks on palette 0, then four on palette 1, repeating every eight ticks.
        imageBanner.selectPalette(tickCount % 8 < 4 ? 0 : 1);
        // With a two-line message messageHeight is 28, so the prompt sits at (320 + 28) / 2 + 10 =
        // 184, just below the centred text block.
        imageBanner.drawText(getText(75), 120, (320 + messageHeight) / 2 + 10, 3);
        backGraphics.setColor(16711680);
        Graphics lineGraphics;
        int x1;
        int y1;
        int x2;
        int y2;
        int y2Offset;
        // Message 70 has a heading drawn 16 pixels above its body, so its upper line moves 25
        // pixels up instead of 5; with messageHeight 28 the line is at y 121 rather than 141.
        if (messageId == 70) {
            lineGraphics = backGraphics;
            x1 = 0;
            y1 = (320 - messageHeight) / 2 - 25;
            x2 = 240;
            y2 = (320 - messageHeight) / 2;
            y2Offset = 25;
        } else {
            lineGraphics = backGraphics;
            x1 = 0;
            y1 = (320 - messageHeight) / 2 - 5;
            x2 = 240;
            y2 = (320 - messageHeight) / 2;
            y2Offset = 5;
        }
        // y2 minus y2Offset equals y1, so the upper line is horizontal across the full width.
        lineGraphics.drawLine(x1, y1, x2, y2 - y2Offset);
        // The lower line runs 8 pixels below the prompt position, e.g. y 192 for messageHeight 28.
        backGraphics.drawLine(0, (320 + messageHeight) / 2 + 18, 240, (320 + messageHeight) / 2 + 18);
    }

    /**
     * Besides drawing, this stores messageHeight, which drawMessage uses for the prompt and line
     * positions on every later frame that only copies the buffer.
     */
    private static void drawMessageText() {
        byte[] text;
        messageHeight = measureMessageHeight(text = getText(messageId));
        font.drawTextBlock(text, 120, 160, 3);
        if (messageId == 70) {
            font.selectPalette(1);
            // The heading for message 70 uses text 69 in palette 1, placed from the measured
            // height so it clears the body.
            font.drawTextBlock(getText(69), 120, (320 - messageHeight) / 2 - 16, 3);
        }
    }

    // height in pixels of the wrapped text, at least two lines
    private static int measureMessageHeight(byte[] text) {
        short[] lines;
        // wrapText returns the line count in element 0; one line is counted as two, so one or two
        // lines give 2 * 16 - 4 = 28 and four lines give 60.
        return ((lines = font.wrapText(text, 170))[0] < 2 ? (short) 2 : lines[0]) * 16 - 4;
    }

    /**
     * The whole notice, including the prompt once stateTimer reaches 30, is built in the back
     * buffer; each frame then copies the buffer to the screen.
     */
    private static void drawNotice(Graphics graphics) {
        if (backDirty != 0) {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 240, 320);
            // Sheet 41 may be absent, in which case the plain black fill stays as the background.
            if (sprites[41] != null) {
                sprites[41].selectPalette(1);
                sprites[41].drawFrame(backGraphics, 0, 120, 160, 0);
            } else {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 240, 320);
            }
            byte[] text = getText(78);
            drawPanel(backGraphics, 58, 20, -3004672, -181746, 16777215);
            font.selectPalette(0);
            font.drawText(getText(77), 120, 68, 3);
            drawPanel(backGraphics, 80, 160, -847151431, -843467302, 16777215);
            short[] lines = font.wrapText(text, 230);
            font.selectPalette(0);
            // lineSpacing is stored on the shared font sheet, so the value 3 stays in effect for
            // later wrapped text drawn with font.
            font.lineSpacing = 3;
            font.drawWrapped(backGraphics, text, lines, 120, 160, 0, -1, 3);
            if (stateTimer >= 30) {
                imageBanner.selectPalette(0);
                drawTextById(imageBanner, backGraphics, 75, 120, 290, 3);
            }
        }
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * At tick 30 backDirty is raised once so drawNotice rebuilds the buffer with the prompt; from
     * then on any key opens the main menu on entry index 1.
     */
    private static void updateNotice() {
        stateTimer++;
        if (stateTimer == 30) {
            backDirty = -1;
        }
        if (stateTimer >= 30 && keysPressed != 0) {
            openMenu(mainMenuItems, 1);
            setState(2);
        }
    }

    /**
     * Redraws the whole back buffer every call: background sheet 34, header, then the part for the
     * current selectState, and copies it to the screen before drawing the unlock button directly
     * on top.
     */
    private static void drawStageSelect(Graphics graphics) {
        backGraphics.setClip(0, 0, 240, 320);
        backGraphics.setColor(4899);
        backGraphics.fillRect(0, 0, 240, 320);
        SpriteSheet.setTarget(backGraphics);
        sprites[34].drawFrameToTarget(0, 120, 320, 0);
        sprites[34].drawFrameToTarget(1, 120, 320, 0);
        drawSelectHeader(true);
        switch (selectState) {
            case 0:
                // The clip keeps background, hero and stats above y 226, leaving the lower band
                // for the preview and soft keys drawn after the full clip returns.
                backGraphics.setClip(0, 0, 240, 226);
                drawSelectBackground(backGraphics);
                drawSelectHero(backGraphics);
                // Stages 0 and 5 show the preview actor instead of the stat block;
                // updateStageSelect gives the preview animation 0 for stage 0 and 1 for stage 5.
                if (selectedStage != 0 && selectedStage != 5) {
                    drawStageStats(backGraphics);
                }
                backGraphics.setClip(0, 0, 240, 320);
                if (selectedStage == 0 || selectedStage == 5) {
                    previewActor.draw(backGraphics);
                }
                // The left soft key reads text 58 when stage select was opened from the menu and
                // 62 otherwise; the right one is always 66.
                if (selectFromMenu) {
                    drawSoftKeys(backGraphics, 58, 66);
                    break;
                }
                drawSoftKeys(backGraphics, 62, 66);
                break;
            case 1:
                drawSelectBackground(backGraphics);
                break;
            case 2:
                {
                    drawSelectBackground(backGraphics);
                    short[] lines = imageBanner.wrapText(getText(401), 192);
                    int bubbleWidth;
                    int bubbleHeight;
                    // Multi-line text gets a fixed width of 194 and 8 pixels per line, e.g. three
                    // lines give 194 by 24; a single line uses its measured width and a height of
                    // 8.
                    if (lines[0] > 1) {
                        bubbleWidth = 194;
                        bubbleHeight = 8 * lines[0];
                    } else {
                        bubbleWidth = imageBanner.textWidth(getText(401));
                        bubbleHeight = 8;
                    }
                    curtainActor.drawTextBubble(backGraphics, 401, bubbleWidth, bubbleHeight);
                    break;
                }
            case 3:
                // not enough currency to unlock the stage
                if (currency < stageData[selectedStage][10]) {
                    fillTranslucentRect(backGraphics, 0, 100, 240, 60, -843467302);
                    font.selectPalette(1);
                    short[] lines = font.wrapText(getText(397), 210);
                    font.drawWrappedToTarget(getText(397), lines, 120, 120, 0, -1, 1);
                    drawSoftKeys(backGraphics, 58, 66);
                    break;
                }
                // Reached only when the stage is affordable; a locked stage then raises
                // unlockPending and opens a confirm dialog with texts 391, 394 and 393.
                if (stageLockState[selectedStage] == 1) {
                    overlayDirty = -1;
                    unlockPending = true;
                    showConfirm(391, 394, 393);
                }
                break;
            case 4:
                {
                    font.selectPalette(0);
                    backGraphics.setColor(0);
                    backGraphics.fillRect(7, 8, 226, 208);
                    backGraphics.setColor(-138846);
                    backGraphics.fillRect(9, 10, 222, 204);
                    backGraphics.setColor(0);
                    backGraphics.drawRect(16, 115, 208, 94);
                    // Each of the three bars draws a red width from column 4 + 2i, then a green
                    // width from column 5 + 2i over it, so the green part shows the second value
                    // against the first.
                    if (selectedStage != 0 && selectedStage != 5) {
                        font.drawText(getText(398), 21, 121, 20);
                        font.drawText(getText(399), 21, 133, 20);
                        font.drawText(getText(400), 21, 145, 20);
                        for (int i = 0; i < 3; i++) {
                            backGraphics.setColor(0);
                            backGraphics.drawRect(101, 120 + i * 12, 115, 10);
                            backGraphics.setColor(16711680);
                            // Values scale by 120 / 100 with integer division; a value of 50 gives
                            // 60 pixels, 33 gives 39.
                            int maxWidth = stageData[selectedStage][4 + i * 2] * 120 / 100;
                            backGraphics.fillRect(102, 120 + i * 12 + 1, maxWidth, 9);
                            backGraphics.setColor(65280);
                            int currentWidth = stageData[selectedStage][5 + i * 2] * 120 / 100;
                            backGraphics.fillRect(102, 120 + i * 12 + 1, currentWidth, 9);
                        }
                    } else {
                        font.drawText(getText(402), 21, 133, 20);
                        backGraphics.setColor(0);
                        backGraphics.drawRect(101, 132, 115, 10);
                        backGraphics.setColor(16711680);
                        backGraphics.fillRect(102, 133, 18, 9);
                        backGraphics.setColor(65280);
                    }
                    font.selectPalette(0);
                    // Column 1 holds the text id of the stage description, wrapped to 198 pixels
                    // and centred at x 120.
                    short[] lines = font.wrapText(getText(stageData[selectedStage][1]), 198);
                    font.drawWrapped(backGraphics, getText(stageData[selectedStage][1]), lines, 120, 183, 0, -1, 3);
                    drawSelectHero(backGraphics);
                    drawSelectHeader(false);
                    if (stageLockState[selectedStage] == 1) {
                        font.drawText(getText(403), 120, 288, 1);
                    }
                    font.drawText(getText(404), 120, 285, 1);
                    break;
                }
            default:
                break;
        }
        // The target is switched back to the screen graphics so later sprite text, such as the
        // button label, lands on the screen rather than the buffer.
        SpriteSheet.setTarget(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backBuffer, 0, 0, 0);
        // unlock button, highlighted while the pointer is over it
        if (stageLockState[selectedStage] == 1) {
            graphics.setColor(13482614);
            graphics.fillRect(-2, 284, 244, 20);
            graphics.setColor(7033861);
            graphics.fillRect(-1, 285, 242, 18);
            Graphics buttonGraphics;
            int buttonColor;
            if (isPointerInside(0, 285, 240, 16)) {
                buttonGraphics = graphics;
                buttonColor = 9925632;
            } else {
                buttonGraphics = graphics;
                buttonColor = 14922771;
            }
            buttonGraphics.setColor(buttonColor);
            graphics.fillRoundRect(0, 286, 240, 16, 10, 10);
            font.drawText(getText(389), 120, 288, 1);
        }
    }

    /**
     * Runs the selectState machine. Cases that change state break to the final assignment; cases
     * that stay put return early, so selectState only changes at the end.
     */
    private static void updateStageSelect() {
        int nextState;
        switch (selectState) {
            case 0:
                {
                    // Completion is sampled before update, so transitions react to an animation
                    // that ended on an earlier frame.
                    boolean heroDone = heroActor.isAnimationFinished();
                    boolean effectDone = effectActor.isAnimationFinished();
                    heroActor.update();
                    curtainActor.update();
                    Actor shown;
                    // Only one of the effect actor and the preview actor is updated each frame,
                    // matching which one drawStageSelect shows for the stage.
                    if (selectedStage != 0 && selectedStage != 5) {
                        shown = effectActor;
                    } else {
                        Actor preview;
                        int anim;
                        if (selectedStage == 0) {
                            preview = previewActor;
                            anim = 0;
                        } else {
                            preview = previewActor;
                            anim = 1;
                        }
                        preview.setAnimation(anim);
                        shown = previewActor;
                    }
                    shown.update();
                    Actor effect;
                    int effectAnim;
                    // A stage with -1 in column 11 has no effect animation and keeps the effect
                    // actor on animation 0.
                    if (stageData[selectedStage][11] == -1) {
                        effect = effectActor;
                        effectAnim = 0;
                        effect.setAnimation(effectAnim);
                    } else {
                        if (effectDone) {
                            Actor target;
                            int anim;
                            // Columns 11 + 2 * facing and 12 + 2 * facing hold the two effect
                            // animations for the hero's current facing; when the first one
                            // finishes, the effect switches to 55 and the hero returns to its
                            // stage animation.
                            if (effectActor.animation == stageData[selectedStage][11 + heroActor.facing * 2]) {
                                target = effectActor;
                                anim = 55;
                            } else {
                                target = heroActor;
                                anim = stageData[selectedStage][2] + heroActor.facing;
                            }
                            target.setAnimation(anim);
                        }
                        int[] row;
                        int base;
                        int offset;
                        if (heroActor.animation != 0 && heroActor.animation != 1) {
                            if (effectDone && effectActor.animation != stageData[selectedStage][11 + heroActor.facing * 2]) {
                                effect = effectActor;
                                row = stageData[selectedStage];
                                base = 11;
                                offset = heroActor.facing * 2;
                                effectAnim = row[base + offset];
                                effect.setAnimation(effectAnim);
                            }
                        } else if (effectDone) {
                            // When columns 17 and 18 are set, the effect is moved to the position
                            // for the current facing, columns 17 and 18 for facing 1 or 19 and 20
                            // for facing 0, shifted left by 8 like all actor coordinates here.
                            if (stageData[selectedStage][17] != -1 && stageData[selectedStage][18] != -1) {
                                Actor target;
                                int[] positionRow;
                                int yIndex;
                                if (heroActor.facing == 1) {
                                    effectActor.x = stageData[selectedStage][17] << 8;
                                    target = effectActor;
                                    positionRow = stageData[selectedStage];
                                    yIndex = 18;
                                } else {
                                    effectActor.x = stageData[selectedStage][19] << 8;
                                    target = effectActor;
                                    positionRow = stageData[selectedStage];
                                    yIndex = 20;
                                }
                                target.y = positionRow[yIndex] << 8;
                            }
                            effect = effectActor;
                            row = stageData[selectedStage];
                            base = 11 + heroActor.facing * 2;
                            offset = 1;
                            effectAnim = row[base + offset];
                            effect.setAnimation(effectAnim);
                        }
                    }
                    // Confirm has three exits: back to the main menu with stage select's sheets
                    // and actors released, state 100 when exitToStore is set, or start the level
                    // in state 10. Each returns at once so no further actor calls happen on the
                    // cleared fields.
                    if ((keysPressed & 0x408000) != 0) {
                        if (selectFromMenu) {
                            selectFromMenu = false;
                            openMenu(mainMenuItems, indexOfItem(mainMenuItems, 64));
                            setState(2);
                            SpriteSheet.releaseAll();
                            sprites[34] = null;
                            sprites[6] = null;
                            sprites[5] = null;
                            heroActor = null;
                            previewActor = null;
                            effectActor = null;
                            curtainActor = null;
                            return;
                        }
                        if (exitToStore) {
                            setState(100);
                            return;
                        }
                        heroActor = null;
                        previewActor = null;
                        effectActor = null;
                        curtainActor = null;
                        setState(10);
                        startLevel();
                        return;
                    }
                    // left/right step to the previous/next available stage, wrapping around
                    stageChanged: {
                        Actor hero;
                        stageFound: {
                            // Mask 0x1010 steps back and wins when both masks are held; mask
                            // 0x2040 steps forward; with neither, the stageChanged block is
                            // skipped.
                            if ((keysPressed & 0x1010) == 0) {
                                if ((keysPressed & 0x2040) != 0) {
                                    overlayDirty = -1;
                                    playSound(13);
                                    selectedStage++;
                                    int inRange;
                                    if (selectedStage > stageCount - 1) {
                                        inRange = 0;
                                    } else {
                                        inRange = 1;
                                    }
                                    // inRange is 0 after running past the end, which wraps to 0;
                                    // the search stops only at an index for which isStageAvailable
                                    // returns true. With six stages, stepping forward from 5 wraps
                                    // to 0 and, if 0 is unavailable, moves on to 1.
                                    while (true) {
                                        if (inRange != 0) {
                                            if (!isStageAvailable(selectedStage)) {
                                                selectedStage++;
                                                if (selectedStage > stageCount - 1) {
                                                    inRange = 0;
                                                    continue;
                                                }
                                                inRange = 1;
                                                continue;
                                            }
                                            hero = heroActor;
                                            break stageFound;
                                        }
                                        selectedStage = 0;
                                        inRange = 1;
                                    }
                                }
                                break stageChanged;
                            }
                            overlayDirty = -1;
                            playSound(13);
                            selectedStage--;
                            int inRange;
                            if (selectedStage < 0) {
                                inRange = 0;
                            } else {
                                inRange = 1;
                            }
                            while (true) {
                                if (inRange != 0) {
                                    if (!isStageAvailable(selectedStage)) {
                                        selectedStage--;
                                        if (selectedStage < 0) {
                                            inRange = 0;
                                            continue;
                                        }
                                        inRange = 1;
                                        continue;
                                    }
                                    hero = heroActor;
                                    break;
                                }
                                // Stepping back below 0 wraps to the last stage, stageCount - 1,
                                // and keeps searching downward.
                                selectedStage = stageCount - 1;
                                inRange = 1;
                            }
                        }
                        // A new stage resets the hero to facing 1 at the x from column 15,
                        // restarts the idle countdown and sets the effect to animation 55.
                        hero.facing = 1;
                        heroActor.x = stageData[selectedStage][15] << 8;
                        idleTimer = 20;
                        effectActor.setAnimation(55);
                    }
                    // Mask 0x4020 on a locked stage moves to the unlock check in selectState 3.
                    if ((keysPressed & 0x4020) != 0 && stageLockState[selectedStage] == 1) {
                        selectState = 3;
                    }
                    // When a non-idle hero animation ends, the hero turns around and goes back to
                    // its idle animation (0 or 1 by facing) with a fresh countdown.
                    if (heroDone && heroActor.animation != 0 && heroActor.animation != 1) {
                        idleTimer = 20;
                        heroActor.facing = 1 - heroActor.facing;
                        Actor hero;
                        int heroX;
                        if (heroActor.facing == 0) {
                            if (stageData[selectedStage][15] != 120) {
                                hero = heroActor;
                                // 42240 is 165 << 8, the fixed-point form used for actor x; it is
                                // applied only when column 15 is not 120.
                                heroX = 42240;
                                hero.x = heroX;
                            }
                        } else {
                            hero = heroActor;
                            heroX = stageData[selectedStage][15] << 8;
                            hero.x = heroX;
                        }
                        heroActor.setAnimation(0 + heroActor.facing);
                    }
                    // Starting from 20, the countdown reaches -1 on the 21st frame, and from then
                    // on the hero is given the stage animation from column 2 plus facing.
                    if (idleTimer >= 0) {
                        idleTimer--;
                    }
                    if (idleTimer < 0) {
                        heroActor.setAnimation(stageData[selectedStage][2] + heroActor.facing);
                        return;
                    }
                    return;
                }
            case 1:
                {
                    // The curtain starts in state 1 with flag 0x20000 set by the loader; when its
                    // animation ends the flag is cleared and it restarts as animation 2 at x 40 <<
                    // 8 for state 2.
                    curtainActor.update();
                    boolean finished;
                    if (finished = curtainActor.isAnimationFinished()) {
                        curtainActor.flags &= ~0x20000;
                        curtainActor.setAnimation(2);
                        curtainActor.x = 10240;
                        nextState = 2;
                        break;
                    }
                    return;
                }
            case 2:
                {
                    curtainActor.update();
                    boolean finished;
                    if (finished = curtainActor.isAnimationFinished()) {
                        // After the second curtain animation the curtain returns to animation 0
                        // and browsing begins in state 0.
                        curtainActor.setAnimation(0);
                        nextState = 0;
                        break;
                    }
                    return;
                }
            case 3:
                // Stays while the stage is locked and affordable, since drawStageSelect then opens
                // the confirm dialog; otherwise the 0x408000 mask returns to browsing.
                if (stageLockState[selectedStage] == 1 && currency >= stageData[selectedStage][10] || (keysPressed & 0x408000) == 0) {
                    return;
                }
                nextState = 0;
                break;
            case 4:
                {
                    // Same idle countdown as state 0 without turning; bit 1 closes the panel and
                    // mask 0x4020 on a locked stage goes to the unlock check.
                    boolean heroDone = heroActor.isAnimationFinished();
                    heroActor.update();
                    if (heroDone) {
                        idleTimer = 20;
                        heroActor.setAnimation(0 + heroActor.facing);
                    }
                    if (idleTimer >= 0) {
                        idleTimer--;
                    }
                    if (idleTimer < 0) {
                        heroActor.setAnimation(stageData[selectedStage][2] + heroActor.facing);
                    }
                    if ((keysPressed & 1) != 0) {
                        nextState = 0;
                        break;
                    }
                    if ((keysPressed & 0x4020) != 0 && stageLockState[selectedStage] == 1) {
                        nextState = 3;
                        break;
                    }
                    return;
                }
            default:
                return;
        }
        selectState = nextState;
    }

    /**
     * Clears the screen each call and draws loadingText centred, with loadingCaption placed below
     * it at x 236 when present.
     */
    private static void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        imageBanner.selectPalette(0);
        imageBanner.lineSpacing = 6;
        short[] lines;
        // textHeight is line count times line height plus spacing; with two lines, line height 10
        // and spacing 6 it is 32, putting the caption at 106 + 16 + 22 = 144.
        int textHeight = (lines = imageBanner.wrapText(loadingText, 232))[0] * (imageBanner.lineHeight() + imageBanner.lineSpacing);
        imageBanner.drawWrapped(graphics, loadingText, lines, 120, 106, 0, -1, 3);
        if (loadingCaption != null) {
            short[] captionLines = imageBanner.wrapText(loadingCaption, 232);
            imageBanner.drawWrapped(graphics, loadingCaption, captionLines, 236, 106 + textHeight / 2 + 22, 0, -1, 24);
        }
        imageBanner.selectPalette(0);
        // At step 7 a blinking prompt replaces the label and progress bar, switching palette every
        // 7 ticks.
        if (loadStep == 7) {
            imageBanner.selectPalette(tickCount % 14 < 7 ? 0 : 1);
            imageBanner.drawText(getText(75), 120, 276, 3);
            return;
        }
        drawTextById(imageBanner, graphics, 76, 120, 276, 3);
        // Progress is shown as loadStep out of 8 steps.
        drawProgressBar(graphics, 298, loadStep, 8);
    }

    // loads the stage selection screen one step per call
    private static void loadStageSelect() {
        // Each case does one unit of work and returns; steps 4, 5 and 7 do nothing.
        switch (loadStep) {
            case 0:
                SpriteSheet.releaseAll();
                // Sheets 5 through 11 and those above 38 are kept; the others below 39 and sheet
                // 45 are dropped, while 8 and 10 stay for the actors built in step 6.
                for (int i = 0; i < 39; i++) {
                    if ((i < 7 || i >= 12) && i != 5 && i != 6) {
                        sprites[i] = null;
                    }
                }
                sprites[45] = null;
                cameraActor.x = 0;
                cameraActor.y = 0;
                scrollX = 0;
                scrollY = 0;
                return;
            case 1:
                if (sprites[34] == null) {
                    // Each sheet is loaded, bounded and built while its archive is open, and the
                    // archive is closed before returning; sheets already present are reused.
                    openArchive("/d8", false);
                    sprites[34] = new SpriteSheet();
                    sprites[34].load(loadResource(0), 0);
                    sprites[34].setBounds(0, 0, -1, -1);
                    sprites[34].build();
                    closeArchive();
                    return;
                }
                break;
            case 2:
                // Type 2 uses sheet 6 with palette 0. Other types use sheet 5, whose two palettes
                // from resources 7 and 8 are loaded only when the sheet is first built, while the
                // palette index is chosen on every pass.
                if (characterTypes[characterId] == 2) {
                    if (sprites[6] == null) {
                        openArchive("/d3", true);
                        sprites[6] = new SpriteSheet();
                        sprites[6].load(loadResource(6), 0);
                        sprites[6].setBounds(0, 0, -1, -1);
                        sprites[6].build();
                        closeArchive();
                    }
                    sprites[6].paletteIndex = 0;
                    return;
                }
                if (sprites[5] == null) {
                    openArchive("/d3", true);
                    sprites[5] = new SpriteSheet();
                    sprites[5].load(loadResource(5), 0);
                    sprites[5].setBounds(0, 0, -1, -1);
                    sprites[5].build();
                    byte[][] palettes = new byte[2][];
                    for (int i = 0; i < 2; i++) {
                        palettes[i] = loadResource(7 + i);
                    }
                    for (int i = 0; i < 2; i++) {
                        sprites[5].loadPalette(i, palettes[i]);
                    }
                    closeArchive();
                }
                if (characterTypes[characterId] == 1) {
                    sprites[5].paletteIndex = 0;
                    return;
                }
                sprites[5].paletteIndex = 1;
                return;
            case 3:
                // The hero uses the same sheet that step 2 prepared for characterTypes, so step 2
                // must run first.
                heroActor = characterTypes[characterId] == 2 ? new Actor((byte) 1, new int[]{1}, 6, heroStartX, heroStartY, -1)
                        : new Actor((byte) 1, new int[]{1}, 5, heroStartX, heroStartY, -1);
                heroActor.facing = 1;
                heroActor.x = stageData[selectedStage][15] << 8;
                heroActor.setAnimation(0 + heroActor.facing);
                return;
            case 4:
                return;
            case 6:
                // The preview, effect and curtain actors use sheets 8, 10 and 34; flag 0x20000 on
                // the curtain is cleared by updateStageSelect when its first animation ends.
                previewActor = new Actor((byte) 1, new int[]{0}, 8, 67, 265, -1);
                effectActor = new Actor((byte) 1, new int[]{0}, 10, 85, 120, -1);
                curtainActor = new Actor((byte) 1, new int[]{1}, 34, 0, 220, -1);
                curtainActor.flags |= 0x20000;
                return;
            case 7:
                return;
            case 8:
                // wait for a key before leaving the loading screen
                if (keysPressed == 0) {
                    // Moving loadStep back holds the loader on this step until a key arrives.
                    loadStep--;
                    return;
                }
                setState(13);
                selectedStage = 0;
                // When returning from a stage and not opened from the menu, selection starts on
                // the row whose column 3 equals lastStageId.
                if (lastStageId != -1 && !selectFromMenu) {
                    for (int i = 0; i < stageData.length && stageData[i][3] != lastStageId; i++) {
                        selectedStage++;
                    }
                }
                // If no row matched, the search ends at stageData.length and falls back to stage
                // 0.
                if (selectedStage == stageData.length) {
                    selectedStage = 0;
                }
                selectState = 1;
                idleTimer = 20;
                // All stages take part in the wrap-around search; isStageAvailable decides which
                // ones can be selected.
                stageCount = stageData.length;
                break;
            default:
                break;
        }
    }
}
