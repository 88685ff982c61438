/*
 * Runs the game's main screen: it boots the game, steps a stage-driven state machine once per
 * frame and paints the result, holding nearly all session, race, menu and rendering state in
 * fields. update() first initialises once through initGame(), then on later calls moves latched
 * key input into the current and previous key fields and dispatches on screenMode; only mode 0
 * advances the staged flow in runStateMachine(). That flow goes from start-up and title stages
 * into a loop of loadLevel(), the race and result handling. render() borrows the Graphics only for
 * the call and picks drawFrame() or paintState() from drawState.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	public static DCRappel callback;

	public static GameScreen instance;

	public Graphics graphics;

	public boolean initialized;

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

	private boolean exitRequested = false;

	public static int screenMode = 0;

	private boolean active = true;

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
	 * handing it to DCRappel.menuScreen.handleResult.
	 */
	public static int scoreBuffer[] = new int[1];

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

	public int lineHeight = 55;

	public int startState = 0;

	public int raceTime = 0;

	public int playerOneTime = 0;

	public int playerTwoTime = 0;

	public int accumulator = 0;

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

	public int drawTimerMark;

	public static boolean gameOver = false;

	public int clearSprites = 0;

	public byte frameData[];

	public byte iconData[];

	public Image cursorImage;

	public Image highlightImage;

	public Image badgeImage;

	public Image footerImage;

	public String entries[][];

	public int entryIndexes[][];

	public int firstVisible;

	public int selectedIndex;

	public int pageIndex;

	public int listOffset;

	public boolean hasScrollbar;

	public int hudX;

	public int cursorX2;

	public int cursorY2;

	public String footerText;

	public int columnX[];

	public int columnWidths[];

	public boolean listMode;

	public boolean layoutDirty = false;

	public boolean redrawAll = false;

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

	public int columnOffsets[] = new int[5];

	public int titleRect[] = new int[5];

	public int columnCount = 1;

	public int repeatX = 0;

	public int repeatY = 0;

	public int iconOffsetA = 0;

	public int iconOffsetB = 0;

	public boolean pendingTransition = false;

	public boolean headerDrawn = true;

	public int badgeIndex = 0;

	public boolean firstFrame = true;

	public int lastRaceTime;

	public int frameCounter = 0;

	public int slideSpeed = 0;

	public int pulseState = 0;

	public boolean canBuy = false;

	public int gameType;

	public int playerOneCar;

	public int playerTwoCar;

	public Image bannerImage2;

	public byte gaugeData[];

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

	public int labelPositions[] = new int[6];

	public int markerTimers[] = new int[3];

	public int anchorY;

	public int bestValue;

	public boolean redrawDetail = false;

	public int extra = 0;

	public int extraCount = 0;

	public int scaleStep = 1;

	public int startX;

	public int startY;

	public int rowW;

	public int rowH;

	public int offsetX2;

	public int offsetY2;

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

	public boolean pendingMenu;

	public int menuCursor;

	public boolean soundOn;

	public boolean pauseRequested = false;

	public boolean restartRequested = false;

	public int introCount;

	public int buyIndex;

	public int nextState;

	public int bottomSpace;

	public Image dialogImage;

	public byte dialogImageData[];

	public int lineOffset;

	public int tickCount;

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

	public int drawState = -1;

	public Image shadowImage;

	public static final int[] speedTable = { 22, 23, 24, 25, 26, 27, 28, 29, 30 };

	public int scrollStep = 4;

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

	public String previousLeftText = "";

	public String previousRightText = "";

	public int animCounter = 0;

	public int crcTable[];

	public int randomValue = 0;

	/**
	 * Seeded from bits 8 to 11 of the clock, so it always starts between 0 and 15.
	 */
	public int randomIndex = (int) (System.currentTimeMillis() >> 8 & 15L);

	public int randomState[] = { 440777937, 1385877358, -210086711, 541049956, 838251821 };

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

	public int outlineColor = 16711680;

	public int clipX;

	public int clipY;

	public int clipWidth;

	public int clipHeight;

	public Font font;

	public Image fontImage;

	public byte glyphData[];

	public int fontKind;

	public int fontHeight;

	public int firstChar;

	public int charSpacing;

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

	public Image cursorImage2;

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

	public static final int arcTable[] = {
			153, 39, 144, 45, 143, 19, 161, 33, 300, 54, 199, 68, 75, 46, 95, 49, 276, 88, 272, 44,
			199, 68
		};

	public static final int gaugeMaxTable[] = {
			550, 800, 950, 800, 1050, 1550, 950, 1150, 1000, 1000, 850
		};

	public static final int markerPercentTable[] = {
			50, 70, 90, 100
		};

	public static final int rankThresholds[] = {
			14000, 12500, 10000, 8000, 6000, 5000, 4000, 3000, 1500, 500
		};

	public static final int iconIndexTable[] = {
			0, 1, 1, 2, 0, 2, 1, 0, 0, 0
		};

	public static final int levelBonuses[] = {
			50, 0, 100, 0, 150, 0, 200, 50, 250, 0, 250
		};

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
	 * Modes 1 and 2 ask GameMidlet for a frame time skip and handle commands or the dialog instead
	 * of the game, so the stage machine is paused while either is shown.
	 */
	private void updateState() {
		switch (screenMode) {
			case 1 :
				GameMidlet.requestFrameTimeSkip();
				processPendingCommand();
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
		loadFont(1);
		// The literal never starts with "MIDP1", so this always runs and reserves one font line
		// plus a pixel for soft keys.
		if (!"MIDP2TouchScreenCanvas_KE850".startsWith("MIDP1")) {
			softKeyBarHeight += fontHeight + 1;
		}
		setFont(getMenuFont());
		screenHeight = GameView.getViewHeight() - softKeyBarHeight;
		loadResources(true);
		prepareRendering();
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
				DCRappel.handleGameEvent(2);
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
				setSoftKeys(0, 1);
				stage = 15;
				return;
			case 15 :
				cardImage = null;
				if (currentMusic != 65549) {
					playMusic(65549, 0);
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
					playMusic(65549, 0);
				}
				stage = 40;
				setScreen(0, 0);
				setupCommands(false);
				DCRappel.handleGameEvent(3);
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
					setDrawState(6);
				}
				// A fresh press starts the race and moves to stage 42. startState 0 (first run
				// with intro) gets a different right soft key than a restart.
				if (keyState > 0 && previousKeyState == 0) {
					raceResult = 0;
					startRace();
					stage++;
					playMusic(65550, 0);
					if (startState == 0) {
						setSoftKeys(15, 20);
					} else {
						setSoftKeys(15, 0);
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
				setSoftKeys(0, 0);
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
							DCRappel.menuScreen.handleResult(-1, scoreBuffer, null);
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
							DCRappel.menuScreen.handleResult(-1, scoreBuffer, null);
						}
						stage = 41;
						startState = 1;
						loadRacePending = true;
						break;
					case 4 :
						if (!practiceMode && !callback.wasSelected) {
							scoreBuffer[0] = playerCar.finishTime / 10;
							DCRappel.menuScreen.handleResult(-1, scoreBuffer, null);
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
		drawScreen();
		drawOverlay();
		if ("MIDP2TouchScreenCanvas_KE850".startsWith("MIDP1")) {
			return;
		}
		if (!softKeysDirty) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, GameView.getViewHeight());
		drawSoftKeys();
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
			advanceLoading();
			TileMap tm = new TileMap(carSpriteIds[selectedCar], -1);
			advanceLoading();
			playerCar.animation = new AnimationPlayer(tm);
			playerCar.animation.start(0, true);
		} catch (Exception exc) {}
		advanceLoading();
		try {
			rival = new Car(1, 3);
			rival.setLimits(10, 18, 1000);
			advanceLoading();
			// The rival always uses car row 3, with a variant from track % 5, so tracks 0 and 5
			// look the same.
			TileMap tm = new TileMap(carSpriteIds[3], track % 5);
			advanceLoading();
			rival.animation = new AnimationPlayer(tm);
			rival.animation.start(0, true);
			advanceLoading();
		} catch (Exception exc) {}
		viewY = 0;
		viewX = 0;
		viewSpeed = 0;
	}

	/**
	 * Loads one race: it resets timers, builds both cars, reads tiles and track data, sets up
	 * weather and the map, and decides whether the intro scroll runs. The many advanceLoading()
	 * calls step the progress started by startLoading(32).
	 */
	private void loadLevel() {
		raceTime = 0;
		startLoading(32);
		difficultyBoost = 0;
		// Tracks after 1, and every gameType 3 game, get a difficultyBoost of 2; tracks 0 and 1
		// keep 0.
		if (track > 1 || gameType == 3) {
			difficultyBoost = 2;
		}
		waitTicks = 0;
		resetPopups();
		effectImage = GameView.loadImage(196612);
		effectData = GameView.loadAsset(196611);
		advanceLoading();
		createCars();
		Car.setWeather(weatherTypes[track]);
		playerCar.state = 1;
		rival.state = 1;
		advanceLoading();
		tileSetInfo = GameView.loadAsset(65536);
		// The first two bytes give the tile set's size in 16-pixel tiles, so 5 rows give a
		// tileSetHeight of 80.
		tileSetColumns = tileSetInfo[0];
		tileSetRows = tileSetInfo[1];
		tileSetHeight = tileSetRows * 16;
		tileSheet = GameView.loadImage(131102);
		tilesPerRow = tileSheet.getWidth() / 16;
		advanceLoading();
		Screen.trackData = GameView.loadAsset(trackDataIds[track]);
		advanceLoading();
		advanceLoading();
		int index = 0;
		timerSlot = 0;
		if (gameType == 2 && playerOneTime == -1) {
			for (int n = 0; n < 3; n++) {
				pickCounts[n] = 0;
			}
		} else if (track > 0 && gameType == 0) {
			for (int n = 0; n < track; n++) {
				timerSlot += stepCosts[n];
			}
		}
		timerFlash = 0;
		resetSprites();
		advanceLoading();
		setupTrack();
		advanceLoading();
		// Weather is skipped for weather kind 0 and whenever lowDetail is set, and then the plain
		// sky and road images are loaded instead.
		weatherActive = weatherTypes[track] > 0 && !lowDetail;
		if (weatherActive) {
			initWeather(weatherTypes[track]);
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
			initParticleLayer(0, halfWidth, 0, screenWidth - halfWidth, screenHeight, farColor, 8);
			int nearColor;
			if (weatherTypes[track] == 1) {
				nearColor = 9869007;
			} else {
				nearColor = 14540253;
			}
			initParticleLayer(1, 0, 0, screenWidth, screenHeight, nearColor, 4);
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
		advanceLoading();
		Screen.buildMap();
		Screen.buildObjects();
		advanceLoading();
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
		finishLoading();
		advanceLoading();
	}
}
