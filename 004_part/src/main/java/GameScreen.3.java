/*
 * Keeps the state of a game's menu and result screens: selection indexes, progress masks and
 * per-item arrays, loaded images and glyph tables, and the geometry that the drawing code reads.
 * Input reaches handleCommand through processInput; handleCommand splits a command into an action
 * code and an argument, then shows messages, runs actions or changes screens. openMenu fills the
 * shared layout fields (content box, list box, row height, column offsets, scrollbar, tickers) for
 * one menuType and raises layoutDirty and needsRedraw, and closeMenuLayout later clears them.
 * Callers must set entries, detailText, hintLines, footerText and headerImage, and run
 * loadMenuAssets so frameGlyphs and iconGlyphs exist, before openMenu measures anything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Many fields are static, so callback, car, currentScene, gameOver, pendingAction and the score
 * tables are shared by every instance rather than held per screen.
 */
public final class GameScreen {
    /**
     * Only its suffixEnabled flag is read here, when command 3 builds its body text.
     */
    public static DCRappel callback;
    public Graphics cachedGraphics;
    public boolean ready;
    public static int screenWidth;
    public static int screenHeight;
    public int state;
    public int mode;
    private boolean exitRequested = false;
    private boolean active = true;
    public boolean started = false;
    public Image languageImage;
    public byte language;
    public int selectedMode;
    public int selectedItem = 0;
    public int points = 0;
    public Image backgroundImage;
    public int offset = 0;
    public boolean loaded = false;
    /**
     * One bit per item, tested as 1 << selectedIndex in command 17; starting at 1 means only item
     * 0 is open at first.
     */
    public short unlockedMask = 1;
    /**
     * Command 1 treats a value below 1023 (the ten low bits all set) as not finished, and results
     * menu 7 pays 50 points for each of those ten bits that is set.
     */
    public short collectedMask = 0;
    /**
     * stars, completed and targetScores each have eleven slots and are indexed by selectedItem in
     * the results layout.
     */
    public byte[] stars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean[] completed = {false, false, false, false, false, false, false, false, false, false, false};
    public int[] targetScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static Car car;
    public int cursorX;
    public int pendingCount = 0;
    public int raceTime = 0;
    public int boxWidth;
    public int boxHeight;
    public int frame = 0;
    public Image panelImage;
    public Image previewImage;
    public Image carImage;
    public int scrollX;
    public int targetScrollX;
    public int scrollY;
    public int targetScrollY;
    public String[] titleLines;
    public String[] bodyLines;
    public static int currentScene;
    public static boolean gameOver;
    public int lastCommand = 0;
    public byte[] frameGlyphs;
    public byte[] iconGlyphs;
    public Image arrowImage;
    public Image buttonImage;
    public Image buttonPressedImage;
    public Image logoImage;
    public String[][] entries;
    public int[][] entryValues;
    public int firstVisible;
    public int selectedIndex;
    public int pendingCommand;
    public int rowHeight;
    public boolean scrollbarVisible;
    public int scrollbarX;
    public int scrollbarY;
    public int scrollbarHeight;
    public String footerText;
    public int[] columnX;
    public int[] columnWidth;
    public boolean hasIcon;
    public boolean layoutDirty = false;
    public boolean needsRedraw = false;
    public boolean editMode = false;
    public Image headerImage;
    public int headerHeight;
    public int detailIndent;
    public int detailY;
    public int detailHeight;
    public String detailText;
    public int hintX;
    public int hintY;
    public int hintWidth;
    public int hintHeight;
    public String[] hintLines;
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    public int menuType;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int visibleRows;
    public int entryKind;
    public int entryFlag;
    /**
     * openMenu fills slot 0 with the width available, slot 1 with the measured text width, slot 2
     * with -1, slot 3 with 0 and slot 4 with 25, then passes the array to layoutColumns;
     * scoreTicker is filled the same way.
     */
    public int[] entryTicker = new int[5];
    public int[] scoreTicker = new int[5];
    public int detailLineCount = 1;
    public int detailIcon = 0;
    public int totalScore;
    public int blinkTimer = 0;
    public int blinkState = 0;
    public boolean resultsPending = false;
    public int gameMode;
    public Image resultImage;
    public byte[] resultGlyphs;
    public int bonus;
    public int medalWidth;
    public int medalSpan;
    public int highlightedMedal;
    public boolean targetMissed = false;
    public boolean rankVisible;
    public boolean timeVisible;
    public boolean bonusVisible;
    public String timeText;
    public int rankIndex;
    public int[] labelX = new int[6];
    public int[] starStates = new int[3];
    public int slideOffset;
    public int targetScore;
    public boolean resultsAnimating = false;
    public int selectedRecord = 0;
    public int messageAction;
    public int frameCounter = 0;
    public int lineHeight;
    public boolean confirmed;
    public int selectedValue;
    public static int pendingAction;
    public int pendingArgument;
    public boolean confirmPending = false;
    public Image medalImage;
    public byte[] medalGlyphs;
    /**
     * Indexed by selectedItem and added to totalScore only when that item is completed.
     */
    public static final int[] completionBonus;
    /**
     * Formatted with formatValue and compared as text against timeText in the results layout.
     */
    public static int[] targetTimes;
    /**
     * Command 17 sets it to 40, and loadMenuAssets skips loading arrowImage while it is 15 or
     * more.
     */
    public static int introTimer;

    // The high 16 bits of a command carry its argument.
    private void handleCommand(int i) {
        // An arithmetic shift, so a negative command still gives a negative argument; for example
        // (19 << 16) | 1 gives argument 19 and action 1.
        int i1 = i >> 16;
        // Negative commands keep all their bits, so codes such as -11 and -10 reach their own
        // cases instead of being masked into large positive values.
        if (i >= 0) {
            i &= 0xffff;
        }
        // The masked action code is stored, not the full value with its argument.
        this.lastCommand = i;
        switch (i) {
            case -11:
                this.titleLines = null;
                this.bodyLines = null;
                break;
            case -10:
                break;
            case 1:
                // Action 1 opens the screen named by the argument; from scene 18 toward scene 19
                // or 5, choice 2 needs all ten collected bits, otherwise a message is shown with
                // messageAction 1 and the screen stays.
                if (currentScene == 18 && (i1 == 19 || i1 == 5)) {
                    if (this.selectedIndex == 2 && this.collectedMask < 1023) {
                        showMessage(getString(80, 0), getStrings(79), 3, 0);
                        this.messageAction = 1;
                        return;
                    }
                    this.selectedMode = this.selectedIndex;
                    this.previewImage = null;
                } else if (currentScene == 19) {
                    this.previewImage = null;
                    this.resultImage = null;
                    this.resultGlyphs = null;
                    hideMenu(false);
                    // Converts gameMode back into a menu index, clamped at 0 so mode 0 and mode 1
                    // both select row 0.
                    this.selectedIndex = this.gameMode > 0 ? this.gameMode - 1 : 0;
                    setScreen(i1, this.selectedIndex);
                    return;
                }
                hideMenu(false);
                setScreen(i1, 0);
                return;
            case 2:
            case 3:
                {
                    // Indexed by selectedIndex for action 2, so that index must be 0 to 5 here or
                    // the lookup throws.
                    int[] textIds = {115, 116, 118, 119, 120, 121};
                    hideMenu(false);
                    // Reserves 60 pixels of header; openMenu keeps this value when no headerImage
                    // is set.
                    this.headerHeight = 60;
                    // Each step between startTextScroll and stopScroll is followed by
                    // advanceScroll, the same bracket that openMenu uses for result and preview
                    // menus.
                    startTextScroll(3);
                    advanceScroll();
                    if (i == 3) {
                        this.titleLines = new String[]{getString(42, 0)};
                        this.detailIcon = 17;
                        this.bodyLines = getStrings(114);
                        // Appends a space and string 9 to the first body line, so getStrings(114)
                        // must return at least one line.
                        if (callback.suffixEnabled) {
                            this.bodyLines[0] = new StringBuffer().append(this.bodyLines[0]).append(" ").append(getString(9, 0)).toString();
                        }
                    } else {
                        this.titleLines = new String[]{getString(55, this.selectedIndex)};
                        this.bodyLines = getStrings(textIds[this.selectedIndex]);
                    }
                    advanceScroll();
                    setScreen(4, 0);
                    advanceScroll();
                    stopScroll();
                    return;
                }
            case 4:
                // Actions 4, 5, 22 and 23 only show a message with options 7 and 6 and record
                // messageAction, which tells the later confirmation which job to run.
                showMessage(getString(45, 0), getStrings(48), 7, 6);
                this.messageAction = 2;
                return;
            case 5:
                showMessage(getString(44, 0), getStrings(48), 7, 6);
                this.messageAction = 8;
                return;
            case 6:
                // A zero selected value counts as no and goes to handleNoAction; any other value
                // confirms.
                this.confirmed = getSelectedValue() != 0;
                if (!this.confirmed) {
                    handleNoAction();
                    return;
                }
                // Scene 2 runs 65549 and then falls to the scene 3 test, which cannot also match,
                // so only one action runs.
                if (currentScene == 2) {
                    runAction(65549, 0);
                }
                if (currentScene == 3) {
                    runAction(65553, 1);
                    return;
                }
                return;
            case 9:
                // Event 15 is always scheduled with 0, and a second one with 20 is added only when
                // pendingCount is zero.
                runAction(65550, 0);
                hideMenu(true);
                scheduleEvent(15, 0);
                if (this.pendingCount == 0) {
                    scheduleEvent(15, 20);
                    return;
                }
                return;
            case 13:
            case 14:
                hideMenu(true);
                return;
            case 17:
                // A locked item, whose unlockedMask bit is clear, shows a message unless
                // confirmPending is set; mode 2 swaps in string 109 for the label.
                if (!this.confirmPending && (this.unlockedMask & 1 << this.selectedIndex) == 0) {
                    String label = getString(76, 1);
                    if (this.gameMode == 2) {
                        label = getString(109, 1);
                    }
                    showMessage(getString(76, 0), new String[]{label}, 0, 22);
                    this.messageAction = 1;
                    return;
                }
                this.previewImage = null;
                if (currentScene == 19) {
                    // Only scene 19 copies the list position into selectedItem, which the results
                    // layout later uses as its index into the per-item arrays.
                    this.selectedItem = this.selectedIndex;
                }
                this.carImage = null;
                hideMenu(true);
                // Starts the countdown that keeps loadMenuAssets from loading arrowImage until it
                // falls below 15.
                introTimer = 40;
                return;
            case 18:
                // The chosen value is stored first, so the deferred pendingAction can read it when
                // runAction runs with pendingArgument.
                this.selectedValue = getSelectedValue();
                runAction(pendingAction, this.pendingArgument);
                return;
            case 19:
                // The argument is narrowed to a byte; GameView is told the language before the
                // language image is loaded again, and saveState then persists the choice.
                this.language = (byte) i1;
                GameView.setLanguage(this.language);
                this.languageImage = null;
                this.languageImage = GameView.loadImage(65563);
                saveState();
                // Scene 15 only hides the menu; any other scene also pops back to the previous
                // screen.
                if (currentScene == 15) {
                    hideMenu(true);
                    return;
                }
                hideMenu(false);
                popScreen();
                return;
            case 22:
                showMessage(getString(43, 0), getStrings(48), 7, 6);
                this.messageAction = 6;
                return;
            case 23:
                showMessage(getString(93, 0), getStrings(33), 7, 6);
                this.messageAction = 7;
                return;
            case 26:
                return;
            case 27:
                // With results still pending, screen 6 opens and nothing is reset; otherwise state
                // is reset and screen 19 opens.
                if (this.resultsPending) {
                    setScreen(6, 0);
                    return;
                }
                hideMenu(false);
                resetState(true);
                setScreen(19, 0);
                return;
            case 28:
                this.confirmPending = false;
                // Mode 2 is set before resetState and setScreen(18), so both of them see the new
                // mode.
                this.gameMode = 2;
                hideMenu(false);
                resetState(true);
                setScreen(18, 0);
                return;
            case 29:
                return;
            case 30:
                return;
            case 31:
                return;
            case 32:
                return;
            case 60:
                // Actions 60 to 62 share the same reset and differ only in the event or next state
                // handed to DCRappel; 62 also raises exitRequested.
                this.frameCounter = 0;
                loadLevelData(true);
                gameOver = true;
                DCRappel.handleGameEvent(4);
                return;
            case 61:
                this.frameCounter = 0;
                loadLevelData(true);
                gameOver = true;
                DCRappel.setNextState(4);
                return;
            case 62:
                this.frameCounter = 0;
                loadLevelData(true);
                gameOver = true;
                DCRappel.setNextState(5);
                this.exitRequested = true;
                return;
            case 63:
                return;
            default:
                return;
        }
        // Only actions -11 and -10 break out of the switch, so this closing step runs just for
        // them; scene 22 also drops its result assets and resets state.
        if (currentScene == 22) {
            this.resultImage = null;
            this.resultGlyphs = null;
            resetState(true);
        }
        hideMenu(false);
        popScreen();
    }

    /**
     * Runs the command only when handleInput reports one in pendingCommand, and always returns
     * false.
     */
    private boolean processInput() {
        if (handleInput()) {
            handleCommand(this.pendingCommand);
        }
        return false;
    }

    /**
     * Each asset loads only while its field is null, so calling this every time a menu opens
     * reloads nothing; both button images load together, keyed on buttonImage.
     */
    private void loadMenuAssets() {
        if (this.frameGlyphs == null) {
            this.frameGlyphs = GameView.loadAsset(65567);
        }
        if (this.iconGlyphs == null) {
            this.iconGlyphs = GameView.loadAsset(65561);
        }
        if (this.arrowImage == null && introTimer < 15) {
            this.arrowImage = GameView.loadImage(65564);
        }
        if (this.buttonImage == null) {
            this.buttonImage = GameView.loadImage(65565);
            this.buttonPressedImage = GameView.loadImage(65566);
        }
        if (this.logoImage == null) {
            this.logoImage = GameView.loadImage(65562);
        }
    }

    /**
     * Clears the optional header, detail, hint and column data so the next openMenu does not
     * measure stale blocks; footerText and entries are left as they are.
     */
    private void clearMenuContent() {
        this.headerImage = null;
        this.detailText = null;
        this.detailHeight = 0;
        this.hintLines = null;
        this.hintHeight = 0;
        this.hasIcon = false;
        this.columnWidth = null;
        this.columnX = null;
    }

    /**
     * Lays out top to bottom: header, then the detail text block, then the content box with footer
     * and hint space removed, then the menuType-specific list geometry, running y kept in i2.
     */
    private void openMenu(int menuType, int index, int entryKind, int entryFlag) {
        this.editMode = false;
        this.menuType = menuType;
        this.selectedIndex = index;
        this.entryKind = entryKind;
        this.entryFlag = entryFlag;
        int i1 = 0;
        this.scrollbarVisible = false;
        this.scrollbarY = 0;
        // Without a header image the previous headerHeight stays, such as the 60 set by actions 2
        // and 3.
        if (this.headerImage != null) {
            this.headerHeight = this.headerImage.getHeight();
        }
        int i2 = 0 + this.headerHeight;
        if (this.menuType == 9) {
            paintLayer(5);
            this.contentY = 0;
        } else {
            paintLayer(2);
        }
        if (this.detailText != null) {
            this.detailY = i2;
            // The detail block is its wrapped line count times lineHeight plus a 4 pixel gap; with
            // lineHeight 12 and 3 lines it is 40 pixels and content starts 40 below the header.
            int length = wrapDetailText().length;
            this.detailLineCount = length;
            this.detailHeight = this.lineHeight * length;
            i2 += this.detailHeight;
            i2 += 4;
            this.detailHeight += 4;
        }
        // Leaves a 3 pixel margin on each side, and content ends 4 pixels above the bottom edge.
        this.contentWidth = screenWidth - 6;
        this.contentX = 3;
        this.contentY = i2;
        this.contentHeight = screenHeight - 4 - this.contentY;
        if (this.footerText != null) {
            // A footer takes one text line plus 3 pixels from the bottom of the content box.
            this.contentHeight -= this.lineHeight + 3;
            stringWidth(this.footerText);
        }
        if (this.hintLines != null) {
            // The hint box is inset 4 pixels inside the content box and is one line per hint plus
            // 4; i3 is the height left for the list below it.
            this.hintHeight = this.hintLines.length * this.lineHeight + 4;
            this.hintWidth = this.contentWidth - 8;
            this.hintX = this.contentX + 4;
            this.hintY = this.contentY + 4;
        }
        int i3 = this.contentHeight - this.hintHeight;
        int listTop = this.contentY;
        switch (this.menuType) {
            case 9:
                // Type 9 paints layer 5 again and then falls through into the type 1 layout, since
                // there is no break.
                paintLayer(5);
            case 1:
                {
                    if (car != null && this.entryKind == 1) {
                        car.selected = -1;
                    }
                    // The shift binds after the additions, so this takes away twice (frame glyph 0
                    // height + 10); a glyph 8 pixels high removes 36.
                    this.contentHeight = screenHeight - this.contentY - (glyphHeight(this.frameGlyphs, 0) + 6 + 4 << 1);
                    this.contentX = 0;
                    this.rowHeight = this.lineHeight + 4;
                    this.listWidth = screenWidth - 8;
                    this.listX = this.contentX + 4;
                    this.entryTicker[0] = this.listWidth - 16 - 4;
                    this.entryTicker[1] = stringWidth(this.entries[0][0]);
                    this.entryTicker[3] = 0;
                    this.entryTicker[2] = -1;
                    this.entryTicker[4] = 25;
                    layoutColumns(this.entryTicker, false);
                    // Rows are capped at the entry count, and the window then moves so the
                    // selection stays visible; with 4 rows, selectedIndex 6 and firstVisible 0,
                    // firstVisible becomes 3.
                    this.visibleRows = this.contentHeight / this.rowHeight;
                    if (this.visibleRows >= this.entries.length) {
                        this.visibleRows = this.entries.length;
                    }
                    // Places the list below the top frame glyph and centres the rows in whatever
                    // content height is left over.
                    this.listY = this.contentY + (glyphHeight(this.frameGlyphs, 0) + 6) + 4 + (this.contentHeight - this.visibleRows * this.rowHeight >> 1);
                    this.listHeight = this.rowHeight;
                    if (this.firstVisible > this.selectedIndex) {
                        this.firstVisible = this.selectedIndex;
                    } else if (this.firstVisible < this.selectedIndex - this.visibleRows + 1) {
                        this.firstVisible = this.selectedIndex - this.visibleRows + 1;
                    }
                    break;
                }
            case 2:
                {
                    this.rowHeight = this.lineHeight;
                    this.listWidth = this.contentWidth - 13;
                    this.listX = this.contentX + 4;
                    int i4 = 0;
                    for (int i5 = 0; i5 < this.entries.length; i5++) {
                        // Each entry's first string is wrapped into lines, and the list is then
                        // flattened to one row per line, each row sharing its parent's entryValues
                        // array; entries of 2 and 1 lines give 3 rows with values v0, v0, v1.
                        this.entries[i5] = wrapText(this.entries[i5][0], this.listWidth);
                        i4 += this.entries[i5].length;
                    }
                    int[][] values = new int[i4][];
                    String[][] lines = new String[i4][1];
                    int i5 = 0;
                    for (int i6 = 0; i6 < this.entries.length; i6++) {
                        for (int i7 = 0; i7 < this.entries[i6].length; i7++) {
                            values[i5] = this.entryValues[i6];
                            lines[i5++][0] = this.entries[i6][i7];
                        }
                    }
                    this.entryValues = values;
                    this.entries = lines;
                    // An 8 pixel inset is kept, and the scrollbar appears only when the wrapped
                    // rows do not all fit.
                    this.visibleRows = (i3 - 8) / this.rowHeight;
                    if (this.visibleRows >= this.entries.length) {
                        this.visibleRows = this.entries.length;
                    } else {
                        this.scrollbarVisible = true;
                    }
                    this.listHeight = this.visibleRows * this.rowHeight;
                    // Centres the visible rows vertically in the space left under the hint box.
                    this.listY = listTop + (i3 - this.listHeight >> 1);
                    this.contentHeight = screenHeight - this.contentY;
                    if (this.scrollbarVisible) {
                        this.scrollbarX = this.contentX + this.contentWidth - 5;
                        this.scrollbarY = this.listY;
                        this.scrollbarHeight = this.listHeight;
                    }
                    break;
                }
            case 3:
                {
                    paintLayer(2);
                    if (this.gameMode == 2) {
                        this.detailY = 0;
                        this.contentY = this.detailHeight;
                        this.contentHeight = screenHeight - this.contentY;
                    }
                    this.rowHeight = this.lineHeight + 4;
                    this.columnWidth = new int[3];
                    // Two equal side columns of icon glyph 2 plus 8 pixels frame the middle one;
                    // on a 176 pixel screen with a 12 pixel glyph the widths are 20, 136 and 20
                    // and the offsets 0, 20 and 156.
                    this.columnWidth[0] = this.columnWidth[2] = glyphWidth(this.iconGlyphs, 2) + 8;
                    this.columnWidth[1] = screenWidth - (this.columnWidth[0] << 1);
                    this.entryTicker[0] = this.columnWidth[1];
                    this.entryTicker[1] = stringWidth(this.entries[this.selectedIndex][0]);
                    this.entryTicker[3] = 0;
                    this.entryTicker[2] = -1;
                    this.entryTicker[4] = 25;
                    layoutColumns(this.entryTicker, true);
                    this.columnX = new int[3];
                    this.columnX[0] = 0;
                    this.columnX[1] = this.columnWidth[0];
                    this.columnX[2] = this.columnWidth[0] + this.columnWidth[1];
                    // The single row sits on the bottom edge, except in scene 22, where it moves
                    // up to just under the detail block.
                    this.listY = screenHeight - this.rowHeight;
                    if (currentScene == 22) {
                        this.detailY = 0;
                        this.contentY = this.detailHeight;
                        this.contentHeight = screenHeight - this.contentY;
                        this.listY = this.contentY;
                    }
                    this.blinkTimer = 0;
                    this.blinkState = 0;
                    break;
                }
            case 5:
                {
                    if (car != null) {
                        car.selected = -1;
                    }
                    int i4 = 0;
                    this.detailIcon = 0;
                    this.detailY = 0;
                    this.contentY = this.detailY + this.detailHeight;
                    this.contentHeight = screenHeight - this.contentY;
                    this.scrollbarVisible = true;
                    this.rowHeight = this.lineHeight + 4;
                    int i5 = 0;
                    glyphHeight(this.frameGlyphs, 1);
                    // Always three rows at most; with more entries i4 reserves 5 pixels for the
                    // scrollbar.
                    this.visibleRows = 3;
                    if (this.visibleRows >= this.entries.length) {
                        this.visibleRows = this.entries.length;
                    } else {
                        i4 = 5;
                    }
                    int i6 = 0;
                    this.columnWidth = new int[5];
                    this.columnWidth[0] = glyphWidth(this.iconGlyphs, 3);
                    this.columnWidth[1] = getMaxOptionWidth(0);
                    this.columnWidth[2] = glyphWidth(this.iconGlyphs, 9);
                    this.columnWidth[3] = stringWidth("0000") + 2;
                    this.columnWidth[4] = glyphWidth(this.iconGlyphs, 8);
                    int i7;
                    // The spare width is split into six equal gaps around the five columns; widths
                    // of 150 plus 5 for the scrollbar on a 176 pixel screen give gaps of 3, and
                    // with no spare width the gap becomes 1 and column 1 shrinks to fit.
                    if ((i7 = (screenWidth - (this.columnWidth[0] + this.columnWidth[1] + this.columnWidth[2] + this.columnWidth[3] + this.columnWidth[4] + (this.scrollbarVisible ? 5 : 0))) / 6) <= 0) {
                        i7 = 1;
                        this.columnWidth[1] = screenWidth - (this.columnWidth[0] + this.columnWidth[2] + this.columnWidth[3] + this.columnWidth[4] + (this.scrollbarVisible ? 5 : 0) + 6);
                    }
                    this.entryTicker[0] = this.columnWidth[1];
                    // The ticker measures the entry at selectedItem rather than selectedIndex,
                    // plus one gap.
                    this.entryTicker[1] = stringWidth(this.entries[this.selectedItem][0]) + i7;
                    this.entryTicker[3] = 0;
                    this.entryTicker[2] = -1;
                    this.entryTicker[4] = 25;
                    this.scoreTicker[0] = screenWidth;
                    // Measures the score label, a space and the current points across the full
                    // screen width.
                    this.scoreTicker[1] = stringWidth(new StringBuffer().append(getString(75, 0)).append(" ").append(this.points).toString());
                    this.scoreTicker[3] = 0;
                    this.scoreTicker[2] = -1;
                    this.scoreTicker[4] = 25;
                    layoutColumns(this.entryTicker, false);
                    layoutColumns(this.scoreTicker, true);
                    this.columnX = new int[5];
                    // Each offset is the previous offset plus the previous width plus one gap, so
                    // the gap also comes before the first column.
                    this.columnX[0] = i7;
                    this.columnX[1] = this.columnX[0] + this.columnWidth[0] + i7;
                    this.columnX[2] = this.columnX[1] + this.columnWidth[1] + i7;
                    this.columnX[3] = this.columnX[2] + this.columnWidth[2] + i7;
                    this.columnX[4] = this.columnX[3] + this.columnWidth[3] + i7;
                    this.listWidth = this.contentWidth - i7 - (this.scrollbarVisible ? i4 : 0);
                    this.listX = this.contentX + (this.contentWidth - (this.scrollbarVisible ? i4 : 0) - this.listWidth >> 1);
                    this.listHeight = this.rowHeight;
                    // The rows are anchored to the bottom, above frame glyph 0 and a 12 pixel
                    // margin.
                    this.listY = screenHeight - this.visibleRows * this.rowHeight - glyphHeight(this.frameGlyphs, 0) - 12;
                    this.scrollbarX = this.listX + this.listWidth + 5 - 2;
                    this.scrollbarHeight = this.visibleRows * this.rowHeight + 8;
                    // This works out to listY - 2 - g for frame glyph 4 height g, since both sides
                    // of the subtraction are even; g = 6 gives listY - 8.
                    this.scrollbarY = this.listY + (this.scrollbarHeight - (this.scrollbarHeight + 4 + (glyphHeight(this.frameGlyphs, 4) << 1)) >> 1);
                    this.scrollX = 0;
                    this.targetScrollX = this.scrollX;
                    this.scrollY = this.detailHeight;
                    this.targetScrollY = this.scrollY;
                    break;
                }
            case 6:
                this.listWidth = screenWidth - 8;
                this.listX = 4;
                break;
            case 7:
                {
                    // Loads the result assets with an advanceScroll after each load, then measures
                    // the medal row as three glyph widths.
                    startTextScroll(6);
                    this.resultImage = GameView.loadImage(131075);
                    advanceScroll();
                    this.panelImage = GameView.loadImage(65569);
                    advanceScroll();
                    this.resultGlyphs = GameView.loadAsset(131076);
                    advanceScroll();
                    this.medalImage = GameView.loadImage(196608);
                    this.medalGlyphs = GameView.loadAsset(131103);
                    this.detailY = 0;
                    this.contentY = this.detailHeight;
                    this.contentHeight = screenHeight - this.contentY;
                    this.medalWidth = glyphWidth(this.resultGlyphs, 10) + glyphWidth(this.resultGlyphs, 1) + glyphWidth(this.resultGlyphs, 12);
                    this.medalSpan = this.medalWidth + glyphWidth(this.resultGlyphs, 12);
                    this.highlightedMedal = -1;
                    this.targetMissed = false;
                    // Integer steps of 20 percent of medalWidth, clamped to the last string of
                    // list 72; totalScore 30 with medalWidth 50 gives 3000 / 50 / 20 = 3, and
                    // totalScore * 100 is plain int arithmetic.
                    this.rankIndex = this.totalScore * 100 / this.medalWidth / 20;
                    if (this.rankIndex >= getStrings(72).length) {
                        this.rankIndex = getStrings(72).length - 1;
                    }
                    this.timeText = formatValue(this.raceTime, true);
                    this.targetScore = this.targetScores[this.selectedItem];
                    advanceScroll();
                    paintLayer(2);
                    this.labelX[0] = screenWidth - stringWidth(getString(72, this.rankIndex));
                    String target = formatValue(targetTimes[this.selectedItem], false);
                    // The times are compared as formatted strings, lexicographically, not as
                    // numbers; when the item is completed or the time is at or under target, the
                    // rank label moves left to make room for glyph 20.
                    if (this.completed[this.selectedItem] || this.timeText.compareTo(target) <= 0) {
                        this.labelX[0] -= glyphWidth(this.resultGlyphs, 20) - 8;
                    }
                    // Halving the leftover width centres the label; labelX 3 to 5 then hold the
                    // right ends of the three labels.
                    this.labelX[0] >>= 1;
                    this.labelX[1] = screenWidth - stringWidth(this.timeText) >> 1;
                    this.labelX[2] = screenWidth - (stringWidth(getString(96, 0)) + 4 + glyphWidth(this.iconGlyphs, 6) - 3 + stringWidth(formatStars(this.targetScore))) >> 1;
                    this.labelX[3] = this.labelX[0] - 8 + stringWidth(getString(72, this.rankIndex));
                    this.labelX[4] = this.labelX[1] + stringWidth(this.timeText);
                    this.labelX[5] = this.labelX[2] + 4 + stringWidth(getString(96, 0));
                    // Earned stars start in state 0 and unearned ones in state -1; two stars give
                    // 0, 0, -1.
                    for (int i4 = 0; i4 < 3; i4++) {
                        if (this.stars[this.selectedItem] < i4 + 1) {
                            this.starStates[i4] = -1;
                        } else {
                            this.starStates[i4] = 0;
                        }
                    }
                    this.slideOffset = screenWidth;
                    advanceScroll();
                    if (this.completed[this.selectedItem]) {
                        // The bonus is added to totalScore only for a completed item; item 7 also
                        // gets 50 per set bit among the low ten bits of collectedMask, so mask
                        // 0b101 adds 100.
                        this.bonus = completionBonus[this.selectedItem];
                        if (this.selectedItem == 7) {
                            // 50 extra points for each collected bit
                            short mask = this.collectedMask;
                            for (int i4 = 0; i4 < 10; i4++) {
                                if ((mask & 1) == 1) {
                                    this.bonus += 50;
                                }
                                mask >>= 1;
                            }
                        }
                        this.totalScore += this.bonus;
                    }
                    // The target is checked after the bonus is added, so a bonus can lift the
                    // score over it.
                    if (this.targetScores[this.selectedItem] > this.totalScore) {
                        this.targetMissed = true;
                    }
                    this.rankVisible = true;
                    this.timeVisible = true;
                    this.bonusVisible = true;
                    this.resultsAnimating = true;
                    advanceScroll();
                    stopScroll();
                    break;
                }
            case 8:
                {
                    this.detailY = 0;
                    this.contentY = this.detailHeight;
                    this.contentHeight = screenHeight - this.contentY;
                    paintLayer(2);
                    // Rows are sized to icon glyph 19, and i4 reserves 5 pixels for the scrollbar
                    // when not all entries fit.
                    this.rowHeight = glyphHeight(this.iconGlyphs, 19) + 4;
                    this.visibleRows = this.contentHeight / this.rowHeight;
                    int i4 = 0;
                    if (this.visibleRows >= this.entries.length) {
                        this.visibleRows = this.entries.length;
                    } else {
                        i4 = 5;
                        this.scrollbarVisible = true;
                    }
                    this.columnWidth = new int[5];
                    this.columnWidth[0] = glyphWidth(this.iconGlyphs, 4) + 4;
                    this.columnWidth[1] = stringWidth("00");
                    this.columnWidth[2] = glyphWidth(this.iconGlyphs, 19) + 4;
                    this.columnWidth[3] = getMaxOptionWidth(0);
                    this.columnWidth[4] = stringWidth("0000 ") + 4;
                    int i5 = 0;
                    int i6;
                    if ((i6 = (screenWidth - (this.columnWidth[0] + this.columnWidth[1] + this.columnWidth[2] + this.columnWidth[3] + this.columnWidth[4] + (this.scrollbarVisible ? 5 : 0))) / 6) <= 0) {
                        this.columnWidth[3] = screenWidth - (this.columnWidth[0] + this.columnWidth[1] + this.columnWidth[2] + this.columnWidth[4] + (this.scrollbarVisible ? 5 : 0) + 6);
                    }
                    this.columnX = new int[5];
                    this.columnX[0] = 0;
                    this.columnX[1] = this.columnX[0] + this.columnWidth[0];
                    this.columnX[2] = this.columnX[1] + this.columnWidth[1];
                    this.columnX[3] = this.columnX[2] + this.columnWidth[2];
                    // The last column is pinned to the right edge, and column 3 is then stretched
                    // to fill the space up to it, less the scrollbar room.
                    this.columnX[4] = screenWidth - this.columnWidth[4];
                    this.columnWidth[3] = this.columnX[4] - i4 - this.columnX[3];
                    this.entryTicker[0] = this.columnWidth[3];
                    this.entryTicker[1] = stringWidth(this.entries[this.selectedRecord][0]);
                    this.entryTicker[3] = 0;
                    this.entryTicker[2] = -1;
                    this.entryTicker[4] = 25;
                    this.scrollbarX = this.columnX[4] + this.columnWidth[4] + 4;
                    this.scrollbarHeight = screenHeight - this.detailHeight - glyphHeight(this.frameGlyphs, 5) * 2 - 4;
                    this.scrollbarY = this.contentY + 4;
                    // Centres the rows within the content height, measured from 0 rather than from
                    // contentY.
                    this.listY = this.contentHeight - this.rowHeight * this.visibleRows >> 1;
                    break;
                }
            case 10:
                this.contentHeight = screenHeight - this.detailHeight;
                startTextScroll(2);
                this.previewImage = GameView.loadImage(65568);
                this.panelImage = GameView.loadImage(65569);
                advanceScroll();
                // The shift binds after the subtraction, so this centres a quarter of the preview
                // width in the left half; with screen 176 and preview 128, (88 - 32) >> 1 = 28 and
                // labelX[1] = 116.
                this.labelX[0] = (screenWidth >> 1) - (this.previewImage.getWidth() >> 2) >> 1;
                this.labelX[1] = (screenWidth >> 1) + this.labelX[0];
                // The time column is centred the same way using the width of "00:00:00".
                this.labelX[2] = (screenWidth >> 1) - stringWidth("00:00:00") >> 1;
                this.labelX[3] = (screenWidth >> 1) + this.labelX[2];
                this.slideOffset = 0;
                advanceScroll();
                stopScroll();
                break;
            case 12:
                this.rowHeight = this.lineHeight + 4;
                this.detailY = 0;
                // The detail area is exactly one row high, and the list always starts from its
                // first entry.
                this.detailHeight = this.rowHeight;
                this.contentY = this.detailHeight;
                this.contentHeight = screenHeight - this.contentY;
                this.firstVisible = 0;
                this.columnWidth = new int[4];
                this.columnWidth[0] = screenWidth - 8;
                this.columnWidth[1] = glyphWidth(this.iconGlyphs, 2) + 4;
                this.columnWidth[2] = glyphWidth(this.iconGlyphs, 8) + 4;
                this.columnWidth[3] = glyphWidth(this.iconGlyphs, 7) + 4;
                this.columnX = new int[5];
                this.columnX[0] = 4;
                // Starts as two padded rows, (rowHeight + 4) * 2, and then adds twice each icon
                // height plus one more padded row.
                this.listHeight = this.rowHeight + 4 << 1;
                // Centres rows of 6, 5, 5 and 5 icons; a 16 pixel column 1 on a 176 pixel screen
                // gives (176 - 96) >> 1 = 40.
                this.columnX[1] = screenWidth - this.columnWidth[1] * 6 >> 1;
                this.columnX[2] = screenWidth - this.columnWidth[1] * 5 >> 1;
                this.listHeight += glyphHeight(this.iconGlyphs, 2) << 1;
                this.columnX[3] = screenWidth - this.columnWidth[2] * 5 >> 1;
                this.listHeight += glyphHeight(this.iconGlyphs, 8) << 1;
                this.listHeight += this.rowHeight + 4;
                this.columnX[4] = screenWidth - this.columnWidth[3] * 5 >> 1;
                this.listHeight += glyphHeight(this.iconGlyphs, 7) << 1;
                this.listY = (this.contentHeight - this.listHeight >> 1) + this.contentY;
                // When the block is taller than the content area, a scrollbar is shown and the
                // list is pinned 4 pixels below the content top instead of being centred.
                if (this.listHeight > this.contentHeight) {
                    int i4 = 0;
                    this.scrollbarX = screenWidth - 6 - 4;
                    this.scrollbarHeight = this.contentHeight - 8;
                    this.scrollbarY = this.contentY + 4;
                    this.scrollbarVisible = true;
                    this.listY = this.contentY + 4;
                }
                break;
            default:
                break;
        }
        // An index beyond the list falls back to 0 once the layout is done.
        if (this.entries != null && this.selectedIndex >= this.entries.length) {
            this.selectedIndex = 0;
        }
        // Both flags tell the drawing code that the fields above changed; closeMenuLayout clears
        // them again.
        this.layoutDirty = true;
        this.needsRedraw = true;
    }

    private String[] wrapDetailText() {
        String[] lines = {""};
        // The width left after the indent and a 4 pixel margin is narrowed further by the detail
        // icon's frame glyph width less 4.
        int i = screenWidth - this.detailIndent - 4;
        // With detailIcon 0 no wrapping is done and a single empty line is returned, so openMenu
        // reserves exactly one line.
        if (this.detailIcon != 0) {
            int i1 = i - (glyphWidth(this.frameGlyphs, this.detailIcon) - 4);
            lines = wrapText(this.detailText, i1);
        }
        return lines;
    }

    /**
     * Undoes openMenu: it lowers the flags, frees the header and menu images, clears optional
     * content through clearMenuContent and sets menuType back to 0.
     */
    private void closeMenuLayout() {
        this.layoutDirty = false;
        this.headerImage = null;
        this.headerHeight = 0;
        releaseMenuImages();
        clearMenuContent();
        this.needsRedraw = false;
        this.editMode = false;
        this.menuType = 0;
    }
}
