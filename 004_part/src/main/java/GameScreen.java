/*
 * Runs the game's main screen: it boots the game, steps a stage-driven state machine once per
 * frame and paints the result, holding nearly all session, race, menu and rendering state in
 * fields. update() first initialises once through initGame(), then on later calls moves latched
 * key input into the current and previous key fields and dispatches on screenMode; only mode 0
 * advances the staged flow in runStateMachine(). That flow goes from start-up and title stages
 * into a loop of loadLevel(), the race and result handling. render() borrows the Graphics only for
 * the call and picks drawFrame() or paintState() from drawState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	public static DCRappel callback;

	public static GameScreen instance;

	public Graphics graphics;

	public boolean initialized;

	/**
	 * Static screen size that every layout value here is derived from; screenHeight is also a
	 * divisor in the gradient loop, so it must be nonzero before a full repaint that draws the
	 * gradient.
	 */
	public static int screenWidth;

	public static int screenHeight;

	/**
	 * screenWidth scaled by 1024 (shifted left 10 bits) in the constructor, so a 240-pixel width
	 * gives 245760.
	 */
	public static int widthFixed;

	/**
	 * Set only in the constructor from the full view height, so it keeps that height after
	 * initGame() shrinks screenHeight by the soft-key bar.
	 */
	public static int heightFixed;

	/**
	 * The current frame's input: update() copies pendingKeyState here each frame, and
	 * previousKeyState keeps the value from the frame before.
	 */
	public int keyState;

	public int keyCode;

	public int gameAction;

	public int keyRepeat;

	/**
	 * Latched input waiting for the next update(). Only the key state is cleared after each copy,
	 * so a press is seen for one frame unless it is latched again.
	 */
	public int pendingKeyState;

	public int pendingKeyCode;

	public int pendingGameAction;

	public int pendingKeyRepeat;

	/**
	 * Compared with keyState to find a fresh press: keyState > 0 while this is 0 means the key
	 * went down this frame.
	 */
	public int previousKeyState;

	public int previousKeyCode;

	public int previousGameAction;

	/**
	 * Set elsewhere; handleInput acts on it once per request and then clears it.
	 */
	private boolean exitRequested = false;

	/**
	 * initDialog saves this in bottomSpace and sets it to 2, and closeDialog puts it back;
	 * paintDialog clears the screen to the dialog colour only when it is 1.
	 */
	public static int screenMode = 0;

	private boolean active = true;

	/**
	 * Stays 0 while the race runs; updateRace sets 1, 2 or 4 and from then on returns true.
	 */
	public int raceResult = 0;

	public boolean dirty = false;

	public Image background;

	public byte language;

	public int selectedCar;

	public int track = 0;

	public int score = 0;

	public Image pendingImage;

	public int introTicks = 0;

	public boolean loadRacePending = false;

	public boolean quitRequested = false;

	/**
	 * One-element array whose slot update() fills with the finish time divided by 10 before
	 * handing it to DCRappel.menuScreen.submitScore.
	 */
	public static int scoreBuffer[] = new int[1];

	/**
	 * One bit per item, tested as 1 << selectedIndex in command 17; starting at 1 means only item
	 * 0 is open at first.
	 */
	public short difficulty = 1;

	/**
	 * Bit per car index, set when a gameType 0 race ends with result 1.
	 */
	public byte completedMask = 0;

	public byte unlockMask = 0;

	/**
	 * Bit per track index, set when the player car wonRun on that track. allCollected turns on
	 * when the value reaches 1023, the low ten bits, so only tracks 0 to 9 count toward it.
	 */
	public short collectedMask = 0;

	/**
	 * These per-track arrays have 11 slots, one for each track index 0 to 10, and resetCounters()
	 * clears them.
	 */
	public byte levelStars[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * The first ten flags are counted for the full-collection check, and flag 9 also decides whether
	 * stage 10 can be reached.
	 */
	public boolean levelFlags[] = { false, false, false, false, false, false, false, false, false, false, false };

	public boolean bonusOneDone = false;

	public boolean bonusTwoDone = false;

	public boolean bonusThreeDone = false;

	public int levelScores[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Weather kind per track, read by loadLevel(); 0 turns weather off, and 1 picks different sky,
	 * road and particle colours from the other kinds.
	 */
	public int weatherTypes[] = { 0, 0, 1, 2, 1, 0, 1, 2, 0, 1, 0 };

	/**
	 * One row per car choice, handed whole to TileMap. The first three rows end in -1, and the
	 * fourth row, with seven ids, is the one the rival always uses.
	 */
	public static int carSpriteIds[][] = { { 131077, 131078, 131079, 131080, 131081, 131082, -1 },
			{ 131083, 131084, 131085, 131086, 131087, 131088, -1 },
			{ 131089, 131090, 131091, 131092, 131093, 131094, -1 },
			{ 131095, 131096, 131097, 131098, 131099, 131100, 131101 } };

	public static int bonusImageIds[] = { 262149, 262150, 262151 };

	public static int menuImageIds[] = { 262145, 262146, 262147 };

	/**
	 * Indexed by track, so valid tracks are 0 to 10; the last entry, -1, is never reached by a
	 * track in that range.
	 */
	public static final int trackDataIds[] = { 65538, 65539, 65540, 65541, 65542, 65543, 65544, 65545, 65546, 65547, 65548, -1 };

	public static Car playerCar;

	public Car rival;

	public int difficultyBoost = 0;

	public int viewY;

	public int viewX;

	public int viewSpeed;

	public int viewTarget;

	/**
	 * updateRace reuses this as the frame time, reset to 55 each frame and clamped to 55..270.
	 */
	public int lineHeight = 55;

	/**
	 * Race phase for updateRace and paintScreen: 0 camera pan, 1 countdown, 2 racing.
	 */
	public int startState = 0;

	public int raceTime = 0;

	public int playerOneTime = 0;

	public int playerTwoTime = 0;

	/**
	 * Time units below 125 that were not yet spent on a fixed step; they carry over to the next
	 * frame.
	 */
	public int accumulator = 0;

	/**
	 * Incremented once per call in both paths; it drives blinking (frameCount % 20 < 10), the ring
	 * pulse ((frameCount >> 2) % 5) and the sineTable offsets.
	 */
	public int frameCount = 0;

	public Image roadImage;

	public Image skyImage;

	public int tileSetHeight;

	public int tileSetColumns;

	public byte tileSetInfo[];

	public int tileSetRows;

	public Image tileSheet;

	public int tilesPerRow;

	/**
	 * Rows of the loaded track map and their pixel height at 16 pixels a row; totalHeight adds the
	 * tile set's height.
	 */
	public int mapRows = 0;

	public int mapHeight = 0;

	public int totalHeight = 0;

	public Image arrowImage;

	public Image bannerImage;

	public Image carImage;

	public static int carImageIds[] = { 131072, 131073, 131074 };

	public int camX;

	public int cellHeight;

	public int camY;

	public int cellWidth;

	public int historyIndex = 0;

	/**
	 * Ring of 16 two-value entries; historyIndex points into it.
	 */
	public int history[][] = new int[16][2];

	public String menuItems[];

	public String secondaryLabels[];

	/**
	 * Static, so the stage and scene survive a new GameScreen instance.
	 */
	public static int currentScene;

	/**
	 * Values 5 and 6 switch the gradient to the second colour pair, hide the centred background
	 * and draw carImage in the menuType 2, 3 and 5 backdrop.
	 */
	public int drawTimerMark;

	public static boolean gameOver = false;

	public int clearSprites = 0;

	public byte frameData[];

	public byte iconData[];

	public Image cursorImage;

	public Image highlightImage;

	public Image badgeImage;

	public Image footerImage;

	/**
	 * One string array per row; the column that is displayed is usually chosen by
	 * entryIndexes[row][2], but some menus read column 0 or 1 directly.
	 */
	public String entries[][];

	public int entryIndexes[][];

	/**
	 * Index of the top visible row in most list menus, but in menuType 12 it is a pixel offset
	 * added to bodyY.
	 */
	public int firstVisible;

	public int selectedIndex;

	public int pageIndex;

	public int listOffset;

	public boolean hasScrollbar;

	public int hudX;

	public int scrollBarY;

	public int scrollBarHeight;

	public String footerText;

	public int columnX[];

	public int columnWidths[];

	public boolean listMode;

	public boolean layoutDirty = false;

	/**
	 * Chooses between a full repaint (true) and the incremental path (false); it is cleared right
	 * away, so each request gives exactly one full repaint.
	 */
	public boolean redrawAll = false;

	/**
	 * One-shot request for drawSelection in the incremental path, cleared after use.
	 */
	public boolean animating = false;

	public Image cachedImage;

	public int animTimer;

	public int marginBottom;

	public int listTop;

	public int baseY;

	public String title;

	public int labelX;

	public int labelY;

	public int noticeWidth;

	public int noticeHeight;

	public String noticeLines[];

	public int contentX;

	public int contentY;

	public int contentWidth;

	public int contentHeight;

	public int menuType;

	public int bodyX;

	public int bodyY;

	public int bodyWidth;

	public int bodyHeight;

	public int visibleRows;

	public int entryKind;

	public int entryFlag;

	/**
	 * openMenu fills slot 0 with the width available, slot 1 with the measured text width, slot 2
	 * with -1, slot 3 with 0 and slot 4 with 25, then passes the array to stepOscillator;
	 * titleRect is filled the same way.
	 */
	public int columnOffsets[] = new int[5];

	public int titleRect[] = new int[5];

	public int columnCount = 1;

	public int repeatX = 0;

	public int repeatY = 0;

	public int iconOffsetA = 0;

	public int iconOffsetB = 0;

	/**
	 * One-shot request to redraw only the selection list strip in the incremental path.
	 */
	public boolean pendingTransition = false;

	public boolean headerDrawn = true;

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

	/**
	 * Running total that checkUnlocks raises by a level bonus and then stores as the level score
	 * when it beats the old one.
	 */
	public int lastRaceTime;

	public int frameCounter = 0;

	public int slideSpeed = 0;

	public int pulseState = 0;

	public boolean canBuy = false;

	public int gameType;

	/**
	 * playerOneCar and playerTwoCar are frame indexes into a four-frame strip, with -1 meaning no choice
	 * yet; menuType 10 uses them directly as frames, so there they must be between 0 and 3.
	 */
	public int playerOneCar;

	public int playerTwoCar;

	public Image gaugeImage;

	public byte gaugeData[];

	/**
	 * Current gauge value in menuType 7; it is scaled against gaugeMaxTable[track] into a
	 * pixel fill of at most gaugeMax.
	 */
	public int animValue;

	public int gaugeMax;

	public int markerSpacing;

	public int animFrame;

	public boolean allCollected = false;

	public boolean extraMode = false;

	public boolean blinkA;

	public boolean blinkB;

	public boolean blinkC;

	public String subtitle;

	public int labelIndex;

	/**
	 * Six x positions: 0 to 2 and 5 place text and icons in menuType 7, 3 places its badge, and 0
	 * to 3 place cars and values in menuType 10.
	 */
	public int labelPositions[] = new int[6];

	/**
	 * Per-marker blink countdowns for menuType 7; a negative value starts a nine-frame blink the
	 * next time the marker lights.
	 */
	public int markerTimers[] = new int[3];

	public int anchorY;

	public int bestValue;

	public boolean redrawDetail = false;

	public int extra = 0;

	public int extraCount = 0;

	/**
	 * Step of stepAnimation, +1 or -1, flipped at frames 6 and 1.
	 */
	public int scaleStep = 1;

	/**
	 * Dialog box rectangle in screen pixels; written by setScreen and then adjusted by initDialog.
	 */
	public int startX;

	public int startY;

	public int rowW;

	public int rowH;

	/**
	 * Text position and area measured from the box corner, with a 10-pixel inset on each side.
	 */
	public int textOffsetX;

	public int textOffsetY;

	public int gridCols;

	public int gridRows;

	public int stepX;

	public int stepY;

	public int spanX;

	public int spanY;

	public int originX;

	public int originY;

	public String dialogLines[];

	public int dialogScroll;

	public String dialogTitle;

	/**
	 * True when the wrapped lines do not all fit; paintDialog then draws the scroll bar and the
	 * text is wrapped 6 pixels narrower.
	 */
	public boolean pendingMenu;

	public int menuCursor;

	/**
	 * Direction of the last horizontal press in a dialog: true for right. The guarded handleAction
	 * cases act only when it is true.
	 */
	public boolean soundOn;

	public boolean pauseRequested = false;

	public boolean restartRequested = false;

	/**
	 * Soft-key label ids and screenMode saved by initDialog and restored by closeDialog.
	 */
	public int introCount;

	public int buyIndex;

	public int nextState;

	public int bottomSpace;

	public Image dialogImage;

	public byte dialogImageData[];

	/**
	 * Sprite index inside dialogImageData, not a pixel size.
	 */
	public int lineOffset;

	/**
	 * -1 turns the splash animation off; from 0 upward paintDialog cycles it through sprites 30 to
	 * 39 of gaugeData.
	 */
	public int tickCount;

	/**
	 * Five values passed to stepOscillator for the dialog title: [0] screen width, [1] title width,
	 * [2] -1, [3] the x that paintDialog draws the title at, [4] 25.
	 */
	public int dialogItems[] = new int[5];

	public int waitTicks;

	public String helpLines[] = new String[5];

	public boolean skipDraw = false;

	public Image bonusImage;

	public Image cardImage;

	public byte hudData[];

	public Image iconImage;

	public Image iconImage2;

	public Image iconImage3;

	public byte iconTable[];

	public int maxWidth;

	public int maxHeight;

	public static boolean redrawPending;

	public int blinkCounter = 0;

	/**
	 * Screen chosen for paintState; -1, set after each repaint request, draws nothing.
	 */
	public int drawState = -1;

	public Image shadowImage;

	public static final int[] speedTable = { 22, 23, 24, 25, 26, 27, 28, 29, 30 };

	/**
	 * State that startTextScroll and advanceScroll select; 4 is the progress bar, 6 the
	 * text-and-bar screen.
	 */
	public int scrollStep = 4;

	/**
	 * Progress of the loading bar out of loadProgress; 0 in loadProgress hides the bar.
	 */
	public int scrollPos;

	public int loadProgress;

	public int scrollMessage = 0;

	public int leftSoftKey;

	public int rightSoftKey;

	public int softKeyBarHeight;

	public String leftSoftKeyText = " ";

	public String rightSoftKeyText = " ";

	public boolean softKeysDirty = false;

	public int backColor = 12599040;

	/**
	 * Hold the labels from the previous setLabels call so unchanged labels can be compared against
	 * new ones.
	 */
	public String previousLeftText = "";

	public String previousRightText = "";

	public int animCounter = 0;

	/**
	 * Built on the first crc32 call and reused afterwards.
	 */
	public int crcTable[];

	public int randomValue = 0;

	/**
	 * Seeded from bits 8 to 11 of the clock, so it always starts between 0 and 15.
	 */
	public int randomIndex = (int) (System.currentTimeMillis() >> 8 & 15L);

	/**
	 * Five-word state that nextRandom mixes by XORing neighbouring words.
	 */
	public int randomState[] = { 440777937, 1385877358, -210086711, 541049956, 838251821 };

	/**
	 * Three 64-entry tables that stay null until loadTables runs.
	 */
	private static short charMapKeys[];

	private static short charMapValues[];

	private static short charWidths[];

	public static final int charCodes[] = {
			8482,
			339,
			915,
			916,
			920,
			923,
			926,
			928,
			931,
			934,
			936,
			937,
			902,
			904,
			905,
			906,
			908,
			910,
			911,
			939,
			945,
			946,
			947,
			948,
			949,
			950,
			951,
			952,
			953,
			954,
			955,
			958,
			959,
			960,
			961,
			962,
			963,
			964,
			965,
			966,
			967,
			968,
			969,
			940,
			941,
			942,
			943,
			972,
			973,
			974,
			971,
			912,
			944,
			913,
			914,
			917,
			918,
			919,
			921,
			922,
			924,
			925,
			927,
			929,
			932,
			933,
			935,
			938,
			957,
			970,
			956
	};

	/** outline color */
	public int outlineColor = 16711680;

	/**
	 * Rectangle kept by setClipBounds and read back right after the call by the code that follows,
	 * for example to draw frame outlines or to step clipY by a row.
	 */
	public int clipX;

	/**
	 * The box set by setClipBounds; text alignment and box-clipped sprites measure against it, but
	 * setting it does not change the Graphics clip.
	 */
	public int clipY;

	public int clipWidth;

	public int clipHeight;

	/** current font */
	public Font font;

	/** font image */
	public Image fontImage;

	/** array of font glyph data */
	public byte glyphData[];

	/** 1: system font, 2: glyph sheet */
	public int fontKind;

	/** line height */
	public int fontHeight;

	/**
	 * firstChar is the character code of glyph 0 in glyphData; charSpacing is added after every
	 * glyph advance.
	 */
	public int firstChar;

	public int charSpacing;

	/**
	 * Set by wrapLines: how many wrapped lines each source line produced.
	 */
	public short lineCounts[];

	/**
	 * Fixed at 512 slots, which caps how many line breaks can be stored.
	 */
	public short breakPositions[] = new short[512];

	public boolean soundActive;

	public int volumeLevel;

	public static int currentMusic = -1;

	public int musicMode;

	/**
	 * Eighteen steps that rise from 0 to 5 and fall back to 0, a single hump.
	 */
	public static int sineTable[] = { 0, 0, 1, 1, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 1, 1, 0 };

	public boolean lowDetail = false;

	public static Image sharedImage;

	public Image hudImage;

	public byte animData[];

	public int cellUnit;

	public int gapSize;

	public int cellCount;

	public int cellSize;

	public static int sideTable[];

	public static int sidePattern[];

	public static int popupAge[];

	public static int popupKind[];

	public static int popupNext = 0;

	public static final int GRAVITY = 25;

	public static final int POPUP_DURATION = 20;

	/**
	 * Summed over the tracks before the current one to place timerSlot; for track 3 that is 1 + 2
	 * + 2 = 5.
	 */
	public int stepCosts[] = { 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2 };

	public int timerSlot = 0;

	public int timerDelta = 0;

	public int timerFlash = 0;

	public int markX = 0;

	public int markY = 0;

	public int pickCounts[] = new int[3];

	/**
	 * 27 saved integers, read back by loadSaveData.
	 */
	public int bonusFlags[] = new int[27];

	public static Image effectImage = null;

	public static byte[] effectData = null;

	/**
	 * The sprite arrays are parallel: one index, from 0 to 255, addresses the same sprite in each
	 * of them.
	 */
	public static int spriteAlive[] = new int[256];

	public static int spriteX[] = new int[256];

	public static int spriteY[] = new int[256];

	public static int spriteVx[] = new int[256];

	public static int spriteVy[] = new int[256];

	public static int spriteW[] = new int[256];

	public static int spriteH[] = new int[256];

	public static int spriteGravity[] = new int[256];

	public static int spriteFrame[] = new int[256];

	public static int spriteFrames[] = new int[256];

	public static int spriteDrawY[] = new int[256];

	/**
	 * Indexed by emitter (0 or 1), then by particle, then by [x, y, life]. A life of zero or more
	 * means the particle is falling. A negative life counts through a short splash from -1 down to
	 * -8.
	 */
	private int particles[][][];

	private int emitterX[];

	private int emitterY[];

	private int emitterWidth[];

	private int emitterHeight[];

	private int emitterColor[];

	private int weatherType = 0;

	public boolean weatherActive = true;

	private int particleStepX;

	private int particleStepY;

	private int particleStepZ;

	/**
	 * Parallel arrays read by drawRadar: each divisor scales the radar offset down to place the
	 * frame at the same index in orbitFrames.
	 */
	public static final int orbitDivisors[] = {
			2, 3, 8, -2, -4, -5
		};

	public static final int orbitFrames[] = {
			4, 3, 4, 2, 5, 2
		};

	public boolean radarOn;

	public int radarX;

	public int radarY;

	public int radarDist;

	public int radarIcon;

	public Image radarImage;

	public byte radarData[];

	/**
	 * Two ints per list entry, an x and then a y, scaled onto bannerImage in case 5.
	 */
	public static final int arcTable[] = {
			153, 39, 144, 45, 143, 19, 161, 33, 300, 54, 199, 68, 75, 46, 95, 49, 276, 88, 272, 44,
			199, 68
		};

	/**
	 * Full-scale value per item for the menuType 7 gauge; it is a divisor, so no entry used may be
	 * zero.
	 */
	public static final int gaugeMaxTable[] = {
			550, 800, 950, 800, 1050, 1550, 950, 1150, 1000, 1000, 850
		};

	/**
	 * Three percentages that place the gauge markers along markerSpacing and set the gauge values
	 * at which they light.
	 */
	public static final int markerPercentTable[] = {
			50, 70, 90, 100
		};

	public static final int rankThresholds[] = {
			14000, 12500, 10000, 8000, 6000, 5000, 4000, 3000, 1500, 500
		};

	public static final int iconIndexTable[] = {
			0, 1, 1, 2, 0, 2, 1, 0, 0, 0
		};

	/**
	 * Indexed by track and added to lastRaceTime only when that item is completed.
	 */
	public static final int levelBonuses[] = {
			50, 0, 100, 0, 150, 0, 200, 50, 250, 0, 250
		};

	/**
	 * Formatted with formatTime and compared as text against subtitle in the results layout.
	 */
	public static int targetTimes[] = {
			19000, 19000, 20000, 21000, 24000, 25000, 27000, 29000, 29000, 35000, 1
		};

	/**
	 * Static stage number that runStateMachine() dispatches on; most stages set the next one
	 * themselves.
	 */
	public static int stage = 0;

	public boolean practiceMode = false;

	public String pageTexts[] = null;

	/**
	 * Each entry is {x, y, width, height, type, row}. Entries are appended by addTouchZone and
	 * tested in that order by handleTouch.
	 */
	public int trackZones[][];

	static {
		// tables that are built but never used
		int[][] emptyPairs = { { -1, -1, -1 }, { -1, -1 } };
		int[] boxRowsA = { 25, 50, 115, 145, 140, 170, 105, 130 };
		int[] boxRowsB = { 25, 50, 165, 190, 210, 240, 175, 200 };
		int[] trackSlotsA = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		int[] trackSlotsB = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		int[] pickSlotsA = { -1, -1, -1 };
		int[] pickSlotsB = { -1, -1, -1 };
		int[] pickSlotsC = { -1, -1, -1 };
		int[] pickSlotsD = { -1, -1, -1 };
		int[] extraTracks = { 2, 7, 2, 9, 10 };
	}

	/**
	 * Stores itself and the midlet in the static fields so other classes can reach them. It reads
	 * the view size once, so the fixed-point sizes use the full height before any soft-key bar is
	 * subtracted.
	 */
	public GameScreen(DCRappel midlet) {
		callback = midlet;
		instance = this;
		screenWidth = GameView.getViewWidth();
		screenHeight = GameView.getViewHeight();
		widthFixed = screenWidth << 10;
		heightFixed = screenHeight << 10;
	}

	/**
	 * The first call only runs initGame() and returns, so no input is processed on that frame.
	 * Later calls shift input one frame along (pending to current, current to previous) before the
	 * state update, which lets press detection compare the two.
	 */
	public final void update() {
		if (!initialized) {
			initialized = true;
			initGame();
			return;
		}
		previousKeyState = keyState;
		previousKeyCode = keyCode;
		previousGameAction = gameAction;
		keyState = pendingKeyState;
		keyCode = pendingKeyCode;
		gameAction = pendingGameAction;
		keyRepeat = pendingKeyRepeat;
		pendingKeyState = 0;
		updateState();
	}

	/**
	 * Paints only while DCRappel.state is 2, no DCRappel state change is pending and the midlet is
	 * not quitting. A set skipDraw swallows exactly one frame. graphics is valid only during this
	 * call and is nulled afterwards, so drawing helpers must not be used outside render().
	 */
	public final void render(Graphics g) {
		if (DCRappel.state != 2 || DCRappel.nextState != -1 || GameMidlet.getInstance().quitting || skipDraw) {
			skipDraw = false;
			return;
		}
		graphics = g;
		// A repaint flagged since the last frame marks soft keys and overlays for redraw before
		// painting; the flag is then cleared at the end.
		if (redrawPending) {
			requestRepaint();
		}
		if (drawState < 0) {
			drawFrame();
		} else {
			paintState();
		}
		redrawPending = false;
		graphics = null;
	}

	/**
	 * Rebuilds the view's command set from scratch, removing items 5 and 1 before adding them
	 * again so they are not registered twice. Only the first setup also clears pending state.
	 */
	private void setupCommands(boolean bFirstRun) {
		GameView.resetCommands();
		GameView.removeItem(5);
		GameView.removeItem(1);
		GameView.setCommands(1, 10, 0);
		GameView.setCommands(5, 13, 2);
		if (bFirstRun) {
			clearPendingState();
		}
	}

	/**
	 * Drops the latched and the current input, so a press made before the call (for example the
	 * one that closed a menu) is not seen as a fresh press afterwards.
	 */
	private void clearPendingState() {
		pendingKeyState = 0;
		pendingKeyCode = 0;
		pendingGameAction = 0;
		pendingKeyRepeat = 0;
		keyState = 0;
		keyCode = 0;
		gameAction = 0;
		keyRepeat = 0;
	}

	/**
	 * Modes 1 and 2 ask GameMidlet for a frame time skip and handle commands or the dialog instead
	 * of the game, so the stage machine is paused while either is shown.
	 */
	private void updateState() {
		switch (screenMode) {
			case 1 :
				GameMidlet.requestFrameTimeSkip();
				processInput();
				break;
			case 2 :
				GameMidlet.requestFrameTimeSkip();
				updateDialog();
				break;
			case 0 :
				runStateMachine();
				break;
			default :
				break;
		}
	}

	/**
	 * Soft keys are always marked for redraw. In mode 2 the pause and restart flags are also
	 * raised, and a full redraw happens only if the layout was already dirty.
	 */
	public final void requestRepaint() {
		softKeysDirty = true;
		switch (screenMode) {
			case 2 :
				if (layoutDirty) {
					redrawAll = true;
				}
				pauseRequested = true;
				restartRequested = true;
				break;
			case 1 :
				redrawAll = true;
				break;
			default :
				break;
		}
	}

	/**
	 * Returns progress to a new game: all 11 tracks and 27 bonus flags cleared, difficulty back to
	 * 1, track back to 0.
	 */
	private void resetCounters() {
		for (int i = 0; i < 11; i++) {
			levelScores[i] = 0;
			levelStars[i] = 0;
			levelFlags[i] = false;
		}
		for (int i = 0; i < 27; i++) {
			bonusFlags[i] = 0;
		}
		score = 0;
		difficulty = 1;
		collectedMask = 0;
		unlockMask = 0;
		completedMask = 0;
		track = 0;
	}

	public final void loadImages() {
		iconImage = GameView.loadImage(65571);
		iconImage2 = GameView.loadImage(65572);
		iconImage3 = GameView.loadImage(65573);
		iconTable = GameView.loadAsset(65574);
		bonusImage = GameView.loadImage(65575);
		cardImage = GameView.loadImage(65576);
		hudData = GameView.loadAsset(65577);
	}

	/**
	 * language starts at -1 as a "not chosen" marker, and loadSaveData() may replace it; stage 1
	 * later checks it. The font has to load before fontHeight is added to the soft-key bar.
	 * screenHeight is then cut by that bar, so game drawing stays above it.
	 */
	private void initGame() {
		language = -1;
		resetCounters();
		loadSaveData();
		if (language > -1) {
			GameView.setLanguage(language);
		}
		setClipBounds(0, 0, screenWidth, screenHeight);
		paintLayer(1);
		// The literal never starts with "MIDP1", so this always runs and reserves one font line
		// plus a pixel for soft keys.
		if (!"MIDP2TouchScreenCanvas_KE850".startsWith("MIDP1")) {
			softKeyBarHeight += fontHeight + 1;
		}
		setFont(getMenuFont());
		screenHeight = GameView.getViewHeight() - softKeyBarHeight;
		layoutDialog();
		loadResources(true);
		checkDrawRgbSupport();
	}

	/**
	 * Each call runs one step and usually sets the next stage itself. Stages wait on a fresh key
	 * press (keyState > 0 with previousKeyState 0) where the player must confirm.
	 */
	private void runStateMachine() {
		switch (stage) {
			case 0 :
				// Stage 0 only advances, so start-up spends one frame before stage 1.
				stage = 1;
				return;
			case 1 :
				// The stage advances to 2 before the check, so after screen 15 is shown the flow
				// resumes at stage 2 without coming back here.
				stage++;
				if (language < 0) {
					setScreen(15, 0);
					return;
				}
				GameView.setLanguage(language);
				background = null;
				loadResources(true);
				return;
			case 2 :
				stage = 4;
				setupCommands(true);
				DCRappel.hostitem(2);
				return;
			case 4 :
				splitLines(49);
				stage = 10;
				setScreen(27, 0);
				GameView.setVolume(scale(volumeLevel + 1, 3, 5));
				soundActive = soundOn;
				return;
			case 10 :
				// Changes backColor before the screen switch that uses it.
				backColor = 4849697;
				setScreen(17, 0);
				setLabels(0, 1);
				stage = 15;
				return;
			case 15 :
				cardImage = null;
				if (currentMusic != 65549) {
					startTrack(65549, 0);
				}
				introTicks++;
				redrawAll = true;
				// a key was pressed in this frame
				if (keyState > 0 && previousKeyState == 0) {
					stage = 20;
					return;
				}
				break;
			case 20 :
				cursorImage = null;
				if (currentMusic != 65549) {
					startTrack(65549, 0);
				}
				stage = 40;
				setScreen(0, 0);
				setupCommands(false);
				DCRappel.hostitem(3);
				return;
			// Prepares a new race series: marks a level load, leaves the menus and sets startState
			// to -1 so loadLevel() knows this is the first run. It then falls into stage 41 in the
			// same frame.
			case 40 :
				loadRacePending = true;
				clearPendingState();
				pushScreen(true);
				unload();
				startState = -1;
				stage = 41;
				// fall through
			case 41 :
				// A run that needs loading is loaded here, in this frame. Otherwise draw state 6
				// is shown until the player presses a key.
				if (loadRacePending) {
					scrollStep = 6;
					quitRequested = false;
					release();
					loadLevel();
					loadRacePending = false;
					loadProgress = 0;
					screenHeight = GameView.getViewHeight();
				} else {
					setState(6);
				}
				// A fresh press starts the race and moves to stage 42. startState 0 (first run
				// with intro) gets a different right soft key than a restart.
				if (keyState > 0 && previousKeyState == 0) {
					raceResult = 0;
					startRace();
					stage++;
					startTrack(65550, 0);
					if (startState == 0) {
						setLabels(15, 20);
					} else {
						setLabels(15, 0);
					}
					scrollStep = 4;
					return;
				}
				break;
			case 42 :
				// && binds tighter than ||, so this fires on a key state of -1 that was 0 last
				// frame, or on quitRequested alone.
				if (keyState == -1 && previousKeyState == 0 || quitRequested) {
					clearPendingState();
					loadResources(false);
					setScreen(3, 0);
					quitRequested = false;
				}
				// While no result is set, updateRace() returning false keeps the race going, and
				// results are only handled once it returns true or raceResult is already non-zero.
				if (raceResult == 0 && !updateRace()) {
					return;
				}
				setLabels(0, 0);
				// Result 1 finishes the run. Results 2 and 4 report the finish time unless in
				// practice mode or the callback's wasSelected is set, then re-run the track, or in
				// two-player they record a 90000000 time for the current player. Result 3 reports
				// and always re-runs.
				switch (raceResult) {
					case 1 :
						if (gameType == 0) {
							completedMask |= 1 << selectedCar;
						}
						lastRaceTime = playerCar.finishTime;
						// two-player: the first run stores player one's time, the second ends the match
						if (gameType == 2) {
							// playerOneTime 0 means player one has not raced yet; the first finish
							// reloads stage 41 for player two, and the second ends the match.
							if (playerOneTime == 0) {
								playerOneTime = raceTime;
								stage = 41;
								loadRacePending = true;
							} else {
								playerTwoTime = raceTime;
								stage = 44;
							}
							startState = 1;
						} else {
							if (playerCar.wonRun && (collectedMask & 1 << track) == 0) {
								collectedMask |= 1 << track;
								if (collectedMask == 1023) {
									allCollected = true;
								}
							}
							loadResources(false);
							stage = 44;
						}
						// Only case 1 clears raceResult here; the other cases keep their value
						// until stage 41 resets it to 0 at the next start.
						raceResult = 0;
						break;
					case 2 :
						if (!practiceMode && !callback.wasSelected) {
							scoreBuffer[0] = playerCar.finishTime / 10;
							DCRappel.menuScreen.submitScore(-1, scoreBuffer, null);
						}
						if (gameType == 2) {
							if (playerOneTime == 0) {
								playerOneTime = 90000000;
								stage = 41;
								loadRacePending = true;
							} else {
								playerTwoTime = 90000000;
								stage = 44;
							}
							startState = 1;
						} else {
							stage = 41;
							loadRacePending = true;
							startState = 1;
						}
						break;
					case 3 :
						if (!practiceMode && !callback.wasSelected) {
							scoreBuffer[0] = playerCar.finishTime / 10;
							DCRappel.menuScreen.submitScore(-1, scoreBuffer, null);
						}
						stage = 41;
						startState = 1;
						loadRacePending = true;
						break;
					case 4 :
						if (!practiceMode && !callback.wasSelected) {
							scoreBuffer[0] = playerCar.finishTime / 10;
							DCRappel.menuScreen.submitScore(-1, scoreBuffer, null);
						}
						if (gameType == 2) {
							if (playerOneTime == 0) {
								playerOneTime = 90000000;
								stage = 41;
								loadRacePending = true;
							} else {
								playerTwoTime = 90000000;
								stage = 44;
							}
							startState = 1;
						} else {
							stage = 41;
							loadRacePending = true;
							startState = 1;
						}
						break;
					default :
						break;
				}
				// Progress is saved after every handled result, including retries.
				saveState();
				return;
			case 43 :
				return;
			// Returns to stage 40 so the next frame starts a fresh series load from screen 20.
			case 44 :
				playerCar.state = -1;
				stage = 40;
				setScreen(20, 0);
				break;
			default :
				break;
		}
	}

	/**
	 * A queued full-screen image is drawn once and dropped. A race frame under a mode 1 or 2
	 * overlay with a repaint pending forces paintScreen(). Soft keys are drawn last with the clip
	 * widened to the full view height, because screenHeight excludes their bar.
	 */
	private void drawFrame() {
		if (pendingImage != null) {
			drawCentered(pendingImage);
			pendingImage = null;
		}
		if (screenMode == 1 && stage == 42 && redrawAll && redrawPending
				|| screenMode == 2 && stage == 42 && pauseRequested && redrawPending) {
			dirty = true;
		}
		if (dirty) {
			dirty = false;
			paintScreen();
		}
		drawMenuFrame();
		paintDialog();
		if ("MIDP2TouchScreenCanvas_KE850".startsWith("MIDP1")) {
			return;
		}
		if (!softKeysDirty) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, GameView.getViewHeight());
		drawLabels();
	}

	/**
	 * In two-player games selectedCar is overwritten by the car of whichever player is about to
	 * race, decided by playerOneTime still being 0. Each car is built in its own try block, so an
	 * exception ends only that block, and loading carries on.
	 */
	private void createCars() {
		Screen.attach(this);
		try {
			if (gameType == 2) {
				if (playerOneTime == 0) {
					selectedCar = playerOneCar;
				} else {
					selectedCar = playerTwoCar;
				}
			}
			playerCar = new Car(0, selectedCar);
			playerCar.setLimits(10, 18, 1000);
			advanceScroll();
			TileMap tm = new TileMap(carSpriteIds[selectedCar], -1);
			advanceScroll();
			playerCar.animation = new AnimationPlayer(tm);
			playerCar.animation.start(0, true);
		} catch (Exception exc) {}
		advanceScroll();
		try {
			rival = new Car(1, 3);
			rival.setLimits(10, 18, 1000);
			advanceScroll();
			// The rival always uses car row 3, with a variant from track % 5, so tracks 0 and 5
			// look the same.
			TileMap tm = new TileMap(carSpriteIds[3], track % 5);
			advanceScroll();
			rival.animation = new AnimationPlayer(tm);
			rival.animation.start(0, true);
			advanceScroll();
		} catch (Exception exc) {}
		viewY = 0;
		viewX = 0;
		viewSpeed = 0;
	}

	/**
	 * Loads one race: it resets timers, builds both cars, reads tiles and track data, sets up
	 * weather and the map, and decides whether the intro scroll runs. The many advanceScroll()
	 * calls step the progress started by startTextScroll(32).
	 */
	private void loadLevel() {
		raceTime = 0;
		startTextScroll(32);
		difficultyBoost = 0;
		// Tracks after 1, and every gameType 3 game, get a difficultyBoost of 2; tracks 0 and 1
		// keep 0.
		if (track > 1 || gameType == 3) {
			difficultyBoost = 2;
		}
		waitTicks = 0;
		initPopupArrays();
		effectImage = GameView.loadImage(196612);
		effectData = GameView.loadAsset(196611);
		advanceScroll();
		createCars();
		Car.setWeather(weatherTypes[track]);
		playerCar.state = 1;
		rival.state = 1;
		advanceScroll();
		tileSetInfo = GameView.loadAsset(65536);
		// The first two bytes give the tile set's size in 16-pixel tiles, so 5 rows give a
		// tileSetHeight of 80.
		tileSetColumns = tileSetInfo[0];
		tileSetRows = tileSetInfo[1];
		tileSetHeight = tileSetRows * 16;
		tileSheet = GameView.loadImage(131102);
		tilesPerRow = tileSheet.getWidth() / 16;
		advanceScroll();
		Screen.trackData = GameView.loadAsset(trackDataIds[track]);
		advanceScroll();
		advanceScroll();
		int index = 0;
		timerSlot = 0;
		if (gameType == 2 && playerOneTime == 0) {
			for (int n = 0; n < 3; n++) {
				pickCounts[n] = 0;
			}
		} else if (track > 0 && gameType == 0) {
			for (int n = 0; n < track; n++) {
				timerSlot += stepCosts[n];
			}
		}
		timerFlash = 0;
		clearSprites();
		advanceScroll();
		setupTrack();
		advanceScroll();
		// Weather is skipped for weather kind 0 and whenever lowDetail is set, and then the plain
		// sky and road images are loaded instead.
		weatherActive = weatherTypes[track] > 0 && !lowDetail;
		if (weatherActive) {
			initEmitters(weatherTypes[track]);
			// Half the tile set's pixel width; 10 columns give 160 / 2 = 80, which layer 0 uses as
			// an inset while layer 1 covers the whole screen.
			int halfWidth = tileSetColumns * 16 >> 1;
			int farColor = 10066329;
			if (weatherTypes[track] == 1) {
				farColor = 6710886;
				skyImage = GameView.loadImage(196617);
				roadImage = GameView.loadImage(196620);
			} else {
				skyImage = GameView.loadImage(196616);
				roadImage = GameView.loadImage(196619);
			}
			addEmitter(0, halfWidth, 0, screenWidth - halfWidth, screenHeight, farColor, 8);
			int nearColor;
			if (weatherTypes[track] == 1) {
				nearColor = 9869007;
			} else {
				nearColor = 14540253;
			}
			addEmitter(1, 0, 0, screenWidth, screenHeight, nearColor, 4);
		} else {
			skyImage = GameView.loadImage(196615);
			roadImage = GameView.loadImage(196618);
		}
		// the first two bytes of the track data are not map rows
		mapRows = (Screen.trackData.length - 2) / Screen.trackData[0];
		// Example: with trackData[0] of 10 and 402 bytes in total, mapRows is 400 / 10 = 40 and
		// mapHeight is 640.
		mapHeight = mapRows * 16;
		totalHeight = mapHeight + tileSetHeight;
		advanceScroll();
		Screen.buildMap();
		Screen.buildObjects();
		advanceScroll();
		boolean showIntro;
		// The intro only runs on the first load of a series (startState -1 from stage 40), in
		// normal detail, for gameType below 3, and it starts the view at the bottom of the map.
		// Reloads get startState 1 and no intro, except in gameType 3, which always shows it.
		if (!lowDetail && startState == -1 && gameType < 3) {
			startState = 0;
			viewY = mapHeight;
			showIntro = true;
		} else {
			startState = 1;
			showIntro = gameType == 3;
		}
		Screen.introRunning = showIntro;
		stopScroll();
		advanceScroll();
	}

	/**
	 * Starts the loaded race in the phase loadLevel chose in startState (0 the intro pan, 1 the
	 * countdown), with no step time left over from the loading frames.
	 */
	private void startRace() {
		accumulator = 0;
		waitTicks = 0;
		dirty = true;
	}

	/**
	 * Per-track race overlays: the HUD sheet that drawHud, addPopup and drawSplit need, and the
	 * radar for this track. release() frees both again.
	 */
	private void setupTrack() {
		loadHud();
		initRadar();
	}

	/*
	 * Runs one race frame by frame and builds the menu screens around it, sharing state through static
	 * fields such as playerCar, currentScene and currentMusic. updateRace moves the race through
	 * three phases in startState: a camera pan, a countdown, then racing, and sets raceResult when the
	 * race ends. paintScreen then draws the frame back to front. setScreen rebuilds the option list
	 * for a screen id, and pushScreen and popScreen keep a 16-entry ring of (screen, selection) pairs
	 * so the previous screen can be reopened. release frees the cars, images and data when the race is
	 * left.
	 */


	/**
	 * Advances the race by one frame and returns true once raceResult is nonzero; otherwise it
	 * marks the screen dirty and returns false.
	 */
	private boolean updateRace() {
		// Keeps the camera top two fifths of the screen above the player car: with screenHeight
		// 320 the offset is -128. posY is shifted right by 10, matching viewSpeed = viewY << 10.
		int offset = -((screenHeight << 1) / 5);
		int step = 0;
		int delta, framesPassed, paused, nextPage;

		lineHeight = 55;

		if ((delta = callback.getPreviousFrameTime()) > lineHeight) {
			lineHeight = delta;
		}

		// The cap keeps a long stall from running too many steps at once, and the floor of 55
		// makes a very short frame still count as 55.
		if (lineHeight > 270) {
			lineHeight = 270;
		}

		// fixed-step timing: one step per 125 accumulated units
		accumulator += lineHeight;

		// With accumulator 0 and frame time 270 this gives two steps and leaves 20. Exactly 125
		// gives no step here; it waits for the next frame.
		for (framesPassed = 0; accumulator > 125; accumulator -= 125) {
			++framesPassed;
		}

		switch (startState) {
		case 0:
			nextPage = offset + (playerCar.posY >> 10);
			if (nextPage < 0) {
				nextPage = 0;
			}

			// The pan shrinks viewY by a sixteenth of itself each frame, e.g. 800 to 750, and
			// by 1 once it drops below 16 so it never stalls. It ends when it passes the target or
			// on an action press with previousKeyState 0.
			paused = viewY >> 4;
			if (paused == 0) {
				--viewY;
			}

			viewY -= paused;
			if (viewY < nextPage || keyState > 0 && previousKeyState == 0) {
				viewY = nextPage;
				startState = 1;
				Screen.introRunning = false;
				setLabels(15, 0);
			}

			// viewTarget is the 16-pixel tile row that drawRoad starts from, so it must be updated
			// together with viewY.
			viewSpeed = viewY << 10;
			viewTarget = viewY / 16;
			if (framesPassed > 0) {
				Screen.advance(framesPassed, false);
			}
			break;
		case 1:
			if (framesPassed > 0) {
				Screen.advance(framesPassed, false);
			}

			viewY = offset + (playerCar.posY >> 10);
			if (viewY < 0) {
				viewY = 0;
			}

			viewSpeed = viewY << 10;
			viewTarget = viewY / 16;
			// waitTicks gains 6 on each frame that has a step, so the countdown ends after 20 such
			// frames. Taking another 125 pushes the accumulator to zero or below, so the next tick
			// needs a further full 125 units.
			if (waitTicks >= 120) {
				startState = 2;
				waitTicks = 0;
			} else if (framesPassed > 0) {
				waitTicks += 6;
				accumulator -= 125;
			}
			break;
		case 2:
			// Converts frame time into a distance with 1024 per 55 units, cut to 95% for long
			// frames: 55 gives 1024 and 110 gives 1945. raceTime only gains it while no crash
			// or finish is being handled.
			if (lineHeight > 55) {
				step = 1024 * lineHeight * 95 / 100 / 55;
			} else {
				step = 1024 * lineHeight / 55;
			}

			playerCar.drive(keyCode << 1, (long) lineHeight);
			// The rival is moved only while lowDetail is false; once the player state reaches
			// 15 it gets drive(0, ...) instead of driveAuto.
			if (!lowDetail) {
				if (playerCar.state >= 15) {
					rival.drive(0, (long) lineHeight);
				} else {
					rival.driveAuto((long) lineHeight);
				}
			}

			if (keyState == 2 && previousKeyState == 0) {
				playerCar.boost();
			}

			if (framesPassed > 0) {
				Screen.advance(framesPassed, true);
				Car.stepAll();
			}

			nextPage = offset + (playerCar.posY >> 10);
			viewX = viewY;
			// The camera follows the car only while the bottom of the view is above mapHeight
			// and the player state is not 15. viewX keeps the position from before this move.
			if (viewY + screenHeight < mapHeight && playerCar.state != 15) {
				viewY = nextPage;
				if (viewY < 0) {
					viewX = viewY = 0;
				}

				viewSpeed = viewY << 10;
				viewTarget = viewY / 16;
			}
		}

		// Timers, particles and popups update first, then the view scrolls and Screen updates, and
		// the status last.
		updateSprites(20);
		updateParticles();
		movePopups();
		Screen.scrollTo(viewY);
		Screen.update();
		updateRadar();
		// On the first crash frame the player is set to state 13 and the rival to 14, and a
		// command is queued. Result 1 follows once the player has fallen past the screen height or
		// lowDetail is set.
		if (playerCar.collided) {
			++waitTicks;
			if (playerCar.state != 13) {
				playerCar.setMotion(13, 3328, Screen.laneOffsets[playerCar.lane], 0, true);
				playerCar.startEffect(10, 18, 1000);
				rival.setMotion(14, 1024, Screen.laneOffsets[rival.lane], 0, true);
				startTrack(65551, 1);
			} else if (playerCar.fallDistance > screenHeight || lowDetail) {
				raceResult = 1;
			}
		} else if (rival.collided && playerCar.state < 15) {
			++waitTicks;
			if (rival.state != 13) {
				rival.setMotion(13, 3328, Screen.laneOffsets[rival.lane], 0, true);
				playerCar.setMotion(14, 1024, Screen.laneOffsets[playerCar.lane], 0, true);
				startTrack(65552, 1);
			} else if (rival.fallDistance > screenHeight && waitTicks > 5) {
				raceResult = 4;
			}
		} else if (playerCar.state >= 15) {
			// waitTicks was reset to 0 when racing began, so the finish command is queued only on
			// the first frame of this branch. Result 2 comes when the state reaches 16.
			if (waitTicks == 0) {
				if (gameType == 3) {
					startTrack(65551, 1);
				} else {
					startTrack(65552, 1);
				}
			}

			++waitTicks;
			if (playerCar.state == 16) {
				raceResult = 2;
			}
		} else {
			raceTime += step;
		}

		if (raceResult == 0) {
			dirty = true;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Calls run back to front, so each later call draws over the earlier ones. The status bar is
	 * skipped in gameType 2.
	 */
	private void paintScreen() {
		++frameCount;
		drawSky();
		Screen.drawLayer(1);
		Car.drawAll();
		drawRoad();
		Screen.drawLayer(0);
		drawParticles();
		drawPopups();
		if (gameType != 2) {
			drawHud();
		}

		drawRadar();
		drawSplit();
		paintDialog();
		if (startState == 1) {
			String countdown;
			int seconds = (120 - waitTicks) / 30;
			if (seconds > 0) {
				countdown = new StringBuffer().append("").append(seconds).toString();
			} else {
				countdown = this.getLine(84, 0);
			}

			String message = this.getLine(59, this.track);
			if (gameType == 2) {
				if (playerOneTime == 0) {
					message = this.getLine(102, 0);
				} else {
					message = this.getLine(103, 0);
				}
			}

			int line = 0;
			String[] wrapped = null;

			// Clears the previous frame's lines so no old text is left in the panel.
			for (line = 0; line < helpLines.length; ++line) {
				helpLines[line] = null;
			}

			wrapped = wrapText(message, screenWidth - 8);

			// At most four wrapped lines are copied, leaving the last slot for the countdown added
			// after them, and line becomes the row count for the panel.
			for (line = 0; line < wrapped.length && line < helpLines.length - 1; ++line) {
				helpLines[line] = wrapped[line];
			}

			helpLines[line] = countdown;
			++line;
			paintHelpPanel(120, line, false);
		}
		if (gameType < 2) {
			if (playerCar.collided) {
				helpLines[0] = null;
				helpLines[0] = this.getLine(95, 0);
				paintHelpPanel(60, 1, false);
			} else if (rival.collided || playerCar.state >= 15) {
				helpLines[0] = null;
				helpLines[0] = this.getLine(94, 0);
				paintHelpPanel(60, 1, false);
			}
		}

	}

	public final void release() {
		// rival is freed together with playerCar, so it must be non-null whenever playerCar
		// is. These null checks skip the car and Screen parts on a second call.
		if (playerCar != null) {
			playerCar.animation.data.free();
			playerCar.animation = null;
			playerCar = null;
			rival.animation.data.free();
			rival.animation = null;
			rival = null;
		}

		if (Screen.current != null) {
			Screen.release();
		}

		roadImage = null;
		skyImage = null;
		releaseDialogImages();
		tileSheet = null;
		tileSetInfo = null;
		effectData = null;
		sharedImage = null;
		releaseHud();
		releaseRadar();
		stopTrack();

		for (int i = 0; i < helpLines.length; ++i) {
			helpLines[i] = null;
		}

		System.gc();
	}

	private void drawSky() {
		// The road image scrolls at a quarter of the camera speed, and Java's % keeps this in
		// (-height, 0]. With height 400 and viewY 800 it is -200.
		int parallax = -(viewY / 4) % roadImage.getHeight();
		if (!lowDetail && gameType != 3) {
			// The sky moves in proportion to progress: at viewY 0 its top is at 0, and at
			// mapHeight its bottom meets the screen bottom. With sky 480, screen 320,
			// mapHeight 2000 and viewY 1000 the y is -80.
			drawAt(skyImage, tileSetColumns * 16, -((skyImage.getHeight() - screenHeight) * viewY) / mapHeight);
		} else {
			drawAt(skyImage, tileSetColumns * 16, 0);
		}

		drawAt(roadImage, 0, parallax);
		// A second copy fills the gap below when the first copy ends above the screen bottom; with
		// height 400 and parallax -200 it is drawn at 200.
		if (parallax < roadImage.getHeight() - screenHeight) {
			drawAt(roadImage, 0, parallax + roadImage.getHeight());
		}
	}

	private void drawRoad() {
		// viewY 37 gives a start offset of -5 and viewTarget 2. Rows wrap modulo tileSetRows so the
		// map repeats, and screenHeight/16 + 2 rows cover the partial rows at both edges.
		int pixelOffset = -viewY % 16;
		int tileRow = viewTarget % tileSetRows;

		for (int row = 0; row <= screenHeight / 16 + 1; ++row) {
			drawTileRow((tileRow + row) % tileSetRows, pixelOffset, tileSetColumns);
			pixelOffset += 16;
		}

	}

	private void drawTile(int x, int y, int tileId) {
		// Clips to one 16x16 cell inside the screen, then draws the whole sheet shifted so the
		// wanted tile lands in the cell. With tilesPerRow 8, tile 10 is column 2, row 1, so the
		// sheet goes at (x-32, y-16); 20 is TOP|LEFT.
		graphics.setClip(x, y, 16, 16);
		graphics.clipRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(tileSheet, x - tileId % tilesPerRow * 16, y - tileId / tilesPerRow * 16, 20);
	}

	private void drawTileRow(int row, int yPixel, int columns) {
		int xPixel = 0;
		int clip = 0;

		for (int i = 0; i < columns; ++i) {
			// Map rows are tileSetColumns bytes wide after two leading bytes, and the stored ids start
			// at 1, hence the -1.
			drawTile(xPixel, yPixel, tileSetInfo[row * tileSetColumns + i + 2] - 1);
			xPixel += 16;
		}

	}

	public final void loadResources(boolean loadMainAssets) {
		// background is loaded only when asked for and not already held.
		if (loadMainAssets && background == null) {
			background = GameView.loadImage(65563);
		}

		clearMenu();
		loadMenuAssets();
	}

	private void unload() {
		background = null;
		animating = false;
		clearMenu();
		releaseMenuAssets();
	}

	private void setScreen(int screenId, int startIndex) {
		// The old scene goes into drawTimerMark before the switch; cases 4, 15, 16 and 21 use it to
		// choose their layout.
		drawTimerMark = currentScene;
		currentScene = screenId;
		screenMode = 1;
		closeMenuLayout();
		if (stage == 42 || stage == 43) {
			dirty = true;
		}

		switch (screenId) {
		case 0:
			if (background == null) {
				background = GameView.loadImage(65563);
			}

			title = getLine(40, 0);
			animTimer = 60;
			clearMenu();
			badgeIndex = 11;
			addMenuItem(0x0C000000, splitLines(32), 458753);
			String selectedValue;
			if ((selectedValue = DCRappel.gameScreen.getTitle()) != null) {
				addMenuItem(0x13000000, new String[] { selectedValue }, 60);
			}

			if (DCRappel.menuScreen != null) {
				addMenuItem(0x13000000, new String[] { DCRappel.menuScreen.getTitle() }, 61);
			}

			addMenuItem(0x0F000000, splitLines(50), 131073);
			if (GameView.getString(5) != null) {
				addMenuItem(0x13000000, splitLines(8), 62);
			}

			addMenuItem(0x10000000, splitLines(41), 65537);
			addMenuItem(0x11000200, splitLines(42), 3);
			openMenu(1, startIndex, 4, -5);
			setLabels(9, 2);
			if (currentMusic != 65549) {
				return;
			}
			break;
		case 1:
			animTimer = 60;
			title = getLine(41, 0);
			badgeIndex = 16;
			clearMenu();

			for (int line = 0; line < splitLines(55).length; ++line) {
				addMenuItem(512, getLine(55, line), 2);
			}

			openMenu(1, startIndex, -10, -5);
			setLabels(3, 2);
			if (currentMusic != 65549) {
				startTrack(65549, 0);
				return;
			}
			break;
		case 2:
			animTimer = 60;
			title = getLine(50, 0);

			badgeIndex = 15;
			clearMenu();

			addMenuItem(512, splitLines(35), 6, soundActive ? 1 : 0);
			addMenuItem(512, splitLines(36), 18, volumeLevel);
			addMenuItem(0, splitLines(65), 23);
			addMenuItem(0, getLine(69, 0), 1048577);
			openMenu(1, startIndex, -10, -5);
			setLabels(3, 2);
			if (currentMusic != 65549) {
				return;
			}
			break;
		case 3:
			resetLevelCounters();
			animTimer = 60;
			clearMenu();

			addMenuItem(0, splitLines(34), 9);
			addMenuItem(512, splitLines(35), 6, soundActive ? 1 : 0);
			addMenuItem(0, splitLines(41), 65537);
			if (gameType != 2 && !lowDetail) {
				addMenuItem(0, splitLines(43), 22);
			}

			addMenuItem(0, splitLines(44), 5);
			openMenu(1, startIndex, -5, -5);
			setLabels(0, 2);
			return;
		case 4:
			if (menuItems != null) {
				title = menuItems[0];
			}

			clearMenu();
			addMenuItems(0, secondaryLabels);
			// The previous screen chooses the layout. Coming from 6 also sets bit selectedCar in completedMask
			// (selectedCar 3 sets 8) and clears canBuy.
			if (drawTimerMark == 5) {
				openMenu(2, startIndex, -10, 1245185);
				setLabels(3, 4);
			} else if (drawTimerMark == 6) {
				completedMask = (byte) (completedMask | 1 << selectedCar);
				openMenu(2, startIndex, -5, 1835009);
				setLabels(0, 4);
				canBuy = false;
			} else {
				if (stage == 42) {
					animTimer = 60;
				}

				openMenu(2, startIndex, -11, -5);
				setLabels(3, 0);
			}

			if (currentMusic != 65549) {
				return;
			}
			break;
		case 5:
		case 6:
			badgeIndex = 0;
			int pos = 0;
			if (screenId == 6) {
				pos = 1;
			}

			carImage = null;
			// The label block is 85 + pos + 2*slot: slot 2 on screen 6 gives 90. The nested
			// setScreen(4, 0) then sees 5 or 6 as drawTimerMark.
			carImage = GameView.loadImage(carImageIds[selectedCar]);
			animTimer = carImage.getHeight();
			menuItems = new String[] { getLine(78, selectedCar) };
			secondaryLabels = splitLines(85 + pos + (2 * selectedCar));
			setScreen(4, 0);
			if (currentMusic != 65549) {
				return;
			}
			break;
		case 7:
			gameType = 0;
			playerOneCar = -1;
			playerTwoCar = -1;
			playerOneTime = 0;
			playerTwoTime = 0;
			title = getLine(32, 0);
			animTimer = 60;
			clearMenu();
			badgeIndex = 12;

			addMenuItem(0x0C000000, splitLines(97), 1179649);
			addMenuItem(0x08000000, splitLines(98), 28);
			addMenuItem(0x0E000000, splitLines(99), 1441793);
			addMenuItem(0x12000000, splitLines(73), 1376257);
			openMenu(1, startIndex, 1, -5);
			setLabels(3, 2);
			if (currentMusic != 65549) {
				return;
			}
			break;
		case 9:
			return;
		case 11:
			animTimer = 60;
			openMenu(0, 0, -5, -5);
			setLabels(0, 0);
			return;
		case 15:
		case 16:
			clearMenu();
			String[][] menuEntries = GameView.getMenuEntries();

			for (int entry = 0; entry < menuEntries.length; ++entry) {
				// The entry index goes into bits 16 and up, e.g. entry 2 gives 131091. rightSoftKeyText
				// needs startIndex to be within menuEntries.
				addMenuItem(0, new String[] { menuEntries[entry][0] }, 19 | entry << 16);
			}

			if (drawTimerMark == 2) {
				title = getLine(69, 0);
				animTimer = 60;
				openMenu(1, startIndex, screenId == 16 ? -10 : -5, -5);
			} else {
				openMenu(9, startIndex, screenId == 16 ? -10 : -5, -5);
			}

			leftSoftKeyText = " ";
			rightSoftKeyText = menuEntries[startIndex][1];
			setLabels(screenId == 16 ? 3 : -1, -1);
			return;
		case 17:
			animTimer = 60;
			openMenu(13, 0, -5, -5);
			setLabels(0, 0);
			return;
		case 18:
			arrowImage = GameView.loadImage(65569);
			if (background == null) {
				background = GameView.loadImage(65563);
			}

			animTimer = 60;
			title = getLine(80, 0);
			badgeIndex = 12;
			if (gameType == 2) {
				badgeIndex = 8;
			} else if (gameType == 3) {
				badgeIndex = 9;
			}

			clearMenu();

			bannerImage = GameView.loadImage(65568);
			int bits = 0x00130001;
			if (gameType == 2 && playerOneCar == -1) {
				bits = 0x00120001;
			} else if (gameType == 3) {
				bits = 0x00000011;
			}

			addMenuItem(0, new String[] { getLine(78, 0) }, bits);
			addMenuItem(0, new String[] { getLine(78, 1) }, bits);
			addMenuItem(0, new String[] { getLine(78, collectedMask < 1023 ? 3 : 2) }, bits);
			openMenu(3, startIndex, -10, -5);
			if (selectedIndex <= 0) {
				selectedIndex = 0;
			}

			setLabels(3, 2);
			if (currentMusic != 65549) {
				return;
			}
			break;
		case 19:
			startTextScroll(3);
			animTimer = 60;
			title = getLine(71, 0);
			score = 0;
			playerOneTime = 0;
			playerTwoTime = 0;

			for (int level = 0; level < 11; ++level) {
				score += levelScores[level];
			}

			bannerImage = GameView.loadImage(65570);
			advanceScroll();
			advanceScroll();
			clearMenu();
			int rowCount = 11;
			// Level 9 appears only when levelFlags[9] is set. In gameType 2 the score column is left
			// blank.
			if (!levelFlags[9]) {
				--rowCount;
			}

			for (int row = 0; row < rowCount; ++row) {
				String[] entry;
				if (gameType == 2) {
					entry = new String[] { getLine(81, row), "" };
				} else {
					entry = new String[] { getLine(81, row), formatNumber(levelScores[row]) };
				}

				addMenuItem(0, entry, 0, 0);
			}

			openMenu(5, 0, 458753, 17);
			selectedIndex = this.track;
			if (selectedIndex <= 0) {
				selectedIndex = 0;
			}

			setLabels(3, 2);
			advanceScroll();
			stopScroll();
			if (currentMusic != 65549) {
				return;
			}
			break;
		case 20:
			loadResources(false);
			clearMenu();
			if (gameType == 2) {
				title = getLine(57, 0);
				openMenu(10, startIndex, -5, -5);
				setLabels(0, 4);
				return;
			}

			String resultTitle = getLine(57, 0);
			if (gameType != 3) {
				resultTitle = new StringBuffer().append(resultTitle)
						.append(getLine(81, this.track).substring(getLine(81, this.track).indexOf(" ")))
						.toString();
			}

			title = resultTitle;
			openMenu(7, startIndex, -5, -5);
			setLabels(0, 20);
			return;
		case 21:
			badgeIndex = 18;
			clearMenu();
			title = getLine(73, 0);
			score = 0;

			for (int level = 0; level < 11; ++level) {
				score += levelScores[level];
			}

			extraCount = extra;
			extra = 255;

			// The player's row goes just before the first threshold that is at or below score, and
			// extra records that rank. If the first match is rank 2, the rows are 0, 1, player,
			// 2..8. With no match, extra is 9 and the row is added last.
			for (int rank = 0; rank < 9; ++rank) {
				if (rankThresholds[rank] <= score && extra == 255) {
					extra = rank;
					addMenuItem(0, new String[] { getLine(83, 0), new StringBuffer().append("").append(score).toString() }, 0, 0);
				}

				addMenuItem(0, new String[] { getLine(82, rank), new StringBuffer().append("").append(rankThresholds[rank]).toString() }, 0, 0);
			}

			if (extra == 255) {
				extra = 9;
				addMenuItem(0, new String[] { getLine(83, 0), new StringBuffer().append("").append(score).toString() }, 0, 0);
			}

			if (drawTimerMark == 7) {
				openMenu(8, startIndex, -10, -5);
				setLabels(3, 0);
			} else {
				openMenu(8, startIndex, -5, 1245185);
				setLabels(0, 4);
			}

			selectedIndex = extra;
			// Centres the player's row in the visible rows, clamped to the list: with visibleRows
			// 5, index 2 gives 0, and index 9 of 10 entries gives 7, clamped to 5.
			firstVisible = selectedIndex - (visibleRows >> 1);
			if (firstVisible < 0) {
				firstVisible = 0;
			} else if (firstVisible > entries.length - visibleRows) {
				firstVisible = entries.length - visibleRows;
			}
			break;
		case 22:
			background = null;
			badgeIndex = 14;
			gaugeImage = GameView.loadImage(131075);
			gaugeData = GameView.loadAsset(131076);
			arrowImage = GameView.loadImage(65569);
			animTimer = 0;
			clearMenu();
			title = getLine(99, 0);

			for (int car = 0; car < splitLines(74).length; ++car) {
				if (levelFlags[car]) {
					addMenuItem(0, new String[] { (car + 1) + ". " + getLine(74, car), getLine(77, car) }, 0, 0);
				} else {
					addMenuItem(0, new String[] { (car + 1) + ". " + getLine(74, car), getLine(108, car) }, 0, 0);
				}
			}

			openMenu(3, 0, -10, -5);
			setLabels(3, 0);
			if (currentMusic != 65549) {
				return;
			}
			break;
		case 27:
			openMenu(6, 0, -5, -5);
			setLabels(7, 6);
			return;
		case 28:
			animTimer = 0;
			clearMenu();
			title = getLine(57, 0);
			openMenu(12, 0, -5, 1245185);
			setLabels(0, 4);
			if (currentMusic != 65549) {
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Called when the in-race pause menu opens: the step time not yet spent is dropped, so the race
	 * does not catch up on it when it resumes.
	 */
	private void resetLevelCounters() {
		accumulator = 0;
	}

	private void pushScreen(boolean showTransition) {
		// history is a ring buffer of (screen, selection) pairs
		if (!showTransition) {
			history[historyIndex][0] = currentScene;
			history[historyIndex][1] = selectedIndex;
			++historyIndex;
			if (historyIndex >= history.length) {
				historyIndex -= history.length;
			}
		}

		setLabels(0, 0);
		startTransition();
	}

	private void popScreen() {
		// After pushes into slots 4 and 5 the index is 6; this moves it to 4 and reopens that
		// entry, which the next push then overwrites. From 1 it wraps to 15.
		historyIndex -= 2;
		if (historyIndex < 0) {
			historyIndex += history.length;
		}

		setScreen(history[historyIndex][0], history[historyIndex][1]);
	}

	/**
	 * Leaves the menu: mode 0 hands the frame back to the stage machine, unless a setScreen that
	 * follows opens the next menu.
	 */
	private void startTransition() {
		screenMode = 0;
	}

	/*
	 * Keeps the state of a game's menu and result screens: selection indexes, progress masks and
	 * per-item arrays, loaded images and glyph tables, and the geometry that the drawing code reads.
	 * Input reaches handleCommand through processInput; handleCommand splits a command into an action
	 * code and an argument, then shows messages, runs actions or changes screens. openMenu fills the
	 * shared layout fields (content box, list box, row height, column offsets, scrollbar, tickers) for
	 * one menuType and raises layoutDirty and redrawAll, and closeMenuLayout later clears them.
	 * Callers must set entries, title, noticeLines, footerText and cachedImage, and run
	 * loadMenuAssets so frameData and iconData exist, before openMenu measures anything.
	 */

    // The high 16 bits of a command carry its argument.
    private void handleCommand(int i) {
        // An arithmetic shift, so a negative command still gives a negative argument; for example
        // (19 << 16) | 1 gives argument 19 and action 1.
        int argument = i >> 16;
        // Negative commands keep all their bits, so codes such as -11 and -10 reach their own
        // cases instead of being masked into large positive values.
        if (i >= 0) {
            i &= 0xffff;
        }
        // The masked action code is stored, not the full value with its argument.
        this.clearSprites = i;
        switch (i) {
            case -11:
                this.menuItems = null;
                this.secondaryLabels = null;
                break;
            case -10:
                break;
            case 1:
                // Action 1 opens the screen named by the argument; from scene 18 toward scene 19
                // or 5, choice 2 needs all ten collected bits, otherwise a message is shown with
                // nextState 1 and the screen stays.
                if (currentScene == 18 && (argument == 19 || argument == 5)) {
                    if (this.selectedIndex == 2 && this.collectedMask < 1023) {
                        showMessage(getLine(80, 0), splitLines(79), 3, 0);
                        this.nextState = 1;
                        return;
                    }
                    this.selectedCar = this.selectedIndex;
                    this.bannerImage = null;
                } else if (currentScene == 19) {
                    this.bannerImage = null;
                    this.gaugeImage = null;
                    this.gaugeData = null;
                    pushScreen(false);
                    // Converts gameType back into a menu index, clamped at 0 so mode 0 and mode 1
                    // both select row 0.
                    this.selectedIndex = this.gameType > 0 ? this.gameType - 1 : 0;
                    setScreen(argument, this.selectedIndex);
                    return;
                }
                pushScreen(false);
                setScreen(argument, 0);
                return;
            case 2:
            case 3:
                {
                    // Indexed by selectedIndex for action 2, so that index must be 0 to 5 here or
                    // the lookup throws.
                    int[] textIds = {115, 116, 118, 119, 120, 121};
                    pushScreen(false);
                    // Reserves 60 pixels of header; openMenu keeps this value when no cachedImage
                    // is set.
                    this.animTimer = 60;
                    // Each step between startTextScroll and stopScroll is followed by
                    // advanceScroll, the same bracket that openMenu uses for result and preview
                    // menus.
                    startTextScroll(3);
                    advanceScroll();
                    if (i == 3) {
                        this.menuItems = new String[]{getLine(42, 0)};
                        this.repeatX = 17;
                        this.secondaryLabels = splitLines(114);
                        // Appends a space and string 9 to the first body line, so splitLines(114)
                        // must return at least one line.
                        if (DCRappel.ready) {
                            this.secondaryLabels[0] = new StringBuffer().append(this.secondaryLabels[0]).append(" ").append(getLine(9, 0)).toString();
                        }
                    } else {
                        this.menuItems = new String[]{getLine(55, this.selectedIndex)};
                        this.secondaryLabels = splitLines(textIds[this.selectedIndex]);
                    }
                    advanceScroll();
                    setScreen(4, 0);
                    advanceScroll();
                    stopScroll();
                    return;
                }
            case 4:
                // Actions 4, 5, 22 and 23 only show a message with options 7 and 6 and record
                // nextState, which tells the later confirmation which job to run.
                showMessage(getLine(45, 0), splitLines(48), 7, 6);
                this.nextState = 2;
                return;
            case 5:
                showMessage(getLine(44, 0), splitLines(48), 7, 6);
                this.nextState = 8;
                return;
            case 6:
                // A zero selected value counts as no and goes to stopTrack; any other value
                // confirms.
                this.soundActive = selectedMenuValue() != 0;
                if (!this.soundActive) {
                    stopTrack();
                    return;
                }
                // Scene 2 runs 65549 and then falls to the scene 3 test, which cannot also match,
                // so only one action runs.
                if (currentScene == 2) {
                    startTrack(65549, 0);
                }
                if (currentScene == 3) {
                    startTrack(65553, 1);
                    return;
                }
                return;
            case 9:
                // Event 15 is always scheduled with 0, and a second one with 20 is added only when
                // startState is zero.
                startTrack(65550, 0);
                pushScreen(true);
                setLabels(15, 0);
                if (this.startState == 0) {
                    setLabels(15, 20);
                    return;
                }
                return;
            case 13:
            case 14:
                pushScreen(true);
                return;
            case 17:
                // A locked item, whose difficulty bit is clear, shows a message unless
                // lowDetail is set; mode 2 swaps in string 109 for the label.
                if (!this.lowDetail && (this.difficulty & 1 << this.selectedIndex) == 0) {
                    String label = getLine(76, 1);
                    if (this.gameType == 2) {
                        label = getLine(109, 1);
                    }
                    showMessage(getLine(76, 0), new String[]{label}, 0, 22);
                    this.nextState = 1;
                    return;
                }
                this.bannerImage = null;
                if (currentScene == 19) {
                    // Only scene 19 copies the list position into track, which the results
                    // layout later uses as its index into the per-item arrays.
                    this.track = this.selectedIndex;
                }
                this.carImage = null;
                pushScreen(true);
                // Starts the countdown that keeps loadMenuAssets from loading cursorImage until it
                // falls below 15.
                stage = 40;
                return;
            case 18:
                // The chosen value is stored first, so the deferred currentMusic can read it when
                // startTrack runs with musicMode.
                this.volumeLevel = selectedMenuValue();
                startTrack(currentMusic, this.musicMode);
                return;
            case 19:
                // The argument is narrowed to a byte; GameView is told the language before the
                // language image is loaded again, and saveState then persists the choice.
                this.language = (byte) argument;
                GameView.setLanguage(this.language);
                this.background = null;
                this.background = GameView.loadImage(65563);
                saveState();
                // Scene 15 only hides the menu; any other scene also pops back to the previous
                // screen.
                if (currentScene == 15) {
                    pushScreen(true);
                    return;
                }
                pushScreen(false);
                popScreen();
                return;
            case 22:
                showMessage(getLine(43, 0), splitLines(48), 7, 6);
                this.nextState = 6;
                return;
            case 23:
                showMessage(getLine(93, 0), splitLines(33), 7, 6);
                this.nextState = 7;
                return;
            case 26:
                return;
            case 27:
                // With results still pending, screen 6 opens and nothing is reset; otherwise state
                // is reset and screen 19 opens.
                if (this.canBuy) {
                    setScreen(6, 0);
                    return;
                }
                pushScreen(false);
                loadResources(true);
                setScreen(19, 0);
                return;
            case 28:
                this.lowDetail = false;
                // Mode 2 is set before loadResources and setScreen(18), so both of them see the new
                // mode.
                this.gameType = 2;
                pushScreen(false);
                loadResources(true);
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
                this.blinkCounter = 0;
                setupCommands(true);
                gameOver = true;
                DCRappel.hostitem(4);
                return;
            case 61:
                this.blinkCounter = 0;
                setupCommands(true);
                gameOver = true;
                DCRappel.setNextState(4);
                return;
            case 62:
                this.blinkCounter = 0;
                setupCommands(true);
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
            this.gaugeImage = null;
            this.gaugeData = null;
            loadResources(true);
        }
        pushScreen(false);
        popScreen();
    }

    /**
     * Runs the command only when handleInput reports one in pageIndex, and always returns
     * false.
     */
    private boolean processInput() {
        if (handleInput()) {
            handleCommand(this.pageIndex);
        }
        return false;
    }

    /**
     * Each asset loads only while its field is null, so calling this every time a menu opens
     * reloads nothing; both button images load together, keyed on highlightImage.
     */
    private void loadMenuAssets() {
        if (this.frameData == null) {
            this.frameData = GameView.loadAsset(65567);
        }
        if (this.iconData == null) {
            this.iconData = GameView.loadAsset(65561);
        }
        if (this.cursorImage == null && stage < 15) {
            this.cursorImage = GameView.loadImage(65564);
        }
        if (this.highlightImage == null) {
            this.highlightImage = GameView.loadImage(65565);
            this.badgeImage = GameView.loadImage(65566);
        }
        if (this.footerImage == null) {
            this.footerImage = GameView.loadImage(65562);
        }
    }

    /**
     * Counterpart of loadMenuAssets: drops the menu sheets so the next loadMenuAssets loads them
     * again.
     */
    private void releaseMenuAssets() {
        this.frameData = null;
        this.iconData = null;
        this.cursorImage = null;
        this.highlightImage = null;
        this.badgeImage = null;
        this.footerImage = null;
    }

    /**
     * Clears the optional header, detail, hint and column data so the next openMenu does not
     * measure stale blocks; footerText and entries are left as they are.
     */
    private void clearMenuContent() {
        this.cachedImage = null;
        this.title = null;
        this.baseY = 0;
        this.noticeLines = null;
        this.noticeHeight = 0;
        this.listMode = false;
        this.columnWidths = null;
        this.columnX = null;
    }

    /**
     * Lays out top to bottom: header, then the detail text block, then the content box with footer
     * and hint space removed, then the menuType-specific list geometry, running y kept in contentTop.
     */
    private void openMenu(int menuType, int index, int entryKind, int entryFlag) {
        this.animating = false;
        this.menuType = menuType;
        this.selectedIndex = index;
        this.entryKind = entryKind;
        this.entryFlag = entryFlag;
        this.hasScrollbar = false;
        this.scrollBarY = 0;
        // Without a header image the previous animTimer stays, such as the 60 set by actions 2
        // and 3.
        if (this.cachedImage != null) {
            this.animTimer = this.cachedImage.getHeight();
        }
        int contentTop = this.animTimer;
        if (this.menuType == 9) {
            paintLayer(5);
            this.contentY = 0;
        } else {
            paintLayer(2);
        }
        if (this.title != null) {
            this.listTop = contentTop;
            // The detail block is its wrapped line count times fontHeight plus a 4 pixel gap; with
            // fontHeight 12 and 3 lines it is 40 pixels and content starts 40 below the header.
            int length = wrapDetailText().length;
            this.columnCount = length;
            this.baseY = this.fontHeight * length;
            contentTop += this.baseY;
            contentTop += 4;
            this.baseY += 4;
        }
        // Leaves a 3 pixel margin on each side, and content ends 4 pixels above the bottom edge.
        this.contentWidth = screenWidth - 6;
        this.contentX = 3;
        this.contentY = contentTop;
        this.contentHeight = screenHeight - 4 - this.contentY;
        if (this.footerText != null) {
            // A footer takes one text line plus 3 pixels from the bottom of the content box.
            this.contentHeight -= this.fontHeight + 3;
            stringWidth(this.footerText);
        }
        if (this.noticeLines != null) {
            // The hint box is inset 4 pixels inside the content box and is one line per hint plus
            // 4; listAreaHeight is the height left for the list below it.
            this.noticeHeight = this.noticeLines.length * this.fontHeight + 4;
            this.noticeWidth = this.contentWidth - 8;
            this.labelX = this.contentX + 4;
            this.labelY = this.contentY + 4;
        }
        int listAreaHeight = this.contentHeight - this.noticeHeight;
        int listTop = this.contentY;
        switch (this.menuType) {
            case 9:
                // Type 9 paints layer 5 again and then falls through into the type 1 layout, since
                // there is no break.
                paintLayer(5);
            case 1:
                {
                    if (playerCar != null && this.entryKind == 1) {
                        playerCar.selected = -1;
                    }
                    // The shift binds after the additions, so this takes away twice (frame glyph 0
                    // height + 10); a glyph 8 pixels high removes 36.
                    this.contentHeight = screenHeight - this.contentY - (glyphHeight(this.frameData, 0) + 6 + 4 << 1);
                    this.contentX = 0;
                    this.listOffset = this.fontHeight + 4;
                    this.bodyWidth = screenWidth - 8;
                    this.bodyX = this.contentX + 4;
                    this.columnOffsets[0] = this.bodyWidth - 16 - 4;
                    this.columnOffsets[1] = stringWidth(this.entries[this.selectedIndex][0]);
                    this.columnOffsets[3] = 0;
                    this.columnOffsets[2] = -1;
                    this.columnOffsets[4] = 25;
                    stepOscillator(this.columnOffsets, false);
                    // Rows are capped at the entry count, and the window then moves so the
                    // selection stays visible; with 4 rows, selectedIndex 6 and firstVisible 0,
                    // firstVisible becomes 3.
                    this.visibleRows = this.contentHeight / this.listOffset;
                    if (this.visibleRows >= this.entries.length) {
                        this.visibleRows = this.entries.length;
                    }
                    // Places the list below the top frame glyph and centres the rows in whatever
                    // content height is left over.
                    this.bodyY = this.contentY + (glyphHeight(this.frameData, 0) + 6) + 4 + (this.contentHeight - this.visibleRows * this.listOffset >> 1);
                    this.bodyHeight = this.listOffset;
                    if (this.firstVisible > this.selectedIndex) {
                        this.firstVisible = this.selectedIndex;
                    } else if (this.firstVisible < this.selectedIndex - this.visibleRows + 1) {
                        this.firstVisible = this.selectedIndex - this.visibleRows + 1;
                    }
                    break;
                }
            case 2:
                {
                    this.listOffset = this.fontHeight;
                    this.bodyWidth = this.contentWidth - 13;
                    this.bodyX = this.contentX + 4;
                    int i4 = 0;
                    for (int i5 = 0; i5 < this.entries.length; i5++) {
                        // Each entry's first string is wrapped into lines, and the list is then
                        // flattened to one row per line, each row sharing its parent's entryIndexes
                        // array; entries of 2 and 1 lines give 3 rows with values v0, v0, v1.
                        this.entries[i5] = wrapText(this.entries[i5][0], this.bodyWidth);
                        i4 += this.entries[i5].length;
                    }
                    int[][] values = new int[i4][];
                    String[][] lines = new String[i4][1];
                    int i5 = 0;
                    for (int i6 = 0; i6 < this.entries.length; i6++) {
                        for (int i7 = 0; i7 < this.entries[i6].length; i7++) {
                            values[i5] = this.entryIndexes[i6];
                            lines[i5++][0] = this.entries[i6][i7];
                        }
                    }
                    this.entryIndexes = values;
                    this.entries = lines;
                    // An 8 pixel inset is kept, and the scrollbar appears only when the wrapped
                    // rows do not all fit.
                    this.visibleRows = (listAreaHeight - 8) / this.listOffset;
                    if (this.visibleRows >= this.entries.length) {
                        this.visibleRows = this.entries.length;
                    } else {
                        this.hasScrollbar = true;
                    }
                    this.bodyHeight = this.visibleRows * this.listOffset;
                    // Centres the visible rows vertically in the space left under the hint box.
                    this.bodyY = listTop + (listAreaHeight - this.bodyHeight >> 1);
                    this.contentHeight = screenHeight - this.contentY;
                    if (this.hasScrollbar) {
                        this.hudX = this.contentX + this.contentWidth - 5;
                        this.scrollBarY = this.bodyY;
                        this.scrollBarHeight = this.bodyHeight;
                    }
                    break;
                }
            case 3:
                {
                    paintLayer(2);
                    if (this.gameType == 2) {
                        this.listTop = 0;
                        this.contentY = this.baseY;
                        this.contentHeight = screenHeight - this.contentY;
                    }
                    this.listOffset = this.fontHeight + 4;
                    this.columnWidths = new int[3];
                    // Two equal side columns of icon glyph 2 plus 8 pixels frame the middle one;
                    // on a 176 pixel screen with a 12 pixel glyph the widths are 20, 136 and 20
                    // and the offsets 0, 20 and 156.
                    this.columnWidths[0] = this.columnWidths[2] = glyphWidth(this.iconData, 2) + 8;
                    this.columnWidths[1] = screenWidth - (this.columnWidths[0] << 1);
                    this.columnOffsets[0] = this.columnWidths[1];
                    this.columnOffsets[1] = stringWidth(this.entries[this.selectedIndex][0]);
                    this.columnOffsets[3] = 0;
                    this.columnOffsets[2] = -1;
                    this.columnOffsets[4] = 25;
                    stepOscillator(this.columnOffsets, true);
                    this.columnX = new int[3];
                    this.columnX[0] = 0;
                    this.columnX[1] = this.columnWidths[0];
                    this.columnX[2] = this.columnWidths[0] + this.columnWidths[1];
                    // The single row sits on the bottom edge, except in scene 22, where it moves
                    // up to just under the detail block.
                    this.bodyY = screenHeight - this.listOffset;
                    if (currentScene == 22) {
                        this.listTop = 0;
                        this.contentY = this.baseY;
                        this.contentHeight = screenHeight - this.contentY;
                        this.bodyY = this.contentY;
                    }
                    this.frameCounter = 0;
                    this.slideSpeed = 0;
                    break;
                }
            case 5:
                {
                    if (playerCar != null) {
                        playerCar.selected = -1;
                    }
                    int scrollbarRoom = 0;
                    this.repeatX = 0;
                    this.listTop = 0;
                    this.contentY = this.listTop + this.baseY;
                    this.contentHeight = screenHeight - this.contentY;
                    this.hasScrollbar = true;
                    this.listOffset = this.fontHeight + 4;
                    glyphHeight(this.frameData, 1);
                    // Always three rows at most; with more entries scrollbarRoom reserves 5 pixels for
                    // the scrollbar.
                    this.visibleRows = 3;
                    if (this.visibleRows >= this.entries.length) {
                        this.visibleRows = this.entries.length;
                    } else {
                        scrollbarRoom = 5;
                    }
                    this.columnWidths = new int[5];
                    this.columnWidths[0] = glyphWidth(this.iconData, 3);
                    this.columnWidths[1] = maxLabelWidth(0);
                    this.columnWidths[2] = glyphWidth(this.iconData, 9);
                    this.columnWidths[3] = stringWidth("0000") + 2;
                    this.columnWidths[4] = glyphWidth(this.iconData, 8);
                    int columnGap;
                    // The spare width is split into six equal gaps around the five columns; widths
                    // of 150 plus 5 for the scrollbar on a 176 pixel screen give gaps of 3, and
                    // with no spare width the gap becomes 1 and column 1 shrinks to fit.
                    if ((columnGap = (screenWidth - (this.columnWidths[0] + this.columnWidths[1] + this.columnWidths[2] + this.columnWidths[3] + this.columnWidths[4] + (this.hasScrollbar ? 5 : 0))) / 6) <= 0) {
                        columnGap = 1;
                        this.columnWidths[1] = screenWidth - (this.columnWidths[0] + this.columnWidths[2] + this.columnWidths[3] + this.columnWidths[4] + (this.hasScrollbar ? 5 : 0) + 6);
                    }
                    this.columnOffsets[0] = this.columnWidths[1];
                    // The ticker measures the entry at track, the row selected once the list
                    // opens, as handleInput measures the selected row.
                    this.columnOffsets[1] = stringWidth(this.entries[this.track][0]) + 2;
                    this.columnOffsets[3] = 0;
                    this.columnOffsets[2] = -1;
                    this.columnOffsets[4] = 25;
                    this.titleRect[0] = screenWidth;
                    // Measures the score label, a space and the current points across the full
                    // screen width.
                    this.titleRect[1] = stringWidth(new StringBuffer().append(getLine(75, 0)).append(" ").append(this.score).toString());
                    this.titleRect[3] = 0;
                    this.titleRect[2] = -1;
                    this.titleRect[4] = 25;
                    stepOscillator(this.columnOffsets, false);
                    stepOscillator(this.titleRect, true);
                    this.columnX = new int[5];
                    // Each offset is the previous offset plus the previous width plus one gap, so
                    // the gap also comes before the first column.
                    this.columnX[0] = columnGap;
                    this.columnX[1] = this.columnX[0] + this.columnWidths[0] + columnGap;
                    this.columnX[2] = this.columnX[1] + this.columnWidths[1] + columnGap;
                    this.columnX[3] = this.columnX[2] + this.columnWidths[2] + columnGap;
                    this.columnX[4] = this.columnX[3] + this.columnWidths[3] + columnGap;
                    this.bodyWidth = this.contentWidth - columnGap - (this.hasScrollbar ? scrollbarRoom : 0);
                    this.bodyX = this.contentX + (this.contentWidth - (this.hasScrollbar ? scrollbarRoom : 0) - this.bodyWidth >> 1);
                    this.bodyHeight = this.listOffset;
                    // The rows are anchored to the bottom, above frame glyph 0 and a 12 pixel
                    // margin.
                    this.bodyY = screenHeight - this.visibleRows * this.listOffset - glyphHeight(this.frameData, 0) - 12;
                    this.hudX = this.bodyX + this.bodyWidth + 5 - 2;
                    this.scrollBarHeight = this.visibleRows * this.listOffset + 8;
                    // This works out to bodyY - 2 - g for frame glyph 4 height g, since both sides
                    // of the subtraction are even; g = 6 gives bodyY - 8.
                    this.scrollBarY = this.bodyY + (this.scrollBarHeight - (this.scrollBarHeight + 4 + (glyphHeight(this.frameData, 4) << 1)) >> 1);
                    this.camX = 0;
                    this.cellHeight = this.camX;
                    this.camY = this.baseY;
                    this.cellWidth = this.camY;
                    break;
                }
            case 6:
                this.bodyWidth = screenWidth - 8;
                this.bodyX = 4;
                break;
            case 7:
                {
                    // Loads the result assets with an advanceScroll after each load, then measures
                    // the medal row as three glyph widths.
                    startTextScroll(6);
                    this.gaugeImage = GameView.loadImage(131075);
                    advanceScroll();
                    this.arrowImage = GameView.loadImage(65569);
                    advanceScroll();
                    this.gaugeData = GameView.loadAsset(131076);
                    advanceScroll();
                    this.hudImage = GameView.loadImage(196608);
                    this.animData = GameView.loadAsset(131103);
                    this.listTop = 0;
                    this.contentY = this.baseY;
                    this.contentHeight = screenHeight - this.contentY;
                    this.gaugeMax = glyphWidth(this.gaugeData, 10) + glyphWidth(this.gaugeData, 1) + glyphWidth(this.gaugeData, 12);
                    this.markerSpacing = this.gaugeMax + glyphWidth(this.gaugeData, 12);
                    this.animFrame = -1;
                    this.allCollected = false;
                    // Integer steps of 20 percent of gaugeMaxTable[track], the same maximum the
                    // gauge uses, clamped to the last string of list 72; lastRaceTime 600 against
                    // 1000 gives 60000 / 1000 / 20 = 3, and lastRaceTime * 100 is plain int
                    // arithmetic.
                    this.labelIndex = this.lastRaceTime * 100 / gaugeMaxTable[this.track] / 20;
                    if (this.labelIndex >= splitLines(72).length) {
                        this.labelIndex = splitLines(72).length - 1;
                    }
                    this.subtitle = formatTime(this.raceTime, true);
                    this.bestValue = this.levelScores[this.track];
                    advanceScroll();
                    paintLayer(2);
                    this.labelPositions[0] = screenWidth - stringWidth(getLine(72, this.labelIndex));
                    String target = formatTime(targetTimes[this.track], false);
                    // The times are compared as formatted strings, lexicographically, not as
                    // numbers; when the item is completed or the time is at or under target, the
                    // rank label moves left to make room for glyph 20.
                    if (this.levelFlags[this.track] || this.subtitle.compareTo(target) <= 0) {
                        this.labelPositions[0] -= glyphWidth(this.gaugeData, 20) - 8;
                    }
                    // Halving the leftover width centres the label; labelPositions 3 to 5 then hold the
                    // right ends of the three labels.
                    this.labelPositions[0] >>= 1;
                    this.labelPositions[1] = screenWidth - stringWidth(this.subtitle) >> 1;
                    this.labelPositions[2] = screenWidth - (stringWidth(getLine(96, 0)) + 4 + glyphWidth(this.iconData, 6) - 3 + stringWidth(formatNumber(this.bestValue))) >> 1;
                    this.labelPositions[3] = this.labelPositions[0] - 8 + stringWidth(getLine(72, this.labelIndex));
                    this.labelPositions[4] = this.labelPositions[1] + stringWidth(this.subtitle);
                    this.labelPositions[5] = this.labelPositions[2] + 4 + stringWidth(getLine(96, 0));
                    // Earned stars start in state 0 and unearned ones in state -1; two stars give
                    // 0, 0, -1.
                    for (int i4 = 0; i4 < 3; i4++) {
                        if (this.levelStars[this.track] < i4 + 1) {
                            this.markerTimers[i4] = -1;
                        } else {
                            this.markerTimers[i4] = 0;
                        }
                    }
                    this.anchorY = screenWidth;
                    advanceScroll();
                    if (this.levelFlags[this.track]) {
                        // The bonus is added to lastRaceTime only for a completed item; item 7 also
                        // gets 50 per set bit among the low ten bits of collectedMask, so mask
                        // 0b101 adds 100.
                        this.animValue = levelBonuses[this.track];
                        if (this.track == 7) {
                            // 50 extra points for each collected bit
                            short mask = this.collectedMask;
                            for (int i4 = 0; i4 < 10; i4++) {
                                if ((mask & 1) == 1) {
                                    this.animValue += 50;
                                }
                                mask >>= 1;
                            }
                        }
                        this.lastRaceTime += this.animValue;
                    }
                    // The target is checked after the bonus is added, so a bonus can lift the
                    // score over it.
                    if (this.levelScores[this.track] > this.lastRaceTime) {
                        this.allCollected = true;
                    }
                    this.blinkA = true;
                    this.blinkB = true;
                    this.blinkC = true;
                    this.redrawDetail = true;
                    advanceScroll();
                    stopScroll();
                    break;
                }
            case 8:
                {
                    this.listTop = 0;
                    this.contentY = this.baseY;
                    this.contentHeight = screenHeight - this.contentY;
                    paintLayer(2);
                    // Rows are sized to icon glyph 19, and scrollbarRoom reserves 5 pixels for the
                    // scrollbar when not all entries fit.
                    this.listOffset = glyphHeight(this.iconData, 19) + 4;
                    this.visibleRows = this.contentHeight / this.listOffset;
                    int scrollbarRoom = 0;
                    if (this.visibleRows >= this.entries.length) {
                        this.visibleRows = this.entries.length;
                    } else {
                        scrollbarRoom = 5;
                        this.hasScrollbar = true;
                    }
                    this.columnWidths = new int[5];
                    this.columnWidths[0] = glyphWidth(this.iconData, 4) + 4;
                    this.columnWidths[1] = stringWidth("00");
                    this.columnWidths[2] = glyphWidth(this.iconData, 19) + 4;
                    this.columnWidths[3] = maxLabelWidth(0);
                    this.columnWidths[4] = stringWidth("0000 ") + 4;
                    int columnGap;
                    if ((columnGap = (screenWidth - (this.columnWidths[0] + this.columnWidths[1] + this.columnWidths[2] + this.columnWidths[3] + this.columnWidths[4] + (this.hasScrollbar ? 5 : 0))) / 6) <= 0) {
                        this.columnWidths[3] = screenWidth - (this.columnWidths[0] + this.columnWidths[1] + this.columnWidths[2] + this.columnWidths[4] + (this.hasScrollbar ? 5 : 0) + 6);
                    }
                    this.columnX = new int[5];
                    this.columnX[0] = 0;
                    this.columnX[1] = this.columnX[0] + this.columnWidths[0];
                    this.columnX[2] = this.columnX[1] + this.columnWidths[1];
                    this.columnX[3] = this.columnX[2] + this.columnWidths[2];
                    // The last column is pinned to the right edge, and column 3 is then stretched
                    // to fill the space up to it, less the scrollbar room.
                    this.columnX[4] = screenWidth - this.columnWidths[4];
                    this.columnWidths[3] = this.columnX[4] - scrollbarRoom - this.columnX[3];
                    this.columnOffsets[0] = this.columnWidths[3];
                    this.columnOffsets[1] = stringWidth(this.entries[this.extra][0]);
                    this.columnOffsets[3] = 0;
                    this.columnOffsets[2] = -1;
                    this.columnOffsets[4] = 25;
                    this.hudX = this.columnX[4] + this.columnWidths[4] + 4;
                    this.scrollBarHeight = screenHeight - this.baseY - glyphHeight(this.frameData, 5) * 2 - 4;
                    this.scrollBarY = this.contentY + 4;
                    // Centres the rows within the content height, measured from 0 rather than from
                    // contentY.
                    this.bodyY = this.contentHeight - this.listOffset * this.visibleRows >> 1;
                    break;
                }
            case 10:
                this.contentHeight = screenHeight - this.baseY;
                startTextScroll(2);
                this.bannerImage = GameView.loadImage(65568);
                this.arrowImage = GameView.loadImage(65569);
                advanceScroll();
                // The shift binds after the subtraction, so this centres a quarter of the preview
                // width in the left half; with screen 176 and preview 128, (88 - 32) >> 1 = 28 and
                // labelPositions[1] = 116.
                this.labelPositions[0] = (screenWidth >> 1) - (this.bannerImage.getWidth() >> 2) >> 1;
                this.labelPositions[1] = (screenWidth >> 1) + this.labelPositions[0];
                // The time column is centred the same way using the width of "00:00:00".
                this.labelPositions[2] = (screenWidth >> 1) - stringWidth("00:00:00") >> 1;
                this.labelPositions[3] = (screenWidth >> 1) + this.labelPositions[2];
                this.anchorY = 0;
                advanceScroll();
                stopScroll();
                break;
            case 12:
                this.listOffset = this.fontHeight + 4;
                this.listTop = 0;
                // The detail area is exactly one row high, and the list always starts from its
                // first entry.
                this.baseY = this.listOffset;
                this.contentY = this.baseY;
                this.contentHeight = screenHeight - this.contentY;
                this.firstVisible = 0;
                this.columnWidths = new int[4];
                this.columnWidths[0] = screenWidth - 8;
                this.columnWidths[1] = glyphWidth(this.iconData, 2) + 4;
                this.columnWidths[2] = glyphWidth(this.iconData, 8) + 4;
                this.columnWidths[3] = glyphWidth(this.iconData, 7) + 4;
                this.columnX = new int[5];
                this.columnX[0] = 4;
                // Starts as two padded rows, (listOffset + 4) * 2, and then adds twice each icon
                // height plus one more padded row.
                this.bodyHeight = this.listOffset + 4 << 1;
                // Centres rows of 6, 5, 5 and 5 icons; a 16 pixel column 1 on a 176 pixel screen
                // gives (176 - 96) >> 1 = 40.
                this.columnX[1] = screenWidth - this.columnWidths[1] * 6 >> 1;
                this.columnX[2] = screenWidth - this.columnWidths[1] * 5 >> 1;
                this.bodyHeight += glyphHeight(this.iconData, 2) << 1;
                this.columnX[3] = screenWidth - this.columnWidths[2] * 5 >> 1;
                this.bodyHeight += glyphHeight(this.iconData, 8) << 1;
                this.bodyHeight += this.listOffset + 4;
                this.columnX[4] = screenWidth - this.columnWidths[3] * 5 >> 1;
                this.bodyHeight += glyphHeight(this.iconData, 7) << 1;
                this.bodyY = (this.contentHeight - this.bodyHeight >> 1) + this.contentY;
                // When the block is taller than the content area, a scrollbar is shown and the
                // list is pinned 4 pixels below the content top instead of being centred.
                if (this.bodyHeight > this.contentHeight) {
                    this.hudX = screenWidth - 6 - 4;
                    this.scrollBarHeight = this.contentHeight - 8;
                    this.scrollBarY = this.contentY + 4;
                    this.hasScrollbar = true;
                    this.bodyY = this.contentY + 4;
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
        this.redrawAll = true;
    }

    private String[] wrapDetailText() {
        String[] lines = {""};
        // The width left after the indent and a 4 pixel margin is narrowed further by the detail
        // icon's frame glyph width less 4.
        int i = screenWidth - this.marginBottom - 4;
        // With repeatX 0 no wrapping is done and a single empty line is returned, so openMenu
        // reserves exactly one line.
        if (this.repeatX != 0) {
            int wrapWidth = i - (glyphWidth(this.frameData, this.repeatX) - 4);
            lines = wrapText(this.title, wrapWidth);
        }
        return lines;
    }

    /**
     * Undoes openMenu: it lowers the flags, frees the header and menu images, clears optional
     * content through clearMenuContent and sets menuType back to 0.
     */
    private void closeMenuLayout() {
        this.layoutDirty = false;
        this.cachedImage = null;
        this.animTimer = 0;
        releaseDialogImages();
        clearMenuContent();
        this.redrawAll = false;
        this.animating = false;
        this.menuType = 0;
    }

	/*
	 * Holds the state of a game's menu and results screens and turns each frame's key state into list
	 * movement, chosen results and screen changes. handleInput compares this frame's direction and
	 * action values (gameAction, keyCode, keyState) with the previous frame's (previousGameAction, previousKeyCode,
	 * previousKeyState), so a press counts only on its first frame. It then branches on menuType to move
	 * selectedIndex or firstVisible, run the scroller arrays, the map pan or the results animation, and
	 * returns true once pageIndex holds a result for the caller. drawList and drawSelection draw
	 * the highlighted row from the same selectedIndex, firstVisible, bodyY, listOffset and column
	 * arrays, so entries and entryIndexes must be filled for the current list before either runs.
	 */

  /**
   * Returns true only after pageIndex has been set to the chosen entry's result; any other
   * return leaves the caller on the same list.
   */
  private boolean handleInput() {
    int type = gameAction;
    int prevAction = previousGameAction;
    int keyDir = keyCode;
    int prevKeyDir = previousKeyCode;
    // For these keyRepeat values all direction input is dropped for this frame; only the local
    // copies are zeroed, so the fields keep their values.
    if (keyRepeat == 7 || keyRepeat == 9 || keyRepeat == 1 || keyRepeat == 3) {
      type = 0;
      keyDir = 0;
      prevAction = 0;
      prevKeyDir = 0;
    }
    // a held direction counts as a new press again after six frames
    if (type == 0)
      repeatX = 0;
    else if (type == prevAction) {
      repeatX++;
      // repeatX is pulled back to 6 after passing it, so once a key has been held for six frames
      // every further frame counts as a press. Frames 1 to 6 give repeatX 1 to 6; frame 7 makes it
      // 7, clears prevAction and returns it to 6, and the same repeats on frame 8.
      if (repeatX > 6) {
        prevAction = 0;
        repeatX--;
      }
    }
    if (keyDir == 0)
      repeatY = 0;
    else if (keyDir == prevKeyDir) {
      repeatY++;
      // Same repeat rule for the vertical axis, using repeatY and prevKeyDir.
      if (repeatY > 6) {
        prevKeyDir = 0;
        repeatY--;
      }
    }
    gameOver = false;
    if (exitRequested) {
      stopTrack();
      // Pending events are cleared before the exit event is posted, and the flag is reset so the
      // event is posted only once.
      startTrack(65549, -1);
      exitRequested = false;
    }
    switch (menuType) {
      case 0:
      case 13:
        screenMode = 0;
        break;
      case 1:
      case 9:
        redrawAll = false;
        // Up and down move selectedIndex with no wrap, keeping it between 0 and entries.length -
        // 1. On menu 15 the language is applied as soon as the cursor moves.
        if (type > 0 && prevAction == 0 && selectedIndex < entries.length - 1) {
          selectedIndex++;
          redrawAll = true;
          if (currentScene == 15) {
            GameView.setLanguage(selectedIndex);
          }
        } else if (type < 0 && prevAction == 0 && selectedIndex > 0) {
          selectedIndex--;
          redrawAll = true;
          if (currentScene == 15)
            GameView.setLanguage(selectedIndex);
        }
        // Restarts the title scroller for the new row: its width slot gets the new text's width
        // and its offset slot returns to 0.
        if (redrawAll) {
          columnOffsets[1] = stringWidth(entries[selectedIndex][0]);
          columnOffsets[3] = 0;
          columnOffsets[2] = -1;
          columnOffsets[4] = 25;
        }
        // OR-ing keeps a redraw already requested by a move, and scroller motion alone also
        // requests one.
        redrawAll |= stepOscillator(columnOffsets, false);

        // Keeps the selected row inside a window of visibleRows rows. With visibleRows 5,
        // selectedIndex 7 and firstVisible 2, the test 2 < 3 moves firstVisible to 3, showing rows 3 to 7.
        if (firstVisible > selectedIndex)
          firstVisible = selectedIndex;
        else if (firstVisible < (selectedIndex - visibleRows) + 1)
          firstVisible = (selectedIndex - visibleRows) + 1;
        // Left and right cycle the row's option value and wrap it. With 3 options, 2 + 1 gives 3,
        // which becomes 0; 0 - 1 gives -1, which becomes 2. Rows with a single option ignore the
        // keys.
        if (keyDir != 0 && prevKeyDir == 0 && entries[selectedIndex].length > 1) {
          entryIndexes[selectedIndex][2] += keyDir;
          if (entryIndexes[selectedIndex][2] < 0)
            entryIndexes[selectedIndex][2] = entries[selectedIndex].length - 1;
          else if (entryIndexes[selectedIndex][2] == entries[selectedIndex].length)
            entryIndexes[selectedIndex][2] = 0;
          pageIndex = entryIndexes[selectedIndex][1];
          redrawAll = true;
          return true;
        }
        // The action key always steps the option forward by one with the same wrap. On menu 15 the
        // row index is also stored in language before resources are reloaded.
        if (keyState > 0 && previousKeyState == 0) {
          entryIndexes[selectedIndex][2]++;
          if (entryIndexes[selectedIndex][2] < 0)
            entryIndexes[selectedIndex][2] = entries[selectedIndex].length - 1;
          else if (entryIndexes[selectedIndex][2] == entries[selectedIndex].length)
            entryIndexes[selectedIndex][2] = 0;
          pageIndex = entryIndexes[selectedIndex][1];
          redrawAll = true;

          if (currentScene == 15)
            language = (byte)selectedIndex;
          DCRappel.loadResources();
          return true;
        }
        // A negative action press reports entryKind, which serves as the back result for every
        // list type here.
        if (keyState < 0 && previousKeyState == 0)
        {
          pageIndex = entryKind;
          return true;
        }
        // Bits 8 to 15 of the row's first entryIndexes word choose the second soft label; 0 falls back
        // to 2.
        int alignment = ((entryIndexes[selectedIndex][0] >> 8) & 0xFF);
        setLabels(leftSoftKey, alignment > 0 ? alignment : 2);
        stepAnimation();
        break;
      case 2:
        if (keyState > 0 && previousKeyState == 0) {
          pageIndex = entryFlag;
          return true;
        }
        if (keyState < 0 && previousKeyState == 0) {
          pageIndex = entryKind;
          return true;
        }
        // A list that only scrolls: firstVisible stays between 0 and entries.length - visibleRows, and
        // selectedIndex is left unchanged.
        if (type < 0 && prevAction == 0 && firstVisible > 0) {
          firstVisible--;
          redrawAll = true;
        }
        if (type > 0 && prevAction == 0 && (firstVisible < entries.length - visibleRows)) {

          firstVisible++;
          redrawAll = true;
        }
        break;
      case 3:
        redrawAll = false;

        // The selection can change only while no slide (slideSpeed) or pending pulse is running. Menu
        // 22 wraps at both ends, while other menus stop at the first and last entries.
        if (slideSpeed == 0 && pulseState == 0) {
          if (currentScene == 22) {
            if (keyDir > 0 && prevKeyDir == 0) {
              selectedIndex++;
              if (selectedIndex == entries.length)
                selectedIndex = 0;
              redrawAll = true;
            } else if (keyDir < 0 && prevKeyDir == 0) {
              selectedIndex--;
              if (selectedIndex < 0)
                selectedIndex = entries.length - 1;

              redrawAll = true;
            }

          } else if (keyDir > 0 && prevKeyDir == 0 && selectedIndex < entries.length - 1) {
            selectedIndex++;
            redrawAll = true;
          } else if (keyDir < 0 && prevKeyDir == 0 && selectedIndex > 0) {
            selectedIndex--;
            redrawAll = true;
          }
          if (redrawAll) {
            paintLayer(2);
            columnOffsets[1] = stringWidth(entries[selectedIndex][0]);
            columnOffsets[3] = 0;
            columnOffsets[2] = -1;
            columnOffsets[4] = 25;
            // The new text starts beside the column and slides towards offset 0. For example, with
            // keyDir = 1, column x 20 and width 100, frameCounter is 120 and slideSpeed is -15, so it
            // arrives after 8 frames.
            int stringWidth = stringWidth(wrapText(entries[selectedIndex][0], columnWidths[1])[0]);
            if (keyDir > 0)
              frameCounter = columnX[1] + columnWidths[1];
            else
              frameCounter = columnX[1] - stringWidth;
            slideSpeed = -keyDir * 15;
          }
        } else {
          frameCounter += slideSpeed;
          // The slide snaps to exactly 0 and stops as soon as a step reaches or passes it.
          if ((slideSpeed < 0 && frameCounter <= 0) || (slideSpeed > 0 && frameCounter >= 0)) {
            frameCounter = 0;
            slideSpeed = 0;
          }
          redrawAll = true;
        }
        if (keyState > 0 && previousKeyState == 0 && currentScene == 18)
        {
          // Row 2 stays locked until all ten low bits of collectedMask are set (1023). Until then
          // the press shows a message and is not reported.
          if(currentScene == 18 && selectedIndex == 2 && collectedMask < 1023) {
            showMessage(getLine(80, 0), splitLines(79), 3, 0);
            nextState = 1;
            return false;
          }
          pageIndex = entryIndexes[selectedIndex][1];
          // Mode 2 picks two entries. The first press, while playerOneCar is -1, stores playerOneCar; the second
          // stores playerTwoCar. Each returns false and leaves the countdown below to report the result
          // later.
          if(gameType == 2)
          {
            if(playerOneCar == -1)
            {
              playerOneCar = selectedIndex;
              pulseState = 2;
            }
            else
            {
              playerTwoCar = selectedIndex;
              pulseState = 6;
            }
            return false;
          }
          // An option whose bit is clear in completedMask reports a fixed result in place of its
          // own, except in mode 3.
          if ((completedMask & (1 << selectedIndex)) == 0
                  && gameType != 3)
            pageIndex = 327681;
          return true;
        }
        // pulseState drops by one per frame, and the frame it reaches 0 returns true with the
        // stored pageIndex. A value of 2 reports two frames later.
        if(pulseState > 0) {
          pulseState--;
          if(pulseState <= 0) {
            return true;
          }
        }
        if (keyState < 0 && previousKeyState == 0) {
          // On menu 18, back changes the screen directly instead of reporting a result.
          if (currentScene == 18) {
            setScreen(7, 0);
            return false;
          }
          pageIndex = entryKind;
          return true;
        }

        redrawAll = true;
        stepOscillator(columnOffsets, true);
        break;
      case 5:
        if (keyState > 0 && previousKeyState == 0) {
          pageIndex = entryFlag;
          return true;
        }
        if (keyState < 0 && previousKeyState == 0) {
          pageIndex = entryKind;
          return true;
        }
        redrawAll = false;
        // In listMode the arrows scroll the visible window only; otherwise they move the
        // selection itself.
        if (listMode) {
          if (type < 0 && prevAction == 0 && firstVisible > 0) {
            firstVisible--;
            redrawAll = true;
          } else if (type > 0 && prevAction == 0 && firstVisible < entries.length - visibleRows) {
            firstVisible++;
            redrawAll = true;
          }
        } else {
          if (type > 0 && prevAction == 0 && selectedIndex < entries.length - 1) {
            selectedIndex++;
            redrawAll = true;
          } else if (type < 0 && prevAction == 0 && selectedIndex > 0) {
            selectedIndex--;
            redrawAll = true;
          }
        }

        if (redrawAll) {
          paintLayer(2);
          columnOffsets[1] = stringWidth(entries[selectedIndex][0]) + 2;
          columnOffsets[3] = 0;
          columnOffsets[2] = -1;
          columnOffsets[4] = 25;
        }
        animating |= stepOscillator(columnOffsets, false);
        animating |= stepOscillator(titleRect, true);

        redrawAll = true;

        // The entry's point is scaled from a 335-wide space to the map width and centred on the
        // screen, then clamped so the map always covers the screen. Map 670 wide, screen 240,
        // point x 100: -(100*670/335) + 120 = -80, which lies inside the range -430 to 0.
        cellHeight = -(arcTable[(selectedIndex << 1)] * bannerImage.getWidth() / 335) + (screenWidth >> 1);
        if(cellHeight > 0)
          cellHeight = 0;
        else if(cellHeight < -bannerImage.getWidth() + screenWidth)
          cellHeight = -bannerImage.getWidth() + screenWidth;

        // the map view eases towards its target, at least one pixel per frame
        if(camX != cellHeight)
        {
          int step;
          // The step is a sixteenth of the gap, so a gap of 40 moves 2 pixels. A right shift
          // rounds down, so negative gaps of -1 to -15 already step by -1, while positive gaps
          // below 16 give 0 and fall through to the single-pixel move.
          if((step = (cellHeight - camX) >> 4) == 0)
          {
            if (camX < cellHeight)
              camX++;
            else if (camX > cellHeight)
              camX--;
          }

          camX += step;
        }

        cellWidth = arcTable[(selectedIndex << 1) + 1] * bannerImage.getHeight() / 150 + contentX;
        if(cellWidth < bodyY)
          cellWidth = contentX;
        else
          cellWidth = bodyY - cellWidth;

        // The vertical view eases towards its target by the same rule as the horizontal one.
        if(camY != cellWidth)
        {
          int step;
          if((step = (cellWidth - camY) >> 4) == 0)
          {
            if (camY < cellWidth)
              camY++;
            else if (camY > cellWidth)
              camY--;
          }
          camY += step;
        }
        stepAnimation();
        break;
      case 6:
        // Any new action press picks the audio mode by its sign, sets the volume from volumeLevel and
        // moves on to state 1.
        if (keyState != 0 && previousKeyState == 0) {
          soundActive = keyState > 0;
          GameView.setVolume(scale(volumeLevel + 1, 3, 5));

          pushScreen(false);
          backColor = 0x4a0021;
          DCRappel.setNextState(1);
        }
        break;
      case 7:

        if(!"MIDP2TouchScreenCanvas_KE850".startsWith("MIDP1"))
          setLabels(0, 20);

        redrawAll = true;

        // Slides the panel up 10 pixels per frame until it reaches 0.
        anchorY -= 10;
        if(anchorY < 0)
          anchorY = 0;

          // The results run in phases counted by animFrame: a blink up to 30, a count-up of
          // animValue towards lastRaceTime, a second blink up to 60, an optional message, and then a wait for
          // the key that moves on. A new action press skips the rest of the current phase.
          animFrame++;
          if(animFrame < 31) {
            blinkC = ((animFrame % 8) >> 2) == 1;
            // An already purchased track ends the first phase at once; the check below then fixes
            // animFrame at 30 and finishes the animation.
            if(levelFlags[track])
            {
              animFrame = 31;

              blinkB = true;
              blinkC = true;
            }
            if(animFrame < 30 && !(keyState != 0 && previousKeyState == 0)) break;
            animFrame = 30;

            blinkB = true;
            blinkC = true;
            checkUnlocks();
            break;
          }

          if(animValue < lastRaceTime)
          {
            // The count rises 17 per frame and is clamped at lastRaceTime, so lastRaceTime 100 shows 17, 34, 51, 68,
            // 85 and then 100. Reaching lastRaceTime puts animFrame back to 31 so the next phase counts
            // from there.
            animValue += 17;

            if(animValue >= lastRaceTime) {
              animValue = lastRaceTime;
              animFrame = 31;
            }
            if(animValue > bestValue)
              bestValue = animValue;

            if(!(keyState != 0 && previousKeyState == 0)) break;
            animValue = lastRaceTime;

            if(bestValue < lastRaceTime)
              bestValue = lastRaceTime;
            animFrame = 31;
            blinkB = true;
            blinkC = true;
            break;
          }

          if(animFrame < 61)
          {
            blinkA = ((animFrame % 8) >> 2) == 1;
            if(bestValue >= lastRaceTime) {
              blinkB = ((animFrame % 8) >> 2) == 1;
            }
            // At frame 60, or on a press, the final count is shown. Unless practiceMode or already
            // selected, lastRaceTime / 10 is submitted, so a count of 250 submits 25.
            if(animFrame == 60 || (keyState != 0 && previousKeyState == 0))
            {
              animValue = lastRaceTime;
              animFrame = 60;
              checkUnlocks();
              blinkA = true;
              blinkB = true;
              if(!practiceMode) {
                if (!callback.wasSelected) {
                  scoreBuffer[0] = (lastRaceTime) / 10;
                  DCRappel.menuScreen.submitScore(-1, scoreBuffer, null);
                }
              }
            }
            break;
          }

          if(allCollected)
          {
            showMessageWithImage(getLine(62, 0), splitLines(91), footerImage, iconData, 21, false);
            nextState = 1;
            allCollected = false;
            break;
          }

          if(extraMode)
            setLabels(19, 4);
          else
            setLabels(12, 4);

        // Advancing sets canBuy before the track is wrapped, so reaching 10 marks the bonus
        // even if track 10 is then refused. Track 10 is reachable only when upgrade 9 was bought,
        // and 11 or more wraps to 0. The new track's bit is saved before screens change.
        if (keyState != 0 && previousKeyState == 0) {
          animValue = 0;
          int previousStage = track;
          track++;

          if (track == 10 && (unlockMask & (1 << selectedCar)) == 0)
            canBuy = true;

          if (track >= 11) track = 0;
          else if (track == 10 && !levelFlags[track - 1])
            track = 0;

          difficulty |= (1 << track);
          saveState();
          stopTrack();
          startTrack(65549, 0);
          releaseDialogImages();
          pushScreen(false);
          loadResources(true);
          if (keyState > 0) {
            if(canBuy)
            {
              setScreen(6, 0);
              break;
            }
            // Counts the bought upgrades among the first ten and the embers at 3. When a full set
            // is reached that has not been shown yet, its flag is set and screen 28 shows it once;
            // after that, play goes on to screen 19.
            int counter = 0;
            for (int i = 0; i < 10; i++) {
              if (levelFlags[i])
                counter++;
            }
            int threeStarTracks = 0;
            for (int i = 0; i < 11; i++) {
              if (levelStars[i] == 3)
                threeStarTracks++;
            }
            if (!((collectedMask == 1023 && !bonusOneDone) ||
                    (threeStarTracks == 11 && !bonusTwoDone) ||
                    (counter == 10 && !bonusThreeDone) ) ) {
              setScreen(19, 0);
              break;
            }
            bonusTwoDone = threeStarTracks == 11;
            bonusThreeDone = counter == 10;
            bonusOneDone = collectedMask == 1023;
            setScreen(28, 0);
            break;
          }
          // With extraMode set, a back press restores the previous track but keeps the unlock bit
          // already saved for the next one.
          if (extraMode) {
            track = previousStage;
            stage = 40;
            break;
          }
          setScreen(21, 0);
        }
        break;
      case 8:
        if (keyState > 0 && previousKeyState == 0) {
          // While a bonus is pending, a fixed result replaces this list's own one.
          if(canBuy)
            pageIndex = 393217;
          else
            pageIndex = entryFlag;
          return true;
        }
        redrawAll |= stepOscillator(columnOffsets, false);
        if (keyState < 0 && previousKeyState == 0) {
          pageIndex = entryKind;
          return true;
        }
        if (type < 0 && prevAction == 0 && firstVisible > 0) {
          firstVisible--;
          redrawAll = true;
        } else if (type > 0 && prevAction == 0 && firstVisible < entries.length - visibleRows) {
          firstVisible++;
          redrawAll = true;
        }
        break;
      case 10:
        redrawAll = true;

        // The panel grows 7 pixels per frame and stops at half the background height. Only a
        // positive action press leaves this screen.
        anchorY += 7;
        if(anchorY > (contentHeight >> 1))
        {
          anchorY = (contentHeight >> 1);
        }

        if (keyState != 0 && previousKeyState == 0) {
          if (keyState > 0) {
            stopTrack();
            startTrack(65549, 0);
            releaseDialogImages();

            pushScreen(false);
            loadResources(true);
            setScreen(19, 0);
          }
        }
        break;
      case 12:
        // firstVisible acts as a vertical offset of zero or less here. Down lowers it while the page
        // bottom is still below the screen, and up raises it until it is back at 0.
        if (type > 0 && prevAction == 0 && !(bodyY + bodyHeight + firstVisible <= screenHeight)) {
          firstVisible--;
          redrawAll = true;
        }
        if (type < 0 && prevAction == 0 && !(firstVisible >= 0)) {
          firstVisible++;
          redrawAll = true;
        }
        if (keyState > 0 && previousKeyState == 0) {
          pageIndex = 1245185;
          redrawAll = true;
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Draws the arrows above and below the row at y i with height j, each only when there is an
   * entry before or after it. List 9 draws them on white, list 5 draws no background, and the
   * others use a gradient from k and l. The clip is reset at the start and end so later drawing is
   * not cut.
   */
  private void drawList(Image img, int i, int j, int k, int l, boolean flag) {
    if (entries == null) {
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (selectedIndex > 0) {
      setClipBounds(bodyX, i, bodyWidth, j);
      if (menuType == 9)
        fillRectColor(0xff_ff_ff, clipX, clipY - iconOffsetA - glyphHeight(frameData, 1), glyphWidth(frameData, 1) + 5, glyphHeight(frameData, 1));
      else if(menuType != 5) drawRoundedRect(clipX, i - iconOffsetA - glyphHeight(frameData, 1),
              glyphWidth(frameData, 1), glyphHeight(frameData, 1), k, l, 37049, 21664);
      drawGlyphSprite(img, 0, -iconOffsetB - glyphHeight(frameData, 1), 1, 0, frameData);
      if (flag)
        addTouchZone(clipX, i - iconOffsetA - glyphHeight(frameData, 1), glyphWidth(frameData, 1),
                clipHeight, 0, 0);
    }
    if (selectedIndex < entries.length - 1) {
      setClipBounds(bodyX, i + j, bodyWidth, j);
      if (menuType == 9)
        fillRectColor(0xff_ff_ff, clipX, clipY, glyphWidth(frameData, 0), glyphHeight(frameData, 0) + 6);
      else if(menuType != 5) drawRoundedRect(clipX, clipY, glyphWidth(frameData,
              0), glyphHeight(frameData, 0) + 6, k, l, 37049, 21664);
      drawGlyphSprite(img, 0, iconOffsetB, 0, 0, frameData);
      if (flag) {
        addTouchZone(clipX, clipY, glyphWidth(frameData, 0), clipHeight, 1, 0);
      }
    }
    // The top byte of the row's first entryIndexes word picks an icon frame. Because >> keeps the sign,
    // a word with its top bit set gives a negative index and no icon is drawn.
    int iconIndex = (entryIndexes[selectedIndex][0]) >> 24;
    if (iconIndex > 0) {
      setClipBounds(bodyX, i, bodyWidth, j);
      drawGlyphSprite(highlightImage, 0, 0, iconIndex, 8, frameData);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawSelection() {
    // y of the selected row within the window: with bodyY 40, listOffset 20, selectedIndex 5 and
    // firstVisible 3, it is 80.
    int rowY = bodyY + listOffset * (selectedIndex - firstVisible);
    drawRoundedRect(columnX[1], bodyY + (selectedIndex - firstVisible) * listOffset, columnWidths[1], bodyHeight, bodyY + (selectedIndex - firstVisible) * listOffset, bodyHeight, 0xffbe07, 0xfff600);
    drawList(cursorImage, bodyY + (selectedIndex - firstVisible) * listOffset, listOffset, contentY, screenHeight - contentY, true);

    paintLayer(2);
    setClipBounds(columnX[1], rowY, columnWidths[1], listOffset);
    // The title is drawn shifted by the title scroller's offset slot, inside the clip of column 1.
    drawString(entries[selectedIndex][0], columnOffsets[3], 0, maxWidth, 28680);
    addTouchZone(clipX, clipY, clipWidth, clipHeight, 4, 0);

    // A track whose bit is clear shows a lock icon in column 0 instead of its value in column 3.
    if ((difficulty & (1 << selectedIndex)) == 0) {
      setClipBounds(columnX[0], rowY, columnWidths[0], listOffset);
      drawGlyphSprite(footerImage, 0, 0, 3, 8, iconData);
    } else {
      setClipBounds(columnX[3], rowY, columnWidths[3], listOffset);
      drawString(entries[selectedIndex][1], -1, 0, maxWidth, 9);
    }
    // In mode 2 the footer is not drawn.
    if(gameType == 2) return;
    paintLayer(2);

    // The footer background is painted only once, until headerDrawn is set again; the divider line
    // and the score text are redrawn every time.
    if(headerDrawn)
    {
      headerDrawn = false;
      drawRoundedRect(0, screenHeight - listOffset + 3, screenWidth, listOffset, contentY, contentHeight, 37049, 21664);
    }
    fillRectColor(0x4a595c, 0, screenHeight - listOffset + 4, screenWidth, 1);
    setClipBounds(0, screenHeight - listOffset + 3, screenWidth, listOffset);
    // The score label scrolls by the footer scroller's offset slot inside the footer clip.
    drawString(getLine(75, 0) + " " + score, titleRect[3], 0, maxWidth, 4104);
  }

	/*
	 * Paints one frame of a menu-style screen from a large set of public fields that other code fills
	 * in beforehand. When redrawAll is false it only repaints what one-shot flags ask for, which is
	 * the selection row or the selection animation. Otherwise it repaints everything in layers: a
	 * vertical gradient, a centred background, a backdrop chosen by menuType, the title bar, a body
	 * chosen by menuType, and then the notice box on top. Many steps call setClipBounds and then read
	 * clipX, clipY, clipWidth and clipHeight back to place the next element, so the order of those
	 * calls matters.
	 */

    /**
     * Incremental path first, full repaint in the else branch; both call only drawing helpers,
     * apart from menuType 5, which may adjust firstVisible, and menuTypes 7 and 6, which change
     * markerTimers and bodyWidth.
     */
    private void drawMenuFrame() {
        frameCount++;
        if (!redrawAll) {
            if (pendingTransition) {
                pendingTransition = false;
                // Redraws only the strip of the selected row, at y = bodyY + (selectedIndex -
                // firstVisible) * listOffset, and falls back to highlightImage when cursorImage is
                // null.
                drawList(cursorImage == null ? highlightImage : cursorImage, bodyY + (selectedIndex - firstVisible) * listOffset, listOffset, contentY, screenHeight - contentY, false);
            }
            if (animating) {
                drawSelection();
                animating = false;
            }
        } else {
            redrawAll = false;
            // Vertical gradient background
            if (currentScene != 3 && stage != 42) {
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
            if (drawTimerMark != 5 && drawTimerMark != 6 && background != null && raceResult != 3) {
                // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2; a
                // 200-pixel image on a 240-pixel screen lands at x = 20.
                drawAt(background, screenWidth - background.getWidth() >> 1, screenHeight - background.getHeight() >> 1);
            }
            clearTouchZones();
            switch (menuType) {
                case 1:
                case 13: {
                    if (menuType == 13) {
                        if (background != null) {
                            drawAt(background, screenWidth - background.getWidth() >> 1, screenHeight - background.getHeight() >> 1);
                        }
                        // Places glyph 0 at the bottom-left, raised by a sine offset that cycles
                        // through 18 steps of introTicks, so the sprite bobs.
                        setClipBounds(4, screenHeight - glyphHeight(frameData, 0) - sineTable[introTicks % 18], glyphWidth(frameData, 0), glyphHeight(frameData, 0));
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
                        drawScrollBar(selectedIndex, entries.length - 1, hudX, scrollBarY, scrollBarHeight, entries.length);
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
                // Title band from listTop with height baseY; text is clipped to start at marginBottom.
                drawBar(listTop, baseY, 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
                paintLayer(2);
                setClipBounds(marginBottom, listTop, screenWidth, baseY);
                int wh = 0;
                if (badgeIndex != 0) {
                    String[] lines;
                    // A single wrapped line puts the badge left of the centred title at y 0; more
                    // lines move it down so it is centred on the text block.
                    if ((lines = wrapDetailText()).length == 1) {
                        drawGlyphSprite(highlightImage, -2 - (stringWidth(lines[0]) >> 1) + 0, 0, badgeIndex, 10, frameData);
                    } else {
                        drawGlyphSprite(highlightImage, -2 - (stringWidth(lines[0]) >> 1) + 0, clipHeight - fontHeight * lines.length + 4 >> 1, badgeIndex, 0x1002, frameData);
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
                            drawBar(bodyY + (selectedIndex - firstVisible) * listOffset, bodyHeight, 0xFFBE07, 0xFFBE07, 0xFFBE07, 0xFFBE07);
                            drawList(cursorImage, bodyY + (selectedIndex - firstVisible) * listOffset, listOffset, contentY, screenHeight - contentY, true);
                            break;

                        case 1:
                            drawBar(bodyY + (selectedIndex - firstVisible) * listOffset, bodyHeight, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                            drawList(highlightImage, bodyY + (selectedIndex - firstVisible) * listOffset, listOffset, contentY, screenHeight - contentY, true);
                            break;
                    }
                    for (int idx = 0; idx < visibleRows; ++idx) {
                        // Skips rows above the list start or past its end, so visibleRows may be
                        // larger than the number of entries left.
                        if (firstVisible + idx >= 0 && firstVisible + idx < entries.length) {
                            int y = idx * listOffset;
                            char ft = 0x7008;
                            switch (menuType) {
                                case 9:
                                    paintLayer(5);
                                    ft = 0x700A;
                                    setClipBounds(0, bodyY + y, screenWidth, bodyHeight);
                                    break;

                                case 1:
                                    paintLayer(2);
                                    setClipBounds((bodyX + 16) + 4, bodyY + y, bodyWidth, bodyHeight);
                                    break;
                            }
                            // The selected row is indented by columnOffsets[3] and gets highlight
                            // style 4; other rows pass 0 above the selection and 1 below it.
                            if (firstVisible + idx == selectedIndex) {
                                drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], columnOffsets[3] + 1, 0, maxWidth, ft);
                                addTouchZone(clipX, clipY, clipWidth, clipHeight, 4, 0);
                            } else {
                                drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], 1, 0, maxWidth, ft);
                                addTouchZone(clipX, clipY, clipWidth, clipHeight, (((firstVisible + idx) < selectedIndex) ? 0 : 1), 0);
                            }
                        }
                    }
                    if (hasScrollbar) {
                        drawScrollBar(selectedIndex, entries.length - 1, hudX, scrollBarY, scrollBarHeight, entries.length);
                    }
                    break;
                }
                case 2:
                    drawBar(contentY, contentHeight, 0x0090B9, 0x4F486D, 0x4F486D, 0x0054A0);
                    setClipBounds(bodyX, bodyY, bodyWidth, bodyHeight);
                    paintLayer(4);
                    // Unlike menuType 1, there is no bounds check here, so firstVisible +
                    // visibleRows must not exceed entries.length.
                    for (int idx = 0; idx < visibleRows; ++idx) {
                        switch (currentScene) {
                            case 20:
                                switch (gameType) {
                                    case 2:
                                        drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], 0, idx * listOffset, maxWidth, 2);
                                        break;

                                    default:
                                        // At list position 1 this draws icon 6 and then the text
                                        // of the next entry, so that position shows entry 2, and
                                        // an entry beyond it must exist.
                                        if ((firstVisible + idx) == 1) {
                                            drawGlyphSprite(footerImage, -(glyphWidth(iconData, 6) >> 1), idx * listOffset, 6, 2, iconData);
                                            drawString(entries[firstVisible + idx + 1][entryIndexes[firstVisible + idx + 1][2]], glyphWidth(iconData, 6) >> 1, idx * listOffset, maxWidth, 0x1002);
                                        } else {
                                            drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], 0, idx * listOffset, maxWidth, 0x1002);
                                        }
                                        break;
                                }
                                break;
                            default:
                                // "_" marks an entry that is not shown
                                if (!entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]].equals("_")) {
                                    // A single visible row adds flag 2 to 0x1000 and multi-row
                                    // lists use 0x1000 alone.
                                    drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], 1, idx * listOffset, maxWidth, (visibleRows == 1 ? 2 : 0) | 0x1000);
                                }
                                break;
                        }
                    }
                    if (hasScrollbar) {
                        // Here the scrollbar tracks the window top out of entries.length -
                        // visibleRows, not the selected row.
                        drawScrollBar(firstVisible, entries.length - visibleRows, hudX, scrollBarY, scrollBarHeight, entries.length);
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
                        if (gameType == 2) {
                            // Two-player layout moves the banner down by listOffset - 28 to make
                            // room for the player rows.
                            y += listOffset + 12 - 40;
                        }
                        // y2 centres arrowImage vertically on the banner frame, and the lines
                        // below reuse it as the base for the arrows.
                        y2 = y - (arrowImage.getHeight() - h >> 1);
                        drawAt(arrowImage, x - (arrowImage.getWidth() - w >> 1), y2);
                        // Shows a white disc instead of the frame while pulseState is positive,
                        // unless pulseState is below 3 and playerTwoCar is already chosen.
                        if (pulseState > 0 && ((pulseState >= 3) || (playerTwoCar <= -1))) {
                            graphics.setColor(0xFFFFFF);
                            graphics.fillArc(x, y, w, w, 0, 360);
                        } else {
                            drawImageClipped(bannerImage, sc * w, 0, w, h, x, y);
                        }

                        if (gameType == 2) {
                            // First player
                            setClipBounds(4, contentY + 4, glyphWidth(iconData, 19), glyphHeight(iconData, 19));
                            if (playerOneCar == -1) {
                                drawGlyphSprite(footerImage, 0, 0, 19 + selectedIndex, 0, iconData);
                                // For ten of every twenty frames it outlines the icon and shows
                                // "?" one row lower; clipY is then moved back up a row so the
                                // label below lands on the icon's row.
                                if ((frameCount % 20) < 10) {
                                    graphics.setColor(0xFFFFFF);
                                    graphics.drawRect(clipX - 1, clipY - 1, clipWidth + 1, clipHeight + 1);
                                    setClipBounds(8 + glyphWidth(iconData, 19), clipY + listOffset, screenWidth, clipHeight);
                                    drawString("?", 0, 0, maxWidth, 0);
                                    clipY -= listOffset;
                                }
                                setClipBounds(8 + glyphWidth(iconData, 19), clipY, screenWidth, clipHeight);
                                drawString(getLine(83, 0) + " 1: ", 0, 0, maxWidth, 0);
                            } else {
                                drawGlyphSprite(footerImage, 0, 0, 19 + playerOneCar, 0, iconData);
                                setClipBounds(8 + glyphWidth(iconData, 19), clipY, screenWidth, clipHeight);
                                drawString(getLine(83, 0) + " 1: ", 0, 0, maxWidth, 0);
                                setClipBounds(8 + glyphWidth(iconData, 19), clipY + listOffset, screenWidth, clipHeight);
                                drawString(getLine(78, playerOneCar), 0, 0, maxWidth, 0);
                                // Undoes the one-row step so clipY is back on the icon row for the
                                // second player's layout.
                                clipY -= listOffset;
                            }

                            // Second player
                            setClipBounds(4, clipY + (listOffset << 1) + 4, glyphWidth(iconData, 19), glyphHeight(iconData, 19));
                            // Neither pick made yet: a black box with "?" stands in for the second
                            // icon.
                            if (playerTwoCar == -1 && playerOneCar == -1) {
                                fillRectColor(0, clipX, clipY + 0, clipWidth, clipHeight);
                                drawString("?", 0, 0, maxWidth, 10);
                                setClipBounds(8 + glyphWidth(iconData, 19), clipY, screenWidth, clipHeight);
                                drawString(getLine(83, 0) + " 2:", 0, 0, maxWidth, 0);
                            } else if (playerTwoCar == -1) {
                                drawGlyphSprite(footerImage, 0, 0, 19 + selectedIndex, 0, iconData);
                                if ((frameCount % 20) < 10) {
                                    graphics.setColor(0xFFFFFF);
                                    graphics.drawRect(clipX - 1, clipY - 1, clipWidth + 1, clipHeight + 1);
                                    setClipBounds(8 + glyphWidth(iconData, 19), clipY + listOffset, screenWidth, clipHeight);
                                    drawString(" ?", 0, 0, maxWidth, 0);
                                    clipY -= listOffset;
                                }
                                setClipBounds(8 + glyphWidth(iconData, 19), clipY, screenWidth, clipHeight);
                                drawString(getLine(83, 0) + " 2: ", 0, 0, maxWidth, 0);
                            } else {
                                drawGlyphSprite(footerImage, 0, 0, 19 + playerTwoCar, 0, iconData);
                                setClipBounds(8 + glyphWidth(iconData, 19), clipY, screenWidth, clipHeight);
                                drawString(getLine(83, 0) + " 2: ", 0, 0, maxWidth, 0);
                                setClipBounds(8 + glyphWidth(iconData, 19), clipY + listOffset, screenWidth, clipHeight);
                                drawString(getLine(78, playerTwoCar), 0, 0, maxWidth, 0);
                            }
                        }
                    }
                    if (currentScene == 22) {
                        y2 = bodyY;
                        drawAt(arrowImage, screenWidth - arrowImage.getWidth() >> 1, y2);
                        setClipBounds(-glyphOffsetX(gaugeData, 20), y2, screenWidth, arrowImage.getHeight());
                        // With the item's flag set it draws that item's glyph (20 + index);
                        // otherwise glyph 13, shifted left by a third of its width.
                        if (levelFlags[selectedIndex]) {
                            drawGlyphSprite(gaugeImage, frameCounter, -glyphOffsetY(gaugeData, 20 + selectedIndex), 20 + selectedIndex, 10, gaugeData);
                        } else {
                            drawGlyphSprite(gaugeImage, frameCounter - (glyphWidth(gaugeData, 13) / 3), -glyphOffsetY(gaugeData, 13), 13, 10, gaugeData);
                        }
                    }
                    // Arrows and the name row sit five-sixths of the way down arrowImage; scene
                    // 22 lifts them 4 pixels.
                    int y = y2 + ((arrowImage.getHeight() * 5) / 6);
                    if (currentScene == 22) {
                        y -= 4;
                    }
                    // The left arrow shows only when there is an earlier entry and the right arrow
                    // only when there is a later one, but scene 22 always shows both; they sway in
                    // opposite directions by the same sine value.
                    if (selectedIndex > 0 || currentScene == 22) {
                        setClipBounds(columnX[0], y, columnWidths[0], listOffset);
                        drawGlyphSprite(highlightImage, sineTable[frameCount % 18], 0, 2, 10, frameData);
                    }
                    if (selectedIndex < entries.length - 1 || currentScene == 22) {
                        setClipBounds(columnX[2], y, columnWidths[2], listOffset);
                        drawGlyphSprite(highlightImage, -sineTable[frameCount % 18], 0, 3, 10, frameData);
                    }
                    setClipBounds(columnX[1], y, columnWidths[1], listOffset);
                    drawString(entries[selectedIndex][0], columnOffsets[3], 0, maxWidth, 0x6008);
                    y += listOffset;
                    if (entries[selectedIndex].length > 1) {
                        // The optional second column is a description wrapped to screenWidth - 8
                        // and drawn one line per row below the name.
                        String[] lines = wrapText(entries[selectedIndex][1], screenWidth - 8);
                        for (int idx = 0; idx < lines.length; ++idx) {
                            setClipBounds(0, y, screenWidth - 8, listOffset);
                            drawString(lines[idx], frameCounter, 0, maxWidth, 0x600A);
                            y += listOffset + 0;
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
                            drawBar(bodyY + (selectedIndex - firstVisible) * listOffset, bodyHeight, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                            // The selected row is fully drawn by drawSelection after its bar; only
                            // unselected rows draw their own text here.
                            drawSelection();
                        } else {
                            paintLayer(4);
                            if ((difficulty & (1 << (idx + firstVisible))) == 0) {
                                paintLayer(3);
                            }
                            setClipBounds(columnX[1], y, columnWidths[1], listOffset);
                            drawString(entries[firstVisible + idx][entryIndexes[firstVisible + idx][2]], 0, 0, maxWidth, 0x7008);
                            addTouchZone(clipX, clipY, clipWidth, clipHeight, (((firstVisible + idx) < selectedIndex) ? 0 : 1), 0);
                            if ((difficulty & (1 << (idx + firstVisible))) != 0) {
                                setClipBounds(columnX[3], y, columnWidths[3], listOffset);
                                drawString(entries[firstVisible + idx][1], -1, 0, maxWidth, 9);
                            }
                        }
                        if (gameType != 2) {
                            setClipBounds(columnX[2], y, columnWidths[2], listOffset);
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
                        if (gameType != 2 && (collectedMask & (1 << (idx + firstVisible))) == (1 << (idx + firstVisible))) {
                            setClipBounds(columnX[4], y, columnWidths[3], listOffset);
                            drawGlyphSprite(footerImage, 0, 0, 8, 0x8, iconData);
                        }
                        y += listOffset;
                    }
                    if (hasScrollbar) {
                        int pos = firstVisible;
                        int scrollMax = entries.length - visibleRows;
                        // Outside listMode the bar follows the selected row rather than the window
                        // top.
                        if (!listMode) {
                            pos = selectedIndex;
                            scrollMax = entries.length - 1;
                        }
                        drawScrollBar(pos, scrollMax, hudX, scrollBarY, scrollBarHeight, entries.length);
                    }

                    break;
                }

                case 6: {
                    fillRectColor(0xFFFFFF, 0, 0, screenWidth, screenHeight);
                    paintLayer(5);
                    // Row height is derived from the line height plus 4 pixels of spacing.
                    listOffset = fontHeight + 4;
                    if (firstFrame) {
                        bodyWidth -= glyphWidth(frameData, 10);
                        firstFrame = false;
                    }
                    String[] lines = wrapText(getLine(53, 0), bodyWidth);
                    // Centres glyph 10, a 4-pixel gap and the first wrapped line together as one
                    // unit.
                    int x = (screenWidth - stringWidth(lines[0]) - 4 - glyphWidth(frameData, 10)) >> 1;
                    int y = (screenHeight - (listOffset << 1)) >> 1;
                    setClipBounds(x, y, screenWidth, listOffset << 1);
                    drawGlyphSprite(cursorImage, 0, 0, 10, 8, frameData);
                    drawString(lines[0], glyphWidth(frameData, 10) + 4, 0, maxWidth, 8);
                    // Lines after the first start one row below it at bodyX, since y is reset to
                    // listOffset inside the new clip area.
                    if (lines.length > 1) {
                        y = (screenHeight - (listOffset << 1)) >> 1;
                        setClipBounds(bodyX, y, screenWidth, listOffset << 1);
                        y = listOffset;
                        for (int idx = 1; idx < lines.length; ++idx) {
                            drawString(lines[idx], 0, y, maxWidth, 10);
                            y += listOffset;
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
                        drawAt(arrowImage, screenWidth - arrowImage.getWidth() >> 1, ((contentHeight - arrowImage.getHeight()) >> 1) + 10);
                        for (int idx = 0; idx < 3; ++idx) {
                            drawByteSprite(gaugeImage, gaugeX + segmentWidth * idx, gaugeY - 0, idx, gaugeData);
                        }

                        int rows = 3;
                        // With more than one column the text block is placed one row lower.
                        if (columnCount > 1) {
                            --rows;
                        }
                        setClipBounds(0, gaugeY - glyphHeight(iconData, 19) - clipHeight * rows + 0, screenWidth, (fontHeight << 2) + 4);
                        String p2ScoreText = formatTime(raceTime, true);
                        String p_ScoreText = formatTime(targetTimes[track], false);

                        // The formatted strings are compared with String.compareTo, which orders
                        // by characters rather than by number; the badge shows when the item's
                        // flag is set or when this comparison is at most zero.
                        if (levelFlags[track] || p2ScoreText.compareTo(p_ScoreText) <= 0) {
                            int badge;
                            // Item 10 reuses badge 8, so its glyph is 28.
                            if ((badge = track) == 10) {
                                badge = 8;
                            }
                            drawByteSprite(gaugeImage, labelPositions[3] + anchorY, gaugeY - glyphHeight(iconData, 19) - fontHeight * 5 - (fontHeight >> 2) + 0, badge + 20, gaugeData);
                        }
                        drawString(getLine(72, labelIndex), labelPositions[0] - anchorY, 0, maxWidth, 0x1000);
                        if (blinkC) {
                            drawString(subtitle, labelPositions[1] - anchorY, fontHeight, maxWidth, 0x1000);
                        }
                        if (blinkB) {
                            drawString(getLine(96, 0), labelPositions[2] - anchorY, fontHeight << 1, maxWidth, 0x1000);
                            drawGlyphSprite(footerImage, labelPositions[5] + anchorY, fontHeight << 1, 6, 0, iconData);
                            drawString(formatNumber(bestValue), labelPositions[5] + glyphWidth(iconData, 6) - 3 + anchorY, fontHeight << 1, maxWidth, 0x1000);
                        }
                        int fill;
                        // Scales the value into pixels: animValue 500, gaugeMax 120 and a table
                        // value of 1000 give fill 60; values past full scale are capped at
                        // gaugeMax.
                        if ((fill = (animValue * gaugeMax) / gaugeMaxTable[track]) > gaugeMax) {
                            fill = gaugeMax;
                        }
                        int barX = gaugeX + glyphOffsetX(gaugeData, 10);
                        if (fill > 0) {
                            setClipBounds(barX, gaugeY, fill, glyphHeight(gaugeData, 10) + glyphOffsetY(gaugeData, 10));
                            drawGlyphSprite(gaugeImage, -glyphOffsetX(gaugeData, 10), 0, 10, 0x6000, gaugeData);
                            // Left cap glyph 10, then glyph 11 tiled fill / width times, then end
                            // cap glyph 12 at fill; the first clip keeps the tiles inside the
                            // filled width.
                            for (int idx = 0; idx < fill / glyphWidth(gaugeData, 11); ++idx) {
                                drawGlyphSprite(gaugeImage, glyphWidth(gaugeData, 10) + glyphWidth(gaugeData, 11) * idx, 0, 11, 0x6000, gaugeData);
                            }
                            setClipBounds(barX, gaugeY, screenWidth, glyphHeight(gaugeData, 10) + glyphOffsetY(gaugeData, 10));
                            drawGlyphSprite(gaugeImage, fill, 0, 12, 0x6000, gaugeData);
                        }
                        setClipBounds(barX - glyphOffsetX(gaugeData, 10), gaugeY, (glyphWidth(gaugeData, 0) << 1) / 3, glyphHeight(gaugeData, 0));
                        // While the value is still rising and animFrame has reached 30, it cycles
                        // through glyphs 30 to 39.
                        if (animValue < lastRaceTime && animFrame >= 30) {
                            drawByteSprite(gaugeImage, barX - glyphOffsetX(gaugeData, 10), gaugeY, 30 + (animFrame % 10), gaugeData);
                        }

                        if (blinkA) {
                            drawString(formatNumber(animValue), 0, 0, maxWidth, 0x100A);
                        }
                        // Markers along the gauge, blinking while their timer runs
                        setClipBounds(barX, gaugeY - 10, screenWidth, glyphHeight(gaugeData, 10) + glyphOffsetY(gaugeData, 10));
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
                            if (drawMarker && ((levelStars[track] - 1 >= idx) || (animValue >= (gaugeMaxTable[track] * markerPercentTable[idx]) / 100))) {
                                // Only a negative timer starts the nine-frame blink; a zero timer
                                // draws the marker steadily.
                                if (markerTimers[idx] < 0) {
                                    markerTimers[idx] = 9;
                                }
                                drawByteSprite(gaugeImage, markerX + ((markerSpacing * markerPercentTable[idx]) / 100), markerY - 0, 62, gaugeData);
                                drawByteSprite(footerImage, markerX + ((markerSpacing * markerPercentTable[idx]) / 100) + 1, markerY + 1 - 0, idx, iconData);
                            } else {
                                drawByteSprite(gaugeImage, markerX + ((markerSpacing * markerPercentTable[idx]) / 100), markerY, 61, gaugeData);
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
                    if (((contentY + (extra - firstVisible) * listOffset) + bodyY + bodyHeight < screenHeight) && ((contentY + (extra - firstVisible) * listOffset) + 4 > listTop + baseY)) {
                        drawBar(contentY + (extra - firstVisible) * listOffset + bodyY, listOffset, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                    }
                    int y = contentY + bodyY;
                    for (int idx = 0; idx < visibleRows; ++idx) {
                        // While extraCount differs from extra, the marked row gets glyph 4 when
                        // extraCount is larger and glyph 5 otherwise.
                        if (extraCount != extra && (firstVisible + idx) == extra) {
                            setClipBounds(columnX[0], y, columnWidths[0], listOffset);
                            drawGlyphSprite(footerImage, 0, 0, 4 + (extraCount > extra ? 0 : 1), 0xa, iconData);
                        }
                        setClipBounds(columnX[1], y, columnWidths[1], listOffset);
                        // Rank column, numbered from 1.
                        drawString("" + (idx + firstVisible + 1), 0, 0, maxWidth, 9);
                        setClipBounds(columnX[2], y, columnWidths[2], listOffset);
                        if ((firstVisible + idx) == extra) {
                            drawGlyphSprite(footerImage, 0, 0, 19 + selectedCar, 0xa, iconData);
                            setClipBounds(columnX[3], y, columnWidths[3], listOffset);
                            drawString(entries[idx + firstVisible][0], columnOffsets[3], 0, maxWidth, 0x6008);
                        } else {
                            // Rows below the marked one shift their icon index up by one
                            int iconRow;
                            // The marked row uses selectedCar, so later rows read iconIndexTable
                            // one slot back: with extra 2, row 3 reads iconIndexTable[2].
                            if ((iconRow = idx + firstVisible) > extra) {
                                iconRow--;
                            }
                            drawGlyphSprite(footerImage, 0, 0, 19 + iconIndexTable[iconRow], 0xa, iconData);
                            setClipBounds(columnX[3], y, columnWidths[3], listOffset);
                            drawString(entries[idx + firstVisible][0], 0, 0, maxWidth, 0x6008);
                        }
                        setClipBounds(columnX[4], y, columnWidths[4], listOffset);
                        drawString(entries[idx + firstVisible][1], -4, 0, maxWidth, 8);
                        y += listOffset;
                    }
                    if (hasScrollbar) {
                        drawScrollBar(firstVisible, entries.length - visibleRows, hudX, scrollBarY, scrollBarHeight, entries.length);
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
                    String p1NameValue = formatTime(playerOneTime, true);
                    String p2_AiValue = formatTime(playerTwoTime, true);
                    // The result text alternates between layers 2 and 3 every five frames.
                    if ((frameCount % 10) < 5) {
                        paintLayer(2);
                    } else {
                        paintLayer(3);
                    }
                    // String comparison of the two formatted values picks the top or bottom car
                    // for the arrow, or neither when they are equal.
                    if (p1NameValue.compareTo(p2_AiValue) < 0) {
                        drawAt(arrowImage, labelPositions[0] - (arrowImage.getWidth() - w >> 1), topCarY - (arrowImage.getHeight() - bannerImage.getHeight() >> 1));
                        setClipBounds(0, contentY - 0, screenWidth, contentHeight);
                        drawString(getLine(104, 0), 0, 4, maxWidth, 2);
                    } else if (p1NameValue.compareTo(p2_AiValue) > 0) {
                        drawAt(arrowImage, labelPositions[1] - (arrowImage.getWidth() - w >> 1), bottomY - (arrowImage.getHeight() - bannerImage.getHeight() >> 1));
                        setClipBounds(0, contentY - 0, screenWidth, contentHeight);
                        drawString(getLine(105, 0), 0, 4, maxWidth, 2);
                    } else {
                        setClipBounds(0, contentY, screenWidth, contentHeight);
                        drawString(getLine(106, 0), 0, 4, maxWidth, 2);
                    }
                    paintLayer(2);
                    // Cars are frames playerOneCar and playerTwoCar of the four-frame strip, placed at
                    // labelPositions[0] and labelPositions[1].
                    drawImageClipped(bannerImage, playerOneCar * w, 0, w, bannerImage.getHeight(), labelPositions[0], topCarY);
                    drawImageClipped(bannerImage, playerTwoCar * w, 0, w, bannerImage.getHeight(), labelPositions[1], bottomY);
                    setClipBounds(0, 0, screenWidth, screenHeight);
                    drawString(p1NameValue, labelPositions[2], topCarY + bannerImage.getHeight() - 0, maxWidth, 0);
                    drawString(p2_AiValue, labelPositions[3], bottomY + bannerImage.getHeight() - 0, maxWidth, 0);
                    setClipBounds(0, contentY, screenWidth, contentHeight);
                    drawString(getLine(112, 0), 0, 0, maxWidth, 10);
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
                    setClipBounds(columnX[0], y, columnWidths[0], listOffset);
                    drawString(getLine(124, 0) + ": " + count, 0, 0, maxWidth, 0x100a);
                    y += listOffset;
                    for (int n = 0; n < 6; ++n) {
                        setClipBounds(columnX[1] + columnWidths[1] * n, y, columnWidths[1], glyphHeight(iconData, 2));
                        if (levelStars[n] == 3) {
                            drawGlyphSprite(footerImage, 0, 0, 2, 0xa, iconData);
                        } else {
                            drawGlyphSprite(footerImage, 0, 0, 12, 0xa, iconData);
                        }
                    }
                    y += clipHeight;
                    for (int n = 0; n < 5; ++n) {
                        setClipBounds(columnX[2] + columnWidths[1] * n, y, columnWidths[1], glyphHeight(iconData, 2));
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
                    setClipBounds(columnX[0], y, columnWidths[0], listOffset);
                    drawString(getLine(125, 0) + ": " + count, 0, 0, maxWidth, 0x100a);
                    y += listOffset;
                    for (int row = 0; row < 2; ++row) {
                        for (int col = 0; col < 5; ++col) {
                            setClipBounds(columnX[3] + columnWidths[2] * col, y, columnWidths[1], glyphHeight(iconData, 8));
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
                        if (levelFlags[n]) {
                            ++count;
                        }
                    }
                    setClipBounds(columnX[0], y, columnWidths[0], listOffset);
                    drawString(getLine(126, 0) + ": " + count, 0, 0, maxWidth, 0x100a);
                    y += listOffset;
                    for (int row = 0; row < 2; ++row) {
                        for (int col = 0; col < 5; ++col) {
                            setClipBounds(columnX[4] + columnWidths[3] * col, y, columnWidths[1], glyphHeight(iconData, 7));
                            if (levelFlags[col + row * 5]) {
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
                        drawScrollBar(-firstVisible, bodyHeight - contentHeight, hudX, scrollBarY, scrollBarHeight, bodyHeight);
                    }
                    // Repaints the title band over the scrolled content, with the badge at the
                    // left and the text after it instead of centred.
                    if (title != null) {
                        drawBar(listTop, baseY, 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
                        paintLayer(2);
                        setClipBounds(marginBottom, listTop, screenWidth, baseY);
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
            // requestRepaint is skipped for menuType 6, scene 27 and stage 1.
            if (6 != menuType && currentScene != 27 && stage != 1) {
                requestRepaint();
            }
            // Notice box
            if (noticeLines != null) {
                // Drawn last so it covers everything else, with a white line along its bottom
                // edge.
                paintLayer(1);
                setClipBounds(labelX, labelY, noticeWidth, noticeHeight);
                fillRectColor(0xFFFFFF, labelX, labelY + noticeHeight - 1, noticeWidth, 1);
                drawStringLines(noticeLines, 4, 0, maxWidth, 0x8);
            }
        }
    }

	/*
	 * Holds the state and drawing code of the game's screens: input, saved progress, menus, pop-up
	 * dialogs and the loading and prompt screens. Menus grow as parallel label and entry arrays, one
	 * row per addMenuItem call, until clearMenu empties them. A dialog runs in a fixed order:
	 * showMessage or showMessageWithImage resets it and calls initDialog to lay it out, updateDialog
	 * reads input each frame, paintDialog draws it, and closeDialog restores the saved soft-key labels
	 * and screenMode before handleAction acts on nextState. checkUnlocks turns a finished level into
	 * bonuses, stars and a submitted score total, and loadSaveData reads stored progress back in a
	 * fixed byte order. paintState draws whichever screen setState last selected.
	 */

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
     * The next addMenuItem starts a new one-row menu because entryIndexes is null.
     */
    private void clearMenu() {
        firstVisible = 0;
        entries = (String[][]) null;
        entryIndexes = (int[][]) null;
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
     * copies about n*n/2 references. A null entryIndexes counts as zero rows.
     */
    private void addMenuItem(int id, String[] labels, int value, int extraValue) {
        int count;
        String[][] newLabels = new String[(count = entryIndexes != null ? entryIndexes.length : 0) + 1][];
        int[][] newEntries = new int[count + 1][];
        int i;
        for (i = 0; i < count; i++) {
            newEntries[i] = entryIndexes[i];
            newLabels[i] = entries[i];
        }
        newLabels[i] = labels;
        newEntries[i] = new int[]{id, value, extraValue};
        entries = newLabels;
        entryIndexes = newEntries;
    }

    /**
     * Returns the extraValue column, index 2, of the focused row, not the value column.
     */
    private int selectedMenuValue() {
        return entryIndexes[selectedIndex][2];
    }

    /**
     * Returns the pixel width of the widest label in the given column; the catch skips rows that
     * are null or too short to have that column.
     */
    private int maxLabelWidth(int column) {
        int widest = 0;
        for (int i = 0; i < entries.length; i++) {
            // rows without this column are skipped
            try {
                int width = stringWidth(entries[i][column]);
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
        int keyH = height - (glyphHeight(frameData, 5) << 1);
        int keyY = y + glyphHeight(frameData, 5);

        int h = (keyH * (total - current)) / total;
        if (h < 10)
            h = 10;
        int startH = keyY + scale(value, current, keyH - h);
        setClipBounds(0, 0, screenWidth, screenHeight);
        int centrer = 3;
        // Shifts x so the arrow glyph is centred on the 3-pixel-wide track.
        x += centrer - glyphWidth(frameData, 5) >> 1;
        drawGlyphSprite(cursorImage, x, keyY - glyphHeight(frameData, 5) - 2, 5, 0, frameData);
        drawGlyphSprite(cursorImage, x, keyY + keyH + 2, 4, 0, frameData);
        addTouchZone(x, keyY - glyphHeight(frameData, 5) - 2, glyphWidth(frameData, 5), glyphHeight(frameData, 5), 0, 0);
        addTouchZone(x, keyY + keyH + 2, glyphWidth(frameData, 5), glyphHeight(frameData, 5), 0, 0);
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
        gaugeImage = null;
        gaugeData = null;
        arrowImage = null;
        carImage = null;
    }

    /**
     * Handles a level result in two phases chosen by animFrame. At frame 30, if the formatted
     * raceTime sorts at or before the formatted targetTimes entry by String.compareTo, the
     * level's bonus is added to lastRaceTime once and shown; level 10 never gets a bonus. After frame
     * 30, a lastRaceTime at least as high as the stored score becomes the new score, at most one new
     * star level is granted per call, and the total of all level scores is submitted.
     */
    private void checkUnlocks() {
        String raceTimeText = formatTime(raceTime, true);
        String targetTimeText = formatTime(targetTimes[track], false);
        if (animFrame == 30 && raceTimeText.compareTo(targetTimeText) <= 0) {
            if (track == 10) {
                return;
            }
            if (levelFlags[track] == false) {
                int bonus = levelBonuses[track];
                if (track == 7) {
                    // bonus level: 50 points for each collected item
                    short collectedBits = collectedMask;
                    bonus = 0;
                    for (int a4 = 0; a4 < 10; a4++) {
                        if (((collectedBits & 1) == 1)) {
                            bonus = bonus + 50;
                        }
                        collectedBits >>= 1;
                    }
                }
                lastRaceTime = lastRaceTime + bonus;
                levelFlags[track] = true;
                showMessageWithImage(getLine(0x4a, track), new String[]{
                            getLine(0x4d, track)
                        }, gaugeImage, gaugeData, 20 + track, true);
                setLabels(0, 4);
                // nextState 1 makes the confirming key only close the dialog, through handleAction
                // case 1.
                nextState = 1;
            }
        } else if (animFrame > 30 && lastRaceTime >= levelScores[track]) {
            levelScores[track] = lastRaceTime;
            // The else-if chain tests the highest star first, so reaching the 3-star mark from 0
            // skips the 1- and 2-star messages. Example with made-up table values: a maximum of
            // 200 and 75 percent need animValue of at least 150.
            if (levelStars[track] < 3 && animValue >= (gaugeMaxTable[track] * markerPercentTable[2]) / 100) {
                levelStars[track] = 3;
                showMessageWithImage(getLine(0x3e, 0), new String[]{
                            getLine(0x3f, 2)
                        }, footerImage, iconData, 2, true);
                setLabels(0, 4);
                nextState = 1;
            } else if (levelStars[track] < 2 && animValue >= (gaugeMaxTable[track] * markerPercentTable[1]) / 100) {
                levelStars[track] = 2;
                showMessageWithImage(getLine(0x3e, 0), new String[]{
                            getLine(0x3f, 1)
                        }, footerImage, iconData, 1, true);
                setLabels(0, 4);
                nextState = 1;
            } else if (levelStars[track] < 1 && animValue >= (gaugeMaxTable[track] * markerPercentTable[0]) / 100) {
                levelStars[track] = 1;
                showMessageWithImage(getLine(0x3e, 0), new String[]{
                            getLine(0x3f, 0)
                        }, footerImage, iconData, 0, true);
                setLabels(0, 4);
                nextState = 1;
            }
            // Adds up every level's score, including ones not changed in this call, for the
            // leaderboard total.
            int a2b = 0;
            for (int i = 0; i < levelScores.length; i++) {
                a2b = a2b + levelScores[i];
            }
            scoreBuffer[0] = a2b;
            DCRappel.menuScreen.submitScore(0, scoreBuffer, null);
            redrawAll = true;
        }
    }

    /**
     * The direction flips before the step, so frames go 5, 6, 5, ... 2, 1, 2; starting from 0 with
     * the default direction, the first step gives 1.
     */
    private void stepAnimation() {
        // ping-pong between frames 1 and 6
        if (iconOffsetB == 6) {
            scaleStep = -1;
        } else if (iconOffsetB == 1) {
            scaleStep = 1;
        }
        // iconOffsetA and pendingTransition tell the painter which frame was replaced.
        iconOffsetA = iconOffsetB;
        iconOffsetB += scaleStep;
        pendingTransition = true;
    }

    /**
     * Puts the arrow animation of stepAnimation back to its start: frame 0, moving up.
     */
    private void resetAnimation() {
        iconOffsetA = 0;
        iconOffsetB = 0;
        scaleStep = 1;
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
        lineOffset = sprite;
        dialogImageData = data;
        dialogTitle = title;
        dialogLines = lines;
        // 0 starts the splash animation that paintDialog redraws every frame; -1 leaves it off.
        tickCount = animate ? 0 : -1;
        initDialog(stage == 42 ? 15 : 0, 2);
    }

    /**
     * Resets every dialog field so no image or splash from an earlier dialog carries over;
     * restartRequested makes the next paint draw the noise backdrop again.
     */
    private void clearMessage() {
        dialogTitle = null;
        dialogLines = null;
        dialogImage = null;
        lineOffset = 0;
        dialogImageData = null;
        tickCount = -1;
        restartRequested = true;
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
        startX = x;
        startY = y;
        rowW = w;
        rowH = h;
    }

    /**
     * Needs rowW and rowH from an earlier setScreen and a fontHeight above 0. A title
     * pushes the text down by fontHeight + 4; an image pushes it down by its glyph height and
     * makes the box that much taller. The box is then capped to screenHeight - 20, centred
     * vertically, and the text area is inset 10 pixels. Lines are wrapped to fit, the text block
     * is centred in the leftover height, and screenMode is saved and set to 2 until closeDialog.
     */
    private void initDialog(int right, int bottom) {
        paintLayer(2);
        restartRequested = true;
        originX = 0;
        nextState = 0;
        // Saved before setLabels replaces them, so closeDialog can restore the labels of the
        // screen underneath.
        introCount = rightSoftKey;
        buyIndex = leftSoftKey;
        setLabels(right, bottom);
        pendingMenu = false;
        menuCursor = 0;
        int y = 10;
        if (dialogTitle != null) {
            dialogScroll = fontHeight + 4;
            y = 10 + dialogScroll;
            menuCursor += dialogScroll - 1;
            dialogItems[0] = screenWidth;
            dialogItems[1] = stringWidth(dialogTitle);
            dialogItems[3] = 0;
            dialogItems[4] = 25;
            dialogItems[2] = -1;
            stepOscillator(dialogItems, true);
        }
        if (dialogImage != null) {
            y += glyphHeight(dialogImageData, lineOffset);
            menuCursor += glyphHeight(dialogImageData, lineOffset) - 1;
            rowH += glyphHeight(dialogImageData, lineOffset) - 1;
        }
        if (rowH >= screenHeight)
            rowH = screenHeight - 20;
        startY = screenHeight - rowH >> 1;
        textOffsetX = 10;
        textOffsetY = y;
        gridCols = rowW - 10 - 10;
        gridRows = rowH - y - 10;
        spanX = gridCols;
        spanY = gridRows;
        dialogLines = wrapLines(dialogLines, spanX);
        // Example: 70 pixels of text area with a 16-pixel line holds 4 lines.
        originY = spanY / fontHeight;
        if (originY >= dialogLines.length) {
            originY = dialogLines.length;
        } else {
            // not all lines fit: leave room for the scroll bar
            originY = spanY / fontHeight;
            pendingMenu = true;
            spanX -= 6;
            // Wrapping narrower can add lines, so dialogLines may grow while originY stays
            // the same; the scroll limits use the new length.
            dialogLines = wrapLines(dialogLines, spanX);
        }
        int linesHeight = originY * fontHeight;
        stepX = textOffsetX;
        // Centres the block in the free space: 4 lines of 16 in a 70-pixel area start 3 pixels
        // lower.
        stepY = textOffsetY + (spanY - linesHeight >> 1);
        spanY = linesHeight;
        menuCursor = startY;
        pauseRequested = true;
        bottomSpace = screenMode;
        screenMode = 2;
    }

    /**
     * Undoes what initDialog saved: screenMode, soft-key labels, and the standard box geometry for
     * the next dialog.
     */
    private void closeDialog() {
        pauseRequested = false;
        screenMode = bottomSpace;
        setLabels(buyIndex, introCount);
        redrawPending = true;
        int width = screenWidth - (screenWidth >> 3);
        int height = screenHeight - screenHeight / (screenHeight < 128 ? 3 : 2);
        setScreen(screenWidth - width >> 1, (screenHeight - height >> 1) + 30, width, height);
    }

    /**
     * Always returns false. A horizontal press closes the dialog only when a label exists on that
     * side (leftSoftKey for left, rightSoftKey for right). closeDialog runs before handleAction so that a
     * dialog opened by the action saves the restored labels, not the old dialog's.
     */
    private boolean updateDialog() {
        pauseRequested |= stepOscillator(dialogItems, true);
        if (keyState != 0 && previousKeyState == 0) {
            soundOn = keyState > 0;
            if (!soundOn && leftSoftKey != 0 || soundOn && rightSoftKey != 0) {
                closeDialog();
                handleAction(nextState);
            }
        }
        if (gameAction != 0 && previousGameAction == 0) {
            // Keeps the first shown line between 0 and the line count minus originY: 10 lines
            // with 4 visible allow 0 to 6.
            originX += gameAction;
            if (originX < 0)
                originX = 0;
            else if (originX > dialogLines.length - originY)
                originX = dialogLines.length - originY;
            pauseRequested = true;
        }
        return false;
    }

    /**
     * Draws only after something has set pauseRequested; an active splash sets it again each time, so
     * the splash animates every frame.
     */
    private void paintDialog() {
        if (!pauseRequested)
            return;
        pauseRequested = false;
        paintLayer(2);
        if (screenMode == 1)
            fillRectColor(0x90B9, 0, 0, screenWidth, screenHeight);
        if (restartRequested) {
            drawCheckerboard(0, 0, screenWidth, screenHeight);
            restartRequested = false;
        }
        drawBar(startY, rowH, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
        if (dialogTitle != null) {
            drawBar(startY, dialogScroll, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
            setClipBounds(0, startY, screenWidth, dialogScroll);
            drawString(dialogTitle, dialogItems[3], 0, maxWidth, 0x1008);
        }
        setClipBounds(startX + stepX, startY + stepY, spanX, spanY);
        for (int i = 0; i < originY; i++)
            drawString(dialogLines[originX + i], 0, i * fontHeight, maxWidth, (originY <= 4 ? 2 : 0) | 0x1000);

        if (dialogImage != null) {
            int x = startX + (rowW - glyphWidth(dialogImageData, lineOffset) >> 1);
            int y = startY + dialogScroll + (clipY - (startY + dialogScroll) - glyphHeight(dialogImageData, lineOffset) >> 1) - glyphOffsetY(dialogImageData, lineOffset);
            // gaugeImage goes centred in the space above the text; other images go between the title
            // and clipY.
            if (dialogImage == gaugeImage) {
                x = rowW - glyphWidth(dialogImageData, lineOffset) >> 1;
                y = startY + (stepY - glyphHeight(dialogImageData, lineOffset) >> 1);
            }
            drawByteSprite(dialogImage, x, y, lineOffset, dialogImageData);
        }
        if (tickCount > -1) {
            drawByteSprite(gaugeImage, (rowW - glyphWidth(gaugeData, 30) >> 1) - glyphOffsetX(gaugeData, 30),
                    startY + (stepY - glyphHeight(gaugeData, 30) >> 1) - glyphOffsetY(gaugeData, 30),
                    30 + tickCount % 10, gaugeData);
            pauseRequested = true;
            tickCount++;
        }
        if (pendingMenu)
            drawScrollBar(originX, dialogLines.length - originY, startX + textOffsetX + spanX + 4, startY + textOffsetY, gridRows - 4, dialogLines.length);
    }

    /**
     * totalTicks is the panel's total tick count, lineCount the number of helpLines shown (at most
     * 5, the array size), and showSharedImage whether sharedImage is drawn once the panel is fully
     * open.
     */
    private void paintHelpPanel(int totalTicks, int lineCount, boolean showSharedImage) {
        paintLayer(2);
        int fullHeight = fontHeight * lineCount + 4;
        // the panel opens during the first 4 ticks and closes during the last 4
        int panelHeight = waitTicks < 4 ? fullHeight >> 4 - waitTicks : waitTicks > totalTicks - 4 ? fullHeight >> 4 - (totalTicks - waitTicks) : fullHeight;
        if (panelHeight > 1) {
            drawBar(screenHeight - panelHeight >> 1, panelHeight, 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
            setClipBounds(0, 0, screenWidth, screenHeight);
            if (panelHeight == fullHeight && showSharedImage) {
                drawCentered(sharedImage);
            }
            setClipBounds(0, screenHeight - panelHeight >> 1, screenWidth, panelHeight);
            for (int a5 = 0; a5 < lineCount; a5++) {
                drawString(helpLines[a5], 0, 4 + fontHeight * a5, maxWidth, 0x7002);
            }
        }
    }

    /**
     * Carries out the step chosen by nextState after a dialog closes. Cases that check soundOn
     * act only on the right key; a left press falls through and does nothing more.
     */
    private void handleAction(int action) {
        switch (action) {
            case 1:
                closeDialog();
                return;

            // Discards the level and saves before setting the quitting flag.
            case 2:
                if (soundOn) {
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
                if (soundOn) {
                    handleCommand(0x14);
                    return;
                }
                break;

            case 6:
                if (soundOn) {
                    raceResult = 3;
                    pushScreen(true);
                    return;
                }
                break;

            // Clears progress counters, saves, then confirms with a message whose key just closes
            // it.
            case 7:
                if (soundOn) {
                    resetCounters();
                    saveState();
                    showMessage(getLine(0x41, 0), splitLines(0x43), 0, 4);
                    nextState = 1;
                    return;
                }
                break;

            // Leaves the race: the score is submitted unless practiceMode or wasSelected is set, then the level and
            // its resources are released and reloaded, the soft-key strip is taken off the height again, and the game
            // returns to mode 20.
            case 8:
                if (soundOn) {
                    pushScreen(false);
                    if (!practiceMode && !callback.wasSelected) {
                        scoreBuffer[0] = playerCar.score / 10;
                        DCRappel.menuScreen.submitScore(-1, scoreBuffer, null);
                    }
                    discardLevel();
                    release();
                    loadResources(true);
                    screenHeight = GameView.getViewHeight() - softKeyBarHeight;
                    stage = 20;
                    setLabels(0, 0);
                    skipDraw = true;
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
     * Drops the race being left: its music stops and no result or reload stays pending.
     */
    private void discardLevel() {
        stopTrack();
        raceResult = 0;
        loadRacePending = false;
    }

    /**
     * Chooses the glyph sheet for later text drawing: 1 and 5 use hudData, and 2 to 4 share
     * iconTable on different images, with 3 used for the blinking prompt. Other values change
     * nothing.
     */
    public final void paintLayer(int layer) {
        switch (layer) {
            case 1:
                setGlyphSheet(bonusImage, hudData, 12, 32, 1);
                return;

            case 2:
                setGlyphSheet(iconImage, iconTable, 16, 32, -1);
                return;

            case 3:
                setGlyphSheet(iconImage2, iconTable, 16, 32, -1);
                return;

            case 4:
                setGlyphSheet(iconImage3, iconTable, 16, 32, -1);
                return;

            case 5:
                setGlyphSheet(cardImage, hudData, 12, 32, 1);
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
        if (scrollPos > loadProgress) {
            scrollPos = loadProgress;
        }
        if (stage != 0) {
            screenHeight = GameView.getViewHeight();
        }
        try {
            switch (drawState) {
                case 0:
                    fillRectColor(maxHeight, 0, 0, screenWidth, screenHeight);
                    break;

                case 1:
                    setFont(getMenuFont());
                    setClipBounds(0, screenHeight >> 1, screenWidth, screenHeight >> 1);
                    drawStringLines(splitLines(46), 0, 0, 0xFFFFFF, 0x100A);
                    break;

                case 4:
                    if (stage >= 10) {
                        if (scrollPos == 0) {
                            drawBar(0, screenHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                        }
                    } else {
                        fillRectColor(maxHeight, 0, 0, screenWidth, screenHeight);
                    }
                    if (loadProgress != 0) {
                        int offsetX = 0;
                        int offsetY = 0;
                        int fillColor = 0xFD6303;
                        int frameColor = 0x82827C;
                        if (stage >= 10) {
                            fillColor = 0xFF9600;
                            frameColor = 0x392439;
                        }
                        // The bar is 106 pixels wide and centred; scrollPos advances on every
                        // paint, and the clamp at the top of this method keeps it within
                        // loadProgress.
                        int barX = screenWidth - 106 >> 1;
                        int barY = screenHeight >> 1;
                        int filled = scale(scrollPos++, loadProgress, 106);
                        fillRectColor(frameColor, barX, barY, 106, 4);
                        fillRectColor(fillColor, barX, barY, filled, 4);
                        drawRectColor(frameColor, barX - 2, barY - 2, 110, 8);
                    }
                    break;

                case 5: {
                    fillRectColor(maxHeight, 0, 0, screenWidth, screenHeight);
                    if (shadowImage != null) {
                        drawCentered(shadowImage);
                    }
                    paintLayer(5);
                    setClipBounds(0, 0, screenWidth, screenHeight);
                    // Vertically centres the wrapped text. Example: two lines and one " " with
                    // 16-pixel lines on a 208-pixel screen leave 208 - 40 = 168, so drawing starts
                    // at y 84.
                    String s[] = wrapLines(pageTexts, screenWidth - (screenWidth >> 4));
                    int freeHeight = screenHeight;
                    for (int i1 = 0; i1 < s.length; i1++) {
                        // a single space marks a half-height gap
                        if (s[i1].equals(" ")) {
                            freeHeight -= fontHeight >> 1;
                        } else {
                            freeHeight -= fontHeight;
                        }
                    }
                    int i = freeHeight >> 1;
                    for (int j1 = 0; j1 < s.length; j1++) {
                        drawString(s[j1], 0, i, 0xFFFFFF, 2);
                        if (s[j1].equals(" ")) {
                            i += fontHeight >> 1;
                        } else {
                            i += fontHeight;
                        }
                    }
                    break;
                }

                case 6: {
                    paintLayer(2);
                    String as[] = wrapLines(splitLines(speedTable[scrollMessage]), screenWidth - 8);
                    int promptHeight = fontHeight << 1;
                    int messageHeight = as.length * fontHeight;
                    // Whole expression is halved because >> binds last. Example with 16-pixel
                    // lines, 3 text lines and height 208: (208 - 32 - 48 - 4 - 32) / 2 = 46.
                    int promptY = screenHeight - (fontHeight << 1) - messageHeight - 4 - promptHeight >> 1;
                    if (scrollPos == 0) {
                        drawBar(0, screenHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                        setClipBounds(0, screenHeight - messageHeight - fontHeight, screenWidth, messageHeight);
                        drawStringLines(as, 0, 0, maxWidth, 10);
                    }
                    // While loading, the screen shows the message and a bar below clipY; after
                    // loading it shows a prompt that switches glyph sheet every 5 repaints.
                    if (loadProgress != 0) {
                        setClipBounds(0, promptY, screenWidth, fontHeight);
                        drawString(getLine(46, 0), 0, 0, maxWidth, 2);
                        int offsetX = 0;
                        int offsetY = 0;
                        int fillColor = 0xFF9600;
                        int frameColor = 0x392439;
                        int barX = screenWidth - 106 >> 1;
                        int barY = clipY + fontHeight + 4;
                        int filled = scale(scrollPos++, loadProgress, 106);
                        fillRectColor(frameColor, barX, barY, 106, 4);
                        fillRectColor(fillColor, barX, barY, filled, 4);
                        drawRectColor(frameColor, barX - 2, barY - 2, 110, 8);
                        break;
                    }
                    blinkCounter++;
                    String promptLines[] = wrapText(getLine(113, 0), screenWidth - 8);
                    if (blinkCounter % 10 < 5) {
                        paintLayer(3);
                    } else {
                        paintLayer(2);
                    }
                    setClipBounds(0, promptY, screenWidth, fontHeight << 1);
                    for (int k2 = 0; k2 < promptLines.length; k2++) {
                        drawString(promptLines[k2], 0, k2 * (fontHeight + 4), maxWidth, 2);
                    }
                    break;
                }

                // Same prompt as state 6, but drawn only on 5 repaints out of every 10, so it
                // blinks on and off.
                case 7: {
                    blinkCounter++;
                    drawBar(0, screenHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                    paintLayer(2);
                    String as[] = wrapLines(splitLines(speedTable[scrollMessage]), screenWidth - 8);
                    int promptHeight = fontHeight << 1;
                    int messageHeight = as.length * fontHeight;
                    int promptY = screenHeight - (fontHeight << 1) - messageHeight - 4 - promptHeight >> 1;
                    String promptLines[] = wrapText(getLine(113, 0), screenWidth - 8);
                    if (blinkCounter % 10 < 5) {
                        paintLayer(2);
                        setClipBounds(0, promptY, screenWidth, fontHeight << 1);
                        for (int k2 = 0; k2 < promptLines.length; k2++) {
                            drawString(promptLines[k2], 0, k2 * (fontHeight + 4), maxWidth, 2);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        } catch (Exception _ex) {
        }
        if (stage != 0 && stage != 41) {
            screenHeight = GameView.getViewHeight() - softKeyBarHeight;
        }
    }

    /**
     * Starts the loading bar at 0 of totalSteps steps and picks the speedTable entry with
     * nextRandom(9).
     */
    private void startTextScroll(int totalSteps) {
        loadProgress = totalSteps;
        scrollPos = 0;
        scrollMessage = nextRandom(9);
        setState(scrollStep);
    }

    /**
     * Advances the bar one step, never beyond loadProgress, and repaints.
     */
    private void advanceScroll() {
        if (scrollPos < loadProgress) {
            scrollPos++;
        }
        setState(scrollStep);
    }

    /**
     * loadProgress 0 hides the bar, so state 6 then shows its prompt instead; the soft-key strip is
     * taken off the height again.
     */
    private void stopScroll() {
        loadProgress = 0;
        screenHeight = GameView.getViewHeight() - softKeyBarHeight;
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
            language = r.readByte();
            soundActive = r.readByte() != 0;
            // readByte is signed: values above 2 are capped to 2, and negative values are kept as
            // read.
            volumeLevel = r.readByte();
            if (volumeLevel > 2) {
                volumeLevel = 2;
            }
            difficulty = r.readShort();
            collectedMask = r.readShort();
            // Each of the 11 levels has an int score, a byte star count and a boolean bonus flag,
            // 6 bytes per level.
            for (int i = 0; i < 11; i++) {
                levelScores[i] = r.readInt();
                levelStars[i] = r.readByte();
                levelFlags[i] = r.readBoolean();
            }
            extraCount = r.readInt();
            extra = r.readInt();
            completedMask = r.readByte();
            unlockMask = r.readByte();
            for (int i = 0; i < 27; i++) {
                bonusFlags[i] = r.readInt();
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

	/*
	 * Holds the game's shared UI state and draws with it: saved progress, soft-key labels, sprite
	 * frames and text in either a system font or a glyph sheet. Drawing goes through the graphics
	 * field. A clip box (clipX..clipHeight) set by setClipBounds positions and aligns text and
	 * sprites, and most draw calls reset the real Graphics clip when they finish. Text runs from
	 * drawString through optional wrapping (wrapLines, then wrapText) to per-font rendering chosen by
	 * fontKind, which setFont or setGlyphSheet must set first. saveState serialises the progress
	 * fields into one "prefs" record, and savePrefs both writes and reads that record.
	 */

	// ** writes the saved state into a byte array and stores it as "prefs"
		private void saveState()
		{
			// The write order and widths below form the "prefs" record layout; reordering a field
			// or changing its width changes the stored format.
			try
			{
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
	
				dataOutputStream.writeByte(language);

				// One byte, 1 for true and 0 for false.
				dataOutputStream.writeByte((soundActive ? 0x01 : 0x00));

	
	
				// writeByte keeps only the low 8 bits of volumeLevel.
				dataOutputStream.writeByte(volumeLevel);
	
				dataOutputStream.writeShort(difficulty);
	
				dataOutputStream.writeShort(collectedMask);

				// Each level adds 6 bytes: score int, star byte, popup boolean.
				for (int s = 0; s < 11; s++)
				{
					dataOutputStream.writeInt(levelScores[s]);
					dataOutputStream.writeByte(levelStars[s]);
	
					dataOutputStream.writeBoolean(levelFlags[s]);
				}
	
	
	
				dataOutputStream.writeInt(extraCount);
				dataOutputStream.writeInt(extra);
	
				dataOutputStream.writeByte(completedMask);
				dataOutputStream.writeByte(unlockMask);
	
	
				for (int m = 0; m < (3 * 9); m++)
				{
					dataOutputStream.writeInt(bonusFlags[m]);
				}
	
				dataOutputStream.writeBoolean(bonusTwoDone);
	
				dataOutputStream.writeBoolean(bonusThreeDone);
				dataOutputStream.writeBoolean(bonusOneDone);
	
				// Any exception in this method is caught and dropped, so a failed save gives no
				// signal.
				savePrefs(byteArrayOutputStream.toByteArray());
			}
			catch (Exception e)
			{
			}
		}
	
		// ** stores the given data, or reads it back when none is given
		private static byte[] savePrefs(byte[] state)
		{
			// A null argument selects reading, so the same method is used for both load and store.
			if (state != null)
			{
				GameView.saveRecord("prefs", state);
				return null;
			}
			else
			{
				return GameView.readRecord("prefs");
			}
		}

	private void setLabels(int topTextIndex, int bottomTextIndex)
	{

		// Stores the label indexes and blanks both soft keys; softKeysDirty marks that the text is
		// to be painted on the canvas, and drawLabels clears it.
		if (!"MIDP2TouchScreenCanvas_KE850".startsWith("MIDP1"))
		{
			leftSoftKey = topTextIndex;
			rightSoftKey = bottomTextIndex;
			GameView.updateSoftKey(5, 0);
			GameView.updateSoftKey(1, 0);
			GameView.setLabel(5, "");
			GameView.setLabel(1, "");
			softKeysDirty = true;
		}
		else
		{


			leftSoftKey = topTextIndex;
			rightSoftKey = bottomTextIndex;

			previousRightText = leftSoftKeyText;
			previousLeftText = rightSoftKeyText;

			if (leftSoftKey >= 0)
			{
				if (leftSoftKey == 22)
				{
					leftSoftKeyText = GameView.readString(10);
				}
				else
				{
					leftSoftKeyText = getLine(49, leftSoftKey);
				}
			}

			if (rightSoftKey >= 0)
			{
				if (rightSoftKey == 22)
				{
					rightSoftKeyText = GameView.readString(10);
				}
				else
				{
					rightSoftKeyText = getLine(49, rightSoftKey);
				}
			}

			if ((currentScene == 4) || (menuType == 5))
			{
				animCounter = 0;
			}
			if ((((previousRightText.equals(leftSoftKeyText)) && (previousLeftText.equals(rightSoftKeyText))) || (currentScene == 0 && (clearSprites != 4))))
			{

				if ((currentScene == 4) || (menuType == 5))
				{
					animCounter = 0;
				}
				if ((currentScene == 0) || (currentScene == 15))
				{
					animCounter++;
					if ((animCounter > 2))
					{
						return;
					}
				}
				else
				{
					animCounter = 0;
					return;
				}
			}

			GameView.setLabel(5, leftSoftKeyText);
			GameView.setLabel(1, rightSoftKeyText);
			GameView.updateSoftKey(5, 0);
			GameView.updateSoftKey(1, 0);

		}
	}

	/**
	 * Paints the soft-key bar in a strip of height offset just below screenHeight, then draws both
	 * labels inside it.
	 */
	private void drawLabels()
	{
		softKeysDirty = false;

		paintLayer(1);

		// The clip box becomes the bar strip, so the fill and the label alignment both use the
		// bar's bounds.
		setClipBounds(0, screenHeight, screenWidth, softKeyBarHeight);
		fillRectColor(backColor, clipX, clipY, clipWidth, clipHeight);

		// Temporarily growing screenHeight lets the full-screen clip that drawString sets reach
		// the bar.
		screenHeight += softKeyBarHeight;

		try
		{

			// A negative index keeps the label string already held.
			if (leftSoftKey >= 0)
			{
				// Index 22 reads whole string 10 instead of a line of string 49.
				if (leftSoftKey == 22)
				{
					leftSoftKeyText = GameView.readString(10);
				}
				else
				{
					leftSoftKeyText = getLine(49, leftSoftKey);
				}
			}

			if (rightSoftKey >= 0)
			{
				if (rightSoftKey == 22)
				{
					rightSoftKeyText = GameView.readString(10);
				}
				else
				{
					rightSoftKeyText = getLine(49, rightSoftKey);
				}
			}

			// ** flags 4: bottom aligned, 5: bottom and right aligned
			drawString(rightSoftKeyText, 1, 0, maxWidth, 4);
			drawString(leftSoftKeyText, -1, 0, maxWidth, 5);
		}
		catch (Exception e)
		{
		}
		// Sits outside the try, so screenHeight is restored even when drawing throws.
		screenHeight -= softKeyBarHeight;

	}

	/**
	 * Splits a text resource on the two-character sequence backslash followed by n, not on a
	 * newline character.
	 */
	private static String[] splitLines(int id)
	{
		String indivTxt = GameView.readString(id);

		int count = 0;
		int[] delim = new int[256];

		// Stopping one short of the end keeps charAt(i + 1) in range; at most 255 separators fit
		// in delim.
		for (int i = 0; i < (indivTxt.length() - 1); i++)
		{
			if (indivTxt.charAt(i) == '\\' && indivTxt.charAt(i + 1) == 'n')
			{
				delim[count++] = i;
			}
		}

		// The string length serves as the final delimiter; e.g. "A\\nB" gives delim {1, 4} and
		// lines "A" and "B", each start skipping the 2 separator characters.
		delim[count++] = indivTxt.length();
		int startPos = 0;
		String[] lines = new String[count];
		for (int i = 0; i < count; i++)
		{
			lines[i] = indivTxt.substring(startPos, delim[i]);
			// Empty pieces become a single space, so callers never get an empty label.
			if (lines[i].equals("")) lines[i] = " ";
			startPos = delim[i] + 2;
		}
		return lines;
	}

	/**
	 * Re-reads and re-splits the resource on every call; a line past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getLine(int id, int line)
	{
		return splitLines(id)[line];
	}

	/**
	 * Recolours a PNG in place by editing its PLTE palette chunk, then decodes the bytes. Palette
	 * entries whose top nibbles match oldColors[j] take newColors[j].
	 */
	public final Image createRemappedImage(byte[] imageData, byte[][] oldColors, int newColors[])
	{		
	

		if (oldColors != null && newColors != null)
		{
			// locate PLTE chunk
			int pltPos = 32;
			// The scan for the "PLTE" chunk type starts at byte 32, and nothing bounds it if the
			// type is absent.
			while (!(imageData[pltPos] == 'P' && imageData[pltPos + 1] == 'L' && imageData[pltPos + 2] == 'T'
					&& imageData[pltPos + 3] == 'E'))
				pltPos++;
			int pltStart = pltPos;
			// After this step pltPos points at the palette data, and pltPos - 6 and - 5 are the
			// low two bytes of the 4-byte chunk length before the type.
			pltPos += 4;
			// get length of chunk
			int len = ((imageData[pltPos - 6] & 0xFF) << 8) | (imageData[pltPos - 5] & 0xFF);
			// scan palette for old colours
			for (int i = 0; i < len; i += 3)
			{
				// Only each colour's high nibble is compared, so 0x3A and 0x35 match. The first
				// matching j wins, and oldColors needs at least newColors.length rows.
				boolean matched = false;
				for (int j = 0; !matched && j < newColors.length; j++)
					if ((imageData[pltPos + i] & 0xF0) == (oldColors[j][0] & 0xF0)
							&& (imageData[pltPos + i + 1] & 0xF0) == (oldColors[j][1] & 0xF0)
							&& (imageData[pltPos + i + 2] & 0xF0) == (oldColors[j][2] & 0xF0))
					{
						// replace colour
						imageData[pltPos + i] = (byte) ((newColors[j] >> 16) & 0xFF);
						imageData[pltPos + i + 1] = (byte) ((newColors[j] >> 8) & 0xFF);
						imageData[pltPos + i + 2] = (byte) ((newColors[j]) & 0xFF);
						matched = true;
					}
			}
			// update CRC
			int crcPos = pltPos + len;
			int crc = crc32(imageData, pltStart, len + 4);
			imageData[crcPos] = (byte) ((crc & 0xFF000000) >> 24);
			imageData[crcPos + 1] = (byte) ((crc & 0xFF0000) >> 16);
			imageData[crcPos + 2] = (byte) ((crc & 0xFF00) >> 8);
			imageData[crcPos + 3] = (byte) (crc & 0xFF);
		}
		// imageData has been modified, so the caller's array now holds the recoloured PNG.
		return Image.createImage(imageData, 0, imageData.length);
	}

	/**
	 * Standard reflected CRC-32, as used by PNG, built from a lazily filled 256-entry table.
	 */
	private int crc32(byte[] buf, int off, int num)
	{
		int crc = 0xffffffff;
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int c = i;
				for (int j = 0; j < 8; j++)
				{
					if ((c & 1) == 1)
					{
						c = 0xedb88320 ^ (c >>> 1);
					}
					else
					{
						c >>>= 1;
					}
				}
				crcTable[i] = c;
			}
		}
		for (int i = 0; i < num; i++)
		{
			// Processes one byte per step with the low byte as table index; the final XOR inverts
			// all bits, as the standard requires.
			crc = crcTable[(crc ^ buf[off + i]) & 0xFF] ^ (crc >>> 8);
		}
		return (crc ^ 0xffffffff);
	}

	

	/**
	 * Reads big-endian byte pairs; an odd trailing byte is ignored.
	 */
	public static short[] bytesToShorts(byte[] b) {
        final short[] s = new short[b.length / 2];
        for (short i = 0, p = 0; i < s.length; i++)
            s[i] = (short) ((b[p++] & 0xff) << 8 | b[p++] & 0xff);
        return s;
    }

	/**
	 * Fills a 2×2 white image, draws two pixels with alpha 0x80 through drawRGB, and reads the
	 * pixels back into d; a second drawRGB with scan length 0 runs inside a try.
	 */
	private void checkDrawRgbSupport()
	{

		Image i = Image.createImage(2, 2);
		Graphics imgGr = i.getGraphics();
		imgGr.setClip(0, 0, 2, 2);
		imgGr.setColor(0xFFFFFF);
		imgGr.fillRect(0, 0, 2, 2);
		int[] d = { 0x80000000, 0x80000000, 0, 0 };
		imgGr.drawRGB(d, 0, 2, 0, 0, 2, 1, true);
		i.getRGB(d, 0, 2, 0, 0, 2, 2);


		try
		{
			imgGr.drawRGB(d, 0, 0, 0, 0, 2, 2, true);
			i.getRGB(d, 0, 2, 0, 0, 2, 2);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Integer proportion with truncation, e.g. scale(3, 4, 100) = 75; a max of 0 throws
	 * ArithmeticException.
	 */
	private static int scale(int v, int max, int dest)
	{
		return (dest * v) / max;
	}

	/**
	 * Returns a value in 0..max-1 for positive max: one state byte is scaled by max and divided by
	 * 256. E.g. byte 200 and max 10 give 2000 >> 8 = 7.
	 */
	public final int nextRandom(int max)
	{

		// The index is pre-incremented inside the subscript, so the word at the old index is XORed
		// with its successor and the index advances one step.
		randomState[randomIndex % 5] ^= randomState[++randomIndex % 5];
		if (randomIndex > 23)
		{
			randomIndex = 0;
		}
		randomValue = ((randomState[randomIndex % 5] >> randomIndex) & 0xFF);
		randomValue = (randomValue * max) >> 8;
		return randomValue;
	}

	/**
	 * Reads three big-endian 64-entry short tables from one asset at byte offsets 0, 128 and 256,
	 * so the asset needs at least 384 bytes.
	 */
	public static void loadTables()
	{
		byte[] data = GameView.loadAsset(65537);
		charMapKeys = new short[64];
		charMapValues = new short[64];
		charWidths = new short[64];

		for (int i = 0; i < 64; i++)
		{
			charMapKeys[i] = (short) (((data[i << 1] & 0xFF) << 8) | (data[(i << 1) + 1] & 0xFF));
			charMapValues[i] = (short) (((data[128 + (i << 1)] & 0xFF) << 8) | (data[(i << 1) + 129] & 0xFF));
			charWidths[i] = (short) (((data[256 + (i << 1)] & 0xFF) << 8) | (data[(i << 1) + 257] & 0xFF));
		}
	}

	private void setColor(int color)
	{

		graphics.setColor(color);

	}

	

	/**
	 * Leaves the Graphics clip set to this rectangle for later draws.
	 */
	private void fillRectColor(int color, int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
		setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	private void drawRectColor(int color, int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
		setColor(color);
		// MIDP drawRect covers width + 1 pixels, so subtracting 1 keeps the outline inside w × h.
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Draws lines on every even row and column, leaving only odd/odd pixels uncovered; e.g. a 4×4
	 * area keeps (1,1), (1,3), (3,1) and (3,3).
	 */
	private void drawCheckerboard(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
		setColor(0x11);
		for (int dy = 0; dy < h; dy += 2)
		{
			graphics.fillRect(x, y + dy, w, 1);
		}
		for (int dx = 0; dx < w; dx += 2)
		{
			graphics.fillRect(x + dx, y, 1, h);
		}
	}

	private void drawCentered(Image img)
	{
		// Half the spare space on each axis, e.g. a 100-wide image on a 240-wide screen lands at x
		// 70.
		drawImageClipped(img, 0, 0, img.getWidth(), img.getHeight(), (screenWidth - img.getWidth()) >> 1,
				(screenHeight - img.getHeight()) >> 1);
	}

	private void drawAt(Image img, int x, int y)
	{
		drawImageClipped(img, 0, 0, img.getWidth(), img.getHeight(), x, y);
	}

	private void drawImageClipped(Image image, int sx, int sy, int sw, int sh, int dx, int dy)
	{
		// Skips images wholly off screen before any clip is touched.
		if (dx + sw < 0 || dy + sh < 0 || dx >= screenWidth || dy >= screenHeight)
		{
			return;
		}
	
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.clipRect(dx, dy, sw, sh);
			// 0x14 is TOP | LEFT. The whole image is offset so source point (sx, sy) lands at (dx,
			// dy), and the clip shows only the sw × sh part.
			graphics.drawImage(image, dx - sx, dy - sy, 0x14);
		
	}

	public final void drawByteSprite(Image img, int x, int y, int index, byte[] data)
	{
		// 0x6000 turns on culling and clipping against the box, here the full screen.
		drawByteSpriteClipped(img, x, y, index, data, 0x6000, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Frames are 6 signed bytes: x offset, y offset, width, height, then the sheet x and y of the
	 * frame. The image is drawn shifted so that sheet point lands at (spriteX, spriteY).
	 */
	private void drawByteSpriteClipped(Image image, int x, int y, int frame, byte[] data, int transform, int cx, int cy, int cw, int ch)
	{

		int index = frame * 6;
		int spriteX = x + data[index++];
		int spriteY = y + data[index++];
		byte spriteW;
		if ((spriteW = data[index++]) == 0)
		{
			// Width 0 marks an empty frame, which is skipped.
			return;
		}
		byte spriteH = data[index++];
		// A 128 bias maps the signed bytes to sheet coordinates 0..255; e.g. a stored -28 means
		// 100.
		int refX = 128 + data[index++];
		int refY = 128 + data[index];

		// Bit 0x10 positions the sprite in the box: 2 centres it or 1 right-aligns it
		// horizontally; 8 centres it or 4 bottom-aligns it vertically.
		if ((transform & 0x10) != 0)
		{
			spriteX += cx;
			spriteY += cy;
			if ((transform & 2) != 0)
			{
				spriteX += (cw - spriteW) >> 1;
			}
			else if ((transform & 1) != 0)
			{
				spriteX += cw - spriteW;
			}
			if ((transform & 8) != 0)
			{
				spriteY += (ch - spriteH) >> 1;
			}
			else if ((transform & 4) != 0)
			{
				spriteY += ch - spriteH;
			}
		}

		// With 0x6000 set, sprites that miss the box entirely are dropped before the clip changes.
		if (((transform & 0x6000) != 0)
				&& ((spriteX >= (cx + cw)) || (spriteY >= (cy + ch)) || ((spriteX + spriteW) <= cx) || ((spriteY + spriteH) <= cy)))
		{
			return;
		}
		if ((transform & 0x6000) == 0)
		{
			graphics.setClip(spriteX, spriteY, spriteW, spriteH);
		}
		else
		{
			graphics.setClip(cx, cy, cw, ch);
			graphics.clipRect(spriteX, spriteY, spriteW, spriteH);
		}

			graphics.drawImage(image, spriteX - refX, spriteY - refY, 0x14);
	
		// The clip always ends as the full screen, so later draws need not reset it.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void drawShortSprite(Image img, int x, int y, int index, short[] data)
	{
		drawShortSpriteClipped(img, x, y, index, data, 0x6000, 0, 0, screenWidth, screenHeight);
	}

	private void drawShortSpriteClipped(Image image, int x, int y, int frame, short[] data, int transform, int cx, int cy, int cw, int ch)
	{

		int index = frame * 6;
		int spriteX = x + data[index++];
		int spriteY = y + data[index++];
		short spriteW;
		if ((spriteW = data[index++]) == 0)
		{
			return;
		}
		short spriteH = data[index++];
		// Unlike the byte version, sheet coordinates are stored directly with no 128 bias.
		short refX = data[index++];
		int refY = data[index];

		if ((transform & 0x10) != 0)
		{
			spriteX += cx;
			spriteY += cy;
			if ((transform & 2) != 0)
			{
				spriteX += (cw - spriteW) >> 1;
			}
			else if ((transform & 1) != 0)
			{
				spriteX += cw - spriteW;
			}
			if ((transform & 8) != 0)
			{
				spriteY += (ch - spriteH) >> 1;
			}
			else if ((transform & 4) != 0)
			{
				spriteY += ch - spriteH;
			}
		}

		if (((transform & 0x6000) != 0)
				&& ((spriteX >= (cx + cw)) || (spriteY >= (cy + ch)) || ((spriteX + spriteW) <= cx) || ((spriteY + spriteH) <= cy)))
		{
			return;
		}
		if ((transform & 0x6000) == 0)
		{
			graphics.setClip(spriteX, spriteY, spriteW, spriteH);
		}
		else
		{
			graphics.setClip(cx, cy, cw, ch);
			graphics.clipRect(spriteX, spriteY, spriteW, spriteH);
		}

			graphics.drawImage(image, spriteX - refX, spriteY - refY, 0x14);
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void setClipBounds(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	/**
	 * Selecting a system font switches text drawing and measuring to fontKind 1.
	 */
	private void setFont(Font font)
	{
		this.font = font;
		fontHeight = font.getHeight();
		fontKind = 1;
	}

	/**
	 * Selecting a glyph sheet switches to fontKind 2; glyphs use the same 6-entry frames as
	 * drawByteSprite.
	 */
	private void setGlyphSheet(Image glyphs, byte[] data, int lineHeight, int firstChar, int charSpacing)
	{
		fontImage = glyphs;
		glyphData = data;
		fontHeight = lineHeight;
		this.firstChar = firstChar;
		this.charSpacing = charSpacing;
		fontKind = 2;
	}

	public final void drawString(String s, int x, int y, int color, int flags)
	{
		drawStringLines(new String[] { s }, x, y, color, flags);
	}

	/**
	 * Flags: 32768 wraps to clipWidth; 8 or 4 centres or bottom-aligns the block; 2 or 1 centres
	 * or right-aligns each line; 16384 draws only if the whole block fits the box; 24576 clips to
	 * the box; 4096 outlines the text.
	 */
	private void drawStringLines(String[] lines, int x, int y, int color, int flags)
	{
		if ((flags & 32768) != 0)
		{
			lines = wrapLines(lines, clipWidth);
		}
		if ((flags & 8) != 0)
		{
			// The shift binds after the subtraction, so e.g. clipHeight 40 with two 12-pixel lines
			// moves y down by (40 - 24) >> 1 = 8.
			y += clipHeight - (fontHeight * lines.length) >> 1;
		}
		else if ((flags & 4) != 0)
		{
			y += clipHeight - (fontHeight * lines.length);
		}
		int x2 = x + clipX;
		int y2 = y + clipY;
		for (int i = 0; i < lines.length; i++)
		{
			int x3 = x2;
			int y3 = y2 + (i * fontHeight);
			if ((flags & 2) != 0)
			{
				x3 += (clipWidth - stringWidth(lines[i])) >> 1;
			}
			else if ((flags & 1) != 0)
			{
				x3 += clipWidth - stringWidth(lines[i]);
			}
			// The fit test uses the whole block, so either every line is drawn or none is.
			if (((flags & 16384) == 0) || ((y2 >= clipY) && ((y2 + (fontHeight * lines.length)) <= (clipY + clipHeight))))
			{
				switch (fontKind)
				{
					case 1:
						if ((flags & 24576) == 0)
						{
							graphics.setClip(0, 0, screenWidth, screenHeight);
						}
						else
						{
							graphics.setClip(clipX, clipY, clipWidth, clipHeight);
						}
						graphics.setFont(font);
						setColor(color);
						// The outline is eight one-pixel offset copies in outlineColor, drawn
						// before the main text so the text sits on top.
						if ((flags & 4096) != 0)
						{
							setColor(outlineColor);
							graphics.drawString(lines[i], x3 - 1, y3, Graphics.LEFT | Graphics.TOP);
							graphics.drawString(lines[i], x3 + 1, y3, Graphics.LEFT | Graphics.TOP);
							graphics.drawString(lines[i], x3, y3 - 1, Graphics.LEFT | Graphics.TOP);
							graphics.drawString(lines[i], x3, y3 + 1, Graphics.LEFT | Graphics.TOP);
							graphics.drawString(lines[i], x3 - 1, y3 - 1, Graphics.LEFT | Graphics.TOP);
							graphics.drawString(lines[i], x3 + 1, y3 + 1, Graphics.LEFT | Graphics.TOP);
							graphics.drawString(lines[i], x3 + 1, y3 - 1, Graphics.LEFT | Graphics.TOP);
							graphics.drawString(lines[i], x3 - 1, y3 + 1, Graphics.LEFT | Graphics.TOP);
						}
						setColor(color);
						graphics.drawString(lines[i], x3, y3, Graphics.LEFT | Graphics.TOP);


						break;
					case 2:
					{
						int width = 0;
						for (int j = 0; j < lines[i].length(); j++)
						{
							try
							{
								int c = lines[i].charAt(j);
								int idx;
								// Codes 32 and 160 (the non-breaking space) draw nothing.
								if (c != 32 && c != 160)
								{
									if (c >= 256)
									{
										c = charIndex(c);									
									}
									idx = c - firstChar;
									// Out-of-range glyphs are skipped; the advance below then
									// throws for them, the catch drops it, and the character adds
									// no width.
									if ((idx >= 0) && (idx < (glyphData.length / 6)))
									{

										if ((flags & 24576) != 0)
										{
											drawByteSpriteClipped(fontImage, x3 + width, y3, idx, glyphData, 0x6000, clipX, clipY, clipWidth, clipHeight);
										}
										else
										{
											drawByteSpriteClipped(fontImage, x3 + width, y3, idx, glyphData, 0x6000, 0, 0, screenWidth, screenHeight);
										}
									}
								}
								else
								{
									// spaces advance by the width of 'a' without drawing
									idx = 'a' - firstChar;
								}

								// Byte 2 of the glyph frame is its advance width.
								width += glyphData[6 * idx + 2] + charSpacing;
							}
							catch (Exception e)
							{
						
							}
						}
						break;
						}
				}
			}
		}
	}

	

	/**
	 * Must match the advances drawStringLines uses, since alignment subtracts this from clipWidth;
	 * characters that throw add nothing.
	 */
	public final int stringWidth(String s)
	{
		int w = 0;

		switch (fontKind)
		{
			case 1:
				w = font.stringWidth(s);
				break;
			case 2:
				for (int i = 0; i < s.length(); i++)
				{
					try
					{
						int ch = s.charAt(i);
							if (ch == 32 || ch == 160)
							{
								ch = 'a';
							}
							if (ch >= 256)
							{
								ch = charIndex(ch);
							}													
						
						int idx = ch - firstChar;
						
						w += glyphData[6 * idx + 2] + charSpacing;
					}
					catch (Exception e)
					{
				
					}
				}
				break;
		}
		return w;
	}

	/**
	 * These accessors read the same 6-entry frame layout; width and height return magnitudes, so a
	 * negative stored size still yields a positive value.
	 */
	public static int glyphWidth(byte[] data, int index)
	{
		return Math.abs(data[index * 6 + 2]);
	}

	public static int glyphWidth(short[] data, int index)
	{
		return Math.abs(data[index * 6 + 2]);
	}

	public static int glyphHeight(byte[] data, int index)
	{
		return Math.abs(data[index * 6 + 3]);
	}

	public static int glyphHeight(short[] data, int index)
	{
		return Math.abs(data[index * 6 + 3]);
	}

	public static int glyphOffsetX(byte[] data, int index)
	{
		return data[index * 6 + 0];
	}

	private static int glyphOffsetX(short[] data, int index)
	{
		return data[index * 6 + 0];
	}

	public static int glyphOffsetY(byte[] data, int index)
	{
		return data[index * 6 + 1];
	}

	private static int glyphOffsetY(short[] data, int index)
	{
		return data[index * 6 + 1];
	}

	/**
	 * Forcing 0x10 makes the flag's alignment bits relative to the current clip box.
	 */
	private void drawGlyphSprite(Image img, int x, int y, int idx, int flags, byte[] ga)
	{
		drawByteSpriteClipped(img, x, y, idx, ga, flags | 0x10, clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Joins the wrapped lines of every input into one array, capped at 256 lines total, and
	 * records each input's share in lineCounts.
	 */
	private String[] wrapLines(String[] lines, int w)
	{
		lineCounts = new short[lines.length];
		String[] sa = new String[256];
		int i = 0;
		for (int j = 0; j < lines.length; j++)
		{
			String[] s = wrapText(lines[j], w);
			lineCounts[j] = (short) s.length;
			for (int k = 0; k < s.length; k++)
			{
				sa[i++] = s[k];
			}
		}
		String[] s = new String[i];
		for (int j = 0; j < s.length; j++)
		{
			s[j] = sa[j];
		}
		return s;
	}

	private String[] wrapText(String s, int w)
	{

		switch (fontKind)
		{
			case 1:
				return wrapTextWithFont(s, w, font);
			case 2:
				return wrapText(s, w, glyphData, firstChar, charSpacing);
			default:
				// With no font selected the text is returned unwrapped.
				return new String[] { s };
		}

	}

	/**
	 * Get the index.
	 * 
	 * @param c
	 *            the character code
	 * @return the corresponding font index
	 */
	private static int charIndex(int c)
	{
				// A match returns 256 plus the position, e.g. charCodes[3] gives glyph 259;
				// unknown codes fall back to 32, the space code.
				for (int i = 0; i < charCodes.length; i++)
				{
					if (charCodes[i] == c)
					{
						return i + 256;
					}
				}				
		return 32;
	}

	/**
	 * Greedy wrap: adds character widths until availWidth is reached and breaks at the last space
	 * seen. Example with 5-pixel characters and width 12: "ab cd" gives "ab" and "cd".
	 */
	private String[] wrapTextWithFont(String t, int availWidth, Font font)
	{
		int i = 0;
		int start = 0, lines = 0;
		while (start < t.length())
		{
			int wordStart = start;
			int wordEnd = start;
			int width = 0;
			while (width < availWidth)
			{
				if (wordStart == t.length())
				{
					wordEnd = wordStart;
					break;
				}
				char c = t.charAt(wordStart++);

				if ((c == ' '))
				{
					wordEnd = wordStart - 1;
				}

				width += font.charWidth(c);
			}
			// With no space seen, the cut falls mid-word before the character that overflowed, or
			// after it when that character is alone, so every pass makes progress. E.g. "abcdef"
			// gives "ab" first.
			if (wordEnd == start)
			{
				if (start == (wordStart - 1)) wordEnd = wordStart;
				else wordEnd = wordStart - 1;
			}
			if (start < wordEnd)
			{
				lines++;
				// Only non-empty spans are stored, as start/end pairs that substring uses below.
				breakPositions[i++] = (short) start;
				breakPositions[i++] = (short) wordEnd;
			}
			start = wordEnd;
			// Leading spaces of the next line are skipped and never appear in the output.
			while (start < t.length() && t.charAt(start) == ' ')
			{
				start++;
			}
		}
		String[] s = new String[lines];
		lines = 0;
		// Each step consumes one start/end pair, so j advances by 2 per line.
		for (int j = 0; j < i; lines++)
		{
			s[lines] = t.substring(breakPositions[j++], breakPositions[j++]);
		}
		return s;
	}
	

	/*
	 * Keeps the state of a racing screen and draws its overlays: the HUD bars, score, time, gear and
	 * progress icons, floating popups, split-time deltas, a pool of simple physics sprites, two
	 * particle emitters and a radar marker tied to the camera scroll. Input fields are set by
	 * handleTouch and read by other code, and music is started and stopped through GameView. Per-slot
	 * state for popups, sprites and particles lives in parallel arrays indexed by slot. hudImage and
	 * animData are loaded by loadHud and must be present before drawHud, addPopup, drawPopups or
	 * drawSplit run. Positions use fixed point: sprite coordinates are shifted left by 8, and car
	 * speed, position and race time by 10.
	 */

    // Splits the text into lines that fit the given width; line bounds are kept in breakPositions.
    private String[] wrapText(String text, int maxWidth, byte[] font, int firstChar, int spacing)
    {
        // start is the first character of the line being measured. count is the number of shorts
        // written to breakPositions so far, two per line.
        int start = 0;
        int count = 0;
        while (start < text.length())
        {
            int width = 0;
            int pos = start;
            int end = start;
            // Glyph widths are added one at a time until the line reaches maxWidth. end remembers
            // the position of the last space seen, so a line normally breaks between words.
            while (width < maxWidth)
            {
                if (pos != text.length())
                {
                    int ch;
                    // A space is measured with the width of 'a' and marks a possible break just
                    // before itself.
                    if ((ch = text.charAt(pos++)) == 32)
                    {
                        ch = 97;
                        end = pos - 1;
                    }
                    if (ch >= 256)
                    {
                        ch = charIndex(ch);
                    }
                    try
                    {
                        // The font holds 6 bytes per glyph, starting at firstChar, with the
                        // advance width at offset 2. A character outside the table throws an index
                        // exception, and a width of 4 is used instead.
                        width += font[(ch - firstChar) * 6 + 2] + spacing;
                        continue;
                    }
                    catch (Exception e)
                    {
                        width += 4;
                        continue;
                    }
                }
                // Reaching the end of the text makes the rest of the text the final line, whatever
                // spaces came before.
                end = pos;
                break;
            }
            // No space fitted, so the word is cut before the character that overflowed. With
            // 4-pixel glyphs and maxWidth 10, "abcdef" stops after reading "abc" (width 12),
            // giving end 2 and a first line of "ab".
            if (end == start)
            {
                end = pos - 1;
            }
            // A line with no characters is not recorded.
            if (start < end)
            {
                breakPositions[count++] = (short) start;
                breakPositions[count++] = (short) end;
            }
            // Spaces after the break are skipped so the next line does not begin with one.
            for (start = end; start < text.length() && text.charAt(start) == ' '; start++) {}
        }
        String[] lines = new String[count >> 1];
        int k = 0;
        while (k < count)
        {
            // Java evaluates the two k++ operands left to right, so each pair reads a start and
            // then an end.
            lines[k >> 1] = text.substring(breakPositions[k++], breakPositions[k++]);
        }
        return lines;
    }

    /**
     * Starts a new music track. Any track already playing is stopped first. repeat values of zero
     * or less are passed to playSound as -1.
     */
    public final void startTrack(int newTrack, int repeat)
    {
        // While quitting or with sound off, nothing plays and currentMusic and musicMode keep
        // their previous values.
        if (!GameMidlet.getInstance().quitting && this.soundActive) {
            // Only a non-negative currentMusic counts as playing. stopTrack sets -1, so a stopped
            // track is not stopped a second time.
            if (currentMusic < 0) {
                if (currentMusic == -1) {}
            } else {
                stopTrack();
            }
            // A failure from the volume or play call is ignored, but the new track is still
            // recorded as current.
            try {
                GameView.setVolume(scale(this.volumeLevel + 1, 3, 5));
                GameView.playSound(newTrack, (repeat > 0 ? repeat : -1));
            } catch (Exception e) {
            }
            currentMusic = newTrack;
            this.musicMode = repeat;
        }
    }

    private static void stopTrack()
    {
        currentMusic = -1;
        GameView.releaseLoop();
    }

    private void releaseHud()
    {
		hudImage = null;
		animData = null;
    }

    /**
     * Loads the HUD sheet and derives the side-bar layout. cellSize is the height of frame 30,
     * cellUnit equals it, and cellCount is how many whole units fit below. For example,
     * screenHeight 320 with a cellSize of 16 gives gapSize 304 and 19 segments.
     */
    private void loadHud()
    {
		hudImage = GameView.loadImage(196608);
		animData = GameView.loadAsset(131103);
		cellSize = glyphHeight(animData, 30);
		glyphHeight(animData, 0);
		cellUnit = cellSize;
        gapSize = screenHeight - cellUnit;
        cellCount = gapSize / cellSize;
    }

    /**
     * Draws the HUD from hudImage and animData, so loadHud must have run first. The left bar is a
     * column of frame 30 capped by frame 31. The top bar is a row of frame 4 tiles closed by frame
     * 5.
     */
    private void drawHud()
    {
		int offY = glyphOffsetY(animData, 50);
        // Because loadHud sets cellUnit equal to cellSize, this first tile lands at y 0.
        drawByteSprite(hudImage, 0, (cellUnit << 1) - (cellSize << 1),
					   30, animData);
        for (int g = 0; g < cellCount; ++g) {
            drawByteSprite(hudImage, 0, (cellUnit << 1)
							+ (g * cellSize), 30, animData);
        }
        drawByteSprite(hudImage, 0, screenHeight - cellSize,
					   31, animData);

        // Tiles start two units in and stop one unit before the right edge, where frame 5 closes
        // the row.
        for (int s = cellSize << 1; s < screenWidth - cellSize; s += cellSize)
		{
			drawByteSprite(hudImage, s, 0, 4, animData);
		}
        drawByteSprite(hudImage, screenWidth - cellSize, 0, 5,
					   animData);

		paintLayer(1);
        // The text starts one and a half units in, plus one digit's width.
        int textX = cellSize + (cellSize >> 1)
				   + stringWidth("0");
        String scoreText = formatNumber(playerCar.score);
        // Race mode 2 shows only the clock. Other modes show the 4-digit score and then the clock.
        // Each text is clipped to the width of its template string.
        if (gameType == 2)
		{
			drawByteSprite(hudImage, cellSize, 0, 6, animData);
            setClipBounds(textX, 0,
						 stringWidth("00:00:00"),
						 glyphHeight(animData, 4));
			drawString(formatTime(raceTime, true), 0, -3, maxWidth, 8);
		}
		else
		{
			drawByteSprite(hudImage, cellSize, 0, 3, animData);
			drawByteSprite(hudImage,
						   textX + stringWidth("0000"),
						   0, 6, animData);
            setClipBounds(textX, 0, stringWidth("0000"),
						 glyphHeight(animData, 4));
            drawString(scoreText, 0, -3, maxWidth, 8);
            setClipBounds(textX + stringWidth("0000") + glyphWidth(animData, 5)
						 - 8 - 2, 0,
						 stringWidth("00:00:00"),
						 glyphHeight(animData, 4));
            drawString(formatTime(raceTime, true), 0, -3, maxWidth, 8);
		}

		// speed indicator
		int iconGear = 0;
        // Picks the gear icon: 1 when state is 10 or speed is exactly 8192, 2 when speed is below
        // 3328, otherwise 0. Each car color owns a block of 10 frames, so color 2 in gear 1 uses
        // frame 21.
        if (playerCar.state != 10 && playerCar.speed != 8192)
		{
			if (playerCar.speed < 3328) {
				iconGear = 2;
			}
        } else {
			iconGear = 1;
		}
		drawByteSprite(hudImage, 0, 0, 0 + selectedCar * 10 + iconGear, animData);

        // Frame 32 is shown once progress reaches 3 plus laps[0]. Otherwise frame 43 minus
        // progress is drawn, with frame 47 minus progress laid over it when frameCount % 20 is
        // above 10, so it blinks. For example, progress 1 shows frame 42 and blinks frame 46.
        if (playerCar.progress == 3 + playerCar.laps[0])
		{
			drawByteSprite(hudImage, 0, cellSize, 32, animData);
        } else {
			drawByteSprite(hudImage, 0, cellSize,
						  43 - playerCar.progress, animData);
            if (this.frameCount % 20 > 10)
			{
				drawByteSprite(hudImage, 0, cellSize,
							  47 - playerCar.progress, animData);
			}
		}
		// progress along the track
        if (!lowDetail && gameType != 3)
		{
			int length = this.mapHeight;
			drawByteSprite(hudImage, 0,
						  cellUnit - (cellUnit >> 2)
						  + (this.rival.position >> 10) * gapSize
						  / length - offY, 53, animData); // rival marker
			drawByteSprite(hudImage, 0,
						  cellUnit - (cellUnit >> 2)
						  + (playerCar.position >> 10) * gapSize
						  / length - offY, 50 + selectedCar, animData);
		}

        // A tile icon is centered in a 28 by 28 box at the top-right corner. Tile kinds 14 and 15
        // pick frames 144 and 155, and any other kind falls back to frame 0.
        if (playerCar.tileIndex != -1)
		{
			int iconTile = 0;
            switch (Screen.tiles[playerCar.tileIndex].kind)
			{
				case 14:
					iconTile = 144;
					break;
				case 15:
					iconTile = 155;
					break;
				default:
					break;
			}
			int iconX = screenWidth - 28
					+ ((28 - glyphWidth(Screen.glyphData[0], iconTile)) >> 1)
					- glyphOffsetX(Screen.glyphData[0], iconTile);
			int iconY = ((28 - glyphHeight(Screen.glyphData[0], iconTile)) >> 1)
					- glyphOffsetY(Screen.glyphData[0], iconTile);
			drawByteSprite(Screen.images[0], iconX, iconY, iconTile, Screen.glyphData[0]);
		}
    }

	/**
	 * Left-pads with zeros to four digits, so 7 gives "0007" and 42 gives "0042". Values of 1000
	 * and above are left unchanged.
	 */
	private static String formatNumber(int number)
    {
		String s = "";
        if (number < 10) {
			s = "000";
        } else if (number < 100) {
			s = "00";
        } else if (number < 1000) {
			s = "0";
		}
		String r;
        return r = new StringBuffer().append(s).append(number).toString();
	}

    private static String formatTime(int time, boolean scaled)
    {
        if (scaled)
		{
            // Scaled times count in units of 1024 race ticks, and each tick is treated as 39
            // milliseconds.
            time = (time >> 10) * 39;
		}

        int totalSeconds = time / 1000;
        // The third field is hundredths of a second mapped onto 0 to 59. A scaled raceTime of
        // 102400 gives 3900 ms, so 3 seconds, and 60 * 90 / 100 = 54, which prints "00:03:54".
        int fraction = 60 * ((time - totalSeconds * 1000) / 10) / 100;
		// Anything above 3000 seconds is shown as a fixed all-nines string.
		if (totalSeconds > 3000)
		{
			return "99:99:99";
		}
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
		// The string is built from the last field back to the first, padding each field to two
		// digits.
		String pad = "";
		if (fraction < 10) {
			pad = "0";
		}
		String a = new StringBuffer().append(pad).append(fraction).toString();
		String b = new StringBuffer().append(":").append(a).toString();
        String c;
		if (seconds < 10) {
            c = new StringBuffer().append("0").append(seconds).append(b).toString();
        } else {
            c = new StringBuffer().append(seconds).append(b).toString();
		}
		String d = new StringBuffer().append(":").append(c).toString();
		String result;
        if (minutes < 10) {
            result = new StringBuffer().append("0").append(minutes).append(d).toString();
        } else {
            result = new StringBuffer().append(minutes).append(d).toString();
		}
        return result;
    }

    /**
     * Allocates the ten popup slots on the first call only, then zeroes every slot and rewinds
     * popupNext.
     */
    private static void initPopupArrays()
    {
        if (sideTable == null)
		{
            sideTable = new int[10];
            sidePattern = new int[10];
            popupAge = new int[10];
            popupKind = new int[10];
		}
        for (int i = 0; i < sideTable.length; ++i)
		{
            sideTable[i] = 0;
            sidePattern[i] = 0;
            popupAge[i] = 0;
            popupKind[i] = 0;
            popupNext = 0;
		}
    }

    public final void addPopup(int x,
            int y, int kind)
    {
        sideTable[popupNext] = x;
		// The stored y is shifted by frame 70's vertical offset, so the popup frame is drawn with
		// its anchor at the given y.
		sidePattern[popupNext] = y - glyphOffsetY(animData, 70);
        popupAge[popupNext] = 0;
        popupKind[popupNext] = kind;
        // The write index cycles over slots 0 to 8, so a new popup replaces the one added nine
        // calls earlier.
        popupNext = (popupNext + 1) % 9;
    }

    private static void movePopups()
    {
        for (int i = 0; i < 10; ++i)
		{
            // A popup is live while its age is under POPUP_DURATION. Each frame it moves up by the
            // player's speed in whole pixels, speed >> 10.
            if (popupAge[i] < POPUP_DURATION) {
                sidePattern[i] -= playerCar.speed >> 10;
                ++popupAge[i];
            }
        }
    }

    private void drawPopups()
    {
        for (int k = 0; k < 10; ++k) {
            if (popupAge[k] < POPUP_DURATION) {
				// Kind 50 uses frame 71, and every other kind uses frame 70.
				drawByteSprite(hudImage, sideTable[k], sidePattern[k], 70
							   + (popupKind[k] == 50 ? 1 : 0), animData);
            }
        }
    }

    /**
     * Records a checkpoint time in the next split slot and works out the change from the time
     * stored there before. Race mode 2 uses the 3-entry time-trial table, and other modes use the
     * 27-entry table.
     */
    public final void addSplit(int x, int y)
    {
		// While an earlier delta is still on screen, new splits are ignored and timerSlot does
		// not move.
		if (this.timerFlash > 0)
		{
			return;
		}
        if (gameType == 2)
		{
            // The delta is only displayed when the slot already held a time. The first pass just
            // stores raceTime.
            if (this.pickCounts[this.timerSlot] > 0)
			{
				this.timerFlash = 20;
			}
			this.timerDelta = raceTime - this.pickCounts[this.timerSlot];
			this.pickCounts[this.timerSlot] = raceTime;
		}
		else
		{
            if (this.bonusFlags[this.timerSlot] > 0)
			{
				this.timerFlash = 20;
			}
			this.timerDelta = raceTime - this.bonusFlags[this.timerSlot];
			this.bonusFlags[this.timerSlot] = raceTime;
		}
		this.markX = x;
		this.markY = y;
		this.timerSlot++;
    }

    // Draws the difference to the previous split time, rising while it fades out.
    private void drawSplit()
    {
		if (this.timerFlash > 0)
		{
			int t;
            // Converts the delta the same way as formatTime. seconds is its whole seconds,
            // fraction is 0 to 59, and d and e are their tens digits. A delta of 5120 gives 195
            // ms, so seconds 0 and fraction 11, and the digits drawn are 0, 1 and 1.
            int seconds = Math.abs(t = (this.timerDelta >> 10) * 39) / 1000;
            int fraction = 60 * ((Math.abs(t) - seconds * 1000) / 10) / 100;
            int d = seconds / 10;
			int e = fraction / 10;
			// The y is offset by the remaining timer, which shrinks from 20 toward 0 over the
			// display.
			int y = this.markY - this.timerFlash;
			int x = this.markX;
            // A positive delta draws frame 74 and a negative one frame 75. A zero delta draws no
            // sign. The digits use frames 60 to 69.
            if (this.timerDelta != 0)
			{
				drawByteSprite(hudImage, x, y, 74
							  + (this.timerDelta < 0 ? 1 : 0), animData);
				x += glyphWidth(animData, 74);
			}
			if (seconds > 9)
			{
				drawByteSprite(hudImage, x, y, 60 + d, animData);
				x += glyphWidth(animData, 60 + d);
				drawByteSprite(hudImage, x, y, 60 + seconds - d * 10,
							  animData);
				x += glyphWidth(animData, 60 + seconds - d * 10);
			}
			else
			{
				drawByteSprite(hudImage, x, y, 60 + seconds,
							  animData);
				x += glyphWidth(animData, 60 + seconds);
			}
			drawByteSprite(hudImage, x, y, 76, animData); // separator
			x += glyphWidth(animData, 76);
			drawByteSprite(hudImage, x, y, 60 + e, animData);
			x += glyphWidth(animData, 60 + e);
			drawByteSprite(hudImage, x, y,
						  60 + fraction - e * 10, animData);
			x += glyphWidth(animData, 60 + fraction - e * 10);
			drawByteSprite(hudImage, x, y, 77, animData);
			--this.timerFlash;
		}
    }

    /**
     * Places a sprite in the first free slot among the first maxCount slots. Slots with an alive
     * count of zero or less are free. When every slot is busy the sprite is dropped. The given
     * point is its center, and the position is stored in 8-bit fixed point.
     */
    public static void spawnSprite(int startX, int startY, int vx, int vy,
                                   int baseFrame, int gravity, int duration,
								   int width, int height, int maxCount,
                                   int frameCount)
    {
		int i;
		startX -= (width >> 1);
		startY -= (height >> 1);
		for (i = 0; i < maxCount && spriteAlive[i] > 0; ++i)
		{
		}
        if (i == maxCount) {
			return;
        }
		spriteAlive[i] = duration;
		spriteX[i] = startX << 8;
		spriteY[i] = startY << 8;
		spriteVx[i] = vx;
		spriteVy[i] = vy;
		spriteW[i] = width;
		spriteH[i] = height;
		spriteDrawY[i] = baseFrame;
		spriteGravity[i] = gravity;
		spriteFrame[i] = 0;
		spriteFrames[i] = frameCount;
    }

    /**
     * Velocities are in 1/256 pixel per frame, and each frame adds GRAVITY times the sprite's
     * gravity factor to vy. The animation frame steps every fourth tick of the lifetime and wraps
     * at spriteFrames.
     */
    private static void updateSprites(int maxCount)
    {
        for (int i = 0; i < maxCount; ++i) {
            if (spriteAlive[i] > 0) {
				spriteX[i] += spriteVx[i];
				spriteY[i] += spriteVy[i];
				spriteVy[i] += (GRAVITY * spriteGravity[i]);
				--spriteAlive[i];
                if (spriteAlive[i] % 4 == 0)
				{
                    spriteFrame[i] = (spriteFrame[i] + 1 <
										spriteFrames[i] ? spriteFrame[i] + 1 : 0);
				}
			}
		}
    }

    public final void drawSprites()
    {
		graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 30; ++i)
		{
            if (spriteAlive[i] > 0)
			{
				// spriteX >> 9 is half the x in pixels, so screen y is raised by both the camera
				// scroll and half the sprite's x.
				drawByteSprite(effectImage, spriteX[i] >> 8,
							((spriteY[i] >> 8) - (viewY
							 + (spriteX[i] >> 9))),
							  spriteDrawY[i] + spriteFrame[i],
							  effectData);
			}
		}
    }

    private static void clearSprites()
    {
        for (int i = 0; i < 30; ++i)
		{
			spriteAlive[i] = 0;
		}
    }

    /**
     * Allocates the two emitter slots on the first call only and drops any old particles. Mode 1
     * sizes scale with the screen, so height 320 gives fall 21, size 10 and large size 16. Other
     * modes use fixed sizes 1, 2 and 3.
     */
    private void initEmitters(int mode)
    {
        if (emitterX == null)
		{
            emitterX = new int[2];
			emitterY = new int[2];
			emitterWidth = new int[2];
			emitterHeight = new int[2];
			emitterColor = new int[2];
		}

        particles = new int[2][][];
		weatherType = mode;

        if (mode == 1) {
			particleStepX = screenHeight / 15;
            particleStepY = screenHeight / 30;
			particleStepZ = screenHeight / 20;
            return;
        }
		particleStepX = 1;
		particleStepY = 2;
		particleStepZ = 3;
    }

    /**
     * Fills one emitter slot with width / particleDensity particles, so width 100 at density 5
     * makes 20. Each x is a random step index times the density. Each y is spread over the emitter
     * height. The starting life is random, with a larger range outside mode 1.
     */
    private void addEmitter(int index, int x, int y,
            int width, int height, int color,
            int particleDensity)
    {
        emitterX[index] = x;
		emitterY[index] = y;
		emitterWidth[index] = width;
		emitterHeight[index] = height;
		emitterColor[index] = color;
        particles[index] = new int[width / particleDensity][3];
        for (int i = 0; i < particles[index].length; ++i) {
			particles[index][i][0] = emitterX[index]
						+ nextRandom(particles[index].length
									  * 3 >> 1)
						* particleDensity;
			particles[index][i][1] = emitterY[index]
							+ nextRandom(emitterHeight[index]);
            if (weatherType == 1) {
				particles[index][i][2] = nextRandom(8);
            } else {
				particles[index][i][2] = nextRandom(64)
						+ nextRandom(64);
			}
		}
    }

    private void clearEmitters()
    {
        emitterX = null;
		emitterY = null;
		emitterWidth = null;
		emitterHeight = null;
		emitterColor = null;
		particles = (int[][][]) null;
		// initEmitters does not turn weatherActive back on, so it must be set to true again before
		// particles update or draw.
		this.weatherActive = false;
    }

    /**
     * Both emitter slots are walked, so addEmitter must have filled indices 0 and 1 while
     * weatherActive is true.
     */
    private void updateParticles()
    {
        if (!this.weatherActive)
		{
			return;
		}
        for (int e = 0; e < 2; ++e)
		{
            for (int i = 0; i < particles[e].length; ++i) {
                // Falling particles drift 3 pixels left per frame in mode 1 and jitter sideways
                // otherwise. In both modes they drop by particleStepX.
                if (particles[e][i][2] >= 0) {
					if (weatherType == 1) {
						particles[e][i][0] -= 3;
                    } else {
                        particles[e][i][0] += nextRandom(1) - nextRandom(2);
					}
					particles[e][i][1] += particleStepX;
				}

                // A particle respawns above the emitter top, up to 20 pixels higher, when it
                // leaves the left edge, falls below the bottom, or finishes its splash at life -8.
                if (particles[e][i][0] < emitterX[e]
				|| particles[e][i][1] > emitterY[e] + emitterHeight[e]
				|| particles[e][i][2] == -8) {
                    particles[e][i][0] = emitterX[e] + nextRandom(particles[e].length * 3 >> 1)
                                         * (emitterWidth[e] / particles[e].length);
					particles[e][i][1] = emitterY[e] - nextRandom(20);
                    if (weatherType == 1) {
						particles[e][i][2] = nextRandom(8);
                    } else {
						particles[e][i][2] = nextRandom(64)
								+ nextRandom(64);
					}
                } else if (particles[e][i][2] >= 0) {
                    // A falling particle loses life only in part of the screen. Emitter 0 loses it
                    // left of tileSetColumns * 16. Emitter 1 loses it at or left of that column and in
                    // the lower half. Once life goes below zero it becomes a splash.
                    if (e == 0) {
                        if (particles[e][i][0] < this.tileSetColumns * 16) {
							--particles[e][i][2];
						}
                    } else if (particles[e][i][0] > this.tileSetColumns * 16
                                   || particles[e][i][1] < screenHeight >> 1) {
                    } else {
						--particles[e][i][2];
					}
                } else {
					// Splash particles keep counting down and are moved by the camera's change in
					// scroll this frame.
					--particles[e][i][2];
					particles[e][i][1] -= (this.viewY - this.viewX);
				}
			}
		}
    }

    private void drawParticles()
    {
        if (!this.weatherActive)
		{
			return;
		}
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int e = 0; e < 2; ++e)
		{
            for (int i = 0; i < particles[e].length; ++i)
			{
                // A splash particle draws a dark center pixel. In mode 1 it also draws white
                // sparks that change shape at steps -4, -3 and -2.
                if (particles[e][i][2] < 0) {
					graphics.setColor(0x333333);
                    graphics.fillRect(particles[e][i][0], particles[e][i][1], 1, 1);
                    if (weatherType == 1) {
						graphics.setColor(0xffffff);
						switch (particles[e][i][2])
						{
						case -4:
							graphics.fillRect(particles[e][i][0] + 2,
											  particles[e][i][1] + 2, 1, 1);
							graphics.fillRect(particles[e][i][0] - 2,
											  particles[e][i][1] - 2, 1, 1);
							break;
						case -3:
							graphics.fillRect(particles[e][i][0] + 3,
											  particles[e][i][1], 1, 1);
							graphics.fillRect(particles[e][i][0],
											  particles[e][i][1] - 3, 1, 1);
							break;
						case -2:
							graphics.fillRect(particles[e][i][0] + 2,
											  particles[e][i][1] - 2, 1, 1);
							break;
						default:
							// The other splash steps darken the emitter color by up to four times
							// 0x333333. At life -6 the color used is color - 0xCCCCCC.
							graphics.setColor(emitterColor[e] - Math.min(-particles[e][i][2], 4)
										 * 0x333333);
							graphics.fillRect(particles[e][i][0] + 2,
											  particles[e][i][1] + 2, 1, 1);
							graphics.fillRect(particles[e][i][0] - 2,
											  particles[e][i][1] - 2, 1, 1);
							break;
                        }
                    }
                } else {
					graphics.setColor(emitterColor[e]);
					int h = particleStepY;
                    // Emitter 1 switches to the larger size once life is 5 or more. A random extra
                    // of up to half the size is then added.
                    if (e == 1) {
						h = (particles[e][i][2] < 5 ? particleStepY
								: particleStepZ);
					}
                    h += nextRandom(h >> 1);
                    if (weatherType == 1) {
                        // d is negative, so the streak leans right. For h 12, the line runs from
                        // (x, y) to (x + 4, y - 12).
                        int d = h / -3;
						graphics.drawLine(particles[e][i][0], particles[e][i][1],
										  particles[e][i][0] - d, particles[e][i][1] - h);
                    } else {
						graphics.fillRect(particles[e][i][0], particles[e][i][1], h, h);
					}
				}
			}
		}
    }

    /**
     * Enables the radar for tracks whose weatherTypes entry is 0 and resets its marker. The radar
     * sheet is loaded once and kept until releaseRadar.
     */
    private void initRadar()
    {
		radarOn = weatherTypes[track] == 0;

		radarX = 0;
		radarY = 0;
		radarDist = 0;
		radarIcon = -1;
        if (radarImage == null)
		{
			radarImage = GameView.loadImage(196614);
			radarData = GameView.loadAsset(196613);
		}
    }

    private void releaseRadar()
    {
		radarImage = null;
		radarData = null;
    }

    private void updateRadar()
    {
        // Once viewY passes 352 plus the screen height, the radar is turned off for that frame
        // whatever the track.
        if (viewY > 352 + screenHeight)
		{
			radarOn = false;
		}
        else if (weatherTypes[track] == 0)
		{
			radarOn = true;
		}

        if (radarOn)
		{
			// The offset runs from the radar anchor, at x 144 and world y 352, to the screen
			// center.
			radarX = (screenWidth >> 1) - 144;
			radarY = viewY + (screenHeight >> 1) - 352;

            int a = radarX * radarX + radarY * radarY;
			radarDist = 2;
            // integer square root by Newton iteration
            for (int i = 0; i < 10; ++i)
			{
				// Each step averages the estimate with a / estimate, converging on the square
				// root. An offset of (180, 240) gives a of 90000 and settles at 300.
				radarDist = (radarDist >> 1)
							 + (a / (radarDist << 1));
			}

            // The icon is chosen by distance. Within half the screen height it is icon 0, and
            // beyond two thirds of the height plus 64 there is none. The 16-pixel bands below that
            // pick 8, 7 or 6. For screen height 300 the limits are 150, 216, 232, 248 and 264.
            // Between 150 and 216 the previous icon stays.
            if (radarDist <= screenHeight >> 1)
			{
				radarIcon = 0;
            } else if (radarDist > (screenHeight << 1) / 3
						   + 64) {
				radarIcon = -1;
            } else if (radarDist > (screenHeight << 1) / 3
						   + 48) {
				radarIcon = 8;
            } else if (radarDist > (screenHeight << 1) / 3
						   + 32) {
				radarIcon = 7;
            } else if (radarDist > (screenHeight << 1) / 3
						   + 16) {
				radarIcon = 6;
			}

            if (radarDist != 0)
			{
				// Normalizes the offset to a unit vector in 10-bit fixed point, where 1024 means
				// length 1.
				radarX = (radarX << 10) / radarDist;
				radarY = (radarY << 10) / radarDist;
			}
		}
    }

    private void drawRadar()
    {
        if (!radarOn)
		{
			return;
		}
		// Multiplying the unit vector back by the distance rebuilds the offset scaled by 1024.
		// offY is the anchor's y on screen.
		int x = radarX * radarDist;
		int y = radarY * radarDist;
		int offY = 352 - viewY;

		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawByteSprite(radarImage, 144
					  - (glyphWidth(radarData, 1) >> 1), offY
					  - (glyphHeight(radarData, 1) >> 1), 1,
					  radarData);
        if (radarIcon > -1)
		{
			// Frames are treated as 64 by 64 and centered on the point, hence the 32-pixel shift.
			drawByteSprite(radarImage, 144 + (x >> 10) - 32, offY + (y >> 10)
							- 32, radarIcon, radarData);
		}

        for (int i = 0; i < orbitDivisors.length; ++i)
		{
			// Each orbit frame sits at the offset divided by its divisor, along the line from the
			// anchor toward the icon.
			int x2 = x / orbitDivisors[i] >> 10;
			int y2 = y / orbitDivisors[i] >> 10;

			drawByteSprite(radarImage, 144 + x2 - 32, offY + y2 - 32,
						  orbitFrames[i], radarData);
		}
    }

    /**
     * Steps a ping-pong counter kept in an int array. osc[0] and osc[1] are bounds, osc[2] is the
     * step, osc[3] is the value and osc[4] is a pause count. The counter runs only while osc[0] <
     * osc[1], moving between 0 and -(osc[1] - osc[0]) - 1 and waiting 25 calls at each end. With
     * bounds 0 and 40 it goes 0 to -41 and back. Otherwise osc[3] is reset.
     */
    private static boolean stepOscillator(int[] osc, boolean centered)
    { // return true if it was updated
        if (osc == null)
		{
            return false;
		}
        else if (osc[0] < osc[1])
		{
            if (osc[4] > 0) {
				--osc[4];
				return false;
            }
			osc[3] += osc[2];
			if (osc[3] == 0) {
				osc[2] = -1;
				osc[4] = 25;
            } else if (osc[3] < -(osc[1] - osc[0])) {
				osc[2] = 1;
				osc[4] = 25;
			}
            return true;
        }
		osc[3] = (centered ? (osc[0] - osc[1] >> 1)
							  : 0);
        return false;
    }

    private void clearTouchZones()
    {
        this.trackZones = (int[][]) null;
    }

    /**
     * Appends a zone by copying the existing rows into an array one longer, so each call costs one
     * copy of the list. row is only read for type 5 zones.
     */
    private void addTouchZone(int x, int y,
            int w, int h,
            int type, int row)
    {
        int n = (this.trackZones != null ? this.trackZones.length : 0);
        int[][] a = new int[n + 1][];
        int i = 0;
        while (i < n) {
			a[i] = this.trackZones[i];
			++i;
		}
		a[i] = new int[] { x, y, w, h, type, row };

        this.trackZones = a;
    }

    public final void handleTouch(int x, int y, int action)
    {
        if (this.trackZones == null)
		{
			return;
		}
        // Action 1 clears every input. Only action 0 is tested against zones, and inputs stay set
        // until an action 1 arrives.
        if (action == 1)
		{
			this.pendingKeyCode = 0;
			this.pendingGameAction = 0;
			this.pendingKeyState = 0;
			return;
		} if (action != 0)
		{
			return;
		}
        // The first zone that contains the point wins, and the search returns after it. Types 0 to
        // 3 set throttle and steering, and type 4 sets action.
        for (int i = 0; i < this.trackZones.length; ++i)
		{
            if (x >= this.trackZones[i][0] && x < this.trackZones[i][0] + this.trackZones[i][2]
				 && y >= this.trackZones[i][1]
				 && y < this.trackZones[i][1] + this.trackZones[i][3]) {
                switch (this.trackZones[i][4])
				{
                case 0:
					this.pendingGameAction = -1;
					break;
				case 1:
					this.pendingGameAction = 1;
					break;
				case 2:
					this.pendingKeyCode = -1;
					break;
				case 3:
					this.pendingKeyCode = 1;
					break;
				case 4:
					this.pendingKeyState = 1;
					break;
				case 5:
					this.selectedIndex = this.trackZones[i][5];
					this.layoutDirty = true;
					// In menu type 9 a selection also copies column 1 of the chosen menu entry
					// into rightSoftKeyText and refreshes two soft keys and their labels.
					if (this.menuType == 9)
					{
						this.rightSoftKeyText = GameView.getMenuEntries()[this.selectedIndex][1];
						GameView.updateSoftKey(5, 0);
						GameView.updateSoftKey(1, 0);
						GameView.setLabel(5, this.leftSoftKeyText);
						GameView.setLabel(1, this.rightSoftKeyText);
                    }
                    break;
                default:
                    break;
				}
                return;
			}
		}
    }
}
