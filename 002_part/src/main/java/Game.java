/*
 * Runs the game's main canvas and its loop thread. The constructor makes the canvas full-screen
 * and current, records it as the shared instance, then starts a thread on run(). run() repeats
 * until quitRequested is set. Each pass times itself, ticks input and game state, renders through
 * backGraphics, repaints, and then holds most modes to one pass per 62 ms. Nearly all state is
 * static, so hideNotify/pauseGame and showNotify change the same flags the loop reads. A stall
 * inside the loop is handled as if the canvas had been hidden and shown again.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance fits this design. The constructor overwrites instance and starts its own loop
 * thread, so a second construction would run a second loop over the same statics.
 */
public final class Game extends Canvas implements Runnable {

    // Empty byte array (length 0)
    /**
     * Sprite indices that must not be loaded
     */
    public static final byte[] emptyBytes = new byte[0];

    // Byte-pair table: layout is (index, count) pairs.
    public static final byte[] pairTable = {0,1, 1,2, 2,1, 3,2, 4,4, 5,3, 6,3, 7,3, 8,4, 9,3, 10,3, 11,3, 12,3, 13,2, 14,3, 15,3, 16,3, 17,2, 18,1, 19,1, 20,1, 21,1, 22,1, 23,1, 24,1, 25,1, 26,1, 27,1, 28,2, 29,1, 30,1, 31,1};

    /**
     * Derived from emptyBytes, so it is always 0.
     *
     * Cached length of emptyBytes, which is zero because the array is empty, so the loop in
     * isIndexAllowed never runs and every index is allowed.
     *
     * Read once at class initialisation from PACKED_DATA.
     */
    public static final int defaultCooldown = emptyBytes.length;

    public static int frameCount = 0;

    public static int frameCounter = 0;

    /**
     * Together with centerY, this is half of clipWidth (240) and bottomLimit (320), which is the
     * middle of the drawing area.
     *
     * Half of the 240 by 320 area that every clip, fill and blit below uses.
     *
     * Half of the 240-pixel screen width; centerY is half of the 320-pixel height. Some objective
     * screens draw helper at this point.
     *
     * The middle of the 240 by 320 area that every routine here clips to and fills.
     *
     * Half of the 240x320 area that the touch rectangles below are laid out for.
     *
     * Half of the 240 by 320 drawing area that render and the menu code lay out against.
     *
     * Half of the 240x320 screen size used by the drawing code.
     */
    public static int centerX = 120;

    /**
     * Half of the 320-pixel height that this screen clips and fills to.
     */
    public static int centerY = 160;

    /**
     * Set to -1, with every bit on, whenever the canvas is shown or hidden.
     *
     * Set to -1 to force a full redraw; paintScene redraws the in-game panel only while bit 64 is
     * set and then clears that bit, and paintDialog resets the whole value to 0.
     *
     * Bit set read by drawOverlay: 2 repaints the top band (score and bitmap), 4 the bottom band
     * and 32 the health bar. paintScreen sets every bit when cursorState is nonzero.
     *
     * Nonzero means the layer must be redrawn; callers set -1 and drawMessage resets cursorState to
     * 0 after rebuilding.
     */
    public static int dirtyFlags = 0;

    /**
     * Any nonzero value makes paintScene, outside the game, redraw the title banner and code list
     * into the back buffer; paintScene then stores 0 so later frames only repaint the bottom bar.
     */
    public static int cursorState = 0;

    /**
     * Sheets 0 to 38 are switched on and off through sectionEnabled. Slot 45 is handled apart from
     * them and is never cleared by the section sweep in loadStep.
     *
     * Sprite sheets, indexed by the non-negative stateBytes entries.
     *
     * Sprite sheets indexed by number; the result screen draws sheet 41 as its backdrop with
     * palette 1.
     */
    public static SpriteSheet[] sprites;

    /**
     * Text sheet used for every label and number on the result screen; palette 0 is used for tally
     * lines and palette 1 for header and total rows.
     */
    public static SpriteSheet font;

    public static SpriteSheet focusObject;

    public static SpriteSheet cursorSprite;

    // Progress through the secret key sequence checked in run()
    public static int frameCounter2 = 0;

    /**
     * Latched. pauseGame re-checks isSoundStarted() only while this is false, so once true it
     * stays true in the code here. showNotify needs it true before restoring frameStartTime.
     */
    public static boolean dataLoaded = false;

    public static String versionString = "x.x.x";

    // JAD manifest property key: version
    private static String midletVersionKey = "MIDlet-Version";

    /**
     * Name of the record store used for saves.
     */
    private static String gameTitle = "Chuk";

    // Singleton game instance
    public static Game instance;

    public static int scrollOffset = 0;

    // True while the canvas is hidden (hideNotify sets, showNotify clears)
    public static boolean paused = false;

    /**
     * Counts down once per tick while non-negative; reaching 0 asks for a restart as if the
     * 0x10000 input bit were set, and -1 leaves it idle.
     */
    public static int pauseMenuDelay = -1;

    /**
     * Set by showNotify before its short sleep; nothing here clears it.
     */
    public static boolean paused2 = false;

    /**
     * Starts at -1. showNotify copies animTick into it only on return to the intro menu, or to
     * state 1 with focusIndex at -2.
     *
     * -1 means no sound is scheduled; otherwise it holds a animTick value, and updateFrame
     * plays sound 22 twenty frames later.
     */
    public static long frameStartTime = -1;

    // When set, the game loop ends and the MIDlet is destroyed
    public static boolean quitRequested = false;

    /**
     * False while run() does its tick step and true from rendering onward. It stays true through
     * the frame-rate wait.
     */
    public static boolean drawing = false;

    // Current frame timestamp (captured at loop start)
    public static long elapsedTime = 0;

    // Time delta since last frame in ms
    public static int frameDelta = 0;

    // Previous frame timestamp
    private static long lastTickTime = 0L;

    /**
     * run() passes backGraphics to render on every drawn pass, just before repaint().
     *
     * Created at 286 by 418 in loadStage with its clip set to 240 by 320, so only the top-left
     * screen-sized area is drawn into and blitted at 0,0.
     *
     * Screens draw into this image through backGraphics and then copy it to the screen with
     * drawImage at 0,0.
     *
     * Off-screen image that the result screen composes into through backGraphics before copying it
     * onto the real Graphics.
     */
    public static Image backBuffer = null;
    /**
     * Graphics of the wrap-around tile buffer. repaintRegion, drawTileBlock and drawTile draw only
     * into it, with the clip kept inside 286x418.
     */
    public static Graphics backGraphics = null;

    public static Image backImage = null;
    public static Graphics backImageGraphics = null;

    public static Graphics screenGraphics;

    /**
     * While true, run() skips the input and state tick but still renders. It also keeps rendering
     * going while paused.
     */
    public static boolean isRunning = false;

    public static int animTick = 0;

    /**
     * run() reads this field directly in its frame-limit test, apart from getState().
     *
     * Selects which case advanceState runs; case 16 hands off by calling setState(2).
     *
     * Selects which loadStep case runs; case 15 lowers it by one while it waits for input.
     *
     * Frames spent in the current state. setState stores -1, so the increment at the start of the
     * next updateFrame makes the first frame of a new state 0.
     */
    public static int state = 0;

    /**
     * Sets the loop's pacing. Modes 21, 0 (unless state is 1) and 1 (unless focusIndex is -2) run
     * without the limit, and mode 4 also drives the play-time clock.
     */
    public static int currentMode = 0;

    /**
     * showNotify tests activeMenu == introSequence by reference. Only this exact array counts as
     * the intro menu; an equal copy does not.
     *
     * Each menu array holds action codes, with flag bits above the low 16-bit id. The cursor only
     * travels over indices 1 to length-3, so the first and last two entries are never selected by
     * moving the cursor. 131074 is 0x20000 plus id 2, so navigation skips it while that bit is
     * set.
     *
     * Passed to setMenu by the last loading step, case 16.
     *
     * Item lists for setMenu; entries are found by value with findMenuItem, as when leaving stage
     * select reopens the main menu on the entry equal to 64.
     *
     * Menu entries are ints; an entry with bit 0x20000 set, such as 131074 (0x20000 | 2), is
     * skipped when a tap picks a row in handleListTap.
     *
     * Menu layout: [0] = title, [1 .. length-3] = items, [length-2] / [length-1] = soft keys.
     *
     * Item flags: 0x10000 = greyed out, 0x20000 = hidden, 0x80000 = not selectable.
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
    public static int messageTimer = 0;

    public static int[] altCodes = {21, 22, 23, 24, 58, 59};

    /**
     * Compared by reference against introSequence to choose the main-menu hit areas in
     * handleListTap.
     */
    public static int[] activeMenu;

    public static int menuSelection = 0;

    /**
     * Indexed like the menu arrays: entry i is the running total of extra wrapped lines for items
     * 1..i. Entry 0 stays 0 so that item 1 can read its predecessor.
     */
    public static byte[] codeOffsets = new byte[40];
    public static byte saveFlag = 0;
    public static int menuItemCount;
    public static int menuScroll;
    public static int menuTop;
    public static int menuHeight;
    public static int animFrame2 = 0;
    /**
     * Parallel stacks used by pushMenuState and popMenuState. frameTicks is the last filled slot,
     * and -1 means the stack is empty.
     */
    public static int[] slotCounts = new int[8];
    public static int[][] levelLayout = new int[8][];
    public static int[] itemRowTable = new int[8];

    public static int frameTicks = -1;
    public static boolean menuChanged;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxColor;
    public static long loadStartTime;
    public static Image splashImage;

    public static boolean hasStarted = false;
    private static int spareCounter = 0;

    /**
     * run() and showNotify treat -2 as a special value. In mode 1 it turns the frame limit on, and
     * on show it restores frameStartTime.
     *
     * Incremented at the start of every advanceState call and drawn as progress out of 21. Loading
     * steps set it to -3 to hide the bar and label, or to -2 to show the blinking prompt.
     */
    public static int focusIndex = -1;

    public static int cameraX = 0;

    public static int cameraSpeed;

    public static int cameraY = -1;

    public static int clipY = -1;

    public static byte[] levelData;

    public static int levelCount = 0;
    /**
     * Holds the two-byte id of each level, read by loadLevelData; loadLevelById and setLevelActive
     * search it to map an id to a level index.
     *
     * Group IDs, one per group; runCommand 35 compares its argument against these, and the index
     * of the match picks the group.
     */
    public static short[] charWidths;

    /**
     * Item count per level. Summing the counts of earlier levels gives a level's first global item
     * index.
     *
     * Slot count of each group, in the same order as charWidths; a group's first slot is the sum
     * of the counts before it.
     */
    public static byte[] itemCounts;

    public static int bonusCount = 0;

    /**
     * Start offset of each item record in frameData. The extra entry at bonusCount holds the end of
     * the last item, so itemOffsets[i + 1] is always the end of item i.
     */
    public static short[] itemOffsets;

    /**
     * Keeps the whole level table after parsing so that loadItem can reread item headers.
     *
     * Script bytes shared by all slots; each slot reads its own stretch, from itemDataEnds up to
     * itemEnds.
     */
    public static byte[] frameData;

    /**
     * Per-slot active flag; stepSprites and advanceSprites skip any slot whose flag is false.
     */
    public static boolean[] flags;

    /**
     * Per-slot tick counter, raised once per updateSprite call and compared with the time stored
     * at the head of the next record.
     */
    public static int[] frameTable;
    /**
     * Selects what a slot moves between records: 1 the camera, 2 the enemies entry and 3 the
     * bullets entry at the same index; other values never step.
     */
    public static byte[] itemTypes;

    /**
     * Bit 1 turns on per-tick stepping between records; bit 2 makes advanceSprites reload the
     * script when it ends instead of unloading the slot.
     */
    public static byte[] itemFlags;

    public static int[] itemStates;

    /**
     * Offset of the next record to fire; -1 marks an ended script, for which updateSprite returns
     * true.
     */
    public static int[] itemDataEnds;
    /**
     * Offset one past the slot's last byte; a record that reaches it ends the script.
     */
    public static int[] itemEnds;

    /**
     * Per-tick move in 8-bit fixed point, cleared whenever a record fires and applied only while
     * itemFlags bit 1 is set.
     */
    public static int[] itemCounters;
    public static int[] itemLinks;

    /**
     * enemies holds the actor bound to a type 2 item by key lookup; bullets holds the actor
     * created for a type 3 item.
     */
    public static Actor[] enemies;

    /**
     * Parallel to enemies and indexed by slot; either entry may be null, and updateSprite checks
     * both before updating them.
     */
    public static Actor[] bullets;

    /**
     * Number of slots in the active group, which begins at slot bulletCount; both values are set
     * by runCommand 35.
     */
    public static int activeCount = 0;

    public static int bulletCount = 0;

    public static boolean bossAlive = false;

    /**
     * While non-null, stepSprites pins the camera to this actor and type 1 slots compute no camera
     * step; commands 11 and 12 clear it when levelPhase is 110.
     */
    public static Actor player;

    /**
     * cameraOffsetX and cameraOffsetY are set by command 13 and added, unshifted, to the negated
     * player position while the camera follows the player.
     */
    public static int cameraOffsetX = 0;

    public static int cameraOffsetY = 0;

    /**
     * Visited-level keys in up to 128 slots; a zero entry marks the first unused slot.
     */
    public static short[] spriteData = new short[128];

    public static Actor previousActor;

    public static int dialogMode = 0;
    /**
     * True only while stepScene fast-forwards a skipped scene; command 105 shows no message while
     * it is set.
     */
    public static boolean scripting;

    public static int infoPage = 0;

    /**
     * Number of menu options; infoPage wraps within 0 to infoPageCount-1.
     */
    public static int infoPageCount = 0;

    public static int menuPage = 0;

    /**
     * Only its length is used here, as the count passed to openInfoPages by case 20.
     */
    public static final int[] levelRowOffsets = new int[]{341, 346, 354, 357, 360, 362};

    public static boolean drawPass = false;

    /**
     * Current event actor: stats[2] picks the completion condition, stats[3] is a cameraX
     * threshold, stats[4] the number of actors to spawn, stats[5] a level id or -1, and stats[6]
     * equal to 1 adds a camera shift and sound.
     */
    public static Actor activeEntity = null;

    public static long bonusTimerMs = 0;

    public static Actor activeDialog = null;

    public static long activeTimerMs = 0;

    public static long endTime = 0;

    public static Actor helper = null;

    public static long delayMs = 0;

    public static long effectTimerMs = 0;

    public static Actor cameraTarget = null;

    /**
     * 0 eases with a lead (adjustCameraHorizontal), 1 follows screen-sized blocks
     * (adjustCameraTile), 2 centers once and then reverts to 0 on the hero, and 3 keeps centering.
     */
    public static byte cameraMode = 0;

    public static int bonusScore = 0;

    public static int bonusRound = 0;
    public static boolean cameraEnabled = false;
    /**
     * adjustCameraHorizontal uses this and cameraLeadY as the pixel lead offsets that its
     * horizontal and vertical lead values ease toward.
     */
    public static int cameraLeadX = 0;
    public static int cameraLeadY = 0;
    /**
     * extraU and lastAxis keep the origin of the block adjustCameraTile last scrolled to, so
     * scrollTo runs only when the target enters a new block.
     */
    public static int extraU = -1;
    public static int lastAxis = -1;
    public static boolean firing = false;
    public static Actor pendingEffect = null;
    public static int difficulty = 0;
    public static int scoreFlashTimer = 0;
    public static int codeAdjust52 = 0;
    /**
     * Score weights indexed by difficulty, together with the bonusTable arrays; drawOverlay
     * multiplies each grid counter by its weight.
     *
     * Per-difficulty multiplier for type0Kills, indexed by difficulty in the tally step that uses text
     * 371.
     */
    public static final int[] ammoCosts = {10, 15, 20};
    /**
     * Per-difficulty multiplier for type2Kills; bonusTableC, bonusTableD and bonusTableE play the
     * same role for type1Kills, type3Kills and itemsCollected.
     */
    public static final int[] bonusTableB = {20, 25, 30};
    public static final int[] bonusTableC = {30, 35, 40};
    public static final int[] bonusTableD = {40, 45, 50};
    public static final int[] bonusTableE = {50, 75, 100};
    /**
     * Points indexed as [difficulty][column], where the column is attempts capped at 5.
     */
    public static final int[][] bonusMatrix = {{500, 250, 100, 0, 0, 0}, {500, 500, 400, 200, 0, 0}, {500, 500, 500, 400, 200, 0}};
    /**
     * Commands 11 and 12 move the camera only when this equals 110.
     */
    public static int levelPhase = 0;
    public static int pendingLevelPhase = -1;
    public static int bonusCount2 = 0;
    public static int cameraOffset = 1;
    public static int currentLevel = -1;
    /**
     * Copied from currentLevel once loading finishes in loadStep case 15.
     *
     * Stage id compared against column 3 of levelTable rows when the result screen lists them, and
     * tested for zero to choose soft-key positions and exit handling.
     */
    public static int lastStage = -1;
    public static Actor spawnActor;
    /**
     * posX and posY hold the negated pixel position of the view's top-left corner in 8-bit fixed
     * point, so moving the view right lowers posX.
     */
    public static Actor followActor;
    public static int backgroundColor = 0;
    public static int rewardCoins;
    public static int rewardTime;
    public static int rewardKills;
    public static int rewardBonus;
    public static int rewardTotal;
    public static byte[] rewardFlags;
    public static int resultX;
    public static int resultY;
    public static int resultStep;
    public static int resultTimer;
    public static final int[] baseCosts = {262144, 128, 512, 8, 2, 262144};
    public static int comboIndex = 0;
    public static int comboTimeout = 0;
    public static int animFrame = 0;
    public static int lastHealth = -1;
    public static int healthTimer;
    public static byte[] touchData;
    public static int touchCount;
    /**
     * scrollTo sets lastTouchX and lastTouchY to the view position it last scrolled to.
     */
    public static int lastTouchX = 0;
    public static int lastTouchY = 0;
    /**
     * Map column at the left edge of the buffered window; mapCellB is the top row. A full redraw
     * pins both so the 13x19 window stays inside the map.
     */
    public static int mapCellA = 0;
    public static int mapCellB = 0;
    /**
     * Buffer column that holds map column mapCellA; barrierCount is the buffer row that holds
     * mapCellB. Scrolling wraps them into 0..12 and 0..18, so the buffer scrolls without copying
     * pixels.
     */
    public static int turretLevel = 0;
    public static int barrierCount = 0;
    /**
     * When true, the next scrollTo redraws the whole buffer instead of scrolling it, and then
     * clears the flag.
     */
    public static boolean barrierActive = false;
    public static int barrierTimer;
    /**
     * barrierType and barrierState are shake counters: each frame they add count<<7 to the camera
     * with the sign set by parity (4 gives +512, 3 gives -384) and then decrement.
     */
    public static byte barrierType;
    public static byte barrierState;
    /**
     * viewX and viewY hold the shake added last frame; updateCamera subtracts it masked
     * with ~255, which rounds it down to a whole pixel, so -384 is taken off as -512.
     */
    public static int viewX;
    public static int viewY;
    public static int clipLeft = 0;
    public static int boxTop = 0;
    /**
     * Width of the view, halved by command 12 to centre the camera on a point.
     */
    public static int clipWidth = 240;
    /**
     * Set to 320 by startLevel; spawnEventActors only accepts spawn points whose y lies above this
     * value.
     *
     * Height of the scene band between the bars: 320 with no bars, and 4 less for each opening
     * step.
     */
    public static int bottomLimit = 320;
    public static int hintIndex;
    public static boolean hintVisible;
    public static int hintTimer;
    /**
     * Rows 8, 14 and 15 are empty, so any code walking a row must accept length 0.
     */
    public static final int[][] hintRows = {new int[]{313, 314, 315},
            new int[]{316, 317},
            new int[]{318, 319},
            new int[]{332, 333},
            new int[]{334, 335},
            new int[]{320, 321},
            new int[]{322, 323},
            new int[]{324, 325},
            new int[0],
            new int[]{336, 337},
            new int[]{338, 339},
            new int[]{326, 327},
            new int[]{328, 329},
            new int[]{330, 331},
            new int[0],
            new int[0]};
    /**
     * difficultyTable, rankTargets and levelTimeLimits each have 16 entries, so one shared index
     * stays in range for all three.
     *
     * Indexed by currentLevel. Values 0, 1 and 2 pick the enabled sheet set in loadStep and the
     * hero variant in loadLevel, and the value itself is the entry read for sheet 45.
     *
     * Indexed by currentLevel: value 2 selects sprite sheet 6 for the hero, and any other value
     * selects sheet 5, using palette 0 for type 1 and palette 1 otherwise.
     */
    public static final int[] difficultyTable = {2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    public static final int[] rankTargets = {-1, -1, -1, -1, -1, -1, -1, 8, -1, -1, -1, -1, 14, -1, -1, -1};
    public static int rankTarget;
    /**
     * Seconds allowed per level, indexed by currentLevel. A value of -1 means the level has no
     * timer, and drawObjectiveHud then shows the activeEntity objective instead.
     */
    public static final int[] levelTimeLimits = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 100, -1, -1, -1};
    /**
     * Thirteen entries, fewer than the 16-entry tables above.
     *
     * Indexed by id - 84 for ids 84 to 96, so it needs at least 13 entries.
     */
    public static final int[] levelIds = {0, 1, 2, 5, 6, 7, 11, 12, 13, 3, 4, 9, 10};
    /**
     * Last difficultyTable value whose sheet 45 image was built. Case 1 reloads sheet 45 only when
     * the current value differs from it or the sheet is null, and case 13 updates it.
     */
    public static int lastLoadedStage = -1;

    /**
     * One byte per map cell, row-major with mapWidth columns. mapArea bounds the index, and the
     * value 255 leaves a cell undrawn.
     */
    public static byte[] mapTiles;
    /**
     * Packed record stream read little-endian by both loadStep case 4 and loadLevel.
     */
    public static byte[] currentMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapArea;
    /**
     * On wrapped reloads, tiles and static objects with x at or beyond altCols * 22 get a second
     * copy shifted left by that amount.
     */
    public static int altCols;
    public static int altRows;
    public static byte[] altTileMap;
    public static byte[] effectData;
    public static byte[] altTileMapB;
    /**
     * When set at the end of loadLevel, ambientIndex, ambientTimer and ambientVolume are used as
     * the hero's posX, posY (already in the << 8 units) and move direction, and the flag is then
     * cleared.
     */
    public static boolean ambientOn = false;
    public static int ambientIndex = 0;
    public static int ambientTimer = 0;
    public static int ambientVolume = 0;
    /**
     * When true, loadLevel restores saved object states from audioBuffer and restoreProgress.
     * loadLevel always clears it afterwards, so the restore runs for one load only.
     */
    public static boolean gameActive = false;

    /**
     * Consumed once by loadLevel, which calls applyPause and then clears it.
     */
    public static boolean gamePaused = false;
    public static int selectedPageValue = 0;
    public static byte[] textLayout;

    public static byte[] subtitleData;

    public static long lastTime;
    public static int pendingAction;
    /**
     * One flag per sheet index, rebuilt on every pass through loadStep case 1. Only indices below
     * 39 are set by the shown steps.
     */
    public static boolean[] sectionEnabled = new boolean[39];

    public static boolean showMenu;

    /**
     * Counted by loadLevel: each type 3 record adds 1 and each type 7 record adds its actor's
     * stats[18].
     */
    public static int lockCount = 0;
    /**
     * Highest offset id seen so far. loadLevel copies it into levelPar before parsing, so the ids
     * of a map appended without clearing continue above the earlier ones.
     */
    public static int levelBest = 0;
    public static int levelPar = 0;
    public static int currentScreen;
    public static int levelUnlock;
    public static boolean dialogOpen = false;
    public static boolean openedFromMenu = false;

    public static int currentSlot = 0;
    /**
     * 15 rows of 21 ints each. counters below is sized from the row count, so adding a row also
     * grows counters.
     *
     * One row per slot. Case 393 treats column 10 as the price taken from totalScore, and the
     * hidden reset in handleNavigation writes counters for every row, so counters needs at least
     * levelTable.length entries.
     *
     * One row per stage. Columns used here: 1 description text id, 2 base hero animation (plus
     * facing), 3 stage id matched against lastStage, 4 to 9 three pairs of bar values, 10 unlock
     * cost compared with currency, 11 to 14 effect animations per facing (11 equal to -1 means
     * none), 15 hero x in pixels, 17 to 20 effect positions per facing.
     *
     * Rows read as [0] = text id passed to disassemble and [3] = the stage the row belongs to.
     */
    public static final int[][] levelTable = {{407, 421, 0, 0, 15, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 120, 2, -1, -1, -1, -1},
            {416, 430, 171, 1, 5, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 120, 2, -1, -1, -1, -1},
            {420, 434, 57, 1, 80, 25, 0, 44, 0, 13, 0, -1, -1, -1, -1, 120, 2, -1, -1, -1, -1},
            {414, 428, 201, 1, 20, 20, 0, 5, 0, 2, 3000, -1, -1, -1, -1, 85, 0, -1, -1, -1, -1},
            {418, 432, 59, 2, 80, 25, 0, 44, 0, 13, 5000, -1, -1, -1, -1, 120, 2, -1, -1, -1, -1},
            {408, 422, 0, 5, 30, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 120, 2, -1, -1, -1, -1},
            {419, 433, 61, 6, 100, 25, 0, 55, 0, 66, 5000, -1, -1, -1, -1, 120, 1, -1, -1, -1, -1},
            {410, 424, 41, 7, 30, 20, 0, 25, 0, 8, 4000, 55, 51, 55, 52, 85, 1, 86, 100, 86, 100},
            {413, 427, 63, 11, 70, 20, 0, 22, 0, 8, 4500, 55, 50, 55, 50, 85, 1, 86, 100, 86, 100},
            {414, 428, 31, 11, 20, 20, 0, 5, 0, 2, 4000, -1, -1, -1, -1, 85, 1, -1, -1, -1, -1},
            {409, 423, 19, 12, 30, 20, 0, 50, 0, 4, 3500, 55, 46, 55, 47, 85, 1, 86, 100, 86, 100},
            {411, 425, 53, 12, 35, 20, 0, 83, 0, 4, 5000, 55, 48, 55, 49, 85, 1, 86, 100, 86, 100},
            {417, 431, 171, 3, 10, -1, -1, -1, -1, -1, 6000, -1, -1, -1, -1, 120, 2, -1, -1, -1, -1},
            {412, 426, 55, 4, 60, 20, 0, 83, 0, 8, 4000, 55, 53, 55, 53, 85, 1, 86, 100, 86, 100},
            {415, 429, 65, 9, 60, 20, 0, 77, 0, 6, 5500, 55, 44, 55, 45, 85, 1, 86, 100, 86, 100}
    };
    public static int bestTimeSlot = 0;
    // One entry per row of levelTable
    /**
     * Per stage; the value 1 shows the unlock button and lets selection move to animPhase 3.
     *
     * Indexed by level: 0 and 1 pick the status text in drawLevelInfo (1 shows the price), and any
     * other value shows a third text.
     *
     * Parallel to levelTable: 0 means that row has not been listed yet, 1 means it already has, so
     * each row appears on a result screen only once.
     */
    public static byte[] counters = new byte[levelTable.length];
    /**
     * Stage select sub-state: 0 browsing, 1 and 2 curtain animations, 3 unlock check, 4 detail
     * panel.
     */
    public static int animPhase;
    public static int animTimer;
    public static Actor buttonA;
    public static Actor buttonB;
    public static Actor buttonC;
    public static Actor buttonD;
    public static int menuX = 120;
    public static int menuY = 220;
    public static Actor[] activeObjects = new Actor[100];
    public static Actor[] bulletActors = new Actor[50];
    public static Actor[] explosionObjects = new Actor[50];
    public static Actor[] doorActors = new Actor[200];
    public static Actor[] enemyList = new Actor[200];
    public static Actor[] itemsShop = new Actor[50];
    public static Actor[] boxActors = new Actor[10];
    public static Actor[] enemyActors = new Actor[50];
    public static Actor[] pickupActors = new Actor[100];
    public static Actor[] itemsInfo = new Actor[15];
    public static Actor bossActor = null;
    public static Actor[] itemsDebug = new Actor[10];
    public static Actor[] coinActors = new Actor[50];
    public static Actor exitActor = null;
    public static Actor[] itemsEvent = new Actor[30];
    public static Actor[] barrelActors = new Actor[50];
    public static Actor clickedItem = null;
    public static Actor barrierActor = null;
    public static Actor bonusObject = null;
    public static int[] drawSortKeys = new int[450];
    /**
     * Kept in non-decreasing layer order by addActorOnLayer and by the order-preserving compaction
     * in updateActors; at most 450 entries are used.
     */
    public static Actor[] objects = new Actor[450];
    public static int objectsInUse = 0;
    public static Actor[] effects = new Actor[256];
    public static int effectCount = 0;
    public static int pendingCount = 0;
    public static Actor[] itemsRow = new Actor[112];
    public static int rowCount = 0;
    public static Actor[] itemsTop = new Actor[20];
    /**
     * loadLevel calls postLoad on every non-null entry among the first 706.
     *
     * Holds both layered actors and background actors; findActorById returns an index into this
     * array, not into `actors`.
     */
    public static Actor[] allActors = new Actor[706];
    /**
     * True while updateActors runs, so addActorOnLayer queues new actors instead of shifting
     * `actors` in the middle of iteration.
     */
    public static boolean blockInput = false;
    /**
     * Each entry is {worldX, worldY, screenLeft, screenTop, width, height}, and the matching
     * `hitIndexes` entry gives its index in `actors`.
     */
    public static int[][] hitBoxes = new int[300][];
    public static int[] hitIndexes = new int[300];
    public static int[] drawOrder = new int[450];
    /**
     * Parallel arrays describe each placed object. stateBytes is a sprite sheet index, or
     * negative when objectIds indexes projectiles instead; objectLayers picks the draw layer, and
     * objectXs and objectYs give the map position.
     */
    public static int objectCount = 0;
    /**
     * Used by loadItem as the number of entries to scan in projectiles, as objectsInUse is for
     * objects and effectCount for effects.
     */
    public static int spawnY = 0;
    /**
     * stateBytes, objectIds, objectLayers, objectXs and objectYs are parallel arrays of up to 368
     * map objects; kind -1 means the id is an index into `projectiles`.
     */
    public static byte[] stateBytes = new byte[368];
    public static short[] objectIds = new short[368];
    public static byte[] objectLayers = new byte[368];
    public static short[] objectXs = new short[368];
    public static short[] objectYs = new short[368];
    /**
     * Per-object seen flags for collectCellObjects, 368 of which are cleared by buildSpatialGrid.
     */
    public static boolean[] spriteUsed = new boolean[368];
    public static Actor[] projectiles = new Actor[50];
    /**
     * cellObjects holds every cell's object indices back to back, and cellStarts gives each cell's
     * first index plus a final end marker.
     */
    public static short[] cellObjects;
    public static short[] cellStarts;
    /**
     * Number of entries in each layer list. layerThree holds the object indices of layer 2, which
     * drawTileBlock draws over the tiles, and spriteUsed marks the objects that are currently
     * listed.
     */
    public static int[] layerCounts = new int[3];
    /**
     * Three lists of 100 shorts. layerThree and backgroundTiles are aliases of rows 2 and 1, so
     * writes through either name change this array. Replacing a row here would not update the
     * aliases.
     *
     * Per-layer result lists of collectCellObjects, with their lengths kept in layerCounts.
     */
    public static short[][] cellIndexLists = new short[3][100];
    public static short[] layerThree = cellIndexLists[2];
    public static short[] backgroundTiles = cellIndexLists[1];
    public static int lastCellX;
    public static int lastCellY;
    public static int gridWidth;
    public static int gridHeight;
    public static int baseSaveSize = 236;
    public static boolean loadPending = false;
    public static boolean audioReady = true;
    public static byte[] audioBuffer;
    /**
     * Cases 26 and 30 set it to -1. When it is -1, case 1 and the page ids act at once; otherwise
     * they first ask through startTransition.
     */
    public static byte audioChannel = -1;
    public static int[] channelSounds;
    public static int[] channelPriorities;
    public static int[] channelLoops;
    public static int[] channelVolumes;
    public static int[] channelTimes;
    /**
     * Current rain intensity, compared with the target rainTarget, the draw threshold rainDrawThreshold and the
     * interval slotF.
     */
    public static int rainIntensity = 0;
    public static int rainTarget = 0;
    public static int rainTimerMs = 0;
    public static int slotD = 0x08;
    public static int rainDrawThreshold = 0x30;
    public static int slotF = 0x0a;
    /**
     * One shared generator built with the default constructor, so its sequence is not fixed
     * between runs.
     */
    public static Random random = new Random();

    /**
     * Filled in loadStage case 7 with 181 little-endian 16-bit values taken from resource entry 5.
     *
     * Table indexed by degrees from 0 to 180. sinDeg reads it and findAngleIndex searches it,
     * expecting its values to descend.
     */
    public static short[] actorX;

    /**
     * Entries are -1 when empty, otherwise (sheet << 16) | frame. Case 12 uses them to decide
     * which frames to keep.
     *
     * Packed (group << 16 | id) values filled by register; -1 marks a free slot.
     */
    public static int[] actorY;
    public static boolean isMenuOpen = true;
    public static int currentSoundId = -2;
    /**
     * Indexed by sound id; a stream stays null for ids whose data could not be read.
     */
    public static ByteArrayInputStream[] soundStreams;
    /**
     * -1 for an unrecognised header, otherwise an index into mimeTypes.
     */
    public static byte[] soundBytes;
    public static Player musicPlayer;
    public static boolean musicPlaying = false;
    public static byte[] musicBytes;
    /**
     * Standard MIME type strings for AMR, WAV and MIDI audio, in that order.
     */
    public static String[] mimeTypes = {"audio/amr", "audio/x-wav", "audio/midi"};
    public static int listTop = 150;
    public static int fadeTimer;
    public static int fadeStep;
    public static int fadeTarget;
    public static boolean fadeActive;
    public static boolean dragHandled;
    public static long fadeStart;
    public static int lastSound = -1;
    public static int lastMusic = -1;
    public static int dragX;
    public static int dragY;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragRefX;
    public static int dragRefY;
    public static int reverbLevel;
    public static int reverbTimer;
    public static int delayCount;
    public static int delayTimer;
    public static int inputLock;
    public static int heldKeys;
    // Key bits tested against the secret key sequence in run()
    /**
     * Tested in bit groups: 1028 moves the cursor up, 2304 moves it down, and 4227072, 8454144 and
     * 16416 are the three select inputs.
     *
     * Loading step 12 repeats until this becomes nonzero.
     *
     * Key bits for this tick: 0x80 skips a scene, 0x1010 and 0x2040 move the menu cursor, and
     * 0x408000 selects.
     *
     * loadStep case 15 does not finish until this is non-zero.
     *
     * Bitmask of keys pressed this frame; screens test it against fixed masks and treat any
     * nonzero value as a key press.
     *
     * Key bitmask tested by updateResultScreen; bits in 0x408000, 16416 and 8454144 select its actions.
     */
    public static int inputMask;
    public static int keyPressed;
    public static int heldFrames = 0;
    public static int keyHeld = -1;
    public static int keyEvents;
    public static boolean echoOn = true;
    public static boolean keysLocked = false;
    private static int frameBudget;
    public static int frameCost;
    /**
     * Ring of 32 masks written by keyPressed; bonusLevel stops at 32 while older entries are
     * overwritten.
     */
    public static int[] frameTimes = new int[32];
    public static int bonusTimer = 0;
    public static int bonusLevel = 0;
    public static int pressCount = 0;
    public static int releaseCount = 0;
    public static int keyReleasedCode;
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static boolean hasKeyItem = false;
    public static boolean inputEnabled = false;
    /**
     * Slot 0 is filled by readResourceHeader: imageOffsets[0][i] is the end offset of entry i
     * inside imageBytes[0], and index 0 stays 0.
     */
    public static byte[][] imageBytes = new byte[2][];
    /**
     * Row 0 holds offsets into imageBytes[0]; entry i spans from offset i up to offset i + 1.
     */
    public static short[][] imageOffsets = new short[2][];
    public static String currentResourcePath;
    public static int[] imageSizes;
    public static int imageIndex;
    /**
     * Null unless the pack was loaded with preload set; readPackEntry then reads from the resource
     * instead.
     */
    public static byte[][] imageRows;
    // Set when timing restarts; the paused interval is then added to playClockBase
    public static boolean idleFlag = true;
    /**
     * Time of the last pass that advanced the play clock.
     *
     * idleStart and playClockBase anchor the play-time clock set on load.
     */
    public static long idleStart = 0;
    /**
     * Base time of the play clock; elapsedMillis is the current time minus this value.
     */
    public static long playClockBase = 0;
    // Play time in ms while currentMode is 4
    /**
     * Stage time in milliseconds, converted to minutes and seconds for the time line and its
     * bonus.
     */
    public static int elapsedMillis = 0;
    /**
     * Snapshot of elapsedMillis taken by saveProgress.
     */
    public static int bonus = 0;
    /**
     * Chooses which state the result screen leaves to: 100 when set, 10 otherwise.
     */
    public static boolean exitRequested;
    /**
     * Running points for the current result screen; each landed tally line adds to it, it sets the
     * rank, and it is then added to totalScore.
     */
    public static int inputDelay = 0;
    /**
     * One-shot flag set by resetRoundScore; the next pass through the result screen's tail calls
     * syncRecords(true) and clears it.
     */
    public static boolean inputAccepted = false;
    public static int totalScore = 0;
    /**
     * Snapshot of totalScore, paired with it by saveProgress and restoreProgress.
     */
    public static int savedTotal = 0;
    /**
     * type0Kills, type2Kills, type1Kills, type3Kills, itemsCollected and captivesFreed are the counts that the tally multiplies
     * by a per-difficulty table (or by 200 for captivesFreed).
     */
    public static short type0Kills;
    public static short type2Kills;
    public static short type1Kills;
    public static short type3Kills;
    public static short itemsCollected;
    /**
     * Column index into bonusMatrix; any value above 4 is read as column 5.
     */
    public static short attempts;
    public static short captivesFreed;
    public static short savedType0Kills;
    /**
     * savedType0Kills through savedCaptivesFreed hold saveProgress's copies of type0Kills, type2Kills, type1Kills, type3Kills, itemsCollected
     * and captivesFreed, in that order.
     */
    public static short savedType2Kills;
    public static short savedType1Kills;
    public static short savedType3Kills;
    public static short savedItemsCollected;
    public static short savedCaptivesFreed;
    /**
     * Flat points added unchanged by the tally step that uses text 377.
     */
    public static short fullHealthBonus;
    /**
     * Result-screen step: -1 lists table rows, 0 to 15 are tally steps, and values of 20 or more
     * skip the step machine and only redraw the buffer and soft keys.
     */
    public static short tallyStep;
    /**
     * Current x of the sliding label; lowered by 20 each call until it reaches its resting x.
     */
    public static int hudOffset;
    /**
     * Baseline y for the next tally line; each landed line moves it down 15 pixels.
     */
    public static int footerY;
    /**
     * Vertical shift applied to the tally block; set to 26 once any levelTable row is listed.
     */
    public static int hudTimer;
    /**
     * When set, a finished step advances tallyStep and runs straight into the next step within the
     * same call.
     */
    public static boolean isDone = false;
    /**
     * Starting x that hudOffset is reset to before each slide; setting it to 5 makes every later
     * slide land on its first call.
     */
    public static int hudTargetOffset;

    /**
     * Reused as a slot counter over sprite slots 7 to 11 while cases 8 and 9 repeat.
     */
    public static int comboCount;

    public static int cursorX;
    public static int cursorY;
    /**
     * Read or written only by Actor (no Game piece has them): the idle lock, the transition flag,
     * the minigame tick count, the scene lock, the sound gate, the pending hero mode, the grip
     * limits and the hero action timer.
     */
    public static boolean idleLocked;
    public static boolean inTransition;
    public static int minigameTicks;
    public static boolean sceneLocked;
    public static int soundTimer;
    public static int pendingMode;
    public static int limitLeft;
    public static int limitRight;
    public static int limitY;
    public static int timerState;
    public static int timerLimit;

    public static int targetY;

    public static boolean fullRedraw = false;

    public static int selectedIndex;

    public static int stateTimer;

    public static int scrollX;

    public static int scrollY;

    public static int messageId;

    public static int messageHeight;

    public static boolean compactLayout;

    public static int leftSoftKeyWidth;

    public static int pauseIconX;

    public static boolean touchActive;

    public static boolean dragActive;

    public static long touchTime;

    public static boolean doubleTap;

    public static int lastItemY;

    public static int targetIndex;

    public static byte[] messageText;

    public static int messageIcon;

    public static int messageOffset;

    public static int messageSpeed;

    static {
        // Tables built here but not kept
        int[] menuCodes = {6, 50, 51, 52, 58, 59};
        int[] offsetsX = {0, -7680, 7680, 0, -7680, 7680, -20480, -15360, -15360, 20480, 15360, 15360};
        int[] offsetsY = {-27136, -20480, -20480, 27136, 20480, 20480, 0, -10240, 10240, 0, -10240, 10240};
        int[] speedsA = {262144, 2, 8, 512, 128, 262144};
        int[] speedsB = {262144, 2, 8, 512, 128, 262144};
    }

    /**
     * instance is assigned and the canvas made current before the loop thread starts, so the
     * thread never runs with instance unset.
     */
    public Game() {
        scrollOffset = detectPhoneModel();
        setFullScreenMode(true);
        instance = this;
        Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Runs when the canvas becomes visible, and also directly from run() after a stall. It clears
     * paused, sets every dirty bit, resets input and restores a few state-specific values.
     */
    public final void showNotify() {
        paused2 = true;
        try {
            Thread.sleep(10L);
        } catch (Exception ex) {
        }
        paused = false;
        dirtyFlags = -1;
        resetInput(5);
        // On return in state 5, the cursor is moved to 1.
        if (getState() == 5) {
            menuSelection = 1;
        }
        // Needs loaded data plus one of two cases. One is the intro menu with animFrame2 at 0,
        // which always holds after a pause because pauseGame zeroes animFrame2. The other is state
        // 1 with focusIndex at -2.
        if (dataLoaded && ((getState() == 2 && activeMenu == introSequence && animFrame2 == 0) || (getState() == 1 && focusIndex == -2))) {
            frameStartTime = animTick;
        }
    }

    /**
     * Runs when the platform hides the canvas, and from run() for gaps over 3000 ms. All pause
     * work is in pauseGame.
     */
    public final void hideNotify() {
        try {
            Thread.sleep(10L);
        } catch (Exception ex) {
        }
        pauseGame();
    }

    /**
     * The same call the constructor uses to put this canvas on screen.
     */
    public final void refreshDisplay() {
        Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
    }

    /**
     * Shared pause path. It marks the game paused, sets all dirty bits, silences sound, resets
     * input, then applies per-state adjustments.
     */
    private static void pauseGame() {
        paused = true;
        dirtyFlags = -1;
        if (!dataLoaded) {
            dataLoaded = isSoundStarted();
        }
        stopAllSounds();
        resetInput(3);
        // Zeroing this lets showNotify's intro-menu check pass on the next show.
        animFrame2 = 0;
        int state;
        // The local state hides the static field of that name in this method. States 2 and 6 need
        // nothing more. In state 4 the cursor moves to 2 only if isReadyToPlay(), and other states
        // do nothing further.
        switch (state = getState()) {
            case 2:
            case 6: {
                break;
            }
            case 4: {
                if (isReadyToPlay()) {
                    pauseMenuDelay = 2;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Always stops sounds. It calls syncRecords(true) only when both loadPending and audioReady
     * are true; if either is false, that call is skipped.
     */
    public static void resumeGame() {
        stopAllSounds();
        if (loadPending && audioReady) {
            syncRecords(true);
        }
    }

    /**
     * 主游戏循环，由 Thread.start() 在构造函数中启动。
     */
    public final void run() {
        // setState(0) and SpriteSheet.initialize() run once, before the first pass.
        setState(0);
        SpriteSheet.initialize();
        while (!quitRequested) {
            // frameDelta is the wall-clock gap since the previous pass. lastTickTime is updated at
            // once, so the next pass measures from this moment.
            elapsedTime = System.currentTimeMillis();
            frameDelta = (int)(elapsedTime - lastTickTime);
            lastTickTime = elapsedTime;
            try {
                // A fixed 10 ms yield every pass, including passes later skipped while paused, so
                // the paused loop does not spin at full speed.
                Thread.sleep(10L);
            } catch (Exception e) {}

            // A gap over 3000 ms runs a hide followed by a show: pauseGame's work first, then
            // showNotify's resume steps.
            if (frameDelta > 3000) {
                hideNotify();
                showNotify();
            }

            // Clamp dt to prevent physics glitch on lag spike
            if (frameDelta > 1500) {
                // Example: a 4000 ms gap first triggers the notify cycle above, then is cut to 60.
                // A 2000 ms gap is only cut to 60, and 1500 ms or less is kept.
                frameDelta = 60;
            }

            // While paused and not running, the pass ends here, with no tick, no render and no
            // frame wait.
            if (paused && !isRunning) continue;

            // With isRunning true, input and state updates are skipped but the frame is still
            // drawn below.
            if (!isRunning) {
                updateKeys();
                drawing = false;
                updateFrame();
            }

            // 渲染
            drawing = true;
            // Rendering always completes into backGraphics before repaint() is requested.
            render(backGraphics);
            repaint();

            // Some modes run without the frame-rate limit
            boolean useSlowTick = true;
            // Modes that skip the limit: 21 always, 0 unless the static state is 1, and 1 unless
            // focusIndex is -2.
            if (currentMode == 21 || (currentMode == 0 && state != 1) || (currentMode == 1 && focusIndex != -2)) {
                useSlowTick = false;
            }

            if (useSlowTick) {
                try {
                    long startMs = System.currentTimeMillis();
                    // Sleeps in 10 ms steps until 62 ms have passed since this pass began, so at
                    // most about 16 passes run per second. Example: if the pass began at 1000 and
                    // work ended at 1030, it sleeps until the clock reads at least 1062. The
                    // startMs >= elapsedTime test ends the wait if the clock moves backwards.
                    while (startMs - elapsedTime < 62L && startMs >= elapsedTime) {
                        Thread.sleep(10L);
                        startMs = System.currentTimeMillis();
                    }
                } catch (Exception e) {}
            }

            // Play-time accumulator, excluding time spent outside mode 4
            if (currentMode == 4 && (currentMode != 4 || isReadyToPlay())) {
                // The clock advances only in mode 4 while isReadyToPlay() is true; any other pass
                // sets idleFlag. On first use the base is set 1 ms in the past, so elapsedMillis
                // comes out nonzero and this branch does not repeat. Example: now 5000 gives base
                // 4999 and elapsedMillis 1.
                if (elapsedMillis == 0) {
                    playClockBase = System.currentTimeMillis() - 1L;
                }
                // After a break the base moves forward by the time since idleStart. Example: base
                // 1000, idleStart 9000, resume at 12000. The base becomes 4000, so elapsedMillis
                // stays at 8000 rather than jumping to 11000.
                if (idleFlag) {
                    if (elapsedMillis != 0) {
                        playClockBase += System.currentTimeMillis() - idleStart;
                    }
                    idleFlag = false;
                }
                idleStart = System.currentTimeMillis();
                // The int cast holds about 24.8 days of play time before wrapping.
                elapsedMillis = (int)(System.currentTimeMillis() - playClockBase);
            } else {
                idleFlag = true;
            }

            // Track a five-key secret sequence; the constant holds one key bit index per byte
            if (frameCounter2 < 5) {
                // Progress changes only on passes where some key bit is set, so passes with no
                // input leave it as is. Once it reaches 5 it is no longer checked or reset here.
                if (inputMask != 0) {
                    // (5 - frameCounter2 - 1 << 3) parses as (4 - frameCounter2) * 8, because
                    // subtraction binds tighter than shift. Step 0 reads the fifth-lowest byte of
                    // the constant and step 4 reads the lowest, and each byte becomes a single-bit
                    // mask.
                    int keyNum = 1 << (int)((77326780163L >> (5 - frameCounter2 - 1 << 3)) & 0xFF);
                    // A mask without the expected bit, such as a different key, restarts the
                    // sequence at 0. Extra bits alongside the expected one still count as a match.
                    if ((inputMask & keyNum) != 0) {
                        frameCounter2++;
                    } else {
                        frameCounter2 = 0;
                    }
                }
            }

            releaseBackKey();
        }

        // Reached only after quitRequested is set; the loop thread itself calls the MIDlet's
        // destroyApp(true).
        GloftCHUK.getInstance().destroyApp(true);
    }

/*
 * A MIDP canvas whose static fields hold all menu, dialog and loading state, shared by every
 * method. Each tick, handleNavigation or handleMenuInput reads inputMask, moves menuSelection over
 * the code array in activeMenu and passes the chosen code to handleAction. handleAction switches
 * screens through pushMenuState, popMenuState and setState, or through startTransition, which opens a
 * two-choice confirmation drawn by paintDialog. loadStage runs one loading step per call, keyed on
 * state, and paintLoadingScreen shows its progress. loadResource and readResourceHeader read a
 * packed resource file into slot 0 of imageBytes and imageOffsets.
 */

    /**
     * Drives a code-list menu. It handles the top-left hit area, cursor movement with skipping and
     * wrap-around, and then at most one of three select inputs.
     */
    private static void handleNavigation() {
        // A touch in the 15 by 15 area at the top-left corner sets every counter to 1, totalScore
        // to 100000 and audioChannel to 0, reloads the current list, forces a redraw and skips all
        // other input for this tick.
        if (inputEnabled && isPointerInArea(0, 0, 15, 15)) {
            animFrame = 20;
            cameraOffset = 15;
            totalScore = 100000;
            for (int i = 0; i < levelTable.length; i++) counters[i] = 1;
            audioChannel = 0;
            setMenu(activeMenu, menuSelection);
            dirtyFlags = -1;
            cursorState = -1;
            animFrame = 20;
            return;
        }

        // Counts 20 down to 1 and then wraps back to 20.
        if (--animFrame <= 0) animFrame = 20;

        if (menuHeight > 0) {
            // The loop moves up and skips any entry carrying a bit of 655360, wrapping from index
            // 1 to length-3. For the 11-entry introSequence that range is 1 to 8. The list must
            // hold at least one entry without those bits, or the loop never ends.
            if ((inputMask & 1028) != 0) {
                playSound(13);
                dirtyFlags = -1;
                do {
                    messageTimer = 250;
                    menuSelection--;
                    if (menuSelection <= 0) menuSelection = activeMenu.length - 3;
                } while ((activeMenu[menuSelection] & 655360) != 0);
                updateMenuScroll();
            } else if ((inputMask & 2304) != 0) {
                playSound(13);
                dirtyFlags = -1;
                do {
                    messageTimer = 250;
                    if (++menuSelection > activeMenu.length - 3) menuSelection = 1;
                } while ((activeMenu[menuSelection] & 655360) != 0);
                updateMenuScroll();
            }
        }

        // Code 66 means no action for both the boxX and boxY inputs. The third input
        // fires the highlighted entry only when bit 65536 is clear and the cursor is enabled.
        if ((inputMask & 4227072) != 0) {
            dirtyFlags = -1;
            if (boxX != 66) handleAction(boxX);
        } else if ((inputMask & 8454144) != 0) {
            dirtyFlags = -1;
            if (boxY != 66) {
                playSound(3);
                handleAction(boxY);
            }
        } else if ((inputMask & 16416) != 0) {
            dirtyFlags = -1;
            if ((activeMenu[menuSelection] & 65536) == 0 && menuHeight > 0) {
                handleAction(activeMenu[menuSelection]);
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
        // jumpToLevel(selectedPageValue).
        if (id >= 84 && id <= 96) {
            selectedPageValue = levelIds[id - 84];
            if (audioChannel == -1) {
                jumpToLevel(levelIds[id - 84]);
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
                    pushMenuState();
                    setMenu(altCodes, difficulty + 1);
                    messageTimer = 250;
                    nextState = 14;
                } else {
                    startTransition(29, 31, 30);
                    return;
                }
                break;
            case 2:
                pushMenuState();
                // Continues from the level stored in audioChannel with a fresh combo, then enters
                // state 10 on top of the pushed state.
                currentLevel = audioChannel;
                gameActive = true;
                gamePaused = false;
                resetLevelState();
                pendingAction = -1;
                setState(10);
                dirtyFlags = -1;
                cursorState = -1;
                return;
            case 3:
                hasStarted = true;
                openSubMenu(cursorCodes);
                return;
            case 4:
                hasStarted = true;
                openInfoPages(1, 0, 4);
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
                openInfoPages(0, levelRowOffsets.length, 20);
                return;
            case 22:
                difficulty = 0;
                newGame();
                return;
            case 23:
                difficulty = 1;
                newGame();
                return;
            case 24:
                difficulty = 2;
                newGame();
                return;
            case 26:
                // Clears spriteData, counters and totalScore, sets cameraOffset to 1 and
                // audioChannel to -1, saves, pops one state and then calls showHint(28,
                // true).
                cameraOffset = 1;
                audioChannel = -1;
                for (int i = 0; i < spriteData.length; i++) spriteData[i] = 0;
                totalScore = 0;
                for (int i = 0; i < counters.length; i++) counters[i] = 0;
                syncRecords(true);
                resetInput(10);
                popMenuState();
                showHint(28, true);
                return;
            case 27:
            case 38:
            case 58:
                // Shared way back: the cursorCodes menu saves its settings first, then one state
                // is popped and a full redraw is forced.
                if (activeMenu == cursorCodes) syncRecords(true);
                resetInput(2);
                popMenuState();
                dirtyFlags = -1;
                cursorState = -1;
                return;
            case 30:
                // Performs the same reset as case 26, but then opens the altCodes list at
                // difficulty + 1 and moves to state 14 instead of popping.
                cameraOffset = 1;
                audioChannel = -1;
                for (int i = 0; i < spriteData.length; i++) spriteData[i] = 0;
                totalScore = 0;
                for (int i = 0; i < counters.length; i++) counters[i] = 0;
                syncRecords(true);
                setMenu(altCodes, difficulty + 1);
                messageTimer = 250;
                nextState = 14;
                break;
            case 31:
            case 34:
            case 41:
            case 48:
                popMenuState();
                dirtyFlags = -1;
                cursorState = -1;
                resetInput(0);
                return;
            case 33:
                jumpToLevel(selectedPageValue);
                resetStats();
                return;
            case 35:
                resetInput(0);
                popMenuState();
                dirtyFlags = -1;
                cursorState = -1;
                return;
            case 37:
                quitRequested = true;
                return;
            case 40:
                // Pops until frameTicks is negative, so popMenuState must lower frameTicks or this
                // loop never ends.
                clearActors();
                while (frameTicks >= 0) popMenuState();
                return;
            case 43:
                isMenuOpen = true;
                syncRecords(true);
                clearMenuStack();
                nextState = 1;
                break;
            case 44:
                isMenuOpen = false;
                syncRecords(true);
                clearMenuStack();
                nextState = 1;
                break;
            case 45:
                startTransition(46, 48, 47);
                return;
            case 47:
                popMenuState();
                popMenuState();
                attempts++;
                gameActive = true;
                gamePaused = false;
                Actor.deaths = Actor.defaultDamage;
                resetLevelState();
                pendingAction = -1;
                setState(10);
                state = 0;
                dirtyFlags = -1;
                cursorState = -1;
                return;
            case 59:
                // Re-dispatches the highlighted entry, so code 59 acts like pressing select on the
                // current row.
                if (menuHeight > 0) handleAction(activeMenu[menuSelection]);
                return;
            case 64:
                currentLevel = audioChannel;
                // An audioChannel of -1 starts play from level 5.
                if (currentLevel == -1) currentLevel = 5;
                resetLevelState();
                openedFromMenu = true;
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
                openSubMenu(keyCodesB);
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
                popMenuState();
                animPhase = 0;
                dialogOpen = false;
                return;
            case 394:
                popMenuState();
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
        sprites[41].setPalette(0);
        sprites[41].drawFrame(backGraphics, 0, 120, 160, 0);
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

    private static void updatePauseMenu() {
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

        if (menuChanged) {
            g2.setClip(0, 0, 240, 320);
            if ((dirtyFlags & 64) != 0) {
                dirtyFlags &= -65;

                drawMap(g2);
                drawEffects(g2);
                drawActors(g2);
                refreshWeather();
                drawBullets(g2);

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
                drawBanner(g2, panelY - 22, 21, -3004672, -181746, 16777215);
                drawBanner(g2, panelY, panelH, -847151431, -843467302, 16777215);
                font.setPalette(0);
                font.drawString(disassemble(60), 120, panelY - 11, 3);
                drawMenuItems(g2);
                drawMenuSoftKeys(g2);
            }
            drawMenuSoftKeys(g2);
        } else {
            // The banner and list are repainted only when cursorState is nonzero or state is 0,
            // while the bottom bar and text 81 at y 308 are repainted every frame.
            if (cursorState != 0 || state == 0) {
                Graphics g4 = backGraphics;
                drawTitleBanner();
                drawMenuItems(g4);
                cursorState = 0;
            }

            Graphics g3 = backGraphics;
            drawMenuSoftKeys(g3);

            font.setPalette(0);
            font.drawString(g3, disassemble(81), 120, 308, 17);

            g2.drawImage(backBuffer, 0, 0, 20);
        }

        g2.setClip(0, 0, 240, 320);
        drawMenuSelection(g2);
        paintPanel(g2);
    }

    /**
     * Draws the up and down buttons above and below the list, but only when menuTop is at least
     * menuScroll. Frame 1 highlights a button when hasKeyItem is set and the point falls in its hit box.
     * The lower button's y adds menuScroll * frameCount, the height of the visible rows. The intro menu
     * uses frame 21 with 60 by 20 boxes; other menus use frame 20 with a 50 by 13 upper box.
     */
    private static void paintPanel(Graphics g) {
        if (menuTop < menuScroll) return;

        if (activeMenu == introSequence) {
            sprites[8].setPalette(hasKeyItem && isPointerInArea(90, fadeTimer - 28 - 4, 60, 20) ? 1 : 0);
            sprites[8].drawFrame(g, 21, 120, fadeTimer - 28 - 4, 2);
            sprites[8].setPalette(0);

            sprites[8].setPalette(hasKeyItem && isPointerInArea(90, 28 + fadeTimer + menuScroll * frameCount - 32, 60, 20) ? 1 : 0);
            sprites[8].drawFrame(g, 21, 120, 28 + fadeTimer + menuScroll * frameCount - 18 + 4, 0);
        } else {
            sprites[8].setPalette(hasKeyItem && isPointerInArea(95, fadeTimer - 25, 50, 13) ? 1 : 0);
            sprites[8].drawFrame(g, 20, 120, fadeTimer - 25, 2);
            sprites[8].setPalette(0);

            sprites[8].setPalette(hasKeyItem && isPointerInArea(95, fadeTimer + menuScroll * frameCount - 11 + 13, 50, 20) ? 1 : 0);
            sprites[8].drawFrame(g, 20, 120, fadeTimer + menuScroll * frameCount + 13, 0);
        }
        sprites[8].setPalette(0);
    }

    /**
     * Stores the message id and the two answer ids, pushes the current state and enters state 5.
     * For example, case 5 passes (36, 38, 37): text 36 is shown, the first answer 37 sets
     * quitRequested, and the second answer 38 pops back.
     */
    private static void startTransition(int mainId, int secondId, int defaultId) {
        boxHeight = defaultId;
        boxColor = secondId;
        boxWidth = mainId;
        pushMenuState();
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
            SpriteSheet.prepareGraphics(g);

            g.setClip(0, 0, 240, 320);
            int fontSideHalf = font.lineHeight();

            fillTranslucent(g, 1, 100, 238, 110, -843467302);

            byte[] dialogText = disassemble(boxWidth);
            font.setPalette(0);
            font.lineSpacing = 1;

            short[] lines = font.wrapText(dialogText, 240);
            int contentHeight = (lines[0] + 2) * (font.lineSpacing + fontSideHalf);
            int dialogHeight = contentHeight;
            int boxY = 100 - (dialogHeight >> 1);
            int boxBottom = 100 + (dialogHeight >> 1);

            fillTranslucent(g, 1, boxY, 238, dialogHeight, -181746);

            g.setColor(-1);
            g.drawLine(1, boxY, 238, boxY);
            g.drawLine(1, boxBottom, 238, boxBottom);

            font.drawText(dialogText, lines, 240 >> 1, 100, 0, -1, 3);

            sprites[8].drawFrame(19, 240 >> 1, 145, 0);
            sprites[8].drawFrame(19, 240 >> 1, 185, 0);

            if (menuSelection == 0) {
                font.setPalette(1);
                font.drawString(disassemble(boxHeight), 240 >> 1, 145, 3);
                font.setPalette(0);
                font.drawString(disassemble(boxColor), 240 >> 1, 185, 3);
            } else if (menuSelection == 1) {
                font.setPalette(0);
                font.drawString(disassemble(boxHeight), 240 >> 1, 145, 3);
                font.setPalette(1);
                font.drawString(disassemble(boxColor), 240 >> 1, 185, 3);
            }
        } else {
            SpriteSheet.prepareGraphics(g);
            g.setClip(0, 0, 240, 320);

            int fontSideHalf = font.lineHeight();
            int dialogWidth = 240;

            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            byte[] dialogText = disassemble(boxWidth);
            font.setPalette(0);
            font.lineSpacing = 1;

            short[] lines = font.wrapText(dialogText, dialogWidth);
            int contentHeight = (lines[0] + 3) * (font.lineSpacing + fontSideHalf);
            int dialogHeight = contentHeight;
            int boxY = 80 - (dialogHeight >> 1);
            int boxBottom = 80 + (dialogHeight >> 1);

            fillTranslucent(g, 0, boxY, dialogWidth, dialogHeight, -181746);

            g.setColor(-1);
            g.drawLine(0, boxY, dialogWidth, boxY);
            g.drawLine(0, boxBottom, dialogWidth, boxBottom);

            font.drawText(dialogText, lines, 240 >> 1, 81, 0, -1, 3);

            sprites[8].drawFrame(19, 240 >> 1, 170, 0);
            sprites[8].drawFrame(19, 240 >> 1, 210, 0);

            if (menuSelection == 0) {
                font.setPalette(1);
                font.drawString(disassemble(boxHeight), 240 >> 1, 170, 3);
                font.setPalette(0);
                font.drawString(disassemble(boxColor), 240 >> 1, 210, 3);
            } else if (menuSelection == 1) {
                font.setPalette(0);
                font.drawString(disassemble(boxHeight), 240 >> 1, 170, 3);
                font.setPalette(1);
                font.drawString(disassemble(boxColor), 240 >> 1, 210, 3);
            }
        }

        drawSoftKeys(graphics, 66, 59);
        dirtyFlags = 0;
    }

    /**
     * Toggles menuSelection between 0 and 1. Either the second or the third select input fires
     * boxHeight for index 0 and boxColor for index 1.
     */
    private static void handleMenuInput() {
        if ((inputMask & 2304) != 0) {
            playSound(13);
            menuSelection++;
            if (menuSelection > 1) menuSelection = 0;
            dirtyFlags = -1;
            cursorState = -1;
        } else if ((inputMask & 1028) != 0) {
            playSound(13);
            menuSelection--;
            if (menuSelection < 0) menuSelection = 1;
            dirtyFlags = -1;
            cursorState = -1;
        } else if ((inputMask & 8454144) != 0 || (inputMask & 16416) != 0) {
            playSound(3);
            handleAction(menuSelection == 0 ? boxHeight : boxColor);
        }
    }

    /**
     * Each call performs one loading step chosen by the current state, which spreads the work over
     * frames. focusIndex goes from 0 in case 4 to 4 in case 8 for the progress bar. The default
     * case waits until at least 3 seconds have passed since loadStartTime, or until the clock has
     * gone backwards. It then loads the last resource, builds the shared byte map and moves to
     * state 101.
     */
    private static void loadStage() {
        switch (state) {
            case 0:
                SpriteSheet.clearCache();
                loadPack("/q", true);
                cursorSprite = new SpriteSheet();
                cursorSprite.load(readPackEntry(0), 0);
                cursorSprite.createImage(0, 0, -1, -1);
                closePack();
                break;

            case 1:
                try {
                    splashImage = Image.createImage("/g");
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
                    backImageGraphics = backImage.getGraphics();
                } catch (Exception ignored) {
                }
                break;

            case 3:
                // Paints splashImage centred on white into the back buffer and drops the reference so
                // it can be collected. loadStartTime marks the start of the minimum 3-second wait
                // in the default case.
                backGraphics.setColor(16777215);
                backGraphics.fillRect(0, 0, 240, 320);
                backGraphics.drawImage(splashImage, 240 >> 1, 320 >> 1, 3);
                splashImage = null;
                System.gc();
                loadStartTime = System.currentTimeMillis();
                break;

            case 4:
                sprites = new SpriteSheet[46];
                Actor.sprites = sprites;
                focusIndex = 0;
                accessRecordStore(false);
                break;

            case 5:
                focusIndex++;
                loadPack("/d12", false);
                closePack();
                loadPack("/d4", false);
                // Fills sprites 7 to 11 from entries 0 to 4 of the current pack, keeping any sheet
                // that is already present.
                for (int i = 0; i < 5; i++) {
                    if (sprites[7 + i] == null) {
                        sprites[7 + i] = new SpriteSheet();
                        sprites[7 + i].load(readPackEntry(i), 0);
                    }
                }
                closePack();
                break;

            case 6:
                focusIndex++;
                loadPack("/d1", true);
                // Slots 39 and 40 are also published as font and overlay, which later drawing
                // calls use directly.
                sprites[39] = new SpriteSheet();
                font = sprites[39];
                font.load(readPackEntry(0), 0);

                sprites[40] = new SpriteSheet();
                focusObject = sprites[40];
                focusObject.load(readPackEntry(1), 0);
                break;

            case 7:
                focusIndex++;
                actorX = new short[181];
                int pos = 0;

                byte[] raw = readPackEntry(5);

                for (int i = 0; i < 181; i++) {
                    // Reads little-endian pairs, so bytes 0x34 then 0x12 give 0x1234. The cast to
                    // short makes values above 32767 negative, and entry 5 must hold at least 362
                    // bytes.
                    actorX[i] = (short) ((raw[pos++] & 255) + ((raw[pos++] & 255) << 8));
                }
                closePack();
                loadPack("/d2", true);
                break;

            case 8:
                focusIndex++;
                sprites[41] = new SpriteSheet();
                sprites[41].load(readPackEntry(0), 0);
                if (isIndexAllowed(41)) {
                    sprites[41].createImage(0, 0, -1, -1);
                }
                closePack();
                break;

            default:
                long currentTimeMillis;
                if ((currentTimeMillis = System.currentTimeMillis()) < loadStartTime || currentTimeMillis - loadStartTime > 3000L) {
                    focusIndex = -1;
                    loadResource("/s");
                    closePack();
                    // font and overlay share one array, so changing one map changes both.
                    font.byteMap = buildByteMap();
                    focusObject.byteMap = font.byteMap;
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
        final byte[] source = disassemble(441);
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
        closePack();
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
            Game.spareCounter += 1;
        }
        return read;
    }

    /**
     * Repeats read until the requested length has been filled, then adds the requested length to
     * spareCounter rather than a count of what arrived.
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
        Game.spareCounter += i;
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
            if (splashImage == null) {
                return;
            }
            g2.drawImage(splashImage, 240 >> 1, 320 >> 1, 3);
        } else {
            drawProgressBar(backGraphics, 300, focusIndex, 4);
            g2.drawImage(backBuffer, 0, 0, 20);
        }
    }

/*
 * Runs a mobile game's startup sequence and manages the per-level items parsed from a packed byte
 * table, all through static state drawn on a 240x320 canvas. advanceState does one loading step
 * per call, chosen by state. Cases 8, 9 and 12 step state back by one so they are revisited, and
 * comboCount carries the loop position between calls. loadLevelData turns the level table into
 * parallel arrays indexed by a global item number. startLevel, setLevelItemsActive and exitLevel
 * work on one level's slice of those arrays through loadItem and unloadItem, while
 * processPendingEvent waits for the condition of the current event actor before spawning actors
 * and ending the event.
 */

    // Runs one step of the loading sequence selected by state
    private static void advanceState()
    {
        focusIndex++;
        switch(state)
        {
        // First step: clears the sprite sheets and blanks the whole back buffer to black.
        case 0:
            SpriteSheet.clearCache();
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 240, 320);
            break;

        case 1:
            // Reads the MIDlet-Version application property; getAppProperty returns null when the
            // descriptor has no such entry.
            versionString = ((MIDlet)GloftCHUK.getInstance()).getAppProperty(midletVersionKey);
            break;

        case 2:
            break;

        case 3:
            loadSounds();
            // The focus sheet is built before parts 0 and 4 are configured.
            focusObject.finishLoading();
            focusObject.createImage(0, 0, -1, -1);
            focusObject.createImage(4, 0, -1, -1);
            break;

        case 4:
            break;

        case 5:
        case 6:
            break;

        case 7:
            closePack();
            // comboCount starts at 7 so the next step fills sprite slots 7 to 11.
            loadPack("/d4", true);
            comboCount = 7;
            break;

        case 8:
            // Each pass loads resource comboCount - 7 into slot comboCount, so resources 0 to 4
            // fill slots 7 to 11. Stepping state back makes the next call run this case again.
            // After slot 11 the resources are reset and comboCount is rewound to 7 for case 9.
            if(comboCount < 12)
            {
                sprites[comboCount] = new SpriteSheet();
                sprites[comboCount].load(readPackEntry(comboCount - 7), 0);
                comboCount++;
                state--;
            } else
            {
                closePack();
                comboCount = 7;
            }
            break;

        case 9:
            // These actors, and helper below, are created again on every repeat of this case, so
            // only the instances from the last pass remain.
            Actor.cursorActor = new Actor((byte)1, new int[] {
                5
            }, 8, 0, 0, -1);
            Actor.companion = new Actor((byte)1, new int[] {
                0
            }, 9, 0, 0, -1);
            if(comboCount < 12)
            {
                SpriteSheet spritesheet;
                // Configures every part of each loaded, allowed sheet in slots 7 to 11 and flushes
                // it, one slot per call.
                if((spritesheet = sprites[comboCount]) != null && isIndexAllowed(comboCount))
                {
                    for(int i = 0; i < spritesheet.imageCount; i++)
                        spritesheet.createImage(i, 0, -1, -1);

                    spritesheet.finishLoading();
                }
                comboCount++;
                state--;
            }
            helper = new Actor((byte)1, new int[] {
                0
            }, 10, 0, 0, -1);
            break;

        case 10:
            if(isIndexAllowed(8))
                sprites[8].createImage(0, 0, 0, -1);
            // The new camera actor also becomes Actor.player, and the splash frame of sheet 41 is
            // drawn at the screen centre (120, 160).
            followActor = new Actor();
            Actor.player = followActor;
            sprites[41].setPalette(0);
            sprites[41].drawFrame(backGraphics, 1, 120, 160, 0);
            // A value of -3 makes drawProgressBar return early and skips the label, because the
            // next call's increment leaves focusIndex still negative.
            focusIndex = -3;
            break;

        case 11:
            focusIndex = -3;
            playSound(22);
            break;

        case 12:
            focusIndex = -2;
            // Holds on this step, showing the prompt set by focusIndex -2, until some input makes
            // inputMask nonzero.
            if(inputMask == 0)
                state--;
            break;

        case 13:
        case 14:
        case 15:
            focusIndex = -3;
            sprites[41].setPalette(0);
            sprites[41].drawFrame(backGraphics, 0, 120, 160, 0);
            break;

        case 16:
            focusIndex = -3;
            hasStarted = true;
            // Marks the game as started and queues introSequence before leaving the loading
            // states.
            setMenu(introSequence, 1);
            setState(2);
            break;

        default:
            break;
        }
    }

    private static void drawProgressBar(Graphics g, int pY, int progress, int max)
    {
        // progress is clamped to max, and a negative value draws nothing at all. This is how
        // focusIndex -3 and -2 hide the bar.
        if(progress > max)
            progress = max;
        if(progress < 0)
            return;
        g.setColor(0xff000000);
        g.fillRect(39, pY - 1, 162, 6);
        g.setColor(0xffd22700);
        g.drawRect(38, pY - 2, 163, 7);
        int width;
        // Bar width scales to 160 pixels. For example, focusIndex 7 with max 21 gives 160 * 7 / 21
        // = 53 pixels.
        if((width = 160 * progress / max) > 160)
            width = 160;
        g.setColor(0xffffffff);
        g.fillRect(40, pY, width, 4);
    }

    private static void drawScene(Graphics g)
    {
        // A negative state skips all loading-screen drawing.
        if(state < 0)
            return;
        g.fillRect(0, 0, 240, 320);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer covers the screen from its
        // top-left corner.
        g.drawImage(backBuffer, 0, 0, 20);
        drawProgressBar(g, 300, focusIndex, 21);
        // -2 is set only by loading step 12, the wait for input. The prompt shows for 5 of every
        // 10 animTick values, and text 81 is drawn near the bottom edge.
        if(focusIndex == -2)
        {
            // Blinking prompt
            if(animTick % 10 < 5)
            {
                font.setPalette(0);
                drawText(font, g, 75, 120, 160, 3);
            }

            font.setPalette(0);
            font.drawString(g, disassemble(81), 120, 308, 17);
            return;
        }
        // The loading label appears only while the progress counter is non-negative.
        if(focusIndex >= 0)
        {
            font.setPalette(0);
            drawText(font, g, 365, 120, 290, 3);
        }
    }

    private static void drawBackground(Graphics g)
    {
        g.drawImage(backBuffer, 0, 0, 20);
    }

    private static void closeMenu()
    {
        // Starts a transition with three sheet or frame arguments, then clears the menu flag.
        startTransition(42, 44, 43);
        isMenuOpen = false;
    }

    private static boolean isIndexAllowed(int index)
    {
        // Returns false for every index listed in emptyBytes. With an empty list the result is
        // always true.
        if(defaultCooldown < 0)
            return false;

        for(int i = 0; i < defaultCooldown; i++)
            if(index == emptyBytes[i])
                return false;

        return true;
    }

    public static void processPendingEvent()
    {
        // Does nothing without an event. Each branch returns early while its condition is unmet,
        // so activeEntity stays set and the check repeats on the next call.
        if(activeEntity != null)
        {
            long delay;
            // Type 0 waits until the event actor no longer overlaps an active kind 102 region, no
            // blocking object remains and no kind 6 bullet actor has nonzero stats[0].
            if(activeEntity.stats[2] == 0)
            {
                for(int i = 0; i < effectCount; i++)
                {
                    Actor actor;
                    if((actor = effects[i]) != null && actor.kind == 102 && (actor.flags & 0x1000) != 0 && Actor.rectsOverlap(activeEntity.getBounds(), actor.getBounds()))
                        return;
                }

                if(hasBlockingActor())
                    return;
                for(int i = 0; i < bulletActors.length; i++)
                {
                    Actor actor;
                    if((actor = bulletActors[i]) != null && actor.kind == 6 && actor.stats[0] != 0)
                        return;
                }

                spawnEventActors();
                int levelId = activeEntity.stats[5];
                activeEntity = null;
                // A level id other than -1 switches level instead of setting the delay and helper
                // sub-state below.
                if(levelId != -1)
                {
                    loadLevelById(levelId);
                    return;
                }
                delay = 3000L;
            } else
            if(activeEntity.stats[2] == 1)
            {
                // Types 1, 2, 3, 5 and 6 all fire once cameraX reaches stats[3]; type 1 finishes
                // through clearEvent.
                if(cameraX >= activeEntity.stats[3])
                {
                    spawnEventActors();
                    clearEvent();
                }
                return;
            } else
            if(activeEntity.stats[2] == 2)
            {
                if(cameraX >= activeEntity.stats[3])
                {
                    activeDialog = null;
                    delayMs = 3000L;
                    helper.setAnimation(36);
                    spawnEventActors();
                    activeEntity = null;
                }
                return;
            } else
            if(activeEntity.stats[2] == 3 || activeEntity.stats[2] == 6)
            {
                if(cameraX >= activeEntity.stats[3])
                {
                    // Type 6 retires kind 26 barrel actors and type 3 retires kind 16 enemy actors
                    // by setting kind to 0. Kind 0 is what this code tests for an absent actor.
                    if(activeEntity != null && activeEntity.stats[2] == 6)
                    {
                        for(int i = 0; i < barrelActors.length; i++)
                        {
                            Actor actor;
                            if((actor = barrelActors[i]) != null && actor.kind == 26)
                                actor.kind = 0;
                        }

                    } else
                    {
                        for(int i = 0; i < enemyActors.length; i++)
                        {
                            Actor actor;
                            if((actor = enemyActors[i]) != null && actor.kind == 16)
                                actor.kind = 0;
                        }

                    }
                    spawnEventActors();
                    activeEntity = null;
                    delayMs = 3000L;
                    helper.setAnimation(36);
                    activeDialog = null;
                    spawnActor.setAction(0);
                }
                return;
            } else
            if(activeEntity.stats[2] == 5)
            {
                if(cameraX >= activeEntity.stats[3])
                {
                    spawnEventActors();
                    activeEntity = null;
                    delayMs = 3000L;
                    helper.setAnimation(36);
                    activeDialog = null;
                    spawnActor.setAction(0);
                    for(int i = 0; i < coinActors.length; i++)
                    {
                        Actor actor;
                        if((actor = coinActors[i]) != null && actor.kind == 23)
                            actor.kind = 0;
                    }

                }
                return;
            } else
            if(activeEntity.stats[2] == 4)
            {
                // Type 4 completes only when Actor.mode is 30.
                if(Actor.mode != 30)
                    return;
                spawnEventActors();
                activeDialog = null;
                activeEntity = null;
                return;
            } else
            if(activeEntity.stats[2] == 7)
            {
                // An actor counts as gone when it is null, has kind 0 or has flag 0x40000 set;
                // types 7, 8, 9 and 10 wait for that on their own actor.
                if(exitActor != null && exitActor.kind != 0 && (exitActor.flags & 0x40000) == 0)
                    return;
                if(hasBlockingActor())
                    return;
                spawnEventActors();
                activeEntity = null;
                delay = 3000L;
            } else
            if(activeEntity.stats[2] == 8)
            {
                if(clickedItem != null && clickedItem.kind != 0 && (clickedItem.flags & 0x40000) == 0)
                    return;
                spawnEventActors();
                int levelId = activeEntity.stats[5];
                activeEntity = null;
                // Before a possible level switch, every kind 3 active object is retired.
                for(int i = 0; i < activeObjects.length; i++)
                {
                    Actor actor;
                    if((actor = activeObjects[i]) != null && actor.kind == 3)
                        actor.kind = 0;
                }

                if(levelId != -1)
                {
                    loadLevelById(levelId);
                    return;
                }
                delay = 3000L;
            } else
            {
                if(activeEntity.stats[2] == 9)
                {
                    if(bossActor != null && bossActor.kind != 0 && (bossActor.flags & 0x40000) == 0)
                        return;
                    spawnEventActors();
                } else
                if(activeEntity.stats[2] == 10)
                {
                    if(barrierActor != null && barrierActor.kind != 0 && (barrierActor.flags & 0x40000) == 0)
                        return;
                    spawnEventActors();
                } else
                {
                    // Type 11 waits for bonusObject stats[0] to reach 1 or the object to be gone.
                    // Any unknown type returns and leaves the event pending.
                    if(activeEntity.stats[2] != 11)
                        return;
                    if(bonusObject != null && bonusObject.stats[0] != 1 && (bonusObject.flags & 0x40000) == 0)
                        return;
                    spawnEventActors();
                }
                activeEntity = null;
                delay = 3000L;
            }
            // Reached by type 0 and type 8 without a level id, and by types 7, 9, 10 and 11. The
            // delay and helper sub-state 36 are applied here once for all of them.
            delayMs = delay;
            helper.setAnimation(36);
        }
    }

    /**
     * Ends an event the same way the camera-threshold branches do, and also retires kind 6 bullet
     * actors with nonzero stats[0].
     */
    private static void clearEvent()
    {
        activeEntity = null;
        delayMs = 3000L;
        helper.setAnimation(36);
        activeDialog = null;
        for(int i = 0; i < bulletActors.length; i++)
        {
            Actor actor;
            if((actor = bulletActors[i]) != null && actor.kind == 6 && actor.stats[0] != 0)
                actor.kind = 0;
        }

    }

    public static boolean hasBlockingActor()
    {
        for(int i = 0; i < activeObjects.length; i++)
        {
            Actor actor;
            // An active object blocks only when it is kind 3, has neither flag 0x40000 nor
            // 0x80000, and has stats[0] outside 3, 4, 19, 20 and 21.
            if((actor = activeObjects[i]) != null && (actor.flags & 0x40000) == 0 && (actor.flags & 0x80000) == 0 && (actor.kind == 3 && actor.stats[0] != 19 && actor.stats[0] != 20 && actor.stats[0] != 3 && actor.stats[0] != 21 && actor.stats[0] != 4))
                return true;
        }

        return false;
    }

    private static void spawnEventActors()
    {
        if(activeEntity.stats[4] != 0)
        {
            // Shared parameter block for every spawned actor: first value 1, the remaining twenty
            // zero.
            int[] params = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            for(int i = 0; i < activeEntity.stats[4]; i++)
            {
                // camera.posX >> 8 drops the low eight bits of the camera position. Adding it back
                // gives a random horizontal offset, which must exceed 120, so actors appear in the
                // right half of the view.
                int x = -(followActor.posX >> 8) + randomInt(240);
                // y falls in 240 to 319. With the default bottomLimit of 320, every y passes the
                // check below.
                int y = 240 + randomInt(80);
                if(x + (followActor.posX >> 8) > 120 && y - bottomLimit < 0)
                {
                    boolean blocked = false;
                    for(int j = 0; j < effectCount; j++)
                    {
                        Actor actor;
                        if((actor = effects[j]) != null && actor.kind == 103 && (actor.flags & 0x1000) != 0 && Actor.containsPoint(x, y, actor.getBounds()))
                            blocked = true;
                    }
                    if(blocked)
                    {
                        i--;
                        continue;
                    }

                    Actor actor;
                    addActor(actor = new Actor((byte)4, params, 11, x, y, ++Actor.bestDistance));
                    putInFreeSlot(actor, pickupActors);
                } else
                {
                    i--;
                }
            }

        }
        // Runs after any spawning even when stats[4] is zero. stats[6] equal to 1 then sets
        // cameraY to 80 and plays sound 17.
        stopPlayerIfCurrent(21);
        if(activeEntity.stats[6] == 1)
        {
            cameraY = 80;
            playSound(17);
        }
    }

    // Parses the level table: per level an id and an item count, then per item its header and events
    private static void loadLevelData(byte data[])
    {
        // Layout: one byte holds the level count, then each level has a two-byte id and a one-byte
        // item count. Each item has a type byte and a flag byte, a two-byte key for types 2 and 3,
        // a two-byte group count, and then its groups.
        int unusedIndex = 0;
        bonusCount = 0;
        short nextPos = 1;
        levelCount = data[0];
        charWidths = new short[levelCount];
        itemCounts = new byte[levelCount];
        for(int i = 0; i < levelCount; i++)
        {
            charWidths[i] = readShort(data, nextPos);
            // Each level header is three bytes, so nextPos advances from the id to the count and
            // then past it.
            short countPos = (short)(nextPos + 2);
            nextPos = (short)(countPos + 1);
            itemCounts[i] = data[countPos];
            bonusCount += itemCounts[i];
        }

        // All per-item arrays are sized by the total across levels. Item i of level L is stored at
        // the sum of earlier levels' counts plus i.
        itemOffsets = new short[bonusCount + 1];
        flags = new boolean[bonusCount];
        frameTable = new int[bonusCount];
        itemTypes = new byte[bonusCount];
        itemFlags = new byte[bonusCount];
        itemStates = new int[bonusCount];
        itemDataEnds = new int[bonusCount];
        itemEnds = new int[bonusCount];
        itemCounters = new int[bonusCount];
        itemLinks = new int[bonusCount];
        enemies = new Actor[bonusCount];
        bullets = new Actor[bonusCount];
        frameData = data;
        int itemIndex = 0;
        for(int i = 0; i < levelCount; i++)
        {
            for(int j = 0; j < itemCounts[i]; j++)
            {
                itemOffsets[itemIndex] = nextPos;
                byte type = data[nextPos];
                itemTypes[itemIndex] = type;
                itemFlags[itemIndex] = data[nextPos + 1];
                short pos = (short)(nextPos + 2);
                if(type == 2 || type == 3)
                    pos += 2;
                short count = readShort(data, pos);
                nextPos = (short)(pos + 2);
                for(int k = 0; k < count; k++)
                {
                    // Each group starts with two skipped bytes, then one byte giving how many
                    // events follow.
                    short subCountPos = (short)(nextPos + 2);
                    nextPos = (short)(subCountPos + 1);
                    byte subCount = data[subCountPos];
                    for(int m = 0; m < subCount; m++)
                    {
                        short eventPos = nextPos;
                        // Each event is an opcode byte followed by arguments whose size the switch
                        // adds. For example, a group holding one event 102 spans 2 + 1 + 1 + 3 = 7
                        // bytes.
                        nextPos++;
                        // Skip the event's arguments, sized by its type
                        switch(data[eventPos])
                        {
                        default:
                            break;

                        case 100:
                        case 101:
                        case 105:
                            nextPos += 2;
                            break;

                        case 24:
                        case 31:
                        case 34:
                        case 41:
                        case 43:
                        case 44:
                        case 104:
                            nextPos += 4;
                            break;

                        case 102:
                            nextPos += 3;
                            break;

                        case 39:
                        case 103:
                            nextPos += 6;
                            break;

                        case 23:
                        case 38:
                            nextPos += 4;
                            break;

                        case 11:
                        case 12:
                        case 21:
                            nextPos += 4;
                            break;

                        case 36:
                            nextPos += 8;
                            break;

                        case 22:
                        case 42:
                            nextPos++;
                            break;

                        case 35:
                            nextPos += 6;
                            break;

                        case 13:
                            nextPos += 5;
                            break;

                        case 32:
                        case 37:
                            nextPos += 2;
                            break;
                        }
                    }

                }

                itemIndex++;
            }

        }

        // Sentinel end offset, so loadItem can read itemOffsets[index + 1] for the last item too.
        itemOffsets[bonusCount] = nextPos;
    }

    private static void loadItem(int index, boolean cond)
    {
        // Unloading first sends event 23 to any previously bound actor before the slot is rebound.
        unloadItem(index);
        flags[index] = true;
        frameTable[index] = -1;
        itemStates[index] = -1;
        itemEnds[index] = itemOffsets[index + 1];
        itemCounters[index] = 0;
        itemLinks[index] = 0;
        // Skips the type and flag bytes to reach the key or the group count.
        int pos = itemOffsets[index] + 2;
        switch (itemTypes[index])
        {
            case 2:
            {
                short key = readShort(frameData, pos);
                pos += 2;
                // A type 2 item binds the actors in objects and then projectiles whose objectId
                // equals the key, sending each event 22. If several match, the last one remains in
                // enemies.
                for (int i = 0; i < objectsInUse; i++)
                {
                    if (objects[i] != null && objects[i].objectId == key)
                    {
                        enemies[index] = objects[i];
                        objects[i].handleEvent(22, -1, -1);
                    }
                }
                for (int i = 0; i < spawnY; i++)
                {
                    if (projectiles[i] != null && projectiles[i].objectId == key)
                    {
                        enemies[index] = projectiles[i];
                        projectiles[i].handleEvent(22, -1, -1);
                    }
                }
                break;
            }

            case 3:
            {
                short key = readShort(frameData, pos);
                pos += 2;
                // A type 3 item builds a fresh actor with the key as its third argument and flag
                // 0x10000 set.
                bullets[index] = new Actor((byte) 1, new int[]{0}, (byte) key, 0, 0, -1);
                bullets[index].flags |= 0x10000;
                break;
            }

            default:
                break;
        }
        // Skips the two-byte group count, so itemDataEnds points at the first group. For example,
        // a type 3 item at offset 100 reads its key at 102 and gets itemDataEnds 106.
        itemDataEnds[index] = pos += 2;
        // cond sets bit value 2 of the item's flags and false clears only that bit; the other bits
        // stay as they are.
        itemFlags[index] = (byte)(cond ? itemFlags[index] | 2 : itemFlags[index] & 0xfffffffd);
    }

    private static void unloadItem(int index)
    {
        flags[index] = false;
        Actor actor;
        if((actor = enemies[index]) != null)
        {
            // Bound actors get event 23, and kind 2 actors are also reset to action 0.
            actor.handleEvent(23, -1, -1);
            if(actor.kind == 2)
                actor.setAction(0);
        }
        enemies[index] = null;
        bullets[index] = null;
    }

    public static void unloadAll()
    {
        // When levelPhase is 110, exitLevel runs first, which unloads the current level's slice
        // and calls setLevelPhase(111). Then every item is unloaded.
        if(levelPhase == 110)
            exitLevel();
        for(int i = 0; i < bonusCount; i++)
            unloadItem(i);

    }

    public static boolean loadLevelById(int levelId)
    {
        // The sound plays even when no level matches, and in that case the result is false with
        // nothing loaded.
        playSound(30);
        for(int i = 0; i < levelCount; i++)
        {
            if(charWidths[i] != levelId)
                continue;
            startLevel(i);
            // After the switch, if the hero has flag 0x80000, Actor.helper gets param 5.
            if((spawnActor.flags & 0x80000) != 0 && Actor.targetActor != null)
                Actor.targetActor.setParam(5);
            return true;
        }

        return false;
    }

    private static void startLevel(int index)
    {
        setLevelPhase(110);
        setSubState(-1);
        Actor.coins = -1;
        if(Actor.mode == 20)
            Actor.powerGauge = 0;
        cameraY = 0;
        bossAlive = false;
        // Remember the level in the visited list unless it is already there
        int key = (currentLevel << 8) + index + 1;
        for(int i = 0; i < 128 && spriteData[i] != 0 && !bossAlive; i++)
        {
            if(key == spriteData[i])
                bossAlive = true;
        }
        if(!bossAlive)
        {
            int freeSlot;
            // Finds the first zero slot; when all 128 slots are used the key is not stored.
            for(freeSlot = 0; freeSlot < 128 && spriteData[freeSlot] != 0; freeSlot++);
            if(freeSlot < 128)
                spriteData[freeSlot] = (short)key;
        }
        cursorY = 0;
        dialogMode = 0;
        boxTop = 0;
        bottomLimit = 320;
        previousActor = cameraTarget;
        cameraTarget = null;
        player = null;
        Actor.y = 0;
        Actor.z = 0;
        int offset = 0;
        // bulletCount becomes the level's first global item index and activeCount its count. For
        // example, counts {3, 2, 4} and index 2 give items 5 to 8, the same slice exitLevel
        // unloads.
        for(int i = 0; i < index; i++)
            offset += itemCounts[i];

        bulletCount = offset;
        activeCount = itemCounts[index];
        for(int i = 0; i < activeCount; i++)
            loadItem(bulletCount + i, false);

    }

    /**
     * Does nothing when no level has this id. Otherwise each item of that level is reloaded, with
     * active setting or clearing flag bit 2.
     */
    public static void setLevelActive(int levelId, boolean active)
    {
        for(int i = 0; i < levelCount; i++)
        {
            if(charWidths[i] == levelId)
            {
                setLevelItemsActive(i, active);
                return;
            }
        }

    }

    private static void setLevelItemsActive(int index, boolean active)
    {
        int offset = 0;
        for(int i = 0; i < index; i++)
            offset += itemCounts[i];

        for(int i = 0; i < itemCounts[index]; i++)
            loadItem(offset + i, active);

    }

    private static void exitLevel()
    {
        // Sends event 23 to the hero, unloads the items of the slice recorded by startLevel, then
        // switches to state 111.
        stopPlayerIfCurrent(30);
        spawnActor.handleEvent(23, -1, -1);
        for(int i = 0; i < activeCount; i++)
            unloadItem(bulletCount + i);

        setLevelPhase(111);
    }

/*
 * Drives timed scenes on a 240×320 MIDP canvas through shared static state: a byte script in
 * frameData is split into item slots, and itemTypes ties each slot to the camera, an enemies entry
 * or a bullets entry. stepScene runs once per tick. It widens the letterbox bars and calls
 * stepSprites, which advances only the slots of the active group through updateSprite, and exits
 * the level once every script in that group has ended. updateSprite fires each timed record's
 * commands, which move actors, change animations or flags, or forward to runCommand and sendEvent,
 * and then spreads movement towards the next record over the ticks in between. The draw methods
 * paint the bars and clip the scene to the band between them, and the menu methods keep a wrapping
 * cursor between a pushMenuState and a popMenuState.
 */

    // Runs one tick of the script of an item slot; returns true once the script has ended
    private static boolean updateSprite(int index) {
        // Attached actors update on every tick, before the script check, whether or not a record
        // fires or the script has ended.
        if (enemies[index] != null) {
            enemies[index].update();
            enemies[index].updateVisibility();
            // Per-type countdowns fall by one per call and stop at zero; type 2 lowers the shared
            // Actor.sharedCooldown, so several type 2 actors lower it several times per tick.
            if (enemies[index].kind == 3 && enemies[index].stats[16] > 0) {
                enemies[index].stats[16]--;
            }
            if (enemies[index].kind == 17 && enemies[index].stats[3] > 0) {
                enemies[index].stats[3]--;
            }
            if (enemies[index].kind == 2 && Actor.sharedCooldown > 0) {
                Actor.sharedCooldown--;
            }
        }
        if (bullets[index] != null) {
            bullets[index].update();
            bullets[index].updateVisibility();
        }
        // An ended script reports true on every later call; the tick that consumes the last record
        // still returns false.
        if (itemDataEnds[index] == -1) {
            return true;
        }
        frameTable[index]++;
        // Times are absolute ticks on the slot's own counter, so a record fires only on the tick
        // the counter equals its stored time.
        short time = readShort(frameData, itemDataEnds[index]);
        if (frameTable[index] == time) {
            // Frame record: time (short), command count (byte), then the commands
            int pos = itemDataEnds[index] + 2;
            // Each command starts with an opcode byte, and operand sizes vary; every case must
            // advance pos by exactly its operand length, or all later commands and the next record
            // are misread.
            int commandCount = frameData[pos++] & 0xff;
            for (int n = 0; n < commandCount; n++) {
                int command = frameData[pos++] & 0xff;
                switch (command) {
                    case 11: {
                        short x = readShort(frameData, pos);
                        pos += 2;
                        short y = readShort(frameData, pos);
                        pos += 2;
                        // Record positions are in pixels: shifting left by 8 gives fixed point,
                        // and negating gives the camera's coordinate form. Snapping also drops any
                        // followed player.
                        if (levelPhase == 110) {
                            followActor.posX = -(x << 8);
                            followActor.posY = -(y << 8);
                            player = null;
                        }
                        break;
                    }
                    case 12: {
                        short x = readShort(frameData, pos);
                        pos += 2;
                        short y = readShort(frameData, pos);
                        pos += 2;
                        if (levelPhase == 110) {
                            // Centres the view on the point, clamping only the left edge. Example:
                            // x 100 with clipWidth 240 gives left -20, which is clamped to 0, so
                            // posX becomes 0.
                            int left = x - clipWidth / 2;
                            int top = y - bottomLimit / 2;
                            if (left < 0) {
                                left = 0;
                            }
                            followActor.posX = -(left << 8);
                            followActor.posY = -(top << 8);
                            player = null;
                        }
                        break;
                    }
                    case 13:
                        // Skips one byte, then reads the two offsets that stepSprites adds while
                        // following the player.
                        pos++;
                        cameraOffsetX = readShort(frameData, pos);
                        pos += 2;
                        cameraOffsetY = readShort(frameData, pos);
                        pos += 2;
                        if (levelPhase == 110) {}
                        break;
                    case 21: {
                        short x = readShort(frameData, pos);
                        pos += 2;
                        short y = readShort(frameData, pos);
                        pos += 2;
                        // Requires a non-null enemies entry in this slot. Example: x 30 gives posX
                        // 7680.
                        enemies[index].posX = x << 8;
                        enemies[index].posY = y << 8;
                        enemies[index].settled = false;
                        break;
                    }
                    case 22: {
                        // For the hero, anim 0 to 7 pick from Actor.mainActor's animation set in
                        // pairs: 0-1 from entry 0, 2-3 from entry 2, 4-5 from entry 3 and 6-7 from
                        // entry 4. Example: anim 5 sets entry 3 plus 1. Other values are used as
                        // raw animation numbers.
                        int anim = frameData[pos++] & 0xff;
                        if (enemies[index] == spawnActor && Actor.leaderActor != null) {
                            if (anim >= 0 && anim <= 1) {
                                spawnActor.setAnimation(Actor.actionTable2[Actor.leaderActor.stats[1]][0] + anim);
                            } else if (anim >= 2 && anim <= 3) {
                                spawnActor.setAnimation(Actor.actionTable2[Actor.leaderActor.stats[1]][2] + anim - 2);
                            } else if (anim >= 4 && anim <= 5) {
                                spawnActor.setAnimation(Actor.actionTable2[Actor.leaderActor.stats[1]][3] + anim - 4);
                            } else if (anim >= 6 && anim <= 7) {
                                spawnActor.setAnimation(Actor.actionTable2[Actor.leaderActor.stats[1]][4] + anim - 6);
                            } else {
                                enemies[index].setAnimation(anim);
                            }
                        } else {
                            enemies[index].setAnimation(anim);
                        }
                        break;
                    }
                    case 23: {
                        int mask = readInt(frameData, pos);
                        pos += 4;
                        // When bit 0x800000 is in the mask, only flag 0x40000 is set and the other
                        // mask bits are ignored; otherwise every mask bit is set.
                        if ((mask & 0x800000) != 0) {
                            enemies[index].flags |= 0x40000;
                        } else {
                            enemies[index].flags |= mask;
                        }
                        break;
                    }
                    case 24: {
                        int mask = readInt(frameData, pos);
                        pos += 4;
                        // Same 0x800000 escape as opcode 23, clearing bits instead of setting
                        // them.
                        if ((mask & 0x800000) != 0) {
                            enemies[index].flags &= ~0x40000;
                        } else {
                            enemies[index].flags &= ~mask;
                        }
                        break;
                    }
                    // Opcodes 31 and 32 change nothing, but they consume 4 and 2 operand bytes so
                    // the following opcodes stay aligned.
                    case 31:
                        pos += 2;
                        pos += 2;
                        break;
                    case 32:
                        pos += 2;
                        break;
                    case 34: {
                        short id = readShort(frameData, pos);
                        pos += 2;
                        short event = readShort(frameData, pos);
                        pos += 2;
                        // Arguments the opcode does not carry are passed as -1.
                        sendEvent(id, event, -1, -1);
                        break;
                    }
                    case 35: {
                        short id = readShort(frameData, pos);
                        pos += 2;
                        short event = readShort(frameData, pos);
                        pos += 2;
                        short arg1 = readShort(frameData, pos);
                        pos += 2;
                        sendEvent(id, event, arg1, -1);
                        break;
                    }
                    case 36: {
                        short id = readShort(frameData, pos);
                        pos += 2;
                        short event = readShort(frameData, pos);
                        pos += 2;
                        short arg1 = readShort(frameData, pos);
                        pos += 2;
                        short arg2 = readShort(frameData, pos);
                        pos += 2;
                        sendEvent(id, event, arg1, arg2);
                        break;
                    }
                    case 37: {
                        short commandId = readShort(frameData, pos);
                        pos += 2;
                        runCommand(commandId, -1, -1);
                        break;
                    }
                    case 38: {
                        short commandId = readShort(frameData, pos);
                        pos += 2;
                        short commandArg1 = readShort(frameData, pos);
                        pos += 2;
                        runCommand(commandId, commandArg1, -1);
                        break;
                    }
                    case 39: {
                        short commandId = readShort(frameData, pos);
                        pos += 2;
                        short commandArg1 = readShort(frameData, pos);
                        pos += 2;
                        short commandArg2 = readShort(frameData, pos);
                        pos += 2;
                        runCommand(commandId, commandArg1, commandArg2);
                        break;
                    }
                    case 41: {
                        short x = readShort(frameData, pos);
                        pos += 2;
                        short y = readShort(frameData, pos);
                        pos += 2;
                        bullets[index].posX = x << 8;
                        bullets[index].posY = y << 8;
                        break;
                    }
                    case 42: {
                        int anim = frameData[pos++] & 0xff;
                        bullets[index].setAnimation(anim);
                        break;
                    }
                    case 43: {
                        int mask = readInt(frameData, pos);
                        pos += 4;
                        if ((mask & 0x800000) != 0) {
                            bullets[index].flags |= 0x40000;
                        } else {
                            bullets[index].flags |= mask;
                        }
                        break;
                    }
                    case 44: {
                        int mask = readInt(frameData, pos);
                        pos += 4;
                        if ((mask & 0x800000) != 0) {
                            bullets[index].flags &= ~0x40000;
                        } else {
                            bullets[index].flags &= ~mask;
                        }
                        break;
                    }
                    // Opcodes 100, 101, 102 and 104 are shorthands for runCommand with a fixed
                    // first argument of 2, 0, 31 and 160.
                    case 100: {
                        short value = readShort(frameData, pos);
                        pos += 2;
                        runCommand(2, value, -1);
                        break;
                    }
                    case 101: {
                        short value = readShort(frameData, pos);
                        pos += 2;
                        runCommand(0, value, -1);
                        break;
                    }
                    case 102: {
                        short value = readShort(frameData, pos);
                        pos += 2;
                        // The third operand here is a single signed byte, not a short.
                        runCommand(31, value, (short) frameData[pos++]);
                        break;
                    }
                    case 103: {
                        short id = readShort(frameData, pos);
                        pos += 2;
                        short arg1 = readShort(frameData, pos);
                        pos += 2;
                        short arg2 = readShort(frameData, pos);
                        pos += 2;
                        // Shorthand for sendEvent with event 40.
                        sendEvent(id, 40, arg1, arg2);
                        break;
                    }
                    case 104: {
                        short commandArg1 = readShort(frameData, pos);
                        pos += 2;
                        short commandArg2 = readShort(frameData, pos);
                        pos += 2;
                        runCommand(160, commandArg1, commandArg2);
                        break;
                    }
                    case 105: {
                        short eventId = readShort(frameData, pos);
                        pos += 2;
                        // Suppressed during a skip fast-forward, so these events are not raised
                        // while the scene is run to its end.
                        if (!scripting) {
                            showMessage(eventId);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Steps are cleared on every fired record, so the slot moves on later ticks only if
            // the code below sets new ones.
            itemCounters[index] = 0;
            itemLinks[index] = 0;
            itemStates[index] = itemDataEnds[index];
            // A record that reaches itemEnds ends the script, and the next call returns true.
            if (pos >= itemEnds[index]) {
                itemDataEnds[index] = -1;
            } else {
                itemDataEnds[index] = pos;
                int now = frameTable[index];
                // The next record's first opcode sits at pos+3, after its 2-byte time and 1-byte
                // count, with its x and y at pos+4 and pos+6; only a leading position opcode of
                // the matching kind produces movement.
                short nextTime = readShort(frameData, pos);
                // Spread the movement towards the next frame's position over the frames in between
                switch (itemTypes[index]) {
                    case 1:
                        if (player != null) {
                            return false;
                        }
                        if (frameData[pos + 3] == 11) {
                            int destX = readShort(frameData, pos + 4) << 8;
                            int destY = readShort(frameData, pos + 6) << 8;
                            // The step is the remaining distance divided by the ticks until the
                            // next record. Example: camera.posX -12800, destination x 100 (25600),
                            // now 10 and nextTime 20 give (-25600+12800)/10 = -1280, which is 5
                            // pixels per tick. Integer division drops any remainder.
                            itemCounters[index] = (-destX - followActor.posX) / (nextTime - now);
                            itemLinks[index] = (-destY - followActor.posY) / (nextTime - now);
                            break;
                        }
                        if (frameData[pos + 3] == 12) {
                            // Same centring as command 12, but without clamping the left edge.
                            int destX = (readShort(frameData, pos + 4) - clipWidth / 2) << 8;
                            int destY = (readShort(frameData, pos + 6) - bottomLimit / 2) << 8;
                            itemCounters[index] = (-destX - followActor.posX) / (nextTime - now);
                            itemLinks[index] = (-destY - followActor.posY) / (nextTime - now);
                            break;
                        }
                        return false;
                    case 2:
                        if (frameData[pos + 3] == 21) {
                            int destX = readShort(frameData, pos + 4) << 8;
                            int destY = readShort(frameData, pos + 6) << 8;
                            // For enemies, the absolute set by command 21 when that record fires
                            // removes the truncation remainder.
                            itemCounters[index] = (destX - enemies[index].posX) / (nextTime - now);
                            itemLinks[index] = (destY - enemies[index].posY) / (nextTime - now);
                            break;
                        }
                        return false;
                    case 3:
                        if (frameData[pos + 3] == 41) {
                            int destX = readShort(frameData, pos + 4) << 8;
                            int destY = readShort(frameData, pos + 6) << 8;
                            // Requires a non-null bullets entry in this slot.
                            itemCounters[index] = (destX - bullets[index].posX) / (nextTime - now);
                            itemLinks[index] = (destY - bullets[index].posY) / (nextTime - now);
                            break;
                        }
                        return false;
                    default:
                        return false;
                }
            }
        } else if ((itemFlags[index] & 1) != 0) {
            // Between records, the stored step is applied each tick only when stepping is enabled;
            // with bit 1 clear, the target stays where the last record put it.
            switch (itemTypes[index]) {
                case 1:
                    followActor.posX += itemCounters[index];
                    followActor.posY += itemLinks[index];
                    break;
                case 2:
                    enemies[index].posX += itemCounters[index];
                    enemies[index].posY += itemLinks[index];
                    enemies[index].settled = false;
                    break;
                case 3:
                    bullets[index].posX += itemCounters[index];
                    bullets[index].posY += itemLinks[index];
                    break;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Runs one tick of the active group and reports whether all its scripts have ended. Slots with
     * their flag off count as ended, so an empty group reports true at once. The camera follow
     * runs after the scripts, so it uses this tick's player position and offsets. The bonus actors
     * then refresh their visibility.
     */
    private static boolean stepSprites() 
    {
        updateActors();

        boolean allDone = true;
        for (int n = 0; n < activeCount; ++n) {
            if (flags[bulletCount + n]) {
                // Every flagged slot is stepped, because the AND does not stop the loop early.
                final boolean done = updateSprite(bulletCount + n);
                allDone &= done;
            }
        }

        if (player != null) {
            followActor.posX  = -player.posX  - cameraOffsetX;
            followActor.posY  = -player.posY -  cameraOffsetY;
        }
        for (int n2 = 0; n2 < objectsInUse; ++n2) {
            objects[n2].updateVisibility();
        }

        return allDone;
    }

    /**
     * Ticks every slot of every group, not just the active one, and recycles each script as it
     * ends: a slot with itemFlags bit 2 reloads its script, and any other slot is unloaded.
     */
    private static void advanceSprites() 
    {
        for (int n = 0; n < bonusCount; ++n) {
            if (flags[n]) {
                final boolean done = updateSprite(n);
                if (done) {
                    if ((itemFlags[n] & 0x2) != 0x0) {
                        loadItem(n, true);
                    }
                    else {
                        unloadItem(n);
                    }
                }
            }
        }
    }

    /**
     * Paints every non-null bullets entry in slot order, so later slots draw over earlier ones.
     */
    private static void drawBullets(final Graphics g) {
        for (int n = 0; n < bonusCount; ++n) {
            if (bullets[n] != null) {
                bullets[n].draw(g);
            }
        }
    }

    /**
     * One scene tick. A skip request while bossAlive runs the remaining scripts to their end at
     * once. Otherwise the letterbox opens one step further and the active group advances one tick.
     */
    private static void stepScene() {
        // Skip scrolling animation
        scripting = false;
        if (bossAlive && (inputMask & 0x80) != 0x0) {
            scripting = true;
            // Requires every active script to reach its end; stepSprites is called once per
            // simulated tick until all scripts report ended.
            while (!stepSprites()) {}
            exitLevel();
            finishCutscene();
            scripting = false;
            return;
        }
        // Scroll bars open
        if (dialogMode<22) {
            // Eleven steps of 2 reach 22: boxTop ends at 22 and bottomLimit at 276, leaving
            // 22-pixel bars at top and bottom, while targetY reaches 132 and camera.posY drops by
            // 5632 (11 × 512).
            dialogMode += 2;
            targetY += 12;
            boxTop   = 0+dialogMode;
            if (boxTop<0) {
                boxTop = 0;
            }
            bottomLimit = 320 - 2*dialogMode;
            followActor.posY -= 512;
        }

        // Update objects
        if (stepSprites()) {
            exitLevel();
        }
    }

    /**
     * Draws the scene and then the HUD, so the HUD is painted over the scene.
     */
    private static void drawWorld(final Graphics g) {
        drawActors(g);
        drawOverlay(screenGraphics);
    }

    /**
     * Draws the backdrop full-screen, fills the bars in backgroundColor, then draws the world and
     * HUD clipped to the band between the bars. Example: boxTop 22 and bottomLimit 276 fill rows 0
     * to 22 and 298 to 320.
     */
    private static void drawPlayfield(final Graphics g) {
        drawMap(g);
        g.setClip(0, 0, 240, 320);

        // Black bars
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 240, boxTop);
        g.fillRect(0, boxTop+bottomLimit, 240, 320-boxTop-bottomLimit);

        // Objects
        g.setClip(0, boxTop, 240, bottomLimit);
        drawWorld(g);

        g.setClip(0, 0, 240, 320);

        // Skip text
        if (bossAlive && resultX <= 0) {
            g.setClip(0, 0, 240, 320);
            focusObject.setPalette( 0);
            focusObject.drawString(g, disassemble(82), 120, boxTop+284, 17);
        }
    }

    /**
     * Dispatches script commands on commandId; arguments a caller does not supply arrive as -1, and
     * unknown or empty cases do nothing.
     */
    private static void runCommand(final int commandId, final int commandArg1, final int commandArg2) {
        switch (commandId) {            
            // Speeds are cast to byte, so values outside -128..127 wrap.
            case  -6: setPowerUpType((byte)commandArg1);
                      setPowerUpLevel((byte)commandArg2);
                      return;

            case 120: return;
            
            case 121: dirtyFlags |= 0x4;
                      return;
                      
            case 122: dirtyFlags |= 0x4;
                      return;

            case  35: // Switch the active object group to the one with this ID
                      // Unloads the current group's slots first, then loads the slots of the group
                      // whose ID equals commandArg1. Example: counts {3, 2, 4} and a match at index 2
                      // give bulletCount 5 and activeCount 4, loading slots 5 to 8. With no match,
                      // the old slots stay unloaded and bulletCount and activeCount keep their
                      // values.
                      for (int ll = 0; ll < activeCount; ++ll) {
                          unloadItem(bulletCount+ll);
                      }
                      for (int ll = 0; ll < levelCount; ++ll) {
                          if (charWidths[ll] == commandArg1) {
                              int maxHeld  = 0;
                              for (int lll = 0; lll < ll; ++lll) {
                                  maxHeld += itemCounts[lll];
                              }
                              bulletCount = maxHeld;
                              activeCount = itemCounts[ll];
                              for (int lll = 0; lll < activeCount; ++lll) {
                                  loadItem(bulletCount+lll, false);
                              }
                          }
                      }
                      return;

            case  10: return;

            // Calls init before opening the dialog.
            case 200: saveCharacter();

                      setOverlay(disassemble(79),20);
                      return;

            case -3: initWeather();
                      return;

            case -4: clearWeather(false);
                      return;

            case -1: loadLevel(false, false, 0, true);
                      return;

            case  15: return;

            case  16: return;
            
            // 112 zeroes the bob values and sets rewardBonus and rewardTotal to -1. 113, 110 and
            // 111 set fixed values; 113 also stores the point from commandArg1 and commandArg2 in fixed point,
            // and 111 sets twice the rewardKills of 110.
            case 112: rewardCoins = 0;
                      rewardTime = 0;
                      rewardKills = 0;
                      rewardBonus = -1;
                      rewardTotal = -1;
                      return;
            case 113: rewardCoins = 0;
                      rewardTime = 4194304;
                      rewardKills = 262144;
                      rewardBonus = commandArg1<<8;
                      rewardTotal = commandArg2<<8;
            		  return;

            case 110: rewardCoins = 0;
                      rewardTime = 4194304;
                      rewardKills = 262144;
                      return;
                      
            case 111: rewardCoins = 0;
                      rewardTime = 4194304;
            		  rewardKills = 524288;
                      return;

            default:  return;
        }
    }
    
    /**
     * Closes a skipped scene. It resets the letterbox to the full 320-pixel screen and subtracts
     * another 5632 from camera.posY, equal to the total of the eleven opening steps. It then sets
     * every dirtyFlags bit and returns focus to previousActor before calling setLevelPhase(0).
     */
    private static void finishCutscene() {
        updateActors();

        //
        // Clean
        //
        dialogMode = 0;
        targetY = 0;

        //
        // Configures parameters
        //
        boxTop = 0;
        bottomLimit = 320;
        followActor.posY -= 5632;
        dirtyFlags = -1;
        cameraTarget = previousActor;
        focusOn(previousActor);

        setLevelPhase(0);
    }
    
    /**
     * Uses the same bar layout as drawPlayfield, but without the skip prompt; it draws the scene
     * and HUD straight into the band clip and leaves that clip set on return.
     */
    private static void drawStageView(final Graphics g) {
        drawMap(g);
        g.setClip(0, 0, 240, 320);

        // Black bars
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 240, boxTop);
        g.fillRect(0, boxTop+bottomLimit, 240, 320-boxTop-bottomLimit);

        // Objects
        g.setClip(0, boxTop, 240, bottomLimit);
        drawActors(g);
        drawOverlay(screenGraphics);
    }
    
    /**
     * Delivers the event to the first actor whose objectId matches, searching objects, then
     * effects, then projectiles, and stopping at the first hit; an id found nowhere has no effect.
     * effects entries are not null-checked, so they must be non-null up to effectCount.
     */
    private static void sendEvent(final int id, final int event, final int arg1, final int arg2) {
        for (int k = 0; k < objectsInUse; ++k) {
            if (objects[k] != null && objects[k].objectId == id) {
                objects[k].handleEvent(event, arg1, arg2);
                return;
            }
        }
        for (int k = 0; k < effectCount; ++k) {
            if (effects[k].objectId == id) {
                effects[k].handleEvent(event, arg1, arg2);
                return;
            }
        }
        for (int k = 0; k < spawnY; ++k) {
            if (projectiles[k] != null && projectiles[k].objectId == id) {
                projectiles[k].handleEvent(event, arg1, arg2);
                return;
            }
        }
        for (int k = 0; k < Actor.activeCount; ++k) {
            if (Actor.activeIndices[k] == id) {
                return;
            }
        }
    }

    /**
     * Box test in 8-bit fixed point: both axis gaps must be strictly less than radius pixels.
     * Example: radius 4 gives 1024, so a gap of 1023 passes and a gap of 1024 fails.
     */
    private static boolean isWithin(final int x1, final int y1, final int x2, final int y2, final int radius) {
        return Math.abs(x1-x2) < radius<<8 && Math.abs(y1-y2) < radius<<8;
    }

    /**
     * Applies the isWithin box test to the positions of two actors; neither actor may be null.
     */
    public static boolean isNear(final Actor a, final Actor b, final int radius) {
        return isWithin(a.posX, a.posY, b.posX, b.posY, radius);
    }

    /**
     * Opens a menu. It saves the current state with pushMenuState, sets dirtyFlags and cursorState to
     * -1, enters state 23 and resets the cursor to 0. pageCount gives the option count, except on
     * page 1, where the count is computed from the resources.
     */
    private static void openInfoPages(final int infoSection, final int pageCount, final int levelMode0) {
        pushMenuState();
        dirtyFlags = -1;
        cursorState = -1;
        setState(23);

        // Load
        infoPage = 0;
        infoPageCount = pageCount;
        menuPage = infoSection;
        if (infoSection == 1) {
            // Count the entries that hold a single '*' byte
            infoPageCount = 1;
            for (int n = 0; n < 95; ++n) {
                byte[] buffer = disassemble(443+n);
                if (buffer != null && buffer.length == 1 && buffer[0] == 0x2a) {
                    ++infoPageCount;
                }
            }
        }
    }

    /**
     * Moves the cursor with wrap-around, and on select closes the menu with popMenuState, which pairs
     * with the pushMenuState in openInfoPages.
     */
    private static void updateCredits() {
        // Change selected option
        if ((inputMask&0x1010) != 0x0) {
            dirtyFlags = -1;
            cursorState = -1;
            // Example with infoPageCount 3: from 0, a step down gives 2. When both direction bits
            // arrive in one tick, the two steps cancel out.
            --infoPage;
            if (infoPage<0) {
                infoPage = infoPageCount-1;
            }
        }
        if ((inputMask&0x2040) != 0x0) {
            dirtyFlags = -1;
            cursorState = -1;
            ++infoPage;
            if (infoPage>=infoPageCount) {
                infoPage = 0;
            }
        }

        // Select option
        if ((inputMask&0x408000) != 0x0) {
            dirtyFlags = -1;
            cursorState = -1;
            barrierActive = true;

            popMenuState();
        }

        // Page 0 is redrawn every frame
        if (menuPage == 0) {
            dirtyFlags = -1;
        }
    }

/*
 * Runs the per-frame game logic, moves the camera and draws the menu pages of a canvas game, with
 * all state held in static fields shared by every method. tick is the frame entry point: it counts
 * down timers, runs the bobbing and combo logic, dispatches on levelPhase to the menu, gameplay,
 * ending, results or cutscene updates, and in mode 4 finishes with updateCamera. updateCamera
 * picks a follow strategy by cameraMode, clamps the camera to the map and, on levels whose
 * rankTargets entry is not -1, calls scrollMap to stream in the next map section instead of
 * stopping at the right edge. Positions use 8 fractional bits, and camera.posX/posY hold the
 * negated view offset, so camera.posX + actor.posX is the actor's screen x. paintInfoPages composes a
 * menu page into backBuffer and copies it to the screen in one drawImage.
 */

	/**
	 * Menu page 0 shows the status page; page 1 shows the about text section picked by infoPage,
	 * with arrow buttons highlighted while hasKeyItem is set and isPointerInArea matches.
	 */
	private static void paintInfoPages(Graphics g2) {

		cursorState = 0;

		drawTitleBanner();
		drawBanner(backGraphics, 33, 31, -3004672, -181746, 0xffffff);
		font.setPalette(0);

		byte[] playLabel = disassemble(menuPage == 0 ? 20 : 4);
		font.drawString(backGraphics, playLabel, 120, 49, 3);
		drawBanner(backGraphics, 65, 210, -847151431, -843467302, 0xffffff);
		drawSoftKeys(backGraphics, 58, 66);
		font.lineSpacing = 2;
		font.setPalette(0);

		switch (menuPage) {
		case 0:
			drawStatus();
			break;
		case 1:
			font.lineSpacing = 3;
			String aboutText = "";

			int startIdx = 0;
			int endIdx = 0;
			int markerCount = 0;

			// Pages of the about text are separated by lines holding a single '*'
			if (infoPage != 0) {
				// Finds the infoPage-th single-'*' line; with markers at i=10 and i=25 and
				// infoPage=2, the section starts at 26.
				for (int i = 0; i < 95; i++) {
					byte[] lineByte = disassemble(443 + i);
					if (lineByte != null && lineByte.length == 1
							&& lineByte[0] == '*') {
						markerCount++;
						if (markerCount == infoPage) {
							startIdx = i + 1;
							break;
						}
					}
				}
			}
			// The search starts one line after startIdx, and when no later marker exists endIdx
			// stays 0 and is widened to the full table of 95 lines.
			for (int i = startIdx + 1; i < 95; i++) {
				byte[] lineByte = disassemble(443 + i);
				if (lineByte != null && lineByte.length == 1
						&& lineByte[0] == '*') {
					endIdx = i;
					break;
				}
			}
			if (endIdx == 0) {
				endIdx = 95;
			}

			byte[] combinedText = "".getBytes();
			// Each line is followed by a newline except the last, then by two bytes set to 1 and
			// 15 written over the two placeholder spaces, and this byte stream goes to parseHeader
			// and drawText as is.
			for (int i = startIdx; i < endIdx; i++) {
				byte[] tempData = disassemble(443 + i);
				combinedText = concat(combinedText,
						tempData);
				versionString = versionString == null ? "1.0.0" : versionString;
				if (i == 2) {
					combinedText = concatString(combinedText,
							versionString);
				}
				if (i != endIdx - 1) {
					combinedText = concatString(combinedText,
							"\n");
				}
				combinedText = concatString(combinedText, "  ");
				combinedText[combinedText.length - 2] = 1;
				combinedText[combinedText.length - 1] = 15;
			}

			// drawByH treats infos[0] as the row count of the laid-out text.
			short[] infos = font.wrapText(combinedText, 202);
			font.drawText(combinedText, infos, 120, 175, 0, -1, 3);
			break;
		}
		sprites[8].setPalette(hasKeyItem && isPointerInArea(0, 157, 16, 36) ? 1 : 0);
		sprites[8].drawFrame(backGraphics, 20, 10, 175, 4);
		sprites[8].setPalette(hasKeyItem && isPointerInArea(224, 157, 16, 36) ? 1 : 0);
		sprites[8].drawFrame(backGraphics, 20, 229, 175, 6);
		sprites[8].setPalette(0);
		// Every dirty flag is cleared because this method redraws the whole page.
		dirtyFlags = 0;
		g2.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns rows*side + (rows-1)*spacing; with 3 rows, side 10 and spacing 2 that is 34, and it
	 * draws only while drawPass is set.
	 */
	private static int drawByH(int line, int y) {
		int height = 0;
		byte[] data = disassemble(line);

		short[] infos = font.wrapText(data, 202);
		if (drawPass) {
			font.drawText(data, infos, 120, y, 0, -1, 17);
		}
		height = infos[0] * font.lineHeight() + (infos[0] - 1) * font.lineSpacing;
		return height;
	}

	// Lays out the status page; draws only while drawPass is set and returns the end y
	private static int layoutItems(int y) {
		switch (infoPage) {
		case 0:
			y += drawByH(342, y);
			y += 12;
			y += drawByH(344, y);
			y += 12;
			y += drawByH(345, y);
			break;
		case 1:
			y += drawByH(347, y);
			y += 12;
			drawByH(348, y);
			font.prepareString(disassemble(348));
			y += 12;
			y += drawByH(349, y + 1);
			y += 12;
			y += 12;
			drawByH(350, y);
			y += 12;
			y += drawByH(351, y + 1);
			break;
		case 2:
			y += drawByH(355, y);
			y += 12;
			y += drawByH(356, y);
			break;
		case 3:
			// The icons are drawn only in the draw pass, yet the 11 pixels are reserved in both
			// passes so the measured and drawn heights match.
			if (drawPass) {
				sprites[11].drawFrame(8, 120, y, 0);
			}
			y += 11;
			y += drawByH(358, y);
			y += 24;
			if (drawPass) {
				sprites[11].drawFrame(0, 120, y, 0);
			}
			y += 11;
			y += drawByH(359, y);
			break;
		case 4:
			y += drawByH(361, y);
			break;
		case 5:
			y += drawByH(363, y);
			break;
		}
		return y;
	}

	/**
	 * Two-pass layout: the first layoutItems call only measures, the second draws so the block is
	 * centered on y 185; a total height of 100 starts it at 175 - 50 + 10 = 135.
	 */
	private static void drawStatus() {
		font.lineSpacing = 2;
		font.setPalette(0);
		
		SpriteSheet.prepareGraphics(backGraphics);
		

		font.drawString(disassemble(levelRowOffsets[infoPage]),
				120, 70, 17);

		drawPass = false;
		int totalh = layoutItems(0);

		drawPass = true;
		layoutItems(175 - totalh / 2 + 10);

	}

	/**
	 * vX and vY measure how far the target's screen point lies from a reference point (30720 is
	 * 120 pixels); each frame they move dStep pixels toward the lead offsets without overshoot,
	 * and the step is held back while Actor.inputDirection points the matching way.
	 */
	private static void adjustCameraHorizontal() {
		int edge = 0;
		if (cameraTarget == null)
			return;
		if (!cameraEnabled)
			return;
		int vX = 30720 - (followActor.posX + cameraTarget.posX);
		int vY = 40960 - (followActor.posY + cameraTarget.posY) + 5632;
		int dStep = 8;
		int stepBiasX = 0;

		if (cameraTarget.kind == 2 && Actor.mode == 30) {
			// With stats[10] = 5120, boost is max(2, 512 >> 8) = 2, so dStep = 20 + 2 = 22 pixels
			// per frame.
			int boost = spawnActor.owner.stats[10] / 10 >> 8;
			boost = boost < 2 ? 2 : boost;
			dStep = (spawnActor.owner.stats[10] >> 8) + boost;
		} else if (cameraTarget.kind == 2 && spawnActor.owner != null
				&& spawnActor.owner.kind == 12 && spawnActor.owner.stats[0] == 2) {
			// stepBiasX speeds rightward steps and slows leftward ones, and a non-zero value lets
			// horizontal steps happen whatever the input direction.
			stepBiasX = spawnActor.owner.stats[5];
		}

		if (vX < (cameraLeadX << 8)) {
			if (Actor.inputDirection != 2 || stepBiasX != 0) {
				vX += (dStep + stepBiasX) << 8;
				vX = vX > (cameraLeadX << 8) ? (cameraLeadX << 8) : vX;
			}
		} else if (vX > (cameraLeadX << 8)) {
			if (Actor.inputDirection != 3 || stepBiasX != 0) {
				vX -= (dStep - stepBiasX) << 8;
				vX = vX < (cameraLeadX << 8) ? (cameraLeadX << 8) : vX;
			}
		}
		if (vY < (cameraLeadY << 8)) {
			if (Actor.inputDirection != 0) {
				vY += dStep << 8;
				vY = vY > (cameraLeadY << 8) ? (cameraLeadY << 8) : vY;
			}
		} else if (vY > (cameraLeadY << 8)) {
			if (Actor.inputDirection != 1) {
				vY -= dStep << 8;
				vY = vY < (cameraLeadY << 8) ? (cameraLeadY << 8) : vY;
			}
		}
		// edge is the camera.posX that would place the target exactly at the lead vX.
		edge = (-cameraTarget.posX + 30720) - vX;
		if (cameraTarget == Actor.heldActor) {
			int idx = Actor.bossActor.stats[3];
			int[] tmpArea = {Actor.cachedMinY[idx],
					Actor.cachedMaxX[idx], 
					Actor.cachedMaxY[idx],
					Actor.cachedBounds[idx]};
			// The camera holds still when the new view would pass the area's left limit while
			// moving left, or its right limit (view side 240 pixels on) while moving right; at the
			// right limit it is pinned so the view ends exactly there.
			if (((-edge < tmpArea[0] && edge >= followActor.posX) || (-edge
					+ 61440 > tmpArea[2] && edge <= followActor.posX))) {
				if (-edge + 61440 >= tmpArea[2]) {
					followActor.posX = 61440 - tmpArea[2];
				}
			} else {
				followActor.posX = edge;
			}
		} else {
			if (activeEntity != null) {
				int[] tmpArea = activeEntity.getBounds();
				if (((-edge < tmpArea[0] && edge >= followActor.posX) || (-edge
						+ 61440 > tmpArea[2] && edge <= followActor.posX))) {
					if (-edge + 61440 >= tmpArea[2]) {
						followActor.posX = 61440 - tmpArea[2];
					} else if ((-edge <= tmpArea[0])
							&& (edge > followActor.posX)) {
						if (activeEntity != null) {
							// Only an entity whose stats[2] is 7 also pins the view to its left
							// limit.
							if ((activeEntity.stats[2] == 7)) {
								followActor.posX = -tmpArea[0];
							}
						}
					}
				} else {
					followActor.posX = edge;
				}
			} else {
				// Without a bounding entity the camera only moves when that shifts the view right,
				// so it never scrolls back left.
				if (followActor.posX > edge)
					followActor.posX = edge;
			}
		}
		// Vertical follow has no area bounds here; updateCamera clamps it afterwards.
		followActor.posY = -cameraTarget.posY + 40960 - vY + 5632;
	}

	/**
	 * The target's block is 264 by 220 pixels (67584 and 56320 in fixed point); entering a new
	 * block sets barrierActive, scrolls to its pixel origin and jumps the camera, which then eases
	 * by 1/8 per frame in Actor.mode 0 and by 1/4 otherwise.
	 */
	private static void adjustCameraTile() {
		if (cameraTarget == null)
			return;
		int vX = -cameraTarget.posX + 30720;
		int vY = -cameraTarget.posY + 40960 + 5632;
		int blockLeft = -followActor.posX;
		int edge = -followActor.posY;
		if (cameraTarget != null) {
			blockLeft = cameraTarget.posX - (0 << 8);
			edge = cameraTarget.posY - 11264;
		}
		// Snap to the screen-sized tile block that holds the target
		blockLeft = blockLeft / 67584 * 67584;
		edge = edge / 56320 * 56320;
		if (extraU != blockLeft || lastAxis != edge) {
			extraU = blockLeft;
			lastAxis = edge;

			barrierActive = true;
			scrollTo(blockLeft >> 8, edge >> 8);
			followActor.posX = vX;
			followActor.posY = vY;
		}

		if (Actor.mode == 0) {
			followActor.posX = (7 * followActor.posX + vX) >> 3;
			followActor.posY = ((7 * followActor.posY + vY) >> 3);
		} else {
			followActor.posX = (3 * followActor.posX + vX) >> 2;
			followActor.posY = (3 * followActor.posY + vY) >> 2;
		}
		// Horizontal clamps keep the 240-pixel view inside the current block.
		if (-followActor.posX < blockLeft)
			followActor.posX = -blockLeft;

		if (-followActor.posX + 61440 > blockLeft + 67584)
			followActor.posX = -blockLeft - 67584 + 61440;
	}

	/**
	 * Halves the gap to the goal on every call, so a 1000-unit gap becomes 500, then 250; without
	 * a target, (bonusScore, bonusRound) is a world pixel point placed at screen (120, 160), and with
	 * one it is an offset from the target.
	 */
	private static void centerCamera() {
		int vX = 0;
		int vY = 0;
		if (cameraTarget == null) {
			vX = -bonusScore + 120;
			vY = -bonusRound + 160;
			vX <<= 8;
			vY <<= 8;
		} else {
			vX = -cameraTarget.posX + 30720;
			vY = -cameraTarget.posY + 40960;
			vX = vX - (bonusScore << 8);
			vY = vY - (bonusRound << 8);
		}

		followActor.posX = (vX + followActor.posX) >> 1;
		followActor.posY = (vY + followActor.posY) >> 1;
	}

	/**
	 * During levelPhase 110 and 111 only the shake is applied; otherwise the strategy runs, then
	 * the clamps, and the shake is added last so it is not clamped away.
	 */
	private static void updateCamera() {
		followActor.posX -= viewX & ~255;
		viewX = 0;
		followActor.posY -= viewY & ~255;
		viewY = 0;
		if (levelPhase == 110 || levelPhase == 111) {

			if (barrierType > 0) {
				followActor.posX += barrierType % 2 == 0 ? barrierType << 7
						: -(barrierType << 7);
				viewX = barrierType % 2 == 0 ? barrierType << 7
						: -(barrierType << 7);
				barrierType--;
			}
			if (barrierState > 0) {
				followActor.posY += barrierState % 2 == 0 ? barrierState << 7
						: -(barrierState << 7);
				viewY = barrierState % 2 == 0 ? barrierState << 7
						: -(barrierState << 7);
				barrierState--;
			}
			return;
		}
		switch (cameraMode) {
		case 0:
			adjustCameraHorizontal();
			break;
		case 1:
			adjustCameraTile();
			break;
		case 2:
			cameraMode = 0;
			centerCamera();
			cameraTarget = spawnActor;
			break;
		case 3:
			centerCamera();
			break;
		}

		if (barrierTimer > 0)
			barrierTimer--;
		// Map cells are 22 pixels wide; a 40-column map with clipWidth 240 gives limitX = -((880 -
		// 240) << 8) = -163840.
		int limitX = -((22 * mapWidth - clipWidth) << 8);
		int limitY = -((22 * mapHeight - bottomLimit) << 8);
		// Levels marked -1 stop at both horizontal edges; any other level has no left clamp and
		// streams in a new section once the view passes the right edge.
		if (rankTargets[currentLevel] == -1) {
			if (followActor.posX > 0)
				followActor.posX = 0;
			if (followActor.posX < limitX)
				followActor.posX = limitX;
		} else {
			if (followActor.posX < limitX)
				scrollMap();
		}
		if (followActor.posY > 0)
			followActor.posY = 0;
		if (followActor.posY < limitY)
			followActor.posY = limitY;
		if (barrierType > 0) {
			followActor.posX += barrierType % 2 == 0 ? barrierType << 7
					: -(barrierType << 7);
			viewX = barrierType % 2 == 0 ? barrierType << 7
					: -(barrierType << 7);
			barrierType--;
		}
		if (barrierState > 0) {
			followActor.posY += barrierState % 2 == 0 ? barrierState << 7
					: -(barrierState << 7);
			viewY = barrierState % 2 == 0 ? barrierState << 7
					: -(barrierState << 7);
			barrierState--;
		}
	}

	/**
	 * Places the camera on the target at once, with no easing; a hero riding an owner of kind 15
	 * takes its screen x from that owner's corners instead of the center.
	 */
	public static void focusOn(Actor target) {
		int ownerOffsetX = 0;
		if (target == spawnActor && spawnActor.owner != null
				&& spawnActor.owner.kind == 15) {
			int[] actorUVs = spawnActor.owner.getCorners();
			ownerOffsetX = (spawnActor.owner.posX >> 8) - actorUVs[0];
			followActor.posX = -target.posX + (ownerOffsetX << 8);
		} else {
			followActor.posX = -target.posX + 30720;
		}
		followActor.posY = -target.posY + 46592;
	}

	/**
	 * Keeps the last 13 map columns as the first 13, fills the rest from altTileMap, and shifts
	 * the camera and every actor by the removed width so nothing moves on screen.
	 */
	private static void scrollMap() {
		int newMapWidth = 0;
		int newMapHeight = 0;

		boolean switchSection = false;
		int i = 0;
		int j = 0;
		int k = 0;

		int m = 0;
		int n = 0;
		newMapWidth = mapWidth;
		newMapHeight = mapHeight;
		// The first switch reallocates mapTiles as altCols+13 by altRows and copies the old tail
		// into its last 13 columns; with an old width of 50, columns 37..49 are kept and dx covers
		// 37 cells.
		if (currentMap != altTileMapB) {
			switchSection = true;
			objectCount = 0;
			spawnY = 0;
			currentMap = altTileMapB;
			mapWidth = altCols + 13;
			mapHeight = altRows;
			mapArea = mapWidth * mapHeight;
			byte[] newMapData = new byte[mapArea];
			for (k = newMapWidth - 13; k < newMapWidth; k++) {
				for (m = 0; m < newMapHeight; m++)
					newMapData[k - newMapWidth + mapWidth + m * mapWidth] = mapTiles[k
							+ m * newMapWidth];
			}
			mapTiles = newMapData;
		}
		int dx = 22 * altCols << 8;
		if (switchSection)
			dx = 22 * (newMapWidth - 13) << 8;
		followActor.posX += dx;
		for (i = 0; i < objectsInUse; i++) {
			objects[i].posX -= dx;
			if (objects[i].animationFrames != null) {
				objects[i].animationFrames[0] -= dx;
				objects[i].animationFrames[2] -= dx;
			}

			if (objects[i].kind == 7 && switchSection) {
				objects[i].stats[0] -= levelPar;
			}
			if (objects[i].kind == 6) {
				objects[i].stats[25] -= dx;
			}
			if ((objects[i].kind == 25) && (objects[i].stats[0] == 2))
				continue;
			// Actors pushed left of x 0 are deactivated by setting kind 0, except the three actors
			// Actor holds references to.
			if (objects[i].posX < 0 &&
					 !(objects[i] == Actor.lowerSprite) &&
					!(objects[i] == Actor.heldActor) &&
					 !(objects[i] == Actor.leaderActor)) {
				objects[i].kind = 0;
			}

		}
		// Removal shifts the rest of the array down, and i-- re-checks the actor moved into slot
		// i.
		for (i = 0; i < effectCount; i++) {
			effects[i].posX -= dx;
			effects[i].animationFrames[0] -= dx;
			effects[i].animationFrames[2] -= dx;
			if (effects[i].animationFrames[2] < 0) {
				effectCount--;
				for (j = i; j < effectCount; j++) {
					effects[j] = effects[j + 1];
				}
				i--;
			}
		}
		// Runs after the shift, copying the last 13 columns into the first 13 before new tiles
		// overwrite the rest.
		for (m = 0; m < mapHeight; m++) {
			for (n = 0; n < 13; n++)
				mapTiles[n + m * mapWidth] = mapTiles[n + mapWidth - 13 + m
						* mapWidth];
		}

		for (m = 0; m < mapHeight; m++) {
			for (n = 13; n < mapWidth; n++)
				mapTiles[n + m * mapWidth] = altTileMap[n - 13 + m * altCols];
		}

		loadLevel(true, switchSection, 13, false);
	}

	private static void setLevelPhase(int state) {
		levelPhase = state;
	}

	/**
	 * tick applies a pending value other than -1 as the next levelPhase at the end of a gameplay
	 * frame and then resets it to 0.
	 */
	private static void setSubState(int subState) {
		pendingLevelPhase = subState;
	}

	/**
	 * True only in mode 4 with levelPhase 0 and no cutscene running.
	 */
	private static boolean isReadyToPlay() {
		if (currentMode != 4)
			return false;
		if (levelPhase == 110 || levelPhase == 111 || levelPhase == 11) {
			return false;
		}
		if (levelPhase != 0 || resultX > 0)
			return false;

		return true;
	}

	/**
	 * Returning true makes tick abandon the rest of the frame.
	 */
	private static boolean restartIfReady() {
		if (!isReadyToPlay())
			return false;
		stopAllSounds();
		System.gc();
		pushMenuState();
		setMenu(keyCodes, 1);
		setState(6);

		return true;
	}

	/**
	 * stats[1] is the current value, stats[3] the next, stats[2] a duration in seconds and
	 * stats[4] a hold time; with stats[2] = 3 the step ends once activeTimerMs reaches 5000.
	 */
	private static void tickBonusTimer() {
		if (activeDialog != null) {
			if (activeTimerMs / 1000 > activeDialog.stats[2] + 1) {
				if (activeDialog.stats[1] == activeDialog.stats[3]
						|| activeDialog.stats[3] == -1) {
					activeDialog = null;
				} else {
					activeTimerMs = 0;
					activeDialog.stats[1] = activeDialog.stats[3];
					// stats[4] is turned from seconds into milliseconds, and while stats[1] equals
					// stats[3] the timer stops advancing until that hold drops below zero.
					activeDialog.stats[4] *= 1000;
				}
			}
			if (activeDialog != null) {
				if (activeDialog.stats[1] == activeDialog.stats[3]) {
					activeDialog.stats[4] -= frameDelta;
					if (activeDialog.stats[4] >= 0)
						return;
				}
				activeTimerMs += frameDelta;
			}
		}
	}

	/**
	 * Each frame whose input has the bit of the next baseCosts entry advances the sequence, and
	 * finishing it toggles Actor.busy; 20 frames without a match restart it, and a key held across
	 * frames can advance several steps.
	 */
	private static void updateComboInput() {
		if ((inputMask & baseCosts[comboIndex]) != 0) {
			comboIndex++;
			if (comboIndex == baseCosts.length) {
				Actor.eventFlag = !Actor.eventFlag;
				comboIndex = 0;
			}
			comboTimeout = 20;
		} else {
			comboTimeout--;
			if (comboTimeout <= 0) {
				comboTimeout = 20;
				comboIndex = 0;
			}
		}
	}

	/**
	 * Timers run before the levelPhase dispatch, so they keep counting during cutscenes, which
	 * return early.
	 */
	private static void tick() {
		if (pauseMenuDelay >= 0)
			pauseMenuDelay--;

		if ((inputMask & 0x10000) != 0 || pauseMenuDelay == 0) {
			if (restartIfReady()) {
				return;
			}
		}
		if (touchCount > 0) {
			touchCount--;
			if (touchCount == 0) {
				touchData = null;
			}
		}
		if (delayMs > 0) {
			helper.nextFrame();
			delayMs -= frameDelta;
		}
		if (effectTimerMs > 0) {
			effectTimerMs -= frameDelta;
		}
		if (rewardBonus != -1) {

			// Bobbing speed falls off with the hero's distance from the anchor point
			int xx = spawnActor.posX - rewardBonus;
			int yy = spawnActor.posY - rewardTotal;
			xx >>= 8;
			yy >>= 8;
			// m is the squared pixel distance, so value drops from 8 at the anchor to 4 at 880
			// pixels; at 440 pixels m = 193600 and value = 8 - 1 = 7.
			int m = xx * xx + yy * yy;
			int maxMVal = 880 * 880;
			int value;
			if (m > maxMVal) {
				value = 4;
			} else if (m == 0) {
				value = 8;
			} else {
				value = 8 - (4 * m) / maxMVal;
			}
			// Keeps the current direction of rewardKills and sets its size to value << 16.
			rewardKills = (rewardKills < 0 ? -value : value) << 16;
		}
		// backgroundColor bounces between rewardCoins and rewardTime, and rewardKills flips sign at each
		// limit.
		backgroundColor += rewardKills;
		if (backgroundColor >= rewardTime) {
			backgroundColor = rewardTime;
			rewardKills = -rewardKills;
		}
		if (backgroundColor <= rewardCoins) {
			backgroundColor = rewardCoins;
			rewardKills = -rewardKills;
		}
		if (resultX > 0) {
			resultX--;
			if (resultX <= 0) {
				// Sets dirty bits 2 and 4 once the cutscene countdown ends.
				dirtyFlags |= 6;
			}
			return;
		}

		switch (levelPhase) {
		case 1:
			updateTutorial();
			break;
		case 0:
			updateActors();
			updateGameplay();
			if (pendingLevelPhase != -1) {
				levelPhase = pendingLevelPhase;
				pendingLevelPhase = 0;
			}
			if (activeEntity != null) {
				// stats[1] of -1 means no limit; before the limit sound 21 plays each frame (after
				// a stop on the first frame), and after it showMessage(70) runs.
				if (activeEntity.stats[1] != -1
						&& bonusTimerMs / 1000 < activeEntity.stats[1]) {
					if (bonusTimerMs == 0)
						stopSound();
					playSound(20 + 1);
				} else if (activeEntity.stats[1] != -1
						&& bonusTimerMs / 1000 >= activeEntity.stats[1]) {
					showMessage(70);
				}
				bonusTimerMs += frameDelta;
			}
			if (levelTimeLimits[currentLevel] != -1) {
				// The level clock counts only while clipY is not positive and Actor.mode is not
				// 57.
				if (clipY <= 0 && Actor.mode != 57) {
					rankTarget += frameDelta;
					if (rankTarget >= levelTimeLimits[currentLevel] * 1000) {
						showMessage(70);
					}
				}
			}
			if (difficultyTable[currentLevel] == 2) {
				// During the first 10 seconds, sound 15 plays on frames where randomInt(20) equals
				// elapsedMillis % 15.
				if (elapsedMillis < 10000
						&& randomInt(15 + 5) == (elapsedMillis % (15))) {
					playSound(15);
				}
			}
			tickBonusTimer();
			updateComboInput();
			if (endTime > 0)
				endTime -= frameDelta;
			break;
		case 110:
			tickBonusTimer();
			stepScene();
			break;
		case 111:
			finishCutscene();
			break;
		// The cutscene returns before the camera update, so the camera stays where it was.
		case 11:
			stepScene();
			return;
		}
		if (currentMode == 4)
			updateCamera();
	}

	/**
	 * Per-frame game logic of sub-state 0 after the actors: the pending objective event, then one
	 * tick of every running script slot.
	 */
	private static void updateGameplay() {
		processPendingEvent();
		advanceSprites();
	}

/*
 * Renders a 240x320 MIDP canvas from shared static state. paintScreen picks what to draw from
 * levelPhase, then draws a cutscene on top when one is active. The map is held in an off-screen
 * buffer of 13x19 cells of 22 pixels (286x418) that wraps around in both directions. scrollTo
 * moves this window over the map and asks repaintRegion to redraw only the newly exposed strips;
 * repaintRegion draws tiles through drawTile and then draws cell objects over them through
 * drawTileBlock. drawOverlay and drawObjectiveHud paint the HUD straight onto the screen, and
 * dirtyFlags bits decide which bands are repainted.
 */
// Main game canvas: draws the map, the HUD and the game screens.

   /**
    * Draws the HUD over the frame with a full-screen clip. Every call sets the top and bottom
    * dirty bits, and through bit 32 the health bar, so these are redrawn each frame. The gauge,
    * score, health, companion, one-shot effect bar, objective HUD, notices and dialog follow in
    * that order, each painting over the ones before it.
    */
   private static void drawOverlay(Graphics gfx) {
      dirtyFlags |= 6;
      gfx.setClip(0, 0, 240, 320);
      SpriteSheet.prepareGraphics(gfx);
      if ((Actor.mode == 39 && Actor.bossActive) || Actor.mode == 44 || Actor.mode == 56 || Actor.mode == 55) {
         // The gauge blinks while gaugeBlinkTimer counts down: it shows when gaugeBlinkTimer % 8 is below 4, so four
         // frames on and four off. Once gaugeBlinkTimer is negative the gauge stays visible and the
         // countdown stops.
         if (Actor.gaugeBlinkTimer < 0 || Actor.gaugeBlinkTimer % 8 < 4) {
            sprites[10].drawFrame(gfx, 84, 120, 115, 0);
            // Needle tip x comes from attackCount in units of 1/256. An attackCount of 8192 gives
            // 32, and 32*35/64 = 17, so the tip lands at 136; -8192 gives 102, to the left of 120.
            int lineEndAngle = 120 + (Actor.attackCount >> 8) * 35 / 64 - 1;
            // A black shadow is drawn first, with lines offset by up to two pixels, then four red
            // lines one pixel apart give the needle its thickness.
            gfx.setColor(0);
            gfx.drawLine(120, 132, lineEndAngle, 105);
            gfx.drawLine(122, 130, lineEndAngle, 105);
            gfx.setColor(16711680);
            gfx.drawLine(120, 130, lineEndAngle, 105);
            gfx.drawLine(120, 131, lineEndAngle, 105);
            gfx.drawLine(121, 130, lineEndAngle, 105);
            gfx.drawLine(121, 131, lineEndAngle, 105);
         }

         if (Actor.gaugeBlinkTimer >= 0) {
            --Actor.gaugeBlinkTimer;
         }

         if (Actor.mode != 44 && Actor.mode != 56 && Actor.mode != 55) {
            // A magnitude below 8192 picks the weaker pose (39 or 41) and a larger one picks 40 or
            // 42. The sign picks the left side (x 62) or the right side (x 178), and zero draws no
            // pose.
            if (Math.abs(Actor.attackCount) < 8192) {
               if (Actor.attackCount > 0) {
                  helper.setAnimation(39);
                  helper.drawAt(gfx, 62, 105);
               }

               if (Actor.attackCount < 0) {
                  helper.setAnimation(41);
                  helper.drawAt(gfx, 178, 105);
               }
            } else {
               if (Actor.attackCount > 0) {
                  helper.setAnimation(40);
                  helper.drawAt(gfx, 62, 105);
               }

               if (Actor.attackCount < 0) {
                  helper.setAnimation(42);
                  helper.drawAt(gfx, 178, 105);
               }
            }
         } else {
            // Modes 44, 56 and 55 use one fixed pose: centered for mode 44, near the right edge
            // for the other two.
            helper.setAnimation(19);
            if (Actor.mode == 44) {
               helper.drawAt(gfx, 120, 85);
            } else {
               helper.drawAt(gfx, 210, 120);
            }
         }
      }

      if (delayMs > 0L) {
         helper.drawAt(gfx, 220, 230);
      }

      if ((dirtyFlags & 2) != 0) {
         // The score is hidden on level 3 and while an objective of type 1, 2, 3, 5 or 6 is
         // active; in those cases drawObjectiveHud shows a counter of its own.
         if (currentLevel != 3 && (activeEntity == null || activeEntity.stats[2] != 1 && activeEntity.stats[2] != 3 && activeEntity.stats[2] != 6 && activeEntity.stats[2] != 5 && activeEntity.stats[2] != 2)) {
            // Weighted sum of the grid counters. type0Kills, type2Kills, type3Kills, type1Kills and itemsCollected take
            // their weights from the difficulty row, while captivesFreed always counts 200; for example,
            // captivesFreed of 3 alone adds 600.
            int score = type0Kills * ammoCosts[difficulty] + type2Kills * bonusTableB[difficulty] + type3Kills * bonusTableD[difficulty] + type1Kills * bonusTableC[difficulty] + itemsCollected * bonusTableE[difficulty] + captivesFreed * 200;
            font.setPalette(0);
            // scoreFlashTimer is a highlight countdown: while it is positive, the score switches tone every
            // three frames, using tone 1 when scoreFlashTimer/3 is even.
            if (scoreFlashTimer > 0) {
               --scoreFlashTimer;
            }

            if (scoreFlashTimer > 0 && scoreFlashTimer / 3 % 2 == 0) {
               font.setPalette(1);
            }

            font.drawString(formatNumber(score) + "", 205, 20, 36);
            sprites[8].drawFrame(gfx, 13, 192, 30, 0);
            // Shows the active unit's remaining count and icon only for kind 14 with a positive
            // stats[3], and not on levels whose difficultyTable entry is 1.
            if (Actor.leaderActor != null && Actor.leaderActor.kind == 14 && Actor.leaderActor.stats[3] > 0 && difficultyTable[currentLevel] != 1) {
               sprites[25].drawFrame(gfx, sprites[25].getFrameIndex(Actor.attackTable[Actor.leaderActor.stats[1]][0], 0), 202, 70, 0);
               font.setPalette(1);
               font.drawString(Actor.leaderActor.stats[3] + "", 212, 50, 33);
            }
         }

         if (levelPhase != 110) {
            gfx.setColor(backgroundColor);
            gfx.fillRect(0, 0, 240, 0);
         }

         // The bitmap text blinks two frames on and two off, driven by touchCount. When there is
         // no bitmap, bit 2 is cleared here.
         if (touchData != null) {
            if (touchCount % 4 < 2) {
               focusObject.setPalette(4);
               focusObject.drawString(touchData, 3, 5, 20);
            }
         } else {
            dirtyFlags &= -3;
         }
      }

      // After the bottom band is painted, bit 4 is cleared and bit 32 is set, so the health bar is
      // always repainted right after it.
      if ((dirtyFlags & 4) != 0) {
         if (levelPhase != 110) {
            gfx.setColor(backgroundColor);
            gfx.fillRect(0, 320, 240, 0);
         }

         if (isReadyToPlay()) {
            sprites[8].drawFrame(gfx, 20, 12, 318, 0);
         }

         dirtyFlags &= -5;
         dirtyFlags |= 32;
      }

      if ((dirtyFlags & 32) != 0) {
         // Bit 32 stays set only when deaths differs from lastHealth on an even frame, and then
         // the new value is recorded. Otherwise the bit is cleared, but the bar below is still
         // drawn in this call.
         if (Actor.deaths != lastHealth && animTick % 2 == 0) {
            lastHealth = Actor.deaths;
         } else {
            dirtyFlags &= -33;
         }

         // The bar's base width of 80 grows by 12 for each of counters[0] and counters[5] that is
         // above 1, and the frame pair shifts by one each time to match. Fill =
         // barWidth*deaths/defaultDamage, for example 92*50/100 = 46 pixels. The highlight and
         // shadow lines are two pixels shorter than the fill.
         if (Actor.deaths > 0) {
            int barWidth = 80;
            int leftFrame = 1;
            int rightFrame = 4;
            if (counters[0] > 1) {
               barWidth += 12;
               ++leftFrame;
               ++rightFrame;
            }

            if (counters[5] > 1) {
               barWidth += 12;
               ++leftFrame;
               ++rightFrame;
            }

            sprites[8].drawFrame(gfx, leftFrame, 30, 7, 0);
            gfx.setColor(16753152);
            gfx.fillRect(33, 9, barWidth * Actor.deaths / Actor.defaultDamage - 2, 1);
            gfx.setColor(16711680);
            gfx.fillRect(32, 10, barWidth * Actor.deaths / Actor.defaultDamage, 8);
            gfx.setColor(11932160);
            gfx.fillRect(33, 18, barWidth * Actor.deaths / Actor.defaultDamage - 2, 1);
            sprites[8].drawFrame(gfx, rightFrame, 30, 7, 0);
            // The power bar is skipped in mode 30, during a type 9 objective, and while bossActor
            // has kind 0.
            if (Actor.mode != 30 && (activeEntity == null || activeEntity.stats[2] != 9) && (bossActor == null || bossActor.kind != 0)) {
               Actor.drawPowerBar(gfx, 30, 25, Actor.powerGauge);
            }
         }
      }

      // The end check is made before the animation advances. Once the last frame has been reached,
      // the companion is switched to animation 0 before it is drawn.
      boolean lastFrame = Actor.companion.isLastFrame();
      Actor.companion.nextFrame();
      if (lastFrame) {
         Actor.companion.setAnimation(0);
      }

      Actor.companion.drawAt(gfx, 0, 35);
      sprites[9].setPalette(0);
      // pendingEffect is one-shot: its bar is drawn for this frame only and the reference is then
      // cleared, so it must be set again every frame to stay on screen.
      if (pendingEffect != null) {
         if (pendingEffect.kind == 3 && pendingEffect.stats[1] == 3) {
            sprites[9].drawFrame(6, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, pendingEffect.stats[5], pendingEffect.stats[22], 37107);
         }

         if (pendingEffect.kind == 25 && pendingEffect.stats[0] == 4) {
            sprites[9].drawFrame(16, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, pendingEffect.stats[4], pendingEffect.stats[5], 37107);
         }

         pendingEffect = null;
      }

      drawObjectiveHud(gfx);
      // clipY counts down notice 406. At 30 it restarts sound 25, and on reaching 0 it places an
      // object of kind Actor.kindCountE. In mode 57 the notice stays up even when clipY is 0.
      // Otherwise cameraY counts down notice 405.
      if (Actor.mode != 57 && clipY <= 0) {
         if (cameraY > 0) {
            drawCaption(gfx, 405);
            --cameraY;
         }
      } else {
         drawCaption(gfx, 406);
         if (clipY == 30) {
            stopSound();
            playSound(25);
         }

         if (clipY > 0) {
            --clipY;
            if (clipY == 0) {
               enterLevel(Actor.kindCountE, 0, 0, 0);
            }
         }
      }

      // The dialog is drawn while stats[1] differs from stats[3] or while stats[4] is negative.
      if (activeDialog != null && (activeDialog.stats[1] != activeDialog.stats[3] || activeDialog.stats[4] < 0)) {
         drawDialog(gfx);
      }

   }

   /**
    * Draws the objective counters in the top-right corner. On level 3 this is a level-wide count
    * against lockCount. Then it draws either the level timer or the timer and counter for
    * activeEntity's objective type, plus a progress bar for types 7, 8, 9 and 11.
    */
   private static void drawObjectiveHud(Graphics gfx) {
      if (currentLevel == 3) {
         sprites[8].drawFrame(gfx, 9, 195, 42, 0);
         font.setPalette(1);
         font.drawString(type0Kills + type2Kills + type1Kills + type3Kills + " / " + lockCount, 195, 22, 17);
         focusObject.setPalette(4);
         focusObject.drawString(disassemble(541), 195, 9, 17);
      }

      if (levelTimeLimits[currentLevel] != -1) {
         sprites[8].drawFrame(gfx, 9, 195, 42, 0);
         font.setPalette(1);
         long timeLeft;
         // Remaining seconds = limit minus elapsed whole seconds; for example, a limit of 60 with
         // rankTarget 57500 gives 3. Above 5 the number is drawn steadily; at 5 or less it shows
         // on half of every 8 frames, over warning frame 18.
         if ((timeLeft = levelTimeLimits[currentLevel] - rankTarget / 1000) > 5L || animTick % 8 < 4) {
            if (timeLeft < 6L) {
               sprites[8].drawFrame(gfx, 18, 195, 42, 0);
            }

            font.drawString("" + timeLeft, 195, 22, 17);
         }

         focusObject.setPalette(4);
         focusObject.drawString(disassemble(539), 195, 9, 17);
      } else if (activeEntity != null) {
         // Types 3 and 6 draw the timer at x 165 and cameraX against the target stats[3] at x 207,
         // then draw helper at the screen center. Type 5 does the same without helper. A stats[1]
         // of -1 skips the timer.
         if (activeEntity.stats[2] == 3) {
            sprites[8].drawFrame(gfx, 9, 195, 42, 0);
            if (activeEntity.stats[1] != -1) {
               font.setPalette(1);
               long timeLeft;
               if ((timeLeft = (long)activeEntity.stats[1] - bonusTimerMs / 1000L) > 5L || animTick % 8 < 4) {
                  if (timeLeft < 6L) {
                     sprites[8].drawFrame(gfx, 18, 195, 42, 0);
                  }

                  font.drawString("" + timeLeft, 165, 22, 17);
               }

               focusObject.setPalette(4);
               focusObject.drawString(disassemble(539), 165, 9, 17);
            }

            font.setPalette(1);
            font.drawString(cameraX + " / " + activeEntity.stats[3], 207, 22, 17);
            focusObject.setPalette(4);
            focusObject.drawString(disassemble(540), 207, 9, 17);
            helper.drawAt(gfx, centerX, centerY);
         }

         if (activeEntity.stats[2] == 6) {
            sprites[8].drawFrame(gfx, 9, 195, 42, 0);
            if (activeEntity.stats[1] != -1) {
               font.setPalette(1);
               long timeLeft;
               if ((timeLeft = (long)activeEntity.stats[1] - bonusTimerMs / 1000L) > 5L || animTick % 8 < 4) {
                  if (timeLeft < 6L) {
                     sprites[8].drawFrame(gfx, 18, 195, 42, 0);
                  }

                  font.drawString("" + timeLeft, 165, 22, 17);
               }

               focusObject.setPalette(4);
               focusObject.drawString(disassemble(539), 165, 9, 17);
            }

            font.setPalette(1);
            font.drawString(cameraX + " / " + activeEntity.stats[3], 207, 22, 17);
            focusObject.setPalette(4);
            focusObject.drawString(disassemble(540), 207, 9, 17);
            helper.drawAt(gfx, centerX, centerY);
         }

         if (activeEntity.stats[2] == 5) {
            sprites[8].drawFrame(gfx, 9, 195, 42, 0);
            if (activeEntity.stats[1] != -1) {
               font.setPalette(1);
               long timeLeft;
               if ((timeLeft = (long)activeEntity.stats[1] - bonusTimerMs / 1000L) > 5L || animTick % 8 < 4) {
                  if (timeLeft < 6L) {
                     sprites[8].drawFrame(gfx, 18, 195, 42, 0);
                  }

                  font.drawString("" + timeLeft, 165, 22, 17);
               }

               focusObject.setPalette(4);
               focusObject.drawString(disassemble(539), 165, 9, 17);
            }

            font.setPalette(1);
            font.drawString(cameraX + " / " + activeEntity.stats[3], 207, 22, 17);
            focusObject.setPalette(4);
            focusObject.drawString(disassemble(540), 207, 9, 17);
         }

         // Types 1 and 2 match type 5, except that the counter text has no spaces around the
         // slash.
         if (activeEntity.stats[2] == 1 || activeEntity.stats[2] == 2) {
            sprites[8].drawFrame(gfx, 9, 195, 42, 0);
            if (activeEntity.stats[1] != -1) {
               font.setPalette(1);
               long timeLeft;
               if ((timeLeft = (long)activeEntity.stats[1] - bonusTimerMs / 1000L) > 5L || animTick % 8 < 4) {
                  if (timeLeft < 6L) {
                     sprites[8].drawFrame(gfx, 18, 195, 42, 0);
                  }

                  font.drawString("" + timeLeft, 165, 22, 17);
               }

               focusObject.setPalette(4);
               focusObject.drawString(disassemble(539), 165, 9, 17);
            }

            font.setPalette(1);
            font.drawString(cameraX + "/" + activeEntity.stats[3], 207, 22, 17);
            focusObject.setPalette(4);
            focusObject.drawString(disassemble(540), 207, 9, 17);
         }

         // These types show only the timer, at x 195, and only when stats[1] is not -1.
         if ((activeEntity.stats[2] == 0 || activeEntity.stats[2] == 4 || activeEntity.stats[2] == 7 || activeEntity.stats[2] == 8 || activeEntity.stats[2] == 9 || activeEntity.stats[2] == 10 || activeEntity.stats[2] == 11) && activeEntity.stats[1] != -1) {
            sprites[8].drawFrame(gfx, 9, 195, 42, 0);
            font.setPalette(1);
            long timeLeft;
            if ((timeLeft = (long)activeEntity.stats[1] - bonusTimerMs / 1000L) > 5L || animTick % 8 < 4) {
               if (timeLeft < 6L) {
                  sprites[8].drawFrame(gfx, 18, 195, 42, 0);
               }

               font.drawString("" + timeLeft, 195, 22, 17);
            }

            focusObject.setPalette(4);
            focusObject.drawString(disassemble(539), 195, 9, 17);
         }

         // Each progress bar reads its current and maximum values from the actor tied to the
         // objective type: exitActor for type 7 (only when its kind is nonzero), bossActor for 9,
         // clickedItem for 8 and bonusObject for 11.
         if (activeEntity.stats[2] == 7 && exitActor.kind != 0) {
            sprites[9].drawFrame(13, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, exitActor.stats[1], exitActor.stats[6], 37107);
         }

         if (activeEntity.stats[2] == 9) {
            sprites[9].drawFrame(12, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, bossActor.stats[1], bossActor.stats[10], 37107);
         }

         if (activeEntity.stats[2] == 8) {
            sprites[9].drawFrame(14, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, clickedItem.stats[1], clickedItem.stats[17], 37107);
         }

         if (activeEntity.stats[2] == 11) {
            sprites[9].drawFrame(15, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, bonusObject.stats[4], bonusObject.stats[9], 37107);
         }

      }
   }

   /**
    * paintScreen calls this after the scene in screen states 0 and 111.
    */
   private static void refreshWeather() {
      updateWeather();
   }

   /**
    * Paints one frame for the current levelPhase; an unlisted state draws only the cutscene, if
    * any. A nonzero cursorState forces all dirty bits and a full tile-buffer redraw, and it is
    * reset at the end, so it acts for one frame only.
    */
   private static void paintScreen(Graphics gfx) {
      SpriteSheet.rowOffset = 0;
      if (cursorState != 0) {
         dirtyFlags = -1;
      }

      if (cursorState != 0) {
         barrierActive = true;
      }

      // In state 0, the world, HUD and scene are drawn before drawOverlay, so the HUD ends up on
      // top. State 11 draws the overlay first and the intro over it.
      switch(levelPhase) {
      case 0:
         drawMap(gfx);
         drawEffects(gfx);
         drawActors(gfx);
         refreshWeather();
         drawOverlay(gfx);
         drawBullets(gfx);
         break;
      case 1:
         drawTutorial(gfx);
         break;
      case 11:
         drawOverlay(gfx);
         drawPlayfield(gfx);
         break;
      case 110:
         drawPlayfield(gfx);
         drawBullets(gfx);
         break;
      case 111:
         drawStageView(gfx);
         refreshWeather();
      }

      if (resultX > 0) {
         drawCutscene(gfx);
      }

      cursorState = 0;
   }

   // Scrolls the tile buffer to the given pixel position, redrawing only the
   // newly exposed rows/columns unless a full redraw is needed.
   private static void scrollTo(int viewX, int viewY) {
      boolean fullRedraw;
      if (!(fullRedraw = barrierActive)) {
         int deltaX;
         int cells;
         // Horizontal step. deltaX is the view's offset from the buffer's left edge. The buffer is
         // 46 pixels wider than the 240-pixel view, so offsets from 0 to 46 need no scrolling.
         if ((deltaX = viewX - mapCellA * 22) < 0) {
            // Scrolling left moves by ceil(-deltaX/22) cells. With viewX 100 and mapCellA 6,
            // deltaX is -32 and cells is 2, so mapCellA becomes 4 and turretLevel moves back two
            // columns, wrapping below 0. A shift of 13 or more cells replaces the whole buffer.
            if ((cells = (-deltaX + 21) / 22) >= 13) {
               fullRedraw = true;
            } else {
               mapCellA -= cells;
               turretLevel -= cells;
               if (turretLevel < 0) {
                  turretLevel += 13;
               }

               // The exposed strip is the new columns at the left edge of the window, over the
               // full buffer height.
               repaintRegion(mapCellA, mapCellB, cells, 19);
            }
         } else if (deltaX > 46) {
            // Scrolling right: a deltaX of 70 gives (70-23)/22 = 2 cells, and the new columns
            // appear at the right end of the window.
            if ((cells = (deltaX - 23) / 22) >= 13) {
               fullRedraw = true;
            } else {
               mapCellA += cells;
               turretLevel += cells;
               if (turretLevel >= 13) {
                  turretLevel -= 13;
               }

               repaintRegion(mapCellA + 13 - cells, mapCellB, cells, 19);
            }
         }
      }

      // Vertical step, skipped when the horizontal step has already chosen a full redraw. The
      // buffer is 98 pixels taller than the 320-pixel view and holds 19 rows of 22.
      if (!fullRedraw) {
         int deltaY;
         int cells;
         if ((deltaY = viewY - mapCellB * 22) < 0) {
            if ((cells = (-deltaY + 21) / 22) >= 19) {
               fullRedraw = true;
            } else {
               mapCellB -= cells;
               barrierCount -= cells;
               if (barrierCount < 0) {
                  barrierCount += 19;
               }

               repaintRegion(mapCellA, mapCellB, 13, cells);
            }
         } else if (deltaY > 98) {
            // For example, a deltaY of 120 gives (120-67)/22 = 2 rows, added at the bottom.
            if ((cells = (deltaY - 67) / 22) >= 19) {
               fullRedraw = true;
            } else {
               mapCellB += cells;
               barrierCount += cells;
               if (barrierCount >= 19) {
                  barrierCount -= 19;
               }

               repaintRegion(mapCellA, mapCellB + 19 - cells, 13, cells);
            }
         }
      }

      // A full redraw starts the window at the view's cell. Near the right or bottom map edge the
      // window is pinned to the last 13 columns or 19 rows, and the overflow becomes the starting
      // wrap offset. For example, mapWidth 40 with viewX/22 of 30 pins mapCellA at 27 and sets
      // turretLevel to 3.
      if (fullRedraw) {
         mapCellA = viewX / 22;
         mapCellB = viewY / 22;
         turretLevel = 0;
         barrierCount = 0;
         if (mapCellA > mapWidth - 13) {
            turretLevel = mapCellA - (mapWidth - 13);
            mapCellA = mapWidth - 13;
         }

         if (mapCellB > mapHeight - 19) {
            barrierCount = mapCellB - (mapHeight - 19);
            mapCellB = mapHeight - 19;
         }

         repaintRegion(mapCellA, mapCellB, 13, 19);
      }

      // Resets the clip that drawTile and drawTileBlock narrowed, then records the position just
      // scrolled to.
      backGraphics.setClip(0, 0, 286, 418);
      barrierActive = false;
      lastTouchX = viewX;
      lastTouchY = viewY;
   }

   /**
    * Redraws a rectangle of map cells into the wrapped buffer. Unless firing is set, it first
    * rebuilds the layer-2 object list for the 4x4-cell blocks that cover the rectangle. The
    * rectangle is then clipped to the current window.
    */
   private static void repaintRegion(int cellX, int cellY, int width, int height) {
      if (!firing) {
         for (int i = 0; i < layerCounts[2]; ++i) {
            spriteUsed[layerThree[i]] = false;
         }

         layerCounts[2] = 0;
         // Block counts round up: a width of 13 gives (13+3)/4 = 4 blocks, and cellX/4 may start
         // one block before the rectangle.
         collectCellObjects(2, cellX / 4, cellY / 4, (width + 4 - 1) / 4, (height + 4 - 1) / 4);
      }

      int endX = cellX + width;
      int endY = cellY + height;
      if (cellX < mapCellA) {
         cellX = mapCellA;
      }

      if (endX > mapCellA + 13) {
         endX = mapCellA + 13;
      }

      if (cellY < mapCellB) {
         cellY = mapCellB;
      }

      if (endY > mapCellB + 19) {
         endY = mapCellB + 19;
      }

      if (cellX < endX && cellY < endY) {
         backGraphics.setClip(0, 0, 286, 418);
         SpriteSheet.prepareGraphics(backGraphics);
         int rowStart = cellY * mapWidth;
         // Buffer pixel position of the first cell: its offset from mapCellA, shifted by the wrap
         // origin, modulo the buffer size, times 22. For example, turretLevel 10 with cellX =
         // mapCellA + 4 gives column 1, which is x 22.
         int startPx = (cellX + (turretLevel - mapCellA)) % 13 * 22;
         int startPy = (cellY + (barrierCount - mapCellB)) % 19 * 22;
         // Single-column and single-row strips use simpler loops. Each loop moves the pixel
         // position back by 286 or 418 when it passes the buffer edge.
         if (width == 1) {
            int py = startPy;

            for (int row = cellY; row < endY; ++row) {
               if (py >= 418) {
                  py -= 418;
               }

               drawTile(cellX + rowStart, startPx, py);
               rowStart += mapWidth;
               py += 22;
            }
         } else if (height == 1) {
            int px = startPx;

            for (int col = cellX; col < endX; ++col) {
               if (px >= 286) {
                  px -= 286;
               }

               drawTile(col + rowStart, px, startPy);
               px += 22;
            }
         } else {
            int px = startPx;

            for (int col = cellX; col < endX; ++col) {
               if (px >= 286) {
                  px -= 286;
               }

               int index = rowStart;
               int py = startPy;

               for (int row = cellY; row < endY; ++row) {
                  if (py >= 418) {
                     py -= 418;
                  }

                  drawTile(col + index, px, py);
                  index += mapWidth;
                  py += 22;
               }

               px += 22;
            }
         }

         // Buffer cell ranges of the drawn rectangle, with exclusive ends; an end that is not
         // above its start means the rectangle wraps. For example, turretLevel 10 over five
         // columns from mapCellA gives 10 to 2, which is drawn as columns 10..12 and 0..1.
         int bufStartX = (cellX + turretLevel - mapCellA) % 13;
         int bufEndX = (endX - 1 + turretLevel - mapCellA) % 13 + 1;
         int bufStartY = (cellY + barrierCount - mapCellB) % 19;
         int bufEndY = (endY - 1 + barrierCount - mapCellB) % 19 + 1;
         int blockX;
         int blockY;
         int blockW;
         int blockH;
         // The buffer wraps around, so the region may be split into up to four blocks.
         if (bufStartX < bufEndX) {
            if (bufStartY < bufEndY) {
               blockX = bufStartX;
               blockY = bufStartY;
               blockW = bufEndX - bufStartX;
               blockH = bufEndY - bufStartY;
            } else {
               drawTileBlock(bufStartX, bufStartY, bufEndX - bufStartX, 19 - bufStartY);
               blockX = bufStartX;
               blockY = 0;
               blockW = bufEndX - bufStartX;
               blockH = bufEndY;
            }
         } else if (bufStartY < bufEndY) {
            drawTileBlock(bufStartX, bufStartY, 13 - bufStartX, bufEndY - bufStartY);
            blockX = 0;
            blockY = bufStartY;
            blockW = bufEndX;
            blockH = bufEndY - bufStartY;
         } else {
            drawTileBlock(bufStartX, bufStartY, 13 - bufStartX, 19 - bufStartY);
            drawTileBlock(bufStartX, 0, 13 - bufStartX, bufEndY);
            drawTileBlock(0, bufStartY, bufEndX, 19 - bufStartY);
            blockX = 0;
            blockY = 0;
            blockW = bufEndX;
            blockH = bufEndY;
         }

         // Draws the last block here, or the only block when nothing wraps.
         drawTileBlock(blockX, blockY, blockW, blockH);
      }
   }

   /**
    * Draws the layer-2 objects over one unwrapped buffer block, clipped to it. Buffer columns
    * before turretLevel hold map columns one window width further on, so there the offset is
    * reduced by 13 cells; rows before barrierCount are reduced by 19 in the same way.
    */
   private static void drawTileBlock(int bufX, int bufY, int width, int height) {
      int offsetCellsX = turretLevel - mapCellA;
      if (bufX < turretLevel) {
         offsetCellsX -= 13;
      }

      int offsetCellsY = barrierCount - mapCellB;
      if (bufY < barrierCount) {
         offsetCellsY -= 19;
      }

      backGraphics.setClip(bufX * 22, bufY * 22, width * 22, height * 22);
      // The shifts cancel out, so this is offsetCellsX*22 pixels. It is added to each object's
      // stored coordinates.
      int offsetX = ((offsetCellsX * 22 << 8) - 0 >> 8) + 0;
      int offsetY = ((offsetCellsY * 22 << 8) - 0 >> 8) + 0;
      int count = layerCounts[2];

      for (int i = 0; i < count; ++i) {
         short index = layerThree[i];
         sprites[stateBytes[index]].drawFrame(objectIds[index], offsetX + objectXs[index], offsetY + objectYs[index], 0);
      }

   }

   /**
    * Draws one map cell into the buffer at the given pixel position, clipped to its 22x22 cell.
    * Indices outside the map are ignored, and tile value 255 is not drawn, so that cell of the
    * buffer keeps what it already held.
    */
   private static void drawTile(int index, int px, int py) {
      if (index >= 0 && index < mapArea) {
         int tile;
         if ((tile = mapTiles[index] & 255) == 255) {
            return;
         }

         backGraphics.setClip(px, py, 22, 22);
         sprites[45].drawFrame(tile, px, py, 0);
      }

   }

/*
 * Loads a level in two stages. loadStep runs one step of a numbered loading sequence chosen by
 * Game.state. It enables the sprite sheets that the current difficultyTable entry and the map
 * records need, loads each enabled sheet from a resource index, builds its images and frees the
 * rest. It then waits for input and starts the level or opens a menu. loadLevel walks the same
 * currentMap record stream again and turns every record into tiles, static objects, the hero or
 * typed Actor instances. It then restores any saved state and resets the camera. Both methods
 * share the static sprites, sectionEnabled and Game fields, so loadStep's map scan must agree with
 * loadLevel's record layout.
 */

    /**
     * Runs the single loading step selected by Game.state. Steps 0 and 6 do nothing, and any value
     * above 15 returns at once. Later steps depend on earlier ones: case 4 needs currentMap, cases
     * 5 and 7 to 11 load only sheets that cases 1 and 4 enabled and that are still null, and case
     * 12 builds images for the sheets loaded by then.
     */
    private static void loadStep() {
        switch (Game.state) {
            case 0: {
                break;
            }
            case 1: {
                // Clears the sheet cache, records the start time and stops sound before the
                // section flags are rebuilt from scratch.
                SpriteSheet.clearCache();
                Game.lastTime = System.currentTimeMillis();
                stopAllSounds();
                // All 39 section flags are cleared first, so sheets enabled by a previous level do
                // not stay enabled unless this level needs them again.
                for (int i = 0; i < 39; ++i) {
                    Game.sectionEnabled[i] = false;
                }
                Game.sectionEnabled[8] = true;
                // Each difficulty value adds its own sheets: 1 adds 0, 1, 2, 5; 2 adds 4, 6; 0
                // adds 0, 1, 3, 5. The sheets set before and after these checks are enabled for
                // every value.
                if (Game.difficultyTable[Game.currentLevel] == 1) {
                    Game.sectionEnabled[0] = true;
                    Game.sectionEnabled[1] = true;
                    Game.sectionEnabled[2] = true;
                    Game.sectionEnabled[5] = true;
                }
                if (Game.difficultyTable[Game.currentLevel] == 2) {
                    Game.sectionEnabled[4] = true;
                    Game.sectionEnabled[6] = true;
                }
                if (Game.difficultyTable[Game.currentLevel] == 0) {
                    Game.sectionEnabled[5] = true;
                    Game.sectionEnabled[0] = true;
                    Game.sectionEnabled[1] = true;
                    Game.sectionEnabled[3] = true;
                }
                Game.sectionEnabled[10] = true;
                Game.sectionEnabled[11] = true;
                Game.sectionEnabled[7] = true;
                Game.sectionEnabled[9] = true;
                Game.sectionEnabled[21] = true;
                Game.sectionEnabled[22] = true;
                Game.sectionEnabled[25] = true;
                // Sheet 45 is read as entry difficultyTable[currentLevel] of "/d10". The load is
                // skipped when that value matches lastLoadedStage and the sheet still exists, so
                // replaying the same value keeps the built sheet.
                if (Game.difficultyTable[Game.currentLevel] != Game.lastLoadedStage || Game.sprites[45] == null) {
                    loadPack("/d10", true);
                    (Game.sprites[45] = new SpriteSheet()).load(readPackEntry(Game.difficultyTable[Game.currentLevel]), 0);
                    closePack();
                    break;
                }
                break;
            }
            case 2: {
                loadPack("/d13", false);
                break;
            }
            case 3: {
                loadMap();
                break;
            }
            case 4: {
                // Scans the map only to find which sheets its records need; the objects themselves
                // are created later by loadLevel.
                closePack();
                resetRegistry();
                final int[] params = new int[22];
                int pos = 0;
                while (pos < currentMap.length) {
                    // Record layout: one length byte, a 2-byte type, 6 bytes of id, x and y, then
                    // length - 4 two-byte params, a 2-byte point count and 6 bytes per point. For
                    // example, length 7 with 2 points takes 1 + 2 + 6 + 6 + 2 + 12 = 29 bytes.
                    // params holds 22 entries, so length must not exceed 26.
                    final int length = currentMap[pos++] & 0xFF;
                    final short type = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
                    // Skips the id, x and y shorts, which this scan does not use.
                    pos += 6;
                    for (int k = 0; k < length - 4; ++k) {
                        params[k] = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
                    }
                    // skip the point list, 6 bytes per point
                    final int skip = ((short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8))) * 6;
                    pos += skip;
                    switch (type) {
                        case 0: {
                            // Tile (type 0) and static-object (type 1) records name their sheet in
                            // params[1]; most other actor types handled below name it in
                            // params[0].
                            Game.sectionEnabled[params[1]] = true;
                            break;
                        }
                        case 20: {
                            Game.sectionEnabled[33] = true;
                            break;
                        }
                        case 1: {
                            Game.sectionEnabled[params[1]] = true;
                            break;
                        }
                        case 23: {
                            Game.sectionEnabled[36] = true;
                            break;
                        }
                        case 24: {
                            Game.sectionEnabled[37] = true;
                            break;
                        }
                        case 25: {
                            Game.sectionEnabled[37] = true;
                            break;
                        }
                        case 26: {
                            Game.sectionEnabled[38] = true;
                            break;
                        }
                        case 27: {
                            Game.sectionEnabled[38] = true;
                            break;
                        }
                        case 22: {
                            Game.sectionEnabled[35] = true;
                            break;
                        }
                        case 9:
                        case 12:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 21:
                        case 28:
                        case 29: {
                            Game.sectionEnabled[params[0]] = true;
                            break;
                        }
                        case 10: {
                            Game.sectionEnabled[params[0]] = true;
                            // If the sheet is loaded but has no target entry for frame params[3],
                            // it is dropped so a later load step can create it again while its
                            // section flag stays set.
                            register(params[0], params[3]);
                            if (Game.sprites[params[0]] != null && (Game.sprites[params[0]].target == null || Game.sprites[params[0]].target[params[3]] == null)) {
                                Game.sprites[params[0]] = null;
                                break;
                            }
                            break;
                        }
                    }
                }
                // Frees every sheet in 0 to 38 that neither the difficulty rules nor the map
                // enabled, before the load steps below allocate new ones.
                for (int sheet = 0; sheet < 39; ++sheet) {
                    if (!Game.sectionEnabled[sheet]) {
                        Game.sprites[sheet] = null;
                    }
                }
                System.gc();
                break;
            }
            case 5: {
                // Sheets 0 to 6 are entries 0 to 6 of "/d3". Each one has all its frames built at
                // once, unlike the sheets in cases 7 to 11, which wait for case 12.
                loadPack("/d3", false);
                for (int index = 0; index < 7; ++index) {
                    if (Game.sectionEnabled[0 + index] && Game.sprites[0 + index] == null) {
                        (Game.sprites[0 + index] = new SpriteSheet()).load(readPackEntry(index), 0);
                        for (int frame = 0; frame < Game.sprites[0 + index].imageCount; ++frame) {
                            Game.sprites[0 + index].createImage(frame, 0, -1, -1);
                        }
                        // Images 42 and 46 are released on every sheet in this range except 2, 3
                        // and 4.
                        if (0 + index != 2 && 0 + index != 3 && 0 + index != 4) {
                            Game.sprites[0 + index].releaseImage(42);
                            Game.sprites[0 + index].releaseImage(46);
                        }
                        Game.sprites[0 + index].finishLoading();
                        // Sheets 5, 1 and 4 also take two image-data parts each, from entries 7
                        // and 8, 9 and 10, and 11 and 12 of the same index. These are read before
                        // closePack is called.
                        if (0 + index == 5) {
                            final byte[][] data = new byte[2][];
                            for (int part = 0; part < 2; ++part) {
                                data[part] = readPackEntry(7 + part);
                            }
                            for (int part = 0; part < 2; ++part) {
                                Game.sprites[5].setImageData(part, data[part]);
                            }
                        }
                        if (0 + index == 1) {
                            final byte[][] data = new byte[2][];
                            for (int part = 0; part < 2; ++part) {
                                data[part] = readPackEntry(9 + part);
                            }
                            for (int part = 0; part < 2; ++part) {
                                Game.sprites[1].setImageData(part, data[part]);
                            }
                        }
                        // Every sheet other than 4 skips the part-loading block below.
                        if (0 + index != 4) {
                            continue;
                        }
                        final byte[][] data = new byte[2][];
                        for (int part = 0; part < 2; ++part) {
                            data[part] = readPackEntry(11 + part);
                        }
                        for (int part = 0; part < 2; ++part) {
                            Game.sprites[4].setImageData(part, data[part]);
                        }
                    }
                }
                closePack();
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                loadPack("/d5", false);
                // Sheet 12 + index is read from entry index, so sheet 15 is entry 3 of "/d5". The
                // next three cases follow the same pattern with bases 22, 27 and 34.
                for (int index = 0; index < 10; ++index) {
                    if (Game.sectionEnabled[12 + index] && Game.sprites[12 + index] == null) {
                        (Game.sprites[12 + index] = new SpriteSheet()).load(readPackEntry(index), 0);
                    }
                }
                closePack();
                break;
            }
            case 8: {
                loadPack("/d6", false);
                for (int index = 0; index < 5; ++index) {
                    if (Game.sectionEnabled[22 + index] && Game.sprites[22 + index] == null) {
                        (Game.sprites[22 + index] = new SpriteSheet()).load(readPackEntry(index), 0);
                    }
                }
                closePack();
                break;
            }
            case 9: {
                loadPack("/d7", false);
                for (int index = 0; index < 7; ++index) {
                    if (Game.sectionEnabled[27 + index] && Game.sprites[27 + index] == null) {
                        (Game.sprites[27 + index] = new SpriteSheet()).load(readPackEntry(index), 0);
                    }
                }
                closePack();
                break;
            }
            case 10: {
                loadPack("/d8", false);
                for (int index = 0; index < 4; ++index) {
                    if (Game.sectionEnabled[34 + index] && Game.sprites[34 + index] == null) {
                        (Game.sprites[34 + index] = new SpriteSheet()).load(readPackEntry(index), 0);
                    }
                }
                closePack();
                break;
            }
            case 11: {
                loadPack("/d9", false);
                // The loop runs once, loading sheet 38 from entry 0 of "/d9".
                for (int index = 0; index < 1; ++index) {
                    if (Game.sectionEnabled[38] && Game.sprites[38] == null) {
                        (Game.sprites[38] = new SpriteSheet()).load(readPackEntry(index), 0);
                    }
                }
                closePack();
                break;
            }
            case 12: {
                // entries of actorY hold (sheet << 16) | frame
                for (int sheet = 0; sheet < Game.sectionEnabled.length; ++sheet) {
                    if (Game.sectionEnabled[sheet]) {
                        for (int slot = 0; slot < Game.actorY.length; ++slot) {
                            if (Game.actorY[slot] != -1 && (Game.actorY[slot] & ~0xFFFF) >> 16 == sheet) {
                                Game.sprites[sheet].keepImage(Game.actorY[slot] & 0xFFFF);
                            }
                        }
                    }
                }
                // Releases images 3, 5 and 7 of sheet 26 before that sheet's images are built
                // below.
                if (Game.sprites[26] != null) {
                    Game.sprites[26].releaseImage(3);
                    Game.sprites[26].releaseImage(5);
                    Game.sprites[26].releaseImage(7);
                }
                // Builds every frame of sheets 1 to 38 that have images and pass isIndexAllowed.
                // Sheet 9 is skipped, and sheet 0 was already built in case 5.
                for (int sheet = 1; sheet < 39; ++sheet) {
                    if (Game.sprites[sheet] != null && Game.sprites[sheet].images != null && isIndexAllowed(sheet) && sheet != 9) {
                        for (int frame = 0; frame < Game.sprites[sheet].imageCount; ++frame) {
                            Game.sprites[sheet].createImage(frame, 0, -1, -1);
                        }
                        Game.sprites[sheet].finishLoading();
                    }
                }
                System.gc();
                break;
            }
            case 13: {
                // Builds sheet 45 only when the difficulty value changed, then records the value.
                // A later case 1 with the same value therefore skips reloading the sheet.
                if (Game.difficultyTable[Game.currentLevel] != Game.lastLoadedStage) {
                    if (isIndexAllowed(45)) {
                        Game.sprites[45].createImage(0, 0, -1, -1);
                        Game.sprites[45].finishLoading();
                    }
                    Game.lastLoadedStage = Game.difficultyTable[Game.currentLevel];
                }
                System.gc();
                break;
            }
            case 14: {
                // A menu is shown only when no saved game state is pending.
                Game.showMenu = !Game.gameActive;
                initLevel();
                break;
            }
            case 15: {
                System.currentTimeMillis();
                long waited = 0L;
                // Lowers state by one and returns without doing anything else, so this step does
                // no work until inputMask becomes non-zero.
                if (Game.inputMask == 0) {
                    Game.state--;
                    return;
                }
                resetInput(4);
                setState(4);
                if (Game.currentLevel != Game.lastStage) {
                    Game.lastStage = Game.currentLevel;
                }
                // Either opens a menu through setLevelPhase(1) or starts play directly. hintTimer is
                // set in both cases.
                if (Game.showMenu) {
                    setLevelPhase(1);
                } else {
                    startLevel();
                }
                Game.hintTimer = 1;
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Parses every currentMap record and creates the matching tile, object or Actor. With reload
     * false the hero and type 11 objects are created, and tiles and static objects are added
     * directly. With reload true, tiles and static objects are added only when wrapCopies is set.
     * columnOffset shifts every x by columnOffset * 22, and clearFirst empties the object lists
     * and restarts id numbering.
     */
    private static void loadLevel(final boolean reload, final boolean wrapCopies, final int columnOffset, final boolean clearFirst) {
        int pos = 0;
        lockCount = 0;
        final int[] params = new int[22];
        final int[] points = new int[60];
        if (clearFirst) {
            clearActors();
        }
        // Id numbering restarts from 0 on a clear or reload; otherwise new ids are offset past the
        // highest id already present.
        if (clearFirst || reload) {
            levelBest = 0;
        }
        levelPar = levelBest;
        // The cached rectangles are rebuilt from the type 5 records in this pass.
        Actor.cachedCount = 0;
        clearWeather(true);
        Actor.levelReady = false;
        // each record: length, type, id, x, y, parameters, point count, points
        while (pos < currentMap.length) {
            final int length = currentMap[pos++] & 0xFF;
            final short type = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            final short rawId = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            // For example, if a previous load left levelBest at 40, raw id 3 becomes 43 here, and
            // levelBest follows the largest id produced.
            final short id = (short)(rawId + levelPar);
            if (levelBest < id) {
                levelBest = id;
            }
            final short rawX = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            final short y = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            // With columnOffset 2 and rawX 10, x becomes 10 + 44 = 54.
            final short x = (short)(rawX + columnOffset * 22);
            int count;
            for (count = 0; count < length - 4; ++count) {
                params[count] = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            }
            // Zero-fills the unused params so values from the previous record do not leak into
            // this one.
            while (count < 22) {
                params[count++] = 0;
            }
            // Each point is three shorts, and points holds 60 entries, so a record may carry at
            // most 20 points.
            final int pointCount = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            for (int k = 0; k < pointCount * 3; ++k) {
                points[k] = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            }
            switch (type) {
                // Tiles with a negative params[2] are never added.
                case 0: {
                    if (!reload) {
                        if (params[2] >= 0) {
                            addObject(params[0], params[1], params[2], x, y);
                        }
                        continue;
                    }
                    if (wrapCopies) {
                        if (params[2] >= 0) {
                            addObject(params[0], params[1], params[2], x, y);
                        }
                        // With altCols 10, a tile at x 250 (at or beyond 220) is also added at x
                        // 30.
                        if (x >= Game.altCols * 22 && params[2] >= 0) {
                            addObject(params[0], params[1], params[2], x - Game.altCols * 22, y);
                        }
                        continue;
                    }
                    continue;
                }
                case 1: {
                    if (!reload) {
                        addObjectActor(x, y, id, params);
                        continue;
                    }
                    if (wrapCopies) {
                        addObjectActor(x, y, id, params);
                        if (x >= Game.altCols * 22) {
                            addObjectActor(x - Game.altCols * 22, y, id, params);
                        }
                        continue;
                    }
                    continue;
                }
                // The hero is created only on a fresh load. A difficulty value of 2 also creates a
                // companion, which is added to itemsShop and flagged with 0x40000, like the effect
                // actor below.
                case 2: {
                    if (!reload) {
                        if (Game.difficultyTable[Game.currentLevel] == 1) {
                            spawnActor = new Actor((byte)2, new int[]{0}, 5, 0, 0, id);
                            Actor.leaderActor = null;
                            spawnActor.variant = 0;
                        } else if (Game.difficultyTable[Game.currentLevel] == 2) {
                            spawnActor = new Actor((byte)2, new int[]{0}, 6, 0, 0, id);
                            Actor.leaderActor = new Actor((byte)14, new int[]{2, 0, -1, 50}, 25, x, y, ++Actor.bestDistance);
                            addActor(Actor.leaderActor);
                            putInFreeSlot(Actor.leaderActor, itemsShop);
                            Actor.leaderActor.flags |= 0x40000;
                            spawnActor.variant = 0;
                        } else if (Game.difficultyTable[Game.currentLevel] == 0) {
                            spawnActor = new Actor((byte)2, new int[]{0}, 5, 0, 0, id);
                            Actor.leaderActor = null;
                            spawnActor.variant = 1;
                        }
                        Actor.hero = spawnActor;
                        Actor.playerState = Actor.defaultState;
                        Actor.savedCompanion = Actor.leaderActor;
                        spawnActor.setAction(0);
                        addActor(spawnActor);
                        Actor.initialPose = spawnActor.getCornersAt(0, 0);
                        Actor.stepCount = 0;
                        spawnActor.parent = null;
                        spawnActor.childActor = null;
                        Actor.heldObject = null;
                        Actor.touchedObject = null;
                        Actor.carriedObject = null;
                        Actor.effectActor = new Actor((byte)17, new int[]{10, 37, 7, 0, -1}, 10, 0, 0, ++Actor.bestDistance);
                        Actor.effectActor.flags |= 0x40000;
                        addActorOnLayer(Actor.effectActor, (byte)7);
                        // Positions are stored with 8 fractional bits, so map x 5 becomes posX
                        // 1280.
                        spawnActor.posX = x << 8;
                        spawnActor.posY = y << 8;
                        spawnActor.setMoveDirection(params[0]);
                        Actor.spawnMode = params[1];
                        // Actor.mode 3 selects control value 1 for the hero; every other mode
                        // selects 0.
                        if (Actor.mode == 3) {
                            spawnActor.altControl = 1;
                        } else {
                            spawnActor.altControl = 0;
                        }
                        focusOn(spawnActor);
                    }
                    continue;
                }
                case 3: {
                    final Actor actor = new Actor((byte)3, params, params[2], x, y, id);
                    putInFreeSlot(actor, activeObjects);
                    actor.setParam(5);
                    addActor(actor);
                    ++lockCount;
                    continue;
                }
                case 4: {
                    final Actor actor = new Actor((byte)4, params, 11, x, y, id);
                    addActor(actor);
                    putInFreeSlot(actor, pickupActors);
                    continue;
                }
                case 5: {
                    // Each type 5 record fills one slot of the cached arrays with the id, x << 8,
                    // y << 8, (x + params[0]) << 8 and (y + params[1]) << 8. Addition binds
                    // tighter than the shift, so x 3 with params[0] 2 gives 1280.
                    Actor.cachedMinX[Actor.cachedCount] = id;
                    Actor.cachedMinY[Actor.cachedCount] = x << 8;
                    Actor.cachedMaxX[Actor.cachedCount] = y << 8;
                    Actor.cachedMaxY[Actor.cachedCount] = x + params[0] << 8;
                    Actor.cachedBounds[Actor.cachedCount] = y + params[1] << 8;
                    ++Actor.cachedCount;
                    continue;
                }
                case 6: {
                    final Actor actor = new Actor((byte)5, params, 10, x, y, id);
                    addActorOnLayer(actor, (byte)7);
                    continue;
                }
                case 7: {
                    final Actor actor = new Actor((byte)6, params, params[2], x, y, id);
                    putInFreeSlot(actor, bulletActors);
                    addActor(actor);
                    // Each type 7 object adds its stats[18] to lockCount rather than a fixed 1.
                    lockCount += actor.stats[18];
                    continue;
                }
                case 8: {
                    final Actor actor = new Actor((byte)7, params, -1, x, y, id);
                    addActorOnLayer(actor, (byte)2);
                    continue;
                }
                case 9: {
                    final Actor actor = new Actor((byte)8, params, params[0], x, y, id);
                    addActor(actor);
                    continue;
                }
                case 10: {
                    final Actor actor = new Actor((byte)10, params, params[0], x, y, id);
                    addActor(actor);
                    putInFreeSlot(actor, doorActors);
                    continue;
                }
                // Type 11 objects are added only on a fresh load and are skipped on reloads.
                case 11: {
                    if (!reload) {
                        final Actor actor = new Actor((byte)11, params, -1, x, y, id);
                        addSpecialActor(actor);
                        continue;
                    }
                    continue;
                }
                case 12: {
                    final Actor actor = new Actor((byte)12, params, params[0], x, y, id);
                    addActor(actor);
                    putInFreeSlot(actor, enemyList);
                    continue;
                }
                case 13: {
                    final Actor actor = new Actor((byte)14, params, 25, x, y, id);
                    addActor(actor);
                    putInFreeSlot(actor, itemsShop);
                    continue;
                }
                case 14: {
                    final Actor actor = new Actor((byte)15, params, params[0], x, y, id);
                    addActor(actor);
                    putInFreeSlot(actor, boxActors);
                    continue;
                }
                case 15: {
                    final Actor actor = new Actor((byte)16, params, params[0], x, y, id);
                    // The insertion slot comes from the new actor's stats[9]; for type 16 it comes
                    // from params[2].
                    addActorOnLayer(actor, (byte)actor.stats[9]);
                    putInFreeSlot(actor, enemyActors);
                    continue;
                }
                case 16: {
                    final Actor actor = new Actor((byte)17, params, params[0], x, y, id);
                    addActorOnLayer(actor, (byte)params[2]);
                    continue;
                }
                case 17: {
                    final Actor actor = new Actor((byte)18, params, params[0], x, y, id);
                    addActor(actor);
                    continue;
                }
                case 18: {
                    final Actor actor = new Actor((byte)19, params, 25, x, y, id);
                    addActor(actor);
                    putInFreeSlot(actor, itemsInfo);
                    continue;
                }
                case 19: {
                    final Actor actor = new Actor((byte)20, params, 25, x, y, id);
                    addActor(actor);
                    continue;
                }
                case 20: {
                    final Actor actor = new Actor((byte)21, params, 33, x, y, id);
                    addActor(actor);
                    bossActor = actor;
                    continue;
                }
                case 21: {
                    final Actor actor = new Actor((byte)22, params, params[0], x, y, id);
                    addActor(actor);
                    putInFreeSlot(actor, itemsDebug);
                    continue;
                }
                case 22: {
                    final Actor actor = new Actor((byte)23, params, 35, x, y, id);
                    addActor(actor);
                    putInFreeSlot(actor, coinActors);
                    continue;
                }
                case 23: {
                    final Actor actor = new Actor((byte)24, params, 36, x, y, id);
                    addActor(actor);
                    exitActor = actor;
                    continue;
                }
                case 24: {
                    final Actor actor = new Actor((byte)25, params, 37, x, y, id);
                    addActor(actor);
                    putInFreeSlot(actor, itemsEvent);
                    continue;
                }
                case 25: {
                    final Actor actor = new Actor((byte)26, params, 37, x, y, id);
                    addActor(actor);
                    putInFreeSlot(actor, barrelActors);
                    continue;
                }
                case 26: {
                    final Actor actor = new Actor((byte)27, params, 38, x, y, id);
                    addActor(actor);
                    clickedItem = actor;
                    continue;
                }
                case 27: {
                    final Actor actor = new Actor((byte)28, params, 38, x, y, id);
                    addActor(actor);
                    continue;
                }
                case 28: {
                    final Actor actor = new Actor((byte)30, params, params[0], x, y, id);
                    addActor(actor);
                    barrierActor = actor;
                    continue;
                }
                case 29: {
                    final Actor actor = new Actor((byte)31, params, params[0], x, y, id);
                    addActor(actor);
                    bonusObject = actor;
                    continue;
                }
                default: {
                    // types 100 to 109 keep their type code
                    if (type < 100 || type > 109) {
                        continue;
                    }
                    final Actor actor = new Actor((byte)type, params, -1, x, y, id);
                    addBackgroundActor(actor);
                    continue;
                }
            }
        }
        // ambientOn is cleared before restoreProgress, so only a value set during that call
        // reaches the hero-position block below.
        if (Game.gameActive) {
            loadObjectStates(Game.audioBuffer);
            Game.ambientOn = false;
            restoreProgress();
        }
        for (int index = 0; index < 706; ++index) {
            final Actor actor;
            if ((actor = Game.allActors[index]) != null) {
                actor.postLoad();
            }
        }
        // The spatial grid is built only after every actor has been created and post-loaded.
        buildSpatialGrid();
        Game.gameActive = false;
        // A fresh load resets the hero and centres on it. A reload keeps the hero's current state,
        // and it also keeps the camera and bonus counters, which are reset below only for fresh
        // loads.
        if (!reload) {
            spawnActor.reset();
            focusOn(Game.spawnActor);
        }
        if (Game.ambientOn) {
            spawnActor.posX = Game.ambientIndex;
            spawnActor.posY = Game.ambientTimer;
            spawnActor.setMoveDirection(Game.ambientVolume);
            Game.ambientOn = false;
            focusOn(Game.spawnActor);
        }
        if (Game.gamePaused) {
            applyPause();
            Game.gamePaused = false;
        }
        if (!reload) {
            Game.cameraTarget = Game.spawnActor;
            Game.cameraMode = 0;
            Game.bonusScore = 0;
            Game.bonusRound = 0;
        }
    }

    /**
     * Runs once at the end of loadLevel while gamePaused is set (a level entered through
     * enterLevel, newGame or jumpToLevel): the hero goes to the entry point that enterLevel stored
     * in ambientIndex/ambientTimer (<< 8 units) when one was given, and the camera centres on it.
     */
    private static void applyPause() {
        if (ambientIndex != 0 || ambientTimer != 0) {
            spawnActor.posX = ambientIndex;
            spawnActor.posY = ambientTimer;
        }
        focusOn(spawnActor);
    }

/*
 * Runs the shown screens of a MIDP game canvas: the message shown before a level, a notice that
 * leads to the main menu, the stage selection screen, and the loader that builds stage selection
 * one step at a time. All state is static and shared, so routines pass information through fields
 * such as stateTimer, animPhase, inputMask and state rather than through parameters. Each
 * screen has an update routine that reads inputMask and advances timers or state, and a draw
 * routine that composes into backBuffer through backGraphics and then copies it to the screen. The
 * cursorState and dirtyFlags flags ask for a rebuild: routines set them to -1, and drawMessage
 * clears cursorState to 0 once it has rebuilt the buffer. Screens hand off through setState, for
 * example 3 for the message, 10 after resetLevelState, 13 for stage selection and 2 for the main menu.
 */
/**
 * Only static state appears here, so the canvas instance and every screen routine read and write
 * the same fields, and the order in which update and draw routines run decides what each one sees.
 */

    /**
     * audioChannel must be set before saveObjectStates so the built bytes include the current
     * character.
     */
    public static void saveCharacter() {
        audioChannel = (byte) currentLevel;
        audioBuffer = saveObjectStates();
        syncRecords(true);
    }

    /**
     * Enters state 3 with a fresh timer; both dirty flags are set so the first frame rebuilds the
     * back buffer with the new text.
     */
    public static void showMessage(int id) {
        messageId = id;
        setState(3);
        selectedIndex = -1;
        playSoundLooped(11, -1);
        stateTimer = 0;
        cursorState = -1;
        dirtyFlags = -1;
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
        if (stateTimer > 6 && inputMask != 0) {
            // Starting the level resets pause, clears pendingAction and restarts state at 0, so
            // the level loader begins at its first step in state 10.
            attempts++;
            gameActive = true;
            gamePaused = false;
            Actor.deaths = Actor.defaultDamage;
            resetLevelState();
            pendingAction = -1;
            setState(10);
            state = 0;
            dirtyFlags = -1;
            cursorState = -1;
        }
    }

    /**
     * Rebuilds the back buffer only when cursorState is nonzero; other frames just copy it, then
     * draw the blinking prompt and two red lines on top.
     */
    private static void drawMessage(Graphics graphics) {
        fullRedraw = false;
        graphics.setClip(0, 0, 240, 320);
        if (cursorState != 0) {
            cursorState = 0;
            backGraphics.setClip(0, 0, 240, 320);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 240, 320);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 116, 240, 88);
            SpriteSheet.prepareGraphics(backGraphics);
            font.setPalette(0);
            drawMessageText();
        }
        if (fullRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawMessageText();
        } else {
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
        SpriteSheet.prepareGraphics(graphics);
        // Four ticks on palette 0, then four on palette 1, repeating every eight ticks.
        focusObject.setPalette(animTick % 8 < 4 ? 0 : 1);
        // With a two-line message messageHeight is 28, so the prompt sits at (320 + 28) / 2 + 10 =
        // 184, just below the centred text block.
        focusObject.drawString(disassemble(75), 120, (320 + messageHeight) / 2 + 10, 3);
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
        messageHeight = measureMessageHeight(text = disassemble(messageId));
        font.drawString(text, 120, 160, 3);
        if (messageId == 70) {
            font.setPalette(1);
            // The heading for message 70 uses text 69 in palette 1, placed from the measured
            // height so it clears the body.
            font.drawString(disassemble(69), 120, (320 - messageHeight) / 2 - 16, 3);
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
        if (cursorState != 0) {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 240, 320);
            // Sheet 41 may be absent, in which case the plain black fill stays as the background.
            if (sprites[41] != null) {
                sprites[41].setPalette(1);
                sprites[41].drawFrame(backGraphics, 0, 120, 160, 0);
            } else {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 240, 320);
            }
            byte[] text = disassemble(78);
            drawBanner(backGraphics, 58, 20, -3004672, -181746, 16777215);
            font.setPalette(0);
            font.drawString(disassemble(77), 120, 68, 3);
            drawBanner(backGraphics, 80, 160, -847151431, -843467302, 16777215);
            short[] lines = font.wrapText(text, 230);
            font.setPalette(0);
            // lineSpacing is stored on the shared font sheet, so the value 3 stays in effect for
            // later wrapped text drawn with font.
            font.lineSpacing = 3;
            font.drawText(backGraphics, text, lines, 120, 160, 0, -1, 3);
            if (stateTimer >= 30) {
                focusObject.setPalette(0);
                drawText(focusObject, backGraphics, 75, 120, 290, 3);
            }
        }
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * At tick 30 cursorState is raised once so drawNotice rebuilds the buffer with the prompt; from
     * then on any key opens the main menu on entry index 1.
     */
    private static void updateNotice() {
        stateTimer++;
        if (stateTimer == 30) {
            cursorState = -1;
        }
        if (stateTimer >= 30 && inputMask != 0) {
            setMenu(introSequence, 1);
            setState(2);
        }
    }

    /**
     * Redraws the whole back buffer every call: background sheet 34, header, then the part for the
     * current animPhase, and copies it to the screen before drawing the unlock button directly
     * on top.
     */
    private static void drawStageSelect(Graphics graphics) {
        backGraphics.setClip(0, 0, 240, 320);
        backGraphics.setColor(4899);
        backGraphics.fillRect(0, 0, 240, 320);
        SpriteSheet.prepareGraphics(backGraphics);
        sprites[34].drawFrame(0, 120, 320, 0);
        sprites[34].drawFrame(1, 120, 320, 0);
        drawLevelInfo(true);
        switch (animPhase) {
            case 0:
                // The clip keeps background, hero and stats above y 226, leaving the lower band
                // for the preview and soft keys drawn after the full clip returns.
                backGraphics.setClip(0, 0, 240, 226);
                drawPartner(backGraphics);
                drawHero(backGraphics);
                // Stages 0 and 5 show the preview actor instead of the stat block;
                // updateStageSelect gives the preview animation 0 for stage 0 and 1 for stage 5.
                if (currentSlot != 0 && currentSlot != 5) {
                    drawMarker(backGraphics);
                }
                backGraphics.setClip(0, 0, 240, 320);
                if (currentSlot == 0 || currentSlot == 5) {
                    buttonB.draw(backGraphics);
                }
                // The left soft key reads text 58 when stage select was opened from the menu and
                // 62 otherwise; the right one is always 66.
                if (openedFromMenu) {
                    drawSoftKeys(backGraphics, 58, 66);
                    break;
                }
                drawSoftKeys(backGraphics, 62, 66);
                break;
            case 1:
                drawPartner(backGraphics);
                break;
            case 2:
                {
                    drawPartner(backGraphics);
                    short[] lines = focusObject.wrapText(disassemble(401), 192);
                    int bubbleWidth;
                    int bubbleHeight;
                    // Multi-line text gets a fixed width of 194 and 8 pixels per line, e.g. three
                    // lines give 194 by 24; a single line uses its measured width and a height of
                    // 8.
                    if (lines[0] > 1) {
                        bubbleWidth = 194;
                        bubbleHeight = 8 * lines[0];
                    } else {
                        bubbleWidth = focusObject.textWidth(disassemble(401));
                        bubbleHeight = 8;
                    }
                    buttonD.drawLabel(backGraphics, 401, bubbleWidth, bubbleHeight);
                    break;
                }
            case 3:
                // not enough currency to unlock the stage
                if (totalScore < levelTable[currentSlot][10]) {
                    fillTranslucent(backGraphics, 0, 100, 240, 60, -843467302);
                    font.setPalette(1);
                    short[] lines = font.wrapText(disassemble(397), 210);
                    font.drawText(disassemble(397), lines, 120, 120, 0, -1, 1);
                    drawSoftKeys(backGraphics, 58, 66);
                    break;
                }
                // Reached only when the stage is affordable; a locked stage then raises
                // dialogOpen and opens a confirm dialog with texts 391, 394 and 393.
                if (counters[currentSlot] == 1) {
                    dirtyFlags = -1;
                    dialogOpen = true;
                    startTransition(391, 394, 393);
                }
                break;
            case 4:
                {
                    font.setPalette(0);
                    backGraphics.setColor(0);
                    backGraphics.fillRect(7, 8, 226, 208);
                    backGraphics.setColor(-138846);
                    backGraphics.fillRect(9, 10, 222, 204);
                    backGraphics.setColor(0);
                    backGraphics.drawRect(16, 115, 208, 94);
                    // Each of the three bars draws a red width from column 4 + 2i, then a green
                    // width from column 5 + 2i over it, so the green part shows the second value
                    // against the first.
                    if (currentSlot != 0 && currentSlot != 5) {
                        font.drawString(disassemble(398), 21, 121, 20);
                        font.drawString(disassemble(399), 21, 133, 20);
                        font.drawString(disassemble(400), 21, 145, 20);
                        for (int i = 0; i < 3; i++) {
                            backGraphics.setColor(0);
                            backGraphics.drawRect(101, 120 + i * 12, 115, 10);
                            backGraphics.setColor(16711680);
                            // Values scale by 120 / 100 with integer division; a value of 50 gives
                            // 60 pixels, 33 gives 39.
                            int maxWidth = levelTable[currentSlot][4 + i * 2] * 120 / 100;
                            backGraphics.fillRect(102, 120 + i * 12 + 1, maxWidth, 9);
                            backGraphics.setColor(65280);
                            int currentWidth = levelTable[currentSlot][5 + i * 2] * 120 / 100;
                            backGraphics.fillRect(102, 120 + i * 12 + 1, currentWidth, 9);
                        }
                    } else {
                        font.drawString(disassemble(402), 21, 133, 20);
                        backGraphics.setColor(0);
                        backGraphics.drawRect(101, 132, 115, 10);
                        backGraphics.setColor(16711680);
                        backGraphics.fillRect(102, 133, 18, 9);
                        backGraphics.setColor(65280);
                    }
                    font.setPalette(0);
                    // Column 1 holds the text id of the stage description, wrapped to 198 pixels
                    // and centred at x 120.
                    short[] lines = font.wrapText(disassemble(levelTable[currentSlot][1]), 198);
                    font.drawText(backGraphics, disassemble(levelTable[currentSlot][1]), lines, 120, 183, 0, -1, 3);
                    drawHero(backGraphics);
                    drawLevelInfo(false);
                    if (counters[currentSlot] == 1) {
                        font.drawString(disassemble(403), 120, 288, 1);
                    }
                    font.drawString(disassemble(404), 120, 285, 1);
                    break;
                }
            default:
                break;
        }
        // The target is switched back to the screen graphics so later sprite text, such as the
        // button label, lands on the screen rather than the buffer.
        SpriteSheet.prepareGraphics(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backBuffer, 0, 0, 0);
        // unlock button, highlighted while the pointer is over it
        if (counters[currentSlot] == 1) {
            graphics.setColor(13482614);
            graphics.fillRect(-2, 284, 244, 20);
            graphics.setColor(7033861);
            graphics.fillRect(-1, 285, 242, 18);
            Graphics buttonGraphics;
            int buttonColor;
            if (isPointerInArea(0, 285, 240, 16)) {
                buttonGraphics = graphics;
                buttonColor = 9925632;
            } else {
                buttonGraphics = graphics;
                buttonColor = 14922771;
            }
            buttonGraphics.setColor(buttonColor);
            graphics.fillRoundRect(0, 286, 240, 16, 10, 10);
            font.drawString(disassemble(389), 120, 288, 1);
        }
    }

    /**
     * Runs the animPhase machine. Cases that change state break to the final assignment; cases
     * that stay put return early, so animPhase only changes at the end.
     */
    private static void updateStageSelect() {
        int nextState;
        switch (animPhase) {
            case 0:
                {
                    // Completion is sampled before update, so transitions react to an animation
                    // that ended on an earlier frame.
                    boolean heroDone = buttonA.isLastFrame();
                    boolean effectDone = buttonC.isLastFrame();
                    buttonA.update();
                    buttonD.update();
                    Actor shown;
                    // Only one of the effect actor and the preview actor is updated each frame,
                    // matching which one drawStageSelect shows for the stage.
                    if (currentSlot != 0 && currentSlot != 5) {
                        shown = buttonC;
                    } else {
                        Actor preview;
                        int anim;
                        if (currentSlot == 0) {
                            preview = buttonB;
                            anim = 0;
                        } else {
                            preview = buttonB;
                            anim = 1;
                        }
                        preview.setAnimation(anim);
                        shown = buttonB;
                    }
                    shown.update();
                    Actor effect;
                    int effectAnim;
                    // A stage with -1 in column 11 has no effect animation and keeps the effect
                    // actor on animation 0.
                    if (levelTable[currentSlot][11] == -1) {
                        effect = buttonC;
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
                            if (buttonC.animId == levelTable[currentSlot][11 + buttonA.facing * 2]) {
                                target = buttonC;
                                anim = 55;
                            } else {
                                target = buttonA;
                                anim = levelTable[currentSlot][2] + buttonA.facing;
                            }
                            target.setAnimation(anim);
                        }
                        int[] row;
                        int base;
                        int offset;
                        if (buttonA.animId != 0 && buttonA.animId != 1) {
                            if (effectDone && buttonC.animId != levelTable[currentSlot][11 + buttonA.facing * 2]) {
                                effect = buttonC;
                                row = levelTable[currentSlot];
                                base = 11;
                                offset = buttonA.facing * 2;
                                effectAnim = row[base + offset];
                                effect.setAnimation(effectAnim);
                            }
                        } else if (effectDone) {
                            // When columns 17 and 18 are set, the effect is moved to the position
                            // for the current facing, columns 17 and 18 for facing 1 or 19 and 20
                            // for facing 0, shifted left by 8 like all actor coordinates here.
                            if (levelTable[currentSlot][17] != -1 && levelTable[currentSlot][18] != -1) {
                                Actor target;
                                int[] positionRow;
                                int yIndex;
                                if (buttonA.facing == 1) {
                                    buttonC.posX = levelTable[currentSlot][17] << 8;
                                    target = buttonC;
                                    positionRow = levelTable[currentSlot];
                                    yIndex = 18;
                                } else {
                                    buttonC.posX = levelTable[currentSlot][19] << 8;
                                    target = buttonC;
                                    positionRow = levelTable[currentSlot];
                                    yIndex = 20;
                                }
                                target.posY = positionRow[yIndex] << 8;
                            }
                            effect = buttonC;
                            row = levelTable[currentSlot];
                            base = 11 + buttonA.facing * 2;
                            offset = 1;
                            effectAnim = row[base + offset];
                            effect.setAnimation(effectAnim);
                        }
                    }
                    // Confirm has three exits: back to the main menu with stage select's sheets
                    // and actors released, state 100 when exitRequested is set, or start the level
                    // in state 10. Each returns at once so no further actor calls happen on the
                    // cleared fields.
                    if ((inputMask & 0x408000) != 0) {
                        if (openedFromMenu) {
                            openedFromMenu = false;
                            setMenu(introSequence, findMenuItem(introSequence, 64));
                            setState(2);
                            SpriteSheet.clearCache();
                            sprites[34] = null;
                            sprites[6] = null;
                            sprites[5] = null;
                            buttonA = null;
                            buttonB = null;
                            buttonC = null;
                            buttonD = null;
                            return;
                        }
                        if (exitRequested) {
                            setState(100);
                            return;
                        }
                        buttonA = null;
                        buttonB = null;
                        buttonC = null;
                        buttonD = null;
                        setState(10);
                        resetLevelState();
                        return;
                    }
                    // left/right step to the previous/next available stage, wrapping around
                    stageChanged: {
                        Actor hero;
                        stageFound: {
                            // Mask 0x1010 steps back and wins when both masks are held; mask
                            // 0x2040 steps forward; with neither, the stageChanged block is
                            // skipped.
                            if ((inputMask & 0x1010) == 0) {
                                if ((inputMask & 0x2040) != 0) {
                                    dirtyFlags = -1;
                                    playSound(13);
                                    currentSlot++;
                                    int inRange;
                                    if (currentSlot > bestTimeSlot - 1) {
                                        inRange = 0;
                                    } else {
                                        inRange = 1;
                                    }
                                    // inRange is 0 after running past the end, which wraps to 0;
                                    // the search stops only at an index for which isAvailable
                                    // returns true. With six stages, stepping forward from 5 wraps
                                    // to 0 and, if 0 is unavailable, moves on to 1.
                                    while (true) {
                                        if (inRange != 0) {
                                            if (!isAvailable(currentSlot)) {
                                                currentSlot++;
                                                if (currentSlot > bestTimeSlot - 1) {
                                                    inRange = 0;
                                                    continue;
                                                }
                                                inRange = 1;
                                                continue;
                                            }
                                            hero = buttonA;
                                            break stageFound;
                                        }
                                        currentSlot = 0;
                                        inRange = 1;
                                    }
                                }
                                break stageChanged;
                            }
                            dirtyFlags = -1;
                            playSound(13);
                            currentSlot--;
                            int inRange;
                            if (currentSlot < 0) {
                                inRange = 0;
                            } else {
                                inRange = 1;
                            }
                            while (true) {
                                if (inRange != 0) {
                                    if (!isAvailable(currentSlot)) {
                                        currentSlot--;
                                        if (currentSlot < 0) {
                                            inRange = 0;
                                            continue;
                                        }
                                        inRange = 1;
                                        continue;
                                    }
                                    hero = buttonA;
                                    break;
                                }
                                // Stepping back below 0 wraps to the last stage, bestTimeSlot - 1,
                                // and keeps searching downward.
                                currentSlot = bestTimeSlot - 1;
                                inRange = 1;
                            }
                        }
                        // A new stage resets the hero to facing 1 at the x from column 15,
                        // restarts the idle countdown and sets the effect to animation 55.
                        hero.facing = 1;
                        buttonA.posX = levelTable[currentSlot][15] << 8;
                        animTimer = 20;
                        buttonC.setAnimation(55);
                    }
                    // Mask 0x4020 on a locked stage moves to the unlock check in animPhase 3.
                    if ((inputMask & 0x4020) != 0 && counters[currentSlot] == 1) {
                        animPhase = 3;
                    }
                    // When a non-idle hero animation ends, the hero turns around and goes back to
                    // its idle animation (0 or 1 by facing) with a fresh countdown.
                    if (heroDone && buttonA.animId != 0 && buttonA.animId != 1) {
                        animTimer = 20;
                        buttonA.facing = 1 - buttonA.facing;
                        Actor hero;
                        int heroX;
                        if (buttonA.facing == 0) {
                            if (levelTable[currentSlot][15] != 120) {
                                hero = buttonA;
                                // 42240 is 165 << 8, the fixed-point form used for actor x; it is
                                // applied only when column 15 is not 120.
                                heroX = 42240;
                                hero.posX = heroX;
                            }
                        } else {
                            hero = buttonA;
                            heroX = levelTable[currentSlot][15] << 8;
                            hero.posX = heroX;
                        }
                        buttonA.setAnimation(0 + buttonA.facing);
                    }
                    // Starting from 20, the countdown reaches -1 on the 21st frame, and from then
                    // on the hero is given the stage animation from column 2 plus facing.
                    if (animTimer >= 0) {
                        animTimer--;
                    }
                    if (animTimer < 0) {
                        buttonA.setAnimation(levelTable[currentSlot][2] + buttonA.facing);
                        return;
                    }
                    return;
                }
            case 1:
                {
                    // The curtain starts in state 1 with flag 0x20000 set by the loader; when its
                    // animation ends the flag is cleared and it restarts as animation 2 at x 40 <<
                    // 8 for state 2.
                    buttonD.update();
                    boolean finished;
                    if (finished = buttonD.isLastFrame()) {
                        buttonD.flags &= ~0x20000;
                        buttonD.setAnimation(2);
                        buttonD.posX = 10240;
                        nextState = 2;
                        break;
                    }
                    return;
                }
            case 2:
                {
                    buttonD.update();
                    boolean finished;
                    if (finished = buttonD.isLastFrame()) {
                        // After the second curtain animation the curtain returns to animation 0
                        // and browsing begins in state 0.
                        buttonD.setAnimation(0);
                        nextState = 0;
                        break;
                    }
                    return;
                }
            case 3:
                // Stays while the stage is locked and affordable, since drawStageSelect then opens
                // the confirm dialog; otherwise the 0x408000 mask returns to browsing.
                if (counters[currentSlot] == 1 && totalScore >= levelTable[currentSlot][10] || (inputMask & 0x408000) == 0) {
                    return;
                }
                nextState = 0;
                break;
            case 4:
                {
                    // Same idle countdown as state 0 without turning; bit 1 closes the panel and
                    // mask 0x4020 on a locked stage goes to the unlock check.
                    boolean heroDone = buttonA.isLastFrame();
                    buttonA.update();
                    if (heroDone) {
                        animTimer = 20;
                        buttonA.setAnimation(0 + buttonA.facing);
                    }
                    if (animTimer >= 0) {
                        animTimer--;
                    }
                    if (animTimer < 0) {
                        buttonA.setAnimation(levelTable[currentSlot][2] + buttonA.facing);
                    }
                    if ((inputMask & 1) != 0) {
                        nextState = 0;
                        break;
                    }
                    if ((inputMask & 0x4020) != 0 && counters[currentSlot] == 1) {
                        nextState = 3;
                        break;
                    }
                    return;
                }
            default:
                return;
        }
        animPhase = nextState;
    }

    /**
     * Clears the screen each call and draws textLayout centred, with subtitleData placed below
     * it at x 236 when present.
     */
    private static void drawScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        focusObject.setPalette(0);
        focusObject.lineSpacing = 6;
        short[] lines;
        // textHeight is line count times line height plus spacing; with two lines, line height 10
        // and spacing 6 it is 32, putting the caption at 106 + 16 + 22 = 144.
        int textHeight = (lines = focusObject.wrapText(textLayout, 232))[0] * (focusObject.lineHeight() + focusObject.lineSpacing);
        focusObject.drawText(graphics, textLayout, lines, 120, 106, 0, -1, 3);
        if (subtitleData != null) {
            short[] captionLines = focusObject.wrapText(subtitleData, 232);
            focusObject.drawText(graphics, subtitleData, captionLines, 236, 106 + textHeight / 2 + 22, 0, -1, 24);
        }
        focusObject.setPalette(0);
        // At step 7 a blinking prompt replaces the label and progress bar, switching palette every
        // 7 ticks.
        if (state == 7) {
            focusObject.setPalette(animTick % 14 < 7 ? 0 : 1);
            focusObject.drawString(disassemble(75), 120, 276, 3);
            return;
        }
        drawText(focusObject, graphics, 76, 120, 276, 3);
        // Progress is shown as state out of 8 steps.
        drawProgressBar(graphics, 298, state, 8);
    }

    // loads the stage selection screen one step per call
    private static void loadStageSelect() {
        // Each case does one unit of work and returns; steps 4, 5 and 7 do nothing.
        switch (state) {
            case 0:
                SpriteSheet.clearCache();
                // Sheets 5 through 11 and those above 38 are kept; the others below 39 and sheet
                // 45 are dropped, while 8 and 10 stay for the actors built in step 6.
                for (int i = 0; i < 39; i++) {
                    if ((i < 7 || i >= 12) && i != 5 && i != 6) {
                        sprites[i] = null;
                    }
                }
                sprites[45] = null;
                followActor.posX = 0;
                followActor.posY = 0;
                scrollX = 0;
                scrollY = 0;
                return;
            case 1:
                if (sprites[34] == null) {
                    // Each sheet is loaded, bounded and built while its archive is open, and the
                    // archive is closed before returning; sheets already present are reused.
                    loadPack("/d8", false);
                    sprites[34] = new SpriteSheet();
                    sprites[34].load(readPackEntry(0), 0);
                    sprites[34].createImage(0, 0, -1, -1);
                    sprites[34].finishLoading();
                    closePack();
                    return;
                }
                break;
            case 2:
                // Type 2 uses sheet 6 with palette 0. Other types use sheet 5, whose two palettes
                // from resources 7 and 8 are loaded only when the sheet is first built, while the
                // palette index is chosen on every pass.
                if (difficultyTable[currentLevel] == 2) {
                    if (sprites[6] == null) {
                        loadPack("/d3", true);
                        sprites[6] = new SpriteSheet();
                        sprites[6].load(readPackEntry(6), 0);
                        sprites[6].createImage(0, 0, -1, -1);
                        sprites[6].finishLoading();
                        closePack();
                    }
                    sprites[6].paletteIndex = 0;
                    return;
                }
                if (sprites[5] == null) {
                    loadPack("/d3", true);
                    sprites[5] = new SpriteSheet();
                    sprites[5].load(readPackEntry(5), 0);
                    sprites[5].createImage(0, 0, -1, -1);
                    sprites[5].finishLoading();
                    byte[][] palettes = new byte[2][];
                    for (int i = 0; i < 2; i++) {
                        palettes[i] = readPackEntry(7 + i);
                    }
                    for (int i = 0; i < 2; i++) {
                        sprites[5].setImageData(i, palettes[i]);
                    }
                    closePack();
                }
                if (difficultyTable[currentLevel] == 1) {
                    sprites[5].paletteIndex = 0;
                    return;
                }
                sprites[5].paletteIndex = 1;
                return;
            case 3:
                // The hero uses the same sheet that step 2 prepared for difficultyTable, so step 2
                // must run first.
                buttonA = difficultyTable[currentLevel] == 2 ? new Actor((byte) 1, new int[]{1}, 6, menuX, menuY, -1)
                        : new Actor((byte) 1, new int[]{1}, 5, menuX, menuY, -1);
                buttonA.facing = 1;
                buttonA.posX = levelTable[currentSlot][15] << 8;
                buttonA.setAnimation(0 + buttonA.facing);
                return;
            case 4:
                return;
            case 6:
                // The preview, effect and curtain actors use sheets 8, 10 and 34; flag 0x20000 on
                // the curtain is cleared by updateStageSelect when its first animation ends.
                buttonB = new Actor((byte) 1, new int[]{0}, 8, 67, 265, -1);
                buttonC = new Actor((byte) 1, new int[]{0}, 10, 85, 120, -1);
                buttonD = new Actor((byte) 1, new int[]{1}, 34, 0, 220, -1);
                buttonD.flags |= 0x20000;
                return;
            case 7:
                return;
            case 8:
                // wait for a key before leaving the loading screen
                if (inputMask == 0) {
                    // Moving state back holds the loader on this step until a key arrives.
                    state--;
                    return;
                }
                setState(13);
                currentSlot = 0;
                // When returning from a stage and not opened from the menu, selection starts on
                // the row whose column 3 equals lastStage.
                if (lastStage != -1 && !openedFromMenu) {
                    for (int i = 0; i < levelTable.length && levelTable[i][3] != lastStage; i++) {
                        currentSlot++;
                    }
                }
                // If no row matched, the search ends at levelTable.length and falls back to stage
                // 0.
                if (currentSlot == levelTable.length) {
                    currentSlot = 0;
                }
                animPhase = 1;
                animTimer = 20;
                // All stages take part in the wrap-around search; isAvailable decides which
                // ones can be selected.
                bestTimeSlot = levelTable.length;
                break;
            default:
                break;
        }
    }

/*
 * Keeps the game's global state in static fields on a Canvas: sprite sheets, menu and level
 * tables, and several actor pools. Live actors sit in `actors`, kept in layer order, and in a
 * 706-slot `allActors` that the id lookups scan. An actor spawned while `updateActors` runs
 * goes into `itemsRow` and is inserted once the update ends. Each frame, `drawActors` sorts
 * `drawOrder` by a packed key and merges static map objects into the actor sequence by y.
 * `clearActors` empties every pool and zeroes every counter between scenes. Positions are fixed
 * point with 8 fractional bits, so `>> 8` turns them into pixels.
 */

    /**
     * Draws the level panel: the level's name from column 0 of its levelTable row, optional
     * arrows, a price or status line and the player's money.
     */
    private static void drawLevelInfo(boolean showArrows) {
        sprites[8].drawFrame(16, 120, 308, 0);
        font.setPalette(0);
        font.drawString(disassemble(levelTable[currentSlot][0]), 120, 232, 1);
        if (showArrows) {
            // arrows light up while the pointer rests on them
            sprites[8].setPalette(hasKeyItem && isPointerInArea(16, 250, 20, 36) ? 1 : 0);
            // The arrow's x offset is (2*tick)%3, which for ticks 0,1,2,3 gives 0,2,1,0; the right
            // arrow moves by the same amount in the opposite direction.
            sprites[8].drawFrame(backGraphics, 20, 29 - 2 * animTick % 3, 265, 4);
            sprites[8].setPalette(hasKeyItem && isPointerInArea(211, 250, 20, 36) ? 1 : 0);
            sprites[8].drawFrame(backGraphics, 20, 211 + 2 * animTick % 3, 265, 6);
            sprites[8].setPalette(0);
        }
        // Column 10 of the level row is the price, shown only when the level state is 1.
        String priceText = "$" + formatNumber(levelTable[currentSlot][10]);
        String moneyText = "$" + formatNumber(totalScore);
        if (counters[currentSlot] == 0) {
            font.drawString(disassemble(395), 120, 250, 1);
        } else if (counters[currentSlot] == 1) {
            font.drawString(priceText, 120, 250, 1);
        } else {
            font.drawString(disassemble(396), 120, 250, 1);
        }
        font.setPalette(0);
        font.drawString(moneyText, 40, 53, 1);
    }

    private static void drawHero(Graphics graphics) {
        // Screen x is (world + camera - origin) in pixels plus the screen offset, e.g. posX 25600,
        // camera -5120, origin 0 gives 80 + clipLeft.
        int x = (buttonA.posX + followActor.posX - buttonA.offsetX >> 8) + clipLeft;
        int y = (buttonA.posY + followActor.posY - buttonA.offsetY >> 8) + boxTop;
        // Scene type 4 moves the hero by a fixed pixel offset.
        if (animPhase == 4) {
            y -= 115;
            x += 34;
        }
        // Player type 2 uses sprite sheet 6 and every other type uses sheet 5; the same flag also
        // selects different sound frames below.
        boolean alternate = difficultyTable[currentLevel] == 2;
        // Bit 0x10000 is cleared from the flags handed to the sheet.
        sprites[alternate ? 6 : 5].drawAnimFrame(graphics, buttonA.animId, buttonA.frame, x, y,
                buttonA.flags & ~0x10000);

        // sounds tied to particular animation frames
        int anim = buttonA.animId - buttonA.facing;
        int frame = buttonA.frame;
        // Checks that include frameChanged play once when the frame is entered; checks without it
        // play on every call while that frame is showing.
        boolean frameChanged = buttonA.prevFrame != frame;
        if ((anim == 41 && frame == 0 || anim == 63 && frame == 0
                || anim == 31 && frame == 0 || anim == 19 && frame == 0
                || anim == 53 && frame == 0 || anim == 55 && frame == 0
                || anim == 65 && frame == 4 || anim == 201 && frame == 1)
                && frameChanged) {
            playSound(13);
        }
        if (anim == 171 && frame == 1 && frameChanged) {
            playSound(8);
        }
        if (anim == 65 && frame == 7) {
            stopPlayerIfCurrent(13);
            playSound(4);
        }
        if (anim == 57 && frame == 1 && !alternate
                || anim == 59 && frame == 6 && !alternate
                || anim == 59 && frame == 0 && alternate
                || anim == 61 && frame == 1 && frameChanged && !alternate) {
            playSound(4);
        }
        if (anim == 57 && frame == 0 && frameChanged && alternate) {
            playSound(6);
        }
        drawShadow(graphics, x, y + 1);
    }

    private static void drawPartner(Graphics graphics) {
        int x = (buttonD.posX + followActor.posX - buttonD.offsetX >> 8) + clipLeft;
        int y = (buttonD.posY + followActor.posY - buttonD.offsetY >> 8) + boxTop;
        sprites[34].drawAnimFrame(graphics, buttonD.animId, buttonD.frame, x, y,
                buttonD.flags & ~0x10000);
        drawShadow(graphics, buttonD.posX >> 8, (buttonD.posY >> 8) - 20);
    }

    private static void drawMarker(Graphics graphics) {
        int x = (buttonC.posX + followActor.posX >> 8) + clipLeft;
        int y = (buttonC.posY + followActor.posY >> 8) + boxTop;
        sprites[10].drawAnimFrame(graphics, buttonC.animId, buttonC.frame, x, y,
                buttonC.flags & ~0x10000);
    }

    /**
     * Draws frame 0 of sheet 7 at the given screen point, with palette 2 as the last palette set.
     */
    private static void drawShadow(Graphics graphics, int x, int y) {
        sprites[7].setPalette(difficultyTable[currentLevel]);
        sprites[7].setPalette(2);
        sprites[7].drawFrame(graphics, 0, x, y, 0);
    }

    /**
     * Column 16 of the level row decides access: 2 is open to all, 0 only to player type 2, 1 to
     * every type except 2, and any other value is open.
     */
    private static boolean isAvailable(int level) {
        int side = levelTable[level][16];
        if (side == 2) {
            return true;
        }
        if (side == 0 && difficultyTable[currentLevel] != 2) {
            return false;
        }
        if (side == 1 && difficultyTable[currentLevel] == 2) {
            return false;
        }
        return true;
    }

    /**
     * Linear scan of all 706 registry slots; returns the registry index or -1 when no live entry
     * has that id.
     */
    public static int findActorById(int id) {
        for (int i = 0; i < 706; i++) {
            if (allActors[i] != null && allActors[i].objectId == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches only the first rowCount entries and returns an index into itemsTop, or -1.
     */
    public static int findSpecialById(int id) {
        for (int i = 0; i < rowCount; i++) {
            if (itemsTop[i] != null && itemsTop[i].objectId == id) {
                return i;
            }
        }
        return -1;
    }

    public static int findPickupById(int id) {
        for (int i = 0; i < enemyList.length; i++) {
            if (enemyList[i] != null && enemyList[i].objectId == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Layer 6 is the default, the same layer that addObjectActor gives placement-0 objects.
     */
    public static void addActor(Actor actor) {
        addActorOnLayer(actor, (byte) 6);
    }

    public static void addActorOnLayer(Actor actor, byte layer) {
        // The layer is stored before any deferral, so the flush in updateActors can read it back
        // from the actor.
        actor.effect = layer;
        if (blockInput) {
            // actors spawned during an update are added once it ends
            if (pendingCount == 112) {
                return;
            }
            itemsRow[pendingCount++] = actor;
            return;
        }
        // At 450 actors the call returns without adding, though the layer has already been
        // written.
        if (objectsInUse == 450) {
            return;
        }
        // If all 706 registry slots are taken, the actor still joins `actors` but findActorById
        // cannot find it.
        for (int i = 0; i < 706; i++) {
            if (allActors[i] == null) {
                allActors[i] = actor;
                break;
            }
        }
        // keep the list ordered by layer
        int pos;
        // Walks back past entries with a higher layer, so the new actor goes after all equal
        // layers; e.g. layers [2,6,6,7] plus a 6 gives pos 3, and the 7 moves to index 4.
        for (pos = objectsInUse; pos > 0 && objects[pos - 1].effect > layer; pos--) {}
        for (int i = objectsInUse; i > pos; i--) {
            objects[i] = objects[i - 1];
        }
        objects[pos] = actor;
        objectsInUse++;
        // Indexes have shifted, so drawOrder is reset to the identity before it is next sorted.
        for (int i = 0; i < objectsInUse; i++) {
            drawOrder[i] = i;
        }
    }

    /**
     * Capped at 20 and not placed in the registry.
     */
    private static void addSpecialActor(Actor actor) {
        if (rowCount == 20) {
            return;
        }
        itemsTop[rowCount] = actor;
        rowCount++;
    }

    /**
     * Capped at 256; background actors take a registry slot but are never sorted or compacted.
     */
    private static void addBackgroundActor(Actor actor) {
        if (effectCount == 256) {
            return;
        }
        for (int i = 0; i < 706; i++) {
            if (allActors[i] == null) {
                allActors[i] = actor;
                break;
            }
        }
        effects[effectCount] = actor;
        effectCount++;
    }

    /**
     * Reuses the first empty or kind-0 slot; if every slot is live the actor is not stored.
     */
    public static void putInFreeSlot(Actor actor, Actor[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || slots[i].kind == 0) {
                slots[i] = actor;
                return;
            }
        }
    }

    /**
     * Kind-0 slots are treated as empty, so an actor marked kind 0 is no longer found by id.
     */
    public static int findInSlots(int id, Actor[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].kind != 0 && slots[i].objectId == id) {
                return i;
            }
        }
        return -1;
    }

    private static void updateActors() {
        // Counts kind-0 actors removed in this pass so the list can be compacted and objectsInUse
        // reduced afterwards.
        int removed = 0;
        blockInput = true;
        int boxCount = 0;
        for (int i = 0; i < 300; i++) {
            hitBoxes[i] = null;
            hitIndexes[i] = -1;
        }
        for (int i = 0; i < objectsInUse; i++) {
            Actor actor = objects[i];
            // The player is skipped here and moved separately after all other actors.
            if (actor != spawnActor && actor != null) {
                // A kind-0 actor is freed from the registry and its slot nulled; the gap is closed
                // after the loop so the indexes stay stable during iteration.
                if (actor.kind == 0) {
                    for (int j = 0; j < 706; j++) {
                        if (allActors[j] == actor) {
                            allActors[j] = null;
                            break;
                        }
                    }
                    objects[i] = null;
                    removed++;
                    continue;
                }
                actor.update();
                // Only on-screen actors of kinds 3, 12, 10, 15 and 22 get a hit box.
                if (actor.isOnScreen(1) && (actor.kind == 3 || actor.kind == 12 || actor.kind == 10
                        || actor.kind == 15 || actor.kind == 22)) {
                    hitBoxes[boxCount] = new int[6];
                    hitBoxes[boxCount][0] = actor.posX;
                    hitBoxes[boxCount][1] = actor.posY;
                    int[] bounds = actor.getBounds();
                    // Left/top are converted to screen pixels using the camera, and width/height
                    // come from the bound differences; e.g. bounds 2560 to 5120 give a width of
                    // 10.
                    hitBoxes[boxCount][2] = bounds[0] + followActor.posX >> 8;
                    hitBoxes[boxCount][3] = bounds[1] + followActor.posY >> 8;
                    hitBoxes[boxCount][4] = bounds[2] - bounds[0] >> 8;
                    hitBoxes[boxCount][5] = bounds[3] - bounds[1] >> 8;
                    hitIndexes[boxCount] = i;
                    boxCount++;
                }
            }
        }
        for (int i = 0; i < spawnY; i++) {
            projectiles[i].update();
        }
        // The position before this move is saved so later code can compare old and new positions.
        spawnActor.prevX = spawnActor.posX;
        spawnActor.prevY = spawnActor.posY;
        spawnActor.updateMovement();
        // A kind-3 enemy in one of five animations, with a valid contact box and a new frame,
        // spawns a kind-13 actor at the box edge.
        for (int i = 0; i < activeObjects.length; i++) {
            Actor enemy = activeObjects[i];
            int[] box;
            if (enemy != null && enemy.kind == 3 && (enemy.animId == 16 + enemy.facing
                    || enemy.animId == 18 + enemy.facing || enemy.animId == 22 + enemy.facing
                    || enemy.animId == 30 + enemy.facing || enemy.animId == 48 + enemy.facing)
                    && Actor.hasArea(box = enemy.getCollisionBox()) && enemy.prevFrame != enemy.frame) {
                // The second param is the distance in pixels from the box top down to the enemy's
                // y.
                int[] params = {3, (enemy.posY >> 8) - box[1], 0};
                // animBase 1 uses the left edge box[0]; any other base uses the right edge box[2].
                int x = enemy.facing == 1 ? box[0] : box[2];
                // `updating` is still true here, so addActor queues this actor until the end of
                // the pass.
                addActor(new Actor((byte) 13, params, 22, x, (enemy.posY >> 8) + 1, ++Actor.bestDistance));
            }
        }
        if (removed > 0) {
            // close the gaps left by removed actors
            int next = 0;
            for (int i = 0; i < objectsInUse; i++) {
                if (objects[i] == null) {
                    if (next <= i) {
                        next = i + 1;
                    }
                    for (; next < objectsInUse && objects[next] == null; next++) {}
                    if (next == objectsInUse) {
                        break;
                    }
                    objects[i] = objects[next];
                    objects[next] = null;
                }
            }
            objectsInUse -= removed;
            for (int i = 0; i < objectsInUse; i++) {
                drawOrder[i] = i;
            }
        }
        for (int i = 0; i < effectCount; i++) {
            effects[i].update();
        }
        // Cleared before the flush so addActorOnLayer inserts directly instead of queuing again.
        blockInput = false;
        for (int i = 0; i < pendingCount; i++) {
            addActorOnLayer(itemsRow[i], itemsRow[i].effect);
        }
        pendingCount = 0;
    }

    private static void drawActors(Graphics graphics) {
        for (int i = 0; i < objectsInUse; i++) {
            drawOrder[i] = i;
        }
        // sort key: layer, then y, then reversed x, then id
        for (int i = 0; i < objectsInUse; i++) {
            // Packs the layer into bits 28 and up, pixel y at bit 18, negated pixel x at bit 8 and
            // the low id byte, e.g. layer 6, y 100, x 50, id 3 gives (6<<28)+(100<<18)-12800+3;
            // within a row, larger x sorts first.
            drawSortKeys[i] = (objects[i].effect << 28) + (objects[i].posY >> 8 << 18)
                    + (-objects[i].posX >> 8 << 8) + (objects[i].objectId & 0xff);
        }
        // With no actors the call is sortDrawOrder(0, -1), which finds no work and returns.
        sortDrawOrder(0, objectsInUse - 1);
        for (int i = 0; i < effectCount; i++) {
            effects[i].draw(graphics);
        }
        for (int i = 0; i < spawnY; i++) {
            // Object actors on layer 2 or lower are drawn under all sorted actors.
            if (projectiles[i].effect <= 2) {
                projectiles[i].draw(graphics);
            }
        }
        short[] cells = cellIndexLists[0];
        int cellCount = layerCounts[0];
        int cell = 0;
        for (int i = 0; i < objectsInUse; i++) {
            Actor actor = objects[drawOrder[i]];
            // Objects in list 0 whose pixel y, scaled to fixed point, is at or above the actor's y
            // are drawn first, but only before actors on layer 6 or higher; the result is in depth
            // order only if the list is sorted by y.
            for (; cell < cellCount && objectYs[cells[cell]] << 8 <= actor.posY && actor.effect >= 6; cell++) {
                drawObject(graphics, cells[cell]);
            }
            // An actor off screen is still drawn while the player's target is a kind-12 actor with
            // params[4] equal to 2.
            if (actor.isOnScreen(1) || spawnActor.owner != null && spawnActor.owner.kind == 12
                    && spawnActor.owner.stats[4] == 2) {
                actor.draw(graphics);
            }
        }
        // Objects below every actor are drawn after the loop.
        for (; cell < cellCount; cell++) {
            drawObject(graphics, cells[cell]);
        }
        // The layerCounts[1] tiles are drawn after all actors, so they cover them.
        int backCount = layerCounts[1];
        for (int i = 0; i < backCount; i++) {
            drawObject(graphics, backgroundTiles[i]);
        }
        drawEffects(graphics);
    }

    /**
     * Each kind reads its effect arguments and its active counter from different params indexes;
     * kind 31 effects are hidden while a dialog actor exists.
     */
    private static void drawEffects(Graphics graphics) {
        focusObject.drawMode = 2;
        for (int i = 0; i < objectsInUse; i++) {
            Actor actor = objects[i];
            if (actor != null && actor.counterAB != 0) {
                if (actor.kind == 3 && actor.stats[16] > 0) {
                    actor.drawLabel(graphics, actor.stats[15], actor.stats[17], actor.stats[18]);
                }
                if (actor.kind == 17 && actor.stats[3] > 0) {
                    actor.drawLabel(graphics, actor.stats[0], actor.stats[1], actor.stats[2]);
                }
                if (actor.kind == 27 && actor.stats[16] > 0) {
                    actor.drawLabel(graphics, actor.stats[15], actor.stats[3], actor.stats[4]);
                }
                if (activeDialog == null && actor.kind == 31 && actor.stats[0] != 1 && actor.stats[10] > 0) {
                    actor.drawLabel(graphics, actor.stats[11], actor.stats[12], actor.stats[13]);
                }
            }
        }
        // One effect shared by all actors, stored in static Actor fields, is drawn through the
        // player.
        if (Actor.coins > 0) {
            spawnActor.drawLabel(graphics, Actor.combo, Actor.ammo, Actor.cooldown);
        }
    }

    /**
     * Nulls every pool and zeroes every counter; afterwards addObject and addObjectActor overwrite
     * the object arrays from index 0.
     */
    private static void clearActors() {
        for (int i = 0; i < activeObjects.length; i++) {
            activeObjects[i] = null;
        }
        for (int i = 0; i < bulletActors.length; i++) {
            bulletActors[i] = null;
        }
        for (int i = 0; i < explosionObjects.length; i++) {
            explosionObjects[i] = null;
        }
        for (int i = 0; i < doorActors.length; i++) {
            doorActors[i] = null;
        }
        for (int i = 0; i < enemyList.length; i++) {
            enemyList[i] = null;
        }
        for (int i = 0; i < itemsTop.length; i++) {
            itemsTop[i] = null;
        }
        for (int i = 0; i < itemsShop.length; i++) {
            itemsShop[i] = null;
        }
        for (int i = 0; i < boxActors.length; i++) {
            boxActors[i] = null;
        }
        for (int i = 0; i < enemyActors.length; i++) {
            enemyActors[i] = null;
        }
        for (int i = 0; i < pickupActors.length; i++) {
            pickupActors[i] = null;
        }
        for (int i = 0; i < itemsInfo.length; i++) {
            itemsInfo[i] = null;
        }
        bossActor = null;
        for (int i = 0; i < itemsDebug.length; i++) {
            itemsDebug[i] = null;
        }
        for (int i = 0; i < coinActors.length; i++) {
            coinActors[i] = null;
        }
        exitActor = null;
        for (int i = 0; i < itemsEvent.length; i++) {
            itemsEvent[i] = null;
        }
        clickedItem = null;
        barrierActor = null;
        bonusObject = null;
        for (int i = 0; i < objectsInUse; i++) {
            objects[i] = null;
        }
        // The whole 450-entry capacity is reset, not just the old objectsInUse.
        for (int i = 0; i < 450; i++) {
            drawOrder[i] = i;
        }
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        for (int i = 0; i < 706; i++) {
            allActors[i] = null;
        }
        for (int i = 0; i < spawnY; i++) {
            projectiles[i] = null;
        }
        for (int i = 0; i < pendingCount; i++) {
            itemsRow[i] = null;
        }
        for (int i = 0; i < barrelActors.length; i++) {
            barrelActors[i] = null;
        }
        pendingCount = 0;
        objectsInUse = 0;
        effectCount = 0;
        rowCount = 0;
        objectCount = 0;
        spawnY = 0;
        for (int i = 0; i < 3; i++) {
            layerCounts[i] = 0;
        }
    }

    // quicksort of drawOrder by drawSortKeys
    private static void sortDrawOrder(int low, int high) {
        int left = low;
        int right = high;
        int pivot = drawSortKeys[drawOrder[(low + high) / 2]];
        while (true) {
            // Advances left past keys below the pivot, without going past high.
            if (left < high && drawSortKeys[drawOrder[left]] < pivot) {
                left++;
                continue;
            }
            for (; right > low && pivot < drawSortKeys[drawOrder[right]]; right--) {}
            if (left <= right) {
                int swap = drawOrder[left];
                drawOrder[left] = drawOrder[right];
                drawOrder[right] = swap;
                left++;
                right--;
            }
            // Once the pointers cross, each side that still has more than one element is sorted by
            // recursion.
            if (left > right) {
                if (low < right) {
                    sortDrawOrder(low, right);
                }
                if (left < high) {
                    sortDrawOrder(left, high);
                }
                return;
            }
        }
    }

    /**
     * Drops the object once 368 entries exist; values are narrowed to byte and short, so values
     * outside those ranges wrap.
     */
    private static void addObject(int layer, int kind, int id, int x, int y) {
        if (objectCount == 368) {
            return;
        }
        stateBytes[objectCount] = (byte) kind;
        objectIds[objectCount] = (short) id;
        objectXs[objectCount] = (short) x;
        objectYs[objectCount] = (short) y;
        objectLayers[objectCount] = (byte) layer;
        objectCount++;
    }

    /**
     * `data` holds placement, a constructor argument, one param, an animation and a flag; the
     * actor is kept out of `actors` and reached through object kind -1.
     */
    private static void addObjectActor(int x, int y, int id, int[] data) {
        if (objectCount != 368 && spawnY != 50) {
            Actor actor = new Actor((byte) 1, new int[]{data[2]}, data[1], x, y, id);
            projectiles[spawnY] = actor;
            actor.flags |= 0x10000;
            actor.setAnimation(data[3]);
            // A data[4] of zero sets flag 0x40000.
            if (data[4] == 0) {
                actor.flags |= 0x40000;
            }
            stateBytes[objectCount] = -1;
            objectIds[objectCount] = (short) spawnY;
            objectXs[objectCount] = (short) x;
            objectYs[objectCount] = (short) y;
            // Placement 0 and 2 both use object layer 0 but give the actor layer 6 or 2; any other
            // placement leaves both layers unchanged, including whatever objectLayers already
            // holds at that index.
            switch (data[0]) {
                case 0:
                    actor.effect = 6;
                    objectLayers[objectCount] = 0;
                    break;
                case 1:
                    actor.effect = 7;
                    objectLayers[objectCount] = 1;
                    break;
                case 2:
                    actor.effect = 2;
                    objectLayers[objectCount] = 0;
                    break;
                default:
                    break;
            }
            spawnY++;
            objectCount++;
        }
    }

/*
 * Sorts the level's placed objects into a coarse grid of 88-pixel cells. Drawing can then fetch,
 * for a window of cells and one layer, a list without duplicates in row-then-column order, and
 * paint each entry from a sprite sheet or through its Actor. buildSpatialGrid must run after the
 * object arrays are filled and before collectCellObjects, which relies on it resetting spriteUsed
 * and layerCounts. The same class packs settings, scores and actor states into little-endian byte
 * arrays for a record store. It also runs a rain overlay whose intensity eases toward a target
 * each frame, and offers table-based trig, a binary-search inverse and an integer square root.
 */
    // Quicksort of object indices by (y << 16) + x.
    private static void sortObjects(int low, int high, short[] indices, short[] yArr, short[] xArr) {
        int li = low, hi = high;
        // The key puts y in the upper 16 bits and x, masked to 16 unsigned bits, in the lower
        // ones, so rows order first. For example y=2, x=5 gives 131077, ahead of y=3, x=0 at
        // 196608. A negative x masks to a value near 65535 and sorts after the positive x values
        // in its row.
        int pivot = (yArr[indices[(low + high) / 2]] << 16) +
                    (xArr[indices[(low + high) / 2]] & 0xFFFF);
        // Hoare-style partition: both scans stop on keys equal to the pivot and swap them, so runs
        // of equal keys still shrink the range. Once the pointers cross, recursion covers the two
        // sides that remain.
        while (true) {
            while (li < high && (yArr[indices[li]] << 16) + (xArr[indices[li]] & 0xFFFF) < pivot) {
                li++;
            }
            while (hi > low && pivot < (yArr[indices[hi]] << 16) + (xArr[indices[hi]] & 0xFFFF)) {
                hi--;
            }
            if (li <= hi) {
                short tmp = indices[li];
                indices[li] = indices[hi];
                indices[hi] = tmp;
                li++;
                hi--;
            }
            if (li > hi) {
                if (low < hi) {
                    sortObjects(low, hi, indices, yArr, xArr);
                }
                if (li < high) {
                    sortObjects(li, high, indices, yArr, xArr);
                }
                return;
            }
        }
    }
    // Buckets all map objects into a grid of 88-pixel cells, each cell's list sorted by position.
    private static void buildSpatialGrid() {
        lastCellX = -1;
        lastCellY = -1;
        // Map sizes count 22-pixel tiles, and the width in cells is rounded up: 10 tiles give 220
        // pixels, and (220+87)/88 = 3 cells.
        gridWidth = (mapWidth * 22 + 88 - 1) / 88;
        gridHeight = (mapHeight * 22 + 88 - 1) / 88;
        // One extra slot holds the end offset of the last cell, so every cell c spans
        // cellStarts[c] up to cellStarts[c+1].
        cellStarts = new short[gridWidth * gridHeight + 1];
        // With no objects every start stays 0, so every cell reads as empty, and layerCounts and
        // spriteUsed keep their previous values.
        if (objectCount == 0) {
            return;
        }
        int cellCount = gridWidth * gridHeight;
        short[] heads = new short[cellCount];
        int[] bounds = new int[4];
        // The first pass only counts how many cells each object's clamped bounding box covers, so
        // the linked-list pool can be sized before it is filled.
        int entriesNeeded = 0;
        short i;
        for (i = 0; i < objectCount; i++) {
            if (stateBytes[i] >= 0) {
                sprites[stateBytes[i]].getFrameBounds(bounds, objectIds[i], objectXs[i], objectYs[i], 0);
            } else {
                int[] box = projectiles[objectIds[i]].getBounds();
                for (int k = 0; k < 4; k++) bounds[k] = box[k] >> 8;
            }
            int cellLeft = (bounds[0] / 88);
            int cellTop = (bounds[1] / 88);
            if (cellLeft < 0) {
                cellLeft = 0;
            }
            if (cellTop < 0) {
                cellTop = 0;
            }
            int cellRight = (bounds[2] / 88);
            int cellBottom = (bounds[3] / 88);
            if (cellRight >= gridWidth) {
                cellRight = gridWidth - 1;
            }
            if (cellBottom >= gridHeight) {
                cellBottom = gridHeight - 1;
            }
            if (cellRight < cellLeft) {
                if (stateBytes[i] >= 0) {
                }
            } else {
                entriesNeeded += ((cellRight - cellLeft + 1) * (cellBottom - cellTop + 1));
            }
        }
        // Linked list entries: [object index, next entry], entry 0 ends a list.
        short[] entry = new short[entriesNeeded * 2 + 300];
        // Slot 0 is never used, so a head or next value of 0 marks the end of a list. Each entry
        // takes two shorts, hence the step of 2.
        short nextFree = 1;
        long t0 = System.currentTimeMillis();
        int totalEntries = 0;
        for (i = 0; i < objectCount; i++) {
            int cellLeft;
            int cellTop;
            int cellRight;
            int cellBottom;
            if (stateBytes[i] >= 0) {
                sprites[stateBytes[i]].getFrameBounds(bounds, objectIds[i], objectXs[i], objectYs[i], 0);
                cellLeft = bounds[0] / 88;
                cellTop = bounds[1] / 88;
                cellRight = bounds[2] / 88;
                cellBottom = bounds[3];
            } else {
                // Actor boxes are in 8.8 fixed point, so they are shifted right by 8 to get pixels
                // before dividing by the cell size.
                int[] box = projectiles[objectIds[i]].getBounds();
                cellLeft = (box[0] >> 8) / 88;
                cellTop = (box[1] >> 8) / 88;
                cellRight = (box[2] >> 8) / 88;
                cellBottom = box[3] >> 8;
            }
            cellBottom = cellBottom / 88;
            if (cellLeft < 0) {
                cellLeft = 0;
            }
            if (cellTop < 0) {
                cellTop = 0;
            }
            if (cellRight >= gridWidth) {
                cellRight = gridWidth - 1;
            }
            if (cellBottom >= gridHeight) {
                cellBottom = gridHeight - 1;
            }
            // A box lying wholly right of the grid clamps to cellRight < cellLeft and is inserted
            // nowhere.
            if (cellRight >= cellLeft) {
                for (int cy = cellTop; cy <= cellBottom; cy++) {
                    // c starts at the leftmost covered cell of row cy and steps across the row, so
                    // an object spanning 2×2 cells gets four entries.
                    short c = (short) (cellLeft + cy * gridWidth);
                    for (int cx = cellLeft; cx <= cellRight; cx++) {
                        entry[nextFree] = i;
                        entry[nextFree + 1] = heads[c];
                        // New entries are pushed at the head, so each cell's list comes out in
                        // reverse insertion order; the sort below restores position order.
                        heads[c] = nextFree;
                        nextFree += 2;
                        totalEntries++;
                        c++;
                    }
                }
            }
        }
        long t1 = System.currentTimeMillis();
        int idx = 0;
        int c = 0;
        // Flattens the per-cell lists into one contiguous array in row-major cell order, recording
        // where each cell begins.
        cellObjects = new short[totalEntries];
        for (int cy = 0; cy < gridHeight; cy++) {
            for (int cx = 0; cx < gridWidth; cx++) {
                cellStarts[c] = (short) idx;
                for (short e = heads[c]; e != 0; e = entry[e + 1]) {
                    cellObjects[idx++] = entry[e];
                }
                // Each cell's slice is sorted by its objects' (y, x) key. An empty cell passes an
                // end below its start and returns without swapping.
                sortObjects(cellStarts[c], idx - 1, cellObjects, objectYs, objectXs);
                c++;
            }
        }
        long t2 = System.currentTimeMillis();
        cellStarts[c] = (short) idx;
        // Clears the per-layer results and the shared seen-flags, so the first collectCellObjects
        // call starts from an empty state.
        for (int i2 = 0; i2 < 3; i2++) {
            layerCounts[i2] = 0;
        }
        for (int i3 = 0; i3 < 368; i3++) {
            spriteUsed[i3] = false;
        }
    }
    /**
     * Gathers into cellIndexLists[layer] every object of that layer found in the cell rectangle,
     * with width and height counted as inclusive extents. The result is sorted so that later
     * entries lie lower on screen.
     */
    private static void collectCellObjects(int layer, int cellX, int cellY, int cellW, int cellH) {
        if (cellX < 0) {
            cellX = 0;
        }
        if (cellY < 0) {
            cellY = 0;
        }
        // Clamping keeps the last column and row inside the grid: with gridWidth 5, cellX 3 and
        // cellW 4, cellW becomes 1, so columns 3 and 4 are read.
        if (cellX + cellW >= gridWidth) {
            cellW = gridWidth - cellX - 1;
        }
        if (cellY + cellH >= gridHeight) {
            cellH = gridHeight - cellY - 1;
        }
        short[] indices = cellIndexLists[layer];
        // spriteUsed is shared by all layers, so only the flags this layer set on its previous
        // call are cleared, leaving other layers' marks in place.
        for (int i = 0; i < layerCounts[layer]; i++) {
            spriteUsed[indices[i]] = false;
        }
        int count = 0;
        for (int cy = 0; cy <= cellH; cy++) {
            int c = cellX + (cellY + cy) * gridWidth;
            for (int cx = 0; cx <= cellW; cx++) {
            int start = (int) cellStarts[c];
            int end = (int) cellStarts[c + 1];
            short[] list = cellObjects;
            int j = start;
                while (j < end) {
                    short obj = list[j];
                    // An object spanning several cells appears in each of them; the flag lets it
                    // enter the list only once.
                    if (objectLayers[obj] == layer && !spriteUsed[obj]) {
                        spriteUsed[obj] = true;
                        indices[count++] = obj;
                    }
                    j++;
                }
                c++;
            }
        }
        layerCounts[layer] = count;
        // Order within each cell does not carry across cells, so the merged list is sorted again
        // by (y, x).
        sortObjects(0, layerCounts[layer] - 1, indices, objectYs, objectXs);
    }
    private static void drawObject(Graphics g, int i) {
        // Camera position is 8.8 fixed point, so shifting by 8 gives pixels. Adding the object's
        // map position and the viewport's top-left corner gives the screen point.
        int screenX = (followActor.posX >> 8) + objectXs[i] + clipLeft;
        int screenY = (followActor.posY >> 8) + objectYs[i] + boxTop;
        if (stateBytes[i] >= 0) {
            sprites[stateBytes[i]].drawFrame(g, objectIds[i], screenX, screenY, 0);
        } else {
            Actor actor = projectiles[objectIds[i]];
            // Actors are painted only when their effect value exceeds 2.
            if (actor.effect > 2) {
                actor.draw(g);
            }
        }
    }
    /**
     * Little-endian: 0x1234 is stored as 0x34 then 0x12. The return value is the offset just past
     * the written bytes, so calls can be chained.
     */
    public static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        return offset;
    }
    public static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 24) & 0xFF);
        return offset;
    }
    /**
     * Writes a length-prefixed block: a 2-byte length, then the bytes. Null writes only a zero
     * length, so an empty array and null encode alike.
     */
    private static int writeBytes(byte[] dst, int offset, byte[] src) {
        if (src == null) {
            return writeShort(dst, offset, (short) 0);
        }
        int len = src.length;
        int pos = writeShort(dst, offset, (short) len);
        System.arraycopy(src, 0, dst, pos, len);
        return pos + len;
    }
    /**
     * The cast back to short sign-extends, so bytes 0xFF 0xFF read as -1.
     */
    public static short readShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset++] & 0xFF) | ((buffer[offset] & 0xFF) << 8));
    }
    public static int readInt(byte[] buffer, int offset) {
        return (buffer[offset++] & 0xFF) |
               ((buffer[offset++] & 0xFF) << 8) |
               ((buffer[offset++] & 0xFF) << 16) |
               ((buffer[offset] & 0xFF) << 24);
    }
    /**
     * Reads a block written by writeBytes but does not report how far it read. The caller must
     * advance by 2 plus the returned length, and a zero length yields null.
     */
    private static byte[] readBytes(byte[] src, int offset) {
        short len = readShort(src, offset);
        offset += 2;
        if (len == 0) {
            return null;
        }
        byte[] result = new byte[len];
        System.arraycopy(src, offset, result, 0, len);
        return result;
    }
    private static void syncRecords(boolean save) {
        accessRecordStore(save);
    }
    // Writes the save record when save is true, otherwise reads it back.
    private static void accessRecordStore(boolean save) {
        RecordStore store = null;
        try {
            // Opens the store named by gameTitle, creating it if absent. Only the first record of
            // the enumeration is read or overwritten.
            store = RecordStore.openRecordStore(gameTitle, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save) {
                // The 256 bytes cover the 128 two-byte settings and the 1 covers the channel byte.
                // The audio block adds its 2-byte length and its data only when a channel is set.
                int size = baseSaveSize + 256 + 1;
                if (audioChannel != -1) {
                    size += 2;
                    if (audioBuffer != null) {
                        size += audioBuffer.length;
                    }
                }
                byte[] data = new byte[size];
                int offset = 0 + 1;
                // Byte 0 is the layout version checked on load, and bytes 1 to 4 hold single-byte
                // values, so offset reaches 5 before the settings.
                data[0] = 2;
                offset++;
                data[1] = (byte) cameraOffset;
                offset++;
                data[2] = (byte) difficulty;
                offset++;
                data[3] = (byte) Actor.barCount;
                offset++;
                data[4] = (byte) Actor.aggression;
                for (int i = 0; i < 128; i++) {
                    offset = writeShort(data, offset, spriteData[i]);
                }
                data[offset++] = audioChannel;
                if (audioChannel != -1) {
                    offset = writeBytes(data, offset, audioBuffer);
                }
                data[offset++] = (byte) (inputAccepted ? 1 : 0);
                offset = writeInt(data, offset, savedTotal);
                offset = writeInt(data, offset, bonus);
                offset = writeShort(data, offset, savedType0Kills);
                offset = writeShort(data, offset, savedType2Kills);
                offset = writeShort(data, offset, savedType1Kills);
                offset = writeShort(data, offset, savedType3Kills);
                offset = writeShort(data, offset, savedItemsCollected);
                offset = writeShort(data, offset, attempts);
                offset = writeShort(data, offset, savedCaptivesFreed);
                for (int i = 0; i < levelTable.length; i++) {
                    data[offset++] = counters[i];
                }
                // Overwriting the existing record keeps a single save record instead of adding one
                // per save.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else {
                // loadPending ends true whether or not a record exists. It stays false only if
                // reading throws after it was cleared.
                loadPending = true;
                if (records.hasNextElement()) {
                    loadPending = false;
                    byte[] data = store.getRecord(records.nextRecordId());
                    int offset = 0 + 1;
                    byte versionId = data[0];
                    // A record with any other version is ignored, leaving every field at its
                    // current value.
                    if (versionId == 2) {
                        offset++;
                        cameraOffset = data[1];
                        offset++;
                        difficulty = data[2];
                        offset++;
                        Actor.barCount = data[3];
                        offset++;
                        Actor.aggression = data[4];
                        for (int i = 0; i < 128; i++) {
                            spriteData[i] = readShort(data, offset);
                            offset += 2;
                        }
                        audioChannel = data[offset++];
                        if (audioChannel != -1) {
                            audioBuffer = readBytes(data, offset);
                            // readBytes does not advance the offset, so the length prefix and the
                            // data are skipped here.
                            offset += 2;
                            if (audioBuffer != null) {
                                offset += audioBuffer.length;
                            }
                        }
                        inputAccepted = data[offset++] == 1;
                        totalScore = readInt(data, offset);
                        offset += 4;
                        elapsedMillis = readInt(data, offset);
                        offset += 4;
                        type0Kills = readShort(data, offset);
                        offset += 2;
                        type2Kills = readShort(data, offset);
                        offset += 2;
                        type1Kills = readShort(data, offset);
                        offset += 2;
                        type3Kills = readShort(data, offset);
                        offset += 2;
                        itemsCollected = readShort(data, offset);
                        offset += 2;
                        attempts = readShort(data, offset);
                        offset += 2;
                        captivesFreed = readShort(data, offset);
                        offset += 2;
                        saveProgress();
                        idleStart = System.currentTimeMillis();
                        // Rebases the play-time clock so that now minus playClockBase equals the
                        // stored elapsed time, letting it continue from the saved value.
                        playClockBase = idleStart - elapsedMillis;
                        for (int i = 0; i < levelTable.length; i++) {
                            counters[i] = data[offset++];
                        }
                    }
                    loadPending = true;
                }
            }
            records.destroy();
        } catch (Exception e) {
        }
        // Closing sits in its own try so that it still runs after a failure above; its own failure
        // is also ignored.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
    /**
     * Zeroes the same elapsed time and short statistics that a load restores.
     */
    private static void resetStats() {
        elapsedMillis = 0;
        type0Kills = 0;
        type2Kills = 0;
        type1Kills = 0;
        type3Kills = 0;
        itemsCollected = 0;
        attempts = 0;
        captivesFreed = 0;
    }
    /**
     * Works in two passes. The first has each actor write into a 256-byte scratch buffer only to
     * learn its size, so each actor's state must fit in 256 bytes. The second writes the states
     * back to back into an exactly sized array, bonus actors first, then background actors.
     */
    private static byte[] saveObjectStates() {
        int totalSize = 0;
        byte[] scratch = new byte[256];
        for (int i = 0; i < objectsInUse; i++) {
            totalSize += objects[i].writeState(scratch, 0);
        }
        for (int i = 0; i < effectCount; i++) {
            totalSize += effects[i].writeState(scratch, 0);
        }
        byte[] result = new byte[totalSize];
        int offset = 0;
        for (int i = 0; i < objectsInUse; i++) {
            offset += objects[i].writeState(result, offset);
        }
        for (int i = 0; i < effectCount; i++) {
            offset += effects[i].writeState(result, offset);
        }
        return result;
    }
    private static void loadObjectStates(byte[] data) {
        if (data == null) {
            return;
        }
        int offset = 0;
        // Negating kind marks each bonus actor as not yet found in the data; lowerSprite and
        // bossTarget are exempt.
        for (int i = 0; i < objectsInUse; i++) {
            if (objects[i] != Actor.lowerSprite && objects[i] != Actor.heldActor) {
                objects[i].kind = (byte) (-objects[i].kind);
            }
        }
        while (offset < data.length) {
            // Each record starts with a 2-byte object id and a kind byte. readState returns how
            // many further bytes it consumed, which moves the offset to the next record.
            short objectId = readShort(data, offset);
            offset += 2;
            byte kind = data[offset++];
            boolean found = false;
            for (int i = 0; i < objectsInUse; i++) {
                if (objects[i].objectId == objectId) {
                    objects[i].kind = (byte) (-objects[i].kind);
                    offset += objects[i].readState(data, offset);
                    found = true;
                    // Setting i to the count ends the search at the first actor with this id.
                    i = objectsInUse;
                }
            }
            if (!found) {
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i].objectId == objectId) {
                        offset += effects[i].readState(data, offset);
                        found = true;
                        i = effectCount;
                    }
                }
            }
            // An id that matches no existing actor gets a new Actor built from a zeroed 22-entry
            // parameter array. Its third argument is 4 on levels whose difficultyTable entry is 2,
            // otherwise 0.
            if (!found) {
                int[] params = new int[22];
                Actor actor;
                if (difficultyTable[currentLevel] == 2) {
                    actor = new Actor(kind, params, 4, 0, 0, -1);
                } else {
                    actor = new Actor(kind, params, 0, 0, 0, -1);
                }
                offset += actor.readState(data, offset);
            }
        }
        // Bonus actors still carrying a negative kind had no saved record, so their kind is set to
        // 0.
        for (int i = 0; i < objectsInUse; i++) {
            if (objects[i].kind < 0) {
                if (objects[i] != Actor.lowerSprite && objects[i] != Actor.heldActor) {
                    objects[i].kind = 0;
                }
            }
        }
    }
    /**
     * Allocates 200 rain particles spread over twice the clip width, since they drift left every
     * frame, and over the full clip height. The target intensity rainTarget starts at 64, and
     * updateWeather then moves rainIntensity toward it.
     */
    public static void initWeather() {
        channelSounds = new int[10];
        channelPriorities = new int[10];
        channelLoops = new int[10];
        channelVolumes = new int[200];
        channelTimes = new int[200];
        rainTarget = 64;
        for (int i = 0; i < 10; i++) {
            channelSounds[i] = -clipWidth;
            channelPriorities[i] = -bottomLimit;
            channelLoops[i] = randomInt(2);
        }
        for (int i = 0; i < 200; i++) {
            channelVolumes[i] = clipLeft + randomInt(clipWidth * 2);
            channelTimes[i] = boxTop + randomInt(bottomLimit);
        }
        // rainTimerMs is the millisecond timer and slotD the countdown that drives the sound cue in
        // updateWeather.
        rainTimerMs = 0;
        slotD = 6;
    }
    /**
     * Setting the target to 0 lets the rain fade out through updateWeather. Passing full also
     * zeroes the current intensity and frees the particle arrays at once.
     */
    public static void clearWeather(boolean full) {
        rainTarget = 0;
        if (full) {
            rainIntensity = 0;
            channelSounds = null;
            channelPriorities = null;
            channelLoops = null;
            channelVolumes = null;
            channelTimes = null;
        }
    }
    private static void updateWeather() {
        short maxRuns;
        int intensity;
        int flashRate;
        if (rainIntensity == 0 || rainTarget == 0) {
            // weather not active
        } else {
            // Boss fights raise the target to 128, as does mode 20 with hero animation 61 or 62 on
            // a level whose difficultyTable entry is 2. These cases also double the draw threshold
            // and shorten the interval before the countdown.
            if (Actor.bossActive || Actor.mode == 20 && (spawnActor.animId == 61 || spawnActor.animId == 62) &&
                difficultyTable[currentLevel] == 2) {
                intensity = 128;
                maxRuns = 96;
                flashRate = 6;
            } else {
                intensity = 64;
                maxRuns = 48;
                flashRate = 10;
            }
            rainTarget = intensity;
            rainDrawThreshold = maxRuns;
            slotF = flashRate;
        }
        rainTimerMs += frameDelta;
        // rainIntensity moves toward the target by 4 per call without overshooting, so going from 0 to 64
        // takes 16 frames.
        if (rainIntensity < rainTarget) {
            rainIntensity += 4;
            if (rainIntensity > rainTarget) {
                rainIntensity = rainTarget;
            }
        }
        if (rainIntensity > rainTarget) {
            rainIntensity -= 4;
            if (rainIntensity < rainTarget) {
                rainIntensity = rainTarget;
            }
            // When fading out reaches 0 the particle arrays are freed, so initWeather must run
            // before rain can start again.
            if (rainIntensity == 0) {
                clearWeather(true);
            }
        }
        if (rainIntensity == 0) {
        } else {
            // rainTimerMs counts milliseconds through frameDelta. With slotF at 10, the countdown starts
            // once rainTimerMs reaches 11000, and slotD then drops every frame. Sound 4 plays as slotD
            // passes 5, and at 0 the timer restarts with slotD at 8.
            if (rainTimerMs / 1000 > slotF) {
                slotD--;
                if (slotD == 5) {
                    playSound(4);
                }
                if (slotD == 0) {
                    rainTimerMs = 0;
                    slotD = 8;
                }
            }
            drawWeather();
        }
    }
    private static void drawWeather() {
        int streakDx = 0;
        int slant2 = 0;
        int dy1;
        int dy2;
        if (Actor.bossActive) {
            byte b = 9;
            dy2 = 7;
            slant2 = b;
            dy1 = 7;
            streakDx = b;
        } else {
            byte b = 7;
            dy1 = 5;
            streakDx = b;
            dy2 = 5;
            slant2 = b;
        }
        dy2 = dy1;
        // Nothing is drawn until the current intensity reaches rainDrawThreshold, the threshold chosen
        // together with the target.
        if (rainIntensity < rainDrawThreshold) {
        } else {
            screenGraphics.setClip(clipLeft, boxTop, clipWidth, bottomLimit);
            screenGraphics.setColor(9408399);
            // The first 100 particles are short two-segment streaks. The other 100 are longer
            // streaks of two equal slanted segments, and each pass uses its own color.
            for (int i = 0; i < 100; i++) {
                screenGraphics.drawLine(channelVolumes[i], channelTimes[i],
                        channelVolumes[i] - 1, channelTimes[i] + 3);
            }
            screenGraphics.setColor(7500402);
            for (int i = 0; i < 100; i++) {
                screenGraphics.drawLine(channelVolumes[i] - 1, channelTimes[i] + 3,
                        channelVolumes[i] - streakDx, channelTimes[i] + dy1);
            }
            screenGraphics.setColor(11119017);
            for (int i = 100; i < 200; i++) {
                screenGraphics.drawLine(channelVolumes[i], channelTimes[i],
                        channelVolumes[i] - streakDx, channelTimes[i] + dy1);
            }
            screenGraphics.setColor(9868950);
            for (int i = 100; i < 200; i++) {
                screenGraphics.drawLine(channelVolumes[i] - streakDx, channelTimes[i] + dy1,
                        channelVolumes[i] - streakDx * 2, channelTimes[i] + dy1 * 2);
            }
            for (int i = 0; i < 200; i++) {
                // Every particle moves 5 left and 18 down per frame. One that leaves the left edge
                // or falls below the box respawns at a random x across twice the clip width and a
                // y in the 16 pixels above the box.
                channelVolumes[i] -= 5;
                channelTimes[i] += 18;
                if (channelVolumes[i] < 0 || channelTimes[i] > boxTop + bottomLimit) {
                    channelVolumes[i] = clipLeft + randomInt(clipWidth * 2);
                    channelTimes[i] = boxTop + randomInt(16) - 16;
                }
            }
            // Restores the clip to the full 240 by 320 screen.
            screenGraphics.setClip(0, 0, 240, 320);
        }
    }
    /**
     * The result lies in 0 to limit-1 for a positive limit, and a limit of 0 throws
     * ArithmeticException.
     */
    public static final int randomInt(int limit) {
        return Math.abs(random.nextInt()) % limit;
    }
    /**
     * Looks up actorX by whole degrees from 0 to 180. Angles are first wrapped into 0..359, so -30
     * becomes 330, and those above 180 mirror to 360 minus the angle, so 270 returns the entry for
     * 90.
     */
    public static int cosDeg(int angle) {
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 180) {
            return actorX[angle];
        }
        return actorX[360 - angle];
    }
    public static int sinDeg(int angle) {
        // Shifts the angle by 90 degrees, and the wrap in cosDeg handles any negative result.
        return cosDeg(90 - angle);
    }
    public static int asinDeg(long value) {
        // Turns the table index found for value into 90 minus that index.
        return 90 - findAngleIndex(value);
    }
    // Binary search in the descending cosine table for the nearest entry.
    private static int findAngleIndex(long value) {
        int low = 0;
        int high = actorX.length - 1;
        int mid = low + (high - low) / 2;
        // Each step checks the neighbour on the side where the value lies and returns mid once the
        // value falls strictly between two adjacent entries. Reaching either end of the table
        // returns that end.
        while (value != actorX[mid]) {
            if (value > actorX[mid]) {
                if (value < actorX[mid - 1]) {
                    return mid;
                }
                high = mid;
                mid = low + (high - low) / 2;
                if (mid == 0) {
                    return mid;
                }
                continue;
            } else if (value < actorX[mid]) {
                if (value > actorX[mid + 1]) {
                    return mid;
                }
                low = mid;
                mid = low + (high - low) / 2;
                if (mid == actorX.length - 1) {
                    return mid;
                }
                continue;
            }
        }
        return mid;
    }
    // Integer square root, one result bit per step.
    public static long isqrt(long value) {
        long result = 0L;
        // Starts at bit 15, so the result fits in 16 bits and is exact for inputs below 2^32;
        // shift always equals log2 of bit.
        long bit = 32768L;
        long shift = 15L;
        do {
            // term equals (2·result + bit)·bit, the growth of the square when bit is added. For 16
            // every step is skipped until bit 4, where term is 16, giving 4.
            long term = (result << 1) + bit << (int) shift;
            shift--;
            if (value >= term) {
                result += bit;
                value -= term;
            }
            bit >>= 1;
        } while (bit != 0L);
        return result;
    }

/*
 * Runs a game on a canvas. Key and pointer events become bitmasks that are queued and later folded
 * into per-frame key state. Taps inside fixed screen rectangles are replayed as key codes, so the
 * rest of the game only ever reads keys. Resource packs (entry count, offset table, entry data)
 * are loaded, read and dropped; sound clips are kept as in-memory streams and played one at a time
 * through a single Player. All state is static and shared: keyPressed and keyReleased only queue
 * masks until updateKeys runs, loadPack must come before readPackEntry, and nothing plays until
 * loadSounds has filled soundStreams.
 */
/**
 * Canvas whose static fields hold the menu, touch, key, pack, text and sound state used by all of
 * its methods; run() comes from Runnable.
 */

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
     * True on the two phone models that detectPhoneModel recognises (scrollOffset 1 or 2): they
     * take the soft-key frames 34 and 35 and the narrower 35-pixel left soft-key hit box.
     */
    private static boolean useAltSoftKeys() {
        return scrollOffset != 0;
    }

    /**
     * Sets every slot to -1, the free marker; register finds no free slot in a fresh zero-filled
     * array, so this must run first.
     */
    private static void resetRegistry() {
        actorY = new int[100];
        int index;
        for (index = 0; index < actorY.length; index++) {
            actorY[index] = -1;
        }
    }

    // Stores the packed (group, id) pair once, in the first free slot
    private static void register(int group, int id) {
        int index;
        for (index = 0; index < actorY.length; index++) {
            // Example: group 2, id 5 pack to 0x20005; a slot that already holds it ends the scan
            // without a duplicate. If all 100 slots hold other values, nothing is stored.
            if (actorY[index] == (id & 0xFFFF | group << 16 & ~0xFFFF)) {
                return;
            }
            if (actorY[index] == -1) {
                actorY[index] = id & 0xFFFF | group << 16 & ~0xFFFF;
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
        musicBytes = new byte[32];
        loadPack("/snd", true);
        soundStreams = new ByteArrayInputStream[32];
        soundBytes = new byte[32];
        for (int soundIndex = 0; soundIndex < 32; soundIndex++) {
            // Ids 1 and 31 are never loaded.
            if (soundIndex != 1
                    && soundIndex != 31) {
                int i = 0;
                // pairTable is read as (id, value) pairs; the last pair matching this id
                // sets its parameter.
                while (i < pairTable.length) {
                    if (pairTable[i] == soundIndex) {
                        musicBytes[soundIndex] = pairTable[i + 1];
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
                    soundBytes[soundIndex] = format;
                } catch (Exception e) {
                }
                System.gc();
            }
        }
        closePack();
    }

    // 400 is Player.STARTED
    private static boolean isSoundPlaying() {
        if (musicPlayer != null) {
            try {
                if (musicPlayer.getState() != 400) {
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
        if (musicPlayer != null) {
            try {
                if (musicPlayer.getState() != 400) {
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
        } else if ((currentSoundId == 18 || currentSoundId == 20) && isSoundPlaying()) {
            return;
        } else if (snd != -1 && isSoundPlaying()) {
            if (snd < 18 && currentSoundId >= 18) {
                return;
            }
        }
        // Same clip with a live player: restarted only if it has stopped, without reloading the
        // stream.
        if (snd == currentSoundId && musicPlayer != null) {
            if (isSoundPlaying()) {
                return;
            }
            try {
                musicPlayer.start();
            } catch (Exception e) {
            }
            return;
        } else if (snd == -1) {
            return;
        } else if (isMenuOpen && snd >= 0 && soundStreams != null) {
            if (soundBytes[snd] < 0) {
                return;
            }
            // The old player is released before a new one is built, so at most one Player is held
            // at a time.
            stopPlayer();
            if (snd == currentSoundId && musicPlayer != null) {
                musicPlaying = true;
            } else {
                musicPlaying = false;
            }

            try {
                if (!musicPlaying || musicPlayer == null) {
                    // Rewinds the stream, since an earlier player may have read it to the end.
                    soundStreams[snd].reset();
                    // The MIME type comes from the format detected in loadSounds, e.g. format 2
                    // selects mimeTypes[2].
                    musicPlayer = Manager.createPlayer(soundStreams[snd], mimeTypes[soundBytes[snd]]);
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                }

                musicPlayer.setLoopCount(times);
                musicPlayer.start();
                currentSoundId = snd;
                // Starting clip 22 also clears dataLoaded.
                if (snd == 22) {
                    dataLoaded = false;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops, deallocates and closes the player; if any step throws, musicPlayer keeps its old
     * reference.
     */
    private static void stopPlayer() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Like stopPlayer, but only when sound is the id last started by playSoundLooped.
     */
    public static void stopPlayerIfCurrent(int sound) {
        if (sound != currentSoundId) {
            return;
        }
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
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
     * and levelPhase.
     */
    private void handleTouchPress(int x, int y) {
        inputLock = 0;
        heldKeys = 0;
        inputMask = 0;
        keyPressed = 0;
        touchTime = System.currentTimeMillis();
        touchActive = true;
        if (Actor.barCount > 0 && inBounds(x, y, pauseIconX, 11, 36, 36)) {
            keyPressed(48);
        } else {
            if (currentMode == 4) {
                if (Actor.mode == 44) {
                    keyPressed(53);
                }

                // Hint mode 1 cancels through the left soft key code; modes 11 and 110 send key
                // 55.
                switch (levelPhase) {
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
                if (Actor.mode == 56 || Actor.mode == 55) {
                    if (inBounds(x, y, 200, 100, 20, 26)) {
                        this.keyPressed(53);
                    }
                    return;
                } else if (Actor.mode == 39 && Actor.bossActive) {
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
        if (currentMode != 4 || levelPhase != 0) {
            return;
        }

        dragX = x;
        dragY = y;
        if (isSwipeEnabled() && dragStartX > dragRefX + 20 && dragStartY > dragRefY - 64
                && dragStartY < dragRefY && dragX > dragStartX + 18) {
            Actor.counterQ = 0;
            Actor.counterP = 0;
            if (counters[11] > 1) {
                spawnActor.setAction(29);
            }
        }

        if (isSwipeEnabled() && dragStartX < dragRefX - 20 && dragStartY > dragRefY - 64
                && dragStartY < dragRefY && dragX < dragStartX - 18) {
            Actor.counterQ = 0;
            Actor.counterP = 0;
            if (counters[11] > 1) {
                spawnActor.setAction(29);
            }
        }

        if (isSwipeEnabled()
                && dragStartY < dragRefY - 64
                && dragStartX > dragRefX - 40
                && dragStartX < dragRefX + 40
                && dragY < dragStartY - 18
                && counters[7] > 1) {
            spawnActor.setAction(16);
        }

        touchActive = false;
        dragActive = false;
    }

    /**
     * The soft-key strips are checked first for every state: the bottom-left one (35 or 50 wide)
     * sends -6 and the bottom-right one sends -7. The tap is then routed by currentMode, so one
     * release can queue both a soft key and a state action.
     */
    private void handleTouchRelease(int x, int y) {
        leftSoftKeyWidth = useAltSoftKeys() ? 35 : 50;
        if (inBounds(x, y, 0, 295, leftSoftKeyWidth, 25)) {
            keyPressed(-6);
        }

        if (inBounds(x, y, 190, 302, 50, 18)) {
            keyPressed(-7);
        }

        switch (currentMode) {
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
                // A tap on an object's hit box makes it the target of the hero's pointer walk
                // (Actor): its world position, with the box's size as the alignment tolerance; a key
                // press towards its row (up or down) starts the walk.
                targetIndex = -1;
                int[] box;
                for (int i = 0; i < hitBoxes.length && (box = hitBoxes[i]) != null; i++) {
                    if (inBounds(x, y, box[2], box[3], box[4], box[5])) {
                        targetIndex = i;
                        pointerX = box[0];
                        pointerY = box[1];
                        Actor.targetBoxWidth = box[4];
                        Actor.gridY = box[5];
                        Actor.invincible = true;
                        keyPressed(box[1] < spawnActor.posY ? -1 : -2);
                        break;
                    }
                }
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
     * Rows are 40 pixels tall from listTop, and only rows 0 and 1 respond. Example: listTop 150
     * and y 200 give (200 - 150) / 40 = 1, so item 1.
     */
    private void handleMenuTap(int y) {
        listTop = compactLayout ? 125 : 150;
        // The y < listTop test is needed because integer division truncates toward zero: y 140
        // would give -10 / 40 = 0 and pick row 0.
        if (y < listTop || (y - listTop) / 40 != 0 && (y - listTop) / 40 != 1) {
            return;
        }

        // Moving the selection restarts the highlight animation by setting both counters to -1.
        if (menuSelection != (y - listTop) / 40) {
            menuSelection = (y - listTop) / 40;
            dirtyFlags = -1;
            cursorState = -1;
        }

        this.keyPressed(-5);
    }

    /**
     * Maps a tap to the up arrow (-1), the down arrow (-2) or a row. The main menu and the other
     * lists use different arrow boxes.
     */
    private void handleListTap(int x, int y) {
        if (inBounds(x, y, 85, fadeTimer - 28 - 20, 70, 48) && activeMenu == introSequence
                || inBounds(x, y, 95, fadeTimer - 25 - 20, 50, 35) && activeMenu != introSequence) {
            this.keyPressed(-1);
        } else if (inBounds(x, y, 85, fadeTimer + menuScroll * frameCount - 20, 70, 38) && activeMenu == introSequence
                || inBounds(x, y, 95, fadeTimer + menuScroll * frameCount - 25 + 20, 50, 35) && activeMenu != introSequence) {
            this.keyPressed(-2);
        } else {
            if (y < fadeTimer) {
                return;
            }

            // 1-based row under the tap. Example: fadeTimer 100, frameCount 40 and y 170 give 70 /
            // 40 + 1 = 2.
            int index = (y - fadeTimer) / frameCount + 1;
            if (activeMenu == introSequence) {
                // In the main menu the lowest frameCount - 24 pixels of each row are dead. With
                // the numbers above the gap is 16, so y 170 is past 100 + 80 - 16 = 164 and
                // ignored, while y 150 selects row 2.
                int gap = frameCount - 24;
                if (y > fadeTimer + index * frameCount - gap) {
                    return;
                }
            }

            if (index > Math.min(menuTop, frameCounter)) {
                return;
            }

            // Items flagged 0x20000 are not selectable and are skipped
            int tappedItem = menuItemCount;
            int j;
            // Flagged entries short-circuit the ||, so index falls only on selectable entries and
            // tappedItem stops on the index-th selectable item from menuItemCount.
            for (j = menuItemCount; (activeMenu[j] & 0x20000) != 0 || --index != 0; ++j) {
                ++tappedItem;
            }

            // keyPressed only queues the select mask, so updateKeys applies it after menuSelection
            // has been set below.
            this.keyPressed(-5);
            menuSelection = tappedItem;
            dirtyFlags = -1;
            messageTimer = 250;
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
     * Taps pass on only while tallyStep is below 15.
     */
    private void handleHintTap() {
        if (tallyStep < 15) {
            this.keyPressed(-7);
        }
    }

    /**
     * Discards every held, queued and counted input. For the next frames calls to updateKeys
     * keyPressed ignores presses; updateKeys counts inputLock down. A keyHeld of -1
     * means no double-tap window is open.
     */
    public static void resetInput(int frames) {
        inputLock = frames;
        pressCount = 0;
        releaseCount = 0;
        heldKeys = 0;
        inputMask = 0;
        keyPressed = 0;
        frameBudget = 0;
        frameCost = 0;
        bonusTimer = 0;
        bonusLevel = 0;
        keyHeld = -1;
        doubleTap = false;
    }

    public final void keyPressed(int key) {
        keyReleasedCode = key;
        // Counted before the lock check, so the press and release balance in keyReleased also sees
        // ignored presses.
        ++pressCount;
        if (inputLock > 0) {
            return;
        }

        // Codes without a mapping give 0, which is still written to frameTimes.
        int event = keyCodeToMask(key);
        frameBudget |= event;
        frameTimes[bonusTimer] = event;
        // & 31 wraps the position at 32: 31 + 1 becomes 0.
        bonusTimer = bonusTimer + 1 & 31;
        if (bonusLevel < 32) {
            ++bonusLevel;
        }
    }

    private static void resetTouch() {
        inputEnabled = false;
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
        hasKeyItem = true;
        pointerX = x;
        pointerY = y;
        if (x > 0 && x < 60 && y > 230 && y < 290
                && levelPhase == 0 && currentMode == 4) {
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
        hasKeyItem = false;
        inputEnabled = true;
        pointerX = x;
        pointerY = y;
        if (x > 0 && x < 60 && y > 230 && y < 290
                && levelPhase == 0 && currentMode == 4) {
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

        frameCost |= keyCodeToMask(key);
        heldFrames = 0;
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
        if (inputLock > 0) {
            --inputLock;
        }

        // Releases are applied before presses, so a key pressed and released between two updates
        // still counts as held for one update.
        heldKeys &= ~frameCost;
        heldKeys |= frameBudget;
        // A release whose press arrived in the same batch stays pending. Example: both masks 32
        // leave heldKeys with 32 and frameCost 32, which clears the key on the next update.
        frameCost &= frameBudget;
        frameBudget = 0;
        // Bits set now but not on the previous update, so a key counts as newly pressed only once.
        inputMask = heldKeys & ~keyPressed;
        keyPressed = heldKeys;
        if (heldKeys != 0) {
            ++heldFrames;
        }

        // A press opens a window of nine more updates, as the timer counts 8 down to -1. Pressing
        // the same mask again inside it sets doubleTap, which stays set until the window closes.
        if (keyHeld >= 0) {
            --keyHeld;
            if (inputMask == keyEvents) {
                doubleTap = true;
            }
        } else {
            doubleTap = false;
            if (inputMask != 0) {
                keyHeld = 8;
                keyEvents = inputMask;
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
    private static byte[] concat(byte[] headBytes, byte[] tailBytes) {
        int headLength = 0;
        int tailLength = 0;
        if (headBytes != null) {
            headLength = headBytes.length;
        }

        if (tailBytes != null) {
            tailLength = tailBytes.length;
        }

        byte[] result = new byte[headLength + tailLength];
        if (headBytes != null) {
            System.arraycopy(headBytes, 0, result, 0, headLength);
        }

        if (tailBytes != null) {
            System.arraycopy(tailBytes, 0, result, headLength, tailLength);
        }

        return result;
    }

    private static byte[] concatString(byte[] prefixBytes, String string) {
        // getBytes uses the platform default encoding.
        return concat(prefixBytes, string.getBytes());
    }

    /**
     * Returns a new copy of text entry index from imageBytes[0]. An entry of zero length gives null;
     * no text data or an index out of range gives a single space byte.
     */
    public static byte[] disassemble(int index) {
        if (imageBytes[0] != null
                && index >= 0
                && index < imageOffsets[0].length - 1) {
            int offset = imageOffsets[0][index];
            int size = imageOffsets[0][index + 1] - imageOffsets[0][index];
            if (size == 0) {
                return null;
            } else {
                byte[] result = new byte[size];
                System.arraycopy(imageBytes[0], offset, result, 0, size);
                return result;
            }
        } else {
            byte[] result = new byte[] {32};
            return result;
        }
    }

    private static void drawText(SpriteSheet sprite, Graphics graphics, int textIndex, int x, int y, int anchor) {
        if (imageBytes[0] != null
                && textIndex >= 0
                && textIndex < imageOffsets[0].length - 1) {
            int offset = imageOffsets[0][textIndex];
            int size = imageOffsets[0][textIndex + 1] - imageOffsets[0][textIndex];
            if (size != 0) {
                // spritePos and spriteLen limit the draw to this entry's bytes inside the shared
                // text block; both go back to -1 afterwards.
                SpriteSheet.spritePos = offset;
                SpriteSheet.spriteLen = offset + size;
                sprite.setPalette(0);
                sprite.drawString(graphics, imageBytes[0], x, y, anchor);
                SpriteSheet.spritePos = -1;
                SpriteSheet.spriteLen = -1;
            }
        }
    }

    // Pack layout: entry count (2 bytes), offsets (4 bytes each, little-endian), then the entry data
    private static boolean loadPack(String source, boolean preload) {
        // Drops any previous pack first, so a failed load leaves only currentResourcePath set.
        closePack();
        currentResourcePath = source;
        try {
            System.gc();
            // A missing resource gives a null stream, and the NullPointerException that follows is
            // caught, returning false.
            InputStream stream = "a".getClass().getResourceAsStream(source);
            System.gc();
            imageIndex = stream.read() & 0xFF;
            imageIndex += (stream.read() & 0xFF) << 8;
            imageSizes = new int[imageIndex];
            for (int i = 0; i < imageIndex; i++) {
                imageSizes[i] = (stream.read() & 0xFF);
                imageSizes[i] = imageSizes[i] + ((stream.read() & 0xFF) << 8);
                imageSizes[i] = imageSizes[i] + ((stream.read() & 0xFF) << 16);
                imageSizes[i] = imageSizes[i] + ((stream.read() & 0xFF) << 24);
            }

            if (preload) {
                imageRows = new byte[imageIndex][];
                // The last offset only marks the end of the data, so count offsets describe count
                // - 1 entries, read one after another straight after the header.
                for (int i = 0; i < imageIndex - 1; i++) {
                    int size;
                    if ((size = imageSizes[i + 1] - imageSizes[i]) > 0) {
                        imageRows[i] = new byte[size];
                        readFully(stream, imageRows[i], 0, size);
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
        currentResourcePath = null;
        imageSizes = null;
        imageRows = null;
        imageIndex = 0;
        System.gc();
    }

    /**
     * Valid indexes run from 0 to imageIndex - 2; a zero-length entry gives null. A preloaded
     * entry is returned as the stored array itself.
     */
    private static byte[] readPackEntry(int index) {
        if (index >= 0 && index < imageIndex - 1) {
            int size;
            if ((size = imageSizes[index + 1] - imageSizes[index]) == 0) {
                return null;
            } else if (imageRows != null) {
                return imageRows[index];
            } else {
                byte[] data = null;
                try {
                    InputStream stream = "a".getClass().getResourceAsStream(currentResourcePath);
                    // Skips the header and then the entry offset. Example: 5 entries make a 2 + 20
                    // = 22 byte header, so an entry at offset 300 starts at byte 322.
                    for (long n = 2 + 4 * imageIndex + imageSizes[index]; n > 0; n -= stream.skip(n)) {}
                    data = new byte[size];
                    readFully(stream, data, 0, size);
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
     * Limits drawing to a 16-pixel band centred on footerY, then draws frame 1 of sprite 41 at the
     * screen centre.
     */
    private static void drawBanner(Graphics graphics) {
        graphics.setClip(0, footerY - 8, 240, 16);
        sprites[41].setPalette(1);
        sprites[41].drawFrame(graphics, 0, 120, 160, 0);
        drawBanner(backGraphics, 71 + hudTimer, 200, -847151431, -843467302, 0x00FFFFFF);
    }

/*
 * Runs the game screen as a state machine: updateFrame advances the current state once per tick,
 * and render draws that state into an off-screen buffer that paint then copies to the display. All
 * state is held in static fields that both paths share, and render only draws after drawing
 * has been set. Menus are int arrays of item ids with flag bits. setMenu turns one into layout
 * fields (counts, wrapped-line offsets, scroll window, soft keys), which drawMenuItems,
 * drawMenuSelection and drawMenuSoftKeys then read, so setMenu must run first. pushMenuState and
 * popMenuState keep a stack of state, menu and selection for nested menus. In the game state,
 * touches on an on-screen keypad are turned into number-key events.
 */

    /**
     * Advances one tick: bumps both frame counters, fires any pending delayed sound, then runs the
     * update for the current state. An exception from a state handler is swallowed, and
     * resetTouch runs even when a handler throws.
     */
    private static synchronized void updateFrame() {
        try {
            animTick++;
            state++;
            // This is an equality test, so the sound plays only if the menu or splash condition
            // holds on exactly the frame 20 ticks after scheduling. Otherwise frameStartTime
            // stays set and later frames no longer match it.
            if (frameStartTime != -1L && animTick == frameStartTime + 20L
                    && (getState() == 2 && activeMenu == introSequence && animFrame2 == 0
                    || getState() == 1 && focusIndex == -2)) {
                stopAllSounds();
                playSound(22);
                frameStartTime = -1L;
            }
            switch (currentMode) {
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
                        if (levelPhase == 0) {
                            // The keypad is a 3 by 3 grid of 35-pixel cells starting at y 190, and
                            // each hit box is widened by 10 pixels on every side to 55 by 55, so
                            // neighbouring boxes overlap. Cell index col + row * 3 maps to MIDP
                            // key codes 49..57 (number keys 1..9). Index 4 is skipped here and
                            // served by the separate button at (195, 250).
                            for (int col = 0; col < 3; col++) {
                                for (int row = 0; row < 3; row++) {
                                    if (hasKeyItem && isPointerInArea(col * 35 - 10, 190 + row * 35 - 10, 55, 55)) {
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
                                    // Releasing inside any cell releases keyReleasedCode rather than
                                    // that cell's own key.
                                    if (inputEnabled && isPointerInArea(col * 35 - 10, 190 + row * 35 - 10, 55, 55)) {
                                        GloftCHUK.game.keyReleased(keyReleasedCode);
                                    }
                                }
                            }
                        }
                        // Separate 35 by 35 button for key 53 at (195, 250), checked whether or
                        // not the grid is shown.
                        if (hasKeyItem && isPointerInArea(195, 250, 35, 35)) {
                            GloftCHUK.game.keyPressed(53);
                        } else if (inputEnabled && isPointerInArea(195, 250, 35, 35)) {
                            GloftCHUK.game.keyReleased(53);
                        }
                        // Game logic runs after the touch input has been turned into key events
                        // for this tick.
                        tick();
                        break;
                    }
                case 3:
                    updateMessage();
                    break;
                case 5:
                    handleMenuInput();
                    break;
                case 6:
                    updatePauseMenu();
                    break;
                case 10:
                    loadStep();
                    break;
                case 12:
                    loadStageSelect();
                    break;
                case 13:
                    updateStageSelect();
                    break;
                case 14:
                    handleNavigation();
                    break;
                case 23:
                    updateCredits();
                    break;
                case 24:
                    updateHint();
                    break;
                case 25:
                    updateResultScreen();
                    break;
                case 100:
                    updateNotice();
                    break;
                case 101:
                    closeMenu();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        resetTouch();
    }

    /**
     * Clears drawing first, so each request yields one draw. Everything goes into
     * backImageGraphics, and nothing is drawn until backImage exists.
     */
    private synchronized void render(Graphics target) {
        if (!drawing) {
            return;
        }
        drawing = false;
        screenGraphics = target;
        if (backImage != null) {
            screenGraphics = backImageGraphics;
            Graphics g = backImageGraphics;
            byte[] warning = disassemble(538);
            // Wrong screen size: pause and show a message until the size is right again
            boolean wrongSize = g.getClipHeight() != 320 && g.getClipWidth() != 240 && font != null && warning.length > 7;
            // hideNotify and showNotify run only on the transitions: once on entering the warning
            // and once on leaving it.
            if (wrongSize && !isRunning) {
                hideNotify();
                isRunning = true;
            } else if (!wrongSize && isRunning) {
                showNotify();
                isRunning = false;
            }
            if (isRunning) {
                // Uses a 320 by 240 white background, with the text wrapped at 230 pixels and
                // centred at (160, 120). The state's own drawing is skipped while the warning
                // shows.
                g.setColor(16777215);
                g.fillRect(0, 0, 320, 240);
                short[] lines = font.wrapText(warning, 230);
                font.drawText(g, warning, lines, 160, 120, 0, -1, 3);
                return;
            }
            try {
                switch (currentMode) {
                    case 0:
                        paintLoadingScreen(g);
                        break;
                    case 1:
                        drawScene(g);
                        break;
                    case 2:
                    case 6:
                        paintScene(g);
                        break;
                    case 4:
                        paintScreen(g);
                        // The clip is reset to the full 240 by 320 area before the keypad is drawn
                        // over the game.
                        g.setClip(0, 0, 240, 320);
                        // On-screen keypad
                        if (levelPhase == 0) {
                            for (int col = 0; col < 3; col++) {
                                for (int row = 0; row < 3; row++) {
                                    if (cursorSprite != null) {
                                        // Palette 1 highlights a cell while the pointer is held in
                                        // it. The test box here is the plain 35-pixel cell, not
                                        // the wider hit box used in updateFrame.
                                        cursorSprite.setPalette(hasKeyItem && isPointerInArea(col * 35, 190 + row * 35, 35, 35) ? 1 : 0);
                                        int key = col + row * 3;
                                        // Below currentLevel 3 only cells 1, 3, 5 and 7 are drawn;
                                        // from stage 3 on, cells 0 and 2 are added. Cells 4, 6 and
                                        // 8 are never drawn in the grid.
                                        if (currentLevel < 3 && key != 0 && key != 2 && key != 6 && key != 8 && key != 4
                                                || currentLevel >= 3 && key != 6 && key != 8 && key != 4) {
                                            cursorSprite.drawFrame(g, key, col * 35, 190 + row * 35, 0);
                                        }
                                        cursorSprite.setPalette(hasKeyItem && isPointerInArea(195, 250, 35, 35) ? 1 : 0);
                                        // Frame 4 is the key-53 button, drawn at its own position
                                        // with its own highlight state.
                                        if (key == 4) {
                                            cursorSprite.drawFrame(g, key, 195, 250, 0);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        drawMessage(g);
                        break;
                    case 5:
                        paintDialog(g);
                        break;
                    case 10:
                        drawLoading(g);
                        break;
                    case 12:
                        drawScreen(g);
                        break;
                    case 13:
                        drawStageSelect(g);
                        break;
                    case 14:
                        paintScene(g);
                        break;
                    case 23:
                        paintInfoPages(g);
                        break;
                    case 24:
                        drawHint(g);
                        break;
                    case 25:
                        drawResultScreen(g);
                        break;
                    case 100:
                        drawNotice(g);
                        break;
                    case 101:
                        drawBackground(g);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {}
            // screenGraphics is set only for the duration of a render pass.
            screenGraphics = null;
        }
    }

    /**
     * Copies the finished buffer to the screen, then paints the 80-pixel band below the 320-pixel
     * game area black.
     */
    public final synchronized void paint(Graphics g) {
        if (backImage != null) {
            g.drawImage(backImage, 0, 0, 0);
            g.setClip(0, 320, 240, 80);
            g.setColor(0);
            g.fillRect(0, 320, 240, 80);
        }
    }

    /**
     * Only this method sets state to -1. pushMenuState and popMenuState write 0 instead, so
     * their first updated frame counts as 1.
     */
    static void setState(int newState) {
        currentMode = newState;
        state = -1;
    }

    private static int getState() {
        return currentMode;
    }

    /**
     * Saves state, menu and selection in the next slot before a submenu replaces them, so the
     * stack arrays must be allocated and deep enough for the nesting. The selection reset to 1 is
     * normally overwritten by setMenu.
     */
    private static void pushMenuState() {
        frameTicks++;
        slotCounts[frameTicks] = currentMode;
        levelLayout[frameTicks] = activeMenu;
        itemRowTable[frameTicks] = menuSelection;
        menuSelection = 1;
        state = 0;
    }

    /**
     * Restores the saved state directly, without setState, and rebuilds the saved menu through
     * setMenu so its flags and scroll window are recomputed. setMenu runs before frameTicks drops,
     * so the entry being popped still counts when menuChanged is worked out.
     */
    private static void popMenuState() {
        currentMode = slotCounts[frameTicks];
        setMenu(levelLayout[frameTicks], itemRowTable[frameTicks]);
        frameTicks--;
        state = 0;
    }

    private static void clearMenuStack() {
        frameTicks = -1;
        state = 0;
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
        frameCount = menu == introSequence ? 44 : 40;
        animFrame = 0;
        menuChanged = false;
        // A game state (4) anywhere on the stack makes the menu draw as an in-game overlay,
        // centred in the menu box instead of on the screen.
        for (int i = 0; i <= frameTicks; i++) {
            if (slotCounts[i] == 4) {
                menuChanged = true;
                break;
            }
        }
        // 0x90000 combines the greyed-out and not-selectable flags, so item 19 is locked while
        // cameraOffset is below 2.
        if (menu == cursorCodes) {
            int index = findMenuItem(menu, 19);
            if (index != -1 && cameraOffset < 2) {
                menu[index] |= 0x90000;
            } else {
                menu[index] &= ~0x90000;
            }
        }
        // With introSequence as declared, id 2 is in slot 2, id 83 in slot 3 and id 64 in slot 5. A
        // default selection of 1 moves to slot 2 when a saved game exists; otherwise it moves to
        // slot 5 unless that item is hidden. Id 2 is checked first, so it wins when both are
        // shown.
        if (menu == introSequence) {
            int continueIndex = findMenuItem(menu, 2);
            if (continueIndex != -1) {
                if (audioChannel == -1) {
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
                if (cameraOffset < 2) {
                    menu[bonusIndex] |= 0x90000;
                } else {
                    menu[bonusIndex] &= ~0x90000;
                }
            }
            int upgradesIndex = findMenuItem(menu, 64);
            if (upgradesIndex != -1) {
                if (audioChannel == -1 && cameraOffset == 1) {
                    menu[upgradesIndex] |= 0x20000;
                } else {
                    menu[upgradesIndex] &= ~0x20000;
                    if (selection == 1) {
                        selection = upgradesIndex;
                    }
                }
            }
        }
        // Line offsets and counts are rebuilt from scratch every time a menu is set.
        for (int i = 0; i < codeOffsets.length; i++) {
            codeOffsets[i] = 0;
        }
        saveFlag = 0;
        int[] lineBuffer = new int[40];
        activeMenu = menu;
        menuSelection = selection;
        menuTop = 0;
        menuHeight = 0;
        for (int i = 1; i <= activeMenu.length - 3; i++) {
            int item = activeMenu[i];
            // Only a hidden item with id 67 is skipped here. Other hidden items still add their
            // extra lines to the running offsets but are not counted.
            if ((activeMenu[i] & 0x20000) == 0 || (item & 0xffff) != 67) {
                byte[] text = getMenuText(item & 0xffff);
                // The splitLines result minus 1 is added to the previous entry. A result of 1 adds
                // nothing; a result of 3 after an offset of 1 stores 3.
                codeOffsets[i] = (byte) (codeOffsets[i - 1] + (SpriteSheet.splitLines(text, 0, text.length, 10, lineBuffer) - 1));
                if ((activeMenu[i] & 0x20000) == 0) {
                    menuTop++;
                    if ((activeMenu[i] & 0x80000) == 0) {
                        menuHeight++;
                        // Ends up as the offset of the last visible selectable item, which sizes
                        // the text block when drawing.
                        saveFlag = codeOffsets[i];
                    }
                }
            }
        }
        // Guarded because with no selectable items the loop below would never end.
        if (menuHeight > 0) {
            // Move the selection off hidden or unselectable items
            while ((activeMenu[menuSelection] & 0xa0000) != 0) {
                menuSelection++;
                if (menuSelection > activeMenu.length - 3) {
                    menuSelection = 1;
                }
            }
        }
        // Three rows are visible. The scroll window is computed only after the item counts are
        // known.
        frameCounter = 3;
        menuScroll = frameCounter;
        updateMenuScroll();
        // Soft keys come from the last two slots; drawMenuSoftKeys may later blank them for greyed
        // items.
        boxX = activeMenu[activeMenu.length - 2];
        boxY = activeMenu[activeMenu.length - 1];
    }

    /**
     * Clips to the 18-pixel strip at the bottom of the 320-pixel area. Outside a game it paints
     * frame 0 of sprite 41 at the screen centre.
     */
    private static void drawSoftKeyBar(Graphics g) {
        g.setClip(0, 302, 240, 18);
        if (menuChanged) {
            g.setColor(backgroundColor);
            g.fillRect(0, 320, 240, 0);
            return;
        }
        sprites[41].setPalette(0);
        sprites[41].drawFrame(g, 0, 120, 160, 0);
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
        if (currentMode == 5 || leftKey != 66 && (activeMenu[menuSelection] & 0x10000) == 0) {
            sprites[8].setPalette(hasKeyItem && isPointerInArea(0, 300, leftWidth, 20) ? 1 : 0);
            sprites[8].drawFrame(g, useAltSoftKeys() ? 34 : 26 + (leftKey - 58), 0, 320, 0);
            sprites[8].setPalette(0);
        }
        if (rightKey != 66) {
            int rightWidth = sprites[8].getFrameWidth(26 + (rightKey - 58), 0);
            sprites[8].setPalette(hasKeyItem && isPointerInArea(240 - rightWidth, 300, rightWidth, 20) ? 1 : 0);
            sprites[8].drawFrame(g, useAltSoftKeys() ? 35 : 26 + (rightKey - 58), 240, 320, 0);
            sprites[8].setPalette(0);
        }
    }

    /**
     * Centres the block of visible items around y 189 (15 pixels higher for non-main menus), or
     * within the menu box when shown in game. For example, the main menu with no save and
     * cameraOffset 1 has 6 visible items, more than 3 rows, so textHeight is 2 * 44 = 88 and top is
     * 189 - 44 - 44 = 101.
     */
    private static void drawMenuItems(Graphics g) {
        font.lineSpacing = 1;
        int textHeight = (menuTop - 1) * frameCount + saveFlag * (font.lineSpacing + (font.lineHeight() & 0xff));
        if (menuTop > menuScroll) {
            textHeight = (menuScroll - 1) * frameCount;
        }
        int top = 189 - textHeight / 2 - frameCount + (activeMenu == introSequence ? 0 : -15);
        if (menuChanged) {
            top = boxTop + bottomLimit / 2 - textHeight / 2 - frameCount;
        }
        if (activeMenu == altCodes) {
            top -= 15;
        }
        // Main and pause menus get no boxes. Other menus get a title box 32 pixels above the items
        // (unless the title id is 66) and a body box two line heights taller than the text.
        if (activeMenu != introSequence && activeMenu != keyCodes) {
            if ((activeMenu[0] & 0xffff) != 66) {
                drawBanner(g, top - 32, 30, -3004672, -181746, 16777215);
                font.setPalette(0);
                font.drawString(g, getMenuText(activeMenu[0] & 0xffff), 120, top - 16, 3);
            }
            drawBanner(g, top, textHeight + frameCount * 2, -847151431, -843467302, 16777215);
        }
        int first = 1;
        int last = activeMenu.length - 3;
        // When scrolling, arrows frame the window and only the rows from menuItemCount on are
        // drawn.
        if (menuTop > menuScroll) {
            // Scroll arrows
            sprites[10].drawFrame(g, 59, 120, top + frameCount - 3, 0);
            sprites[10].drawFrame(g, 60, 120, top + frameCount + textHeight + 3, 0);
            first = menuItemCount;
            last = first + menuScroll - 1;
        }
        int row = 1;
        for (int i = first; i <= last; i++) {
            int item = activeMenu[i];
            if ((item & 0x20000) != 0) {
                // A hidden item inside the window extends it by one slot, so the window still
                // holds menuScroll visible items.
                if (menuTop > menuScroll) {
                    last++;
                }
            } else {
                font.setPalette((item & 0x10000) != 0 ? 2 : 0);
                // Remembers the y of the latest drawn item, 12 pixels (main menu) or 14 pixels
                // (other menus) above its row position.
                lastItemY = top + frameCount + codeOffsets[i] * (font.lineSpacing + font.lineHeight() & 0xff)
                        - (activeMenu == introSequence ? 12 : 14);
                int extraLines = codeOffsets[i] - codeOffsets[i - 1];
                // Single-line items get a background frame under the text. Wrapped items are drawn
                // as a page centred halfway through the extra lines they add.
                if (extraLines == 0) {
                    sprites[8].drawFrame(g, activeMenu == introSequence ? 23 : 19, 120,
                            top + row * frameCount + codeOffsets[i] * (font.lineSpacing + font.lineHeight() & 0xff), 0);
                    font.drawString(g, getMenuText(item & 0xffff), 120,
                            top + row * frameCount + codeOffsets[i] * (font.lineSpacing + font.lineHeight() & 0xff), 3);
                } else {
                    font.drawString(g, getMenuText(item & 0xffff), 120,
                            top + row * frameCount + codeOffsets[i - 1] * (font.lineSpacing + font.lineHeight() & 0xff)
                            + extraLines * (font.lineSpacing + font.lineHeight() & 0xff) / 2, 3);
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
        if (menuHeight <= 0) {
            return;
        }
        font.lineSpacing = 1;
        int textHeight = (menuTop - 1) * frameCount + saveFlag * (font.lineSpacing + font.lineHeight() & 0xff);
        if (menuTop > menuScroll) {
            textHeight = (menuScroll - 1) * frameCount;
        }
        int top = 189 - textHeight / 2 - frameCount + (activeMenu == introSequence ? 0 : -15);
        if (menuChanged) {
            top = boxTop + bottomLimit / 2 - textHeight / 2 - frameCount;
        }
        if (activeMenu == altCodes) {
            top -= 15;
        }
        int item = activeMenu[menuSelection];
        int index = menuSelection;
        int extraLines = codeOffsets[index] - codeOffsets[index - 1];
        // Hidden items between the window start and the selection are not on screen, so each one
        // lowers the row index. For example, a window starting at 1 with the selection in slot 4
        // and slot 2 hidden gives row 3.
        for (int i = menuItemCount; i < menuSelection; i++) {
            if ((activeMenu[i] & 0x20000) != 0) {
                index--;
            }
        }
        int row = index - (menuItemCount - 1);
        int y;
        if (extraLines > 0) {
            y = top + row * frameCount + codeOffsets[row - 1] * (font.lineSpacing + font.lineHeight() & 0xff)
                    + extraLines * (font.lineSpacing + font.lineHeight() & 0xff) / 2;
        } else {
            y = top + row * frameCount + codeOffsets[row] * (font.lineSpacing + font.lineHeight() & 0xff);
        }
        byte[] text = getMenuText(item & 0xffff);
        font.prepareString(text);
        // Uses palette 2 while animFrame2 runs or for a greyed item, and palette 1
        // otherwise.
        font.setPalette(animFrame2 > 0 ? 2 : (item & 0x10000) != 0 ? 2 : 1);
        if (extraLines > 0) {
            font.drawString(g, text, 120, y, 3);
        } else {
            font.drawString(g, text, 120, y, 3);
        }
        // For altCodes, text 435 + selection - 1 (slot 1 shows text 435) scrolls left 3
        // pixels per draw from x 250 and restarts there once it passes -480.
        if (activeMenu == altCodes) {
            // Scrolling description of the selected item
            drawBanner(g, 278, 20, -847151431, -843467302, 16777215);
            font.setPalette(0);
            font.drawString(g, disassemble(435 + menuSelection - 1), messageTimer, 288, 6);
            messageTimer -= 3;
            if (messageTimer < -480) {
                messageTimer = 250;
            }
        }
    }

    /**
     * Ids 12, 16 and 52 pick a variant text. Id 12 shows text 12 when isMenuOpen is set and text
     * 13 otherwise; ids 16 and 52 add difficulty or codeAdjust52, so the following text ids hold
     * the other choices.
     */
    private static byte[] getMenuText(int id) {
        if (id == 12) {
            return disassemble(isMenuOpen ? id : id + 1);
        }
        if (id == 16) {
            return disassemble(id + difficulty);
        }
        if (id == 52) {
            return disassemble(id + codeAdjust52);
        }
        return disassemble(id);
    }

    private static void drawMenuSoftKeys(Graphics g) {
        boxX = activeMenu[activeMenu.length - 2];
        boxY = activeMenu[activeMenu.length - 1];
        // For a greyed item, any soft key 59 becomes 66, which drawSoftKeys leaves undrawn on the
        // right and draws on the left only in state 5.
        if ((activeMenu[menuSelection] & 0x10000) != 0) {
            if (boxX == 59) {
                boxX = 66;
            }
            if (boxY == 59) {
                boxY = 66;
            }
        }
        drawSoftKeyBar(g);
        drawSoftKeys(g, boxX, boxY);
    }

    /**
     * Picks menuItemCount so the selection sits in the middle of the window. It steps back over
     * up to half the row count of visible items, then counts visible items after the selection and
     * pulls the window up by however many are missing below. cursorState is set to 1 only when
     * the start actually changes.
     */
    private static void updateMenuScroll() {
        int half = menuScroll / 2;
        if (menuTop > menuScroll) {
            int above = 0;
            int i;
            for (i = menuSelection - 1; i > 0 && above < half; i--) {
                if ((activeMenu[i] & 0x20000) == 0) {
                    above++;
                }
            }
            int start = i + 1;
            int below = 0;
            // For an odd row count, the downward count starts just past the selection itself.
            for (int j = menuSelection + menuScroll % 2; j <= activeMenu.length - 3 && below < half; j++) {
                if ((activeMenu[j] & 0x20000) == 0) {
                    below++;
                }
            }
            // For example, with introSequence as declared, 3 rows and the selection in slot 8, the
            // backward walk finds slot 7 and stops, so start is 7. Nothing lies below, so newFirst
            // is 7 - (1 - 0) = 6 and the window shows slots 6 to 8.
            int newFirst = start - (half - below);
            if (newFirst != menuItemCount) {
                menuItemCount = newFirst;
                cursorState = 1;
            }
        } else {
            // When all items fit, the window always starts at slot 1.
            menuItemCount = 1;
        }
    }

/*
 * Holds the game's global state in static fields and draws the main game screens on a 240x320
 * canvas: the scrolling tile map, the message box, hints, dialog bubbles, captions, the tutorial
 * and the loading screen. It also loads and joins level maps and moves the game between levels.
 * enterLevel records chapter unlocks, saves, snaps the spawn point to the tile grid and picks the
 * loading state (10) or the chapter screen (25). loadMap and initLevel then read the map resources
 * and place objects, and startLevel starts the music and the intro. During play, drawMap clamps
 * the camera, loads object cells as the view crosses them, and copies the visible part of a
 * wrapping tile buffer image to the screen.
 */

	private static void drawMap(Graphics graphics) {
		// Camera positions are 8.8 fixed point holding the negated scroll offset; clearing the low
		// byte drops the fraction, so the map scrolls by whole pixels.
		followActor.posX = followActor.posX * 1 / 1;
		followActor.posX &= ~0xff;
		followActor.posX = followActor.posX * 1 / 1;
		followActor.posY = followActor.posY * 1 / 1;
		followActor.posY &= ~0xff;
		followActor.posY = followActor.posY * 1 / 1;
		// Smallest allowed camera value, in fixed point: for a 40-tile map (880 px) and a 240-px
		// view this is -(640 << 8) = -163840, so the right edge of the map stops at the right edge
		// of the view.
		int minX = -(mapWidth * 22 - clipWidth << 8);
		int minY = -(mapHeight * 22 - bottomLimit << 8);
		// Horizontal clamping is skipped when the level has a linked map joined to its right;
		// vertical clamping always applies.
		if (rankTargets[currentLevel] == -1) {
			if (followActor.posX > 0) {
				followActor.posX = 0;
			}
			if (followActor.posX < minX) {
				followActor.posX = minX;
			}
		}
		if (followActor.posY > 0) {
			followActor.posY = 0;
		}
		if (followActor.posY < minY) {
			followActor.posY = minY;
		}
		int scrollX = -(followActor.posX >> 8);
		int scrollY = -(followActor.posY >> 8);
		// Objects are loaded in cells of 4x4 tiles
		int cellX = scrollX / 88;
		int cellY = scrollY / 88;
		// Objects are loaded only when the view enters a new cell. For example, scrollX 200 gives
		// cellX 2 (200 / 88), and scrolling on to 260 keeps cellX 2, so no reload happens.
		if (cellX != lastCellX || cellY != lastCellY) {
			lastCellX = cellX;
			lastCellY = cellY;
			collectCellObjects(0, cellX, cellY, 3, 4);
			collectCellObjects(1, cellX, cellY, 3, 4);
			// Before layer 2 is reloaded, its loaded flags and count are cleared, so its objects
			// are always rebuilt from scratch for the new cell.
			if (firing) {
				for (int i = 0; i < layerCounts[2]; i++) {
					spriteUsed[layerThree[i]] = false;
				}
				layerCounts[2] = 0;
				collectCellObjects(2, cellX, cellY, 3, 4);
			}
		}
		for (int i = 0; i < objectsInUse; i++) {
			objects[i].updateVisibility();
		}
		// Any exception thrown while scrolling or drawing the buffer is swallowed, so the frame
		// goes on, and the clip is reset to the view either way.
		try {
			scrollTo(scrollX, scrollY);
			drawTileBuffer(graphics);
		} catch (Exception e) {}
		graphics.setClip(clipLeft, boxTop, clipWidth, bottomLimit);
	}

	// The tile buffer is 286x418 pixels and wraps around, so the view is drawn in up to four pieces
	private static void drawTileBuffer(Graphics graphics) {
		// The view's tile position in map pixels, used only for the split tests below.
		int bufferLeft = turretLevel * 22;
		int bufferTop = barrierCount * 22;
		// srcX and srcY are where the view's top-left corner falls inside the buffer image. They
		// are wrapped once by subtracting the buffer size (286 = 13 tiles, 418 = 19 tiles).
		int srcX = (turretLevel - mapCellA) * 22 + lastTouchX;
		int srcY = (barrierCount - mapCellB) * 22 + lastTouchY;
		if (srcX > 286) {
			srcX -= 286;
		}
		if (srcY > 418) {
			srcY -= 418;
		}
		// A value of 0 means the view is drawn in two pieces along that axis. This happens when
		// the view would run past the buffer's far edge and srcX (or srcY) is not less than the
		// view's pixel position.
		int fitsX = srcX >= bufferLeft && srcX > 286 - clipWidth ? 0 : 1;
		int fitsY = srcY >= bufferTop && srcY > 418 - bottomLimit ? 0 : 1;
		Graphics target;
		int clipX;
		int clipY;
		int regionWidth;
		int clipHeight;
		int imageX;
		int imageY;
		int baseY;
		int splitY;
		if (fitsX != 0) {
			if (fitsY != 0) {
				target = graphics;
				clipX = clipLeft;
				clipY = boxTop;
				regionWidth = clipWidth;
				clipHeight = bottomLimit;
				imageX = clipLeft - srcX;
				imageY = boxTop - srcY;
			} else {
				// Vertical wrap. With srcY 300 and bottomLimit 320, the top piece is 118 px of
				// buffer rows 300..417. The bottom piece fills the other 202 px, and the image is
				// drawn at boxTop + 118 so that buffer row 0 lands right under the top piece.
				int topHeight = 418 - srcY;
				drawBufferRegion(graphics, clipLeft, boxTop, clipWidth, topHeight, clipLeft - srcX, boxTop - srcY);
				target = graphics;
				clipX = clipLeft;
				clipY = boxTop + topHeight;
				regionWidth = clipWidth;
				clipHeight = bottomLimit - topHeight;
				imageX = clipLeft - srcX;
				baseY = boxTop;
				splitY = topHeight;
				imageY = baseY + splitY;
			}
		} else if (fitsY != 0) {
			// Horizontal wrap, built the same way with the left piece 286 - srcX pixels wide.
			int leftWidth = 286 - srcX;
			drawBufferRegion(graphics, clipLeft, boxTop, leftWidth, bottomLimit, clipLeft - srcX, boxTop - srcY);
			target = graphics;
			clipX = clipLeft + leftWidth;
			clipY = boxTop;
			regionWidth = clipWidth - leftWidth;
			clipHeight = bottomLimit;
			imageX = clipLeft + leftWidth;
			imageY = boxTop - srcY;
		} else {
			// Both axes wrap: three pieces are drawn here and the fourth, the bottom-right, by the
			// shared call after the branches.
			int leftWidth = 286 - srcX;
			int topHeight = 418 - srcY;
			drawBufferRegion(graphics, clipLeft, boxTop, leftWidth, topHeight, clipLeft - srcX, boxTop - srcY);
			drawBufferRegion(graphics, clipLeft + leftWidth, boxTop, clipWidth - leftWidth, topHeight, clipLeft + leftWidth, boxTop - srcY);
			drawBufferRegion(graphics, clipLeft, boxTop + topHeight, leftWidth, bottomLimit - topHeight, clipLeft - srcX, boxTop + topHeight);
			target = graphics;
			clipX = clipLeft + leftWidth;
			clipY = boxTop + topHeight;
			regionWidth = clipWidth - leftWidth;
			clipHeight = bottomLimit - topHeight;
			imageX = clipLeft + leftWidth;
			baseY = boxTop;
			splitY = topHeight;
			imageY = baseY + splitY;
		}
		drawBufferRegion(target, clipX, clipY, regionWidth, clipHeight, imageX, imageY);
	}

	private static void drawBufferRegion(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int imageX, int imageY) {
		// Each piece draws the whole buffer image, and only the clip limits which part shows.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(backBuffer, imageX, imageY, 0);
	}

	private static void setOverlay(byte[] data, int index) {
		touchData = data;
		touchCount = index;
		// Bit 2 of dirtyFlags marks the overlay for redraw.
		dirtyFlags |= 2;
	}

	private static void drawCutscene(Graphics graphics) {
		SpriteSheet.dimScreen(graphics);
		graphics.setColor(0);
		focusObject.lineSpacing = 4;
		// 232 leaves a 4-px margin on each side of the 240-px screen. An icon takes 16 px of that
		// width, and the text centre moves 8 px right to make room for it.
		int textWidth = 232;
		if (messageIcon != -1) {
			textWidth -= 16;
		}
		short[] lines = focusObject.wrapText(messageText, textWidth);
		int textX = 120;
		if (messageIcon != -1) {
			textX += 8;
		}
		// lines[0] is the line count. For 3 lines with spacing 4, the box is 3 line heights + 8 +
		// 10 px of padding, centred in the view.
		int boxHeight = lines[0] * focusObject.lineHeight() + (lines[0] - 1) * focusObject.lineSpacing + 10;
		int messageTop = boxTop + (bottomLimit - boxHeight) / 2;
		graphics.fillRect(0, messageTop, 240, boxHeight);
		focusObject.setPalette(0);
		focusObject.drawText(messageText, lines, textX + messageOffset, messageTop + boxHeight / 2 + 0, 0, -1, 3);
		if (messageIcon != -1) {
			// Find the widest line to place the icon left of the text
			short widest = 0;
			int line = 0;
			int index = 2;
			while (line < lines[0]) {
				if (lines[index] > widest) {
					widest = lines[index];
				}
				line++;
				index += 2;
			}
			int iconX;
			// The icon goes 16 px left of the widest centred line. If that would put it left of x
			// 8, it is pinned to x 10.
			if ((iconX = textX - widest / 2 - 16 + messageOffset) < 8) {
				iconX = 10;
			}
			sprites[10].drawFrame(messageIcon, iconX, messageTop + boxHeight / 2, 0);
		}
		// messageOffset slides the text and icon in from the right. It shrinks by messageSpeed
		// each frame, and both are zeroed once it reaches 0.
		messageOffset -= messageSpeed;
		if (messageOffset <= 0) {
			messageOffset = 0;
			messageSpeed = 0;
		}
	}

	/**
	 * Pushes the current state so that updateHint can return to it with popMenuState, then enters
	 * state 24 and forces a full redraw.
	 */
	static void showHint(int id, boolean resumes) {
		pushMenuState();
		hintIndex = id;
		hintVisible = resumes;
		setState(24);
		cursorState = -1;
	}

	private static void drawHint(Graphics graphics) {
		// The hint page is rebuilt in the off-screen buffer only when a redraw is requested. Every
		// frame then just copies the buffer to the screen.
		if (cursorState != 0) {
			cursorState = 0;
			backGraphics.setClip(0, 0, 240, 320);
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 240, 320);
			drawBanner(backGraphics, 125, 70, -847151431, -843467302, 16777215);
			short[] lines = font.wrapText(disassemble(hintIndex), 236);
			font.setPalette(0);
			font.lineSpacing = 1;
			font.drawText(backGraphics, disassemble(hintIndex), lines, 120, 160, 0, -1, 3);
			if (state >= 5) {
				focusObject.setPalette(0);
				drawText(focusObject, backGraphics, 75, 120, 290, 3);
			}
		}
		graphics.drawImage(backBuffer, 0, 0, 0);
	}

	private static void updateHint() {
		// On the hint's first tick, a pending save runs once. hintVisible is cleared so it does
		// not run again.
		if (state == 1 && hintVisible) {
			hintVisible = false;
			syncRecords(true);
		}
		// Input is ignored for the first 5 ticks. At tick 5 a redraw adds the prompt line, which
		// drawHint only draws from that tick on.
		if (state < 5) {
			return;
		}
		if (state == 5) {
			cursorState = -1;
		}
		// Any key, or more than 60 ticks, closes the hint and restores the pushed state.
		if (inputMask != 0 || state > 60) {
			cursorState = -1;
			popMenuState();
		}
	}

	private static void drawDialog(Graphics graphics) {
		// A negative stats[1] means the talking actor has no text, and nothing is drawn.
		if (activeDialog.stats[1] >= 0) {
			int textId = activeDialog.stats[1];
			int offsetY = 0;
			// Texts 188 and 153 are drawn 100 px lower and without the portrait frame.
			if (textId == 188) {
				offsetY = 100;
			}
			if (textId == 153) {
				offsetY = 100;
			}
			byte[] text = disassemble(activeDialog.stats[1]);
			short[] lines;
			// The bubble is at least two lines tall, and each line takes its height plus 6 px.
			int boxHeight = ((lines = focusObject.wrapText(text, 170))[0] < 2 ? (short) 2 : lines[0]) * (focusObject.lineHeight() + 6);
			focusObject.lineSpacing = 3;
			focusObject.setPalette(4);
			graphics.setColor(16777215);
			graphics.fillRoundRect(35, 43 + offsetY, 190, boxHeight + 0, 20, 20);
			graphics.setColor(16711680);
			graphics.drawRoundRect(35, 43 + offsetY, 190, boxHeight + 0, 20, 20);
			if (textId != 188 && textId != 153) {
				sprites[10].drawFrame(graphics, 75, 35, 43 + boxHeight / 2, 0);
			}
			focusObject.drawText(text, lines, 130, 43 + boxHeight / 2 + offsetY, 0, -1, 3);
			helper.nextFrame();
		}
	}

	private static void drawCaption(Graphics graphics, int textId) {
		fillGradient(graphics, 0, 100, 240, 50, 16711680, 15967766);
		sprites[9].drawFrame(17, 10, 145, 0);
		font.setPalette(1);
		font.drawString(disassemble(textId), 140, 125, 3);
		graphics.setColor(16777215);
		graphics.fillRect(0, 100, 240, 1);
		graphics.fillRect(0, 150, 240, 1);
	}

	// Vertical gradient from startColor to endColor, mirrored around the screen's middle line
	private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor) {
		// The colours are 0xRRGGBB. Red is taken by shifting alone, so startColor and endColor are
		// expected to have no bits above 24.
		int startRed = startColor >> 16;
		int startGreen = startColor >> 8 & 0xff;
		int startBlue = startColor & 0xff;
		int endRed = endColor >> 16;
		int endGreen = endColor >> 8 & 0xff;
		int endBlue = endColor & 0xff;
		// The band is cut to the 240x320 screen.
		if (y + height > 320) {
			height = 320 - y;
		}
		if (x + width > 240) {
			width = 240 - x;
		}
		int deltaRed = endRed - startRed;
		int deltaGreen = endGreen - startGreen;
		int deltaBlue = endBlue - startBlue;
		int baseRed = startRed;
		int baseGreen = startGreen;
		int baseBlue = startBlue;
		int unusedStep = 0;
		for (int line = y; line < y + height; line++) {
			int distance;
			// The blend uses the absolute screen row, not the band row. Above row 160 it moves
			// from the start colour toward the end colour. At row 160 the base switches to the end
			// colour, and below it the negative distance walks back. For example, rows 80 and 240
			// both get the midpoint colour, so the gradient mirrors around row 160.
			if (line < 160) {
				distance = line;
			} else if (line == 160) {
				baseRed = endRed;
				baseGreen = endGreen;
				baseBlue = endBlue;
				distance = 0;
			} else {
				distance = 160 - line;
			}
			int step = distance;
			graphics.setColor(baseRed + deltaRed * step / 160, baseGreen + deltaGreen * step / 160, baseBlue + deltaBlue * step / 160);
			graphics.drawLine(x, line, x + width, line);
		}
	}

	private static void fillTranslucent(Graphics graphics, int x, int y, int width, int height, int argb) {
		// A fresh width*height ARGB array is built on every call. A 240x70 banner means 16800 ints
		// per frame.
		int[] pixels = new int[width * height];
		for (int i = 0; i < width * height; i++) {
			pixels[i] = argb;
		}
		SpriteSheet.drawRgb(graphics, pixels, 0, width, x, y, width, height, true);
	}

	private static void drawBanner(Graphics graphics, int top, int height, int secondaryColor, int fillColor, int lineColor) {
		fillTranslucent(graphics, 0, top, 240, height, fillColor);
		graphics.setColor(lineColor);
		// The border lines sit one pixel outside the translucent band, above and below it.
		graphics.drawLine(0, top - 1, 240, top - 1);
		graphics.drawLine(0, top + height + 1, 240, top + height + 1);
	}

	private static void startLevel() {
		// Both stop calls run before the new track starts.
		stopPlayerIfCurrent(0);
		stopAllSounds();
		// Riding an actor of kind 15 and variant 33 overrides the level's music. Otherwise music
		// type 2 picks track 18, type 1 picks 20, and any other type picks 23.
		playSoundLooped(spawnActor.owner != null && spawnActor.owner.kind == 15 && spawnActor.owner.variant == 33 ? 24 : difficultyTable[currentLevel] == 2 ? 18 : difficultyTable[currentLevel] == 1 ? 20 : 23, -1);
		initActors();
		// Entry mode 110 runs the intro steps at once, up to step 22, instead of animating them.
		if (levelPhase == 110) {
			while (dialogMode < 22) {
				stepScene();
			}
		} else {
			startIntro();
		}
	}

	/**
	 * Start-of-level set-up of the actors once the level is loaded: loadLevel cleared
	 * Actor.levelReady while it built them.
	 */
	private static void initActors() {
		Actor.levelReady = true;
	}

	/**
	 * Starts play when no scene runs at level start: gameplay sub-state 0, with every dirty bit set
	 * so the first frame redraws the view and the HUD.
	 */
	private static void startIntro() {
		setLevelPhase(0);
		dirtyFlags = -1;
	}

	private static void updateTutorial() {
		if ((inputMask & 0x810000) != 0 || (inputMask & 0x4020) != 0) {
			hintTimer++;
		}
		// Entry 0 of a level's tutorial list is the title shown in the header. The level starts
		// once the page index passes the last entry, or when the skip keys are pressed on any page
		// but the last.
		if (hintTimer > hintRows[currentLevel].length - 1 || (inputMask & 0x408000) != 0 && hintTimer != hintRows[currentLevel].length - 1) {
			startLevel();
		}
	}

	private static void drawTutorial(Graphics graphics) {
		// A level whose list holds only the title gets no tutorial page, only the blinking prompt.
		if (hintRows[currentLevel].length > 1) {
			sprites[41].setPalette(1);
			sprites[41].drawFrame(graphics, 0, 120, 160, 0);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 40);
			graphics.fillRect(0, 280, 240, 40);
			font.setPalette(0);
			drawBanner(graphics, 17, 20, -3004672, -181746, 16777215);
			font.drawString(disassemble(hintRows[currentLevel][0]), 120, 27, 3);
			short[] lines = font.wrapText(disassemble(hintRows[currentLevel][hintTimer]), 230);
			font.lineSpacing = 4;
			int textHeight = font.lineHeight() * lines[0] + font.lineSpacing * (lines[0] - 1);
			// The text banner is centred vertically. It is 10 px taller than the text, and the >>
			// 1 halves the space left over on the 320-px screen.
			drawBanner(graphics, 320 - textHeight - 10 >> 1, textHeight + 10, -847151431, -843467302, 16777215);
			font.drawText(graphics, disassemble(hintRows[currentLevel][hintTimer]), lines, 120, 160, 0, -1, 3);
		}
		// The prompt blinks: it is shown for 5 frames out of every 10.
		if (animTick % 10 < 5) {
			font.setPalette(0);
			drawText(font, graphics, 440, 120, 290, 3);
		}
	}

	private static void loadMap() {
		byte[] header;
		// Map size is stored as two little-endian 16-bit values
		mapWidth = (short) (((header = readPackEntry(currentLevel + 16))[0] & 0xff) + ((header[1] & 0xff) << 8));
		mapHeight = (short) ((header[2] & 0xff) + ((header[3] & 0xff) << 8));
		mapArea = mapWidth * mapHeight;
		// A collection is requested before each large map array is loaded.
		System.gc();
		mapTiles = readPackEntry(currentLevel + 0);
		if (rankTargets[currentLevel] != -1) {
			byte[] linkedHeader;
			altCols = (short) (((linkedHeader = readPackEntry(rankTargets[currentLevel] + 16))[0] & 0xff) + ((linkedHeader[1] & 0xff) << 8));
			altRows = (short) ((linkedHeader[2] & 0xff) + ((linkedHeader[3] & 0xff) << 8));
			System.gc();
			altTileMap = readPackEntry(rankTargets[currentLevel] + 0);
			// The joined map keeps the level's own height, and its width is the sum of both
			// widths.
			mapWidth += altCols;
			mapArea = mapWidth * mapHeight;
			// Place the linked map to the right of the level's own map
			byte[] joined = new byte[mapArea];
			// Copies the level's columns into the wider rows. With an own width of 40 and a linked
			// width of 20, tile (5, 2) moves from index 85 to index 125.
			for (int col = 0; col < mapWidth - altCols; col++) {
				for (int row = 0; row < mapHeight; row++) {
					joined[col + row * mapWidth] = mapTiles[col + row * (mapWidth - altCols)];
				}
			}
			// Copies the linked map's columns after the level's. Joined column 45 in row 2 reads
			// linked index 5 + 2 * 20 = 45.
			for (int col = mapWidth - altCols; col < mapWidth; col++) {
				for (int row = 0; row < mapHeight; row++) {
					joined[col + row * mapWidth] = altTileMap[col - mapWidth + altCols + row * altCols];
				}
			}
			mapTiles = joined;
		}
		// This buffer is sized from the last linked header read, and it is allocated even when the
		// level has no linked map.
		effectData = new byte[altCols * altRows];
		currentMap = readPackEntry(currentLevel + 32);
		if (rankTargets[currentLevel] != -1) {
			altTileMapB = readPackEntry(rankTargets[currentLevel] + 32);
		}
		levelData = readPackEntry(currentLevel + 48);
	}

	private static void initLevel() {
		comboIndex = 0;
		comboTimeout = 0;
		cameraX = 0;
		targetIndex = -1;
		rankTarget = 0;
		barrierActive = true;
		barrierType = 0;
		barrierState = 0;
		viewX = 0;
		viewY = 0;
		barrierTimer = 0;
		loadLevelData(levelData);
		resetInput(4);
		boxTop = 0;
		bottomLimit = 320;
		activeEntity = null;
		activeDialog = null;
		healthTimer = 0;
		blockInput = false;
		// The spawn flags are saved and cleared here, so that the first layer load sees them as
		// false. They are restored only for the linked layer, so a linked spawn is placed only in
		// the linked map.
		int restoreStart = 0;
		if (rankTargets[currentLevel] != -1 && gamePaused) {
			restoreStart = 1;
			gamePaused = false;
		}
		int restoreLinked = 0;
		if (rankTargets[currentLevel] != -1 && gameActive) {
			restoreLinked = 1;
			gameActive = false;
		}
		loadLevel(false, false, 0, true);
		if (rankTargets[currentLevel] != -1) {
			byte[] ownObjectLayer = currentMap;
			currentMap = altTileMapB;
			if (restoreStart != 0) {
				gamePaused = true;
			}
			if (restoreLinked != 0) {
				gameActive = true;
			}
			// The linked objects are loaded with a column offset equal to the level's own width.
			// currentMap is swapped temporarily and put back afterwards, so later code sees the
			// level's own layer again.
			loadLevel(false, false, mapWidth - altCols, false);
			currentMap = ownObjectLayer;
		}
		runCommand(112, -1, -1);
	}

	public static void enterLevel(int level, int x, int y, int direction) {
		lastStage = currentLevel;
		int chapterEnd = 0;
		int restoreHealth = 0;
		pendingAction = -1;
		int chapter = 0;
		// Looks up whether the target level ends a chapter. If it ends chapter i and fewer than i
		// + 1 chapters are unlocked, chapter i is unlocked and recorded for the loading screen
		// banner.
		while (chapter < levelIds.length) {
			if (levelIds[chapter] != level) {
				chapter++;
				continue;
			}
			chapterEnd = 1;
			restoreHealth = 1;
			if (cameraOffset < chapter + 1) {
				cameraOffset = chapter + 1;
				pendingAction = chapter;
			}
			break;
		}
		// The 500-point bonus is judged on the health the player arrives with, before a chapter
		// end refills it.
		fullHealthBonus = Actor.deaths == Actor.defaultDamage ? (short) 500 : (short) 0;
		if (restoreHealth != 0) {
			Actor.deaths = Actor.defaultDamage;
			Actor.hitCount = 0;
			lastHealth = Actor.deaths;
		}
		// The game is saved on every level change, including the move to the ending.
		syncRecords(true);
		// Level 1000 marks the ending
		if (level == 1000) {
			audioChannel = -1;
			unloadAll();
			setState(100);
			dirtyFlags = -1;
			cursorState = -1;
			return;
		}
		currentLevel = level;
		// The spawn point is snapped down to the 22-px tile grid and made fixed point. For
		// example, x 50 gives 44, which becomes 11264.
		ambientIndex = x / 22 * 22 << 8;
		ambientTimer = y / 22 * 22 << 8;
		spawnActor.setAction(0);
		spawnActor.setMoveDirection(direction);
		pickLoadingTip();
		// A chapter end goes through state 25 with the banner resting at the screen centre. Any
		// other level goes straight to loading state 10.
		if (chapterEnd != 0) {
			state = -1;
			exitRequested = false;
			resetRoundScore();
			setState(25);
			tallyStep = -1;
			hudOffset = 120;
			footerY = 0;
			isDone = false;
			hudTargetOffset = 120;
		} else {
			setState(10);
		}
		gamePaused = true;
		gameActive = false;
		dirtyFlags = -1;
	}

	/**
	 * Resets the run's counters and collected items and drops the saved game's object states, then
	 * takes the same loading path as a level change, starting from level 0.
	 */
	private static void newGame() {
		lastStage = -1;
		currentLevel = 0;
		Actor.deaths = Actor.defaultDamage;
		Actor.hitCount = 0;
		Actor.killCount = 0;
		Actor.coinCount = 0;
		lastHealth = Actor.deaths;
		totalScore = 0;
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		gamePaused = true;
		gameActive = false;
		audioBuffer = null;
		resetStats();
		resetLevelState();
	}

	private static void resetLevelState() {
		dirtyFlags = -1;
		cursorState = -1;
		barrierActive = true;
		cameraTarget = spawnActor;
		cameraMode = 0;
		bonusScore = 0;
		bonusRound = 0;
		resultX = 0;
		pickLoadingTip();
		pendingAction = -1;
		setState(10);
		ambientOn = false;
		barrierType = 0;
		barrierState = 0;
		viewX = 0;
		viewY = 0;
		barrierTimer = 0;
	}

	public static void setPowerUpType(int type) {
		barrierType = (byte) type;
	}

	public static void setPowerUpLevel(int level) {
		barrierState = (byte) level;
	}

	private static void jumpToLevel(int level) {
		// Every pushed state is popped before one is pushed again, so the state stack is left one
		// deep whatever its depth before.
		while (frameTicks >= 1) {
			popMenuState();
		}
		pushMenuState();
		lastStage = -1;
		currentLevel = level;
		gamePaused = true;
		gameActive = false;
		Actor.deaths = Actor.defaultDamage;
		Actor.hitCount = 0;
		lastHealth = Actor.deaths;
		audioBuffer = null;
		resetLevelState();
	}

	private static void pickLoadingTip() {
		// Picks one of the tip texts starting at id 99, offset by random(41).
		textLayout = disassemble(99 + randomInt(41));
	}

	private static void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		focusObject.setPalette(0);
		focusObject.lineSpacing = 6;
		int textY = 106;
		// When a chapter was just unlocked, a banner joins text 97 with that chapter's name, and
		// the tip moves down from y 106 to 160.
		if (pendingAction != -1) {
			byte[] text = concat(disassemble(97), disassemble(84 + pendingAction));
			font.setPalette(0);
			font.lineSpacing = 3;
			short[] lines = font.wrapText(text, 232);
			drawBanner(graphics, 5, 34, -3004672, -181746, 16777215);
			font.drawText(graphics, text, lines, 120, 10, 0, -1, 17);
			textY = 160;
		}
		short[] lines;
		int tipHeight = (lines = focusObject.wrapText(textLayout, 232))[0] * (focusObject.lineHeight() + focusObject.lineSpacing);
		focusObject.drawText(graphics, textLayout, lines, 120, textY, 0, -1, 3);
		if (subtitleData != null) {
			short[] footerLines = focusObject.wrapText(subtitleData, 232);
			// The footer is placed 22 px below the middle of the tip block, at x 236 near the
			// right edge.
			focusObject.drawText(graphics, subtitleData, footerLines, 236, textY + tipHeight / 2 + 22, 0, -1, 24);
		}
		focusObject.setPalette(0);
		// When state reaches 14, the progress bar gives way to a prompt that blinks every 7
		// frames. Before that, the bar shows state out of 12.
		if (state == 14) {
			focusObject.setPalette(animTick % 14 < 7 ? 0 : 1);
			focusObject.drawString(disassemble(75), 120, 276, 3);
			return;
		}
		drawText(focusObject, graphics, 76, 120, 276, 3);
		drawProgressBar(graphics, 298, state, 12);
	}

/*
 * Draws and drives an end-of-stage result screen on a MIDP Canvas, and holds the static state it
 * shares with the rest of the game. drawResultScreen is called repeatedly as a step machine keyed
 * on tallyStep. It draws into backBuffer through backGraphics and then copies the buffer onto the
 * Graphics it was given. Each tally line slides in by lowering hudOffset 20 pixels per call, and
 * when the line lands its points are added to inputDelay. updateResultScreen reads inputMask to either
 * fast-forward the tally (isDone with hudTargetOffset 5) or leave the screen through setState.
 * resetRoundScore clears the round tally, while saveProgress and restoreProgress copy the scored
 * counters to and from a matching set of snapshot fields.
 */
/**
 * Every field and method here is static, so the result screen's progress persists between calls
 * and is shared with any other code that reads these fields.
 */

    // Stage result screen: each step slides in one more line of the tally,
    // moving on to the next step once isDone is set.
    private static void drawResultScreen(Graphics graphics) {
        // Only steps below 20 go through the step machine; otherwise only the redraw at the end
        // runs.
        if (tallyStep < 20) {
            SpriteSheet.prepareGraphics(backGraphics);
            // The labels let the switch enter the chain of steps partway through. Case k breaks
            // out of one block, and execution resumes right after that block's closing brace,
            // where step k's code is written; every later step follows in source order. A step
            // that ends with isDone set increments tallyStep and runs on into the next step in the
            // same call. break done skips all later steps and goes to the code after this block.
            // Sliding steps that have not landed return early and skip that code entirely.
            done: {
                block2: {
                    block3: {
                        block4: {
                            block5: {
                                block6: {
                                    block7: {
                                        block8: {
                                            block9: {
                                                block10: {
                                                    block11: {
                                                        block12: {
                                                            block13: {
                                                                block14: {
                                                                    block15: {
                                                                        block16: {
                                                                            // Entry map: -1 lists table rows, 0 draws the title
                                                                            // band, 1 redraws the header, 2 the time bonus, 3 a
                                                                            // label only, 4 to 8 the multiplied counts, 9 the
                                                                            // bonusMatrix entry, 10 fullHealthBonus, 11 captivesFreed times
                                                                            // 200, 12 a plain copy, 13 the round total, 14 the
                                                                            // grand total and rank, 15 the reset; any other
                                                                            // value does nothing here.
                                                                            switch (tallyStep) {
                                                                                case -1:
                                                                                    {
                                                                                        // Clears the whole 240 by 320 buffer to black before
                                                                                        // drawing the backdrop.
                                                                                        backGraphics.setClip(0, 0, 240, 320);
                                                                                        backGraphics.setColor(0);
                                                                                        backGraphics.fillRect(0, 0, 240, 320);
                                                                                        sprites[41].setPalette(1);
                                                                                        sprites[41].drawFrame(backGraphics, 0, 120, 160, 0);
                                                                                        footerY = 12;
                                                                                        font.setPalette(0);
                                                                                        // Nonzero until the first matching row is drawn, so
                                                                                        // the header band and text 382 appear once, above
                                                                                        // the first row only.
                                                                                        int firstRow = 1;
                                                                                        // Lists every row for lastStage that has not been
                                                                                        // shown before. If none match, nothing is drawn
                                                                                        // below the backdrop, and hudTimer keeps its
                                                                                        // previous value.
                                                                                        for (int idx = 0; idx < levelTable.length; idx++) {
                                                                                            if (counters[idx] == 0 && levelTable[idx][3] == lastStage) {
                                                                                                counters[idx] = 1;
                                                                                                if (firstRow != 0) {
                                                        drawBanner(backGraphics, footerY - 12 + 1, 21, -3004672, -181746, 16777215);
                                                        drawBanner(backGraphics, footerY + 12, 45, -847151431, -843467302, 16777215);
                                                                                                    font.setPalette(1);
                                                                                                    font.drawString(disassemble(382), 120, footerY, 3);
                                                                                                    // The header uses 22 pixels of height and each row
                                                                                                    // 15, so three rows leave footerY at 12 + 22 + 45 =
                                                                                                    // 79.
                                                                                                    footerY += 22;
                                                                                                    firstRow = 0;
                                                                                                }
                                                                                                font.setPalette(0);
                                                                                                font.drawString(disassemble(levelTable[idx][0]), 120, footerY, 1);
                                                                                                footerY += 15;
                                                                                                // Pushes the later tally steps down 26 pixels,
                                                                                                // because their y positions all add hudTimer.
                                                                                                hudTimer = 26;
                                                                                            }
                                                                                        }
                                                                                        if (isDone) {
                                                                                            // Here the step advances and the plain break leaves
                                                                                            // the switch into step 0's code; without isDone,
                                                                                            // break done ends this call's steps.
                                                                                            tallyStep++;
                                                                                            break;
                                                                                        }
                                                                                        break done;
                                                                                    }
                                                                                case 0: 
                                                                            break;
                                                                                case 1: 
                                                                            break block16;
                                                                                case 2: 
                                                                            break block15;
                                                                                case 3: 
                                                                            break block14;
                                                                                case 4: 
                                                                            break block13;
                                                                                case 5: 
                                                                            break block12;
                                                                                case 6: 
                                                                            break block11;
                                                                                case 7: 
                                                                            break block10;
                                                                                case 8: 
                                                                            break block9;
                                                                                case 9: 
                                                                            break block8;
                                                                                case 10: 
                                                                            break block7;
                                                                                case 11: 
                                                                            break block6;
                                                                                case 12: 
                                                                            break block5;
                                                                                case 13: 
                                                                            break block4;
                                                                                case 14: 
                                                                            break block3;
                                                                                case 15: 
                                                                            break block2;
                                                                                default: 
                                                                                    break done;
                                                                            }
                                                                            // The first tally line sits 79 pixels below the top
                                                                            // plus hudTimer, for example at 105 when rows were
                                                                            // listed and hudTimer is 26.
                                                                            footerY = 79 + hudTimer;
                                                                            backGraphics.setClip(0, 0, 240, 320);
                                                                            drawBanner(backGraphics, 47 + hudTimer + 1, 21, -3004672, -181746, 16777215);
                                                                            drawBanner(backGraphics, 71 + hudTimer, 200, -847151431, -843467302, 16777215);
                                                                            font.setPalette(0);
                                                                            font.drawString(Game.disassemble(367), 120, 59 + hudTimer, 3);
                                                                            // Arms the slide for the next tally line by putting
                                                                            // the label back at its starting x.
                                                                            hudOffset = hudTargetOffset;
                                                                            if (!isDone) {
                                                                                break done;
                                                                            }
                                                                            tallyStep++;
                                                                        }
                                                                        drawBanner(backGraphics);
                                                                        font.setPalette(0);
                                                                        if (!isDone) {
                                                                            break done;
                                                                        }
                                                                        tallyStep++;
                                                                    }
                                                                    drawBanner(backGraphics);
                                                                    // Slide: with a starting offset of 65, the label is
                                                                    // drawn at 45, then at 25, and on the third call the
                                                                    // offset is 5, which is not above 5, so the line
                                                                    // lands at x 5 and its points are added.
                                                                    hudOffset -= 20;
                                                                    byte[] label = Game.disassemble(369);
                                                                    // Splits the time into minutes and zero-padded
                                                                    // seconds; for example 125000 ms is 125 s, shown as
                                                                    // "2" ":" "05".
                                                                    int seconds = elapsedMillis / 1000;
                                                                    String minutesText = new StringBuffer().append("").append(seconds / 60).toString();
                                                                    String secondsPad = "";
                                                                    int secs;
                                                                    if ((secs = seconds % 60) < 10) {
                                                                        secondsPad = new StringBuffer().append(secondsPad).append("0").toString();
                                                                    }
                                                                    String timeText = new StringBuffer().append(secondsPad).append(secs).toString();
                                                                    // Runs under 240 seconds earn 1000 points, longer
                                                                    // runs earn 500; the 125 s example earns 1000.
                                                                    int bonusPoints = elapsedMillis / 1000 < 240 ? 1000 : 500;
                                                                    // While the label is still sliding, only the label
                                                                    // and time are drawn and the method returns before
                                                                    // any points are added, so the bonus is counted only
                                                                    // on the call where the line lands.
                                                                    if (hudOffset > 5) {
                                                                        font.drawString(label, hudOffset, footerY, 2);
                                                                        font.drawString(":", hudOffset + 70, footerY, 3);
                                                                        font.drawString(minutesText, hudOffset + 67, footerY, 10);
                                                                        font.drawString(timeText, hudOffset + 73, footerY, 6);
                                                                        SpriteSheet.prepareGraphics(graphics);
                                                                        // Clip height 300 keeps the bottom 20 rows of the
                                                                        // screen out of this copy while a line slides.
                                                                        graphics.setClip(0, 0, 240, 300);
                                                                        graphics.drawImage(backBuffer, 0, 0, 0);
                                                                        return;
                                                                    }
                                                                    font.drawString(label, 5, footerY, 2);
                                                                    font.drawString(":", 75, footerY, 3);
                                                                    font.drawString(minutesText, 72, footerY, 10);
                                                                    font.drawString(timeText, 78, footerY, 6);
                                                                    // Added only on the landing call; afterwards the
                                                                    // step is left through break done or advanced
                                                                    // through isDone, so it does not add again.
                                                                    inputDelay += bonusPoints;
                                                                    font.drawString(new StringBuffer().append("").append(formatNumber(bonusPoints)).toString(), 235, footerY, 10);
                                                                    footerY += 15;
                                                                    hudOffset = hudTargetOffset;
                                                                    if (!isDone) {
                                                                        break done;
                                                                    }
                                                                    tallyStep++;
                                                                }
                                                                drawBanner(backGraphics);
                                                                hudOffset -= 20;
                                                                // This step slides in a label only and adds no
                                                                // points.
                                                                byte[] label = Game.disassemble(370);
                                                                if (hudOffset > 5) {
                                                                    font.drawString(label, hudOffset, footerY, 2);
                                                                    SpriteSheet.prepareGraphics(graphics);
                                                                    graphics.setClip(0, 0, 240, 300);
                                                                    graphics.drawImage(backBuffer, 0, 0, 0);
                                                                    return;
                                                                }
                                                                font.drawString(label, 5, footerY, 2);
                                                                footerY += 15;
                                                                hudOffset = hudTargetOffset;
                                                                if (!isDone) {
                                                                    break done;
                                                                }
                                                                tallyStep++;
                                                            }
                                                            drawBanner(backGraphics);
                                                            hudOffset -= 20;
                                                            byte[] label = Game.disassemble(371);
                                                            // Multiplied lines rest at x 10, five pixels in from
                                                            // the other lines, so their slide stops at 10
                                                            // instead of 5.
                                                            if (hudOffset > 10) {
                                                                font.drawString(label, hudOffset, footerY, 2);
                                                                SpriteSheet.prepareGraphics(graphics);
                                                                graphics.setClip(0, 0, 240, 300);
                                                                graphics.drawImage(backBuffer, 0, 0, 0);
                                                                return;
                                                            }
                                                            font.drawString(label, 10, footerY, 2);
                                                            // The product is cast to short, so only its low 16
                                                            // bits are kept before it is added to the round
                                                            // tally.
                                                            short points = (short)(type0Kills * ammoCosts[difficulty]);
                                                            inputDelay += points;
                                                            // Shows the count and its multiplier as "count X
                                                            // multiplier" rather than the product.
                                                            font.drawString(new StringBuffer().append("").append(formatNumber(type0Kills)).append(" X ").append(ammoCosts[difficulty]).toString(), 235, footerY, 10);
                                                            footerY += 15;
                                                            hudOffset = hudTargetOffset;
                                                            if (!isDone) {
                                                                break done;
                                                            }
                                                            tallyStep++;
                                                        }
                                                        drawBanner(backGraphics);
                                                        hudOffset -= 20;
                                                        byte[] label = Game.disassemble(372);
                                                        if (hudOffset > 10) {
                                                            font.drawString(label, hudOffset, footerY, 2);
                                                            SpriteSheet.prepareGraphics(graphics);
                                                            graphics.setClip(0, 0, 240, 300);
                                                            graphics.drawImage(backBuffer, 0, 0, 0);
                                                            return;
                                                        }
                                                        font.drawString(label, 10, footerY, 2);
                                                        // Same pattern as the type0Kills line, using type2Kills
                                                        // and bonusTableB; the type3Kills, type1Kills and itemsCollected steps
                                                        // below use bonusTableD, bonusTableC and
                                                        // bonusTableE.
                                                        short points = (short)(type2Kills * bonusTableB[difficulty]);
                                                        inputDelay += points;
                                                        font.drawString(new StringBuffer().append("").append(formatNumber(type2Kills)).append(" X ").append(bonusTableB[difficulty]).toString(), 235, footerY, 10);
                                                        footerY += 15;
                                                        hudOffset = hudTargetOffset;
                                                        if (!isDone) {
                                                            break done;
                                                        }
                                                        tallyStep++;
                                                    }
                                                    drawBanner(backGraphics);
                                                    hudOffset -= 20;
                                                    byte[] label = Game.disassemble(373);
                                                    if (hudOffset > 10) {
                                                        font.drawString(label, hudOffset, footerY, 2);
                                                        SpriteSheet.prepareGraphics(graphics);
                                                        graphics.setClip(0, 0, 240, 300);
                                                        graphics.drawImage(backBuffer, 0, 0, 0);
                                                        return;
                                                    }
                                                    font.drawString(label, 10, footerY, 2);
                                                    short points = (short)(type3Kills * bonusTableD[difficulty]);
                                                    inputDelay += points;
                                                    font.drawString(new StringBuffer().append("").append(formatNumber(type3Kills)).append(" X ").append(bonusTableD[difficulty]).toString(), 235, footerY, 10);
                                                    footerY += 15;
                                                    hudOffset = hudTargetOffset;
                                                    if (!isDone) {
                                                        break done;
                                                    }
                                                    tallyStep++;
                                                }
                                                drawBanner(backGraphics);
                                                hudOffset -= 20;
                                                byte[] label = Game.disassemble(374);
                                                if (hudOffset > 10) {
                                                    font.drawString(label, hudOffset, footerY, 2);
                                                    SpriteSheet.prepareGraphics(graphics);
                                                    graphics.setClip(0, 0, 240, 300);
                                                    graphics.drawImage(backBuffer, 0, 0, 0);
                                                    return;
                                                }
                                                font.drawString(label, 10, footerY, 2);
                                                short points = (short)(type1Kills * bonusTableC[difficulty]);
                                                inputDelay += points;
                                                font.drawString(new StringBuffer().append("").append(formatNumber(type1Kills)).append(" X ").append(bonusTableC[difficulty]).toString(), 235, footerY, 10);
                                                footerY += 15;
                                                hudOffset = hudTargetOffset;
                                                if (!isDone) {
                                                    break done;
                                                }
                                                tallyStep++;
                                            }
                                            drawBanner(backGraphics);
                                            hudOffset -= 20;
                                            byte[] label = Game.disassemble(375);
                                            if (hudOffset > 5) {
                                                font.drawString(label, hudOffset, footerY, 2);
                                                SpriteSheet.prepareGraphics(graphics);
                                                graphics.setClip(0, 0, 240, 300);
                                                graphics.drawImage(backBuffer, 0, 0, 0);
                                                return;
                                            }
                                            font.drawString(label, 5, footerY, 2);
                                            short points = (short)(itemsCollected * bonusTableE[difficulty]);
                                            inputDelay += points;
                                            font.drawString(new StringBuffer().append("").append(formatNumber(itemsCollected)).append(" X ").append(bonusTableE[difficulty]).toString(), 235, footerY, 10);
                                            footerY += 15;
                                            hudOffset = hudTargetOffset;
                                            if (!isDone) {
                                                break done;
                                            }
                                            tallyStep++;
                                        }
                                        drawBanner(backGraphics);
                                        hudOffset -= 20;
                                        byte[] label = Game.disassemble(376);
                                        if (hudOffset > 5) {
                                            font.drawString(label, hudOffset, footerY, 2);
                                            SpriteSheet.prepareGraphics(graphics);
                                            graphics.setClip(0, 0, 240, 300);
                                            graphics.drawImage(backBuffer, 0, 0, 0);
                                            return;
                                        }
                                        font.drawString(label, 5, footerY, 2);
                                        // Column is attempts for 0 to 4 and 5 for anything
                                        // above, so for example attempts = 7 reads
                                        // bonusMatrix[difficulty][5].
                                        inputDelay += bonusMatrix[difficulty][attempts > 4 ? (short) 5 : attempts];
                                        font.drawString(new StringBuffer().append("").append(formatNumber(bonusMatrix[difficulty][attempts > 4 ? (short) 5 : attempts])).toString(), 235, footerY, 10);
                                        footerY += 15;
                                        hudOffset = hudTargetOffset;
                                        if (!isDone) {
                                            break done;
                                        }
                                        tallyStep++;
                                    }
                                    drawBanner(backGraphics);
                                    hudOffset -= 20;
                                    byte[] label = Game.disassemble(377);
                                    if (hudOffset > 5) {
                                        font.drawString(label, hudOffset, footerY, 2);
                                        SpriteSheet.prepareGraphics(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backBuffer, 0, 0, 0);
                                        return;
                                    }
                                    font.drawString(label, 5, footerY, 2);
                                    // fullHealthBonus is added as is, with no multiplier or difficulty
                                    // lookup.
                                    short bonusScore = fullHealthBonus;
                                    inputDelay += bonusScore;
                                    font.drawString(new StringBuffer().append("").append(formatNumber(bonusScore)).toString(), 235, footerY, 10);
                                    footerY += 15;
                                    hudOffset = hudTargetOffset;
                                    if (!isDone) {
                                        break done;
                                    }
                                    tallyStep++;
                                }
                                drawBanner(backGraphics);
                                hudOffset -= 20;
                                byte[] label = Game.disassemble(378);
                                if (hudOffset > 5) {
                                    font.drawString(label, hudOffset, footerY, 2);
                                    SpriteSheet.prepareGraphics(graphics);
                                    graphics.setClip(0, 0, 240, 300);
                                    graphics.drawImage(backBuffer, 0, 0, 0);
                                    return;
                                }
                                font.drawString(label, 5, footerY, 2);
                                // Kept as an int with no short cast, and shown as "captivesFreed X 200".
                                int points = captivesFreed * 200;
                                inputDelay += points;
                                font.drawString(new StringBuffer().append("").append(captivesFreed).append(" X ").append(200).toString(), 235, footerY, 10);
                                footerY += 15;
                                hudOffset = hudTargetOffset;
                                if (!isDone) {
                                    break done;
                                }
                                tallyStep++;
                            }
                            // Step 12 only copies the buffer as it stands; nothing is added to the
                            // tally.
                            graphics.drawImage(backBuffer, 0, 0, 0);
                            hudOffset = hudTargetOffset;
                            if (!isDone) {
                                break done;
                            }
                            tallyStep++;
                        }
                        drawBanner(backGraphics);
                        hudOffset -= 20;
                        font.setPalette(0);
                        if (hudOffset > 5) {
                            font.drawString(Game.disassemble(379), hudOffset, footerY, 2);
                            SpriteSheet.prepareGraphics(graphics);
                            graphics.setClip(0, 0, 240, 300);
                            graphics.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        font.drawString(Game.disassemble(379), 5, footerY, 2);
                        // Shows the round tally, and on the same landing call adds it into the
                        // running totalScore.
                        font.drawString(new StringBuffer().append("").append(formatNumber(inputDelay)).toString(), 235, footerY, 10);
                        totalScore += inputDelay;
                        footerY += 15;
                        hudOffset = hudTargetOffset;
                        if (!isDone) {
                            break done;
                        }
                        tallyStep++;
                    }
                    backGraphics.setColor(12874550);
                    backGraphics.setClip(0, 0, 240, 320);
                    font.setPalette(1);
                    // Grand total and rank rows sit at fixed y 249 and 265, shifted by hudTimer,
                    // and do not slide.
                    font.drawString(Game.disassemble(381), 5, 264 + hudTimer + 1, 2);
                    font.drawString(new StringBuffer().append("").append(formatNumber(totalScore)).toString(), 235, 264 + hudTimer + 1, 10);
                    font.drawString(Game.disassemble(380), 5, 249 + hudTimer, 2);
                    SpriteSheet target;
                    String rank;
                    // Rank from the round tally: above 1800 is A, above 1000 is B, anything else
                    // is C; for example 1500 gives B.
                    if (inputDelay > 1800) {
                        target = font;
                        rank = "A";
                    } else if (inputDelay > 1000) {
                        target = font;
                        rank = "B";
                    } else {
                        target = font;
                        rank = "C";
                    }
                    target.drawString(rank, 235, 249 + hudTimer, 10);
                    if (!isDone) {
                        break done;
                    }
                    tallyStep++;
                }
                // Final step: stores currentLevel as a byte in audioChannel, clears objects, stats
                // and the saved object states, and saves records before the tail below runs.
                audioChannel = (byte) currentLevel;
                clearActors();
                resetStats();
                audioBuffer = null;
                syncRecords(true);
            }
            // Runs after every exit from the step chain that did not return early, including each
            // break done.
            tallyStep++;
            SpriteSheet.prepareGraphics(graphics);
            // Consumes the flag set by resetRoundScore so records are saved once per armed screen.
            if (inputAccepted) {
                syncRecords(true);
                inputAccepted = false;
            }
        }
        // Full-height copy of the buffer, reached whenever no slide returned early, including
        // every call once tallyStep is 20 or more.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backBuffer, 0, 0, 0);
        Graphics softKeyGraphics;
        int x;
        int y;
        // Soft-key position depends only on whether the tally has reached step 15 and on
        // lastStage: before step 15 it is always (63, 66); afterwards it is (66, 64) for stage 0
        // and (62, 64) otherwise.
        if (lastStage == 0) {
            if (tallyStep < 15) {
                softKeyGraphics = graphics;
                x = 63;
                y = 66;
            } else {
                softKeyGraphics = graphics;
                x = 66;
                y = 64;
            }
        } else if (tallyStep < 15) {
            softKeyGraphics = graphics;
            x = 63;
            y = 66;
        } else {
            softKeyGraphics = graphics;
            x = 62;
            y = 64;
        }
        drawSoftKeys(softKeyGraphics, x, y);
    }

    // Key handling for the result screen: skips the tally while it runs, leaves it once it is shown.
    private static void updateResultScreen() {
        // Once the tally has reached step 15 on a nonzero stage, these keys leave for state 100 or
        // 10 depending on exitRequested.
        if ((inputMask & 0x408000) != 0 && lastStage != 0 && tallyStep >= 15) {
            setState(exitRequested ? 100 : 10);
        }
        // Before step 15 these keys skip ahead. A resting x of 5 makes every later slide land on
        // its first call, and isDone makes each step run into the next, so the whole tally
        // completes on the next drawResultScreen call.
        if (tallyStep < 15) {
            if ((inputMask & 16416) != 0 || (inputMask & 0x408000) != 0) {
                hudTargetOffset = 5;
                isDone = true;
                return;
            }
        } else if ((inputMask & 16416) != 0 || (inputMask & 8454144) != 0) {
            resetStats();
            stopPlayer();
            setState(12);
        }
    }

    /**
     * Starts a new round tally at zero and arms a one-time syncRecords call in drawResultScreen's
     * tail.
     */
    private static void resetRoundScore() {
        inputDelay = 0;
        if (inputDelay < 0) {
            inputDelay = 0;
        }
        inputAccepted = true;
    }

    /**
     * Copies the total, time and scored counters into their snapshot fields; attempts and
     * fullHealthBonus are not included.
     */
    private static void saveProgress() {
        savedTotal = totalScore;
        bonus = elapsedMillis;
        savedType0Kills = type0Kills;
        savedType2Kills = type2Kills;
        savedType1Kills = type1Kills;
        savedType3Kills = type3Kills;
        savedItemsCollected = itemsCollected;
        savedCaptivesFreed = captivesFreed;
    }

    /**
     * Exact inverse of saveProgress, putting every snapshot field back into the field it was
     * copied from.
     */
    private static void restoreProgress() {
        totalScore = savedTotal;
        elapsedMillis = bonus;
        type0Kills = savedType0Kills;
        type2Kills = savedType2Kills;
        type1Kills = savedType1Kills;
        type3Kills = savedType3Kills;
        itemsCollected = savedItemsCollected;
        captivesFreed = savedCaptivesFreed;
    }

    /**
     * Asks for the top and bottom HUD bands to be repainted after a score or objective change.
     */
    public static void refreshHud() {
        dirtyFlags |= 6;
    }

    public static void startTimer() {
        timerState = 1;
    }

    public static void stopTimer(boolean keep) {
        timerState = 0;
    }
}
