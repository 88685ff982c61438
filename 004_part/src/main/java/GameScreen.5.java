/*
 * Paints one frame of a menu-style screen from a large set of public fields that other code fills
 * in beforehand. When needsRedraw2 is false it only repaints what one-shot flags ask for, which is
 * the selection row or the selection animation. Otherwise it repaints everything in layers: a
 * vertical gradient, a centred background, a backdrop chosen by menuType, the title bar, a body
 * chosen by menuType, and then the notice box on top. Many steps call setClipArea and then read
 * clipX, clipY, clipWidth and clipHeight back to place the next element, so the order of those
 * calls matters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static DCRappel callback;
    public Graphics graphics;
    /**
     * Static screen size that every layout value here is derived from; screenHeight is also a
     * divisor in the gradient loop, so it must be nonzero before a full repaint that draws the
     * gradient.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int counter;
    public int gameMode;
    public int subState;
    /**
     * A value of 3 stops the centred background image from being drawn in the full repaint.
     */
    public int backgroundType = 0;
    public Image background;
    public int currentIcon;
    public int selectedItem = 0;
    public int scrollOffset = 0;
    /**
     * Used as a bitmask in menuType 5: when bit n is set, row n is drawn with paint layer 4, shows
     * its second column and may get glyph 6; when it is clear, the row uses layer 3.
     */
    public short difficulty = 1;
    /**
     * Bitmask over the first ten items: menuType 12 counts and shows its low ten bits, and
     * menuType 5 marks a row whose bit is set; in scene 18 a value below 0x3FF means not all ten
     * low bits are set.
     */
    public short collectedMask = 0;
    /**
     * Eleven per-item counts: menuType 5 maps a count c above zero to glyph 8 + c, menuType 12
     * counts the items equal to 3, and menuType 7 lights gauge marker idx when the count is above
     * idx.
     */
    public byte[] levelStars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Eleven per-item flags; menuType 12 counts only the first ten, and menuTypes 3 and 7 choose a
     * badge glyph from them.
     */
    public boolean[] addPopup = {false, false, false, false, false, false, false, false, false, false, false};
    public int pageIndex = 0;
    public int pageCount;
    public int displayValue = 0;
    public int leftValue = 0;
    public int rightValue = 0;
    /**
     * Incremented once per call in both paths; it drives blinking (frameCount % 20 < 10), the ring
     * pulse ((frameCount >> 2) % 5) and the sineTable offsets.
     */
    public int frameCount = 0;
    public Image arrowImage2;
    public Image bannerImage;
    public Image carImage;
    public int camX;
    public int camY;
    /**
     * Picks scene-specific variants inside menuTypes 2 and 3; scene 3 skips the gradient and scene
     * 27 skips requestPause.
     */
    public static int currentScene;
    /**
     * Values 5 and 6 switch the gradient to the second colour pair, hide the centred background
     * and draw carImage in the menuType 2, 3 and 5 backdrop.
     */
    public int drawTimerMark;
    public byte[] frameData;
    public byte[] iconData;
    public Image cursorImage;
    public Image highlightImage;
    public Image footerImage;
    /**
     * One string array per row; the column that is displayed is usually chosen by
     * entryIndexes[row][2], but some menus read column 0 or 1 directly.
     */
    public String[][] entries;
    public int[][] entryIndexes;
    /**
     * Index of the top visible row in most list menus, but in menuType 12 it is a pixel offset
     * added to bodyY.
     */
    public int firstVisible;
    public int selectedIndex;
    public int rowHeight;
    public boolean hasScrollbar;
    public int hudX;
    public int cursorX2;
    public int cursorY2;
    public int[] columnX;
    public int[] columnWidths;
    public boolean listMode;
    /**
     * Chooses between a full repaint (true) and the incremental path (false); it is cleared right
     * away, so each request gives exactly one full repaint.
     */
    public boolean needsRedraw2 = false;
    /**
     * One-shot request for drawSelection in the incremental path, cleared after use.
     */
    public boolean animating = false;
    public int labelOffset;
    public int labelX;
    public int listTop;
    public int baseY;
    public String title;
    public int noticeX;
    public int noticeY;
    public int noticeWidth;
    public int noticeHeight;
    public String[] noticeLines;
    public int contentY;
    public int contentHeight;
    public int menuType;
    public int bodyX;
    public int bodyY;
    public int bodyWidth;
    public int bodyHeight;
    public int visibleRows;
    /**
     * Five horizontal offsets; index 3 indents the text of the selected row and the centred name
     * in menuType 3.
     */
    public int[] columnOffsets = new int[5];
    public int columnCount = 1;
    /**
     * One-shot request to redraw only the selection list strip in the incremental path.
     */
    public boolean pendingTransition = false;
    /**
     * Glyph index shown in the title bar, where zero means no badge; menuTypes 7 and 10 reset it
     * only after the title has been drawn, so the reset shows from the next full repaint.
     */
    public int badgeIndex = 0;
    /**
     * Makes menuType 6 shrink bodyWidth by glyph 10's width only once; without it every repaint
     * would shrink it again.
     */
    public boolean firstFrame = true;
    public int targetValue;
    public int frameCounter = 0;
    public int pulseState = 0;
    public int playMode;
    /**
     * firstPick and lastCar are frame indexes into a four-frame strip, with -1 meaning no choice
     * yet; menuType 10 uses them directly as frames, so there they must be between 0 and 3.
     */
    public int firstPick;
    public int lastCar;
    public Image bannerImage2;
    public byte[] gaugeData;
    /**
     * Current gauge value in menuType 7; it is scaled against gaugeMaxTable[selectedItem] into a
     * pixel fill of at most gaugeMax.
     */
    public int animValue;
    public int gaugeMax;
    public int markerSpacing;
    public int animFrame;
    public boolean blinkA;
    public boolean blinkB;
    public boolean blinkC;
    public String subtitle;
    public int labelIndex;
    /**
     * Six x positions: 0 to 2 and 5 place text and icons in menuType 7, 3 places its badge, and 0
     * to 3 place cars and values in menuType 10.
     */
    public int[] labelX2 = new int[6];
    /**
     * Per-marker blink countdowns for menuType 7; a negative value starts a nine-frame blink the
     * next time the marker lights.
     */
    public int[] markerTimers = new int[3];
    public int anchorY;
    public int bestValue;
    public boolean redrawDetail = false;
    public int extra = 0;
    public int extraCount = 0;
    public int maxWidth;
    /**
     * Rectangle kept by setClipArea and read back right after the call by the code that follows,
     * for example to draw frame outlines or to step clipY by a row.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int lineHeight2;
    /**
     * Indexed modulo 18, so it needs at least 18 entries; the values are used as small pixel
     * offsets for bobbing and arrow sway.
     */
    public static int[] sineTable;
    /**
     * Holds an x,y pair per item at indexes 2n and 2n+1, expressed in a 335 by 150 space that is
     * scaled to bannerImage's real size.
     */
    public static final int[] arcTable;
    /**
     * Full-scale value per item for the menuType 7 gauge; it is a divisor, so no entry used may be
     * zero.
     */
    public static final int[] gaugeMaxTable;
    /**
     * Three percentages that place the gauge markers along markerSpacing and set the gauge values
     * at which they light.
     */
    public static final int[] sharpnessMarkerOffsets;
    public static final int[] iconIndexTable;
    public static int[] levelNames;
    /**
     * A value of 42 skips the gradient and a value of 1 skips requestPause.
     */
    public static int overlayState;

    /**
     * Incremental path first, full repaint in the else branch; both call only drawing helpers,
     * apart from menuType 5, which may adjust firstVisible, and menuTypes 7 and 6, which change
     * markerTimers and bodyWidth.
     */
    private void drawFrame2() {
        frameCount++;
        if (!needsRedraw2) {
            if (pendingTransition) {
                pendingTransition = false;
                // Redraws only the strip of the selected row, at y = bodyY + (selectedIndex -
                // firstVisible) * rowHeight, and falls back to highlightImage when cursorImage is
                // null.
                drawList(cursorImage == null ? highlightImage : cursorImage, bodyY + (selectedIndex - firstVisible) * rowHeight, rowHeight, contentY, screenHeight - contentY, false);
            }
            if (animating) {
                drawSelection();
                animating = false;
            }
        } else {
            needsRedraw2 = false;
            // Vertical gradient background
            if (currentScene != 3 && overlayState != 42) {
                // Default gradient colours; drawTimerMark 5 or 6 replaces both below.
                int topColor = 0x0392BA;
                int bottomColor = 0xFFFFFF;
                if (drawTimerMark == 5 || drawTimerMark == 6) {
                    topColor = 0x49006C;
                    bottomColor = 0x99008E;
                }
                // (row << 8) / screenHeight moves from 0 at the top toward 256 at the bottom; with
                // screenHeight 320, row 160 gives 40960 / 320 = 128, the midpoint of the blend.
                for (int row = 0; row < screenHeight; row++) {
                    fillRectColor(blendColor(topColor, bottomColor, (row << 8) / screenHeight), 0, row, screenWidth, 1);
                }
            }
            if (drawTimerMark != 5 && drawTimerMark != 6 && background != null && backgroundType != 3) {
                // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2; a
                // 200-pixel image on a 240-pixel screen lands at x = 20.
                drawAt(background, screenWidth - background.getWidth() >> 1, screenHeight - background.getHeight() >> 1);
            }
            prepareFrame();
            switch (menuType) {
                case 1:
                case 13: {
                    if (menuType == 13) {
                        if (background != null) {
                            drawAt(background, screenWidth - background.getWidth() >> 1, screenHeight - background.getHeight() >> 1);
                        }
                        // Places glyph 0 at the bottom-left, raised by a sine offset that cycles
                        // through 18 steps of scrollOffset, so the sprite bobs.
                        setClipArea(4, screenHeight - glyphHeight(frameData, 0) - sineTable[scrollOffset % 18], glyphWidth(frameData, 0), glyphHeight(frameData, 0));
                        drawGlyphSprite(cursorImage, 0, 0, 0, 0, frameData);
                        break;
                    }
                    if (background != null) {
                        // Centres the image in the band above y = 60 - 16; the expression is (44 -
                        // height) >> 1, so a 30-pixel image sits at y = 7.
                        drawAt(background, screenWidth - background.getWidth() >> 1, 60 - background.getHeight() - 16 >> 1);
                    }
                    drawBar(contentY, screenHeight - contentY, 0x0090B9, 0x4F486D, 0x4F486D, 0x0054A0);
                    if (hasScrollbar) {
                        // Scroll position is the selected row out of entries.length - 1 positions.
                        drawScrollBar(selectedIndex, entries.length - 1, hudX, cursorX2, cursorY2, entries.length);
                    }
                    break;
                }
                case 2:
                case 3:
                case 5: {
                    // listTop of zero skips the backdrop for these menu types.
                    if (listTop == 0) {
                        break;
                    }
                    if (drawTimerMark != 5 && drawTimerMark != 6) {
                        if (background != null) {
                            drawAt(background, screenWidth - background.getWidth() >> 1, 60 - background.getHeight() - 16 >> 1);
                        }
                        break;
                    }
                    drawAt(carImage, 0, 0);
                    break;
                }
                case 9:
                    fillRectColor(0xFFFFFF, 0, 0, screenWidth, screenHeight);
                    break;
                default:
                    break;
            }

            // Title bar
            if (title != null) {
                // Title band from listTop with height baseY; text is clipped to start at labelX.
                drawBar(listTop, baseY, 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
                paintLayer(2);
                setClipArea(labelX, listTop, screenWidth, baseY);
                int wh = 0;
                if (badgeIndex != 0) {
                    String[] lines;
                    // A single wrapped line puts the badge left of the centred title at y 0; more
                    // lines move it down so it is centred on the text block.
                    if ((lines = wrapDetailText()).length == 1) {
                        drawGlyphSprite(highlightImage, -2 - (stringWidth(lines[0]) >> 1) + 0, 0, badgeIndex, 10, frameData);
                    } else {
                        drawGlyphSprite(highlightImage, -2 - (stringWidth(lines[0]) >> 1) + 0, clipHeight - lineHeight2 * lines.length + 4 >> 1, badgeIndex, 0x1002, frameData);
                    }
                    // wh shifts the title text right by half the badge width, minus 2, to make
                    // room for the badge.
                    wh = -2 + (glyphWidth(frameData, badgeIndex) >> 1);
                }
                int w = screenWidth - wh;
                drawStringLines(wrapText(title, w), wh, 0, maxWidth, 0x100A);
            }
            switch (menuType) {
                case 1:
                case 9: {
                    switch (menuType) {
                        case 9:
                            // Highlight behind the selected row; its y is the same offset formula
                            // used for the list strip, so both stay aligned.
                            drawBar(bodyY + (selectedIndex - firstVisible) * rowHeight, bodyHeight, 0xFFBE07, 0xFFBE07, 0xFFBE07, 0xFFBE07);
                            drawList(cursorImage, bodyY + (selectedIndex - firstVisible) * rowHeight, rowHeight, contentY, screenHeight - contentY, true);
                            break;

                        case 1:
                            drawBar(bodyY + (selectedIndex - firstVisible) * rowHeight, bodyHeight, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                            drawList(highlightImage, bodyY + (selectedIndex - firstVisible) * rowHeight, rowHeight, contentY, screenHeight - contentY, true);
                            break;
                    }
                    for (int idx = 0; idx < visibleRows; ++idx) {
                        // Skips rows above the list start or past its end, so visibleRows may be
                        // larger than the number of entries left.
                        if (firstVisible + idx >= 0 && firstVisible + idx < entries.length) {
                            int y = idx * rowHeight;
                            char ft = 0x7008;
                            switch (menuType) {
                                case 9:
                                    paintLayer(5);
                                    ft = 0x700A;
                                    setClipArea(0, bodyY + y, screenWidth, bodyHeight);
                                    break;

                                case 1:
                                    paintLayer(2);
                                    setClipArea((bodyX + 16) + 4, bodyY + y, bodyWidth, bodyHeight);
                                    break;
                            }
                            // The selected row is indented by columnOffsets[3] and gets highlight
                            // style 4; other rows pass 0 above the selection and 1 below it.
                            if (firstVisible + idx == selectedIndex) {
                                drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], columnOffsets[3] + 1, 0, maxWidth, ft);
                                drawHighlight(clipX, clipY, clipWidth, clipHeight, 4, 0);
                            } else {
                                drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], 1, 0, maxWidth, ft);
                                drawHighlight(clipX, clipY, clipWidth, clipHeight, (((firstVisible + idx) < selectedIndex) ? 0 : 1), 0);
                            }
                        }
                    }
                    if (hasScrollbar) {
                        drawScrollBar(selectedIndex, entries.length - 1, hudX, cursorX2, cursorY2, entries.length);
                    }
                    break;
                }
                case 2:
                    drawBar(contentY, contentHeight, 0x0090B9, 0x4F486D, 0x4F486D, 0x0054A0);
                    setClipArea(bodyX, bodyY, bodyWidth, bodyHeight);
                    paintLayer(4);
                    // Unlike menuType 1, there is no bounds check here, so firstVisible +
                    // visibleRows must not exceed entries.length.
                    for (int idx = 0; idx < visibleRows; ++idx) {
                        switch (currentScene) {
                            case 20:
                                switch (playMode) {
                                    case 2:
                                        drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], 0, idx * rowHeight, maxWidth, 2);
                                        break;

                                    default:
                                        // At list position 1 this draws icon 6 and then the text
                                        // of the next entry, so that position shows entry 2, and
                                        // an entry beyond it must exist.
                                        if ((firstVisible + idx) == 1) {
                                            drawGlyphSprite(footerImage, -(glyphWidth(iconData, 6) >> 1), idx * rowHeight, 6, 2, iconData);
                                            drawString(entries[firstVisible + idx + 1][entryIndexes[firstVisible + idx + 1][2]], glyphWidth(iconData, 6) >> 1, idx * rowHeight, maxWidth, 0x1002);
                                        } else {
                                            drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], 0, idx * rowHeight, maxWidth, 0x1002);
                                        }
                                        break;
                                }
                                break;
                            default:
                                // "_" marks an entry that is not shown
                                if (!entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]].equals("_")) {
                                    // A single visible row adds flag 2 to 0x1000 and multi-row
                                    // lists use 0x1000 alone.
                                    drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], 1, idx * rowHeight, maxWidth, (visibleRows == 1 ? 2 : 0) | 0x1000);
                                }
                                break;
                        }
                    }
                    if (hasScrollbar) {
                        // Here the scrollbar tracks the window top out of entries.length -
                        // visibleRows, not the selected row.
                        drawScrollBar(firstVisible, entries.length - visibleRows, hudX, cursorX2, cursorY2, entries.length);
                    }
                    break;
                case 3: {
                    paintLayer(2);
                    drawBar(contentY, screenHeight - contentY, 0x0090B9, 0x4F486D, 0x4F486D, 0x0054A0);
                    int y2 = 0;
                    if (currentScene == 18) {
                        int sc = selectedIndex;
                        // Selection 2 shows frame 3 of the strip instead of frame 2 until all ten
                        // low bits of collectedMask are set; with 0x1FF it shows frame 3.
                        if (selectedIndex == 2 && collectedMask < 0x3FF) {
                            sc = 3;
                        }
                        // bannerImage is a strip of four equal frames, so one frame is a quarter
                        // of its width.
                        int w = bannerImage.getWidth() >> 2;
                        int h = bannerImage.getHeight();
                        int x = screenWidth - w >> 1;
                        int y = contentY + (contentHeight - h >> 1);
                        if (playMode == 2) {
                            // Two-player layout moves the banner down by rowHeight - 28 to make
                            // room for the player rows.
                            y += rowHeight + 12 - 40;
                        }
                        // y2 centres arrowImage2 vertically on the banner frame, and the lines
                        // below reuse it as the base for the arrows.
                        y2 = y - (arrowImage2.getHeight() - h >> 1);
                        drawAt(arrowImage2, x - (arrowImage2.getWidth() - w >> 1), y2);
                        // Shows a white disc instead of the frame while pulseState is positive,
                        // unless pulseState is below 3 and lastCar is already chosen.
                        if (pulseState > 0 && ((pulseState >= 3) || (lastCar <= -1))) {
                            graphics.setColor(0xFFFFFF);
                            graphics.fillArc(x, y, w, w, 0, 360);
                        } else {
                            drawImageClipped(bannerImage, sc * w, 0, w, h, x, y);
                        }

                        if (playMode == 2) {
                            // First player
                            setClipArea(4, contentY + 4, glyphWidth(iconData, 19), glyphHeight(iconData, 19));
                            if (firstPick == -1) {
                                drawGlyphSprite(footerImage, 0, 0, 19 + selectedIndex, 0, iconData);
                                // For ten of every twenty frames it outlines the icon and shows
                                // "?" one row lower; clipY is then moved back up a row so the
                                // label below lands on the icon's row.
                                if ((frameCount % 20) < 10) {
                                    graphics.setColor(0xFFFFFF);
                                    graphics.drawRect(clipX - 1, clipY - 1, clipWidth + 1, clipHeight + 1);
                                    setClipArea(8 + glyphWidth(iconData, 19), clipY + rowHeight, screenWidth, clipHeight);
                                    drawString("?", 0, 0, maxWidth, 0);
                                    clipY -= rowHeight;
                                }
                                setClipArea(8 + glyphWidth(iconData, 19), clipY, screenWidth, clipHeight);
                                drawString(getText(83, 0) + " 1: ", 0, 0, maxWidth, 0);
                            } else {
                                drawGlyphSprite(footerImage, 0, 0, 19 + firstPick, 0, iconData);
                                setClipArea(8 + glyphWidth(iconData, 19), clipY, screenWidth, clipHeight);
                                drawString(getText(83, 0) + " 1: ", 0, 0, maxWidth, 0);
                                setClipArea(8 + glyphWidth(iconData, 19), clipY + rowHeight, screenWidth, clipHeight);
                                drawString(getText(78, firstPick), 0, 0, maxWidth, 0);
                                // Undoes the one-row step so clipY is back on the icon row for the
                                // second player's layout.
                                clipY -= rowHeight;
                            }

                            // Second player
                            setClipArea(4, clipY + (rowHeight << 1) + 4, glyphWidth(iconData, 19), glyphHeight(iconData, 19));
                            // Neither pick made yet: a black box with "?" stands in for the second
                            // icon.
                            if (lastCar == -1 && firstPick == -1) {
                                fillRectColor(0, clipX, clipY + 0, clipWidth, clipHeight);
                                drawString("?", 0, 0, maxWidth, 10);
                                setClipArea(8 + glyphWidth(iconData, 19), clipY, screenWidth, clipHeight);
                                drawString(getText(83, 0) + " 2:", 0, 0, maxWidth, 0);
                            } else if (lastCar == -1) {
                                drawGlyphSprite(footerImage, 0, 0, 19 + selectedIndex, 0, iconData);
                                if ((frameCount % 20) < 10) {
                                    graphics.setColor(0xFFFFFF);
                                    graphics.drawRect(clipX - 1, clipY - 1, clipWidth + 1, clipHeight + 1);
                                    setClipArea(8 + glyphWidth(iconData, 19), clipY + rowHeight, screenWidth, clipHeight);
                                    drawString(" ?", 0, 0, maxWidth, 0);
                                    clipY -= rowHeight;
                                }
                                setClipArea(8 + glyphWidth(iconData, 19), clipY, screenWidth, clipHeight);
                                drawString(getText(83, 0) + " 2: ", 0, 0, maxWidth, 0);
                            } else {
                                drawGlyphSprite(footerImage, 0, 0, 19 + lastCar, 0, iconData);
                                setClipArea(8 + glyphWidth(iconData, 19), clipY, screenWidth, clipHeight);
                                drawString(getText(83, 0) + " 2: ", 0, 0, maxWidth, 0);
                                setClipArea(8 + glyphWidth(iconData, 19), clipY + rowHeight, screenWidth, clipHeight);
                                drawString(getText(78, lastCar), 0, 0, maxWidth, 0);
                            }
                        }
                    }
                    if (currentScene == 22) {
                        y2 = bodyY;
                        drawAt(arrowImage2, screenWidth - arrowImage2.getWidth() >> 1, y2);
                        setClipArea(-glyphOffsetX(gaugeData, 20), y2, screenWidth, arrowImage2.getHeight());
                        // With the item's flag set it draws that item's glyph (20 + index);
                        // otherwise glyph 13, shifted left by a third of its width.
                        if (addPopup[selectedIndex]) {
                            drawGlyphSprite(bannerImage2, frameCounter, -glyphOffsetY(gaugeData, 20 + selectedIndex), 20 + selectedIndex, 10, gaugeData);
                        } else {
                            drawGlyphSprite(bannerImage2, frameCounter - (glyphWidth(gaugeData, 13) / 3), -glyphOffsetY(gaugeData, 13), 13, 10, gaugeData);
                        }
                    }
                    // Arrows and the name row sit five-sixths of the way down arrowImage2; scene
                    // 22 lifts them 4 pixels.
                    int y = y2 + ((arrowImage2.getHeight() * 5) / 6);
                    if (currentScene == 22) {
                        y -= 4;
                    }
                    // The left arrow shows only when there is an earlier entry and the right arrow
                    // only when there is a later one, but scene 22 always shows both; they sway in
                    // opposite directions by the same sine value.
                    if (selectedIndex > 0 || currentScene == 22) {
                        setClipArea(columnX[0], y, columnWidths[0], rowHeight);
                        drawGlyphSprite(highlightImage, sineTable[frameCount % 18], 0, 2, 10, frameData);
                    }
                    if (selectedIndex < entries.length - 1 || currentScene == 22) {
                        setClipArea(columnX[2], y, columnWidths[2], rowHeight);
                        drawGlyphSprite(highlightImage, -sineTable[frameCount % 18], 0, 3, 10, frameData);
                    }
                    setClipArea(columnX[1], y, columnWidths[1], rowHeight);
                    drawString(entries[selectedIndex][0], columnOffsets[3], 0, maxWidth, 0x6008);
                    y += rowHeight;
                    if (entries[selectedIndex].length > 1) {
                        // The optional second column is a description wrapped to screenWidth - 8
                        // and drawn one line per row below the name.
                        String[] lines = wrapText(entries[selectedIndex][1], screenWidth - 8);
                        for (int idx = 0; idx < lines.length; ++idx) {
                            setClipArea(0, y, screenWidth - 8, rowHeight);
                            drawString(lines[idx], frameCounter, 0, maxWidth, 0x600A);
                            y += rowHeight + 0;
                        }
                    }
                    break;
                }
                case 5: {
                    // Keeps the selection inside the window; with visibleRows 4, selectedIndex 6
                    // and firstVisible 1 the window moves to 6 - 4 + 1 = 3.
                    if (!listMode) {
                        if (firstVisible > selectedIndex) {
                            firstVisible = selectedIndex;
                        } else if (firstVisible < (selectedIndex - visibleRows + 1)) {
                            firstVisible = selectedIndex - visibleRows + 1;
                        }
                    }
                    drawBar(contentY, contentHeight, 0x0090B9, 0x4F486D, 0x4F486D, 0x0054A0);
                    if (bannerImage != null) {
                        drawImageClipped(bannerImage, 0, baseY - camY, bannerImage.getWidth(), bannerImage.getHeight(), camX, baseY);
                        // Scales the stored point to the image size: with an x entry of 100 on a
                        // 201-pixel image, ox = 100 * 201 / 335 = 60 pixels right of camX.
                        int ox = (arcTable[(selectedIndex << 1)] * bannerImage.getWidth()) / 335 + camX;
                        int oy = (arcTable[(selectedIndex << 1) + 1] * bannerImage.getHeight()) / 150 + camY;
                        graphics.setColor(0xFFDF00);
                        // p runs 0 to 4, one step every four frames, so the three rings grow by 2
                        // pixels per step and then snap back.
                        int p = (frameCount >> 2) % 5;
                        graphics.drawArc(ox - 5 - p, oy - 5 - p, 10 + (p << 1), 10 + (p << 1), 0, 360);
                        graphics.setColor(0x400000);
                        graphics.drawArc(ox - 4 - p, oy - 4 - p, 8 + (p << 1), 8 + (p << 1), 0, 360);
                        graphics.drawArc(ox - 6 - p, oy - 6 - p, 12 + (p << 1), 12 + (p << 1), 0, 360);
                    }
                    int y = bodyY;
                    for (int idx = 0; idx < visibleRows; ++idx) {
                        if ((idx + firstVisible) == selectedIndex) {
                            drawBar(bodyY + (selectedIndex - firstVisible) * rowHeight, bodyHeight, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                            // The selected row is fully drawn by drawSelection after its bar; only
                            // unselected rows draw their own text here.
                            drawSelection();
                        } else {
                            paintLayer(4);
                            if ((difficulty & (1 << (idx + firstVisible))) == 0) {
                                paintLayer(3);
                            }
                            setClipArea(columnX[1], y, columnWidths[1], rowHeight);
                            drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], 0, 0, maxWidth, 0x7008);
                            drawHighlight(clipX, clipY, clipWidth, clipHeight, (((firstVisible + idx) < selectedIndex) ? 0 : 1), 0);
                            if ((difficulty & (1 << (idx + firstVisible))) != 0) {
                                setClipArea(columnX[3], y, columnWidths[3], rowHeight);
                                drawString(entries[firstVisible + idx][1], -1, 0, maxWidth, 9);
                            }
                        }
                        if (playMode != 2) {
                            setClipArea(columnX[2], y, columnWidths[2], rowHeight);
                            // Star count c picks glyph 8 + c, so 2 stars give glyph 10; with no
                            // stars a set difficulty bit shows glyph 6 instead; two-player mode
                            // hides these icons.
                            if (levelStars[idx + firstVisible] > 0) {
                                drawGlyphSprite(footerImage, 0, 0, levelStars[idx + firstVisible] - 1 + 9, 0xa, iconData);
                            } else if ((difficulty & (1 << (idx + firstVisible))) != 0) {
                                drawGlyphSprite(footerImage, 0, 0, 6, 0xa, iconData);
                            }
                        }
                        // The comparison with the shifted bit is true only when that row's bit is
                        // set in collectedMask.
                        if (playMode != 2 && (collectedMask & (1 << (idx + firstVisible))) == (1 << (idx + firstVisible))) {
                            setClipArea(columnX[4], y, columnWidths[3], rowHeight);
                            drawGlyphSprite(footerImage, 0, 0, 8, 0x8, iconData);
                        }
                        y += rowHeight;
                    }
                    if (hasScrollbar) {
                        int pos = firstVisible;
                        int max2 = entries.length - visibleRows;
                        // Outside listMode the bar follows the selected row rather than the window
                        // top.
                        if (!listMode) {
                            pos = selectedIndex;
                            max2 = entries.length - 1;
                        }
                        drawScrollBar(pos, max2, hudX - 0, cursorX2, cursorY2 + 0, entries.length);
                    }

                    break;
                }

                case 6: {
                    fillRectColor(0xFFFFFF, 0, 0, screenWidth, screenHeight);
                    paintLayer(5);
                    // Row height is derived from the line height plus 4 pixels of spacing.
                    rowHeight = lineHeight2 + 4;
                    if (firstFrame) {
                        bodyWidth -= glyphWidth(frameData, 10);
                        firstFrame = false;
                    }
                    String[] lines = wrapText(getText(53, 0), bodyWidth);
                    // Centres glyph 10, a 4-pixel gap and the first wrapped line together as one
                    // unit.
                    int x = (screenWidth - stringWidth(lines[0]) - 4 - glyphWidth(frameData, 10)) >> 1;
                    int y = (screenHeight - (rowHeight << 1)) >> 1;
                    setClipArea(x, y, screenWidth, rowHeight << 1);
                    drawGlyphSprite(cursorImage, 0, 0, 10, 8, frameData);
                    drawString(lines[0], glyphWidth(frameData, 10) + 4, 0, maxWidth, 8);
                    // Lines after the first start one row below it at bodyX, since y is reset to
                    // rowHeight inside the new clip area.
                    if (lines.length > 1) {
                        y = (screenHeight - (rowHeight << 1)) >> 1;
                        setClipArea(bodyX, y, screenWidth, rowHeight << 1);
                        y = rowHeight;
                        for (int idx = 1; idx < lines.length; ++idx) {
                            drawString(lines[idx], 0, y, maxWidth, 10);
                            y += rowHeight;
                        }
                    }
                    break;
                }

                case 7: {
                    badgeIndex = 0;
                    if (redrawDetail) {
                        int segmentWidth = glyphWidth(gaugeData, 0);
                        // The gauge is glyphs 0 to 2 laid side by side, centred horizontally and 4
                        // pixels above the bottom edge; they are drawn at segmentWidth steps, the
                        // width of glyph 0.
                        int gaugeX = screenWidth - (glyphWidth(gaugeData, 0) + glyphWidth(gaugeData, 1) + glyphWidth(gaugeData, 2)) >> 1;
                        int gaugeY = screenHeight - glyphHeight(gaugeData, 0) - 4 + 0;
                        // Marker row starts where glyph 10 begins, shifted left by half a marker,
                        // and sits just above glyph 2's vertical offset.
                        int markerX = gaugeX + glyphOffsetX(gaugeData, 10) - (glyphWidth(gaugeData, 61) >> 1);
                        int markerY = gaugeY + glyphOffsetY(gaugeData, 2) - glyphHeight(gaugeData, 61) - 0;
                        paintLayer(2);
                        drawBar(contentY, contentHeight, 0x0090B9, 0x4F486D, 0x4F486D, 0x0054A0);
                        drawAt(arrowImage2, screenWidth - arrowImage2.getWidth() >> 1, ((contentHeight - arrowImage2.getHeight()) >> 1) + 10);
                        for (int idx = 0; idx < 3; ++idx) {
                            drawGlyph(bannerImage2, gaugeX + segmentWidth * idx, gaugeY - 0, idx, gaugeData);
                        }

                        int rows = 3;
                        // With more than one column the text block is placed one row lower.
                        if (columnCount > 1) {
                            --rows;
                        }
                        setClipArea(0, gaugeY - glyphHeight(iconData, 19) - clipHeight * rows + 0, screenWidth, (lineHeight2 << 2) + 4);
                        String p2ScoreText = formatValue(displayValue, true);
                        String p_ScoreText = formatValue(levelNames[selectedItem], false);

                        // The formatted strings are compared with String.compareTo, which orders
                        // by characters rather than by number; the badge shows when the item's
                        // flag is set or when this comparison is at most zero.
                        if (addPopup[selectedItem] || p2ScoreText.compareTo(p_ScoreText) <= 0) {
                            int badge;
                            // Item 10 reuses badge 8, so its glyph is 28.
                            if ((badge = selectedItem) == 10) {
                                badge = 8;
                            }
                            drawGlyph(bannerImage2, labelX2[3] + anchorY, gaugeY - glyphHeight(iconData, 19) - lineHeight2 * 5 - (lineHeight2 >> 2) + 0, badge + 20, gaugeData);
                        }
                        drawString(getText(72, labelIndex), labelX2[0] - anchorY, 0, maxWidth, 0x1000);
                        if (blinkC) {
                            drawString(subtitle, labelX2[1] - anchorY, lineHeight2, maxWidth, 0x1000);
                        }
                        if (blinkB) {
                            drawString(getText(96, 0), labelX2[2] - anchorY, lineHeight2 << 1, maxWidth, 0x1000);
                            drawGlyphSprite(footerImage, labelX2[5] + anchorY, lineHeight2 << 1, 6, 0, iconData);
                            drawString(formatNumber(bestValue), labelX2[5] + glyphWidth(iconData, 6) - 3 + anchorY, lineHeight2 << 1, maxWidth, 0x1000);
                        }
                        int fill;
                        // Scales the value into pixels: animValue 500, gaugeMax 120 and a table
                        // value of 1000 give fill 60; values past full scale are capped at
                        // gaugeMax.
                        if ((fill = (animValue * gaugeMax) / gaugeMaxTable[selectedItem]) > gaugeMax) {
                            fill = gaugeMax;
                        }
                        int barX = gaugeX + glyphOffsetX(gaugeData, 10);
                        if (fill > 0) {
                            setClipArea(barX, gaugeY, fill, glyphHeight(gaugeData, 10) + glyphOffsetY(gaugeData, 10));
                            drawGlyphSprite(bannerImage2, -glyphOffsetX(gaugeData, 10), 0, 10, 0x6000, gaugeData);
                            // Left cap glyph 10, then glyph 11 tiled fill / width times, then end
                            // cap glyph 12 at fill; the first clip keeps the tiles inside the
                            // filled width.
                            for (int idx = 0; idx < fill / glyphWidth(gaugeData, 11); ++idx) {
                                drawGlyphSprite(bannerImage2, glyphWidth(gaugeData, 10) + glyphWidth(gaugeData, 11) * idx, 0, 11, 0x6000, gaugeData);
                            }
                            setClipArea(barX, gaugeY, screenWidth, glyphHeight(gaugeData, 10) + glyphOffsetY(gaugeData, 10));
                            drawGlyphSprite(bannerImage2, fill, 0, 12, 0x6000, gaugeData);
                        }
                        setClipArea(barX - glyphOffsetX(gaugeData, 10), gaugeY, (glyphWidth(gaugeData, 0) << 1) / 3, glyphHeight(gaugeData, 0));
                        // While the value is still rising and animFrame has reached 30, it cycles
                        // through glyphs 30 to 39.
                        if (animValue < targetValue && animFrame >= 30) {
                            drawGlyph(bannerImage2, barX - glyphOffsetX(gaugeData, 10), gaugeY, 30 + (animFrame % 10), gaugeData);
                        }

                        if (blinkA) {
                            drawString(formatNumber(animValue), 0, 0, maxWidth, 0x100A);
                        }
                        // Markers along the gauge, blinking while their timer runs
                        setClipArea(barX, gaugeY - 10, screenWidth, glyphHeight(gaugeData, 10) + glyphOffsetY(gaugeData, 10));
                        for (int idx = 0; idx < 3; ++idx) {
                            boolean drawMarker = true;
                            // A running timer counts down each frame and shows the marker only
                            // when timer % 4 is 2 or 3, which makes a blink.
                            if (markerTimers[idx] > 0) {
                                --markerTimers[idx];
                                drawMarker = (((markerTimers[idx] % 4) >> 1) == 1);
                            }
                            // A marker lights when the star count passes its index or the value
                            // reaches its percentage of full scale; it is placed at markerSpacing
                            // * percent / 100, so 50 percent of 100 pixels is 50 pixels in.
                            if (drawMarker && ((levelStars[selectedItem] - 1 >= idx) || (animValue >= (gaugeMaxTable[selectedItem] * sharpnessMarkerOffsets[idx]) / 100))) {
                                // Only a negative timer starts the nine-frame blink; a zero timer
                                // draws the marker steadily.
                                if (markerTimers[idx] < 0) {
                                    markerTimers[idx] = 9;
                                }
                                drawGlyph(bannerImage2, markerX + ((markerSpacing * sharpnessMarkerOffsets[idx]) / 100), markerY - 0, 62, gaugeData);
                                drawGlyph(footerImage, markerX + ((markerSpacing * sharpnessMarkerOffsets[idx]) / 100) + 1, markerY + 1 - 0, idx, iconData);
                            } else {
                                drawGlyph(bannerImage2, markerX + ((markerSpacing * sharpnessMarkerOffsets[idx]) / 100), markerY, 61, gaugeData);
                            }
                        }
                    }
                    break;
                }

                case 8: {
                    paintLayer(2);
                    drawBar(contentY, contentHeight, 0x0090B9, 0x4F486D, 0x4F486D, 0x0054A0);
                    // The highlight bar is drawn only while the marked row lies between the title
                    // band and the bottom of the screen.
                    if (((contentY + (extra - firstVisible) * rowHeight) + bodyY + bodyHeight < screenHeight) && ((contentY + (extra - firstVisible) * rowHeight) + 4 > listTop + baseY)) {
                        drawBar(contentY + (extra - firstVisible) * rowHeight + bodyY, rowHeight, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                    }
                    int y = contentY + bodyY;
                    for (int idx = 0; idx < visibleRows; ++idx) {
                        // While extraCount differs from extra, the marked row gets glyph 4 when
                        // extraCount is larger and glyph 5 otherwise.
                        if (extraCount != extra && (firstVisible + idx) == extra) {
                            setClipArea(columnX[0], y, columnWidths[0], rowHeight);
                            drawGlyphSprite(footerImage, 0, 0, 4 + (extraCount > extra ? 0 : 1), 0xa, iconData);
                        }
                        setClipArea(columnX[1], y, columnWidths[1], rowHeight);
                        // Rank column, numbered from 1.
                        drawString("" + (idx + firstVisible + 1), 0, 0, maxWidth, 9);
                        setClipArea(columnX[2], y, columnWidths[2], rowHeight);
                        if ((firstVisible + idx) == extra) {
                            drawGlyphSprite(footerImage, 0, 0, 19 + currentIcon, 0xa, iconData);
                            setClipArea(columnX[3], y, columnWidths[3], rowHeight);
                            drawString(entries[idx + firstVisible][0], columnOffsets[3], 0, maxWidth, 0x6008);
                        } else {
                            // Rows below the marked one shift their icon index up by one
                            int iconRow;
                            // The marked row uses currentIcon, so later rows read iconIndexTable
                            // one slot back: with extra 2, row 3 reads iconIndexTable[2].
                            if ((iconRow = idx + firstVisible) > extra) {
                                iconRow--;
                            }
                            drawGlyphSprite(footerImage, 0, 0, 19 + iconIndexTable[iconRow], 0xa, iconData);
                            setClipArea(columnX[3], y, columnWidths[3], rowHeight);
                            drawString(entries[idx + firstVisible][0], 0, 0, maxWidth, 0x6008);
                        }
                        setClipArea(columnX[4], y, columnWidths[4], rowHeight);
                        drawString(entries[idx + firstVisible][1], -4, 0, maxWidth, 8);
                        y += rowHeight;
                    }
                    if (hasScrollbar) {
                        drawScrollBar(firstVisible, entries.length - visibleRows, hudX, cursorX2, cursorY2, entries.length);
                    }
                    break;
                }

                case 10: {
                    badgeIndex = 0;
                    drawBar(contentY, contentHeight, 0x0090B9, 0x4F486D, 0x4F486D, 0x0054A0);
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Three one-pixel lines, offset by one pixel, make a thick divider across the
                    // centre, tilted by anchorY.
                    graphics.drawLine(0, contentY + (contentHeight >> 1) + anchorY, screenWidth, (contentY + (contentHeight >> 1)) - anchorY);
                    graphics.drawLine(1, contentY + (contentHeight >> 1) + anchorY, screenWidth + 1, (contentY + (contentHeight >> 1)) - anchorY);
                    graphics.drawLine(-1, contentY + (contentHeight >> 1) + anchorY, screenWidth - 1, (contentY + (contentHeight >> 1)) - anchorY);
                    int topY = contentY + anchorY;
                    int bottomY = screenHeight - anchorY;
                    int topCarY = topY - bannerImage.getHeight();
                    int w = bannerImage.getWidth() >> 2; // the strip holds four cars
                    String p1NameValue = formatValue(leftValue, true);
                    String p2_AiValue = formatValue(rightValue, true);
                    // The result text alternates between layers 2 and 3 every five frames.
                    if ((frameCount % 10) < 5) {
                        paintLayer(2);
                    } else {
                        paintLayer(3);
                    }
                    // String comparison of the two formatted values picks the top or bottom car
                    // for the arrow, or neither when they are equal.
                    if (p1NameValue.compareTo(p2_AiValue) < 0) {
                        drawAt(arrowImage2, labelX2[0] - (arrowImage2.getWidth() - w >> 1), topCarY - (arrowImage2.getHeight() - bannerImage.getHeight() >> 1));
                        setClipArea(0, contentY - 0, screenWidth, contentHeight);
                        drawString(getText(104, 0), 0, 4, maxWidth, 2);
                    } else if (p1NameValue.compareTo(p2_AiValue) > 0) {
                        drawAt(arrowImage2, labelX2[1] - (arrowImage2.getWidth() - w >> 1), bottomY - (arrowImage2.getHeight() - bannerImage.getHeight() >> 1));
                        setClipArea(0, contentY - 0, screenWidth, contentHeight);
                        drawString(getText(105, 0), 0, 4, maxWidth, 2);
                    } else {
                        setClipArea(0, contentY, screenWidth, contentHeight);
                        drawString(getText(106, 0), 0, 4, maxWidth, 2);
                    }
                    paintLayer(2);
                    // Cars are frames firstPick and lastCar of the four-frame strip, placed at
                    // labelX2[0] and labelX2[1].
                    drawImageClipped(bannerImage, firstPick * w, 0, w, bannerImage.getHeight(), labelX2[0], topCarY);
                    drawImageClipped(bannerImage, lastCar * w, 0, w, bannerImage.getHeight(), labelX2[1], bottomY);
                    setClipArea(0, 0, screenWidth, screenHeight);
                    drawString(p1NameValue, labelX2[2], topCarY + bannerImage.getHeight() - 0, maxWidth, 0);
                    drawString(p2_AiValue, labelX2[3], bottomY + bannerImage.getHeight() - 0, maxWidth, 0);
                    setClipArea(0, contentY, screenWidth, contentHeight);
                    drawString(getText(112, 0), 0, 0, maxWidth, 10);
                    break;
                }

                case 12: {
                    drawBar(contentY, contentHeight, 0x0090B9, 0x4F486D, 0x4F486D, 0x0054A0);
                    int count = 0;
                    // Counts the eleven items that have exactly 3 stars, then draws them as a row
                    // of 6 and a row of 5.
                    for (int n = 0; n < 11; ++n) {
                        if (levelStars[n] == 3) {
                            ++count;
                        }
                    }
                    int y = bodyY + firstVisible;
                    setClipArea(columnX[0], y, columnWidths[0], rowHeight);
                    drawString(getText(124, 0) + ": " + count, 0, 0, maxWidth, 0x100a);
                    y += rowHeight;
                    for (int n = 0; n < 6; ++n) {
                        setClipArea(columnX[1] + columnWidths[1] * n, y, columnWidths[1], glyphHeight(iconData, 2));
                        if (levelStars[n] == 3) {
                            drawGlyphSprite(footerImage, 0, 0, 2, 0xa, iconData);
                        } else {
                            drawGlyphSprite(footerImage, 0, 0, 12, 0xa, iconData);
                        }
                    }
                    y += clipHeight;
                    for (int n = 0; n < 5; ++n) {
                        setClipArea(columnX[2] + columnWidths[1] * n, y, columnWidths[1], glyphHeight(iconData, 2));
                        if (levelStars[n + 6] == 3) {
                            drawGlyphSprite(footerImage, 0, 0, 2, 0xa, iconData);
                        } else {
                            drawGlyphSprite(footerImage, 0, 0, 12, 0xa, iconData);
                        }
                    }
                    y += (clipHeight + 4);
                    count = 0;
                    // Ten low bits of collectedMask form two rows of five, with bit row * 5 + col.
                    for (int n = 0; n < 10; ++n) {
                        if ((collectedMask & (1 << n)) != 0) {
                            ++count;
                        }
                    }
                    setClipArea(columnX[0], y, columnWidths[0], rowHeight);
                    drawString(getText(125, 0) + ": " + count, 0, 0, maxWidth, 0x100a);
                    y += rowHeight;
                    for (int row = 0; row < 2; ++row) {
                        for (int col = 0; col < 5; ++col) {
                            setClipArea(columnX[3] + columnWidths[2] * col, y, columnWidths[1], glyphHeight(iconData, 8));
                            if ((collectedMask & (1 << row * 5 + col)) != 0) {
                                drawGlyphSprite(footerImage, 0, 0, 8, 0xa, iconData);
                            } else {
                                drawGlyphSprite(footerImage, 0, 0, 13, 0xa, iconData);
                            }
                        }
                        y += clipHeight;
                    }
                    y += 4;
                    count = 0;
                    // Only the first ten flags are counted and drawn, in two rows of five.
                    for (int n = 0; n < 10; ++n) {
                        if (addPopup[n]) {
                            ++count;
                        }
                    }
                    setClipArea(columnX[0], y, columnWidths[0], rowHeight);
                    drawString(getText(126, 0) + ": " + count, 0, 0, maxWidth, 0x100a);
                    y += rowHeight;
                    for (int row = 0; row < 2; ++row) {
                        for (int col = 0; col < 5; ++col) {
                            setClipArea(columnX[4] + columnWidths[3] * col, y, columnWidths[1], glyphHeight(iconData, 7));
                            if (addPopup[col + row * 5]) {
                                drawGlyphSprite(footerImage, 0, 0, 7, 0xa, iconData);
                            } else {
                                drawGlyphSprite(footerImage, 0, 0, 14, 0xa, iconData);
                            }
                        }
                        y += clipHeight;
                    }
                    if (hasScrollbar) {
                        // Scrolling here is in pixels: position -firstVisible out of bodyHeight -
                        // contentHeight.
                        drawScrollBar(-firstVisible, bodyHeight - contentHeight, hudX, cursorX2, cursorY2, bodyHeight);
                    }
                    // Repaints the title band over the scrolled content, with the badge at the
                    // left and the text after it instead of centred.
                    if (title != null) {
                        drawBar(listTop, baseY, 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
                        paintLayer(2);
                        setClipArea(labelX, listTop, screenWidth, baseY);
                        int wh = 4;
                        if (badgeIndex != 0) {
                            drawGlyphSprite(highlightImage, 4, 0, badgeIndex, 8, frameData);
                            wh = 4 + glyphWidth(frameData, badgeIndex);
                        }
                        int w = screenWidth - wh;
                        drawStringLines(wrapText(title, w), 4 + wh, 0, maxWidth, 0x1008);
                    }
                    break;
                }

                default:
                    break;
            }
            // requestPause is skipped for menuType 6, scene 27 and overlayState 1.
            if (6 != menuType && currentScene != 27 && overlayState != 1) {
                requestPause();
            }
            // Notice box
            if (noticeLines != null) {
                // Drawn last so it covers everything else, with a white line along its bottom
                // edge.
                paintLayer(1);
                setClipArea(noticeX, noticeY, noticeWidth, noticeHeight);
                fillRectColor(0xFFFFFF, noticeX, noticeY + noticeHeight - 1, noticeWidth, 1);
                drawStringLines(noticeLines, 4, 0, maxWidth, 0x8);
            }
        }
    }
}
