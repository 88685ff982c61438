/*
 * Turns a single full-screen canvas into the game's bridge to the device. It forwards key and
 * pointer input to the midlet and draws each frame into a 240-pixel-wide offscreen image, framed
 * by border strips and two soft-key labels. It also plays music, reads entries out of packed
 * resource files and saves data to record stores. Nearly all state is static and shared through
 * the one canvas made by setMidlet, which must run before anything else touches canvas or midlet.
 * loadLevels must run before cacheCommand or setCommand, because it creates the command cache and
 * the label font. Every resource read goes through loadResourceFile, which keeps one file's bytes
 * in memory, and extractResource then copies one entry out of them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements PlayerListener {

	// *** MIDlet ***
	private static GameMidlet midlet;
	private static boolean displayPending;
	/**
	 * Set by restoreDisplay so that the showNotify caused by setCurrent does not call startApp
	 * again.
	 */
	private static boolean resumeSkip;

	// *** commandes ***
	private static int leftCommandId;
	/**
	 * Left soft-key slot: -1 means empty; label and priority come from the command cache.
	 */
	private static String leftLabel;
	private static int leftPriority;
	private static int rightCommandId;
	private static String rightLabel;
	private static int rightPriority;

	// *** état clavier ***
	private static int[] heldKeys;
	/**
	 * Index of the last held key code, -1 when no key is held.
	 */
	private static int heldKeyCount;

	// *** cache ***
	private static Hashtable cacheTable;
	private static Font font;
	/**
	 * paint draws only while this is true, so repaints the system asks for on its own draw
	 * nothing; repaintNow sets it around its own repaint.
	 */
	private static boolean forcePaint;
	/**
	 * Height of the soft-key label band at the bottom of the 238-pixel game area.
	 */
	private static int panelHeight;
	private static GameScreen canvas;
	private Image offscreen;
	private int offsetX;
	private Image[] borderImages;
	private static Font2 textRenderer;

	// *** MIME types ***
	private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };

	static {
		String[] extensions = { ".mid", ".wav", ".amr", ".mp3" };
	}

	// *** musique ***
	private static Player musicPlayer;
	private static int musicId;
	/**
	 * Music level, multiplied by 20 for VolumeControl, so 5 gives 100; 0 disables music.
	 */
	private static int volume;
	private static int loopCount;

	// *** vibreur ***
	private static boolean vibrationEnabled;

	// *** fichier de ressources ***
	private static String currentResourceName;
	/**
	 * Whole contents of the resource file named by currentResourceName.
	 */
	private static byte[] resourceData;

	// *** données niveaux ***
	private static int levelIndex;
	private static String[] levelNames;
	private static String[][] levelTable;
	/**
	 * Texts addressed 1-based through getText; filled by loadLevels.
	 */
	private static String[] texts;
	private static boolean recordLocked;
	private static InfoPanel soundBank;

	// ====== CONSTRUCTEUR ======
	public GameScreen() {
		// false keeps key events flowing to keyPressed and keyReleased instead of suppressing
		// them.
		super(false);
		setFullScreenMode(true);
		heldKeys = new int[5];
		heldKeyCount = -1;
	}

	// ====== CLAVIER ======
	protected final void keyPressed(int keyCode) {
		clearHeldKeys(3);
		// Grows the held-key array by one slot when it is full.
		++heldKeyCount;
		if (heldKeyCount >= heldKeys.length) {
			int[] old = heldKeys;
			heldKeys = new int[old.length + 1];
			System.arraycopy(old, 0, heldKeys, 0, old.length);
		}
		heldKeys[heldKeyCount] = keyCode;
		// -6 and -7 are the soft keys; they send the id of the command in that slot with event
		// type 3, and every other key is sent as a press (type 0).
		if (keyCode == -6) {
			if (leftCommandId != -1) {
				midlet.dispatchKey(leftCommandId, 3);
			}
		} else if (keyCode == -7) {
			if (rightCommandId != -1) {
				midlet.dispatchKey(rightCommandId, 3);
			}
		} else {
			midlet.dispatchKey(keyCode, 0);
		}
	}

	protected final void keyReleased(int keyCode) {
		int skip = 0;
		// Removes every copy of the released key and shifts the rest down; e.g. held [a,b,a] with
		// count 2 and a released gives [b] with count 0.
		for (int i = 0; i <= heldKeyCount; ++i) {
			if (heldKeys[i] == keyCode)
				++skip;
			else
				heldKeys[i - skip] = heldKeys[i];
		}
		heldKeyCount -= skip;
		// Soft-key releases are not forwarded, matching keyRepeated; types are 0 press, 1 release,
		// 2 repeat.
		if (keyCode == -6 || keyCode == -7)
			return;
		midlet.dispatchKey(keyCode, 1);
	}

	protected final void keyRepeated(int keyCode) {
		if (keyCode == -6 || keyCode == -7)
			return;
		midlet.dispatchKey(keyCode, 2);
	}

	/**
	 * Only param 0 acts: it sends a release for each held key, then empties the list.
	 */
	public static void clearHeldKeys(int param) {
		if (param == 0) {
			for (int i = 0; i <= heldKeyCount; ++i) {
				midlet.dispatchKey(heldKeys[i], 1);
			}
			heldKeyCount = -1;
		}
	}

	/**
	 * Digits, * and # pass through; a key with a direction or fire action becomes its keypad digit
	 * (RIGHT gives '6'), and anything else gives 0.
	 */
	public static int mapKeyCode(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#')
			return keyCode;
		int gameAction = 0;
		try {
			// getGameAction may throw for an invalid key code; that is treated as no action.
			gameAction = canvas.getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (gameAction == 0)
			return 0;
		int result;
		if (gameAction == GameCanvas.FIRE)
			result = '5';
		else if (gameAction == GameCanvas.UP)
			result = '2';
		else if (gameAction == GameCanvas.DOWN)
			result = '8';
		else if (gameAction == GameCanvas.LEFT)
			result = '4';
		else if (gameAction == GameCanvas.RIGHT)
			result = '6';
		else
			result = 0;
		return result;
	}

	// ====== POINTEUR ======
	public final void pointerPressed(int x, int y) {
		try {
			clearHeldKeys(3);
			// The band is y in (238 - panelHeight, 238]; with panelHeight 20, taps at y 219 to 238
			// hit a soft key, chosen by which half of 240 pixels x falls in.
			int panelTop = 238 - panelHeight;
			if (y > panelTop && y <= 238) {
				boolean leftSide = x < 120;
				if (leftCommandId != -1 && leftSide) {
					midlet.dispatchKey(leftCommandId, 3);
				} else if (rightCommandId != -1 && !leftSide) {
					midlet.dispatchKey(rightCommandId, 3);
				}
			} else {
				midlet.dispatchPointer(x, y, 0);
			}
		} catch (Exception ex) {
		}
	}

	public final void pointerDragged(int x, int y) {
		try {
			midlet.dispatchPointer(x, y, 2);
		} catch (Exception ex) {
		}
	}

	public final void pointerReleased(int x, int y) {
		try {
			midlet.dispatchPointer(x, y, 1);
		} catch (Exception ex) {
		}
	}

	// ====== AFFICHAGE ======
	protected final void hideNotify() {
		try {
			// Losing the screen pauses the game; errors are swallowed so the system callback never
			// fails.
			midlet.pauseApp();
		} catch (Throwable err) {
		}
	}

	protected final void showNotify() {
		if (resumeSkip) {
			resumeSkip = false;
			return;
		}
		try {
			midlet.startApp();
		} catch (Throwable err) {
		}
	}

	public final void paint(Graphics g) {
		if (!forcePaint)
			return;
		// The offscreen size is fixed on first paint, so a later change to panelHeight does not
		// resize it.
		if (offscreen == null)
			offscreen = Image.createImage(240, 238 - panelHeight);
		Graphics og = offscreen.getGraphics();
		midlet.renderFrame(og);
		if (borderImages == null) {
			// bandes autour de la zone de jeu 240 x (238 - panelHeight) : 1 bas, 2 gauche, 3 droite
			offsetX = 0;
			borderImages = new Image[4];
			// Strips fill what the 240-wide game area leaves: on a 320x240 canvas with panelHeight
			// 20, the area is 240x218, the bottom strip is 320x22, the side strips are 40 wide
			// each and offsetX is 40.
			int extraH = getHeight() - (238 - panelHeight);
			if (extraH > 0)
				borderImages[1] = Image.createImage(getWidth(), extraH);
			int extraW = getWidth() - 240;
			int leftW = extraW >> 1;
			int rightW = extraW - leftW;
			if (extraW > 0) {
				offsetX = leftW;
				borderImages[2] = Image.createImage(leftW, 238 - panelHeight);
				borderImages[3] = Image.createImage(rightW, 238 - panelHeight);
			}
		}
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		// Anchor 20 is TOP|LEFT.
		g.drawImage(offscreen, offsetX, 0, 20);
		for (int i = 0; i < borderImages.length; ++i) {
			if (borderImages[i] != null) {
				// The midlet redraws each strip on every paint and gets its index (1 bottom, 2
				// left, 3 right) so it can tell them apart.
				midlet.renderBorder(borderImages[i].getGraphics(), borderImages[i].getWidth(), borderImages[i].getHeight(), i);
				int bx = 0, by = 0;
				if (i == 1)
					by = getHeight() - borderImages[i].getHeight();
				else if (i == 2)
					by = 0;
				else if (i == 3) {
					bx = getWidth() - borderImages[i].getWidth();
					by = 0;
				}
				g.drawImage(borderImages[i], bx, by, 20);
			}
		}
		Graphics g2 = g;
		int xOffset = 0;
		int yOffset = 0;
		g2.setClip(xOffset, yOffset, canvas.getWidth(), canvas.getHeight());
		// Labels sit at the corners of the centred 240-pixel area: width 320 gives leftX 40 and
		// rightX 280.
		int leftX = xOffset + (canvas.getWidth() - 240) / 2;
		int rightX = leftX + 240;
		int labelY = yOffset + 238;
		g2.setFont(font);
		if (leftCommandId != -1) {
			if (textRenderer != null) {
				// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
				textRenderer.drawLabel(g2, leftLabel, leftX + 2, labelY - 2, 36);
			} else {
				// libellé blanc avec contour noir
				int ox = leftX + 2 + 1;
				int oy = labelY - 3 + 1;
				g2.setColor(0);
				g2.drawString(leftLabel, ox - 1, oy - 1, 36);
				g2.drawString(leftLabel, ox, oy - 2, 36);
				g2.drawString(leftLabel, ox + 1, oy - 1, 36);
				g2.drawString(leftLabel, ox, oy, 36);
				g2.setColor(16777215);
				g2.drawString(leftLabel, ox, oy - 1, 36);
			}
		}
		if (rightCommandId != -1) {
			if (textRenderer != null) {
				// drawLabel is anchored by its left edge here, so the measured width is taken off
				// to right-align the label.
				textRenderer.drawLabel(g2, rightLabel, rightX - 2 - textRenderer.measureWidth(rightLabel), labelY - 2, 36);
			} else {
				int ox = rightX - 2;
				int oy = labelY - 3 + 1;
				g2.setColor(0);
				g2.drawString(rightLabel, ox - 1, oy - 1, 40);
				g2.drawString(rightLabel, ox, oy - 2, 40);
				g2.drawString(rightLabel, ox + 1, oy - 1, 40);
				g2.drawString(rightLabel, ox, oy, 40);
				g2.setColor(16777215);
				g2.drawString(rightLabel, ox, oy - 1, 40);
			}
		}
	}

	public static void repaintNow() {
		forcePaint = true;
		canvas.repaint();
		// serviceRepaints blocks until paint has run, so forcePaint is still true during paint and
		// is cleared only after it.
		canvas.serviceRepaints();
		forcePaint = false;
	}

	// ====== COMMANDES ======
	public static void setCommand(int commandId, int slot) {
		// cacheCommand must have run for commandId, or the priority lookup yields null and the
		// unboxing throws.
		String label = (String) cacheTable.get(new Integer(0x1000000 | commandId));
		int priority = ((Integer) cacheTable.get(new Integer(0x3000000 | commandId))).intValue();
		boolean handled = true;
		int freedSlot = -1;
		if (slot == 0) {
			// Slot 0 places the command by priority: 0 and 1 prefer the left slot and higher
			// values prefer the right. A lower priority evicts a left holder, and a higher one
			// evicts a right holder. Example: left holds 7 with priority 1, and 9 with priority 0
			// arrives. Then 7 moves right and 9 takes the left.
			if (priority == 0 || priority == 1) {
				if (leftCommandId != -1) {
					if (priority < leftPriority) {
						freedSlot = leftCommandId;
					} else {
						handled = false;
					}
				}
			} else if (rightCommandId == -1) {
				handled = false;
			} else if (priority > rightPriority) {
				freedSlot = rightCommandId;
				handled = false;
			}
			if (freedSlot != -1) {
				// Both slots are emptied before the evicted command is put back in the other slot,
				// so only it and the new command remain.
				clearCommands();
				if (handled)
					setCommand(freedSlot, 3);
				else
					setCommand(freedSlot, 1);
			}
		} else if (slot != 1) {
			handled = false;
		}
		if (handled) {
			leftCommandId = commandId;
			leftLabel = label;
			leftPriority = priority;
		} else {
			rightCommandId = commandId;
			rightLabel = label;
			rightPriority = priority;
		}
	}

	public static void clearCommands() {
		leftCommandId = -1;
		leftLabel = null;
		rightCommandId = -1;
		rightLabel = null;
	}

	// ====== GESTION MUSIQUE ======
	public static void playMusic(int musicResId, int loops) {
		// With volume 0 nothing plays, and -1 means no music.
		if (volume == 0)
			return;
		if (musicResId == -1)
			return;
		closePlayer(null);
		resetMusic();
		// Loop count and id are kept so setVolume can rebuild the player later.
		loopCount = loops;
		musicPlayer = startPlayer(musicResId, loops, volume);
		musicId = musicResId;
	}

	public static void setVolume(int level) {
		volume = level;
		if (volume == 0) {
			resetMusic();
		} else {
			// A closed player reports state 0 (CLOSED), so the branch below rebuilds it from
			// musicId and loopCount at the new level.
			closePlayer(musicPlayer);
			if (volume == 0)
				return;
			if (musicPlayer == null)
				return;
			try {
				if (musicPlayer.getState() == 0) {
					musicPlayer = startPlayer(musicId, loopCount, volume);
				} else {
					musicPlayer.start();
				}
			} catch (Exception ex) {
			}
		}
	}

	public static int getVolume() {
		return volume;
	}

	public static void stopMusic() {
		if (musicPlayer == null)
			return;
		try {
			musicPlayer.stop();
		} catch (Exception ex) {
		}
	}

	public static void resetMusic() {
		closePlayer(musicPlayer);
		musicPlayer = null;
		// musicId -1 and a null player stop setVolume from restarting anything.
		musicId = -1;
	}

	public static void releaseMusic() {
		// Unlike resetMusic, this keeps the player reference and id, so a later non-zero setVolume
		// rebuilds and restarts the same music.
		closePlayer(musicPlayer);
	}

	private static Player startPlayer(int musicResId, int loops, int volume) {
		Player p = null;
		try {
			p = createPlayer(musicResId);
			// 300 is PREFETCHED; prefetch is skipped when the player is already there.
			if (p.getState() != 300)
				p.prefetch();
			p.setLoopCount(loops);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume * 20);
			p.start();
		} catch (Exception ex) {
		}
		// May return null, or a player that never started, since every failure is swallowed.
		return p;
	}

	private static Player createPlayer(int mediaId) {
		try {
			// The data is always played as MIDI, and the canvas is registered as listener.
			Player p = Manager.createPlayer(new ByteArrayInputStream(loadResource(mediaId)), mimeTypes[0]);
			p.addPlayerListener(canvas);
			return p;
		} catch (Exception ex) {
			return null;
		}
	}

	private static void closePlayer(Player player) {
		if (player == null)
			return;
		try {
			player.close();
		} catch (Exception ex) {
		}
	}

	public final void playerUpdate(Player p, String event, Object data) {
	}

	// ====== GESTION RESSOURCES ======
	public static byte[] loadResource(int offsets) {
		byte[] data = null;
		if (offsets != -1) {
			// 16 bits de poids fort : numéro du fichier, 16 bits de poids faible : index de l'entrée
			int resIndex = offsets >>> 16;
			offsets &= 0xFFFF;
			String resName = new StringBuffer().append("r").append(resIndex).toString();
			Object is = null;
			loadResourceFile(resName);
			data = extractResource(offsets);
		}
		return data;
	}

	private static byte[] extractResource(int index) {
		// en-tête : nombre d'entrées à l'octet 4, puis table des débuts à partir de l'octet 8
		int totalSize = resourceData.length;
		int itemCount = readInt(4);
		int startOffset = readInt(8 + (index << 2));
		int endOffset;
		if (index == itemCount - 1)
			endOffset = totalSize - startOffset;
		else
			endOffset = readInt(8 + (index << 2) + 4) - startOffset;
		byte[] result = new byte[endOffset];
		System.arraycopy(resourceData, startOffset, result, 0, endOffset);
		return result;
	}

	private static boolean loadResourceFile(String fileName) {
		boolean loaded = false;
		// Keeps only the most recently loaded file, so alternating between two files rereads each
		// one.
		if (fileName.equals(currentResourceName)) {
			loaded = true;
		} else {
			GameMidlet.loading = true;
			currentResourceName = null;
			resourceData = null;
			try {
				resourceData = new byte[4];
				InputStream is = ((Object) canvas).getClass().getResourceAsStream(fileName);
				if (is != null) {
					is.read(resourceData, 0, resourceData.length);
					// The first four bytes hold the file's total size, those four included. The
					// full buffer is then filled from offset 4, leaving bytes 0 to 3 of the new
					// array zero.
					int size = readInt(0);
					resourceData = new byte[size];
					int totalRead = 4;
					// read may return fewer bytes than asked, so reading repeats until size bytes
					// are in.
					while (totalRead < size) {
						totalRead += is.read(resourceData, totalRead, size - totalRead);
					}
					is.close();
					// The name is recorded only after a full read, so a failed load is retried on
					// the next call.
					currentResourceName = fileName;
					loaded = true;
				}
			} catch (Exception ex) {
			}
		}
		return loaded;
	}

	private static int readInt(int offset) {
		// Big-endian 32-bit read from resourceData.
		return ((resourceData[offset] & 0xFF) << 24)
				| ((resourceData[offset + 1] & 0xFF) << 16)
				| ((resourceData[offset + 2] & 0xFF) << 8)
				| (resourceData[offset + 3] & 0xFF);
	}

	public static void clearResource() {
		// Forces the next resource access to reread its file.
		currentResourceName = null;
		resourceData = null;
	}

	// ====== TEXTE / CHAÎNES ======
	public static String readString(int stringResId) {
		String result = null;
		// -1 gives null and -2 gives an empty string.
		if (stringResId == -1)
			return null;
		if (stringResId == -2)
			return "";
		try {
			int fileIndex = stringResId >>> 16;
			int recordIndex = stringResId & 0xFFFF;
			// Example: levelIndex 1 and id 0x00020005 read entry 5 of file "l1_2"; the entry
			// starts with readUTF's 2-byte length, and any failure returns null.
			String resName = new StringBuffer().append("l").append(levelIndex).append("_").append(fileIndex).toString();
			loadResourceFile(resName);
			byte[] data = extractResource(recordIndex);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			result = dis.readUTF();
			dis.close();
		} catch (Exception ex) {
		}
		return result;
	}

	public static void cacheCommand(int id, int labelRef, int priorityRef) {
		// clés : id -> référence du libellé, 0x1000000|id -> libellé, 0x3000000|id -> priorité
		cacheTable.put(new Integer(0x0000000 | id), new Integer(labelRef));
		cacheTable.put(new Integer(0x1000000 | id), readString(labelRef));
		cacheTable.put(new Integer(0x3000000 | id), new Integer(priorityRef));
	}

	public static void setCommandLabel(String label) {
		// Replaces the cached label of command id 0 and updates whichever visible slot shows it.
		cacheTable.put(new Integer(0x1000000), label);
		if (leftCommandId == 0)
			leftLabel = label;
		if (rightCommandId == 0)
			rightLabel = label;
	}

	public static String getText(int idx) {
		// idx is 1-based, from 1 to 22.
		return texts[idx - 1];
	}

	public static String formatMessage(String format, String[] args) {
		try {
			// One argument fills %U, and several fill %0U, %1U and so on. Only the first
			// occurrence of each placeholder is replaced. Example: "Level %0U of %1U" with
			// {"3","10"} gives "Level 3 of 10". A null args leaves format unchanged.
			if (args.length == 1) {
				format = replacePlaceholder(format, "%U", args[0]);
			} else {
				for (int i = 0; i < args.length; ++i) {
					format = replacePlaceholder(format, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
				}
			}
		} catch (Exception ex) {
		}
		return format;
	}

	private static String replacePlaceholder(String sourceStr, String placeholder, String replacement) {
		int idx = sourceStr.indexOf(placeholder);
		if (idx >= 0) {
			String before = sourceStr.substring(0, idx);
			String after = sourceStr.substring(idx + placeholder.length());
			return new StringBuffer().append(before).append(replacement).append(after).toString();
		}
		return sourceStr;
	}

	// ====== CACHE ET DONNÉES NIVEAUX ======
	public static int getCachedPriority(int id) {
		return ((Integer) cacheTable.get(new Integer(0x3000000 | id))).intValue();
	}

	public static void loadLevels() {
		GameMidlet.loading = true;
		texts = new String[22];
		try {
			// Resource "p" holds pairs of a 1-based byte index and a UTF string, read until end of
			// file.
			InputStream is = ((Object) canvas).getClass().getResourceAsStream("p");
			if (is != null) {
				DataInputStream dis = new DataInputStream(is);
				try {
					while (true) {
						byte idx = dis.readByte();
						texts[idx - 1] = dis.readUTF();
					}
				} catch (EOFException ex) {
					dis.close();
				}
			}
		} catch (Exception ex) {
		}
		for (int i = 1; i <= 22; ++i) {
			// Application properties DCHOC-1 to DCHOC-22, when present, override the texts read
			// from "p".
			String prop = GameMidlet.midletInstance.getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
			if (prop != null) {
				texts[i - 1] = prop;
			}
		}
		int levelIdx = 0;
		Vector levelList = new Vector();
		while (true) {
			// Strings 0, 1 and 3 of each level's "l<n>_0" file are gathered while the next level's
			// file exists. Example: with l0_0 and l1_0 present and l2_0 missing, levels 0 and 1
			// are read and levelIdx ends at 2.
			levelIndex = levelIdx;
			levelList.addElement(readString(0));
			levelList.addElement(readString(1));
			levelList.addElement(readString(3));
			++levelIdx;
			if (!loadResourceFile(new StringBuffer().append("l").append(levelIdx).append("_0").toString())) {
				break;
			}
		}
		levelTable = new String[levelIdx][2];
		levelNames = new String[levelIdx];
		int listIdx = 0;
		int found = 0;
		for (int i = 0; i < levelIdx; ++i) {
			levelTable[i][0] = (String) levelList.elementAt(listIdx++);
			levelNames[i] = (String) levelList.elementAt(listIdx++);
			// Picks the level whose name equals text 7; if none matches, level 0 is used.
			if (levelNames[i].equals(texts[6])) {
				found = i;
			}
			levelTable[i][1] = (String) levelList.elementAt(listIdx++);
		}
		levelIndex = found;
		// The cache is created here, so cacheCommand works only after this call.
		cacheTable = new Hashtable();
		leftCommandId = -1;
		rightCommandId = -1;
		// Proportional face, bold style, small size; the label band is the font height plus 6
		// pixels.
		font = Font.getFont(32, 1, 8);
		panelHeight = font.getHeight() + 2 + 2;
		panelHeight += 2;
	}

	public static int getLevelIndex() {
		return levelIndex;
	}

	public static void setLevelIndex(int idx) {
		levelIndex = idx;
	}

	public static String[][] getLevelTable() {
		return levelTable;
	}

	// ====== RENDU ======
	public static void setTextRenderer(Font2 renderer) {
		textRenderer = renderer;
		if (textRenderer != null) {
			int newHeight = textRenderer.getLineHeight() + 2 + 2;
			// The band only grows here, and the offscreen image keeps the size it had at the first
			// paint.
			if (newHeight > panelHeight)
				panelHeight = newHeight;
		}
	}

	public static int getBottomPanelY() {
		return 238 - panelHeight;
	}

	public static void lockRecords() {
		recordLocked = true;
	}

	// ====== ENREGISTREMENTS (RecordStore) ======
	public static void saveRecord(String storeName, byte[] data, int flags) {
		GameMidlet.loading = true;
		// Once lockRecords has run, only flags 1 saves; anything else does nothing at all.
		if (recordLocked && flags != 1)
			return;
		try {
			// Deleting first leaves the new store holding a single record, which readRecordStore
			// reads as record 1; null data just deletes.
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ignored) {
		}
		if (data == null)
			return;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.addRecord(data, 0, data.length);
		} catch (Exception ex) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	public static byte[] readRecordStore(String storeName) {
		GameMidlet.loading = true;
		byte[] result = null;
		try {
			// Returns null if the store does not exist or cannot be read.
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			result = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		return result;
	}

	// ====== AUTRES UTILITAIRES ======
	public static DataInputStream openRecordStream(int softKey) {
		// -1 gives null instead of a stream.
		return softKey != -1 ? new DataInputStream(new ByteArrayInputStream(loadResource(softKey))) : null;
	}

	public static Image loadImage(int imageId) {
		Image img = null;
		if (imageId != -1) {
			byte[] data = loadResource(imageId);
			// Decodes the resource bytes as an image; -1 gives null.
			img = Image.createImage(data, 0, data.length);
		}
		return img;
	}

	public static void setVibrationEnabled(boolean on) {
		if (!on)
			Display.getDisplay(midlet).vibrate(0);
		vibrationEnabled = on;
	}

	public static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public static void vibrate2(int duration) {
		if (vibrationEnabled)
			Display.getDisplay(midlet).vibrate(duration);
	}

	public static void restoreDisplay(boolean fullScreen) {
		canvas.setFullScreenMode(true);
		displayPending = false;
		// The showNotify caused by setCurrent is skipped, so startApp is not called again.
		resumeSkip = true;
		Display.getDisplay(GameMidlet.midletInstance).setCurrent(canvas);
	}

	public static InfoPanel getSoundBank() {
		// Created lazily on the first request and reused after.
		if (soundBank == null)
			soundBank = new InfoPanel();
		return soundBank;
	}

	public static void setMidlet(GameMidlet m) {
		// Only one canvas is ever made; later calls just replace the midlet.
		if (canvas == null)
			canvas = new GameScreen();
		midlet = m;
	}
}
