/*
 * The framework's text and menu screen. A screen is configured as a list (type 0) of selectable
 * rows or as a text page (type 1), gets a title line, rows, optional text fields and up to two
 * soft-key commands, and is laid out for a view size. Key and pointer input only record an event;
 * update hands it out once as {0, command} for a soft key or {1, target} for a chosen row. Texts
 * use the two characters backslash and n as the line separator. The three fonts and the logo are
 * shared by every screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {
    private static TextLabel highlightFont;
    private static TextLabel plainFont;
    private static TextLabel boldFont;
    private static Image logo;

    /** 0 is a list of selectable rows, 1 is a text page that only scrolls. */
    private int type;
    private int selected;

    private String title;
    private Image titleIcon;
    private int titleStyle;

    /** Row kinds: 0 selectable, 1 text, 2 text field. */
    private int[] kinds;
    /** Row text; for a text field, the value typed so far. */
    private String[] texts;
    private Image[] icons;
    private int[] targets;
    private boolean[] hidden;
    private String[] fieldLabels;
    private int[] fieldModes;
    private int[] fieldLengths;

    /** Command ids in the left (0) and right (1) soft-key slots, -1 for none. */
    private final int[] commands = { -1, -1 };

    private String[][] lines;
    private int[] rowY;
    private int[] rowHeight;
    private int width;
    private int height;
    private int bodyY;
    private int bodyHeight;
    private int contentHeight;
    private int scroll;

    /** The event waiting for the next update, or null. */
    private int[] event;

    /** Multi-tap entry: the last digit key, the index in its character set and the time left. */
    private int tapKey = -1;
    private int tapIndex;
    private int tapTime;

    private int pressedRow = -1;
    private int pressY;
    private int lastY;
    private boolean dragged;

    public static void setFonts(final TextLabel highlight, final TextLabel plain, final TextLabel bold) {
        highlightFont = highlight;
        plainFont = plain;
        boldFont = bold;
    }

    public static void setLogo(final Image image) {
        logo = image;
    }

    /**
     * Starts an empty screen of the given type with room for count rows; startIndex is the row
     * selected first.
     */
    public final void configure(final int screenType, final int count, final int startIndex) {
        type = screenType;
        selected = startIndex;
        kinds = new int[count];
        texts = new String[count];
        icons = new Image[count];
        targets = new int[count];
        hidden = new boolean[count];
        fieldLabels = new String[count];
        fieldModes = new int[count];
        fieldLengths = new int[count];
        lines = new String[count][];
        rowY = new int[count];
        rowHeight = new int[count];
    }

    /**
     * Sets the title line; style 0 draws it in the plain font, 1 in the bold font and 2 in the
     * highlight font.
     */
    public final void addLine(final String text, final Image icon, final int style) {
        title = text;
        titleIcon = icon;
        titleStyle = style;
    }

    /**
     * Sets row index: kind 0 is a selectable row whose target is returned when it is chosen, kind
     * 1 is text. Setting a row again replaces it and shows it if it was hidden.
     */
    public final void addItem(final int index, final int kind, final String text, final Image icon, final int target) {
        kinds[index] = kind;
        texts[index] = text;
        icons[index] = icon;
        targets[index] = target;
        hidden[index] = false;
    }

    /**
     * A text field row: mode is the keypad mode of GameView.getKeyChars, and at most maxLength
     * characters are taken.
     */
    public final void setTextField(final int index, final int mode, final String value, final String label, final Image icon, final int maxLength, final int target) {
        addItem(index, 2, value, icon, target);
        fieldLabels[index] = label;
        fieldModes[index] = mode;
        fieldLengths[index] = maxLength;
    }

    public final String getFieldText(final int index) {
        return texts[index];
    }

    public final void hideItem(final int index) {
        hidden[index] = true;
    }

    /**
     * Puts a command on the left (slot 0) or right (slot 1) soft key; the command must have been
     * registered with GameView.setCommands.
     */
    public final void setCommand(final int command, final int slot) {
        commands[slot] = command;
    }

    /**
     * Wraps every row to the width and places the rows under the title band and the logo; the
     * body ends above the soft-key bar.
     */
    public final void layout(final int w, final int h) {
        width = w;
        height = h;
        bodyY = fontFor(titleStyle).height() + 4;
        if (logo != null) {
            bodyY += logo.getHeight() + 2;
        }
        bodyHeight = h - GameView.getBottomBarHeight() - bodyY;
        final int lineHeight = plainFont.height();
        int y = 0;
        for (int i = 0; i < kinds.length; i++) {
            rowY[i] = y;
            rowHeight[i] = 0;
            if (hidden[i] || texts[i] == null) {
                continue;
            }
            final int iconWidth = icons[i] != null ? icons[i].getWidth() + 2 : 0;
            if (kinds[i] == 2) {
                lines[i] = wrap(fieldLabels[i], w - 8 - iconWidth);
                rowHeight[i] = (lines[i].length + 1) * lineHeight + 6;
            } else {
                lines[i] = wrap(texts[i], w - 8 - iconWidth);
                rowHeight[i] = lines[i].length * lineHeight + 2;
            }
            if (icons[i] != null && rowHeight[i] < icons[i].getHeight() + 2) {
                rowHeight[i] = icons[i].getHeight() + 2;
            }
            y += rowHeight[i];
        }
        contentHeight = y;
        // A hidden or text row cannot stay selected; the first selectable row after it is taken.
        for (int n = 0; n < kinds.length && !isSelectable(selected); n++) {
            selected = (selected + 1) % kinds.length;
        }
        showSelected();
    }

    /**
     * Called when the screen becomes current: puts its commands on the soft keys and drops any
     * input left from before.
     */
    public final void activate() {
        GameView.resetCommands();
        if (commands[0] != -1) {
            GameView.updateSoftKey(commands[0], 1);
        }
        if (commands[1] != -1) {
            GameView.updateSoftKey(commands[1], 3);
        }
        event = null;
        tapKey = -1;
        pressedRow = -1;
    }

    /**
     * Runs once per frame with the frame time; returns the event recorded since the last call, or
     * null.
     */
    public final int[] update(final int dt) {
        // A multi-tap character is fixed once its key has not been pressed again for a second.
        if (tapTime > 0) {
            tapTime -= dt;
            if (tapTime <= 0) {
                tapKey = -1;
            }
        }
        final int[] result = event;
        event = null;
        return result;
    }

    public final void paint(final Graphics g, final int x, final int y) {
        g.setClip(x, y, width, height);
        final TextLabel titleFont = fontFor(titleStyle);
        if (title != null) {
            int titleX = x + (width >> 1);
            if (titleIcon != null) {
                titleX += (titleIcon.getWidth() + 2) >> 1;
                g.drawImage(titleIcon, titleX - (titleFont.stringWidth(title) >> 1) - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
            }
            titleFont.draw(g, title, titleX, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (logo != null) {
            g.drawImage(logo, x + (width >> 1), y + titleFont.height() + 4, Graphics.TOP | Graphics.HCENTER);
        }
        final int lineHeight = plainFont.height();
        g.setClip(x, y + bodyY, width, bodyHeight);
        for (int i = 0; i < kinds.length; i++) {
            if (rowHeight[i] == 0) {
                continue;
            }
            final int top = y + bodyY + rowY[i] - scroll;
            if (top + rowHeight[i] <= y + bodyY || top >= y + bodyY + bodyHeight) {
                continue;
            }
            final boolean focused = type == 0 && i == selected && kinds[i] != 1;
            if (focused) {
                g.setColor(0xCF0031);
                g.fillRect(x + 2, top, width - 4, rowHeight[i] - 1);
                g.setColor(0xFFFFFF);
                g.drawRect(x + 2, top, width - 5, rowHeight[i] - 2);
            }
            int left = x + 4;
            if (icons[i] != null) {
                g.drawImage(icons[i], left, top + 1, Graphics.TOP | Graphics.LEFT);
                left += icons[i].getWidth() + 2;
            }
            final TextLabel font = focused ? highlightFont : plainFont;
            for (int l = 0; l < lines[i].length; l++) {
                if (kinds[i] == 0) {
                    font.draw(g, lines[i][l], x + (width >> 1), top + 1 + l * lineHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    font.draw(g, lines[i][l], left, top + 1 + l * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (kinds[i] == 2) {
                // The value box sits under the label; the caret follows the text while focused.
                final int boxY = top + 1 + lines[i].length * lineHeight;
                g.setColor(0xFFFFFF);
                g.drawRect(left, boxY, x + width - 4 - left - 1, lineHeight + 2);
                font.draw(g, texts[i], left + 2, boxY + 2, Graphics.TOP | Graphics.LEFT);
                if (focused) {
                    g.fillRect(left + 2 + font.stringWidth(texts[i]), boxY + 2, 1, lineHeight - 1);
                }
            }
        }
        g.setClip(x, y, width, height);
    }

    /**
     * Key input: type 0 press, 1 release, 2 repeat, 3 soft-key command (key is then the command
     * id). Up and down move the selection or scroll a text page, fire chooses the selected row, or
     * gives the left command on a screen without selectable rows. On a text field the digit keys
     * type through GameView.getKeyChars and '*' deletes the last character.
     */
    public final void pointerPressed(final int key, final int keyType) {
        if (keyType == 3) {
            event = new int[] { 0, key };
            return;
        }
        if (keyType == 1) {
            return;
        }
        if (isSelectable(selected) && kinds[selected] == 2 && type == 0) {
            if (key >= 48 && key <= 57) {
                typeKey(key);
                return;
            }
            if (key == 42) {
                if (texts[selected].length() > 0) {
                    texts[selected] = texts[selected].substring(0, texts[selected].length() - 1);
                }
                tapKey = -1;
                return;
            }
        }
        final int action = GameView.mapGameAction(key);
        if (action == 50) {
            move(-1);
        } else if (action == 56) {
            move(1);
        } else if (action == 53 && keyType == 0) {
            if (isSelectable(selected)) {
                choose(selected);
            } else if (commands[0] != -1) {
                event = new int[] { 0, commands[0] };
            }
        }
    }

    /**
     * Pointer input: type 0 press, 1 release, 2 drag. A press selects the row under it, a release
     * on the same row without dragging chooses it, and a drag scrolls.
     */
    public final void pointerDragged(final int x, final int y, final int pointerType) {
        final int row = rowAt(y);
        if (pointerType == 0) {
            pressY = lastY = y;
            dragged = false;
            pressedRow = row;
            if (isSelectable(row)) {
                if (row != selected) {
                    tapKey = -1;
                }
                selected = row;
            }
        } else if (pointerType == 2) {
            if (y - pressY > 4 || pressY - y > 4) {
                dragged = true;
            }
            if (dragged) {
                scrollTo(scroll - (y - lastY));
            }
            lastY = y;
        } else if (pointerType == 1) {
            if (!dragged && row != -1 && row == pressedRow && isSelectable(row)) {
                choose(row);
            }
            pressedRow = -1;
        }
    }

    private void choose(final int row) {
        // A text field only takes focus; it is read back through getFieldText.
        if (kinds[row] == 0) {
            event = new int[] { 1, targets[row] };
        }
    }

    private void typeKey(final int key) {
        final char[] chars = GameView.getKeyChars(key, fieldModes[selected]);
        if (chars == null) {
            return;
        }
        String value = texts[selected];
        if (key == tapKey && value.length() > 0) {
            // The same key again within the time cycles the last character.
            tapIndex = (tapIndex + 1) % chars.length;
            value = value.substring(0, value.length() - 1) + chars[tapIndex];
        } else if (value.length() < fieldLengths[selected]) {
            tapIndex = 0;
            value = value + chars[0];
        } else {
            return;
        }
        texts[selected] = value;
        tapKey = chars.length > 1 ? key : -1;
        tapTime = 1000;
    }

    /**
     * Moves the selection to the next selectable row in the direction, wrapping at the ends; a
     * screen without selectable rows scrolls by one line instead.
     */
    private void move(final int direction) {
        if (kinds == null || kinds.length == 0) {
            return;
        }
        int row = selected;
        for (int n = 0; n < kinds.length; n++) {
            row = (row + direction + kinds.length) % kinds.length;
            if (isSelectable(row) && (type == 0)) {
                selected = row;
                tapKey = -1;
                showSelected();
                return;
            }
        }
        scrollTo(scroll + direction * plainFont.height());
    }

    private void showSelected() {
        if (isSelectable(selected) && type == 0) {
            if (rowY[selected] < scroll) {
                scrollTo(rowY[selected]);
            } else if (rowY[selected] + rowHeight[selected] > scroll + bodyHeight) {
                scrollTo(rowY[selected] + rowHeight[selected] - bodyHeight);
            }
        } else {
            scrollTo(scroll);
        }
    }

    private void scrollTo(final int y) {
        scroll = Math.max(0, Math.min(y, contentHeight - bodyHeight));
    }

    private boolean isSelectable(final int row) {
        return row >= 0 && row < kinds.length && rowHeight[row] > 0 && kinds[row] != 1;
    }

    private int rowAt(final int y) {
        if (y < bodyY || y >= bodyY + bodyHeight) {
            return -1;
        }
        final int contentY = y - bodyY + scroll;
        for (int i = 0; i < kinds.length; i++) {
            if (rowHeight[i] > 0 && contentY >= rowY[i] && contentY < rowY[i] + rowHeight[i]) {
                return i;
            }
        }
        return -1;
    }

    private static TextLabel fontFor(final int style) {
        return style == 1 ? boldFont : (style == 2 ? highlightFont : plainFont);
    }

    /**
     * Splits on the backslash-n pair, then breaks each piece at spaces so that every line fits
     * the width; a word wider than the width keeps a line of its own.
     */
    private static String[] wrap(final String text, final int maxWidth) {
        final java.util.Vector result = new java.util.Vector();
        int start = 0;
        while (true) {
            final int end = text.indexOf("\\n", start);
            final String piece = end < 0 ? text.substring(start) : text.substring(start, end);
            String line = "";
            int from = 0;
            while (from <= piece.length()) {
                int space = piece.indexOf(' ', from);
                if (space < 0) {
                    space = piece.length();
                }
                final String word = piece.substring(from, space);
                final String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && plainFont.stringWidth(joined) > maxWidth) {
                    result.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                from = space + 1;
            }
            result.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        final String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }
}
