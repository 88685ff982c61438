/*
 * Runs a game on a canvas. Key and pointer events become bitmasks that are queued and later folded
 * into per-frame key state. Taps inside fixed screen rectangles are replayed as key codes, so the
 * rest of the game only ever reads keys. Resource packs (entry count, offset table, entry data)
 * are loaded, read and dropped; sound clips are kept as in-memory streams and played one at a time
 * through a single Player. All state is static and shared: keyPressed and keyReleased only queue
 * masks until updateKeys runs, loadPack must come before readPackEntry, and nothing plays until
 * loadSounds has filled soundStreams.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas whose static fields hold the menu, touch, key, pack, text and sound state used by all of
 * its methods; run() comes from Runnable.
 */
public final class Game extends Canvas implements Runnable {

    public static int itemHeight;
    public static int maxVisibleItems;
    /**
     * Half of the 240x320 area that the touch rectangles below are laid out for.
     */
    public static int centerX = 120;
    public static int centerY = 160;
    public static int highlightFrame;
    public static int highlightTimer;
    public static Sprite[] sprites;
    public static Sprite activeSprite;
    public static int frameCount;
    public static boolean dataLoaded;
    public static int loadStep;
    public static int nextState = -1;
    public static boolean paused;
    public static Graphics graph;
    public static Graphics bufferGraphics;
    public static Graphics backGraphics;
    public static boolean repaintNeeded = false;
    public static int subState;
    public static int gameState;
    /**
     * Menu entries are ints; an entry with bit 0x20000 set, such as 131074 (0x20000 | 2), is
     * skipped when a tap picks a row in handleListTap.
     */
    public static int[] mainMenuItems = {66, 1, 131074, 83, 3, 64, 20, 4, 5, 66, 59};
    public static int[] secondaryMenuItems = {83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 58, 59};
    public static int[] pauseMenuItems = {66, 35, 45, 12, 20, 0, 5, 58, 59};
    public static int menuTimer;
    public static int[] parentMenu;
    /**
     * Compared by reference against mainMenuItems to choose the main-menu hit areas in
     * handleListTap.
     */
    public static int[] currentMenu;
    public static int selectedItem;
    public static int firstVisibleItem;
    public static int visibleRows;
    public static int itemCount;
    public static int[] menuValues;
    public static int stageIndex;
    public static boolean menuDirty;
    public static short[] levelData;
    public static boolean[] unlockedFlags;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor player;
    public static Actor targetActor;
    public static int hintMode;
    public static int currentLevel;
    public static Actor hero;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int targetX;
    public static int targetY;
    public static int scrollSpeed;
    public static int scrollLimit;
    public static int areaLeft;
    public static int areaRight;
    public static int areaWidth;
    public static boolean compactLayout;
    public static byte[] upgradeLevels;
    /**
     * Packed (group << 16 | id) values filled by register; -1 marks a free slot.
     */
    public static int[] registry;
    public static boolean soundEnabled;
    public static int currentSound;
    /**
     * Indexed by sound id; a stream stays null for ids whose data could not be read.
     */
    public static ByteArrayInputStream[] soundStreams;
    /**
     * -1 for an unrecognised header, otherwise an index into soundMimeTypes.
     */
    public static byte[] soundFormats;
    public static Player soundPlayer;
    public static boolean replaySameSound;
    public static byte[] soundParams;
    public static String[] soundMimeTypes;
    public static int menuTop;
    public static int listTop;
    public static int leftSoftKeyWidth;
    public static int pauseIconX;
    public static boolean touchActive;
    public static boolean dragActive;
    public static long touchTime;
    public static int dragX;
    public static int dragY;
    public static int touchStartX;
    public static int touchStartY;
    public static int heroScreenX;
    public static int heroScreenY;
    public static int inputLockFrames;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysPrevious;
    public static int keyHoldFrames;
    public static int doubleTapTimer;
    public static int lastPressedKeys;
    public static boolean doubleTap;
    private static int pendingPressed;
    private static int pendingReleased;
    /**
     * Ring of 32 masks written by keyPressed; keyBufferCount stops at 32 while older entries are
     * overwritten.
     */
    public static int[] keyBuffer;
    public static int keyBufferPos;
    public static int keyBufferCount;
    public static int pressCount;
    public static int releaseCount;
    public static int lastKeyCode;
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerDown;
    public static boolean pointerUp;
    public static byte[][] textData;
    /**
     * Row 0 holds offsets into textData[0]; entry i spans from offset i up to offset i + 1.
     */
    public static short[][] textOffsets;
    public static String packName;
    public static int[] packOffsets;
    public static int packEntryCount;
    /**
     * Null unless the pack was loaded with preload set; readPackEntry then reads from the resource
     * instead.
     */
    public static byte[][] packData;
    public static short hintTimer;
    public static int impactY;
    public static int catCount;

    // Formats a number with a comma between each group of three digits
    private static String formatNumber(int value) {
        // Example 1234567: digits is 7, groups is 2, untilComma starts at 1 and divisor at
        // 1000000, so the loop writes 1, a comma, 2, 3, 4, a comma, 5, 6, and the last line writes
        // 7.
        byte[] digitBytes = new byte[20];
        int digits = 1;
        int groups = 0;
        int pos = 0;
        int divisor = 1;
        int temp = value;
        while ((temp /= 10) != 0) {
            digits++;
        }
        int temp2 = value;
        while ((temp2 /= 1000) != 0) {
            groups++;
        }
        int rest = value;
        // Digits before the first comma: 4 for 1234, 1 for 1000, and 3 with no comma at all for
        // 999.
        int untilComma = digits - 3 * groups;
        for (int k = 0; k < digits - 1; k++) {
            divisor *= 10;
        }
        for (int k = digits - 1; k > 0; k--) {
            digitBytes[pos++] = (byte) ('0' + rest / divisor);
            rest %= divisor;
            divisor /= 10;
            if (--untilComma == 0) {
                // Byte 44 is the ASCII comma.
                digitBytes[pos++] = (byte) 44;
                untilComma = 3;
            }
        }
        digitBytes[pos] = (byte) ('0' + rest);
        return new String(digitBytes);
    }

    /**
     * Returns 1 or 2 for two recognised platform name prefixes, and 0 when the property is missing
     * or matches neither.
     */
    private static int detectPhoneModel() {
        String str;
        if ((str = System.getProperty("microedition.platform")) == null) {
            return 0;
        }
        if (str.startsWith("SonyEricssonK850")) {
            return 1;
        } else if (str.startsWith("SonyEricssonW890")) {
            return 2;
        }
        return 0;
    }

    /**
     * Sets every slot to -1, the free marker; register finds no free slot in a fresh zero-filled
     * array, so this must run first.
     */
    private static void resetRegistry() {
        registry = new int[100];
        int index;
        for (index = 0; index < registry.length; index++) {
            registry[index] = -1;
        }
    }

    // Stores the packed (group, id) pair once, in the first free slot
    private static void register(int group, int id) {
        int index;
        for (index = 0; index < registry.length; index++) {
            // Example: group 2, id 5 pack to 0x20005; a slot that already holds it ends the scan
            // without a duplicate. If all 100 slots hold other values, nothing is stored.
            if (registry[index] == (id & 0xFFFF | group << 16 & ~0xFFFF)) {
                return;
            }
            if (registry[index] == -1) {
                registry[index] = id & 0xFFFF | group << 16 & ~0xFFFF;
                return;
            }
        }
    }

    /**
     * Preloads the "/snd" pack, wraps each clip in its own stream, and records a format taken from
     * the clip's first bytes. The streams keep the entry arrays, so the pack table is dropped at
     * the end.
     */
    private static void loadSounds() {
        soundParams = new byte[32];
        loadPack("/snd", true);
        soundStreams = new ByteArrayInputStream[32];
        soundFormats = new byte[32];
        for (int soundIndex = 0; soundIndex < 32; soundIndex++) {
            // Ids 1 and 31 are never loaded.
            if (soundIndex != 1
                    && soundIndex != 31) {
                int i = 0;
                // SOUND_PARAM_TABLE is read as (id, value) pairs; the last pair matching this id
                // sets its parameter.
                while (i < SOUND_PARAM_TABLE.length) {
                    if (SOUND_PARAM_TABLE[i] == soundIndex) {
                        soundParams[soundIndex] = SOUND_PARAM_TABLE[i + 1];
                    }
                    i += 2;
                }

                byte format;
                try {
                    byte[] temp = readPackEntry(soundIndex);
                    soundStreams[soundIndex] = new ByteArrayInputStream(temp);
                    format = -1;
                    // "MThd" = MIDI, "RIFF" = WAV, "#!AMR" = AMR
                    if (temp[0] == 77 && temp[1] == 84 && temp[2] == 104 && temp[3] == 100) {
                        format = 2;
                    } else if (temp[0] == 82 && temp[1] == 73 && temp[2] == 70 && temp[3] == 70) {
                        format = 1;
                    } else if (temp[0] == 35 && temp[1] == 33 && temp[2] == 65 && temp[3] == 77 && temp[4] == 82) {
                        format = 0;
                    }
                    // A format of -1 makes playSoundLooped refuse the clip.
                    soundFormats[soundIndex] = format;
                } catch (Exception e) {
                }
                System.gc();
            }
        }
        closePack();
    }

    // 400 is Player.STARTED
    private static boolean isSoundPlaying() {
        if (soundPlayer != null) {
            try {
                if (soundPlayer.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    private static boolean isSoundStarted() {
        if (soundPlayer != null) {
            try {
                if (soundPlayer.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void playSound(int snd) {
        playSoundLooped(snd, 1);
    }

    /**
     * Plays one clip, looping it times times through setLoopCount. Priority rules come first: id 3
     * never plays, id 6 is silent on level 12, nothing interrupts ids 18 or 20 while they play,
     * and ids below 18 never cut off a playing id of 18 or above.
     */
    public static void playSoundLooped(int snd, int times) {
        if (snd == 3) {
            return;
        } else if (currentLevel == 12 && snd == 6) {
            return;
        } else if ((currentSound == 18 || currentSound == 20) && isSoundPlaying()) {
            return;
        } else if (snd != -1 && isSoundPlaying()) {
            if (snd < 18 && currentSound >= 18) {
                return;
            }
        }
        // Same clip with a live player: restarted only if it has stopped, without reloading the
        // stream.
        if (snd == currentSound && soundPlayer != null) {
            if (isSoundPlaying()) {
                return;
            }
            try {
                soundPlayer.start();
            } catch (Exception e) {
            }
            return;
        } else if (snd == -1) {
            return;
        } else if (soundEnabled && snd >= 0 && soundStreams != null) {
            if (soundFormats[snd] < 0) {
                return;
            }
            // The old player is released before a new one is built, so at most one Player is held
            // at a time.
            stopPlayer();
            if (snd == currentSound && soundPlayer != null) {
                replaySameSound = true;
            } else {
                replaySameSound = false;
            }

            try {
                if (!replaySameSound || soundPlayer == null) {
                    // Rewinds the stream, since an earlier player may have read it to the end.
                    soundStreams[snd].reset();
                    // The MIME type comes from the format detected in loadSounds, e.g. format 2
                    // selects soundMimeTypes[2].
                    soundPlayer = Manager.createPlayer(soundStreams[snd], soundMimeTypes[soundFormats[snd]]);
                    soundPlayer.realize();
                    soundPlayer.prefetch();
                }

                soundPlayer.setLoopCount(times);
                soundPlayer.start();
                currentSound = snd;
                // Starting clip 22 also clears dataLoaded.
                if (snd == 22) {
                    dataLoaded = false;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops, deallocates and closes the player; if any step throws, soundPlayer keeps its old
     * reference.
     */
    private static void stopPlayer() {
        if (soundPlayer != null) {
            try {
                soundPlayer.stop();
                soundPlayer.deallocate();
                soundPlayer.close();
                soundPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Like stopPlayer, but only when sound is the id last started by playSoundLooped.
     */
    public static void stopPlayerIfCurrent(int sound) {
        if (sound != currentSound) {
            return;
        }
        if (soundPlayer != null) {
            try {
                soundPlayer.stop();
                soundPlayer.deallocate();
                soundPlayer.close();
                soundPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    private static void stopAllSounds() {
        stopPlayer();
    }

    public static void stopSound() {
        stopPlayer();
    }

    private static boolean isSwipeEnabled() {
        return false;
    }

    /**
     * Edges are excluded: a point on left or top is outside, so the 36x36 pause box at
     * (pauseIconX, 11) accepts only x from pauseIconX + 1 to pauseIconX + 35.
     */
    private static boolean inBounds(int x, int y, int left, int top, int width, int height) {
        return x > left && x < left + width && y > top && y < top + height;
    }

    /**
     * Clears held and previous keys and notes the time, then turns taps into key codes. The pause
     * icon (key 48) wins while Actor.iconTimer is positive; otherwise state 4 checks Actor.state
     * and hintMode.
     */
    private void handleTouchPress(int x, int y) {
        inputLockFrames = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysPrevious = 0;
        touchTime = System.currentTimeMillis();
        touchActive = true;
        if (Actor.iconTimer > 0 && inBounds(x, y, pauseIconX, 11, 36, 36)) {
            keyPressed(48);
        } else {
            if (gameState == 4) {
                if (Actor.state == 44) {
                    keyPressed(53);
                }

                // Hint mode 1 cancels through the left soft key code; modes 11 and 110 send key
                // 55.
                switch (hintMode) {
                    case 1:
                        handleCancel();
                        break;
                    case 11:
                    case 110:
                        keyPressed(55);
                        break;
                    default:
                        break;
                }

                // In Actor states 55 and 56 only the small box at (200, 100) answers, and no later
                // checks run.
                if (Actor.state == 56 || Actor.state == 55) {
                    if (inBounds(x, y, 200, 100, 20, 26)) {
                        this.keyPressed(53);
                    }
                    return;
                } else if (Actor.state == 39 && Actor.choiceShown) {
                    if (inBounds(x, y, 42, 85, 40, 40)) {
                        this.keyPressed(52);
                        return;
                    } else if (inBounds(x, y, 158, 85, 40, 40)) {
                        this.keyPressed(54);
                    }
                }
            }
        }
    }

    /**
     * Only in state 4 with no hint showing: stores the release point as the drag position, then
     * always clears the touch and drag flags.
     */
    private static void handleDrag(int x, int y) {
        if (gameState != 4 || hintMode != 0) {
            return;
        }

        dragX = x;
        dragY = y;
        if (isSwipeEnabled() && touchStartX > heroScreenX + 20 && touchStartY > heroScreenY - 64
                && touchStartY < heroScreenY && dragX > touchStartX + 18) {
            Actor.moveTimer = 0;
            Actor.moveStep = 0;
            if (upgradeLevels[11] > 1) {
                hero.setAction(29);
            }
        }

        if (isSwipeEnabled() && touchStartX < heroScreenX - 20 && touchStartY > heroScreenY - 64
                && touchStartY < heroScreenY && dragX < touchStartX - 18) {
            Actor.moveTimer = 0;
            Actor.moveStep = 0;
            if (upgradeLevels[11] > 1) {
                hero.setAction(29);
            }
        }

        if (isSwipeEnabled()
                && touchStartY < heroScreenY - 64
                && touchStartX > heroScreenX - 40
                && touchStartX < heroScreenX + 40
                && dragY < touchStartY - 18
                && upgradeLevels[7] > 1) {
            hero.setAction(16);
        }

        touchActive = false;
        dragActive = false;
    }

    /**
     * The soft-key strips are checked first for every state: the bottom-left one (35 or 50 wide)
     * sends -6 and the bottom-right one sends -7. The tap is then routed by gameState, so one
     * release can queue both a soft key and a state action.
     */
    private void handleTouchRelease(int x, int y) {
        leftSoftKeyWidth = isCompactSoftKey() ? 35 : 50;
        if (inBounds(x, y, 0, 295, leftSoftKeyWidth, 25)) {
            keyPressed(-6);
        }

        if (inBounds(x, y, 190, 302, 50, 18)) {
            keyPressed(-7);
        }

        switch (gameState) {
            case 1:
            case 10:
            case 12:
            case 100:
                handleConfirm();
                break;
            case 2:
            case 6:
            case 14:
                handleListTap(x, y);
                break;
            case 4:
                handleDrag(x, y);
                break;
            case 5:
                handleMenuTap(y);
                break;
            case 13:
                handleFooterTap(x, y);
                break;
            case 23:
                handleSideTap(x, y);
                break;
            case 25:
                handleHintTap();
                break;
            default:
                break;
        }
    }

    /**
     * Rows are 40 pixels tall from menuTop, and only rows 0 and 1 respond. Example: menuTop 150
     * and y 200 give (200 - 150) / 40 = 1, so item 1.
     */
    private void handleMenuTap(int y) {
        menuTop = compactLayout ? 125 : 150;
        // The y < menuTop test is needed because integer division truncates toward zero: y 140
        // would give -10 / 40 = 0 and pick row 0.
        if (y < menuTop || (y - menuTop) / 40 != 0 && (y - menuTop) / 40 != 1) {
            return;
        }

        // Moving the selection restarts the highlight animation by setting both counters to -1.
        if (selectedItem != (y - menuTop) / 40) {
            selectedItem = (y - menuTop) / 40;
            highlightFrame = -1;
            highlightTimer = -1;
        }

        this.keyPressed(-5);
    }

    /**
     * Maps a tap to the up arrow (-1), the down arrow (-2) or a row. The main menu and the other
     * lists use different arrow boxes.
     */
    private void handleListTap(int x, int y) {
        if (inBounds(x, y, 85, listTop - 28 - 20, 70, 48) && currentMenu == mainMenuItems
                || inBounds(x, y, 95, listTop - 25 - 20, 50, 35) && currentMenu != mainMenuItems) {
            this.keyPressed(-1);
        } else if (inBounds(x, y, 85, listTop + visibleRows * itemHeight - 20, 70, 38) && currentMenu == mainMenuItems
                || inBounds(x, y, 95, listTop + visibleRows * itemHeight - 25 + 20, 50, 35) && currentMenu != mainMenuItems) {
            this.keyPressed(-2);
        } else {
            if (y < listTop) {
                return;
            }

            // 1-based row under the tap. Example: listTop 100, itemHeight 40 and y 170 give 70 /
            // 40 + 1 = 2.
            int index = (y - listTop) / itemHeight + 1;
            if (currentMenu == mainMenuItems) {
                // In the main menu the lowest itemHeight - 24 pixels of each row are dead. With
                // the numbers above the gap is 16, so y 170 is past 100 + 80 - 16 = 164 and
                // ignored, while y 150 selects row 2.
                int gap = itemHeight - 24;
                if (y > listTop + index * itemHeight - gap) {
                    return;
                }
            }

            if (index > Math.min(itemCount, maxVisibleItems)) {
                return;
            }

            // Items flagged 0x20000 are not selectable and are skipped
            int n4 = firstVisibleItem;
            int j;
            // Flagged entries short-circuit the ||, so index falls only on selectable entries and
            // n4 stops on the index-th selectable item from firstVisibleItem.
            for (j = firstVisibleItem; (currentMenu[j] & 0x20000) != 0 || --index != 0; ++j) {
                ++n4;
            }

            // keyPressed only queues the select mask, so updateKeys applies it after selectedItem
            // has been set below.
            this.keyPressed(-5);
            selectedItem = n4;
            highlightFrame = -1;
            menuTimer = 250;
        }
    }

    /**
     * Left arrow box sends -3, right arrow box sends -4, and the full-width strip from y 285 to
     * 301 sends key 53.
     */
    private void handleFooterTap(int x, int y) {
        if (inBounds(x, y, 16, 245, 20, 40)) {
            this.keyPressed(-3);
        }

        if (inBounds(x, y, 204, 245, 20, 40)) {
            this.keyPressed(-4);
        }

        if (inBounds(x, y, 0, 285, 240, 16)) {
            this.keyPressed(53);
        }
    }

    private void handleSideTap(int x, int y) {
        if (inBounds(x, y, 0, 155, 24, 40)) {
            this.keyPressed(-3);
        }

        if (inBounds(x, y, 216, 155, 24, 40)) {
            this.keyPressed(-4);
        }
    }

    private void handleConfirm() {
        this.keyPressed(53);
    }

    private void handleCancel() {
        this.keyPressed(-6);
    }

    /**
     * Taps pass on only while hintTimer is below 15.
     */
    private void handleHintTap() {
        if (hintTimer < 15) {
            this.keyPressed(-7);
        }
    }

    /**
     * Discards every held, queued and counted input. For the next frames calls to updateKeys
     * keyPressed ignores presses; updateKeys counts inputLockFrames down. A doubleTapTimer of -1
     * means no double-tap window is open.
     */
    public static void resetInput(int frames) {
        inputLockFrames = frames;
        pressCount = 0;
        releaseCount = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysPrevious = 0;
        pendingPressed = 0;
        pendingReleased = 0;
        keyBufferPos = 0;
        keyBufferCount = 0;
        doubleTapTimer = -1;
        doubleTap = false;
    }

    public final void keyPressed(int key) {
        lastKeyCode = key;
        // Counted before the lock check, so the press and release balance in keyReleased also sees
        // ignored presses.
        ++pressCount;
        if (inputLockFrames > 0) {
            return;
        }

        // Codes without a mapping give 0, which is still written to keyBuffer.
        int event = keyCodeToMask(key);
        pendingPressed |= event;
        keyBuffer[keyBufferPos] = event;
        // & 31 wraps the position at 32: 31 + 1 becomes 0.
        keyBufferPos = keyBufferPos + 1 & 31;
        if (keyBufferCount < 32) {
            ++keyBufferCount;
        }
    }

    private static void resetTouch() {
        pointerUp = false;
    }

    private static boolean isPointerInRect(int left, int top, int right, int bottom) {
        return pointerX > left && pointerX < right && pointerY > top && pointerY < bottom;
    }

    private static boolean isPointerInArea(int x, int y, int width, int height) {
        return isPointerInRect(x, y, x + width, y + height);
    }

    /**
     * Taps in the 60x60 box at the lower left during play with no hint only update the pointer
     * fields and are not turned into keys.
     */
    public final void pointerPressed(int x, int y) {
        pointerDown = true;
        pointerX = x;
        pointerY = y;
        if (x > 0 && x < 60 && y > 230 && y < 290
                && hintMode == 0 && gameState == 4) {
            return;
        }

        handleTouchPress(x, y);
        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
    }

    /**
     * After the tap is dispatched, the digit keys 1 to 6 and 8 are released, so key presses made
     * by touch handlers do not stay held.
     */
    public final void pointerReleased(int x, int y) {
        pointerDown = false;
        pointerUp = true;
        pointerX = x;
        pointerY = y;
        if (x > 0 && x < 60 && y > 230 && y < 290
                && hintMode == 0 && gameState == 4) {
            return;
        }

        handleTouchRelease(x, y);

        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }

        this.keyReleased(50);
        this.keyReleased(52);
        this.keyReleased(54);
        this.keyReleased(56);
        this.keyReleased(53);
        this.keyReleased(49);
        this.keyReleased(51);
    }

    public final void keyReleased(int key) {
        ++releaseCount;
        // More than one unmatched press wipes all input. Example: pressCount 5 and releaseCount 3
        // differ by 2, so resetInput(0) runs.
        if (pressCount - releaseCount > 1) {
            resetInput(0);
        }

        pendingReleased |= keyCodeToMask(key);
        keyHoldFrames = 0;
    }

    /**
     * Digits 48 to 57 map to bits 0 to 9 (53 gives 1 << 5 = 32). The negative codes are the ones
     * the touch handlers send for up -1, down -2, left -3, right -4, select -5 and the soft keys
     * -6 and -7; 35, 42 and 255 to 259 take higher bits.
     */
    private static int keyCodeToMask(int key) {
        switch (key) {
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 255:
                return 131072;
            case 256:
                return 1048576;
            case 257:
                return 2097152;
            case 258:
                return 4194304;
            case 259:
                return 8388608;
            default:
                return 0;
        }
    }

    // Applies queued presses and releases, and detects a repeated press within 8 frames
    private static void updateKeys() {
        if (inputLockFrames > 0) {
            --inputLockFrames;
        }

        // Releases are applied before presses, so a key pressed and released between two updates
        // still counts as held for one update.
        keysHeld &= ~pendingReleased;
        keysHeld |= pendingPressed;
        // A release whose press arrived in the same batch stays pending. Example: both masks 32
        // leave keysHeld with 32 and pendingReleased 32, which clears the key on the next update.
        pendingReleased &= pendingPressed;
        pendingPressed = 0;
        // Bits set now but not on the previous update, so a key counts as newly pressed only once.
        keysPressed = keysHeld & ~keysPrevious;
        keysPrevious = keysHeld;
        if (keysHeld != 0) {
            ++keyHoldFrames;
        }

        // A press opens a window of nine more updates, as the timer counts 8 down to -1. Pressing
        // the same mask again inside it sets doubleTap, which stays set until the window closes.
        if (doubleTapTimer >= 0) {
            --doubleTapTimer;
            if (keysPressed == lastPressedKeys) {
                doubleTap = true;
            }
        } else {
            doubleTap = false;
            if (keysPressed != 0) {
                doubleTapTimer = 8;
                lastPressedKeys = keysPressed;
            }
        }
    }

    /**
     * Releases key 53 through GloftCHUK.canvas unless a touch is in progress.
     */
    private static void releaseBackKey() {
        if (!touchActive) {
            GloftCHUK.canvas.keyReleased(53);
        }
    }

    /**
     * A null array counts as empty, so two nulls give a zero-length array.
     */
    private static byte[] concat(byte[] array1, byte[] array2) {
        int index1 = 0;
        int index2 = 0;
        if (array1 != null) {
            index1 = array1.length;
        }

        if (array2 != null) {
            index2 = array2.length;
        }

        byte[] result = new byte[index1 + index2];
        if (array1 != null) {
            System.arraycopy(array1, 0, result, 0, index1);
        }

        if (array2 != null) {
            System.arraycopy(array2, 0, result, index1, index2);
        }

        return result;
    }

    private static byte[] concatString(byte[] array1, String string) {
        // getBytes uses the platform default encoding.
        return concat(array1, string.getBytes());
    }

    /**
     * Returns a new copy of text entry index from textData[0]. An entry of zero length gives null;
     * no text data or an index out of range gives a single space byte.
     */
    public static byte[] disassemble(int index) {
        if (textData[0] != null
                && index >= 0
                && index < textOffsets[0].length) {
            int offset = textOffsets[0][index];
            int size = textOffsets[0][index + 1] - textOffsets[0][index];
            if (size == 0) {
                return null;
            } else {
                byte[] result = new byte[size];
                System.arraycopy(textData[0], offset, result, 0, size);
                return result;
            }
        } else {
            byte[] result = new byte[] {32};
            return result;
        }
    }

    private static void drawText(Sprite sprite, Graphics graphics, int textIndex, int x, int y, int anchor) {
        if (textData[0] != null
                && textIndex >= 0
                && textIndex < textOffsets[0].length) {
            int offset = textOffsets[0][textIndex];
            int size = textOffsets[0][textIndex + 1] - textOffsets[0][textIndex];
            if (size != 0) {
                // spritePos and spriteLen limit the draw to this entry's bytes inside the shared
                // text block; both go back to -1 afterwards.
                Sprite.spritePos = offset;
                Sprite.spriteLen = offset + size;
                sprite.selected(0);
                sprite.draw(graphics, textData[0], x, y, anchor);
                Sprite.spritePos = -1;
                Sprite.spriteLen = -1;
            }
        }
    }

    // Pack layout: entry count (2 bytes), offsets (4 bytes each, little-endian), then the entry data
    private static boolean loadPack(String source, boolean preload) {
        // Drops any previous pack first, so a failed load leaves only packName set.
        closePack();
        packName = source;
        try {
            System.gc();
            // A missing resource gives a null stream, and the NullPointerException that follows is
            // caught, returning false.
            InputStream stream = "a".getClass().getResourceAsStream(source);
            System.gc();
            packEntryCount = stream.read() & 0xFF;
            packEntryCount += (stream.read() & 0xFF) << 8;
            packOffsets = new int[packEntryCount];
            for (int i = 0; i < packEntryCount; i++) {
                packOffsets[i] = (stream.read() & 0xFF);
                packOffsets[i] = packOffsets[i] + ((stream.read() & 0xFF) << 8);
                packOffsets[i] = packOffsets[i] + ((stream.read() & 0xFF) << 16);
                packOffsets[i] = packOffsets[i] + ((stream.read() & 0xFF) << 24);
            }

            if (preload) {
                packData = new byte[packEntryCount][];
                // The last offset only marks the end of the data, so count offsets describe count
                // - 1 entries, read one after another straight after the header.
                for (int i = 0; i < packEntryCount - 1; i++) {
                    int size;
                    if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
                        packData[i] = new byte[size];
                        stream.read(packData[i]);
                    }
                }
            }

            stream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void closePack() {
        packName = null;
        packOffsets = null;
        packData = null;
        packEntryCount = 0;
        System.gc();
    }

    /**
     * Valid indexes run from 0 to packEntryCount - 2; a zero-length entry gives null. A preloaded
     * entry is returned as the stored array itself.
     */
    private static byte[] readPackEntry(int index) {
        if (index >= 0 && index < packEntryCount - 1) {
            int size;
            if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
                return null;
            } else if (packData != null) {
                return packData[index];
            } else {
                byte[] data = null;
                try {
                    InputStream stream = "a".getClass().getResourceAsStream(packName);
                    // Skips the header and then the entry offset. Example: 5 entries make a 2 + 20
                    // = 22 byte header, so an entry at offset 300 starts at byte 322.
                    stream.skip(2 + 4 * packEntryCount + packOffsets[index]);
                    data = new byte[size];
                    stream.read(data);
                    stream.close();
                } catch (Exception e) {
                }

                System.gc();
                return data;
            }
        } else {
            return null;
        }
    }

    /**
     * Limits drawing to a 16-pixel band centred on impactY, then draws frame 1 of sprite 41 at the
     * screen centre.
     */
    private static void drawBanner(Graphics graphics) {
        graphics.setClip(0, impactY - 8, 240, 16);
        sprites[41].selected(1);
        sprites[41].paintFrame(graphics, 0, 120, 160, 0);
        drawColoredBar(graph, 71 + catCount, 200, -847151431, -843467302, 0x00FFFFFF);
    }
}
