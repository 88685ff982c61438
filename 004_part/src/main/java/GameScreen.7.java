/*
 * Holds the game's shared UI state and draws with it: saved progress, soft-key labels, sprite
 * frames and text in either a system font or a glyph sheet. Drawing goes through the graphics
 * field. A clip box (clipX..clipHeight) set by setClipBounds positions and aligns text and
 * sprites, and most draw calls reset the real Graphics clip when they finish. Text runs from
 * drawString through optional wrapping (wrapLines, then wrapText) to per-font rendering chosen by
 * fontKind, which setFont or setGlyphSheet must set first. saveState serialises the progress
 * fields into one "prefs" record, and savePrefs both writes and reads that record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{

	public static DCRappel callback;

	// ** reference to current graphics object
	public Graphics			graphics;

	// ** width and height stored in static variables
	public static int screenWidth, screenHeight;

	public static int counter;

	public int actionInput;

	public int iconIndex;

	public int brakeLevel;
	
	private boolean	active		= true;

	public Image			image;

	public byte				saveVersion;
	
	public static int[]			bestScores						= new int[1];


	public short			difficulty				= 1;
	/**
	 * Both masks are persisted with writeByte, so only their low 8 bits survive a save.
	 */
	public byte				completedMask				= 0;
	public byte				unlockMask			= 0;

	/**
	 * Persisted with writeShort, so only 16 collectable flags fit.
	 */
	public short				collectedMask			= 0;

	/**
	 * Slots are index-matched with addPopup and levelScores; saveState writes all three arrays for
	 * slots 0..10, so each must keep at least 11 entries.
	 */
	public byte[]			levelStars				= { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public boolean[]			addPopup				= { false, false, false, false, false, false, false, false, false, false, false };

	public boolean			bonusOneDone;
	public boolean			bonusTwoDone;
	public boolean			bonusThreeDone;

	public int[]				levelScores				= { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public int					cursorX					= 0;
	public int					cursorY					= 0;

	public static int				currentScene;

	public int					clearSprites			= 0;

	public int					menuType;

	public int					extra					= 0;

	public int					extraCount				= 0;

	public int					maxWidth;
	public int					backgroundImage;
	public int					focusRow;
	public int					bottomId;
	public int					offset;

	// ** local strings for the menu labels
	public String				labelA					= " ";
	public String				bottomText				= " ";

	// ** set when the soft key labels are to be drawn on the canvas
	public boolean				needsRedraw				= false;

	// ** fill colour of the soft key label bar
	public int					backColor		= 0xC03F00;

	/**
	 * Hold the labels from the previous setLabels call so unchanged labels can be compared against
	 * new ones.
	 */
	public String				prevBottomText			= "";
	public String				prevTopText				= "";

	public int					animCounter				= 0;

	/**
	 * Built on the first crc32 call and reused afterwards.
	 */
	public int[]				crcTable;
	public int					randomValue				= 0;
	/**
	 * Taking clock bits 8..11 gives a starting index of 0..15; nextRandom then keeps it in 0..23.
	 */
	public int					randomIndex				= (int) ((System.currentTimeMillis() >> 8) & 0xFL);
	/**
	 * Five-word state that nextRandom mixes by XORing neighbouring words.
	 */
	public int[] 				randomState				= new int[]
	                                                            {
	                                                            	440777937,
	                                                            	1385877358,
	                                                            	-210086711,
	                                                            	541049956,
	                                                            	838251821
	                                                            };

	/**
	 * Three 64-entry tables that stay null until loadTables runs.
	 */
	private static short[]		tableA;
	private static short[]		tableB;
	private static short[]		tableC;

	// ** character codes above 255, mapped to glyph indexes from 256 up
	public static final int[]		charCodes;

	/** outline color */
	public int					outlineColor			= 0xFF0000;

	/** clipping region */
	public int					clipX;
	/**
	 * The box set by setClipBounds; text alignment and box-clipped sprites measure against it, but
	 * setting it does not change the Graphics clip.
	 */
	public int					clipY;
	public int					clipWidth;
	public int					clipHeight;

	/** current font */
	public Font					font;

	// glyph sheet
	/** font image */
	public Image				fontImage;
	/** array of font glyph data */
	public byte[]				glyphData;
	/** 1: system font, 2: glyph sheet */
	public int					fontKind;
	/** line height */
	public int					lineHeight2;
	/**
	 * firstChar is the character code of glyph 0 in glyphData; charSpacing is added after every
	 * glyph advance.
	 */
	public int					firstChar;
	public int					charSpacing;

	/**
	 * Set by wrapLines: how many wrapped lines each source line produced.
	 */
	public short[]				lineCounts;

	/**
	 * Start/end pairs for wrapTextWithFont, so one call can yield at most 256 lines.
	 */
	public short[]				breakPositions			= new short[512];

	public boolean				hasNitro;

	public int					lastKey;

	/**
	 * Twenty-seven ints, all written by saveState.
	 */
	public int[]				bestTimesB				= new int[3 * 9];

	// ** writes the saved state into a byte array and stores it as "prefs"
		private void saveState()
		{
			// The write order and widths below form the "prefs" record layout; reordering a field
			// or changing its width changes the stored format.
			try
			{
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
	
				dataOutputStream.writeByte(saveVersion);

				// One byte, 1 for true and 0 for false.
				dataOutputStream.writeByte((hasNitro ? 0x01 : 0x00));

	
	
				// writeByte keeps only the low 8 bits of lastKey.
				dataOutputStream.writeByte(lastKey);
	
				dataOutputStream.writeShort(difficulty);
	
				dataOutputStream.writeShort(collectedMask);

				// Each level adds 6 bytes: score int, star byte, popup boolean.
				for (int s = 0; s < 11; s++)
				{
					dataOutputStream.writeInt(levelScores[s]);
					dataOutputStream.writeByte(levelStars[s]);
	
					dataOutputStream.writeBoolean(addPopup[s]);
				}
	
	
	
				dataOutputStream.writeInt(extraCount);
				dataOutputStream.writeInt(extra);
	
				dataOutputStream.writeByte(completedMask);
				dataOutputStream.writeByte(unlockMask);
	
	
				for (int m = 0; m < (3 * 9); m++)
				{
					dataOutputStream.writeInt(bestTimesB[m]);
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

		// Stores the label indexes and blanks both soft keys; needsRedraw marks that the text is
		// to be painted on the canvas, and drawLabels clears it.
		if (!"MIDP2TouchScreenCanvas_KE850".startsWith("MIDP1"))
		{
			focusRow = topTextIndex;
			bottomId = bottomTextIndex;
			GameView.updateSoftKey(5, 0);
			GameView.updateSoftKey(1, 0);
			GameView.setLabel(5, "");
			GameView.setLabel(1, "");
			needsRedraw = true;
		}
		else
		{


			focusRow = topTextIndex;
			bottomId = bottomTextIndex;

			prevTopText = labelA;
			prevBottomText = bottomText;

			if (focusRow >= 0)
			{
				if (focusRow == 22)
				{
					labelA = GameView.readString(10);
				}
				else
				{
					labelA = getLine(49, focusRow);
				}
			}

			if (bottomId >= 0)
			{
				if (bottomId == 22)
				{
					bottomText = GameView.readString(10);
				}
				else
				{
					bottomText = getLine(49, bottomId);
				}
			}

			if ((currentScene == 4) || (menuType == 5))
			{
				animCounter = 0;
			}
			if ((((prevTopText.equals(labelA)) && (prevBottomText.equals(bottomText))) || (currentScene == 0 && (clearSprites != 4))))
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

			GameView.setLabel(5, labelA);
			GameView.setLabel(1, bottomText);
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
		needsRedraw = false;

		paintLayer(1);

		// The clip box becomes the bar strip, so the fill and the label alignment both use the
		// bar's bounds.
		setClipBounds(0, screenHeight, screenWidth, offset);
		fillRectColor(backColor, clipX, clipY, clipWidth, clipHeight);

		// Temporarily growing screenHeight lets the full-screen clip that drawString sets reach
		// the bar.
		screenHeight += offset;

		try
		{

			// A negative index keeps the label string already held.
			if (focusRow >= 0)
			{
				// Index 22 reads whole string 10 instead of a line of string 49.
				if (focusRow == 22)
				{
					labelA = GameView.readString(10);
				}
				else
				{
					labelA = getLine(49, focusRow);
				}
			}

			if (bottomId >= 0)
			{
				if (bottomId == 22)
				{
					bottomText = GameView.readString(10);
				}
				else
				{
					bottomText = getLine(49, bottomId);
				}
			}

			// ** flags 4: bottom aligned, 5: bottom and right aligned
			drawString(bottomText, 1, 0, maxWidth, 4);
			drawString(labelA, -1, 0, maxWidth, 5);
		}
		catch (Exception e)
		{
		}
		// Sits outside the try, so screenHeight is restored even when drawing throws.
		screenHeight -= offset;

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
		tableA = new short[64];
		tableB = new short[64];
		tableC = new short[64];

		for (int i = 0; i < 64; i++)
		{
			tableA[i] = (short) (((data[i << 1] & 0xFF) << 8) | (data[(i << 1) + 1] & 0xFF));
			tableB[i] = (short) (((data[128 + (i << 1)] & 0xFF) << 8) | (data[(i << 1) + 129] & 0xFF));
			tableC[i] = (short) (((data[256 + (i << 1)] & 0xFF) << 8) | (data[(i << 1) + 257] & 0xFF));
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
		lineHeight2 = font.getHeight();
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
		lineHeight2 = lineHeight;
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
			y += clipHeight - (lineHeight2 * lines.length) >> 1;
		}
		else if ((flags & 4) != 0)
		{
			y += clipHeight - (lineHeight2 * lines.length);
		}
		int x2 = x + clipX;
		int y2 = y + clipY;
		for (int i = 0; i < lines.length; i++)
		{
			int x3 = x2;
			int y3 = y2 + (i * lineHeight2);
			if ((flags & 2) != 0)
			{
				x3 += (clipWidth - stringWidth(lines[i])) >> 1;
			}
			else if ((flags & 1) != 0)
			{
				x3 += clipWidth - stringWidth(lines[i]);
			}
			// The fit test uses the whole block, so either every line is drawn or none is.
			if (((flags & 16384) == 0) || ((y2 >= clipY) && ((y2 + (lineHeight2 * lines.length)) <= (clipY + clipHeight))))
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
				return wrapTextWithGlyphs(s, w, glyphData, firstChar, charSpacing);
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
	
}
