/*
 * Acts as the game's only full-screen canvas and as a static service hub for the rest of the game.
 * Key and pointer events are tracked and passed to the midlet, and the two soft keys and taps on
 * the bottom bar go to whichever commands hold the left and right slots. Assets and localized
 * strings come from packed resource files that start with a table of chunk offsets; only one file
 * is kept in memory at a time, and per-language overrides can swap asset ids. Drawing goes to a
 * viewWidth (214) by 238 back buffer centred on the screen. setMidlet must run before initData, and
 * initData before any string or asset lookup.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements PlayerListener
{
    /**
     * Receives every forwarded key, pointer and paint call, so it must be set through setMidlet
     * before events arrive.
     */
    private static GameMidlet midlet;
    /**
     * When true, hideNotify does not pause the midlet; setFullScreen sets it.
     */
    private static boolean suppressPause;
    /**
     * Lets the showNotify caused by setFullScreen(true) skip one call to startApp.
     */
    private static boolean skipShowNotify;
    private static int leftCommand;
    private static String leftCommandLabel;
    private static int leftCommandPriority;
    private static int rightCommand;
    private static String rightCommandLabel;
    private static int rightCommandPriority;
    /**
     * Entries are keyed by a command id OR'd with a tag in the top byte: 0 for the string id,
     * 0x1000000 for the label, 0x3000000 for the priority; removeItem also clears tag 0x2000000.
     */
    private static Hashtable valueTable;
    private static Font font;
    /**
     * Width of the back buffer; a midlet whose code draws for another width sets it before the
     * first paint.
     */
    static int viewWidth = 214;
    private Image backBuffer;
    private int offsetX;
    private int offsetY;
    private Image[] sideBuffers;
    private static boolean rendering;
    private static int bottomBarHeight;
    private static GameView instance;
    /**
     * Stack of pressed key codes; heldKeyCount is the index of the last one, so -1 means no key is
     * held.
     */
    private static int[] heldKeys;
    private static int heldKeyCount;
    /**
     * When set, soft key labels are drawn through it instead of the built-in outlined text, and it
     * can make the bottom bar taller.
     */
    private static TextLabel overlay;
    private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
    private static Player musicPlayer;
    private static Player loopPlayer;
    private static int playingSoundId;
    private static int musicMode;
    private static int volumeLevel;
    private static int loopCount;
    /**
     * 0 reads resource files from the application jar, 1 reads them from a record store of the
     * same name.
     */
    private static int storageMode;
    /**
     * Name of the resource file now held in resourceData; loadResourceFile skips loading again
     * while the name matches.
     */
    private static String loadedResource;
    private static byte[] resourceData;
    private static int languageIndex;
    private static String[] languageNames;
    private static String[][] menuEntries;
    private static String[] strings;
    /**
     * Maps language name plus asset id to a replacement asset id; it is null when the override
     * list holds the "void" marker.
     */
    private static Hashtable overrides;
    private static boolean recordsLocked;
    private static char[][][] keypadChars;
    private static TrialController hud;
    
    static {
        final String[] extensions = { ".mid", ".wav", ".amr", ".mp3" };
    }
    
    public GameView() {
        super(false);
        setFullScreenMode(true);
        // Starts with five slots; keyPressed grows the array by one whenever it fills.
        GameView.heldKeys = new int[5];
        GameView.heldKeyCount = -1;
    }
    
    public final void keyPressed(final int keyCode) {
        // flushKeys acts only on mode 0, so this call leaves the held keys untouched.
        flushKeys(3);
        // Push the key before dispatching it so that keyReleased can later find and remove it.
        ++GameView.heldKeyCount;
        if (GameView.heldKeyCount >= GameView.heldKeys.length) {
            final int[] heldKeys = GameView.heldKeys;
            System.arraycopy(heldKeys, 0, GameView.heldKeys = new int[heldKeys.length + 1], 0, heldKeys.length);
        }
        GameView.heldKeys[GameView.heldKeyCount] = keyCode;
        // -6 and -7 are handled as the left and right soft keys: they fire the current command in
        // mode 3 and are not sent as plain key presses.
        if (keyCode == -6) {
            if (GameView.leftCommand != -1) {
                GameView.midlet.handleKey(GameView.leftCommand, 3);
            }
        }
        else if (keyCode == -7) {
            if (GameView.rightCommand != -1) {
                GameView.midlet.handleKey(GameView.rightCommand, 3);
            }
        }
        else {
            GameView.midlet.handleKey(keyCode, 0);
        }
    }
    
    private static void closePlayer(final Player player) {
        if (player != null) {
            try {
                player.close();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * The logical screen is viewWidth by 238; paint centres it and fills any extra screen space
     * with side strips.
     */
    public static int getViewHeight() {
        return 238;
    }
    
    /**
     * Reads only record id 1, which saveRecord always writes into a newly created store. Any
     * failure, including a missing store, returns null.
     */
    public static byte[] readRecord(final String storeName) {
        GameMidlet.requestFrameTimeSkip();
        byte[] data = null;
        try {
            final RecordStore store = RecordStore.openRecordStore(storeName, false);
            try {
                data = store.getRecord(1);
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        return data;
    }
    
    public final void sizeChanged(final int width, final int height) {
    }
    
    /**
     * Mode 0 also closes any music player at once.
     */
    public static void setMusicMode(final int musicMode) {
        GameView.musicMode = musicMode;
        if (GameView.musicMode == 0) {
            stopMusic();
        }
    }
    
    /**
     * An override entry for the current language may replace the id, and a replacement of -1 means
     * the asset is left out, so null is returned. For example id 0x00020005 loads file "r2" and
     * returns its chunk 5. An id of -1 also returns null.
     */
    public static byte[] loadAsset(final int id) {
        byte[] data = null;
        if (id != -1) {
            int assetId = id;
            if (GameView.overrides != null) {
                final Integer replacement = (Integer)GameView.overrides.get(new StringBuffer().append(currentLanguageName()).append(assetId).toString());
                if (replacement != null) {
                    if ((assetId = replacement) == -1) {
                        return null;
                    }
                }
            }
            // high 16 bits select the resource file, low 16 bits the chunk inside it
            loadResourceFile(new StringBuffer().append("r").append(assetId >>> 16).toString());
            data = readChunk(assetId & 0xFFFF);
        }
        return data;
    }
    
    /**
     * Exceptions are swallowed, so the result may be null or a player that never started. The
     * volume level is scaled by 20, so level 5 becomes 100 on the VolumeControl scale.
     */
    private static Player startPlayer(final int soundId, final int loopCount, final int volume) {
        Player player = null;
        try {
            player = createPlayer(soundId);
            // State 300 is PREFETCHED; prefetching again is skipped.
            if (player.getState() != 300) {
                player.prefetch();
            }
            player.setLoopCount(loopCount);
            final VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volume * 20);
            }
            player.start();
        }
        catch (Exception ex) {}
        return player;
    }
    
    /**
     * Mode 1 tells the midlet the pointer was released.
     */
    public final void pointerReleased(final int x, final int y) {
        try {
            GameView.midlet.handlePointer(x - this.offsetX, y - this.offsetY, 1);
        }
        catch (Exception ex) {}
    }
    
    public final void pointerPressed(final int x, final int y) {
        try {
            flushKeys(3);
            // A tap in the band from 238 minus the bar height down to 238 is a soft key tap: the
            // left half fires the left command and the right half fires the right command. With a
            // bar height of 20, rows 219 to 238 count. A tap on a side with no command does
            // nothing.
            if (y > 238 - GameView.bottomBarHeight && y <= 238) {
                final boolean leftHalf = x - this.offsetX < getViewWidth() / 2;
                if (GameView.leftCommand != -1 && leftHalf) {
                    GameView.midlet.handleKey(GameView.leftCommand, 3);
                }
                else if (GameView.rightCommand != -1 && !leftHalf) {
                    GameView.midlet.handleKey(GameView.rightCommand, 3);
                }
            }
            else {
                // Mode 0 is a pointer press anywhere else on the screen.
                GameView.midlet.handlePointer(x - this.offsetX, y - this.offsetY, 0);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Clears all four tagged entries that setCommands and setLabel may have stored for this
     * command id.
     */
    public static void removeItem(final int commandId) {
        GameView.valueTable.remove(new Integer(0x0 | commandId));
        GameView.valueTable.remove(new Integer(0x1000000 | commandId));
        GameView.valueTable.remove(new Integer(0x2000000 | commandId));
        GameView.valueTable.remove(new Integer(0x3000000 | commandId));
    }
    
    public static String[][] getMenuEntries() {
        return GameView.menuEntries;
    }
    
    // chunk count is stored at offset 4, chunk start offsets from offset 8 on
    private static byte[] readChunk(final int index) {
        final int total = GameView.resourceData.length;
        final int chunkCount = readInt(4);
        final int start = readInt(8 + index * 4);
        int size;
        if (index == chunkCount - 1) {
            size = total - start;
        }
        else {
            size = readInt(8 + index * 4 + 4) - start;
        }
        final byte[] chunk = new byte[size];
        System.arraycopy(GameView.resourceData, start, chunk, 0, size);
        return chunk;
    }
    
    /**
     * A single argument replaces "%U"; several replace "%0U", "%1U" and so on, each only at its
     * first occurrence. For example "%0U of %1U" with {"3", "5"} gives "3 of 5". If an exception
     * occurs, such as a null array, the text replaced so far is returned.
     */
    public static String formatTemplate(String text, final String[] args) {
        try {
            if (args.length == 1) {
                text = replaceFirst(text, "%U", args[0]);
            }
            else {
                for (int i = 0; i < args.length; ++i) {
                    text = replaceFirst(text, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
                }
            }
            return text;
        }
        catch (Exception ex) {
            return text;
        }
    }
    
    /**
     * serviceRepaints blocks until paint has run, so the rendering flag is true only during this
     * paint. Repaints the system asks for on its own draw nothing.
     */
    public static void repaintNow() {
        GameView.rendering = true;
        GameView.instance.repaint();
        GameView.instance.serviceRepaints();
        GameView.rendering = false;
    }
    
    /**
     * Stores the inverse of the argument: passing false makes saveRecord skip writes, and passing
     * true allows them.
     */
    public static void setRecordsLocked(final boolean b) {
        GameView.recordsLocked = !b;
    }
    
    /**
     * setFullScreen(true) sets the skip flag, so the next show does not restart the midlet; any
     * later show calls startApp.
     */
    public final void showNotify() {
        if (GameView.skipShowNotify) {
            GameView.skipShowNotify = false;
            return;
        }
        try {
            GameView.midlet.startApp();
        }
        catch (Throwable t) {}
    }
    
    /**
     * Loads the bytes through loadAsset, which applies the language override, and decodes them as
     * an image. Ids of -1, or an override of -1, return null.
     */
    public static Image loadImage(final int id) {
        final byte[] data = loadAsset(id);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }
    
    // the first four bytes of a resource file hold its total length
    private static void loadResourceFile(final String name) {
        if (name.equals(GameView.loadedResource)) {
            return;
        }
        // Loading is slow, so the midlet is asked to skip timing this frame.
        GameMidlet.requestFrameTimeSkip();
        GameView.loadedResource = name;
        try {
            switch (GameView.storageMode) {
                case 0: {
                    GameView.resourceData = new byte[4];
                    final InputStream in = GameView.instance.getClass().getResourceAsStream(name);
                    in.read(GameView.resourceData, 0, 4);
                    final int size = readInt(0);
                    int i = 4;
                    GameView.resourceData = new byte[size];
                    while (i < size) {
                        i += in.read(GameView.resourceData, i, size - i);
                    }
                    in.close();
                    break;
                }
                case 1: {
                    GameView.resourceData = readRecord(name);
                    break;
                }
            }
        }
        catch (Exception ex) {
            GameView.loadedResource = null;
            GameView.resourceData = null;
        }
    }
    
    /**
     * Clears both slots; priorities stay as they were but are only compared while a slot holds a
     * command.
     */
    public static void resetCommands() {
        GameView.rightCommand = -1;
        GameView.rightCommandLabel = null;
        GameView.leftCommand = -1;
        GameView.leftCommandLabel = null;
    }
    
    /**
     * The digit keys '0' to '9' (48 to 57), '*' (42) and '#' (35) pass through unchanged. Other
     * keys are mapped through their game action to keypad codes: FIRE to '5', UP to '2', DOWN to
     * '8', LEFT to '4', RIGHT to '6'. Anything else gives 0.
     */
    public static int mapGameAction(final int keyCode) {
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        int gameAction = 0;
        try {
            gameAction = GameView.instance.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        if (gameAction != 0) {
            if (gameAction == 8) {
                return 53;
            }
            if (gameAction == 1) {
                return 50;
            }
            if (gameAction == 6) {
                return 56;
            }
            if (gameAction == 2) {
                return 52;
            }
            if (gameAction == 5) {
                return 54;
            }
        }
        return 0;
    }
    
    public static int getBottomBarHeight() {
        return GameView.bottomBarHeight;
    }
    
    public static int getBottomPanelY() {
        return 238 - GameView.bottomBarHeight;
    }
    
    public static int getCachedPriority(final int commandId) {
        return (Integer)GameView.valueTable.get(new Integer(0x3000000 | commandId));
    }
    
    public static DataInputStream openRecordStream(final int id) {
        return id != -1 ? new DataInputStream(new ByteArrayInputStream(loadAsset(id))) : null;
    }
    
    /**
     * Stores the string id, the label read for that id and the priority under the tagged keys that
     * updateSoftKey and removeItem use.
     */
    public static void setCommands(final int commandId, final int stringId, final int priority) {
        GameView.valueTable.put(new Integer(0x0 | commandId), new Integer(stringId));
        GameView.valueTable.put(new Integer(0x1000000 | commandId), readString(stringId));
        GameView.valueTable.put(new Integer(0x3000000 | commandId), new Integer(priority));
    }
    
    /**
     * -1 gives null and -2 gives the empty string. Otherwise the high 16 bits pick the file
     * "l<language>_<high>" and the low 16 bits pick the chunk, which holds one modified UTF-8
     * string. With language 0, id 0x00010003 reads chunk 3 of "l0_1". A missing file makes
     * readChunk fail, and the result is null; initData relies on this to stop probing languages.
     */
    public static String readString(final int id) {
        String utf = null;
        if (id == -1) {
            return null;
        }
        if (id == -2) {
            return "";
        }
        try {
            loadResourceFile(new StringBuffer().append("l").append(GameView.languageIndex).append("_").append(id >>> 16).toString());
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(readChunk(id & 0xFFFF)));
            utf = in.readUTF();
            in.close();
            return utf;
        }
        catch (Exception ex) {
            return utf;
        }
    }
    
    /**
     * Only false has an effect: it stops vibration with a duration of 0.
     */
    public static void setVibration(final boolean on) {
        if (!on) {
            Display.getDisplay(GameView.midlet).vibrate(0);
        }
    }
    
    /**
     * State 0 is CLOSED: a closed player cannot restart, so the sound is rebuilt from the
     * remembered id and loop count; otherwise the stopped player is started again.
     */
    private static void resumeLoop() {
        if (GameView.volumeLevel == 0 || GameView.loopPlayer == null) {
            return;
        }
        try {
            if (GameView.loopPlayer.getState() == 0) {
                GameView.loopPlayer = startPlayer(GameView.playingSoundId, GameView.loopCount, GameView.volumeLevel);
            }
            else {
                GameView.loopPlayer.start();
            }
        }
        catch (Exception ex) {}
    }
    
    public static int getViewWidth() {
        return GameView.viewWidth;
    }
    
    /**
     * The table is built once. Each mode has its own row: 0 cycles letters and then the digit, 2 and 3
     * give only the digit, and mode 1 has no rows, so it returns null. In mode 0 the '1' key gives
     * '1' then '_'. Key codes outside '0' to '9' return null.
     */
    public static char[] getKeyChars(final int keyCode, final int mode) {
        if (GameView.keypadChars == null) {
            GameView.keypadChars = new char[4][10][];
            GameView.keypadChars[0] = new char[][] { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
            GameView.keypadChars[2] = new char[][] { { '0' }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' }, { '6' }, { '7' }, { '8' }, { '9' } };
            GameView.keypadChars[3] = new char[][] { { '0' }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' }, { '6' }, { '7' }, { '8' }, { '9' } };
            GameView.keypadChars[0][1] = new char[] { '1', '_' };
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return GameView.keypadChars[mode][keyCode - 48];
        }
        return null;
    }
    
    /**
     * Only one sound plays at a time: music and the previous loop are stopped first. The id and
     * loop count are kept so that resumeLoop and setVolume can rebuild the player. At volume 0
     * nothing plays and nothing is stopped.
     */
    public static void playSound(final int soundId, final int loops) {
        if (GameView.volumeLevel == 0 || soundId == -1) {
            return;
        }
        stopMusic();
        releaseLoop();
        GameView.loopCount = loops;
        GameView.loopPlayer = startPlayer(soundId, loops, GameView.volumeLevel);
        GameView.playingSoundId = soundId;
    }
    
    /**
     * The store is deleted and created again so that the data always ends up as record 1, which is
     * what readRecord reads. A null array only deletes the store.
     */
    public static void saveRecord(final String s, final byte[] array) {
        GameMidlet.requestFrameTimeSkip();
        if (GameView.recordsLocked) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ex) {}
        if (array != null) {
            try {
                final RecordStore openRecordStore = RecordStore.openRecordStore(s, true);
                try {
                    openRecordStore.addRecord(array, 0, array.length);
                }
                finally {
                    openRecordStore.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * The bar only grows to fit the overlay text height plus 4 pixels of margin; clearing the
     * overlay never shrinks it.
     */
    public static void setOverlay(final TextLabel overlay) {
        GameView.overlay = overlay;
        int height;
        if (GameView.overlay != null && (height = GameView.overlay.height() + 2 + 2) > GameView.bottomBarHeight) {
            GameView.bottomBarHeight = height;
        }
    }
    
    /**
     * Mode 0 places the command by priority: 0 or 1 prefers the left slot and higher values the
     * right. A command already there that loses the comparison is moved to the other slot through
     * a recursive call, and both slots are cleared first. For example, with priority 1 on the left
     * and a new command of priority 0, the old command moves to the right and the new one takes
     * the left. Mode 1 forces the left slot; any other mode forces the right. The command must
     * have been stored with setCommands first.
     */
    public static void updateSoftKey(final int commandId, final int mode) {
        final String label = (String)GameView.valueTable.get(new Integer(0x1000000 | commandId));
        final int priority = (Integer)GameView.valueTable.get(new Integer(0x3000000 | commandId));
        boolean left = true;
        int displaced = -1;
        if (mode == 0) {
            if (priority == 0 || priority == 1) {
                if (GameView.leftCommand != -1) {
                    if (priority < GameView.leftCommandPriority) {
                        displaced = GameView.leftCommand;
                    }
                    else {
                        left = false;
                    }
                }
            }
            else if (GameView.rightCommand == -1) {
                left = false;
            }
            else if (priority > GameView.rightCommandPriority) {
                left = false;
                displaced = GameView.rightCommand;
            }
            if (displaced != -1) {
                resetCommands();
                if (left) {
                    // Mode 3 sends the displaced command to the right slot, and mode 1 below sends
                    // it to the left, opposite the new command.
                    updateSoftKey(displaced, 3);
                }
                else {
                    updateSoftKey(displaced, 1);
                }
            }
        }
        else if (mode != 1) {
            left = false;
        }
        if (left) {
            GameView.leftCommand = commandId;
            GameView.leftCommandLabel = label;
            GameView.leftCommandPriority = priority;
        }
        else {
            GameView.rightCommand = commandId;
            GameView.rightCommandLabel = label;
            GameView.rightCommandPriority = priority;
        }
    }
    
    /**
     * Only stops the player, so resumeLoop can start it again later; releaseLoop closes it.
     */
    public static void stopLoop() {
        if (GameView.loopPlayer != null) {
            try {
                GameView.loopPlayer.stop();
            }
            catch (Exception ex) {}
        }
    }
    
    public static void setLanguage(final int languageIndex) {
        GameView.languageIndex = languageIndex;
    }
    
    /**
     * Leaving full screen sets suppressPause so the resulting hideNotify does not pause the game.
     * Returning sets skipShowNotify so the show caused by showScreen does not call startApp again.
     */
    public static void setFullScreen(final boolean on) {
        GameView.instance.setFullScreenMode(on);
        if (on) {
            GameView.suppressPause = false;
            GameView.skipShowNotify = true;
            GameMidlet.showScreen(GameView.instance);
        }
        else {
            GameView.suppressPause = true;
        }
    }
    
    public static void stopMusic() {
        closePlayer(GameView.musicPlayer);
        GameView.musicPlayer = null;
    }
    
    /**
     * Soft key repeats are ignored; other keys are sent in mode 2.
     */
    public final void keyRepeated(final int keyCode) {
        if (keyCode == -6) {}
        else if (keyCode == -7) {}
        else {
            GameView.midlet.handleKey(keyCode, 2);
        }
    }
    
    /**
     * Draws only inside repaintNow. The midlet paints the viewWidth by 238 back buffer, which is drawn
     * centred horizontally. Strips are created once from the screen size: index 1 below the game
     * area and indexes 2 and 3 as left and right bars, each cleared and redrawn every frame. On a
     * 240 by 320 screen, offsetX is 13 and the bottom strip is 240 by 83 drawn at y 237.
     */
    public final void paint(final Graphics graphics) {
        if (GameView.rendering) {
            if (this.backBuffer == null) {
                this.backBuffer = Image.createImage(getViewWidth(), getViewHeight());
            }
            final Graphics bufferGraphics = this.backBuffer.getGraphics();
            GameView.midlet.paint(bufferGraphics);
            if (this.sideBuffers == null) {
                this.offsetX = 0;
                this.offsetY = 0;
                this.sideBuffers = new Image[4];
                final int extraHeight = getHeight() - getViewHeight();
                if (extraHeight > 0) {
                    this.offsetY = 0;
                    this.sideBuffers[1] = Image.createImage(getWidth(), extraHeight + 1);
                }
                final int sideWidth = (getWidth() - getViewWidth()) >> 1;
                if (sideWidth > 0) {
                    this.offsetX = sideWidth;
                    this.sideBuffers[2] = Image.createImage(sideWidth, 238);
                    this.sideBuffers[3] = Image.createImage(sideWidth, 238);
                }
            }
            graphics.setClip(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(this.backBuffer, this.offsetX, this.offsetY, 20);
            for (int i = 0; i < this.sideBuffers.length; ++i) {
                if (this.sideBuffers[i] != null) {
                    GameView.midlet.renderBorder(this.sideBuffers[i].getGraphics(), this.sideBuffers[i].getWidth(), this.sideBuffers[i].getHeight(), i);
                    int x = 0;
                    int y = 0;
                    if (i == 1) {
                        y = getHeight() - this.sideBuffers[i].getHeight();
                    }
                    else if (i == 2) {
                        y = this.offsetY;
                    }
                    else if (i == 3) {
                        x = getWidth() - this.sideBuffers[i].getWidth();
                        y = this.offsetY;
                    }
                    graphics.drawImage(this.sideBuffers[i], x, y, 20);
                }
            }
            drawLabels(graphics);
        }
    }
    
    /**
     * Shifts later entries down over matching codes and lowers the count by the number of matches
     * before sending the release. Soft key releases are not forwarded.
     */
    public final void keyReleased(final int keyCode) {
        int removed = 0;
        for (int i = 0; i <= GameView.heldKeyCount; ++i) {
            if (GameView.heldKeys[i] == keyCode) {
                ++removed;
            }
            else {
                GameView.heldKeys[i - removed] = GameView.heldKeys[i];
            }
        }
        GameView.heldKeyCount -= removed;
        if (keyCode == -6) {}
        else if (keyCode == -7) {}
        else {
            GameView.midlet.handleKey(keyCode, 1);
        }
    }
    
    public final void playerUpdate(final Player player, final String event, final Object data) {
    }
    
    /**
     * Flag 1 writes even while records are locked; otherwise it behaves like saveRecord.
     */
    public static void saveRecordWithFlag(final String s, final byte[] array, final int n) {
        GameMidlet.requestFrameTimeSkip();
        if (GameView.recordsLocked && n != 1) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ex) {}
        if (array != null) {
            try {
                final RecordStore openRecordStore = RecordStore.openRecordStore(s, true);
                try {
                    openRecordStore.addRecord(array, 0, array.length);
                }
                finally {
                    openRecordStore.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * A nonzero level closes the loop player so that resumeLoop sees it as closed and rebuilds it
     * at the new volume. Level 0 releases the sound completely, so nothing resumes later.
     */
    public static void setVolume(final int volumeLevel) {
        GameView.volumeLevel = volumeLevel;
        if (GameView.volumeLevel == 0) {
            releaseLoop();
        }
        else {
            closePlayer(GameView.loopPlayer);
            resumeLoop();
        }
    }
    
    public final void pointerDragged(final int x, final int y) {
        try {
            GameView.midlet.handlePointer(x - this.offsetX, y - this.offsetY, 2);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Valid only after initData has filled languageNames.
     */
    private static String currentLanguageName() {
        return GameView.languageNames[GameView.languageIndex];
    }
    
    /**
     * Replaces only the first match; s without s2 is returned unchanged.
     */
    private static String replaceFirst(final String text, final String target, final String replacement) {
        final int index = text.indexOf(target);
        if (index >= 0) {
            return new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length())).toString();
        }
        return text;
    }
    
    /**
     * Reads a big-endian 32-bit value from the loaded resource data.
     */
    private static int readInt(final int offset) {
        return ((GameView.resourceData[offset] & 0xFF) << 24) | ((GameView.resourceData[offset + 1] & 0xFF) << 16) | ((GameView.resourceData[offset + 2] & 0xFF) << 8) | (GameView.resourceData[offset + 3] & 0xFF);
    }
    
    /**
     * Creates the single canvas on the first call only; later calls just change the midlet.
     */
    public static void setMidlet(final GameMidlet gameMidlet) {
        if (GameView.instance == null) {
            GameView.instance = new GameView();
        }
        GameView.midlet = gameMidlet;
    }
    
    public static void releaseLoop() {
        closePlayer(GameView.loopPlayer);
        GameView.playingSoundId = -1;
        GameView.loopPlayer = null;
    }
    
    public final void hideNotify() {
        try {
            if (!GameView.suppressPause) {
                GameView.midlet.pauseApp();
            }
        }
        catch (Throwable t) {}
    }
    
    private static Player createPlayer(final int soundId) {
        try {
            // getPlayerType always returns 0, so every sound is created as "audio/midi".
            final Player player = Manager.createPlayer(new ByteArrayInputStream(loadAsset(soundId)), GameView.mimeTypes[getPlayerType()]);
            player.addPlayerListener(GameView.instance);
            return player;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Loads up to 16 settings from the jar resource "p" as pairs of a 1-based index byte and a UTF
     * string until end of file. Application properties "DCHOC-1" to "DCHOC-16" override them.
     * Languages are then counted by probing ids 0, 1, 2 and so on until string 1 is missing. Each
     * language contributes strings 0 and 11 to its menu entry and string 1 as its name. The
     * language whose name equals setting 7 becomes current, or language 0 if none matches.
     */
    public static void initData() {
        GameMidlet.requestFrameTimeSkip();
        GameView.strings = new String[17];
        try {
            final DataInputStream dataInputStream = new DataInputStream(GameView.instance.getClass().getResourceAsStream("p"));
            try {
                while (true) {
                    final byte index = dataInputStream.readByte();
                    GameView.strings[index - 1] = dataInputStream.readUTF();
                }
            }
            catch (EOFException ex) {
                dataInputStream.close();
            }
        }
        catch (Exception ex2) {}
        String appProperty;
        for (int i = 1; i < 17; ++i) {
            appProperty = GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
            if (appProperty != null) {
                GameView.strings[i - 1] = appProperty;
            }
        }
        int pos = 0;
        int count = 0;
        final Vector texts = new Vector();
        String name;
        // probe languages until one has no name string
        do {
            setLanguage(count);
            if ((name = readString(1)) != null) {
                ++count;
                texts.addElement(readString(0));
                texts.addElement(name);
                texts.addElement(readString(11));
            }
        } while (name != null);
        GameView.menuEntries = new String[count][2];
        GameView.languageNames = new String[count];
        int current = 0;
        for (int j = 0; j < count; ++j) {
            GameView.menuEntries[j][0] = (String)texts.elementAt(pos++);
            GameView.languageNames[j] = (String)texts.elementAt(pos++);
            if (GameView.languageNames[j].equals(GameView.strings[6])) {
                current = j;
            }
            GameView.menuEntries[j][1] = (String)texts.elementAt(pos++);
        }
        setLanguage(current);
        GameView.overrides = new Hashtable();
        try {
            // 262158 splits into file "r4", chunk 14 under loadAsset's rule. It holds records of a
            // language name, an asset id and a replacement id; a name of "void" turns overrides
            // off.
            final DataInputStream overrideStream = new DataInputStream(new ByteArrayInputStream(loadAsset(262158)));
            try {
                while (true) {
                    final String utf = overrideStream.readUTF();
                    if ("void".equals(utf)) {
                        GameView.overrides = null;
                        break;
                    }
                    GameView.overrides.put(new StringBuffer().append(utf).append(overrideStream.readInt()).toString(), new Integer(overrideStream.readInt()));
                }
            }
            catch (EOFException ex3) {}
            overrideStream.close();
        }
        catch (Exception ex4) {}
        GameView.valueTable = new Hashtable();
        GameView.leftCommand = -1;
        GameView.rightCommand = -1;
        // Proportional, bold and small in the standard Font constants; the bar is the font height
        // plus 6 pixels.
        GameView.font = Font.getFont(32, 1, 8);
        GameView.bottomBarHeight = GameView.font.getHeight() + 2 + 2 + 2;
    }
    
    /**
     * Updates the stored label and also the visible label of whichever slot holds this command
     * now.
     */
    public static void setLabel(final int commandId, final String label) {
        GameView.valueTable.put(new Integer(0x1000000 | commandId), label);
        if (GameView.leftCommand == commandId) {
            GameView.leftCommandLabel = label;
        }
        if (GameView.rightCommand == commandId) {
            GameView.rightCommandLabel = label;
        }
    }
    
    /**
     * Indexes are 1-based, matching the numbers used in "p" and the DCHOC properties.
     */
    public static String getString(final int index) {
        return GameView.strings[index - 1];
    }
    
    /**
     * Mode 0 sends a release for every held key and empties the stack; other modes do nothing.
     */
    public static void flushKeys(final int mode) {
        if (mode == 0) {
            for (int i = 0; i <= GameView.heldKeyCount; ++i) {
                GameView.midlet.handleKey(GameView.heldKeys[i], 1);
            }
            GameView.heldKeyCount = -1;
        }
    }
    
    /**
     * Without an overlay, each label is drawn four times in black one pixel left, right, above and
     * below, then once in white in the centre, giving an outline readable on any background.
     */
    private static void drawLabels(final Graphics graphics) {
        int x = 0;
        final int left = (GameView.instance.getWidth() - getViewWidth()) / 2;
        graphics.setClip(left, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
        graphics.setFont(GameView.font);
        if (GameView.leftCommand != -1) {
            if (GameView.overlay != null) {
                GameView.overlay.draw(graphics, GameView.leftCommandLabel, x + 2 + left, 238 - 2, Graphics.LEFT | Graphics.BOTTOM);
            }
            else {
                x = left;
                graphics.setColor(0);
                graphics.drawString(GameView.leftCommandLabel, x + 2, 238 - 3, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(GameView.leftCommandLabel, x + 3, 238 - 4, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(GameView.leftCommandLabel, x + 4, 238 - 3, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(GameView.leftCommandLabel, x + 3, 238 - 2, Graphics.LEFT | Graphics.BOTTOM);
                graphics.setColor(16777215);
                graphics.drawString(GameView.leftCommandLabel, x + 3, 238 - 3, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        if (GameView.rightCommand != -1) {
            if (GameView.overlay != null) {
                GameView.overlay.draw(graphics, GameView.rightCommandLabel, getViewWidth() - 2 - GameView.overlay.stringWidth(GameView.rightCommandLabel) + left, 238 - 2, Graphics.LEFT | Graphics.BOTTOM);
            }
            else {
                x = getViewWidth() - 2 + left;
                graphics.setColor(0);
                graphics.drawString(GameView.rightCommandLabel, x - 1, 238 - 3, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString(GameView.rightCommandLabel, x, 238 - 4, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString(GameView.rightCommandLabel, x + 1, 238 - 3, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString(GameView.rightCommandLabel, x, 238 - 2, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.setColor(16777215);
                graphics.drawString(GameView.rightCommandLabel, x, 238 - 3, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }
    
    public static TrialController getHud() {
        if (GameView.hud == null) {
            GameView.hud = new TrialController();
        }
        return GameView.hud;
    }
    
    /**
     * Returns a new client on every call; nothing is cached.
     */
    public static HybridScoreClient newScene() {
        return new HybridScoreClient();
    }
    
    private static int getPlayerType() {
        return 0;
    }
}
