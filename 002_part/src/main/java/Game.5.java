/*
 * Runs the per-frame game logic, moves the camera and draws the menu pages of a canvas game, with
 * all state held in static fields shared by every method. tick is the frame entry point: it counts
 * down timers, runs the bobbing and combo logic, dispatches on actionCode to the menu, gameplay,
 * ending, results or cutscene updates, and in mode 4 finishes with updateCamera. updateCamera
 * picks a follow strategy by cameraMode, clamps the camera to the map and, on levels whose
 * rankTargets entry is not -1, calls scrollMap to stream in the next map section instead of
 * stopping at the right edge. Positions use 8 fractional bits, and camera.posX/posY hold the
 * negated view offset, so camera.posX + actor.posX is the actor's screen x. paintMenu2 composes a
 * menu page into backBuffer and copies it to the screen in one drawImage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

	public static int timeAccum;
	public static int dirtyFlags;
	public static int cursorState;
	public static SpriteSheet[] sprites;
	public static SpriteSheet font;
	public static SpriteSheet cursorSprite;
	public static String versionString = "x.x.x";
	private static String midletVersionKey = "MIDlet-Version";
	private static String gameTitle = "Chuk";
	/**
	 * Counts down once per tick while non-negative; reaching 0 asks for a restart as if the
	 * 0x10000 input bit were set, and -1 leaves it idle.
	 */
	public static int cursorIndex2 = -1;
	public static boolean exitRequested2 = false;
	public static int frameDelta = 0;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int animTick;
	public static int currentMode;
	public static int[] keyCodesB = { 83, 84, 85, 86, 87, 88, 89, 90, 91, 92,
			93, 94, 95, 96, 58, 59 };

	public static int[] keyCodes = { 66, 35, 45, 12, 20, 0, 5, 58, 59 };
	public static int messageTimer;
	public static int cursorIndex3;
	public static int[] slotCounts;
	public static int cameraY3;
	public static int dialogDefaultId;
	public static int dialogSecondId;
	public static int comboCount;
	public static int cameraX;
	public static int cameraY;
	public static int clipY;
	public static int coinCount;
	public static int bonusCount;
	public static int cameraY2;
	public static int bulletCount;
	public static Actor player;
	public static int cursorIndex;
	public static int killCount;
	public static int maxEnemies;
	public static int menuPage;
	public static final int[] levelRowOffsets;
	public static boolean exitRequested3;
	public static Actor activeEntity;
	public static long bonusTimerMs;
	public static Actor activeDialog;
	public static long activeTimerMs;
	public static long endTime;
	public static Actor helper;
	public static long delayMs;
	public static long effectTimerMs;
	public static Actor cameraTarget;
	/**
	 * 0 eases with a lead (adjustCameraHorizontal), 1 follows screen-sized blocks
	 * (adjustCameraTile), 2 centers once and then reverts to 0 on the hero, and 3 keeps centering.
	 */
	public static byte cameraMode;
	public static int bonusScore;
	public static int focusY;
	public static boolean cameraEnabled;
	/**
	 * adjustCameraHorizontal uses this and comboMultiplier as the pixel lead offsets that its
	 * horizontal and vertical lead values ease toward.
	 */
	public static int comboTimer;
	public static int comboMultiplier;
	/**
	 * extraU and lastAxis keep the origin of the block adjustCameraTile last scrolled to, so
	 * scrollTo runs only when the target enters a new block.
	 */
	public static int extraU;
	public static int lastAxis;
	public static int actionCode;
	public static int focusIndex2;
	public static int currentLevel;
	public static Actor hero;
	public static Actor camera;
	public static int backgroundColor;
	public static int bobMin;
	public static int animState;
	public static int ammoCount;
	public static int comboCount2;
	public static int fallSpeed;
	public static int cutsceneIndex;
	public static final int[] baseCosts;
	public static int comboIndex;
	public static int comboTimer2;
	public static byte[] bitmapData;
	public static int bitmapOffset;
	public static boolean barrierActive;
	public static int barrierTimer;
	/**
	 * buttonState and buttonHeld are shake counters: each frame they add count<<7 to the camera
	 * with the sign set by parity (4 gives +512, 3 gives -384) and then decrement.
	 */
	public static byte buttonState;
	public static byte buttonHeld;
	/**
	 * introTimer and introTimerB hold the shake added last frame; updateCamera subtracts it masked
	 * with ~255, which rounds it down to a whole pixel, so -384 is taken off as -512.
	 */
	public static int introTimer;
	public static int introTimerB;
	public static int clipWidth;
	public static int bottomLimit;
	public static final int[] difficultyTable;
	public static final int[] rankTargets;
	public static int frameClockMs;
	public static final int[] levelTimeLimits;
	public static byte[] mapTiles;
	public static byte[] currentMap;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapArea;
	public static int altCols;
	public static int altRows;
	public static byte[] altTileMap;
	public static byte[] altTileMapB;
	public static int levelPar;
	public static Actor[] bonusActors;
	public static int bonusCount3;
	public static Actor[] bgActors;
	public static int effectCount;
	public static int objectCount;
	public static int spawnY;
	public static int inputMask;
	public static boolean hasKeyItem;
	public static int elapsedMillis;

	/**
	 * Menu page 0 shows the status page; page 1 shows the about text section picked by killCount,
	 * with arrow buttons highlighted while hasKeyItem is set and isPointInRect matches.
	 */
	private static void paintMenu2(Graphics g2) {

		cursorState = 0;

		drawTitleBanner();
		drawPanel(backGraphics, 33, 31, -3004672, -181746, 0xffffff);
		font.selected(0);

		byte[] playLabel = getSpriteData(menuPage == 0 ? 20 : 4);
		font.draw(backGraphics, playLabel, 120, 49, 3);
		drawPanel(backGraphics, 65, 210, -847151431, -843467302, 0xffffff);
		drawSoftKeys(backGraphics, 58, 66);
		font.spacing = 2;
		font.selected(0);

		switch (menuPage) {
		case 0:
			drawStatus();
			break;
		case 1:
			font.spacing = 3;
			String aboutText = "";

			int startIdx = 0;
			int endIdx = 0;
			int markerCount = 0;

			// Pages of the about text are separated by lines holding a single '*'
			if (killCount != 0) {
				// Finds the killCount-th single-'*' line; with markers at i=10 and i=25 and
				// killCount=2, the section starts at 26.
				for (int i = 0; i < 95; i++) {
					byte[] lineByte = getSpriteData(443 + i);
					if (lineByte != null && lineByte.length == 1
							&& lineByte[0] == '*') {
						markerCount++;
						if (markerCount == killCount) {
							startIdx = i + 1;
							break;
						}
					}
				}
			}
			// The search starts one line after startIdx, and when no later marker exists endIdx
			// stays 0 and is widened to the full table of 95 lines.
			for (int i = startIdx + 1; i < 95; i++) {
				byte[] lineByte = getSpriteData(443 + i);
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
				byte[] tempData = getSpriteData(443 + i);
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
			short[] infos = font.parseHeader(combinedText, 202);
			font.drawText(combinedText, infos, 120, 175, 0, -1, 3);
			break;
		}
		sprites[8].selected(hasKeyItem && isPointInRect(0, 157, 16, 36) ? 1 : 0);
		sprites[8].drawButton(backGraphics, 20, 10, 175, 4);
		sprites[8].selected(hasKeyItem && isPointInRect(224, 157, 16, 36) ? 1 : 0);
		sprites[8].drawButton(backGraphics, 20, 229, 175, 6);
		sprites[8].selected(0);
		// Every dirty flag is cleared because this method redraws the whole page.
		dirtyFlags = 0;
		g2.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns rows*side + (rows-1)*spacing; with 3 rows, side 10 and spacing 2 that is 34, and it
	 * draws only while exitRequested3 is set.
	 */
	private static int drawByH(int line, int y) {
		int height = 0;
		byte[] data = getSpriteData(line);

		short[] infos = font.parseHeader(data, 202);
		if (exitRequested3) {
			font.drawText(data, infos, 120, y, 0, -1, 17);
		}
		height = infos[0] * font.side() + (infos[0] - 1) * font.spacing;
		return height;
	}

	// Lays out the status page; draws only while exitRequested3 is set and returns the end y
	private static int layoutItems(int y) {
		switch (killCount) {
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
			font.setData(getSpriteData(348));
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
			if (exitRequested3) {
				sprites[11].drawIcon(8, 120, y, 0);
			}
			y += 11;
			y += drawByH(358, y);
			y += 24;
			if (exitRequested3) {
				sprites[11].drawIcon(0, 120, y, 0);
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
		font.spacing = 2;
		font.selected(0);
		
		SpriteSheet.drawBackdrop(backGraphics);
		

		font.drawBytes(getSpriteData(levelRowOffsets[killCount]),
				120, 70, 17);

		exitRequested3 = false;
		int totalh = layoutItems(0);

		exitRequested3 = true;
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
		int vX = 30720 - (camera.posX + cameraTarget.posX);
		int vY = 40960 - (camera.posY + cameraTarget.posY) + 5632;
		int dStep = 8;
		int dStep2 = 0;

		if (cameraTarget.kind == 2 && Actor.mode == 30) {
			// With stats[10] = 5120, boost is max(2, 512 >> 8) = 2, so dStep = 20 + 2 = 22 pixels
			// per frame.
			int boost = hero.owner.stats[10] / 10 >> 8;
			boost = boost < 2 ? 2 : boost;
			dStep = (hero.owner.stats[10] >> 8) + boost;
		} else if (cameraTarget.kind == 2 && hero.owner != null
				&& hero.owner.kind == 12 && hero.owner.stats[0] == 2) {
			// dStep2 speeds rightward steps and slows leftward ones, and a non-zero value lets
			// horizontal steps happen whatever the input direction.
			dStep2 = hero.owner.stats[5];
		}

		if (vX < (comboTimer << 8)) {
			if (Actor.inputDirection != 2 || dStep2 != 0) {
				vX += (dStep + dStep2) << 8;
				vX = vX > (comboTimer << 8) ? (comboTimer << 8) : vX;
			}
		} else if (vX > (comboTimer << 8)) {
			if (Actor.inputDirection != 3 || dStep2 != 0) {
				vX -= (dStep - dStep2) << 8;
				vX = vX < (comboTimer << 8) ? (comboTimer << 8) : vX;
			}
		}
		if (vY < (comboMultiplier << 8)) {
			if (Actor.inputDirection != 0) {
				vY += dStep << 8;
				vY = vY > (comboMultiplier << 8) ? (comboMultiplier << 8) : vY;
			}
		} else if (vY > (comboMultiplier << 8)) {
			if (Actor.inputDirection != 1) {
				vY -= dStep << 8;
				vY = vY < (comboMultiplier << 8) ? (comboMultiplier << 8) : vY;
			}
		}
		// edge is the camera.posX that would place the target exactly at the lead vX.
		edge = (-cameraTarget.posX + 30720) - vX;
		if (cameraTarget == Actor.bossTarget) {
			int idx = Actor.bossActor.stats[3];
			int[] tmpArea = {Actor.cachedMinY[idx],
					Actor.cachedMaxX[idx], 
					Actor.cachedMaxY[idx],
					Actor.cachedBounds[idx]};
			// The camera holds still when the new view would pass the area's left limit while
			// moving left, or its right limit (view side 240 pixels on) while moving right; at the
			// right limit it is pinned so the view ends exactly there.
			if (((-edge < tmpArea[0] && edge >= camera.posX) || (-edge
					+ 61440 > tmpArea[2] && edge <= camera.posX))) {
				if (-edge + 61440 >= tmpArea[2]) {
					camera.posX = 61440 - tmpArea[2];
				}
			} else {
				camera.posX = edge;
			}
		} else {
			if (activeEntity != null) {
				int[] tmpArea = activeEntity.getBounds();
				if (((-edge < tmpArea[0] && edge >= camera.posX) || (-edge
						+ 61440 > tmpArea[2] && edge <= camera.posX))) {
					if (-edge + 61440 >= tmpArea[2]) {
						camera.posX = 61440 - tmpArea[2];
					} else if ((-edge <= tmpArea[0])
							&& (edge > camera.posX)) {
						if (activeEntity != null) {
							// Only an entity whose stats[2] is 7 also pins the view to its left
							// limit.
							if ((activeEntity.stats[2] == 7)) {
								camera.posX = -tmpArea[0];
							}
						}
					}
				} else {
					camera.posX = edge;
				}
			} else {
				// Without a bounding entity the camera only moves when that shifts the view right,
				// so it never scrolls back left.
				if (camera.posX > edge)
					camera.posX = edge;
			}
		}
		// Vertical follow has no area bounds here; updateCamera clamps it afterwards.
		camera.posY = -cameraTarget.posY + 40960 - vY + 5632;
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
		int u0 = -camera.posX;
		int edge = -camera.posY;
		if (cameraTarget != null) {
			u0 = cameraTarget.posX - (0 << 8);
			edge = cameraTarget.posY - 11264;
		}
		// Snap to the screen-sized tile block that holds the target
		u0 = u0 / 67584 * 67584;
		edge = edge / 56320 * 56320;
		if (extraU != u0 || lastAxis != edge) {
			extraU = u0;
			lastAxis = edge;

			barrierActive = true;
			scrollTo(u0 >> 8, edge >> 8);
			camera.posX = vX;
			camera.posY = vY;
		}

		if (Actor.mode == 0) {
			camera.posX = (7 * camera.posX + vX) >> 3;
			camera.posY = ((7 * camera.posY + vY) >> 3);
		} else {
			camera.posX = (3 * camera.posX + vX) >> 2;
			camera.posY = (3 * camera.posY + vY) >> 2;
		}
		// Horizontal clamps keep the 240-pixel view inside the current block.
		if (-camera.posX < u0)
			camera.posX = -u0;

		if (-camera.posX + 61440 > u0 + 67584)
			camera.posX = -u0 - 67584 + 61440;
	}

	/**
	 * Halves the gap to the goal on every call, so a 1000-unit gap becomes 500, then 250; without
	 * a target, (bonusScore, focusY) is a world pixel point placed at screen (120, 160), and with
	 * one it is an offset from the target.
	 */
	private static void centerCamera() {
		int vX = 0;
		int vY = 0;
		if (cameraTarget == null) {
			vX = -bonusScore + 120;
			vY = -focusY + 160;
			vX <<= 8;
			vY <<= 8;
		} else {
			vX = -cameraTarget.posX + 30720;
			vY = -cameraTarget.posY + 40960;
			vX = vX - (bonusScore << 8);
			vY = vY - (focusY << 8);
		}

		camera.posX = (vX + camera.posX) >> 1;
		camera.posY = (vY + camera.posY) >> 1;
	}

	/**
	 * During actionCode 110 and 111 only the shake is applied; otherwise the strategy runs, then
	 * the clamps, and the shake is added last so it is not clamped away.
	 */
	private static void updateCamera() {
		camera.posX -= introTimer & ~255;
		introTimer = 0;
		camera.posY -= introTimerB & ~255;
		introTimerB = 0;
		if (actionCode == 110 || actionCode == 111) {

			if (buttonState > 0) {
				camera.posX += buttonState % 2 == 0 ? buttonState << 7
						: -(buttonState << 7);
				introTimer = buttonState % 2 == 0 ? buttonState << 7
						: -(buttonState << 7);
				buttonState--;
			}
			if (buttonHeld > 0) {
				camera.posY += buttonHeld % 2 == 0 ? buttonHeld << 7
						: -(buttonHeld << 7);
				introTimerB = buttonHeld % 2 == 0 ? buttonHeld << 7
						: -(buttonHeld << 7);
				buttonHeld--;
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
			cameraTarget = hero;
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
			if (camera.posX > 0)
				camera.posX = 0;
			if (camera.posX < limitX)
				camera.posX = limitX;
		} else {
			if (camera.posX < limitX)
				scrollMap();
		}
		if (camera.posY > 0)
			camera.posY = 0;
		if (camera.posY < limitY)
			camera.posY = limitY;
		if (buttonState > 0) {
			camera.posX += buttonState % 2 == 0 ? buttonState << 7
					: -(buttonState << 7);
			introTimer = buttonState % 2 == 0 ? buttonState << 7
					: -(buttonState << 7);
			buttonState--;
		}
		if (buttonHeld > 0) {
			camera.posY += buttonHeld % 2 == 0 ? buttonHeld << 7
					: -(buttonHeld << 7);
			introTimerB = buttonHeld % 2 == 0 ? buttonHeld << 7
					: -(buttonHeld << 7);
			buttonHeld--;
		}
	}

	/**
	 * Places the camera on the target at once, with no easing; a hero riding an owner of kind 15
	 * takes its screen x from that owner's corners instead of the center.
	 */
	public static void focusOn(Actor target) {
		int u0 = 0;
		if (target == hero && hero.owner != null
				&& hero.owner.kind == 15) {
			int[] actorUVs = hero.owner.getCorners();
			u0 = (hero.owner.posX >> 8) - actorUVs[0];
			camera.posX = -target.posX + (u0 << 8);
		} else {
			camera.posX = -target.posX + 30720;
		}
		camera.posY = -target.posY + 46592;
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
		camera.posX += dx;
		for (i = 0; i < bonusCount3; i++) {
			bonusActors[i].posX -= dx;
			if (bonusActors[i].animationFrames != null) {
				bonusActors[i].animationFrames[0] -= dx;
				bonusActors[i].animationFrames[2] -= dx;
			}

			if (bonusActors[i].kind == 7 && switchSection) {
				bonusActors[i].stats[0] -= levelPar;
			}
			if (bonusActors[i].kind == 6) {
				bonusActors[i].stats[25] -= dx;
			}
			if ((bonusActors[i].kind == 25) && (bonusActors[i].stats[0] == 2))
				continue;
			// Actors pushed left of x 0 are deactivated by setting kind 0, except the three actors
			// Actor holds references to.
			if (bonusActors[i].posX < 0 &&
					 !(bonusActors[i] == Actor.lowerSprite) &&
					!(bonusActors[i] == Actor.bossTarget) &&
					 !(bonusActors[i] == Actor.activeUnit)) {
				bonusActors[i].kind = 0;
			}

		}
		// Removal shifts the rest of the array down, and i-- re-checks the actor moved into slot
		// i.
		for (i = 0; i < effectCount; i++) {
			bgActors[i].posX -= dx;
			bgActors[i].animationFrames[0] -= dx;
			bgActors[i].animationFrames[2] -= dx;
			if (bgActors[i].animationFrames[2] < 0) {
				effectCount--;
				for (j = i; j < effectCount; j++) {
					bgActors[j] = bgActors[j + 1];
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

	private static void setState2(int state) {
		actionCode = state;
	}

	/**
	 * tick applies a pending value other than -1 as the next actionCode at the end of a gameplay
	 * frame and then resets it to 0.
	 */
	private static void setSubState(int subState) {
		focusIndex2 = subState;
	}

	/**
	 * True only in mode 4 with actionCode 0 and no cutscene running.
	 */
	private static boolean isReadyToPlay() {
		if (currentMode != 4)
			return false;
		if (actionCode == 110 || actionCode == 111 || actionCode == 11) {
			return false;
		}
		if (actionCode != 0 || cutsceneIndex > 0)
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
		pushState();
		loadCodeList(keyCodes, 1);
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
				Actor.busy = !Actor.busy;
				comboIndex = 0;
			}
			comboTimer2 = 20;
		} else {
			comboTimer2--;
			if (comboTimer2 <= 0) {
				comboTimer2 = 20;
				comboIndex = 0;
			}
		}
	}

	/**
	 * Timers run before the actionCode dispatch, so they keep counting during cutscenes, which
	 * return early.
	 */
	private static void tick() {
		if (cursorIndex2 >= 0)
			cursorIndex2--;

		if ((inputMask & 0x10000) != 0 || cursorIndex2 == 0) {
			if (restartIfReady()) {
				return;
			}
		}
		if (bitmapOffset > 0) {
			bitmapOffset--;
			if (bitmapOffset == 0) {
				bitmapData = null;
			}
		}
		if (delayMs > 0) {
			helper.nextFrame();
			delayMs -= frameDelta;
		}
		if (effectTimerMs > 0) {
			effectTimerMs -= frameDelta;
		}
		if (comboCount2 != -1) {

			// Bobbing speed falls off with the hero's distance from the anchor point
			int xx = hero.posX - comboCount2;
			int yy = hero.posY - fallSpeed;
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
			// Keeps the current direction of ammoCount and sets its size to value << 16.
			ammoCount = (ammoCount < 0 ? -value : value) << 16;
		}
		// backgroundColor bounces between bobMin and animState, and ammoCount flips sign at each
		// limit.
		backgroundColor += ammoCount;
		if (backgroundColor >= animState) {
			backgroundColor = animState;
			ammoCount = -ammoCount;
		}
		if (backgroundColor <= bobMin) {
			backgroundColor = bobMin;
			ammoCount = -ammoCount;
		}
		if (cutsceneIndex > 0) {
			cutsceneIndex--;
			if (cutsceneIndex <= 0) {
				// Sets dirty bits 2 and 4 once the cutscene countdown ends.
				dirtyFlags |= 6;
			}
			return;
		}

		switch (actionCode) {
		case 1:
			updateMenuScreen();
			break;
		case 0:
			updateObjects();
			updateGameplay();
			if (focusIndex2 != -1) {
				actionCode = focusIndex2;
				focusIndex2 = 0;
			}
			if (activeEntity != null) {
				// stats[1] of -1 means no limit; before the limit sound 21 plays each frame (after
				// a stop on the first frame), and after it enterScreen(70) runs.
				if (activeEntity.stats[1] != -1
						&& bonusTimerMs / 1000 < activeEntity.stats[1]) {
					if (bonusTimerMs == 0)
						stopSound();
					playSound(20 + 1);
				} else if (activeEntity.stats[1] != -1
						&& bonusTimerMs / 1000 >= activeEntity.stats[1]) {
					enterScreen(70);
				}
				bonusTimerMs += frameDelta;
			}
			if (levelTimeLimits[currentLevel] != -1) {
				// The level clock counts only while clipY is not positive and Actor.mode is not
				// 57.
				if (clipY <= 0 && Actor.mode != 57) {
					frameClockMs += frameDelta;
					if (frameClockMs >= levelTimeLimits[currentLevel] * 1000) {
						enterScreen(70);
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
			updateEnding();
			break;
		case 111:
			updateResults();
			break;
		// The cutscene returns before the camera update, so the camera stays where it was.
		case 11:
			updateCutscene();
			return;
		}
		if (currentMode == 4)
			updateCamera();
	}

}
