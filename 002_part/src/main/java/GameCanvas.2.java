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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int STATIC_DATA_LENGTH = GameCanvas.sharedData.length;
	public static int displayMode;
	/**
	 * Half of the 240x320 screen size used by the drawing code.
	 */
	public static int halfWidth = 120;
	public static int halfHeight = 160;
	public static int dirtyFlags;
	public static int redrawState;
	public static Sprite[] sprites;
	public static Sprite mainFont;
	public static Sprite smallFont;
	public static String versionText = "x.x.x";
	public static boolean pauseRequested = false;
	public static int selectedIndex = -1;
	public static boolean optionEnabled = false;
	public static int tickCount = 0;
	private static long lastFrameTime = 0L;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static Graphics screenGraphics;
	public static int frameCounter;
	public static int stateTimer;
	public static int[] initialValues = {66, 35, 45, 12, 20, 0, 5, 58, 59};
	public static int[] inputStates;
	public static int elapsedTicks;
	public static int tickDelta;
	public static int stateDepth;
	public static int pendingKey;
	public static int pointerX;
	public static int pointerY;
	public static int pointerState;
	public static int levelProgress;
	public static int targetIndex;
	public static byte[] levelObjectData;
	public static Actor focusActor;
	public static int introStep;
	public static int introX;
	public static int introY;
	public static int introSpeed;
	public static Actor targetActor;
	public static Actor talkingActor;
	public static Actor cameraTarget;
	public static byte bonusState;
	public static int bonusX;
	public static int bonusY;
	public static int bonusTimer;
	public static int bonusValue;
	public static boolean thirdLayerEnabled;
	public static int entryMode;
	public static int areaIndex;
	public static int levelsUnlocked;
	public static int levelIndex;
	public static int previousLevelIndex;
	public static Actor player;
	public static Actor camera;
	public static int musicIndex;
	public static byte[] messageText;
	public static int scoreCounter;
	public static int messageIcon;
	public static int messageOffset;
	public static int messageSpeed;
	public static int scrollSpeedX;
	public static int scrollSpeedY;
	public static int savedHealth;
	public static int bossTimer;
	public static byte[] overlayData;
	public static int overlayIndex;
	public static int tileOffsetX;
	public static int tileOffsetY;
	public static int bufferTileX;
	public static int bufferTileY;
	public static int viewTileX;
	public static int viewTileY;
	public static boolean levelStarting;
	public static int bonusCounter;
	public static byte powerUpType;
	public static byte powerUpLevel;
	public static int comboCount;
	public static int comboTimer;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int hintId;
	public static boolean hintResumes;
	public static int tutorialPage;
	public static final int[][] tutorialPages;
	public static final int[] levelMusicType;
	public static final int[] linkedMapIndex;
	public static int pickupCount;
	public static final int[] chapterEndLevels;
	public static byte[] tileMap;
	public static byte[] objectLayer;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapSize;
	public static int linkedMapWidth;
	public static int linkedMapHeight;
	public static byte[] linkedTileMap;
	public static byte[] linkedMapBuffer;
	public static byte[] linkedObjectLayer;
	public static boolean levelComplete;
	public static int spawnX;
	public static int spawnY;
	public static boolean spawnInLinkedMap;
	public static boolean spawnAtStart;
	public static byte[] loadingTip;
	public static byte[] loadingFooter;
	public static int unlockedChapter;
	public static byte[] collectedItems;
	public static Actor[] visibleActors;
	public static int visibleActorCount;
	public static boolean bossActive;
	public static boolean[] cellLoaded;
	public static int[] layerObjectCounts;
	public static short[] layerCells;
	public static int lastCellX;
	public static int lastCellY;
	public static byte endingState;
	public static int pressedKeys;
	public static boolean chapterScreenShown;
	public static int totalScore;
	public static short healthBonus;
	public static short bonusDisplay;
	public static int bannerX;
	public static int bannerSpeed;
	public static boolean bannerLeaving;
	public static int bannerTargetX;

	private static void drawMap(Graphics graphics) {
		// Camera positions are 8.8 fixed point holding the negated scroll offset; clearing the low
		// byte drops the fraction, so the map scrolls by whole pixels.
		camera.posX = camera.posX * 1 / 1;
		camera.posX &= ~0xff;
		camera.posX = camera.posX * 1 / 1;
		camera.posY = camera.posY * 1 / 1;
		camera.posY &= ~0xff;
		camera.posY = camera.posY * 1 / 1;
		// Smallest allowed camera value, in fixed point: for a 40-tile map (880 px) and a 240-px
		// view this is -(640 << 8) = -163840, so the right edge of the map stops at the right edge
		// of the view.
		int minX = -(mapWidth * 22 - viewWidth << 8);
		int minY = -(mapHeight * 22 - viewHeight << 8);
		// Horizontal clamping is skipped when the level has a linked map joined to its right;
		// vertical clamping always applies.
		if (linkedMapIndex[levelIndex] == -1) {
			if (camera.posX > 0) {
				camera.posX = 0;
			}
			if (camera.posX < minX) {
				camera.posX = minX;
			}
		}
		if (camera.posY > 0) {
			camera.posY = 0;
		}
		if (camera.posY < minY) {
			camera.posY = minY;
		}
		int scrollX = -(camera.posX >> 8);
		int scrollY = -(camera.posY >> 8);
		// Objects are loaded in cells of 4x4 tiles
		int cellX = scrollX / 88;
		int cellY = scrollY / 88;
		// Objects are loaded only when the view enters a new cell. For example, scrollX 200 gives
		// cellX 2 (200 / 88), and scrolling on to 260 keeps cellX 2, so no reload happens.
		if (cellX != lastCellX || cellY != lastCellY) {
			lastCellX = cellX;
			lastCellY = cellY;
			loadCellObjects(0, cellX, cellY, 3, 4);
			loadCellObjects(1, cellX, cellY, 3, 4);
			// Before layer 2 is reloaded, its loaded flags and count are cleared, so its objects
			// are always rebuilt from scratch for the new cell.
			if (thirdLayerEnabled) {
				for (int i = 0; i < layerObjectCounts[2]; i++) {
					cellLoaded[layerCells[i]] = false;
				}
				layerObjectCounts[2] = 0;
				loadCellObjects(2, cellX, cellY, 3, 4);
			}
		}
		for (int i = 0; i < visibleActorCount; i++) {
			visibleActors[i].updateVisibility();
		}
		// Any exception thrown while scrolling or drawing the buffer is swallowed, so the frame
		// goes on, and the clip is reset to the view either way.
		try {
			scrollTo(scrollX, scrollY);
			drawTileBuffer(graphics);
		} catch (Exception e) {}
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	// The tile buffer is 286x418 pixels and wraps around, so the view is drawn in up to four pieces
	private static void drawTileBuffer(Graphics graphics) {
		// The view's tile position in map pixels, used only for the split tests below.
		int bufferLeft = viewTileX * 22;
		int bufferTop = viewTileY * 22;
		// srcX and srcY are where the view's top-left corner falls inside the buffer image. They
		// are wrapped once by subtracting the buffer size (286 = 13 tiles, 418 = 19 tiles).
		int srcX = (viewTileX - bufferTileX) * 22 + tileOffsetX;
		int srcY = (viewTileY - bufferTileY) * 22 + tileOffsetY;
		if (srcX > 286) {
			srcX -= 286;
		}
		if (srcY > 418) {
			srcY -= 418;
		}
		// A value of 0 means the view is drawn in two pieces along that axis. This happens when
		// the view would run past the buffer's far edge and srcX (or srcY) is not less than the
		// view's pixel position.
		int fitsX = srcX >= bufferLeft && srcX > 286 - viewWidth ? 0 : 1;
		int fitsY = srcY >= bufferTop && srcY > 418 - viewHeight ? 0 : 1;
		Graphics target;
		int clipX;
		int clipY;
		int clipWidth;
		int clipHeight;
		int imageX;
		int imageY;
		int baseY;
		int splitY;
		if (fitsX != 0) {
			if (fitsY != 0) {
				target = graphics;
				clipX = viewX;
				clipY = viewY;
				clipWidth = viewWidth;
				clipHeight = viewHeight;
				imageX = viewX - srcX;
				imageY = viewY - srcY;
			} else {
				// Vertical wrap. With srcY 300 and viewHeight 320, the top piece is 118 px of
				// buffer rows 300..417. The bottom piece fills the other 202 px, and the image is
				// drawn at viewY + 118 so that buffer row 0 lands right under the top piece.
				int topHeight = 418 - srcY;
				drawBufferRegion(graphics, viewX, viewY, viewWidth, topHeight, viewX - srcX, viewY - srcY);
				target = graphics;
				clipX = viewX;
				clipY = viewY + topHeight;
				clipWidth = viewWidth;
				clipHeight = viewHeight - topHeight;
				imageX = viewX - srcX;
				baseY = viewY;
				splitY = topHeight;
				imageY = baseY + splitY;
			}
		} else if (fitsY != 0) {
			// Horizontal wrap, built the same way with the left piece 286 - srcX pixels wide.
			int leftWidth = 286 - srcX;
			drawBufferRegion(graphics, viewX, viewY, leftWidth, viewHeight, viewX - srcX, viewY - srcY);
			target = graphics;
			clipX = viewX + leftWidth;
			clipY = viewY;
			clipWidth = viewWidth - leftWidth;
			clipHeight = viewHeight;
			imageX = viewX + leftWidth;
			imageY = viewY - srcY;
		} else {
			// Both axes wrap: three pieces are drawn here and the fourth, the bottom-right, by the
			// shared call after the branches.
			int leftWidth = 286 - srcX;
			int topHeight = 418 - srcY;
			drawBufferRegion(graphics, viewX, viewY, leftWidth, topHeight, viewX - srcX, viewY - srcY);
			drawBufferRegion(graphics, viewX + leftWidth, viewY, viewWidth - leftWidth, topHeight, viewX + leftWidth, viewY - srcY);
			drawBufferRegion(graphics, viewX, viewY + topHeight, leftWidth, viewHeight - topHeight, viewX - srcX, viewY + topHeight);
			target = graphics;
			clipX = viewX + leftWidth;
			clipY = viewY + topHeight;
			clipWidth = viewWidth - leftWidth;
			clipHeight = viewHeight - topHeight;
			imageX = viewX + leftWidth;
			baseY = viewY;
			splitY = topHeight;
			imageY = baseY + splitY;
		}
		drawBufferRegion(target, clipX, clipY, clipWidth, clipHeight, imageX, imageY);
	}

	private static void drawBufferRegion(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int imageX, int imageY) {
		// Each piece draws the whole buffer image, and only the clip limits which part shows.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(bufferImage, imageX, imageY, 0);
	}

	private static void setOverlay(byte[] data, int index) {
		overlayData = data;
		overlayIndex = index;
		// Bit 2 of dirtyFlags marks the overlay for redraw.
		dirtyFlags |= 2;
	}

	private static void drawMessage(Graphics graphics) {
		Sprite.dimScreen(graphics);
		graphics.setColor(0);
		smallFont.spacing = 4;
		// 232 leaves a 4-px margin on each side of the 240-px screen. An icon takes 16 px of that
		// width, and the text centre moves 8 px right to make room for it.
		int textWidth = 232;
		if (messageIcon != -1) {
			textWidth -= 16;
		}
		short[] lines = smallFont.layoutText(messageText, textWidth);
		int textX = 120;
		if (messageIcon != -1) {
			textX += 8;
		}
		// lines[0] is the line count. For 3 lines with spacing 4, the box is 3 line heights + 8 +
		// 10 px of padding, centred in the view.
		int boxHeight = lines[0] * smallFont.getLineHeight() + (lines[0] - 1) * smallFont.spacing + 10;
		int boxTop = viewY + (viewHeight - boxHeight) / 2;
		graphics.fillRect(0, boxTop, 240, boxHeight);
		smallFont.setMode(0);
		smallFont.drawText(messageText, lines, textX + messageOffset, boxTop + boxHeight / 2 + 0, 0, -1, 3);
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
			sprites[10].drawFrame(messageIcon, iconX, boxTop + boxHeight / 2, 0);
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
	 * Pushes the current state so that updateHint can return to it with popState, then enters
	 * state 24 and forces a full redraw.
	 */
	private static void showHint(int id, boolean resumes) {
		pushState();
		hintId = id;
		hintResumes = resumes;
		setState(24);
		redrawState = -1;
	}

	private static void drawHint(Graphics graphics) {
		// The hint page is rebuilt in the off-screen buffer only when a redraw is requested. Every
		// frame then just copies the buffer to the screen.
		if (redrawState != 0) {
			redrawState = 0;
			bufferGraphics.setClip(0, 0, 240, 320);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 240, 320);
			drawBanner(bufferGraphics, 125, 70, -847151431, -843467302, 16777215);
			short[] lines = mainFont.layoutText(getText(hintId), 236);
			mainFont.setMode(0);
			mainFont.spacing = 1;
			mainFont.drawTextOn(bufferGraphics, getText(hintId), lines, 120, 160, 0, -1, 3);
			if (stateTimer >= 5) {
				smallFont.setMode(0);
				drawString(smallFont, bufferGraphics, 75, 120, 290, 3);
			}
		}
		graphics.drawImage(bufferImage, 0, 0, 0);
	}

	private static void updateHint() {
		// On the hint's first tick, a pending save runs once. hintResumes is cleared so it does
		// not run again.
		if (stateTimer == 1 && hintResumes) {
			hintResumes = false;
			saveGame(true);
		}
		// Input is ignored for the first 5 ticks. At tick 5 a redraw adds the prompt line, which
		// drawHint only draws from that tick on.
		if (stateTimer < 5) {
			return;
		}
		if (stateTimer == 5) {
			redrawState = -1;
		}
		// Any key, or more than 60 ticks, closes the hint and restores the pushed state.
		if (pressedKeys != 0 || stateTimer > 60) {
			redrawState = -1;
			popState();
		}
	}

	private static void drawDialog(Graphics graphics) {
		// A negative stats[1] means the talking actor has no text, and nothing is drawn.
		if (talkingActor.stats[1] >= 0) {
			int textId = talkingActor.stats[1];
			int offsetY = 0;
			// Texts 188 and 153 are drawn 100 px lower and without the portrait frame.
			if (textId == 188) {
				offsetY = 100;
			}
			if (textId == 153) {
				offsetY = 100;
			}
			byte[] text = getText(talkingActor.stats[1]);
			short[] lines;
			// The bubble is at least two lines tall, and each line takes its height plus 6 px.
			int boxHeight = ((lines = smallFont.layoutText(text, 170))[0] < 2 ? (short) 2 : lines[0]) * (smallFont.getLineHeight() + 6);
			smallFont.spacing = 3;
			smallFont.setMode(4);
			graphics.setColor(16777215);
			graphics.fillRoundRect(35, 43 + offsetY, 190, boxHeight + 0, 20, 20);
			graphics.setColor(16711680);
			graphics.drawRoundRect(35, 43 + offsetY, 190, boxHeight + 0, 20, 20);
			if (textId != 188 && textId != 153) {
				sprites[10].drawFrameOn(graphics, 75, 35, 43 + boxHeight / 2, 0);
			}
			smallFont.drawText(text, lines, 130, 43 + boxHeight / 2 + offsetY, 0, -1, 3);
			Actor.dialogArrow.animate(1);
		}
	}

	private static void drawCaption(Graphics graphics, int textId) {
		fillGradient(graphics, 0, 100, 240, 50, 16711680, 15967766);
		sprites[9].drawFrame(17, 10, 145, 0);
		mainFont.setMode(1);
		mainFont.drawTextLine(getText(textId), 140, 125, 3);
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
		Sprite.drawRgb(graphics, pixels, 0, width, x, y, width, height, true);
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
		stopSound(0);
		stopAllSounds();
		// Riding an actor of kind 15 and variant 33 overrides the level's music. Otherwise music
		// type 2 picks track 18, type 1 picks 20, and any other type picks 23.
		playMusic(player.riding != null && player.riding.kind == 15 && player.riding.variant == 33 ? 24 : levelMusicType[levelIndex] == 2 ? 18 : levelMusicType[levelIndex] == 1 ? 20 : 23);
		initActors();
		// Entry mode 110 runs the intro steps at once, up to step 22, instead of animating them.
		if (entryMode == 110) {
			while (introStep < 22) {
				updateIntro();
			}
		} else {
			startIntro();
		}
	}

	private static void updateTutorial() {
		if ((pressedKeys & 0x810000) != 0 || (pressedKeys & 0x4020) != 0) {
			tutorialPage++;
		}
		// Entry 0 of a level's tutorial list is the title shown in the header. The level starts
		// once the page index passes the last entry, or when the skip keys are pressed on any page
		// but the last.
		if (tutorialPage > tutorialPages[levelIndex].length - 1 || (pressedKeys & 0x408000) != 0 && tutorialPage != tutorialPages[levelIndex].length - 1) {
			startLevel();
		}
	}

	private static void drawTutorial(Graphics graphics) {
		// A level whose list holds only the title gets no tutorial page, only the blinking prompt.
		if (tutorialPages[levelIndex].length > 1) {
			sprites[41].setMode(1);
			sprites[41].drawFrameOn(graphics, 0, 120, 160, 0);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 40);
			graphics.fillRect(0, 280, 240, 40);
			mainFont.setMode(0);
			drawBanner(graphics, 17, 20, -3004672, -181746, 16777215);
			mainFont.drawTextLine(getText(tutorialPages[levelIndex][0]), 120, 27, 3);
			short[] lines = mainFont.layoutText(getText(tutorialPages[levelIndex][tutorialPage]), 230);
			mainFont.spacing = 4;
			int textHeight = mainFont.getLineHeight() * lines[0] + mainFont.spacing * (lines[0] - 1);
			// The text banner is centred vertically. It is 10 px taller than the text, and the >>
			// 1 halves the space left over on the 320-px screen.
			drawBanner(graphics, 320 - textHeight - 10 >> 1, textHeight + 10, -847151431, -843467302, 16777215);
			mainFont.drawTextOn(graphics, getText(tutorialPages[levelIndex][tutorialPage]), lines, 120, 160, 0, -1, 3);
		}
		// The prompt blinks: it is shown for 5 frames out of every 10.
		if (frameCounter % 10 < 5) {
			mainFont.setMode(0);
			drawString(mainFont, graphics, 440, 120, 290, 3);
		}
	}

	private static void loadMap() {
		byte[] header;
		// Map size is stored as two little-endian 16-bit values
		mapWidth = (short) (((header = loadResource(levelIndex + 16))[0] & 0xff) + ((header[1] & 0xff) << 8));
		mapHeight = (short) ((header[2] & 0xff) + ((header[3] & 0xff) << 8));
		mapSize = mapWidth * mapHeight;
		// A collection is requested before each large map array is loaded.
		System.gc();
		tileMap = loadResource(levelIndex + 0);
		if (linkedMapIndex[levelIndex] != -1) {
			byte[] linkedHeader;
			linkedMapWidth = (short) (((linkedHeader = loadResource(linkedMapIndex[levelIndex] + 16))[0] & 0xff) + ((linkedHeader[1] & 0xff) << 8));
			linkedMapHeight = (short) ((linkedHeader[2] & 0xff) + ((linkedHeader[3] & 0xff) << 8));
			System.gc();
			linkedTileMap = loadResource(linkedMapIndex[levelIndex] + 0);
			// The joined map keeps the level's own height, and its width is the sum of both
			// widths.
			mapWidth += linkedMapWidth;
			mapSize = mapWidth * mapHeight;
			// Place the linked map to the right of the level's own map
			byte[] joined = new byte[mapSize];
			// Copies the level's columns into the wider rows. With an own width of 40 and a linked
			// width of 20, tile (5, 2) moves from index 85 to index 125.
			for (int col = 0; col < mapWidth - linkedMapWidth; col++) {
				for (int row = 0; row < mapHeight; row++) {
					joined[col + row * mapWidth] = tileMap[col + row * (mapWidth - linkedMapWidth)];
				}
			}
			// Copies the linked map's columns after the level's. Joined column 45 in row 2 reads
			// linked index 5 + 2 * 20 = 45.
			for (int col = mapWidth - linkedMapWidth; col < mapWidth; col++) {
				for (int row = 0; row < mapHeight; row++) {
					joined[col + row * mapWidth] = linkedTileMap[col - mapWidth + linkedMapWidth + row * linkedMapWidth];
				}
			}
			tileMap = joined;
		}
		// This buffer is sized from the last linked header read, and it is allocated even when the
		// level has no linked map.
		linkedMapBuffer = new byte[linkedMapWidth * linkedMapHeight];
		objectLayer = loadResource(levelIndex + 32);
		if (linkedMapIndex[levelIndex] != -1) {
			linkedObjectLayer = loadResource(linkedMapIndex[levelIndex] + 32);
		}
		levelObjectData = loadResource(levelIndex + 48);
	}

	private static void initLevel() {
		scrollSpeedX = 0;
		scrollSpeedY = 0;
		levelProgress = 0;
		targetIndex = -1;
		pickupCount = 0;
		levelStarting = true;
		powerUpType = 0;
		powerUpLevel = 0;
		comboCount = 0;
		comboTimer = 0;
		bonusCounter = 0;
		loadLevelObjects(levelObjectData);
		resetInput(4);
		viewY = 0;
		viewHeight = 320;
		targetActor = null;
		talkingActor = null;
		bossTimer = 0;
		bossActive = false;
		// The spawn flags are saved and cleared here, so that the first layer load sees them as
		// false. They are restored only for the linked layer, so a linked spawn is placed only in
		// the linked map.
		int restoreStart = 0;
		if (linkedMapIndex[levelIndex] != -1 && spawnAtStart) {
			restoreStart = 1;
			spawnAtStart = false;
		}
		int restoreLinked = 0;
		if (linkedMapIndex[levelIndex] != -1 && spawnInLinkedMap) {
			restoreLinked = 1;
			spawnInLinkedMap = false;
		}
		loadLevelLayer(false, false, 0, true);
		if (linkedMapIndex[levelIndex] != -1) {
			byte[] ownObjectLayer = objectLayer;
			objectLayer = linkedObjectLayer;
			if (restoreStart != 0) {
				spawnAtStart = true;
			}
			if (restoreLinked != 0) {
				spawnInLinkedMap = true;
			}
			// The linked objects are loaded with a column offset equal to the level's own width.
			// objectLayer is swapped temporarily and put back afterwards, so later code sees the
			// level's own layer again.
			loadLevelLayer(false, false, mapWidth - linkedMapWidth, false);
			objectLayer = ownObjectLayer;
		}
		startTransition(112, -1, -1);
	}

	public static void enterLevel(int level, int x, int y, int direction) {
		previousLevelIndex = levelIndex;
		int chapterEnd = 0;
		int restoreHealth = 0;
		unlockedChapter = -1;
		int chapter = 0;
		// Looks up whether the target level ends a chapter. If it ends chapter i and fewer than i
		// + 1 chapters are unlocked, chapter i is unlocked and recorded for the loading screen
		// banner.
		while (chapter < chapterEndLevels.length) {
			if (chapterEndLevels[chapter] != level) {
				chapter++;
				continue;
			}
			chapterEnd = 1;
			restoreHealth = 1;
			if (levelsUnlocked < chapter + 1) {
				levelsUnlocked = chapter + 1;
				unlockedChapter = chapter;
			}
			break;
		}
		// The 500-point bonus is judged on the health the player arrives with, before a chapter
		// end refills it.
		healthBonus = Actor.health == Actor.maxHealth ? (short) 500 : (short) 0;
		if (restoreHealth != 0) {
			Actor.health = Actor.maxHealth;
			Actor.hitCount = 0;
			savedHealth = Actor.health;
		}
		// The game is saved on every level change, including the move to the ending.
		saveGame(true);
		// Level 1000 marks the ending
		if (level == 1000) {
			endingState = -1;
			unloadLevel();
			setState(100);
			dirtyFlags = -1;
			redrawState = -1;
			return;
		}
		levelIndex = level;
		// The spawn point is snapped down to the 22-px tile grid and made fixed point. For
		// example, x 50 gives 44, which becomes 11264.
		spawnX = x / 22 * 22 << 8;
		spawnY = y / 22 * 22 << 8;
		player.setAction(0);
		player.setDirection(direction);
		pickLoadingTip();
		// A chapter end goes through state 25 with the banner resting at the screen centre. Any
		// other level goes straight to loading state 10.
		if (chapterEnd != 0) {
			stateTimer = -1;
			chapterScreenShown = false;
			prepareChapterScreen();
			setState(25);
			bonusDisplay = -1;
			bannerX = 120;
			bannerSpeed = 0;
			bannerLeaving = false;
			bannerTargetX = 120;
		} else {
			setState(10);
		}
		spawnAtStart = true;
		spawnInLinkedMap = false;
		dirtyFlags = -1;
	}

	/**
	 * Resets the run's counters and collected items, then takes the same loading path as a level
	 * change, starting from level 0.
	 */
	private static void newGame() {
		previousLevelIndex = -1;
		levelIndex = 0;
		Actor.health = Actor.maxHealth;
		Actor.hitCount = 0;
		Actor.killCount = 0;
		Actor.coinCount = 0;
		savedHealth = Actor.health;
		totalScore = 0;
		for (int i = 0; i < collectedItems.length; i++) {
			collectedItems[i] = 0;
		}
		spawnAtStart = true;
		spawnInLinkedMap = false;
		resetScores();
		resetLevelState();
	}

	private static void resetLevelState() {
		dirtyFlags = -1;
		redrawState = -1;
		levelStarting = true;
		cameraTarget = player;
		bonusState = 0;
		bonusX = 0;
		bonusY = 0;
		scoreCounter = 0;
		pickLoadingTip();
		unlockedChapter = -1;
		setState(10);
		levelComplete = false;
		powerUpType = 0;
		powerUpLevel = 0;
		comboCount = 0;
		comboTimer = 0;
		bonusCounter = 0;
	}

	public static void setPowerUpType(int type) {
		powerUpType = (byte) type;
	}

	public static void setPowerUpLevel(int level) {
		powerUpLevel = (byte) level;
	}

	private static void jumpToLevel(int level) {
		// Every pushed state is popped before one is pushed again, so the state stack is left one
		// deep whatever its depth before.
		while (stateDepth >= 1) {
			popState();
		}
		pushState();
		previousLevelIndex = -1;
		levelIndex = level;
		spawnAtStart = true;
		spawnInLinkedMap = false;
		Actor.health = Actor.maxHealth;
		Actor.hitCount = 0;
		savedHealth = Actor.health;
		resetLevelState();
	}

	private static void pickLoadingTip() {
		// Picks one of the tip texts starting at id 99, offset by random(41).
		loadingTip = getText(99 + random(41));
	}

	private static void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		smallFont.setMode(0);
		smallFont.spacing = 6;
		int textY = 106;
		// When a chapter was just unlocked, a banner joins text 97 with that chapter's name, and
		// the tip moves down from y 106 to 160.
		if (unlockedChapter != -1) {
			byte[] text = concat(getText(97), getText(84 + unlockedChapter));
			mainFont.setMode(0);
			mainFont.spacing = 3;
			short[] lines = mainFont.layoutText(text, 232);
			drawBanner(graphics, 5, 34, -3004672, -181746, 16777215);
			mainFont.drawTextOn(graphics, text, lines, 120, 10, 0, -1, 17);
			textY = 160;
		}
		short[] lines;
		int tipHeight = (lines = smallFont.layoutText(loadingTip, 232))[0] * (smallFont.getLineHeight() + smallFont.spacing);
		smallFont.drawTextOn(graphics, loadingTip, lines, 120, textY, 0, -1, 3);
		if (loadingFooter != null) {
			short[] footerLines = smallFont.layoutText(loadingFooter, 232);
			// The footer is placed 22 px below the middle of the tip block, at x 236 near the
			// right edge.
			smallFont.drawTextOn(graphics, loadingFooter, footerLines, 236, textY + tipHeight / 2 + 22, 0, -1, 24);
		}
		smallFont.setMode(0);
		// When stateTimer reaches 14, the progress bar gives way to a prompt that blinks every 7
		// frames. Before that, the bar shows stateTimer out of 12.
		if (stateTimer == 14) {
			smallFont.setMode(frameCounter % 14 < 7 ? 0 : 1);
			smallFont.drawTextLine(getText(75), 120, 276, 3);
			return;
		}
		drawString(smallFont, graphics, 76, 120, 276, 3);
		drawProgressBar(graphics, 298, stateTimer, 12);
	}
}
