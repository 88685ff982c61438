/*
 * Holds the state and drawing code of the game's screens: input, saved progress, menus, pop-up
 * dialogs and the loading and prompt screens. Menus grow as parallel label and entry arrays, one
 * row per addMenuItem call, until clearMenu empties them. A dialog runs in a fixed order:
 * showMessage or showMessageWithImage resets it and calls initDialog to lay it out, updateDialog
 * reads input each frame, paintDialog draws it, and closeDialog restores the saved soft-key labels
 * and frameTick before handleAction acts on nextState. checkUnlocks turns a finished level into
 * bonuses, stars and a submitted score total, and loadSaveData reads stored progress back in a
 * fixed byte order. paintState draws whichever screen setState last selected.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Shared application object; handleAction checks its offlineMode flag before submitting a race
     * score.
     */
    public static DCRappel app;
    public Graphics graphics;
    public boolean exitRequested;
    public static int screenWidth;
    public static int screenHeight;
    public static int tickCount;
    /**
     * Direction input for the current frame; updateDialog acts on a press only while the matching
     * held value is zero, so a key kept down across frames acts once.
     */
    public int horizontalInput;
    public int verticalInput;
    public int actionInput;
    public int menuInput;
    public int heldHorizontal;
    public int heldVertical;
    private boolean loaded = false;
    /**
     * initDialog saves this in savedFrameTick and sets it to 2, and closeDialog puts it back;
     * paintDialog clears the screen to the dialog colour only when it is 1.
     */
    public static int frameTick = 0;
    private boolean firstFrame = true;
    public int pageIndex = 0;
    public Image menuImage;
    public byte saveVersion;
    public int selectedItem = 0;
    public Image titleImage;
    public boolean levelLoaded = false;
    /**
     * One-element array reused as the submitScores payload: checkUnlocks fills it with the sum of
     * levelScores, handleAction case 8 with race.score / 10.
     */
    public static int[] bestScores = new int[1];
    public short difficulty = 1;
    public byte completedMask = 0;
    public byte unlockMask = 0;
    /**
     * Bit i is set for each collected item; checkUnlocks counts only the low 10 bits.
     */
    public short collectedMask = 0;
    /**
     * Star count, 0 to 3, for each of the 11 levels, indexed by selectedItem; checkUnlocks only
     * ever raises it.
     */
    public byte[] levelStars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Marks levels whose bonus has already been granted, so checkUnlocks adds each level bonus to
     * maxLimit at most once.
     */
    public boolean[] addPopup = {false, false, false, false, false, false, false, false, false, false, false};
    public boolean bonusOneDone = false;
    public boolean bonusTwoDone = false;
    public boolean bonusThreeDone = false;
    public int[] levelScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static Race race;
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public int maxSpeed = 55;
    public int startTime = 0;
    public int displayValue = 0;
    public int pauseTime = 0;
    public int penaltyTime = 0;
    public int bonusTime = 0;
    public int lastTime = 0;
    public int targetX;
    public int targetY;
    public int checkpoint = 0;
    public Image carImage;
    public Image shadowImage;
    public byte[] iconData;
    public byte[] medalData;
    public Image bgImage;
    public Image footerImage;
    /**
     * menuLabels and menuEntries are always replaced together and have the same length; entry row
     * i is {id, value, extraValue} for label row i.
     */
    public String[][] menuLabels;
    public int[][] menuEntries;
    public int menuScroll;
    public int menuIndex;
    public boolean needsRedraw2 = false;
    public int lapCount;
    public int previousFrame = 0;
    public int animFrameIndex = 0;
    public boolean animChanged = false;
    /**
     * Running total that checkUnlocks raises by a level bonus and then stores as the level score
     * when it beats the old one.
     */
    public int maxLimit;
    public Image bgImage2;
    public byte[] gaugeData;
    /**
     * Compared against gaugeMaxTable times a markerPercentTable percentage to decide the star
     * level.
     */
    public int animValue;
    public int animFrame;
    public int extra = 0;
    public int extraCount = 0;
    /**
     * Step of stepAnimation, +1 or -1, flipped at frames 6 and 1.
     */
    public int animDirection = 1;
    /**
     * Dialog box rectangle in screen pixels; written by setScreen and then adjusted by initDialog.
     */
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    /**
     * Text position and area measured from the box corner, with a 10-pixel inset on each side.
     */
    public int textX;
    public int textY;
    public int textAreaWidth;
    public int textAreaHeight;
    public int textOffsetX;
    public int textOffsetY;
    public int lineWidth;
    public int lineAreaHeight;
    public int scrollOffset;
    public int visibleLines;
    public String[] dialogLines;
    public int titleHeight;
    public String dialogTitle;
    /**
     * True when the wrapped lines do not all fit; paintDialog then draws the scroll bar and the
     * text is wrapped 6 pixels narrower.
     */
    public boolean needsScroll;
    public int clipY;
    /**
     * Direction of the last horizontal press in a dialog: true for right. The guarded handleAction
     * cases act only when it is true.
     */
    public boolean scrollUp;
    public boolean needsRedraw = false;
    public boolean firstDraw = false;
    /**
     * Soft-key label ids and frameTick saved by initDialog and restored by closeDialog.
     */
    public int savedBottomId;
    public int savedFocusRow;
    public int nextState;
    public int savedFrameTick;
    public Image dialogImage;
    public byte[] dialogImageData;
    /**
     * Sprite index inside dialogImageData, not a pixel size.
     */
    public int dialogImageSize;
    /**
     * -1 turns the splash animation off; from 0 upward paintDialog cycles it through sprites 30 to
     * 39 of gaugeData.
     */
    public int splashCounter;
    /**
     * Five values passed to updateItems for the dialog title: [0] screen width, [1] title width,
     * [2] -1, [3] the x that paintDialog draws the title at, [4] 25.
     */
    public int[] dialogItems = new int[5];
    public int waitTicks;
    public String[] helpLines = new String[5];
    public boolean finished = false;
    public Image spriteData;
    public Image spriteData5;
    public byte[] spriteOffsets;
    public Image spriteData2;
    public Image spriteData3;
    public Image spriteData4;
    public byte[] fontData;
    public int maxWidth;
    public int backgroundColor;
    public static boolean layoutDone;
    public int blinkCounter = 0;
    /**
     * Screen chosen for paintState; -1, set after each repaint request, draws nothing.
     */
    public int drawState = -1;
    public Image splashImage;
    public static final int[] textIds;
    /**
     * State that startTextScroll and advanceScroll select; 4 is the progress bar, 6 the
     * text-and-bar screen.
     */
    public int scrollStep = 4;
    /**
     * Progress of the loading bar out of scrollMax; 0 in scrollMax hides the bar.
     */
    public int scrollPos;
    public int scrollMax;
    public int scrollMessage = 0;
    public int focusRow;
    public int bottomId;
    public int softKeyHeight;
    public int footerY;
    public int lineHeight2;
    public boolean hasNitro;
    public int lastKey;
    public static Image markImage;
    public Image frameImage;
    /**
     * 27 saved integers, read back by loadSaveData.
     */
    public int[] stateFlags = new int[27];
    public static final int[] gaugeMaxTable;
    public static final int[] markerPercentTable;
    public static final int[] levelBonuses;
    public static int[] levelNames;
    /**
     * Picks layout details: 42 changes the dialog's first soft-key label, 10 and above the
     * loading-screen colours, and 0 and 41 keep the full screen height after paintState.
     */
    public static int gameMode;
    public boolean muted = false;
    public String[] wrappedText = null;

    /**
     * Draws a full-width band. y and height are passed as both the rectangle and the gradient
     * range, so the gradient spans the top quarter of the band; fillTop is the base colour and
     * outlineBottom the colour the gradient starts from.
     */
    public final void drawBar(int y, int height, int fillTop, int fillBottom, int outlineTop, int outlineBottom) {
        drawRoundedRect(0, y, screenWidth, height, y, height, fillTop, outlineBottom);
    }

    /**
     * Fills the rectangle with topColor, then draws gradientEnd / 4 one-pixel rows from
     * gradientStart + 1 down, each blended from bottomColor toward topColor. With gradientEnd 40
     * there are 10 rows and row 5 uses t = 5*256/10 = 128, halfway. Below 4 there are no rows and
     * no division is done. The clip is reset to the whole screen first, so an earlier clip does
     * not cut the band.
     */
    private void drawRoundedRect(int i, int j, int k, int l, int gradientStart, int gradientEnd, int topColor, int bottomColor) {
        graphics.setColor(topColor);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(i, j, k, l);
        int segments = gradientEnd / 4;
        for (int s = 0; s < segments; s++) {
            // only lines inside the filled rectangle get the gradient
            if (gradientStart + 1 + s < j || gradientStart + 1 + s >= j + l)
                continue;
            graphics.setColor(blendColor(bottomColor, topColor, (s << 8) / segments));
            graphics.fillRect(i, gradientStart + 1 + s, k, 1);
        }
    }

    /**
     * Blends each 8-bit channel linearly from from toward to, with t in 256ths, capped at 255. t =
     * 0 gives from exactly; t = 255 falls one step short of to. Example: from 0x000000 to 0xFF0000
     * at t = 128 gives red 255*128 >> 8 = 127, so 0x7F0000. Bits above the 24 colour bits are
     * dropped.
     */
    private static int blendColor(int from, int to, int t) {
        if (t > 255)
            t = 255;
        int r = from >> 16 & 0xff;
        int g = from >> 8 & 0xff;
        int b = from & 0xff;
        return (r + (((to >> 16 & 0xff) - r) * t >> 8) << 16)
                + (g + (((to >> 8 & 0xff) - g) * t >> 8) << 8)
                + (b + (((to & 0xff) - b) * t >> 8));
    }

    /**
     * The next addMenuItem starts a new one-row menu because menuEntries is null.
     */
    private void clearMenu() {
        menuScroll = 0;
        menuLabels = (String[][]) null;
        menuEntries = (int[][]) null;
    }

    private void addMenuItem(int id, String label) {
        addMenuItem(id, new String[]{label}, 0, 0);
    }

    private void addMenuItems(int id, String[] labels) {
        for (int i = 0; i < labels.length; i++) {
            addMenuItem(id, labels[i]);
        }
    }

    private void addMenuItem(int id, String label, int value) {
        addMenuItem(id, new String[]{label}, value, 0);
    }

    /**
     * Only the first label of the array is kept.
     */
    private void addMenuItem(int id, String[] labels, int value) {
        addMenuItem(id, new String[]{labels[0]}, value, 0);
    }

    /**
     * Copies the old rows into arrays one row longer and appends the new one, so building n items
     * copies about n*n/2 references. A null menuEntries counts as zero rows.
     */
    private void addMenuItem(int id, String[] labels, int value, int extraValue) {
        int count;
        String[][] newLabels = new String[(count = menuEntries != null ? menuEntries.length : 0) + 1][];
        int[][] newEntries = new int[count + 1][];
        int i;
        for (i = 0; i < count; i++) {
            newEntries[i] = menuEntries[i];
            newLabels[i] = menuLabels[i];
        }
        newLabels[i] = labels;
        newEntries[i] = new int[]{id, value, extraValue};
        menuLabels = newLabels;
        menuEntries = newEntries;
    }

    /**
     * Returns the extraValue column, index 2, of the focused row, not the value column.
     */
    private int selectedMenuValue() {
        return menuEntries[menuIndex][2];
    }

    /**
     * Returns the pixel width of the widest label in the given column; the catch skips rows that
     * are null or too short to have that column.
     */
    private int maxLabelWidth(int column) {
        int widest = 0;
        for (int i = 0; i < menuLabels.length; i++) {
            // rows without this column are skipped
            try {
                int width = stringWidth(menuLabels[i][column]);
                if (widest < width) {
                    widest = width;
                }
            } catch (Exception e1) {}
        }
        return widest;
    }

    /**
     * Draws a vertical scroll bar. The track is height minus two arrow-glyph heights, and the
     * thumb length is the visible share (total - current) / total of it, at least 10 pixels.
     * Example: height 100 with 8-pixel arrows gives an 84-pixel track, and total 20 with current
     * 12 gives a thumb of 84*8/20 = 33. The thumb offset is scale(value, current, keyH - h). total
     * must not be 0.
     */
    private void drawScrollBar(int value, int current, int x, int y, int height, int total) {
        int keyH = height - (glyphHeight(iconData, 5) << 1);
        int keyY = y + glyphHeight(iconData, 5);

        int h = (keyH * (total - current)) / total;
        if (h < 10)
            h = 10;
        int startH = keyY + scale(value, current, keyH - h);
        setClipBounds(0, 0, screenWidth, screenHeight);
        int centrer = 3;
        // Shifts x so the arrow glyph is centred on the 3-pixel-wide track.
        x += centrer - glyphWidth(iconData, 5) >> 1;
        drawGlyphSprite(bgImage, x, keyY - glyphHeight(iconData, 5) - 2, 5, 0, iconData);
        drawGlyphSprite(bgImage, x, keyY + keyH + 2, 4, 0, iconData);
        drawBorderRect(x + (centrer - glyphWidth(iconData, 5) >> 1), keyY - glyphHeight(iconData, 5) - 2, glyphWidth(iconData, 5), glyphHeight(iconData, 5), 0, 0);
        drawBorderRect(x + (centrer - glyphWidth(iconData, 5) >> 1), keyY + keyH + 2, glyphWidth(iconData, 5), glyphHeight(iconData, 5), 0, 0);
        x++;
        fillRectColor(0x00002935, x, keyY, 3, keyH);
        fillRectColor(0x00102040, x, startH + 1, 5, h - 1);
        fillRectColor(0x006AE4FA, x - 1, startH, 5, h - 1);
        fillRectColor(0x00FFFFFF, x, startH + 1, 3, h - 3);
    }

    /**
     * Drops the references to the dialog and gauge images so the memory can be reclaimed.
     */
    private void releaseDialogImages() {
        bgImage2 = null;
        gaugeData = null;
        frameImage = null;
        shadowImage = null;
        carImage = null;
    }

    /**
     * Handles a level result in two phases chosen by animFrame. At frame 30, if the formatted
     * displayValue sorts at or before the formatted levelNames entry by String.compareTo, the
     * level's bonus is added to maxLimit once and shown; level 10 never gets a bonus. After frame
     * 30, a maxLimit at least as high as the stored score becomes the new score, at most one new
     * star level is granted per call, and the total of all level scores is submitted.
     */
    private void checkUnlocks() {
        String a1 = formatDisplay(displayValue, true);
        String a2 = formatDisplay(levelNames[selectedItem], false);
        if (animFrame == 30 && a1.compareTo(a2) <= 0) {
            if (selectedItem == 10) {
                return;
            }
            if (addPopup[selectedItem] == false) {
                int a3 = levelBonuses[selectedItem];
                if (selectedItem == 7) {
                    // bonus level: 50 points for each collected item
                    short a5 = collectedMask;
                    a3 = 0;
                    for (int a4 = 0; a4 < 10; a4++) {
                        if (((a5 & 1) == 1)) {
                            a3 = a3 + 50;
                        }
                        a5 >>= 1;
                    }
                }
                maxLimit = maxLimit + a3;
                addPopup[selectedItem] = true;
                showMessageWithImage(getLine(0x4a, selectedItem), new String[]{
                            getLine(0x4d, selectedItem)
                        }, bgImage2, gaugeData, 20 + selectedItem, true);
                setLabels(0, 4);
                // nextState 1 makes the confirming key only close the dialog, through handleAction
                // case 1.
                nextState = 1;
            }
        } else if (animFrame > 30 && maxLimit >= levelScores[selectedItem]) {
            levelScores[selectedItem] = maxLimit;
            // The else-if chain tests the highest star first, so reaching the 3-star mark from 0
            // skips the 1- and 2-star messages. Example with made-up table values: a maximum of
            // 200 and 75 percent need animValue of at least 150.
            if (levelStars[selectedItem] < 3 && animValue >= (gaugeMaxTable[selectedItem] * markerPercentTable[2]) / 100) {
                levelStars[selectedItem] = 3;
                showMessageWithImage(getLine(0x3e, 0), new String[]{
                            getLine(0x3f, 2)
                        }, footerImage, medalData, 2, true);
                setLabels(0, 4);
                nextState = 1;
            } else if (levelStars[selectedItem] < 2 && animValue >= (gaugeMaxTable[selectedItem] * markerPercentTable[1]) / 100) {
                levelStars[selectedItem] = 2;
                showMessageWithImage(getLine(0x3e, 0), new String[]{
                            getLine(0x3f, 1)
                        }, footerImage, medalData, 1, true);
                setLabels(0, 4);
                nextState = 1;
            } else if (levelStars[selectedItem] < 1 && animValue >= (gaugeMaxTable[selectedItem] * markerPercentTable[0]) / 100) {
                levelStars[selectedItem] = 1;
                showMessageWithImage(getLine(0x3e, 0), new String[]{
                            getLine(0x3f, 0)
                        }, footerImage, medalData, 0, true);
                setLabels(0, 4);
                nextState = 1;
            }
            // Adds up every level's score, including ones not changed in this call, for the
            // leaderboard total.
            int a2b = 0;
            for (int i = 0; i < levelScores.length; i++) {
                a2b = a2b + levelScores[i];
            }
            bestScores[0] = a2b;
            DCRappel.menuScreen.submitScores(0, bestScores, null);
            needsRedraw2 = true;
        }
    }

    /**
     * The direction flips before the step, so frames go 5, 6, 5, ... 2, 1, 2; starting from 0 with
     * the default direction, the first step gives 1.
     */
    private void stepAnimation() {
        // ping-pong between frames 1 and 6
        if (animFrameIndex == 6) {
            animDirection = -1;
        } else if (animFrameIndex == 1) {
            animDirection = 1;
        }
        // previousFrame and animChanged tell the painter which frame was replaced.
        previousFrame = animFrameIndex;
        animFrameIndex += animDirection;
        animChanged = true;
    }

    /**
     * bottom and right are passed unchanged to initDialog, which hands them to setLabels as its
     * two label ids.
     */
    private void showMessage(String title, String lines[], int bottom, int right) {
        clearMessage();
        dialogTitle = title;
        dialogLines = lines;
        initDialog(bottom, right);
    }

    private void showMessageWithImage(String title, String lines[], Image image, byte data[], int sprite, boolean animate) {
        clearMessage();
        dialogImage = image;
        dialogImageSize = sprite;
        dialogImageData = data;
        dialogTitle = title;
        dialogLines = lines;
        // 0 starts the splash animation that paintDialog redraws every frame; -1 leaves it off.
        splashCounter = animate ? 0 : -1;
        initDialog(gameMode == 42 ? 15 : 0, 2);
    }

    /**
     * Resets every dialog field so no image or splash from an earlier dialog carries over;
     * firstDraw makes the next paint draw the noise backdrop again.
     */
    private void clearMessage() {
        dialogTitle = null;
        dialogLines = null;
        dialogImage = null;
        dialogImageSize = 0;
        dialogImageData = null;
        splashCounter = -1;
        firstDraw = true;
        resetAnimation();
    }

    /**
     * Box is 7/8 of the screen wide and 2/3 of its height on screens under 128 pixels tall, half
     * otherwise, centred across and 20 pixels below centre. Example on 176x208: 154x104 at x 11, y
     * 72. closeDialog uses the same sizes with a 30-pixel drop.
     */
    private void layoutDialog() {
        int width = screenWidth - (screenWidth >> 3);
        int height = screenHeight - screenHeight / (screenHeight < 128 ? 3 : 2);
        setScreen(screenWidth - width >> 1, (screenHeight - height >> 1) + 20, width, height);
    }

    private void setScreen(int x, int y, int w, int h) {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
    }

    /**
     * Needs boxWidth and boxHeight from an earlier setScreen and a lineHeight2 above 0. A title
     * pushes the text down by lineHeight2 + 4; an image pushes it down by its glyph height and
     * makes the box that much taller. The box is then capped to screenHeight - 20, centred
     * vertically, and the text area is inset 10 pixels. Lines are wrapped to fit, the text block
     * is centred in the leftover height, and frameTick is saved and set to 2 until closeDialog.
     */
    private void initDialog(int right, int bottom) {
        paintLayer(2);
        firstDraw = true;
        scrollOffset = 0;
        nextState = 0;
        // Saved before setLabels replaces them, so closeDialog can restore the labels of the
        // screen underneath.
        savedBottomId = bottomId;
        savedFocusRow = focusRow;
        setLabels(right, bottom);
        needsScroll = false;
        clipY = 0;
        int y = 10;
        if (dialogTitle != null) {
            titleHeight = lineHeight2 + 4;
            y = 10 + titleHeight;
            clipY += titleHeight - 1;
            dialogItems[0] = screenWidth;
            dialogItems[1] = stringWidth(dialogTitle);
            dialogItems[3] = 0;
            dialogItems[4] = 25;
            dialogItems[2] = -1;
            updateItems(dialogItems, true);
        }
        if (dialogImage != null) {
            y += glyphHeight(dialogImageData, dialogImageSize);
            clipY += glyphHeight(dialogImageData, dialogImageSize) - 1;
            boxHeight += glyphHeight(dialogImageData, dialogImageSize) - 1;
        }
        if (boxHeight >= screenHeight)
            boxHeight = screenHeight - 20;
        boxY = screenHeight - boxHeight >> 1;
        textX = 10;
        textY = y;
        textAreaWidth = boxWidth - 10 - 10;
        textAreaHeight = boxHeight - y - 10;
        lineWidth = textAreaWidth;
        lineAreaHeight = textAreaHeight;
        dialogLines = wrapLines(dialogLines, lineWidth);
        // Example: 70 pixels of text area with a 16-pixel line holds 4 lines.
        visibleLines = lineAreaHeight / lineHeight2;
        if (visibleLines >= dialogLines.length) {
            visibleLines = dialogLines.length;
        } else {
            // not all lines fit: leave room for the scroll bar
            visibleLines = lineAreaHeight / lineHeight2;
            needsScroll = true;
            lineWidth -= 6;
            // Wrapping narrower can add lines, so dialogLines may grow while visibleLines stays
            // the same; the scroll limits use the new length.
            dialogLines = wrapLines(dialogLines, lineWidth);
        }
        int linesHeight = visibleLines * lineHeight2;
        textOffsetX = textX;
        // Centres the block in the free space: 4 lines of 16 in a 70-pixel area start 3 pixels
        // lower.
        textOffsetY = textY + (lineAreaHeight - linesHeight >> 1);
        lineAreaHeight = linesHeight;
        clipY = boxY;
        needsRedraw = true;
        savedFrameTick = frameTick;
        frameTick = 2;
    }

    /**
     * Undoes what initDialog saved: frameTick, soft-key labels, and the standard box geometry for
     * the next dialog.
     */
    private void closeDialog() {
        needsRedraw = false;
        frameTick = savedFrameTick;
        setLabels(savedFocusRow, savedBottomId);
        layoutDone = true;
        int width = screenWidth - (screenWidth >> 3);
        int height = screenHeight - screenHeight / (screenHeight < 128 ? 3 : 2);
        setScreen(screenWidth - width >> 1, (screenHeight - height >> 1) + 30, width, height);
    }

    /**
     * Always returns false. A horizontal press closes the dialog only when a label exists on that
     * side (focusRow for left, bottomId for right). closeDialog runs before handleAction so that a
     * dialog opened by the action saves the restored labels, not the old dialog's.
     */
    private boolean updateDialog() {
        needsRedraw |= updateItems(dialogItems, true);
        if (horizontalInput != 0 && heldHorizontal == 0) {
            scrollUp = horizontalInput > 0;
            if (!scrollUp && focusRow != 0 || scrollUp && bottomId != 0) {
                closeDialog();
                handleAction(nextState);
            }
        }
        if (verticalInput != 0 && heldVertical == 0) {
            // Keeps the first shown line between 0 and the line count minus visibleLines: 10 lines
            // with 4 visible allow 0 to 6.
            scrollOffset += verticalInput;
            if (scrollOffset < 0)
                scrollOffset = 0;
            else if (scrollOffset > dialogLines.length - visibleLines)
                scrollOffset = dialogLines.length - visibleLines;
            needsRedraw = true;
        }
        return false;
    }

    /**
     * Draws only after something has set needsRedraw; an active splash sets it again each time, so
     * the splash animates every frame.
     */
    private void paintDialog() {
        if (!needsRedraw)
            return;
        needsRedraw = false;
        paintLayer(2);
        if (frameTick == 1)
            fillRectColor(0x90B9, 0, 0, screenWidth, screenHeight);
        if (firstDraw) {
            drawNoise(0, 0, screenWidth, screenHeight);
            firstDraw = false;
        }
        drawBar(boxY, boxHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
        if (dialogTitle != null) {
            drawBar(boxY, titleHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
            setClipBounds(0, boxY, screenWidth, titleHeight);
            drawString(dialogTitle, dialogItems[3], 0, maxWidth, 0x1008);
        }
        setClipBounds(boxX + textOffsetX, boxY + textOffsetY, lineWidth, lineAreaHeight);
        for (int i = 0; i < visibleLines; i++)
            drawString(dialogLines[scrollOffset + i], 0, i * lineHeight2, maxWidth, (visibleLines <= 4 ? 2 : 0) | 0x1000);

        if (dialogImage != null) {
            int x = boxX + (boxWidth - glyphWidth(dialogImageData, dialogImageSize) >> 1);
            int y = boxY + titleHeight + (footerY - (boxY + titleHeight) - glyphHeight(dialogImageData, dialogImageSize) >> 1) - glyphOffsetY(dialogImageData, dialogImageSize);
            // bgImage2 goes centred in the space above the text; other images go between the title
            // and footerY.
            if (dialogImage == bgImage2) {
                x = boxWidth - glyphWidth(dialogImageData, dialogImageSize) >> 1;
                y = boxY + (textOffsetY - glyphHeight(dialogImageData, dialogImageSize) >> 1);
            }
            drawByteSprite(dialogImage, x, y, dialogImageSize, dialogImageData);
        }
        if (splashCounter > -1) {
            drawByteSprite(bgImage2, (boxWidth - glyphWidth(gaugeData, 30) >> 1) - glyphOffsetX(gaugeData, 30),
                    boxY + (textOffsetY - glyphHeight(gaugeData, 30) >> 1) - glyphOffsetY(gaugeData, 30),
                    30 + splashCounter % 10, gaugeData);
            needsRedraw = true;
            splashCounter++;
        }
        if (needsScroll)
            drawScrollBar(scrollOffset, dialogLines.length - visibleLines, boxX + textX + lineWidth + 4, boxY + textY, textAreaHeight - 4, dialogLines.length);
    }

    /**
     * a1 is the panel's total tick count, a2 the number of helpLines shown (at most 5, the array
     * size), and a3 whether markImage is drawn once the panel is fully open.
     */
    private void paintHelpPanel(int a1, int a2, boolean a3) {
        paintLayer(2);
        int fullHeight = lineHeight2 * a2 + 4;
        // the panel opens during the first 4 ticks and closes during the last 4
        int a4 = waitTicks < 4 ? fullHeight >> 4 - waitTicks : waitTicks > a1 - 4 ? fullHeight >> 4 - (a1 - waitTicks) : fullHeight;
        if (a4 > 1) {
            drawBar(screenHeight - a4 >> 1, a4, 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
            setClipBounds(0, 0, screenWidth, screenHeight);
            if (a4 == fullHeight && a3) {
                drawCentered(markImage);
            }
            setClipBounds(0, screenHeight - a4 >> 1, screenWidth, a4);
            for (int a5 = 0; a5 < a2; a5++) {
                drawString(helpLines[a5], 0, 4 + lineHeight2 * a5, maxWidth, 0x7002);
            }
        }
    }

    /**
     * Carries out the step chosen by nextState after a dialog closes. Cases that check scrollUp
     * act only on the right key; a left press falls through and does nothing more.
     */
    private void handleAction(int a1) {
        switch (a1) {
            case 1:
                closeDialog();
                return;

            // Discards the level and saves before setting the quitting flag.
            case 2:
                if (scrollUp) {
                    discardLevel();
                    saveState();
                    GameMidlet.getInstance().quitting = true;
                    return;
                }
                break;

            case 3:
                showMessage(null, splitLines(-2), 0, 4);
                nextState = 3;
                return;

            case 4:
                showMessage(null, splitLines(-2), 0, 4);
                nextState = 5;
                return;

            case 5:
                if (scrollUp) {
                    handleCommand(0x14);
                    return;
                }
                break;

            case 6:
                if (scrollUp) {
                    pageIndex = 3;
                    pushScreen(true);
                    return;
                }
                break;

            // Clears progress counters, saves, then confirms with a message whose key just closes
            // it.
            case 7:
                if (scrollUp) {
                    resetCounters();
                    saveState();
                    showMessage(getLine(0x41, 0), splitLines(0x43), 0, 4);
                    nextState = 1;
                    return;
                }
                break;

            // Leaves the race: the score is submitted unless muted or offline, then the level and
            // its resources are released and reloaded, and the game returns to mode 20.
            case 8:
                if (scrollUp) {
                    pushScreen(false);
                    if (!muted && !app.offlineMode) {
                        bestScores[0] = race.score / 10;
                        DCRappel.menuScreen.submitScores(-1, bestScores, null);
                    }
                    discardLevel();
                    release();
                    loadResources(true);
                    gameMode = 20;
                    setLabels(0, 0);
                    finished = true;
                    return;
                }
                break;

            case 9:
                closeDialog();
                setLabels(0, 4);
                break;

            default:
                break;
        }
    }

    /**
     * Chooses the glyph sheet for later text drawing: 1 and 5 use spriteOffsets, and 2 to 4 share
     * fontData on different images, with 3 used for the blinking prompt. Other values change
     * nothing.
     */
    public final void paintLayer(int a1) {
        switch (a1) {
            case 1:
                setGlyphSheet(spriteData, spriteOffsets, 12, 32, 1);
                return;

            case 2:
                setGlyphSheet(spriteData2, fontData, 16, 32, -1);
                return;

            case 3:
                setGlyphSheet(spriteData3, fontData, 16, 32, -1);
                return;

            case 4:
                setGlyphSheet(spriteData4, fontData, 16, 32, -1);
                return;

            case 5:
                setGlyphSheet(spriteData5, spriteOffsets, 12, 32, 1);
                break;

            default:
                break;
        }
    }

    private static Font getMenuFont() {
        // In MIDP terms this asks for a monospace, plain, small font.
        return Font.getFont(32, 0, 8);
    }

    /**
     * drawState is reset right after the repaint request, so later paintState calls draw nothing
     * until setState picks a screen again.
     */
    private void invalidateDrawing() {
        GameView.repaintNow();
        drawState = -1;
    }

    private void setState(int drawState) {
        this.drawState = drawState;
        invalidateDrawing();
    }

    /**
     * Draws the screen chosen by drawState. In game modes other than 0, the full screen height is
     * used while drawing and the soft-key strip is subtracted again at the end, except in mode 41.
     * Drawing errors are swallowed so that height reset always runs.
     */
    private void paintState() {
        if (scrollPos > scrollMax) {
            scrollPos = scrollMax;
        }
        if (gameMode != 0) {
            screenHeight = GameView.getScreenHeight();
        }
        try {
            switch (drawState) {
                case 0:
                    fillRectColor(backgroundColor, 0, 0, screenWidth, screenHeight);
                    break;

                case 1:
                    setFont(getMenuFont());
                    setClipBounds(0, screenHeight >> 1, screenWidth, screenHeight >> 1);
                    drawStringLines(splitLines(46), 0, 0, 0xFFFFFF, 0x100A);
                    break;

                case 4:
                    if (gameMode >= 10) {
                        if (scrollPos == 0) {
                            drawBar(0, screenHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                        }
                    } else {
                        fillRectColor(backgroundColor, 0, 0, screenWidth, screenHeight);
                    }
                    if (scrollMax != 0) {
                        int offsetX = 0;
                        int offsetY = 0;
                        int fillColor = 0xFD6303;
                        int frameColor = 0x82827C;
                        if (gameMode >= 10) {
                            fillColor = 0xFF9600;
                            frameColor = 0x392439;
                        }
                        // The bar is 106 pixels wide and centred; scrollPos advances on every
                        // paint, and the clamp at the top of this method keeps it within
                        // scrollMax.
                        int barX = screenWidth - 106 >> 1;
                        int barY = screenHeight >> 1;
                        int filled = scale(scrollPos++, scrollMax, 106);
                        fillRectColor(frameColor, barX, barY, 106, 4);
                        fillRectColor(fillColor, barX, barY, filled, 4);
                        drawRect(frameColor, barX - 2, barY - 2, 110, 8);
                    }
                    break;

                case 5: {
                    fillRectColor(backgroundColor, 0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        drawCentered(splashImage);
                    }
                    paintLayer(5);
                    setClipBounds(0, 0, screenWidth, screenHeight);
                    // Vertically centres the wrapped text. Example: two lines and one " " with
                    // 16-pixel lines on a 208-pixel screen leave 208 - 40 = 168, so drawing starts
                    // at y 84.
                    String s[] = wrapLines(wrappedText, screenWidth - (screenWidth >> 4));
                    int freeHeight = screenHeight;
                    for (int i1 = 0; i1 < s.length; i1++) {
                        // a single space marks a half-height gap
                        if (s[i1].equals(" ")) {
                            freeHeight -= lineHeight2 >> 1;
                        } else {
                            freeHeight -= lineHeight2;
                        }
                    }
                    int i = freeHeight >> 1;
                    for (int j1 = 0; j1 < s.length; j1++) {
                        drawString(s[j1], 0, i, 0xFFFFFF, 2);
                        if (s[j1].equals(" ")) {
                            i += lineHeight2 >> 1;
                        } else {
                            i += lineHeight2;
                        }
                    }
                    break;
                }

                case 6: {
                    paintLayer(2);
                    String as[] = wrapLines(splitLines(textIds[scrollMessage]), screenWidth - 8);
                    int promptHeight = lineHeight2 << 1;
                    int i2 = as.length * lineHeight2;
                    // Whole expression is halved because >> binds last. Example with 16-pixel
                    // lines, 3 text lines and height 208: (208 - 32 - 48 - 4 - 32) / 2 = 46.
                    int promptY = screenHeight - (lineHeight2 << 1) - i2 - 4 - promptHeight >> 1;
                    if (scrollPos == 0) {
                        drawBar(0, screenHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                        setClipBounds(0, screenHeight - i2 - lineHeight2, screenWidth, i2);
                        drawStringLines(as, 0, 0, maxWidth, 10);
                    }
                    // While loading, the screen shows the message and a bar below footerY; after
                    // loading it shows a prompt that switches glyph sheet every 5 repaints.
                    if (scrollMax != 0) {
                        setClipBounds(0, promptY, screenWidth, lineHeight2);
                        drawString(getLine(46, 0), 0, 0, maxWidth, 2);
                        int offsetX = 0;
                        int offsetY = 0;
                        int fillColor = 0xFF9600;
                        int frameColor = 0x392439;
                        int barX = screenWidth - 106 >> 1;
                        int barY = footerY + lineHeight2 + 4;
                        int filled = scale(scrollPos++, scrollMax, 106);
                        fillRectColor(frameColor, barX, barY, 106, 4);
                        fillRectColor(fillColor, barX, barY, filled, 4);
                        drawRect(frameColor, barX - 2, barY - 2, 110, 8);
                        break;
                    }
                    blinkCounter++;
                    String s1[] = wrapText(getLine(113, 0), screenWidth - 8);
                    if (blinkCounter % 10 < 5) {
                        paintLayer(3);
                    } else {
                        paintLayer(2);
                    }
                    setClipBounds(0, promptY, screenWidth, lineHeight2 << 1);
                    for (int k2 = 0; k2 < s1.length; k2++) {
                        drawString(s1[k2], 0, k2 * (lineHeight2 + 4), maxWidth, 2);
                    }
                    break;
                }

                // Same prompt as state 6, but drawn only on 5 repaints out of every 10, so it
                // blinks on and off.
                case 7: {
                    blinkCounter++;
                    drawBar(0, screenHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                    paintLayer(2);
                    String as[] = wrapLines(splitLines(textIds[scrollMessage]), screenWidth - 8);
                    int promptHeight = lineHeight2 << 1;
                    int i2 = as.length * lineHeight2;
                    int promptY = screenHeight - (lineHeight2 << 1) - i2 - 4 - promptHeight >> 1;
                    String s1[] = wrapText(getLine(113, 0), screenWidth - 8);
                    if (blinkCounter % 10 < 5) {
                        paintLayer(2);
                        setClipBounds(0, promptY, screenWidth, lineHeight2 << 1);
                        for (int k2 = 0; k2 < s1.length; k2++) {
                            drawString(s1[k2], 0, k2 * (lineHeight2 + 4), maxWidth, 2);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        } catch (Exception _ex) {
        }
        if (gameMode != 0 && gameMode != 41) {
            screenHeight = GameView.getScreenHeight() - softKeyHeight;
        }
    }

    /**
     * Starts the loading bar at 0 of a1 steps and picks the textIds entry with nextRandom(9).
     */
    private void startTextScroll(int a1) {
        scrollMax = a1;
        scrollPos = 0;
        scrollMessage = nextRandom(9);
        setState(scrollStep);
    }

    /**
     * Advances the bar one step, never beyond scrollMax, and repaints.
     */
    private void advanceScroll() {
        if (scrollPos < scrollMax) {
            scrollPos++;
        }
        setState(scrollStep);
    }

    /**
     * scrollMax 0 hides the bar, so state 6 then shows its prompt instead; the soft-key strip is
     * taken off the height again.
     */
    private void stopScroll() {
        scrollMax = 0;
        screenHeight = GameView.getScreenHeight() - softKeyHeight;
    }

    /**
     * A null result from savePrefs means nothing is stored, and saveState writes the default
     * values. The record is read in this exact order and width, 194 bytes in all. If it is cut
     * short, the caught exception leaves the fields read so far updated and the rest at their
     * current values.
     */
    private void loadSaveData() {
        byte[] data;
        if ((data = savePrefs((byte[]) null)) == null) {
            // nothing stored yet: write the defaults
            saveState();
            return;
        }
        try {
            DataInputStream r = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            saveVersion = r.readByte();
            hasNitro = r.readByte() != 0;
            // readByte is signed: values above 2 are capped to 2, and negative values are kept as
            // read.
            lastKey = r.readByte();
            if (lastKey > 2) {
                lastKey = 2;
            }
            difficulty = r.readShort();
            collectedMask = r.readShort();
            // Each of the 11 levels has an int score, a byte star count and a boolean bonus flag,
            // 6 bytes per level.
            for (int i = 0; i < 11; i++) {
                levelScores[i] = r.readInt();
                levelStars[i] = r.readByte();
                addPopup[i] = r.readBoolean();
            }
            extraCount = r.readInt();
            extra = r.readInt();
            completedMask = r.readByte();
            unlockMask = r.readByte();
            for (int i = 0; i < 27; i++) {
                stateFlags[i] = r.readInt();
            }
            // The three bonus flags are stored in the order two, three, one.
            bonusTwoDone = r.readBoolean();
            bonusThreeDone = r.readBoolean();
            bonusOneDone = r.readBoolean();
            return;
        } catch (Exception e) {
            return;
        }
    }
}
