/*
 * The static menu of DCRappel's info stage. It lists the entries, and under them shows the image
 * and the side text of the selected entry. Choosing an entry opens its link through
 * GameMidlet.openLink; without a link of its own an entry opens the link of setting 5, which
 * DCRappel requires before it shows this menu. choose reports 1 after a link was opened, so no
 * music is started, and 2 when the menu is left with the back command.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartMenu {
    private static String[] items;
    private static String[] links;
    private static String[] sideTexts;
    private static Image[] images;
    private static int selected;
    private static int result;
    private static int pressedItem = -1;
    /** Top of the first row and the row height, as painted last; pointer input uses them. */
    private static int rowsTop;
    private static int rowHeight = 1;
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * entryLinks may be null or hold null entries; side and pictures give one text and one image
     * (or null) per entry.
     */
    public static void show(final String[] entries, final String[] entryLinks, final String[] side, final Image[] pictures) {
        items = entries;
        links = entryLinks;
        sideTexts = side;
        images = pictures;
        selected = 0;
        result = 0;
        pressedItem = -1;
        // The game screen may have blanked the labels of commands 1 and 5, so the command table
        // is read again before they go on the soft keys.
        GameView.resetCommands();
        DCRappel.loadResources();
        GameView.updateSoftKey(1, 1);
        GameView.updateSoftKey(5, 3);
    }

    /**
     * Returns 0 while the menu stays, 1 after a link was opened and 2 after back.
     */
    public static int choose(final int dt) {
        final int r = result;
        result = 0;
        return r;
    }

    /**
     * Type 0 press, 2 repeat, 3 soft-key command: command 1 or fire opens the selected entry,
     * command 5 leaves, up and down move the selection.
     */
    public static void handleKey(final int key, final int keyType) {
        if (items == null) {
            return;
        }
        if (keyType == 3) {
            if (key == 1) {
                open(selected);
            } else if (key == 5) {
                result = 2;
            }
            return;
        }
        if (keyType != 0 && keyType != 2) {
            return;
        }
        final int action = GameView.mapGameAction(key);
        if (action == 50) {
            selected = (selected + items.length - 1) % items.length;
        } else if (action == 56) {
            selected = (selected + 1) % items.length;
        } else if (action == 53 && keyType == 0) {
            open(selected);
        }
    }

    /**
     * Type 0 press selects the row under the pointer, 1 release on that same row opens it.
     */
    public static void handlePointer(final int x, final int y, final int pointerType) {
        if (items == null) {
            return;
        }
        final int row = y < rowsTop ? -1 : (y - rowsTop) / rowHeight;
        if (pointerType == 0) {
            pressedItem = row < items.length ? row : -1;
            if (pressedItem != -1) {
                selected = pressedItem;
            }
        } else if (pointerType == 1) {
            if (row == pressedItem && pressedItem != -1) {
                open(pressedItem);
            }
            pressedItem = -1;
        }
    }

    public static void paint(final Graphics g) {
        if (items == null) {
            return;
        }
        final int width = GameView.getViewWidth();
        final int bottom = GameView.getViewHeight() - GameView.getBottomBarHeight();
        g.setFont(font);
        rowHeight = font.getHeight() + 4;
        // The rows start under the top band of the split background.
        rowsTop = rowHeight + 6;
        int y = rowsTop;
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                g.setColor(0xCF0031);
                g.fillRect(2, y, width - 4, rowHeight - 1);
            }
            g.setColor(0xFFFFFF);
            g.drawString(items[i], width >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
        y += 4;
        if (images != null && selected < images.length && images[selected] != null) {
            g.drawImage(images[selected], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += images[selected].getHeight() + 4;
        }
        if (sideTexts != null && selected < sideTexts.length && sideTexts[selected] != null) {
            // The side text is broken at spaces to the view width, one line under the other.
            String line = "";
            final String text = sideTexts[selected] + " ";
            int from = 0;
            for (int space = text.indexOf(' '); space >= 0 && y + font.getHeight() <= bottom; space = text.indexOf(' ', from)) {
                final String word = text.substring(from, space);
                if (line.length() > 0 && font.stringWidth(line + " " + word) > width - 8) {
                    g.drawString(line, 4, y, Graphics.TOP | Graphics.LEFT);
                    y += font.getHeight();
                    line = word;
                } else {
                    line = line.length() == 0 ? word : line + " " + word;
                }
                from = space + 1;
            }
            if (y + font.getHeight() <= bottom) {
                g.drawString(line, 4, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void open(final int index) {
        final String link = links != null && links[index] != null ? links[index] : GameView.getString(5);
        if (GameMidlet.openLink(link)) {
            result = 1;
        }
    }
}
