/*
 * Keeps the state of a racing screen and draws its overlays: the HUD bars, score, time, gear and
 * progress icons, floating popups, split-time deltas, a pool of simple physics sprites, two
 * particle emitters and a radar marker tied to the camera scroll. Input fields are set by
 * handleTouch and read by other code, and music is started and stopped through GameView. Per-slot
 * state for popups, sprites and particles lives in parallel arrays indexed by slot. hudImage and
 * hudData are loaded by loadHud and must be present before drawHud, addPopup, drawPopups or
 * drawSplit run. Positions use fixed point: sprite coordinates are shifted left by 8, and car
 * speed, position and race time by 10.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    public static DCRappel midlet;
    public Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameState;
    public int pointerX;
    public int pointerY;
    public int actionInput;
    public int steerInput;
    public int throttleInput;
    public int menuPosition;
    public int carColor;
    public int trackIndex = 0;
    public static int[] bestScores = new int[1];
    public short difficulty = 1;
    public byte completedMask = 0;
    public byte unlockMask = 0;
    /**
     * Both per-level tables hold 11 entries, the same count as radarOrder, which is indexed by
     * trackIndex.
     */
    public byte[] levelStars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean[] levelFlags = { false, false, false, false, false, false, false, false, false, false, false };
    public int[] radarOrder = { 0, 0, 1, 2, 1, 0, 1, 2, 0, 1, 0 }; // radar shown for a track when its entry is 0
    public static Car player;
    public Car rival;
    public int scrollY; // camera Y
    public int lastScrollY; // camera Y of the previous frame
    public int raceTime = 0;
    public int frameCount = 0;
    public int tileColumn;
    public int trackLength = 0;
    public int countdown;
    public int lapIndex;
    public int lapTotal;
    public int rank;
    public int bonus = 0;
    public static int highScore;
    public int pauseTimer;
    public int menuScroll = 0;
    public int menuItems;
    public int selectedIndex;
    public int menuTop;
    public int menuLeft;
    public int menuWidth;
    public int menuHeight;
    public int menuLines;
    public boolean selectionMade = false;
    public int menuState;
    public int menuType;
    public int raceMode;
    public int textColor;
    public int textStyle;
    public String labelA = " ";
    public String bottomText = " ";
    /**
     * Filled by wrapText with start and end index pairs, two shorts per line, so at most 256
     * wrapped lines fit.
     */
    public short[] breakPositions = new short[512];
    public boolean soundEnabled;
    public int volumeLevel;
    public static int currentTrack;
    public int trackRepeat;
    public boolean progressHidden = false;
    public Image hudImage;
    public byte[] hudData;
    public int barTop;
    public int barLength;
    public int barSegments;
    public int barUnit;
    public static int[] popupX;
    public static int[] popupY;
    public static int[] popupAge;
    public static int[] popupKind;
    public static int popupNext; // the next popup slot to use
    public int splitIndex = 0;
    public int splitDelta = 0;
    public int splitTimer = 0;
    public int splitX = 0;
    public int splitY = 0;
    public int[] timeTrialSplits = new int[3];
    public int[] raceSplits = new int[27];
    public static Image spriteImage;
    public static byte[] spriteData;
    public static int[] spriteAlive;
    public static int[] spriteX;
    public static int[] spriteY;
    public static int[] spriteVx;
    public static int[] spriteVy;
    public static int[] spriteW;
    public static int[] spriteH;
    public static int[] spriteGravity;
    public static int[] spriteFrame;
    public static int[] spriteFrames;
    public static int[] spriteBaseFrame;
    /**
     * Indexed by emitter (0 or 1), then by particle, then by [x, y, life]. A life of zero or more
     * means the particle is falling. A negative life counts through a short splash from -1 down to
     * -8.
     */
    private int[][][] particles;
    private int[] emitterX;
    private int[] emitterY;
    private int[] emitterWidth;
    private int[] emitterHeight;
    private int[] emitterColor;
    private int particleMode = 0;
    public boolean particlesOn = true; // if the particle effects are on
    private int particleFall;
    private int particleSize;
    private int particleSizeLarge;
    /**
     * Parallel arrays read by drawRadar: each divisor scales the radar offset down to place the
     * frame at the same index in orbitFrames.
     */
    public static final int[] orbitDivisors;
    public static final int[] orbitFrames;
    public boolean radarOn; // if the radar is displayed
    public int radarX;
    public int radarY;
    public int radarDist;
    public int radarIcon; // icon to draw on the radar (-1 for none)
    public Image radarImage;
    public byte[] radarData;
    /**
     * Each entry is {x, y, width, height, type, row}. Entries are appended by addTouchZone and
     * tested in that order by handleTouch.
     */
    public int[][] touchZones;

	public static final int GRAVITY = 25;
	public static final int POPUP_DURATION = 20;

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
                        ch = mapChar(ch);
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
        // While suspended or with sound off, nothing plays and currentTrack and trackRepeat keep
        // their previous values.
        if (!DCRappel.suspended && this.soundEnabled) {
            // Only a non-negative currentTrack counts as playing. stopTrack sets -1, so a stopped
            // track is not stopped a second time.
            if (currentTrack < 0) {
                if (currentTrack == -1) {}
            } else {
                stopTrack();
            }
            // A failure from the volume or play call is ignored, but the new track is still
            // recorded as current.
            try {
                GameView.setVolume(scaleValue(this.volumeLevel + 1, 3, 5));
                GameView.playSound(newTrack, (repeat > 0 ? repeat : -1));
            } catch (Exception e) {
            }
            currentTrack = newTrack;
            this.trackRepeat = repeat;
        }
    }

    private static void stopTrack()
    {
        currentTrack = -1;
        GameView.releaseLoop();
    }

    private void releaseHud()
    {
		hudImage = null;
		hudData = null;
    }

    /**
     * Loads the HUD sheet and derives the side-bar layout. barUnit is the height of frame 30,
     * barTop equals it, and barSegments is how many whole units fit below. For example,
     * screenHeight 320 with a barUnit of 16 gives barLength 304 and 19 segments.
     */
    private void loadHud()
    {
		hudImage = GameView.loadImage(196608);
		hudData = GameView.loadAsset(131103);
		barUnit = frameHeight(hudData, 30);
		frameHeight(hudData, 0);
		barTop = barUnit;
        barLength = screenHeight - barTop;
        barSegments = barLength / barUnit;
    }

    /**
     * Draws the HUD from hudImage and hudData, so loadHud must have run first. The left bar is a
     * column of frame 30 capped by frame 31. The top bar is a row of frame 4 tiles closed by frame
     * 5.
     */
    private void drawHud()
    {
		int offY = frameOffsetY(hudData, 50);
        // Because loadHud sets barTop equal to barUnit, this first tile lands at y 0.
        drawFrame(hudImage, 0, (barTop << 1) - (barUnit << 1),
					   30, hudData);
        for (int g = 0; g < barSegments; ++g) {
            drawFrame(hudImage, 0, (barTop << 1)
							+ (g * barUnit), 30, hudData);
        }
        drawFrame(hudImage, 0, screenHeight - barUnit,
					   31, hudData);

        // Tiles start two units in and stop one unit before the right edge, where frame 5 closes
        // the row.
        for (int s = barUnit << 1; s < screenWidth - barUnit; s += barUnit)
		{
			drawFrame(hudImage, s, 0, 4, hudData);
		}
        drawFrame(hudImage, screenWidth - barUnit, 0, 5,
					   hudData);

		setFont(1);
        // The text starts one and a half units in, plus one digit's width.
        int textX = barUnit + (barUnit >> 1)
				   + stringWidth("0");
        String scoreText = formatNumber(player.score);
        // Race mode 2 shows only the clock. Other modes show the 4-digit score and then the clock.
        // Each text is clipped to the width of its template string.
        if (raceMode == 2)
		{
			drawFrame(hudImage, barUnit, 0, 6, hudData);
            setClipBounds(textX, 0,
						 stringWidth("00:00:00"),
						 frameHeight(hudData, 4));
			drawText(formatTime(raceTime, true), 0, -3, textColor, 8);
		}
		else
		{
			drawFrame(hudImage, barUnit, 0, 3, hudData);
			drawFrame(hudImage,
						   textX + stringWidth("0000"),
						   0, 6, hudData);
            setClipBounds(textX, 0, stringWidth("0000"),
						 frameHeight(hudData, 4));
            drawText(scoreText, 0, -3, textColor, 8);
            setClipBounds(textX + stringWidth("0000") + frameWidth(hudData, 5)
						 - 8 - 2, 0,
						 stringWidth("00:00:00"),
						 frameHeight(hudData, 4));
            drawText(formatTime(raceTime, true), 0, -3, textColor, 8);
		}

		// speed indicator
		int iconGear = 0;
        // Picks the gear icon: 1 when state is 10 or speed is exactly 8192, 2 when speed is below
        // 3328, otherwise 0. Each car color owns a block of 10 frames, so color 2 in gear 1 uses
        // frame 21.
        if (player.state != 10 && player.speed != 8192)
		{
			if (player.speed < 3328) {
				iconGear = 2;
			}
        } else {
			iconGear = 1;
		}
		drawFrame(hudImage, 0, 0, 0 + carColor * 10 + iconGear, hudData);

        // Frame 32 is shown once progress reaches 3 plus laps[0]. Otherwise frame 43 minus
        // progress is drawn, with frame 47 minus progress laid over it when frameCount % 20 is
        // above 10, so it blinks. For example, progress 1 shows frame 42 and blinks frame 46.
        if (player.progress == 3 + player.laps[0])
		{
			drawFrame(hudImage, 0, barUnit, 32, hudData);
        } else {
			drawFrame(hudImage, 0, barUnit,
						  43 - player.progress, hudData);
            if (this.frameCount % 20 > 10)
			{
				drawFrame(hudImage, 0, barUnit,
							  47 - player.progress, hudData);
			}
		}
		// progress along the track
        if (!progressHidden && raceMode != 3)
		{
			int length = this.trackLength;
			drawFrame(hudImage, 0,
						  barTop - (barTop >> 2)
						  + (this.rival.position >> 10) * barLength
						  / length - offY, 53, hudData); // rival marker
			drawFrame(hudImage, 0,
						  barTop - (barTop >> 2)
						  + (player.position >> 10) * barLength
						  / length - offY, 50 + carColor, hudData);
		}

        // A tile icon is centered in a 28 by 28 box at the top-right corner. Tile kinds 14 and 15
        // pick frames 144 and 155, and any other kind falls back to frame 0.
        if (player.tileIndex != -1)
		{
			int iconTile = 0;
            switch (Screen.tiles[player.tileIndex].kind)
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
					+ ((28 - frameWidth(Screen.glyphData[0], iconTile)) >> 1)
					- frameOffsetX(Screen.glyphData[0], iconTile);
			int iconY = ((28 - frameHeight(Screen.glyphData[0], iconTile)) >> 1)
					- frameOffsetY(Screen.glyphData[0], iconTile);
			drawFrame(Screen.images[0], iconX, iconY, iconTile, Screen.glyphData[0]);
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
        if (popupX == null)
		{
            popupX = new int[10];
            popupY = new int[10];
            popupAge = new int[10];
            popupKind = new int[10];
		}
        for (int i = 0; i < popupX.length; ++i)
		{
            popupX[i] = 0;
            popupY[i] = 0;
            popupAge[i] = 0;
            popupKind[i] = 0;
            popupNext = 0;
		}
    }

    public final void addPopup(int x,
            int y, int kind)
    {
        popupX[popupNext] = x;
		// The stored y is shifted by frame 70's vertical offset, so the popup frame is drawn with
		// its anchor at the given y.
		popupY[popupNext] = y - frameOffsetY(hudData, 70);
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
                popupY[i] -= player.speed >> 10;
                ++popupAge[i];
            }
        }
    }

    private void drawPopups()
    {
        for (int k = 0; k < 10; ++k) {
            if (popupAge[k] < POPUP_DURATION) {
				// Kind 50 uses frame 71, and every other kind uses frame 70.
				drawFrame(hudImage, popupX[k], popupY[k], 70
							   + (popupKind[k] == 50 ? 1 : 0), hudData);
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
		// While an earlier delta is still on screen, new splits are ignored and splitIndex does
		// not move.
		if (this.splitTimer > 0)
		{
			return;
		}
        if (raceMode == 2)
		{
            // The delta is only displayed when the slot already held a time. The first pass just
            // stores raceTime.
            if (this.timeTrialSplits[this.splitIndex] > 0)
			{
				this.splitTimer = 20;
			}
			this.splitDelta = raceTime - this.timeTrialSplits[this.splitIndex];
			this.timeTrialSplits[this.splitIndex] = raceTime;
		}
		else
		{
            if (this.raceSplits[this.splitIndex] > 0)
			{
				this.splitTimer = 20;
			}
			this.splitDelta = raceTime - this.raceSplits[this.splitIndex];
			this.raceSplits[this.splitIndex] = raceTime;
		}
		this.splitX = x;
		this.splitY = y;
		this.splitIndex++;
    }

    // Draws the difference to the previous split time, rising while it fades out.
    private void drawSplit()
    {
		if (this.splitTimer > 0)
		{
			int t;
            // Converts the delta the same way as formatTime. seconds is its whole seconds,
            // fraction is 0 to 59, and d and e are their tens digits. A delta of 5120 gives 195
            // ms, so seconds 0 and fraction 11, and the digits drawn are 0, 1 and 1.
            int seconds = Math.abs(t = (this.splitDelta >> 10) * 39) / 1000;
            int fraction = 60 * ((Math.abs(t) - seconds * 1000) / 10) / 100;
            int d = seconds / 10;
			int e = fraction / 10;
			// The y is offset by the remaining timer, which shrinks from 20 toward 0 over the
			// display.
			int y = this.splitY - this.splitTimer;
			int x = this.splitX;
            // A positive delta draws frame 74 and a negative one frame 75. A zero delta draws no
            // sign. The digits use frames 60 to 69.
            if (this.splitDelta != 0)
			{
				drawFrame(hudImage, x, y, 74
							  + (this.splitDelta < 0 ? 1 : 0), hudData);
				x += frameWidth(hudData, 74);
			}
			if (seconds > 9)
			{
				drawFrame(hudImage, x, y, 60 + d, hudData);
				x += frameWidth(hudData, 60 + d);
				drawFrame(hudImage, x, y, 60 + seconds - d * 10,
							  hudData);
				x += frameWidth(hudData, 60 + seconds - d * 10);
			}
			else
			{
				drawFrame(hudImage, x, y, 60 + seconds,
							  hudData);
				x += frameWidth(hudData, 60 + seconds);
			}
			drawFrame(hudImage, x, y, 76, hudData); // separator
			x += frameWidth(hudData, 76);
			drawFrame(hudImage, x, y, 60 + e, hudData);
			x += frameWidth(hudData, 60 + e);
			drawFrame(hudImage, x, y,
						  60 + fraction - e * 10, hudData);
			x += frameWidth(hudData, 60 + fraction - e * 10);
			drawFrame(hudImage, x, y, 77, hudData);
			--this.splitTimer;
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
		spriteBaseFrame[i] = baseFrame;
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
				drawFrame(spriteImage, spriteX[i] >> 8,
							((spriteY[i] >> 8) - (scrollY
							 + (spriteX[i] >> 9))),
							  spriteBaseFrame[i] + spriteFrame[i],
							  spriteData);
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
		particleMode = mode;

        if (mode == 1) {
			particleFall = screenHeight / 15;
            particleSize = screenHeight / 30;
			particleSizeLarge = screenHeight / 20;
            return;
        }
		particleFall = 1;
		particleSize = 2;
		particleSizeLarge = 3;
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
            if (particleMode == 1) {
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
		// initEmitters does not turn particlesOn back on, so it must be set to true again before
		// particles update or draw.
		this.particlesOn = false;
    }

    /**
     * Both emitter slots are walked, so addEmitter must have filled indices 0 and 1 while
     * particlesOn is true.
     */
    private void updateParticles()
    {
        if (!this.particlesOn)
		{
			return;
		}
        for (int e = 0; e < 2; ++e)
		{
            for (int i = 0; i < particles[e].length; ++i) {
                // Falling particles drift 3 pixels left per frame in mode 1 and jitter sideways
                // otherwise. In both modes they drop by particleFall.
                if (particles[e][i][2] >= 0) {
					if (particleMode == 1) {
						particles[e][i][0] -= 3;
                    } else {
                        particles[e][i][0] += nextRandom(1) - nextRandom(2);
					}
					particles[e][i][1] += particleFall;
				}

                // A particle respawns above the emitter top, up to 20 pixels higher, when it
                // leaves the left edge, falls below the bottom, or finishes its splash at life -8.
                if (particles[e][i][0] < emitterX[e]
				|| particles[e][i][1] > emitterY[e] + emitterHeight[e]
				|| particles[e][i][2] == -8) {
                    particles[e][i][0] = emitterX[e] + nextRandom(particles[e].length * 3 >> 1)
                                         * (emitterWidth[e] / particles[e].length);
					particles[e][i][1] = emitterY[e] - nextRandom(20);
                    if (particleMode == 1) {
						particles[e][i][2] = nextRandom(8);
                    } else {
						particles[e][i][2] = nextRandom(64)
								+ nextRandom(64);
					}
                } else if (particles[e][i][2] >= 0) {
                    // A falling particle loses life only in part of the screen. Emitter 0 loses it
                    // left of tileColumn * 16. Emitter 1 loses it at or left of that column and in
                    // the lower half. Once life goes below zero it becomes a splash.
                    if (e == 0) {
                        if (particles[e][i][0] < this.tileColumn * 16) {
							--particles[e][i][2];
						}
                    } else if (particles[e][i][0] > this.tileColumn * 16
                                   || particles[e][i][1] < screenHeight >> 1) {
                    } else {
						--particles[e][i][2];
					}
                } else {
					// Splash particles keep counting down and are moved by the camera's change in
					// scroll this frame.
					--particles[e][i][2];
					particles[e][i][1] -= (this.scrollY - this.lastScrollY);
				}
			}
		}
    }

    private void drawParticles()
    {
        if (!this.particlesOn)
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
                    if (particleMode == 1) {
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
					int h = particleSize;
                    // Emitter 1 switches to the larger size once life is 5 or more. A random extra
                    // of up to half the size is then added.
                    if (e == 1) {
						h = (particles[e][i][2] < 5 ? particleSize
								: particleSizeLarge);
					}
                    h += nextRandom(h >> 1);
                    if (particleMode == 1) {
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
     * Enables the radar for tracks whose radarOrder entry is 0 and resets its marker. The radar
     * sheet is loaded once and kept until releaseRadar.
     */
    private void initRadar()
    {
		radarOn = radarOrder[trackIndex] == 0;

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
        // Once scrollY passes 352 plus the screen height, the radar is turned off for that frame
        // whatever the track.
        if (scrollY > 352 + screenHeight)
		{
			radarOn = false;
		}
        else if (radarOrder[trackIndex] == 0)
		{
			radarOn = true;
		}

        if (radarOn)
		{
			// The offset runs from the radar anchor, at x 144 and world y 352, to the screen
			// center.
			radarX = (screenWidth >> 1) - 144;
			radarY = scrollY + (screenHeight >> 1) - 352;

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
		int offY = 352 - scrollY;

		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawFrame(radarImage, 144
					  - (frameWidth(radarData, 1) >> 1), offY
					  - (frameHeight(radarData, 1) >> 1), 1,
					  radarData);
        if (radarIcon > -1)
		{
			// Frames are treated as 64 by 64 and centered on the point, hence the 32-pixel shift.
			drawFrame(radarImage, 144 + (x >> 10) - 32, offY + (y >> 10)
							- 32, radarIcon, radarData);
		}

        for (int i = 0; i < orbitDivisors.length; ++i)
		{
			// Each orbit frame sits at the offset divided by its divisor, along the line from the
			// anchor toward the icon.
			int x2 = x / orbitDivisors[i] >> 10;
			int y2 = y / orbitDivisors[i] >> 10;

			drawFrame(radarImage, 144 + x2 - 32, offY + y2 - 32,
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
        this.touchZones = (int[][]) null;
    }

    /**
     * Appends a zone by copying the existing rows into an array one longer, so each call costs one
     * copy of the list. row is only read for type 5 zones.
     */
    private void addTouchZone(int x, int y,
            int w, int h,
            int type, int row)
    {
        int n = (this.touchZones != null ? this.touchZones.length : 0);
        int[][] a = new int[n + 1][];
        int i = 0;
        while (i < n) {
			a[i] = this.touchZones[i];
			++i;
		}
		a[i] = new int[] { x, y, w, h, type, row };

        this.touchZones = a;
    }

    public final void handleTouch(int x, int y, int action)
    {
        if (this.touchZones == null)
		{
			return;
		}
        // Action 1 clears every input. Only action 0 is tested against zones, and inputs stay set
        // until an action 1 arrives.
        if (action == 1)
		{
			this.steerInput = 0;
			this.throttleInput = 0;
			this.actionInput = 0;
			return;
		} if (action != 0)
		{
			return;
		}
        // The first zone that contains the point wins, and the search returns after it. Types 0 to
        // 3 set throttle and steering, and type 4 sets action.
        for (int i = 0; i < this.touchZones.length; ++i)
		{
            if (x >= this.touchZones[i][0] && x < this.touchZones[i][0] + this.touchZones[i][2]
				 && y >= this.touchZones[i][1]
				 && y < this.touchZones[i][1] + this.touchZones[i][3]) {
                switch (this.touchZones[i][4])
				{
                case 0:
					this.throttleInput = -1;
					break;
				case 1:
					this.throttleInput = 1;
					break;
				case 2:
					this.steerInput = -1;
					break;
				case 3:
					this.steerInput = 1;
					break;
				case 4:
					this.actionInput = 1;
					break;
				case 5:
					this.selectedIndex = this.touchZones[i][5];
					this.selectionMade = true;
					// In menu type 9 a selection also copies column 1 of the chosen menu entry
					// into bottomText and refreshes two soft keys and their labels.
					if (this.menuType == 9)
					{
						this.bottomText = GameView.getMenuEntries()[this.selectedIndex][1];
						GameView.updateSoftKey(5, 0);
						GameView.updateSoftKey(1, 0);
						GameView.setLabel(5, this.labelA);
						GameView.setLabel(1, this.bottomText);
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
