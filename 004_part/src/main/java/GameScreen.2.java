/*
 * Runs one race frame by frame and builds the menu screens around it, sharing state through static
 * fields such as activeDialog, currentScene and queuedCommand. updateRace moves the race through
 * three phases in pageIndex: a camera pan, a countdown, then racing, and sets raceResult when the
 * race ends. paintScreen then draws the frame back to front. setScreen rebuilds the option list
 * for a screen id, and pushScreen and popScreen keep a 16-entry ring of (screen, selection) pairs
 * so the previous screen can be reopened. release frees the cars, images and data when the race is
 * left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	public static DCRappel game;
	public static GameScreen instance;
	public Graphics graphics;
	public static int screenWidth, screenHeight, pendingCount, counter;
	public int actionInput;
	public int dirY;
	public int sliderX;
	public int currentBackground;
	public int extraFlag;
	public int brakeLevel;
	public int elementAddX;
	public int elementAddY;
	public static int screenChangeFlag = 0;
	/**
	 * Stays 0 while the race runs; updateRace sets 1, 2 or 4 and from then on returns true.
	 */
	public int raceResult = 0;
	public boolean dirty = false;
	public Image background;
	public int slot;
	public int selectedItem = 0;
	public int score = 0;
	public int scrollOffset = 0;
	public static int[] bestScores = new int[1];
	public short difficulty = 1;
	public byte unlocks = 0;
	public short collectedMask = 0;
	/**
	 * Each of these three arrays has eleven per-level entries, indexed by level; setScreen sums
	 * all eleven levelScores into score.
	 */
	public byte[] levelStars = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public boolean[] addPopup = { false, false, false, false, false, false, false, false, false, false, false };
	public int[] levelScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static Car activeDialog;
	public Car rival;
	public int pageTotal;
	public int cursorX3;
	public int camX;
	public int camY;
	/**
	 * updateRace reuses this as the frame time, reset to 55 each frame and clamped to 55..270.
	 */
	public int lineHeight = 55;
	/**
	 * Race phase for updateRace and paintScreen: 0 camera pan, 1 countdown, 2 racing.
	 */
	public int pageIndex = 0;
	public int displayValue = 0;
	public int leftValue = 0;
	public int rightValue = 0;
	/**
	 * Time units below 125 that were not yet spent on a fixed step; they carry over to the next
	 * frame.
	 */
	public int accumulator = 0;
	public int frameTick = 0;
	public Image roadImage;
	public Image skyImage;
	public int itemHeight;
	public int itemWidth;
	public byte[] tileMap;
	public int tileCount;
	public Image tileSheet;
	public int tilesPerRow;
	public int pendingCommand = 0;
	public Image arrowImage2;
	public Image bannerImage;
	public Image carImage;
	public static int[] carImageIds;
	public int cellHeight;
	public int cellWidth;
	public int cellCount;
	public int historyIndex = 0;
	/**
	 * Ring of 16 (screen id, selected index) pairs, written by pushScreen and read back by
	 * popScreen.
	 */
	public int[][] history = new int[16][2];
	public String[] menuItems;
	public String[] secondaryLabels;
	public static int currentScene;
	public int currentTrack;
	public int clearSprites = 0;
	public String[][] entries;
	public int firstVisible;
	public int selectedIndex;
	public int rowHeight;
	public int slotWidth;
	public int sliderWidth;
	public int hudX;
	public int animTimer;
	public String title;
	public int visibleRows;
	public int badgeIndex = 0;
	public boolean canBuy = false;
	public int playMode;
	public int firstPick;
	public int lastCar;
	public Image bannerImage2;
	public byte[] gaugeData;
	public int extra = 0;
	public int extraCount = 0;
	public int waitTicks;
	public String[] helpLines = new String[5];
	public String labelA = " ", labelB = " ";
	public boolean hasNitro;
	public int lastKey;
	public static int queuedCommand;
	public boolean confirmPending = false;
	public static Image splashImage;
	public static byte[] fontData;
	public static final int[] rankThresholds;
	public static int overlayState;


	/**
	 * Advances the race by one frame and returns true once raceResult is nonzero; otherwise it
	 * marks the screen dirty and returns false.
	 */
	private boolean updateRace() {
		// Keeps the camera top two fifths of the screen above the player car: with screenHeight
		// 320 the offset is -128. posY is shifted right by 10, matching camX = pageTotal << 10.
		int offset = -((screenHeight << 1) / 5);
		int step = 0;
		int delta, framesPassed, paused, nextPage;

		lineHeight = 55;

		if ((delta = game.getFrameTime()) > lineHeight) {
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

		switch (pageIndex) {
		case 0:
			nextPage = offset + (activeDialog.posY >> 10);
			if (nextPage < 0) {
				nextPage = 0;
			}

			// The pan shrinks pageTotal by a sixteenth of itself each frame, e.g. 800 to 750, and
			// by 1 once it drops below 16 so it never stalls. It ends when it passes the target or
			// on an action press with brakeLevel 0.
			paused = pageTotal >> 4;
			if (paused == 0) {
				--pageTotal;
			}

			pageTotal -= paused;
			if (pageTotal < nextPage || actionInput > 0 && brakeLevel == 0) {
				pageTotal = nextPage;
				pageIndex = 1;
				Screen.introActive = false;
				setLabels(15, 0);
			}

			// camY is the 16-pixel tile row that drawRoad starts from, so it must be updated
			// together with pageTotal.
			camX = pageTotal << 10;
			camY = pageTotal / 16;
			if (framesPassed > 0) {
				Screen.advance(framesPassed, false);
			}
			break;
		case 1:
			if (framesPassed > 0) {
				Screen.advance(framesPassed, false);
			}

			pageTotal = offset + (activeDialog.posY >> 10);
			if (pageTotal < 0) {
				pageTotal = 0;
			}

			camX = pageTotal << 10;
			camY = pageTotal / 16;
			// waitTicks gains 6 on each frame that has a step, so the countdown ends after 20 such
			// frames. Taking another 125 pushes the accumulator to zero or below, so the next tick
			// needs a further full 125 units.
			if (waitTicks >= 120) {
				pageIndex = 2;
				waitTicks = 0;
			} else if (framesPassed > 0) {
				waitTicks += 6;
				accumulator -= 125;
			}
			break;
		case 2:
			// Converts frame time into a distance with 1024 per 55 units, cut to 95% for long
			// frames: 55 gives 1024 and 110 gives 1945. displayValue only gains it while no crash
			// or finish is being handled.
			if (lineHeight > 55) {
				step = 1024 * lineHeight * 95 / 100 / 55;
			} else {
				step = 1024 * lineHeight / 55;
			}

			activeDialog.drive(dirY << 1, (long) lineHeight);
			// The rival is moved only while confirmPending is false; once the player state reaches
			// 15 it gets drive(0, ...) instead of driveAuto.
			if (!confirmPending) {
				if (activeDialog.state >= 15) {
					rival.drive(0, (long) lineHeight);
				} else {
					rival.driveAuto((long) lineHeight);
				}
			}

			if (actionInput == 2 && brakeLevel == 0) {
				activeDialog.boost();
			}

			if (framesPassed > 0) {
				Screen.advance(framesPassed, true);
				Car.stepAll();
			}

			nextPage = offset + (activeDialog.posY >> 10);
			cursorX3 = pageTotal;
			// The camera follows the car only while the bottom of the view is above pendingCommand
			// and the player state is not 15. cursorX3 keeps the position from before this move.
			if (pageTotal + screenHeight < pendingCommand && activeDialog.state != 15) {
				pageTotal = nextPage;
				if (pageTotal < 0) {
					cursorX3 = pageTotal = 0;
				}

				camX = pageTotal << 10;
				camY = pageTotal / 16;
			}
		}

		// Timers, particles and popups update first, then the view scrolls and Screen updates, and
		// the status last.
		advanceTimers(20);
		updateParticles();
		updatePopups();
		Screen.scrollTo(pageTotal);
		Screen.update();
		updateStatus();
		// On the first crash frame the player is set to state 13 and the rival to 14, and a
		// command is queued. Result 1 follows once the player has fallen past the screen height or
		// confirmPending is set.
		if (activeDialog.collided) {
			++waitTicks;
			if (activeDialog.state != 13) {
				activeDialog.setMotion(13, 3328, Screen.laneOffsets[activeDialog.lane], 0, true);
				activeDialog.startEffect(10, 18, 1000);
				rival.setMotion(14, 1024, Screen.laneOffsets[rival.lane], 0, true);
				queueCommand(65551, 1);
			} else if (activeDialog.fallDistance > screenHeight || confirmPending) {
				raceResult = 1;
			}
		} else if (rival.collided && activeDialog.state < 15) {
			++waitTicks;
			if (rival.state != 13) {
				rival.setMotion(13, 3328, Screen.laneOffsets[rival.lane], 0, true);
				activeDialog.setMotion(14, 1024, Screen.laneOffsets[activeDialog.lane], 0, true);
				queueCommand(65552, 1);
			} else if (rival.fallDistance > screenHeight && waitTicks > 5) {
				raceResult = 4;
			}
		} else if (activeDialog.state >= 15) {
			// waitTicks was reset to 0 when racing began, so the finish command is queued only on
			// the first frame of this branch. Result 2 comes when the state reaches 16.
			if (waitTicks == 0) {
				if (playMode == 3) {
					queueCommand(65551, 1);
				} else {
					queueCommand(65552, 1);
				}
			}

			++waitTicks;
			if (activeDialog.state == 16) {
				raceResult = 2;
			}
		} else {
			displayValue += step;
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
	 * skipped in playMode 2.
	 */
	private void paintScreen() {
		++frameTick;
		drawSky();
		Screen.drawLayer(1);
		Car.drawAll();
		drawRoad();
		Screen.drawLayer(0);
		drawParticlesLayer();
		drawPopups();
		if (playMode != 2) {
			drawStatusBar();
		}

		drawMarks();
		drawOverlay();
		if (pageIndex == 1) {
			String countdown;
			int seconds = (120 - waitTicks) / 30;
			if (seconds > 0) {
				countdown = new StringBuffer().append("").append(seconds).toString();
			} else {
				countdown = this.getLine(84, 0);
			}

			String message = this.getLine(59, this.selectedItem);
			if (playMode == 2) {
				if (leftValue == 0) {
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

			// At most five wrapped lines are copied, then the countdown is added after them, and
			// line becomes the row count for the panel.
			for (line = 0; line < wrapped.length && line < 5; ++line) {
				helpLines[line] = wrapped[line];
			}

			helpLines[line] = countdown;
			++line;
			paintHelpPanel(120, line, false);
		}
		if (playMode < 2) {
			if (activeDialog.collided) {
				helpLines[0] = null;
				helpLines[0] = this.getLine(95, 0);
				paintHelpPanel(60, 1, false);
			} else if (rival.collided || activeDialog.state >= 15) {
				helpLines[0] = null;
				helpLines[0] = this.getLine(94, 0);
				paintHelpPanel(60, 1, false);
			}
		}

	}

	public final void release() {
		// rival is freed together with activeDialog, so it must be non-null whenever activeDialog
		// is. These null checks skip the car and Screen parts on a second call.
		if (activeDialog != null) {
			activeDialog.animation.frames.free();
			activeDialog.animation = null;
			activeDialog = null;
			rival.animation.frames.free();
			rival.animation = null;
			rival = null;
		}

		if (Screen.current != null) {
			Screen.release();
		}

		roadImage = null;
		skyImage = null;
		releaseMenuImages();
		tileSheet = null;
		tileMap = null;
		fontData = null;
		splashImage = null;
		releaseFontData();
		releaseTileData();
		releaseSounds();

		for (int i = 0; i < helpLines.length; ++i) {
			helpLines[i] = null;
		}

		System.gc();
	}

	private void drawSky() {
		// The road image scrolls at a quarter of the camera speed, and Java's % keeps this in
		// (-height, 0]. With height 400 and pageTotal 800 it is -200.
		int parallax = -(pageTotal / 4) % roadImage.getHeight();
		if (!confirmPending && playMode != 3) {
			// The sky moves in proportion to progress: at pageTotal 0 its top is at 0, and at
			// pendingCommand its bottom meets the screen bottom. With sky 480, screen 320,
			// pendingCommand 2000 and pageTotal 1000 the y is -80.
			drawAt(skyImage, itemWidth * 16, -((skyImage.getHeight() - screenHeight) * pageTotal) / pendingCommand);
		} else {
			drawAt(skyImage, itemWidth * 16, 0);
		}

		drawAt(roadImage, 0, parallax);
		// A second copy fills the gap below when the first copy ends above the screen bottom; with
		// height 400 and parallax -200 it is drawn at 200.
		if (parallax < roadImage.getHeight() - screenHeight) {
			drawAt(roadImage, 0, parallax + roadImage.getHeight());
		}
	}

	private void drawRoad() {
		// pageTotal 37 gives a start offset of -5 and camY 2. Rows wrap modulo tileCount so the
		// map repeats, and screenHeight/16 + 2 rows cover the partial rows at both edges.
		int pixelOffset = -pageTotal % 16;
		int tileRow = camY % tileCount;

		for (int row = 0; row <= screenHeight / 16 + 1; ++row) {
			drawTileRow((tileRow + row) % tileCount, pixelOffset, itemWidth);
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
			// Map rows are itemWidth bytes wide after two leading bytes, and the stored ids start
			// at 1, hence the -1.
			drawTile(xPixel, yPixel, tileMap[row * itemWidth + i + 2] - 1);
			xPixel += 16;
		}

	}

	public final void loadResources(boolean loadMainAssets) {
		// background is loaded only when asked for and not already held.
		if (loadMainAssets && background == null) {
			background = GameView.loadImage(65563);
		}

		prepareMenu();
		loadMenuAssets();
	}

	private void unload() {
		background = null;
		releaseMenu();
		releaseMenuAssets();
	}

	private void setScreen(int screenId, int startIndex) {
		// The old scene goes into currentTrack before the switch; cases 4, 15, 16 and 21 use it to
		// choose their layout.
		currentTrack = currentScene;
		currentScene = screenId;
		screenChangeFlag = 1;
		resetMenu();
		if (overlayState == 42 || overlayState == 43) {
			dirty = true;
		}

		switch (screenId) {
		case 0:
			if (background == null) {
				background = GameView.loadImage(65563);
			}

			title = getLine(40, 0);
			animTimer = 60;
			clearOptions();
			badgeIndex = 11;
			addOption(0x0C000000, splitLines(32), 458753);
			String selectedValue;
			if ((selectedValue = DCRappel.gameScreen.getSelectedValue()) != null) {
				addOption(0x13000000, new String[] { selectedValue }, 60);
			}

			if (DCRappel.menuScreen != null) {
				addOption(0x13000000, new String[] { DCRappel.menuScreen.getTitle() }, 61);
			}

			addOption(0x0F000000, splitLines(50), 131073);
			if (GameView.getString(5) != null) {
				addOption(0x13000000, splitLines(8), 62);
			}

			addOption(0x10000000, splitLines(41), 65537);
			addOption(0x11000200, splitLines(42), 3);
			setupLayout(1, startIndex, 4, -5);
			setLabels(9, 2);
			if (queuedCommand != 65549) {
				return;
			}
			break;
		case 1:
			animTimer = 60;
			title = getLine(41, 0);
			badgeIndex = 16;
			clearOptions();

			for (int line = 0; line < splitLines(55).length; ++line) {
				addTextOption(512, getLine(55, line), 2);
			}

			setupLayout(1, startIndex, -10, -5);
			setLabels(3, 2);
			if (queuedCommand != 65549) {
				queueCommand(65549, 0);
				return;
			}
			break;
		case 2:
			animTimer = 60;
			title = getLine(50, 0);

			badgeIndex = 15;
			clearOptions();

			addOptionWithValue(512, splitLines(35), 6, hasNitro ? 1 : 0);
			addOptionWithValue(512, splitLines(36), 18, lastKey);
			addOption(0, splitLines(65), 23);
			addTextOption(0, getLine(69, 0), 1048577);
			setupLayout(1, startIndex, -10, -5);
			setLabels(3, 2);
			if (queuedCommand != 65549) {
				return;
			}
			break;
		case 3:
			resetLevelCounters();
			animTimer = 60;
			clearOptions();

			addOption(0, splitLines(34), 9);
			addOptionWithValue(512, splitLines(35), 6, hasNitro ? 1 : 0);
			addOption(0, splitLines(41), 65537);
			if (playMode != 2 && !confirmPending) {
				addOption(0, splitLines(43), 22);
			}

			addOption(0, splitLines(44), 5);
			setupLayout(1, startIndex, -5, -5);
			setLabels(0, 2);
			return;
		case 4:
			if (menuItems != null) {
				title = menuItems[0];
			}

			clearOptions();
			addOptions(0, secondaryLabels);
			// The previous screen chooses the layout. Coming from 6 also sets bit slot in unlocks
			// (slot 3 sets 8) and clears canBuy.
			if (currentTrack == 5) {
				setupLayout(2, startIndex, -10, 1245185);
				setLabels(3, 4);
			} else if (currentTrack == 6) {
				unlocks = (byte) (unlocks | 1 << slot);
				setupLayout(2, startIndex, -5, 1835009);
				setLabels(0, 4);
				canBuy = false;
			} else {
				if (overlayState == 42) {
					animTimer = 60;
				}

				setupLayout(2, startIndex, -11, -5);
				setLabels(3, 0);
			}

			if (queuedCommand != 65549) {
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
			// setScreen(4, 0) then sees 5 or 6 as currentTrack.
			carImage = GameView.loadImage(carImageIds[slot]);
			animTimer = carImage.getHeight();
			menuItems = new String[] { getLine(78, slot) };
			secondaryLabels = splitLines(85 + pos + (2 * slot));
			setScreen(4, 0);
			if (queuedCommand != 65549) {
				return;
			}
			break;
		case 7:
			playMode = 0;
			firstPick = -1;
			lastCar = -1;
			leftValue = 0;
			rightValue = 0;
			title = getLine(32, 0);
			animTimer = 60;
			clearOptions();
			badgeIndex = 12;

			addOption(0x0C000000, splitLines(97), 1179649);
			addOption(0x08000000, splitLines(98), 28);
			addOption(0x0E000000, splitLines(99), 1441793);
			addOption(0x12000000, splitLines(73), 1376257);
			setupLayout(1, startIndex, 1, -5);
			setLabels(3, 2);
			if (queuedCommand != 65549) {
				return;
			}
			break;
		case 9:
			return;
		case 11:
			animTimer = 60;
			setupLayout(0, 0, -5, -5);
			setLabels(0, 0);
			return;
		case 15:
		case 16:
			String[][] menuEntries = GameView.getMenuEntries();

			for (int entry = 0; entry < menuEntries.length; ++entry) {
				// The entry index goes into bits 16 and up, e.g. entry 2 gives 131091. labelB
				// needs startIndex to be within menuEntries.
				addOption(0, new String[] { menuEntries[entry][0] }, 19 | entry << 16);
			}

			if (currentTrack == 2) {
				title = getLine(69, 0);
				animTimer = 60;
				setupLayout(1, startIndex, screenId == 16 ? -10 : -5, -5);
			} else {
				setupLayout(9, startIndex, screenId == 16 ? -10 : -5, -5);
			}

			labelA = " ";
			labelB = menuEntries[startIndex][1];
			setLabels(screenId == 16 ? 3 : -1, -1);
			return;
		case 17:
			animTimer = 60;
			setupLayout(13, 0, -5, -5);
			setLabels(0, 0);
			return;
		case 18:
			arrowImage2 = GameView.loadImage(65569);
			if (background == null) {
				background = GameView.loadImage(65563);
			}

			animTimer = 60;
			title = getLine(80, 0);
			badgeIndex = 12;
			if (playMode == 2) {
				badgeIndex = 8;
			} else if (playMode == 3) {
				badgeIndex = 9;
			}

			clearOptions();

			bannerImage = GameView.loadImage(65568);
			int bits = 0x00130001;
			if (playMode == 2 && firstPick == -1) {
				bits = 0x00120001;
			} else if (playMode == 3) {
				bits = 0x00000011;
			}

			addOption(0, new String[] { getLine(78, 0) }, bits);
			addOption(0, new String[] { getLine(78, 1) }, bits);
			addOption(0, new String[] { getLine(78, collectedMask < 1023 ? 3 : 2) }, bits);
			setupLayout(3, startIndex, -10, -5);
			if (selectedIndex <= 0) {
				selectedIndex = 0;
			}

			setLabels(3, 2);
			if (queuedCommand != 65549) {
				return;
			}
			break;
		case 19:
			startTextScroll(3);
			animTimer = 60;
			title = getLine(71, 0);
			score = 0;
			leftValue = 0;
			rightValue = 0;

			for (int level = 0; level < 11; ++level) {
				score += levelScores[level];
			}

			bannerImage = GameView.loadImage(65570);
			advanceScroll();
			advanceScroll();
			clearOptions();
			int rowCount = 11;
			// Level 9 appears only when addPopup[9] is set. In playMode 2 the score column is left
			// blank.
			if (!addPopup[9]) {
				--rowCount;
			}

			for (int row = 0; row < rowCount; ++row) {
				String[] entry;
				if (playMode == 2) {
					entry = new String[] { getLine(81, row), "" };
				} else {
					entry = new String[] { getLine(81, row), formatLevelScore(levelScores[row]) };
				}

				addOptionWithValue(0, entry, 0, 0);
			}

			setupLayout(5, 0, 458753, 17);
			selectedIndex = this.selectedItem;
			if (selectedIndex <= 0) {
				selectedIndex = 0;
			}

			setLabels(3, 2);
			advanceScroll();
			stopScroll();
			if (queuedCommand != 65549) {
				return;
			}
			break;
		case 20:
			loadResources(false);
			clearOptions();
			if (playMode == 2) {
				title = getLine(57, 0);
				setupLayout(10, startIndex, -5, -5);
				setLabels(0, 4);
				return;
			}

			String resultTitle = getLine(57, 0);
			if (playMode != 3) {
				resultTitle = new StringBuffer().append(resultTitle)
						.append(getLine(81, this.selectedItem).substring(getLine(81, this.selectedItem).indexOf(" ")))
						.toString();
			}

			title = resultTitle;
			setupLayout(7, startIndex, -5, -5);
			setLabels(0, 20);
			return;
		case 21:
			badgeIndex = 18;
			clearOptions();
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
					addOptionWithValue(0, new String[] { getLine(83, 0), new StringBuffer().append("").append(score).toString() }, 0, 0);
				}

				addOptionWithValue(0, new String[] { getLine(82, rank), new StringBuffer().append("").append(rankThresholds[rank]).toString() }, 0, 0);
			}

			if (extra == 255) {
				extra = 9;
				addOptionWithValue(0, new String[] { getLine(83, 0), new StringBuffer().append("").append(score).toString() }, 0, 0);
			}

			if (currentTrack == 7) {
				setupLayout(8, startIndex, -10, -5);
				setLabels(3, 0);
			} else {
				setupLayout(8, startIndex, -5, 1245185);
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
			bannerImage2 = GameView.loadImage(131075);
			gaugeData = GameView.loadAsset(131076);
			arrowImage2 = GameView.loadImage(65569);
			animTimer = 0;
			clearOptions();
			title = getLine(99, 0);

			for (int car = 0; car < splitLines(74).length; ++car) {
				if (addPopup[car]) {
					addOptionWithValue(0, new String[] { (car + 1) + ". " + getLine(74, car), getLine(77, car) }, 0, 0);
				} else {
					addOptionWithValue(0, new String[] { (car + 1) + ". " + getLine(74, car), getLine(108, car) }, 0, 0);
				}
			}

			setupLayout(3, 0, -10, -5);
			setLabels(3, 0);
			if (queuedCommand != 65549) {
				return;
			}
			break;
		case 27:
			setupLayout(6, 0, -5, -5);
			setLabels(7, 6);
			return;
		case 28:
			animTimer = 0;
			clearOptions();
			title = getLine(57, 0);
			setupLayout(12, 0, -5, 1245185);
			setLabels(0, 4);
			if (queuedCommand != 65549) {
				return;
			}
			break;
		default:
			break;
		}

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
}
