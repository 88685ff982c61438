/*
 * Runs the game screen as a state machine: updateFrame advances the current state once per tick,
 * and render draws that state into an off-screen buffer that paint then copies to the display. All
 * state is held in static fields that both paths share, and render only draws after needsRender
 * has been set. Menus are int arrays of item ids with flag bits. setMenu turns one into layout
 * fields (counts, wrapped-line offsets, scroll window, soft keys), which drawMenuItems,
 * drawMenuSelection and drawMenuSoftKeys then read, so setMenu must run first. pushMenuState and
 * popMenuState keep a stack of state, menu and selection for nested menus. In the game state,
 * touches on an on-screen keypad are turned into number-key events.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Read once at class initialisation from PACKED_DATA.
     */
    public static final int PACKED_DATA_LENGTH = GameCanvas.PACKED_DATA.length;
    public static int menuLineHeight;
    public static int defaultVisibleRows;
    /**
     * Half of the 240 by 320 drawing area that render and the menu code lay out against.
     */
    public static int centerX = 120;
    public static int centerY = 160;
    public static int frameSkip;
    public static int menuScrolled;
    public static Sprite[] sprites;
    public static Sprite font;
    public static Sprite keypadSprite;
    public static int loadStep;
    public static String version = "x.x.x";
    public static int pendingState;
    public static int selectedItem = -1;
    public static boolean paused = false;
    /**
     * -1 means no sound is scheduled; otherwise it holds a frameCounter value, and updateFrame
     * plays sound 22 twenty frames later.
     */
    public static long delayedSoundFrame = -1L;
    public static boolean needsRender;
    public static int keyFlags = 0;
    private static long timestamp = 0L;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Graphics currentGraphics;
    public static boolean sizeWarningShown = false;
    public static int frameCounter;
    /**
     * Frames spent in the current state. setState stores -1, so the increment at the start of the
     * next updateFrame makes the first frame of a new state 0.
     */
    public static int stateFrame;
    public static int state;

    // Menu layout: [0] = title, [1 .. length-3] = items, [length-2] / [length-1] = soft keys.
    // Item flags: 0x10000 = greyed out, 0x20000 = hidden, 0x80000 = not selectable.
    public static int[] mainMenu = {66, 1, 131074, 83, 3, 64, 20, 4, 5, 66, 59};
    public static int[] bonusMenu = {83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 58, 59};
    public static int[] optionsMenu = {3, 12, 16, 19, 58, 59};
    public static int[] pauseMenu = {66, 35, 45, 12, 20, 0, 5, 58, 59};
    public static int tickerX;
    public static int[] descriptionMenu;
    public static int[] currentMenu;
    public static int menuSelection;
    /**
     * Indexed like the menu arrays: entry i is the running total of extra wrapped lines for items
     * 1..i. Entry 0 stays 0 so that item 1 can read its predecessor.
     */
    public static byte[] menuLineOffsets;
    public static byte menuExtraLines;
    public static int menuFirstVisible;
    public static int menuVisibleRows;
    public static int menuItemCount;
    public static int menuSelectableCount;
    public static int menuConfirmTimer;
    /**
     * Parallel stacks used by pushMenuState and popMenuState. stackTop is the last filled slot,
     * and -1 means the stack is empty.
     */
    public static int[] stateStack;
    public static int[][] menuStack;
    public static int[] selectionStack;
    public static int stackTop;
    public static boolean menuInGame;
    public static int softKeyRight;
    public static int softKeyLeft;
    public static int pendingAction;
    public static int splashPhase;
    public static int splashTimer;
    public static int splashIndex;
    public static Level level;
    public static int gameTimer;
    public static int scoreValue;
    public static int bonusValue;
    public static int cycleOptionA;
    public static int comboCount;
    public static int cycleOptionB;
    public static int keypadMode;
    public static int unlockLevel;
    public static int gameStage;
    public static int backgroundColor;
    public static int levelIndex;
    public static int targetCount;
    public static int menuAnimFrame;
    public static int menuBoxY;
    public static int menuBoxHeight;
    public static byte savedGame;
    public static boolean toggleOption;
    public static int lastItemY;
    public static int lastKeyCode;
    public static boolean pointerDown;
    public static boolean pointerReleased;

    /**
     * Advances one tick: bumps both frame counters, fires any pending delayed sound, then runs the
     * update for the current state. An exception from a state handler is swallowed, and
     * clearPointerUp runs even when a handler throws.
     */
    private static synchronized void updateFrame() {
        try {
            frameCounter++;
            stateFrame++;
            // This is an equality test, so the sound plays only if the menu or splash condition
            // holds on exactly the frame 20 ticks after scheduling. Otherwise delayedSoundFrame
            // stays set and later frames no longer match it.
            if (delayedSoundFrame != -1L && frameCounter == delayedSoundFrame + 20L
                    && (getState() == 2 && currentMenu == mainMenu && menuConfirmTimer == 0
                    || getState() == 1 && splashPhase == -2)) {
                stopAllSounds();
                playSound(22);
                delayedSoundFrame = -1L;
            }
            switch (state) {
                case 0:
                    loadStage();
                    break;
                case 1:
                    advanceState();
                    break;
                case 2:
                    updateMenuPhase();
                    break;
                case 4:
                    {
                        // On-screen keypad is translated into number key events
                        if (keypadMode == 0) {
                            // The keypad is a 3 by 3 grid of 35-pixel cells starting at y 190, and
                            // each hit box is widened by 10 pixels on every side to 55 by 55, so
                            // neighbouring boxes overlap. Cell index col + row * 3 maps to MIDP
                            // key codes 49..57 (number keys 1..9). Index 4 is skipped here and
                            // served by the separate button at (195, 250).
                            for (int col = 0; col < 3; col++) {
                                for (int row = 0; row < 3; row++) {
                                    if (pointerDown && isPointInRect(col * 35 - 10, 190 + row * 35 - 10, 55, 55)) {
                                        switch (col + row * 3) {
                                            case 0:
                                                GloftCHUK.game.keyPressed(49);
                                                break;
                                            case 1:
                                                GloftCHUK.game.keyPressed(50);
                                                break;
                                            case 2:
                                                GloftCHUK.game.keyPressed(51);
                                                break;
                                            case 3:
                                                GloftCHUK.game.keyPressed(52);
                                                break;
                                            case 5:
                                                GloftCHUK.game.keyPressed(54);
                                                break;
                                            case 6:
                                                GloftCHUK.game.keyPressed(55);
                                                break;
                                            case 7:
                                                GloftCHUK.game.keyPressed(56);
                                                break;
                                            case 8:
                                                GloftCHUK.game.keyPressed(57);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Releasing inside any cell releases lastKeyCode rather than
                                    // that cell's own key.
                                    if (pointerReleased && isPointInRect(col * 35 - 10, 190 + row * 35 - 10, 55, 55)) {
                                        GloftCHUK.game.keyReleased(lastKeyCode);
                                    }
                                }
                            }
                        }
                        // Separate 35 by 35 button for key 53 at (195, 250), checked whether or
                        // not the grid is shown.
                        if (pointerDown && isPointInRect(195, 250, 35, 35)) {
                            GloftCHUK.game.keyPressed(53);
                        } else if (pointerReleased && isPointInRect(195, 250, 35, 35)) {
                            GloftCHUK.game.keyReleased(53);
                        }
                        // Game logic runs after the touch input has been turned into key events
                        // for this tick.
                        tick();
                        break;
                    }
                case 5:
                    handleMenuInput();
                    break;
                case 6:
                    tickFrame2();
                    break;
                case 10:
                    processState();
                    break;
                case 12:
                    updateScreen();
                    break;
                case 13:
                    updateGame();
                    break;
                case 14:
                    handleNavigation();
                    break;
                case 23:
                    updateCredits();
                    break;
                case 24:
                    updateResults();
                    break;
                case 25:
                    updateInput2();
                    break;
                case 100:
                    updateIntro();
                    break;
                case 101:
                    updateOverlay();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        clearPointerUp();
    }

    /**
     * Clears needsRender first, so each request yields one draw. Everything goes into
     * bufferGraphics, and nothing is drawn until bufferImage exists.
     */
    private synchronized void render(Graphics target) {
        if (!needsRender) {
            return;
        }
        needsRender = false;
        currentGraphics = target;
        if (bufferImage != null) {
            currentGraphics = bufferGraphics;
            Graphics g = bufferGraphics;
            byte[] warning = getText(538);
            // Wrong screen size: pause and show a message until the size is right again
            boolean wrongSize = g.getClipHeight() != 320 && g.getClipWidth() != 240 && font != null && warning.length > 7;
            // hideNotify and showNotify run only on the transitions: once on entering the warning
            // and once on leaving it.
            if (wrongSize && !sizeWarningShown) {
                hideNotify();
                sizeWarningShown = true;
            } else if (!wrongSize && sizeWarningShown) {
                showNotify();
                sizeWarningShown = false;
            }
            if (sizeWarningShown) {
                // Uses a 320 by 240 white background, with the text wrapped at 230 pixels and
                // centred at (160, 120). The state's own drawing is skipped while the warning
                // shows.
                g.setColor(16777215);
                g.fillRect(0, 0, 320, 240);
                short[] lines = font.wrapText(warning, 230);
                font.drawWrappedText(g, warning, lines, 160, 120, 0, -1, 3);
                return;
            }
            try {
                switch (state) {
                    case 0:
                        drawLoadStage(g);
                        break;
                    case 1:
                        drawAdvanceState(g);
                        break;
                    case 2:
                    case 6:
                        drawMenuScreen(g);
                        break;
                    case 4:
                        drawGame(g);
                        // The clip is reset to the full 240 by 320 area before the keypad is drawn
                        // over the game.
                        g.setClip(0, 0, 240, 320);
                        // On-screen keypad
                        if (keypadMode == 0) {
                            for (int col = 0; col < 3; col++) {
                                for (int row = 0; row < 3; row++) {
                                    if (keypadSprite != null) {
                                        // Palette 1 highlights a cell while the pointer is held in
                                        // it. The test box here is the plain 35-pixel cell, not
                                        // the wider hit box used in updateFrame.
                                        keypadSprite.setPalette(pointerDown && isPointInRect(col * 35, 190 + row * 35, 35, 35) ? 1 : 0);
                                        int key = col + row * 3;
                                        // Below gameStage 3 only cells 1, 3, 5 and 7 are drawn;
                                        // from stage 3 on, cells 0 and 2 are added. Cells 4, 6 and
                                        // 8 are never drawn in the grid.
                                        if (gameStage < 3 && key != 0 && key != 2 && key != 6 && key != 8 && key != 4
                                                || gameStage >= 3 && key != 6 && key != 8 && key != 4) {
                                            keypadSprite.paintFrame(g, key, col * 35, 190 + row * 35, 0);
                                        }
                                        keypadSprite.setPalette(pointerDown && isPointInRect(195, 250, 35, 35) ? 1 : 0);
                                        // Frame 4 is the key-53 button, drawn at its own position
                                        // with its own highlight state.
                                        if (key == 4) {
                                            keypadSprite.paintFrame(g, key, 195, 250, 0);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        drawMenuInput(g);
                        break;
                    case 10:
                        drawProcessState(g);
                        break;
                    case 12:
                        drawScreen(g);
                        break;
                    case 13:
                        drawGameState(g);
                        break;
                    case 14:
                        drawMenuScreen(g);
                        break;
                    case 23:
                        drawCredits(g);
                        break;
                    case 24:
                        drawResults(g);
                        break;
                    case 25:
                        drawInputScreen(g);
                        break;
                    case 100:
                        drawIntro(g);
                        break;
                    case 101:
                        drawOverlay(g);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {}
            // currentGraphics is set only for the duration of a render pass.
            currentGraphics = null;
        }
    }

    /**
     * Copies the finished buffer to the screen, then paints the 80-pixel band below the 320-pixel
     * game area black.
     */
    public final synchronized void paint(Graphics g) {
        if (bufferImage != null) {
            g.drawImage(bufferImage, 0, 0, 0);
            g.setClip(0, 320, 240, 80);
            g.setColor(0);
            g.fillRect(0, 320, 240, 80);
        }
    }

    /**
     * Only this method sets stateFrame to -1. pushMenuState and popMenuState write 0 instead, so
     * their first updated frame counts as 1.
     */
    private static void setState(int newState) {
        state = newState;
        stateFrame = -1;
    }

    private static int getState() {
        return state;
    }

    /**
     * Saves state, menu and selection in the next slot before a submenu replaces them, so the
     * stack arrays must be allocated and deep enough for the nesting. The selection reset to 1 is
     * normally overwritten by setMenu.
     */
    private static void pushMenuState() {
        stackTop++;
        stateStack[stackTop] = state;
        menuStack[stackTop] = currentMenu;
        selectionStack[stackTop] = menuSelection;
        menuSelection = 1;
        stateFrame = 0;
    }

    /**
     * Restores the saved state directly, without setState, and rebuilds the saved menu through
     * setMenu so its flags and scroll window are recomputed. setMenu runs before stackTop drops,
     * so the entry being popped still counts when menuInGame is worked out.
     */
    private static void popMenuState() {
        state = stateStack[stackTop];
        setMenu(menuStack[stackTop], selectionStack[stackTop]);
        stackTop--;
        stateFrame = 0;
    }

    private static void clearMenuStack() {
        stackTop = -1;
        stateFrame = 0;
    }

    /**
     * Order matters: the push records the current menu and selection before setMenu overwrites
     * them.
     */
    private static void openSubMenu(int[] menu) {
        pushMenuState();
        setMenu(menu, 1);
    }

    /**
     * Compares only the low 16 bits, so flag bits never hide a match. The title and soft-key slots
     * are not searched, and -1 means the id is absent.
     */
    private static int findMenuItem(int[] menu, int id) {
        for (int i = 1; i < menu.length - 2; i++) {
            if ((menu[i] & 0xffff) == id) {
                return i;
            }
        }
        return -1;
    }

    private static void setMenu(int[] menu, int selection) {
        // Main menu rows are 44 pixels apart; all other menus use 40.
        menuLineHeight = menu == mainMenu ? 44 : 40;
        menuAnimFrame = 0;
        menuInGame = false;
        // A game state (4) anywhere on the stack makes the menu draw as an in-game overlay,
        // centred in the menu box instead of on the screen.
        for (int i = 0; i <= stackTop; i++) {
            if (stateStack[i] == 4) {
                menuInGame = true;
                break;
            }
        }
        // 0x90000 combines the greyed-out and not-selectable flags, so item 19 is locked while
        // unlockLevel is below 2.
        if (menu == optionsMenu) {
            int index = findMenuItem(menu, 19);
            if (index != -1 && unlockLevel < 2) {
                menu[index] |= 0x90000;
            } else {
                menu[index] &= ~0x90000;
            }
        }
        // With mainMenu as declared, id 2 is in slot 2, id 83 in slot 3 and id 64 in slot 5. A
        // default selection of 1 moves to slot 2 when a saved game exists; otherwise it moves to
        // slot 5 unless that item is hidden. Id 2 is checked first, so it wins when both are
        // shown.
        if (menu == mainMenu) {
            int continueIndex = findMenuItem(menu, 2);
            if (continueIndex != -1) {
                if (savedGame == -1) {
                    menu[continueIndex] |= 0x20000;
                } else {
                    menu[continueIndex] &= ~0x20000;
                    if (selection == 1) {
                        selection = continueIndex;
                    }
                }
            }
            int bonusIndex = findMenuItem(menu, 83);
            if (bonusIndex != -1) {
                if (unlockLevel < 2) {
                    menu[bonusIndex] |= 0x90000;
                } else {
                    menu[bonusIndex] &= ~0x90000;
                }
            }
            int index64 = findMenuItem(menu, 64);
            if (index64 != -1) {
                if (savedGame == -1 && unlockLevel == 1) {
                    menu[index64] |= 0x20000;
                } else {
                    menu[index64] &= ~0x20000;
                    if (selection == 1) {
                        selection = index64;
                    }
                }
            }
        }
        // Line offsets and counts are rebuilt from scratch every time a menu is set.
        for (int i = 0; i < menuLineOffsets.length; i++) {
            menuLineOffsets[i] = 0;
        }
        menuExtraLines = 0;
        int[] lineBuffer = new int[40];
        currentMenu = menu;
        menuSelection = selection;
        menuItemCount = 0;
        menuSelectableCount = 0;
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            int item = currentMenu[i];
            // Only a hidden item with id 67 is skipped here. Other hidden items still add their
            // extra lines to the running offsets but are not counted.
            if ((currentMenu[i] & 0x20000) == 0 || (item & 0xffff) != 67) {
                byte[] text = getMenuText(item & 0xffff);
                // The splitLines result minus 1 is added to the previous entry. A result of 1 adds
                // nothing; a result of 3 after an offset of 1 stores 3.
                menuLineOffsets[i] = (byte) (menuLineOffsets[i - 1] + (Sprite.splitLines(text, 0, text.length, 10, lineBuffer) - 1));
                if ((currentMenu[i] & 0x20000) == 0) {
                    menuItemCount++;
                    if ((currentMenu[i] & 0x80000) == 0) {
                        menuSelectableCount++;
                        // Ends up as the offset of the last visible selectable item, which sizes
                        // the text block when drawing.
                        menuExtraLines = menuLineOffsets[i];
                    }
                }
            }
        }
        // Guarded because with no selectable items the loop below would never end.
        if (menuSelectableCount > 0) {
            // Move the selection off hidden or unselectable items
            while ((currentMenu[menuSelection] & 0xa0000) != 0) {
                menuSelection++;
                if (menuSelection > currentMenu.length - 3) {
                    menuSelection = 1;
                }
            }
        }
        // Three rows are visible. The scroll window is computed only after the item counts are
        // known.
        defaultVisibleRows = 3;
        menuVisibleRows = defaultVisibleRows;
        updateMenuScroll();
        // Soft keys come from the last two slots; drawMenuSoftKeys may later blank them for greyed
        // items.
        softKeyRight = currentMenu[currentMenu.length - 2];
        softKeyLeft = currentMenu[currentMenu.length - 1];
    }

    /**
     * Clips to the 18-pixel strip at the bottom of the 320-pixel area. Outside a game it paints
     * frame 0 of sprite 41 at the screen centre.
     */
    private static void drawSoftKeyBar(Graphics g) {
        g.setClip(0, 302, 240, 18);
        if (menuInGame) {
            g.setColor(backgroundColor);
            g.fillRect(0, 320, 240, 0);
            return;
        }
        sprites[41].setPalette(0);
        sprites[41].paintFrame(g, 0, 120, 160, 0);
    }

    /**
     * Soft-key ids map to sprite frames as 26 + (id - 58), so 58 uses frame 26 and 59 uses frame
     * 27; useAltSoftKeys swaps in frames 34 and 35 instead. The right key's hit box is measured
     * back from x 240 by its frame width.
     */
    private static void drawSoftKeys(Graphics g, int rightKey, int leftKey) {
        int leftWidth = sprites[8].getFrameWidth(26 + (leftKey - 58), 0);
        // In state 5 the left key is always drawn; elsewhere only when it is not 66 and the
        // highlighted item is not greyed out.
        if (state == 5 || leftKey != 66 && (currentMenu[menuSelection] & 0x10000) == 0) {
            sprites[8].setPalette(pointerDown && isPointInRect(0, 300, leftWidth, 20) ? 1 : 0);
            sprites[8].paintFrame(g, useAltSoftKeys() ? 34 : 26 + (leftKey - 58), 0, 320, 0);
            sprites[8].setPalette(0);
        }
        if (rightKey != 66) {
            int rightWidth = sprites[8].getFrameWidth(26 + (rightKey - 58), 0);
            sprites[8].setPalette(pointerDown && isPointInRect(240 - rightWidth, 300, rightWidth, 20) ? 1 : 0);
            sprites[8].paintFrame(g, useAltSoftKeys() ? 35 : 26 + (rightKey - 58), 240, 320, 0);
            sprites[8].setPalette(0);
        }
    }

    /**
     * Centres the block of visible items around y 189 (15 pixels higher for non-main menus), or
     * within the menu box when shown in game. For example, the main menu with no save and
     * unlockLevel 1 has 6 visible items, more than 3 rows, so textHeight is 2 * 44 = 88 and top is
     * 189 - 44 - 44 = 101.
     */
    private static void drawMenuItems(Graphics g) {
        font.lineSpacing = 1;
        int textHeight = (menuItemCount - 1) * menuLineHeight + menuExtraLines * (font.lineSpacing + (font.fontMetrics[0] & 0xff));
        if (menuItemCount > menuVisibleRows) {
            textHeight = (menuVisibleRows - 1) * menuLineHeight;
        }
        int top = 189 - textHeight / 2 - menuLineHeight + (currentMenu == mainMenu ? 0 : -15);
        if (menuInGame) {
            top = menuBoxY + menuBoxHeight / 2 - textHeight / 2 - menuLineHeight;
        }
        if (currentMenu == descriptionMenu) {
            top -= 15;
        }
        // Main and pause menus get no boxes. Other menus get a title box 32 pixels above the items
        // (unless the title id is 66) and a body box two line heights taller than the text.
        if (currentMenu != mainMenu && currentMenu != pauseMenu) {
            if ((currentMenu[0] & 0xffff) != 66) {
                drawGradientBox(g, top - 32, 30, -3004672, -181746, 16777215);
                font.setPalette(0);
                font.drawString(g, getMenuText(currentMenu[0] & 0xffff), 120, top - 16, 3);
            }
            drawGradientBox(g, top, textHeight + menuLineHeight * 2, -847151431, -843467302, 16777215);
        }
        int first = 1;
        int last = currentMenu.length - 3;
        // When scrolling, arrows frame the window and only the rows from menuFirstVisible on are
        // drawn.
        if (menuItemCount > menuVisibleRows) {
            // Scroll arrows
            sprites[10].paintFrame(g, 59, 120, top + menuLineHeight - 3, 0);
            sprites[10].paintFrame(g, 60, 120, top + menuLineHeight + textHeight + 3, 0);
            first = menuFirstVisible;
            last = first + menuVisibleRows - 1;
        }
        int row = 1;
        for (int i = first; i <= last; i++) {
            int item = currentMenu[i];
            if ((item & 0x20000) != 0) {
                // A hidden item inside the window extends it by one slot, so the window still
                // holds menuVisibleRows visible items.
                if (menuItemCount > menuVisibleRows) {
                    last++;
                }
            } else {
                font.setPalette((item & 0x10000) != 0 ? 2 : 0);
                // Remembers the y of the latest drawn item, 12 pixels (main menu) or 14 pixels
                // (other menus) above its row position.
                lastItemY = top + menuLineHeight + menuLineOffsets[i] * (font.lineSpacing + font.fontMetrics[0] & 0xff)
                        - (currentMenu == mainMenu ? 12 : 14);
                int extraLines = menuLineOffsets[i] - menuLineOffsets[i - 1];
                // Single-line items get a background frame under the text. Wrapped items are drawn
                // as a page centred halfway through the extra lines they add.
                if (extraLines == 0) {
                    sprites[8].paintFrame(g, currentMenu == mainMenu ? 23 : 19, 120,
                            top + row * menuLineHeight + menuLineOffsets[i] * (font.lineSpacing + font.fontMetrics[0] & 0xff), 0);
                    font.drawString(g, getMenuText(item & 0xffff), 120,
                            top + row * menuLineHeight + menuLineOffsets[i] * (font.lineSpacing + font.fontMetrics[0] & 0xff), 3);
                } else {
                    font.drawPage(g, getMenuText(item & 0xffff), 120,
                            top + row * menuLineHeight + menuLineOffsets[i - 1] * (font.lineSpacing + font.fontMetrics[0] & 0xff)
                            + extraLines * (font.lineSpacing + font.fontMetrics[0] & 0xff) / 2, 3);
                }
                // row counts drawn items only, so hidden items leave no gap.
                row++;
            }
        }
    }

    /**
     * Redraws the selected item over the list in a highlight palette, recomputing the same top as
     * drawMenuItems so the two line up.
     */
    private static void drawMenuSelection(Graphics g) {
        if (menuSelectableCount <= 0) {
            return;
        }
        font.lineSpacing = 1;
        int textHeight = (menuItemCount - 1) * menuLineHeight + menuExtraLines * (font.lineSpacing + font.fontMetrics[0] & 0xff);
        if (menuItemCount > menuVisibleRows) {
            textHeight = (menuVisibleRows - 1) * menuLineHeight;
        }
        int top = 189 - textHeight / 2 - menuLineHeight + (currentMenu == mainMenu ? 0 : -15);
        if (menuInGame) {
            top = menuBoxY + menuBoxHeight / 2 - textHeight / 2 - menuLineHeight;
        }
        if (currentMenu == descriptionMenu) {
            top -= 15;
        }
        int item = currentMenu[menuSelection];
        int index = menuSelection;
        int extraLines = menuLineOffsets[index] - menuLineOffsets[index - 1];
        // Hidden items between the window start and the selection are not on screen, so each one
        // lowers the row index. For example, a window starting at 1 with the selection in slot 4
        // and slot 2 hidden gives row 3.
        for (int i = menuFirstVisible; i < menuSelection; i++) {
            if ((currentMenu[i] & 0x20000) != 0) {
                index--;
            }
        }
        int row = index - (menuFirstVisible - 1);
        int y;
        if (extraLines > 0) {
            y = top + row * menuLineHeight + menuLineOffsets[row - 1] * (font.lineSpacing + font.fontMetrics[0] & 0xff)
                    + extraLines * (font.lineSpacing + font.fontMetrics[0] & 0xff) / 2;
        } else {
            y = top + row * menuLineHeight + menuLineOffsets[row] * (font.lineSpacing + font.fontMetrics[0] & 0xff);
        }
        byte[] text = getMenuText(item & 0xffff);
        font.prepareString(text);
        // Uses palette 2 while menuConfirmTimer runs or for a greyed item, and palette 1
        // otherwise.
        font.setPalette(menuConfirmTimer > 0 ? 2 : (item & 0x10000) != 0 ? 2 : 1);
        if (extraLines > 0) {
            font.drawPage(g, text, 120, y, 3);
        } else {
            font.drawString(g, text, 120, y, 3);
        }
        // For descriptionMenu, text 435 + selection - 1 (slot 1 shows text 435) scrolls left 3
        // pixels per draw from x 250 and restarts there once it passes -480.
        if (currentMenu == descriptionMenu) {
            // Scrolling description of the selected item
            drawGradientBox(g, 278, 20, -847151431, -843467302, 16777215);
            font.setPalette(0);
            font.drawString(g, getText(435 + menuSelection - 1), tickerX, 288, 6);
            tickerX -= 3;
            if (tickerX < -480) {
                tickerX = 250;
            }
        }
    }

    /**
     * Ids 12, 16 and 52 pick a variant text. Id 12 shows text 12 when toggleOption is set and text
     * 13 otherwise; ids 16 and 52 add cycleOptionA or cycleOptionB, so the following text ids hold
     * the other choices.
     */
    private static byte[] getMenuText(int id) {
        if (id == 12) {
            return getText(toggleOption ? id : id + 1);
        }
        if (id == 16) {
            return getText(id + cycleOptionA);
        }
        if (id == 52) {
            return getText(id + cycleOptionB);
        }
        return getText(id);
    }

    private static void drawMenuSoftKeys(Graphics g) {
        softKeyRight = currentMenu[currentMenu.length - 2];
        softKeyLeft = currentMenu[currentMenu.length - 1];
        // For a greyed item, any soft key 59 becomes 66, which drawSoftKeys leaves undrawn on the
        // right and draws on the left only in state 5.
        if ((currentMenu[menuSelection] & 0x10000) != 0) {
            if (softKeyRight == 59) {
                softKeyRight = 66;
            }
            if (softKeyLeft == 59) {
                softKeyLeft = 66;
            }
        }
        drawSoftKeyBar(g);
        drawSoftKeys(g, softKeyRight, softKeyLeft);
    }

    /**
     * Picks menuFirstVisible so the selection sits in the middle of the window. It steps back over
     * up to half the row count of visible items, then counts visible items after the selection and
     * pulls the window up by however many are missing below. menuScrolled is set to 1 only when
     * the start actually changes.
     */
    private static void updateMenuScroll() {
        int half = menuVisibleRows / 2;
        if (menuItemCount > menuVisibleRows) {
            int above = 0;
            int i;
            for (i = menuSelection - 1; i > 0 && above < half; i--) {
                if ((currentMenu[i] & 0x20000) == 0) {
                    above++;
                }
            }
            int start = i + 1;
            int below = 0;
            // For an odd row count, the downward count starts just past the selection itself.
            for (int j = menuSelection + menuVisibleRows % 2; j <= currentMenu.length - 3 && below < half; j++) {
                if ((currentMenu[j] & 0x20000) == 0) {
                    below++;
                }
            }
            // For example, with mainMenu as declared, 3 rows and the selection in slot 8, the
            // backward walk finds slot 7 and stops, so start is 7. Nothing lies below, so newFirst
            // is 7 - (1 - 0) = 6 and the window shows slots 6 to 8.
            int newFirst = start - (half - below);
            if (newFirst != menuFirstVisible) {
                menuFirstVisible = newFirst;
                menuScrolled = 1;
            }
        } else {
            // When all items fit, the window always starts at slot 1.
            menuFirstVisible = 1;
        }
    }
}
