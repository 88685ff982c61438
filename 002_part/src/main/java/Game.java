/*
 * Runs the game's main canvas and its loop thread. The constructor makes the canvas full-screen
 * and current, records it as the shared instance, then starts a thread on run(). run() repeats
 * until exitRequested2 is set. Each pass times itself, ticks input and game state, renders through
 * backGraphics, repaints, and then holds most modes to one pass per 62 ms. Nearly all state is
 * static, so hideNotify/pauseGame and showNotify change the same flags the loop reads. A stall
 * inside the loop is handled as if the canvas had been hidden and shown again.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Only one instance fits this design. The constructor overwrites instance and starts its own loop
 * thread, so a second construction would run a second loop over the same statics.
 */
public final class Game extends Canvas implements Runnable {

    // Empty byte array (length 0)
    public static final byte[] emptyBytes = new byte[0];

    // Byte-pair table: layout is (index, count) pairs.
    public static final byte[] pairTable = {0,1, 1,2, 2,1, 3,2, 4,4, 5,3, 6,3, 7,3, 8,4, 9,3, 10,3, 11,3, 12,3, 13,2, 14,3, 15,3, 16,3, 17,2, 18,1, 19,1, 20,1, 21,1, 22,1, 23,1, 24,1, 25,1, 26,1, 27,1, 28,2, 29,1, 30,1, 31,1};

    /**
     * Derived from emptyBytes, so it is always 0.
     */
    public static final int defaultCooldown = emptyBytes.length;

    public static int frameCount = 0;

    public static int frameCounter = 0;

    /**
     * Together with centerY, this is half of clipWidth (240) and bottomLimit (320), which is the
     * middle of the drawing area.
     */
    public static int centerX = 120;

    public static int centerY = 160;

    /**
     * Set to -1, with every bit on, whenever the canvas is shown or hidden.
     */
    public static int dirtyFlags = 0;

    public static int cursorState = 0;

    public static SpriteSheet[] sprites;

    public static SpriteSheet font;

    public static SpriteSheet focusObject;

    public static SpriteSheet cursorSprite;

    // Progress through the secret key sequence checked in run()
    public static int frameCounter2 = 0;

    /**
     * Latched. pauseGame re-checks isPlayerStarted() only while this is false, so once true it
     * stays true in the code here. showNotify needs it true before restoring frameStartTime.
     */
    public static boolean dataLoaded = false;

    public static String versionString = "x.x.x";

    // JAD manifest property key: version
    private static String midletVersionKey = "MIDlet-Version";

    private static String gameTitle = "Chuk";

    // Singleton game instance
    public static Game instance;

    public static int scrollOffset = 0;

    // True while the canvas is hidden (hideNotify sets, showNotify clears)
    public static boolean paused = false;

    public static int cursorIndex2 = -1;

    /**
     * Set by showNotify before its short sleep; nothing here clears it.
     */
    public static boolean paused2 = false;

    /**
     * Starts at -1. showNotify copies animTick into it only on return to the intro menu, or to
     * state 1 with focusIndex at -2.
     */
    public static long frameStartTime = -1;

    // When set, the game loop ends and the MIDlet is destroyed
    public static boolean exitRequested2 = false;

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
     * run() passes backGraphics to renderFrame on every drawn pass, just before repaint().
     */
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;

    public static Image backImage = null;
    public static Graphics backGraphics2 = null;

    public static Graphics screenGraphics;

    /**
     * While true, run() skips the input and state tick but still renders. It also keeps rendering
     * going while paused.
     */
    public static boolean isRunning = false;

    public static int animTick = 0;

    /**
     * run() reads this field directly in its frame-limit test, apart from getState().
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
     */
    public static int[] introSequence = {66, 1, 131074, 83, 3, 64, 20, 4, 5, 66, 59};

    public static int[] keyCodesB = {83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 58, 59};

    public static int[] cursorCodes = {3, 12, 16, 19, 58, 59};

    public static int[] keyCodes = {66, 35, 45, 12, 20, 0, 5, 58, 59};

    public static int messageTimer = 0;

    public static int[] altCodes = {21, 22, 23, 24, 58, 59};

    public static int[] activeMenu;

    public static int cursorIndex3 = 0;

    public static byte[] codeOffsets = new byte[40];
    public static byte saveFlag = 0;
    public static int menuItemCount;
    public static int menuScroll;
    public static int menuTop;
    public static int menuHeight;
    public static int animFrame2 = 0;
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
     */
    public static int focusIndex = -1;

    public static int cameraX = 0;

    public static int cameraSpeed;

    public static int cameraY = -1;

    public static int clipY = -1;

    public static byte[] levelData;

    public static int coinCount = 0;
    public static short[] charWidths;

    public static byte[] itemCounts;

    public static int bonusCount = 0;

    public static short[] itemOffsets;

    public static byte[] frameData;

    public static boolean[] flags;

    public static int[] frameTable;
    public static byte[] itemTypes;

    public static byte[] itemFlags;

    public static int[] itemStates;

    public static int[] itemDataEnds;
    public static int[] itemEnds;

    public static int[] itemCounters;
    public static int[] itemLinks;

    public static Actor[] enemies;

    public static Actor[] bullets;

    public static int activeCount = 0;

    public static int bulletCount = 0;

    public static boolean bossAlive = false;

    public static Actor player;

    public static int cursorIndex = 0;

    public static int lastAction = 0;

    public static short[] spriteData = new short[128];

    public static Actor previousActor;

    public static int dialogMode = 0;
    public static boolean scripting;

    public static int killCount = 0;

    public static int maxEnemies = 0;

    public static int menuPage = 0;

    public static final int[] levelRowOffsets = new int[]{341, 346, 354, 357, 360, 362};

    public static boolean exitRequested3 = false;

    public static Actor activeEntity = null;

    public static long bonusTimerMs = 0;

    public static Actor activeDialog = null;

    public static long activeTimerMs = 0;

    public static long endTime = 0;

    public static Actor helper = null;

    public static long delayMs = 0;

    public static long effectTimerMs = 0;

    public static Actor cameraTarget = null;

    public static byte cameraMode = 0;

    public static int bonusScore = 0;

    public static int bonusRound = 0;
    public static boolean cameraEnabled = false;
    public static int comboTimer = 0;
    public static int comboMultiplier = 0;
    public static int extraU = -1;
    public static int lastAxis = -1;
    public static boolean firing = false;
    public static Actor pendingEffect = null;
    public static int difficulty = 0;
    public static int extraX = 0;
    public static int codeAdjust52 = 0;
    public static final int[] ammoCosts = {10, 15, 20};
    public static final int[] bonusTableB = {20, 25, 30};
    public static final int[] bonusTableC = {30, 35, 40};
    public static final int[] bonusTableD = {40, 45, 50};
    public static final int[] bonusTableE = {50, 75, 100};
    public static final int[][] bonusMatrix = {{500, 250, 100, 0, 0, 0}, {500, 500, 400, 200, 0, 0}, {500, 500, 500, 400, 200, 0}};
    public static int coinCount2 = 0;
    public static int focusIndex2 = -1;
    public static int bonusCount2 = 0;
    public static int cameraOffset = 1;
    public static int currentLevel = -1;
    public static int lastStage = -1;
    public static Actor spawnActor;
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
    public static int comboTimer2 = 0;
    public static int animFrame = 0;
    public static int lastHealth = -1;
    public static int healthTimer;
    public static byte[] touchData;
    public static int touchCount;
    public static int lastTouchX = 0;
    public static int lastTouchY = 0;
    public static int mapCellA = 0;
    public static int mapCellB = 0;
    public static int turretLevel = 0;
    public static int barrierCount = 0;
    public static boolean barrierActive = false;
    public static int barrierTimer;
    public static byte barrierType;
    public static byte barrierState;
    public static int viewX;
    public static int viewY;
    public static int clipLeft = 0;
    public static int boxTop = 0;
    public static int clipWidth = 240;
    public static int bottomLimit = 320;
    public static int hintIndex;
    public static boolean hintVisible;
    public static int hintTimer;
    /**
     * Rows 8 and 14 are empty, so any code walking a row must accept length 0.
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
            new int[0]};
    /**
     * difficultyTable, rankTargets and levelTimeLimits each have 16 entries, so one shared index
     * stays in range for all three.
     */
    public static final int[] difficultyTable = {2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    public static final int[] rankTargets = {-1, -1, -1, -1, -1, -1, -1, 8, -1, -1, -1, -1, 14, -1, -1, -1};
    public static int rankTarget;
    public static final int[] levelTimeLimits = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 100, -1, -1, -1};
    /**
     * Thirteen entries, fewer than the 16-entry tables above.
     */
    public static final int[] levelIds = {0, 1, 2, 5, 6, 7, 11, 12, 13, 3, 4, 9, 10};
    public static int lastLoadedStage = -1;

    public static byte[] mapTiles;
    public static byte[] currentMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapArea;
    public static int altCols;
    public static int altRows;
    public static byte[] altTileMap;
    public static byte[] effectData;
    public static byte[] altTileMapB;
    public static boolean ambientOn = false;
    public static int ambientIndex = 0;
    public static int ambientTimer = 0;
    public static int ambientVolume = 0;
    public static boolean gameActive = false;

    public static boolean gamePaused = false;
    public static int selectedPageValue = 0;
    public static byte[] textLayout;

    public static byte[] subtitleData;

    public static long lastTime;
    public static int pendingAction;
    public static boolean[] sectionEnabled = new boolean[39];

    public static boolean showMenu;

    public static int lockCount = 0;
    public static int levelBest = 0;
    public static int levelPar = 0;
    public static int currentScreen;
    public static int levelUnlock;
    public static boolean dialogOpen = false;
    public static boolean hintShown2 = false;

    public static int currentSlot = 0;
    /**
     * 15 rows of 21 ints each. counters below is sized from the row count, so adding a row also
     * grows counters.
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
    public static byte[] counters = new byte[levelTable.length];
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
    public static Actor[] bulletActors2 = new Actor[100];
    public static Actor[] itemsInfo = new Actor[15];
    public static Actor bossActor = null;
    public static Actor[] itemsDebug = new Actor[10];
    public static Actor[] coinActors = new Actor[50];
    public static Actor exitActor = null;
    public static Actor[] itemsEvent = new Actor[30];
    public static Actor[] barrelActors = new Actor[50];
    public static Actor clickedItem = null;
    public static Actor bossActor2 = null;
    public static Actor bonusObject = null;
    public static int[] itemCounts2 = new int[450];
    public static Actor[] objects = new Actor[450];
    public static int bonusCount3 = 0;
    public static Actor[] effects = new Actor[256];
    public static int effectCount = 0;
    public static int pendingCount = 0;
    public static Actor[] itemsRow = new Actor[112];
    public static int rowCount = 0;
    public static Actor[] itemsTop = new Actor[20];
    public static Actor[] allActors = new Actor[706];
    public static boolean blockInput = false;
    public static int[][] hitBoxes = new int[300][];
    public static int[] hitIndexes = new int[300];
    public static int[] drawOrder = new int[450];
    public static int objectCount = 0;
    public static int spawnY = 0;
    public static byte[] stateBytes = new byte[368];
    public static short[] objectIds = new short[368];
    public static byte[] objectLayers = new byte[368];
    public static short[] objectXs = new short[368];
    public static short[] objectYs = new short[368];
    public static boolean[] spriteUsed = new boolean[368];
    public static Actor[] projectiles = new Actor[50];
    public static short[] cellObjects;
    public static short[] cellStarts;
    public static int[] layerCounts = new int[3];
    /**
     * Three lists of 100 shorts. layerThree and backgroundTiles are aliases of rows 2 and 1, so
     * writes through either name change this array. Replacing a row here would not update the
     * aliases.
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
    public static byte audioChannel = -1;
    public static int[] channelSounds;
    public static int[] channelPriorities;
    public static int[] channelLoops;
    public static int[] channelVolumes;
    public static int[] channelTimes;
    public static int slotA = 0;
    public static int slotB = 0;
    public static int slotC = 0;
    public static int slotD = 0x08;
    public static int slotE = 0x30;
    public static int slotF = 0x0a;
    /**
     * One shared generator built with the default constructor, so its sequence is not fixed
     * between runs.
     */
    public static Random random = new Random();

    public static short[] actorX;

    public static int[] actorY;
    public static boolean isMenuOpen = true;
    public static int currentSoundId = -2;
    public static ByteArrayInputStream[] soundStreams;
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
    public static int inputMask;
    public static int keyPressed;
    public static int heldFrames = 0;
    public static int keyHeld = -1;
    public static int keyEvents;
    public static boolean echoOn = true;
    public static boolean keysLocked = false;
    private static int frameBudget;
    private static int frameCost;
    public static int[] frameTimes = new int[32];
    public static int bonusTimer = 0;
    public static int bonusLevel = 0;
    public static int bonusCount22 = 0;
    public static int bonusTotal = 0;
    public static int keyReleasedCode;
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static boolean hasKeyItem = false;
    public static boolean inputEnabled = false;
    public static byte[][] imageBytes = new byte[2][];
    public static short[][] imageOffsets = new short[2][];
    public static String currentResourcePath;
    public static int[] imageSizes;
    public static int imageIndex;
    public static byte[][] imageRows;
    // Set when timing restarts; the paused interval is then added to elapsedMillis2
    public static boolean idleFlag = true;
    /**
     * Time of the last pass that advanced the play clock.
     */
    public static long idleStart = 0;
    /**
     * Base time of the play clock; elapsedMillis is the current time minus this value.
     */
    public static long elapsedMillis2 = 0;
    // Play time in ms while currentMode is 4
    public static int elapsedMillis = 0;
    public static int bonus = 0;
    public static boolean exitRequested;
    public static int inputDelay = 0;
    public static boolean inputAccepted = false;
    public static int totalScore = 0;
    public static int savedTotal = 0;
    public static short gridA;
    public static short agilityStat;
    public static short gridC;
    public static short gridD;
    public static short gridE;
    public static short bonusLevel2;
    public static short gridG;
    public static short gridH;
    public static short gridI;
    public static short gridJ;
    public static short gridK;
    public static short gridL;
    public static short gridM;
    public static short bonusScore2;
    public static short gridO;
    public static int hudOffset;
    public static int footerY;
    public static int hudTimer;
    public static boolean isDone = false;
    public static int hudTargetOffset;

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
        scrollOffset = detectDevicePlatform();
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
            cursorIndex3 = 1;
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
            dataLoaded = isPlayerStarted();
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
                    cursorIndex2 = 2;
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
        while (!exitRequested2) {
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
                updateInput();
                drawing = false;
                runStateTick();
            }

            // 渲染
            drawing = true;
            // Rendering always completes into backGraphics before repaint() is requested.
            renderFrame(backGraphics);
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
                    elapsedMillis2 = System.currentTimeMillis() - 1L;
                }
                // After a break the base moves forward by the time since idleStart. Example: base
                // 1000, idleStart 9000, resume at 12000. The base becomes 4000, so elapsedMillis
                // stays at 8000 rather than jumping to 11000.
                if (idleFlag) {
                    if (elapsedMillis != 0) {
                        elapsedMillis2 += System.currentTimeMillis() - idleStart;
                    }
                    idleFlag = false;
                }
                idleStart = System.currentTimeMillis();
                // The int cast holds about 24.8 days of play time before wrapping.
                elapsedMillis = (int)(System.currentTimeMillis() - elapsedMillis2);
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

        // Reached only after exitRequested2 is set; the loop thread itself calls the MIDlet's
        // destroyApp(true).
        GloftCHUK.getInstance().destroyApp(true);
    }

}
