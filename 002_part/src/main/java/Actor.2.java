import javax.microedition.lcdui.Graphics;

/**
 * One class serves every object kind, and update, draw, writeState and readState branch on kind;
 * kind 0 means removed. Flag bits used here: 1 mirrors x, 2 mirrors y, 0x10000 keeps an animation
 * looping, 0x20000 moves the actor by each frame's offset, FLAG_NODRAW hides and freezes it, and
 * 0x80000 freezes it but still draws it.
 */
public final class Actor
{
	//flags
	public static final int FLAG_NODRAW = 0x00040000;

	/** Chia để resize x/y */
	public static final int ACTOR_FACT = 1;

	/**
	 * Static, so every actor reads and writes the same value; both the kind 2 and kind 15 records
	 * store it.
	 */
	public static short health = 100;
	public int animOffset = 0;
	/** Tọa độ x (fixpoint) */
	public int posX;
	/** Tọa độ y (fixpoint) */
	public int posY;
	public int prevX;
	public int prevY;
	public int offsetX;
	public int offsetY;
	public int flags;

	public static SpriteSheet[] sprites;
	/** Index Spritesheet */
	public byte spriteIndex = -1;
	/** Animation hiện tại */
	public short animId;
	/** Frame hiện tại */
	public short frame;
	public short lastFrame;
	/** Số tick đã chạy của frame hiện tại */
	public short frameTime;
	public byte spriteMode;
	public byte spriteOption = -1;
	public boolean frameHandled;
	public int[] bounds;
	/** Thời gian delay actor */
	public byte delay;
	/** Loại actor */
	public byte kind;
	/** mảng các stat */
	public int stats[];
	/** Unique ID */
	public short objectId;
	public boolean linksResolved = false;
	public Actor owner = null;
	public static Actor camera;
	/** Khoảng cách gần nhất */
	public static int bestDistance = 32767;
	public static int cachedCount = 0;

	public static final int[][] speedTable =
	{
	    {
	        0, 0, 0, 0, 0
	    },
	    {
	        5, 5, 1, 1, -5
	    },
	    {
	        10, 10, 2, 2, -10
	    }
	};

	public static int scrollX;
	public static int powerLevel;
	public static int scrollY;
	public static int viewLeft;
	public static int viewTop;
	public static int viewRight;
	public static int viewBottom;
	public static int spawnX;
	public static int spawnY;
	public static int shownHealth;
	public static int lives;
	public static int bonusCount;
	public static int comboCount;
	public static int killCount;
	public static int hitCount;
	public static int shotCount;
	public static int checkpointX;
	public static int checkpointY;
	public static int respawnTimer;
	public static int invincibleTimer;
	public static int itemCount;
	public static boolean paused = false;
	public static int shakeTimer;
	public static int flashTimer;
	public static Actor carriedActor;
	public static Actor targetActor;
	public static Actor nearestActor;
	public static Actor selectedActor;
	public static int messageId;
	public static int messageTimer;
	public static int[] tempRect;
	public static int bossId;
	public static int bossHealth;
	public static int doorId;
	public static int keyCount;
	public static int switchMask;
	public static int triggerMask;
	public static int eventId;
	public int anchorX;
	public int anchorY;
	public int anchorState;
	public static int activeCount;
	public static int removedCount;
	public static final int[][] animTable;
	public static int spawnCount;

	/**
	 * Runs only once per actor, because it rewrites object IDs in stats into indexes into
	 * Game.objects. A second run would treat those indexes as IDs. Call it only after every object
	 * is loaded.
	 */
	public final void resolveLinks()
	{
		if (linksResolved)
			return;
		switch (kind)
		{
		// If the linked object is kind 19, this actor hides it, takes its position and picks an
		// animation from the linked object's stats[1].
		case 3:
			owner = findPlatformAt(posX, posY);
			if (owner != null)
				stats[20] = owner.stats[12];
			if (stats[13] != -1)
			{
				stats[13] = Game.indexOfObject(stats[13]);
				Actor target = Game.objects[stats[13]];
				if (target.kind == 19)
				{
					target.flags |= FLAG_NODRAW;
					posX = target.posX;
					posY = target.posY;
					setSubtype(25);
					setAnim(animTable[target.stats[1]][0] + animOffset);
				}
			}
			break;
		case 4:
			owner = findPlatformAt(posX, posY);
			if (owner != null)
				stats[2] = owner.stats[12];
			break;
		case 5:
			resolveLinkAt(0);
			break;
		case 6:
			resolveLinkAt(22);
			owner = findPlatformAt(posX, posY);
			if (owner != null)
				stats[23] = owner.stats[12];
			break;
		case 10:
			stats[11] = Game.resolveObjectRef(stats[11]);
			stats[12] = Game.resolveObjectRef(stats[12]);
			stats[13] = Game.resolveObjectRef(stats[13]);
			stats[14] = Game.resolveResourceRef(stats[14]);
			break;
		case 12:
			stats[3] = Game.resolveResourceRef(stats[3]);
			break;
		case 15:
			stats[8] = Game.resolveObjectRef(stats[8]);
			break;
		case 18:
			resolveLinkAt(5);
			break;
		case 19:
			if (stats[3] != -1)
				resolveLinkAt(3);
			break;
		case 21:
			if (stats[2] != -1)
			{
				stats[2] = Game.indexOfObject(stats[2]);
				Game.objects[stats[2]].flags |= FLAG_NODRAW;
			}
			break;
		case 22:
			if (stats[4] != -1)
				stats[4] = Game.indexOfObject(stats[4]);
			break;
		case 100:
			stats[4] = Game.indexOfObject(stats[2]);
			break;
		// Trigger bounds are fixpoint, but platform rectangles are compared in pixels, so each
		// edge is shifted down by 8 bits.
		case 103:
		case 104:
		case 105:
		{
			// area in pixels instead of fixpoint
			int[] area = getTriggerBounds();
			int[] pixelArea = new int[4];
			pixelArea[0] = area[0] >> 8;
			pixelArea[1] = area[1] >> 8;
			pixelArea[2] = area[2] >> 8;
			pixelArea[3] = area[3] >> 8;
			owner = findPlatformOverlapping(pixelArea);
			break;
		}
		default:
			break;
		}
		linksResolved = true;
	}

	/**
	 * Takes fixpoint x/y and tests them in pixels. Only kind 12 actors with a nonzero stats[4]
	 * count, and the first match in activeActors wins. Returns null if none contains the point.
	 */
	private static Actor findPlatformAt(int x, int y)
	{
		for (int i = 0; i < Game.activeActors.length; i++)
		{
			Actor actor = Game.activeActors[i];
			if (actor != null && actor.kind == 12 && actor.stats[4] != 0)
			{
				int[] rect = actor.getBounds();
				if (isValidRect(rect) && containsPoint(x >> 8, y >> 8, rect))
					return actor;
			}
		}
		return null;
	}

	private static Actor findPlatformOverlapping(int[] area)
	{
		for (int i = 0; i < Game.activeActors.length; i++)
		{
			Actor actor = Game.activeActors[i];
			if (actor != null && actor.kind == 12 && actor.stats[4] != 0)
			{
				int[] rect = actor.getBounds();
				if (isValidRect(rect) && intersects(area, rect))
					return actor;
			}
		}
		// The special actor is checked only after no kind 12 platform overlaps, and only if it is
		// kind 24.
		Actor special = Game.specialActor;
		if (special != null && special.kind == 24)
		{
			int[] rect = special.getBounds();
			if (isValidRect(rect) && intersects(area, rect))
				return special;
		}
		return null;
	}

	public final void update()
	{
		// A delayed actor is skipped entirely, including prevX/prevY, until delay counts down to
		// zero.
		if (delay > 0)
		{
			delay--;
			return;
		}
		if ((flags & FLAG_NODRAW) != 0)
			return;
		if ((flags & 0x80000) != 0)
			return;
		// The old position is kept before the kind's update moves the actor, so the movement this
		// tick stays available.
		prevX = posX;
		prevY = posY;
		switch (kind)
		{
		case 1:
			updateAnimation();
			return;
		case 2:
			return;
		case 3:
			updateKind3();
			return;
		case 4:
			updateKind4();
			return;
		case 5:
			updateAnimation();
			return;
		case 6:
			updateKind6();
			return;
		case 8:
			return;
		case 9:
			updateKind9();
			return;
		case 10:
			updateKind10();
			return;
		case 12:
			updateKind12();
			return;
		case 13:
			updateKind13();
			return;
		case 14:
			updateKind14();
			return;
		case 15:
			updateKind15();
			return;
		case 16:
			updateKind16();
			return;
		case 17:
			updateAnimation();
			// Kind 17 counts stats[3] down only while it is positive.
			if (stats[3] > 0)
			{
				stats[3]--;
				return;
			}
			break;
		case 18:
			updateKind18();
			return;
		case 19:
			updateKind19();
			return;
		case 20:
			updateKind20();
			return;
		case 21:
			updateKind21();
			return;
		case 22:
			updateKind22();
			return;
		case 23:
			updateKind23();
			return;
		case 24:
			updateKind24();
			return;
		case 25:
			updateKind25();
			return;
		case 26:
			updateKind26();
			return;
		case 27:
			updateKind27();
			return;
		case 28:
			updateKind28();
			return;
		case 29:
			updateKind29();
			return;
		case 30:
			updateKind30();
			return;
		case 31:
			updateKind31();
			break;
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
			updateTrigger();
			return;
		default:
			break;
		}
	}

	public final void draw(Graphics g)
	{
		if (delay > 0)
			return;
		if ((flags & FLAG_NODRAW) != 0)
			return;
		// Sprite sheets are static and shared, so each actor sets its mode and option again before
		// it draws.
		if (spriteIndex != -1)
		{
			sprites[spriteIndex].setMode(spriteMode);
			sprites[spriteIndex].option = spriteOption;
		}
		// Kinds that break here use the plain sprite draw. Unknown kinds draw nothing.
		switch (kind)
		{
		case 1:
			break;
		case 2:
			drawKind2(g);
			return;
		case 3:
			drawKind3(g);
			return;
		case 4:
			drawKind4(g);
			return;
		case 5:
			drawKind5(g);
			return;
		case 6:
			drawKind6(g);
			return;
		case 7:
			drawKind7(g);
			return;
		case 8:
			drawKind8(g);
			return;
		case 9:
			drawKind9(g);
			return;
		case 10:
			drawKind10(g);
			return;
		case 12:
			break;
		case 13:
			drawKind13(g);
			return;
		case 14:
			break;
		case 15:
			drawKind15(g);
			return;
		case 16:
			drawKind16(g);
			return;
		case 17:
			drawKind17(g);
			return;
		case 18:
			drawKind18(g);
			return;
		case 19:
			break;
		case 20:
			break;
		case 21:
			drawKind21(g);
			return;
		case 22:
			break;
		case 23:
			drawKind23(g);
			return;
		case 24:
			drawKind24(g);
			return;
		case 25:
			drawKind25(g);
			return;
		case 26:
			drawKind26(g);
			return;
		case 27:
			drawKind27(g);
			return;
		case 28:
			break;
		case 29:
			drawKind29();
			return;
		case 30:
			drawKind30(g);
			return;
		case 31:
			break;
		default:
			return;
		}
		drawSprite(g);
	}

	/** Ghi trạng thái actor vào buffer, trả về số byte đã ghi */
	public final int writeState(byte[] buf, int offset)
	{
		// The record is a 2-byte objectId and a 1-byte kind, then a payload per kind. readState
		// starts after that header and must read the payload fields in this exact order and width.
		// Returns 0 bytes for unsaved or removed actors.
		if (this.objectId == -1)
			return 0;
		if (kind == 0)
			return 0;
		int start = offset;
		int pos = Game.writeShort(buf, offset, this.objectId);
		buf[pos++] = kind;
		switch (kind)
		{
		case 2:
			// Positions are saved as whole pixels in a short, so the 8 fractional bits are
			// dropped. For example, posX 0x1280 is saved as 0x12.
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			pos = Game.writeShort(buf, pos, health);
			// Level time is saved as whole seconds in one byte, so only 0 to 255 seconds come back
			// unchanged.
			buf[pos++] = (byte) (Game.levelTime / 1000);
			buf[pos++] = (byte) itemCount;
			buf[pos++] = (byte) lives;
			buf[pos++] = (byte) powerLevel;
			pos = Game.writeShort(buf, pos, owner != null ? owner.objectId : (short) -1);
			pos = Game.writeShort(buf, pos, carriedActor != null ? carriedActor.objectId : (short) -1);
			pos = Game.writeShort(buf, pos, targetActor != null ? targetActor.objectId : (short) -1);
			pos = Game.writeShort(buf, pos, Game.currentCheckpoint != null ? Game.currentCheckpoint.objectId : (short) -1);
			break;
		case 3:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			pos = Game.writeInt(buf, pos, flags);
			buf[pos++] = (byte) stats[0];
			buf[pos++] = (byte) animId;
			break;
		case 4:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			pos = Game.writeInt(buf, pos, flags);
			buf[pos++] = (byte) stats[0];
			buf[pos++] = (byte) animId;
			break;
		case 5:
			if ((flags & FLAG_NODRAW) == 0)
			{
				buf[pos++] = 0;
				break;
			}
			buf[pos++] = 1;
			break;
		case 6:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			break;
		case 10:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			buf[pos++] = (byte) stats[0];
			buf[pos++] = (byte) stats[4];
			pos = Game.writeShort(buf, pos, (short) stats[6]);
			pos = Game.writeShort(buf, pos, (short) stats[7]);
			pos = Game.writeShort(buf, pos, (short) stats[8]);
			pos = Game.writeShort(buf, pos, (short) stats[9]);
			pos = Game.writeShort(buf, pos, (short) stats[10]);
			pos = Game.writeShort(buf, pos, (short) stats[17]);
			buf[pos++] = (byte) stats[18];
			break;
		case 12:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			buf[pos++] = (byte) stats[0];
			break;
		case 15:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			buf[pos++] = (byte) stats[0];
			buf[pos++] = (byte) animId;
			buf[pos++] = (byte) stats[12];
			buf[pos++] = (byte) stats[14];
			buf[pos++] = (byte) (stats[9] >> 8);
			buf[pos++] = (byte) (stats[10] >> 8);
			pos = Game.writeShort(buf, pos, health);
			pos = Game.writeShort(buf, pos, owner != null ? owner.objectId : (short) -1);
			break;
		case 17:
			pos = Game.writeInt(buf, pos, flags);
			break;
		case 24:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			pos = Game.writeInt(buf, pos, flags);
			break;
		case 25:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			buf[pos++] = (byte) stats[0];
			buf[pos++] = (byte) (stats[3] >> 8);
			buf[pos++] = (byte) (stats[7] >> 8);
			break;
		case 103:
		case 104:
		case 105:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			// fall through: flags are written too
		case 100:
		case 101:
		case 102:
		case 106:
		case 107:
		case 108:
		case 109:
			pos = Game.writeInt(buf, pos, flags);
			break;
		default:
			break;
		}
		return pos - start;
	}

	/** Đọc trạng thái actor từ buffer, trả về số byte đã đọc */
	public final int readState(byte[] buf, int offset)
	{
		// The caller has already consumed the objectId and kind. The return value is the payload
		// size, which must match writeState for the same kind.
		int start = offset;
		int pos = offset;
		switch (kind)
		{
		case 2:
		{
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			health = Game.readShort(buf, pos);
			pos += 2;
			shownHealth = health;
			// With a limit of 120 s, any restored time is capped at 90000 ms.
			Game.levelTime = (buf[pos++] & 0xff) * 1000;
			// keep at least 30 seconds left in the level
			if (Game.levelTime > Game.levelTimeLimits[Game.level] * 1000 - 30000)
				Game.levelTime = Game.levelTimeLimits[Game.level] * 1000 - 30000;
			itemCount = buf[pos++] & 0xff;
			lives = buf[pos++] & 0xff;
			powerLevel = buf[pos++] & 0xff;
			// IDs are looked up among linkableActors. If none matches, owner keeps its previous
			// value.
			short ownerId = Game.readShort(buf, pos);
			pos += 2;
			if (ownerId != -1)
			{
				for (int i = 0; i < Game.linkableCount; i++)
				{
					if (Game.linkableActors[i].objectId == ownerId)
					{
						owner = Game.linkableActors[i];
						break;
					}
				}
			}
			short carriedId = Game.readShort(buf, pos);
			pos += 2;
			if (carriedId != -1)
			{
				for (int i = 0; i < Game.linkableCount; i++)
				{
					if (Game.linkableActors[i].objectId == carriedId)
					{
						carriedActor = Game.linkableActors[i];
						break;
					}
				}
			}
			short targetId = Game.readShort(buf, pos);
			pos += 2;
			if (targetId != -1)
			{
				for (int i = 0; i < Game.linkableCount; i++)
				{
					if (Game.linkableActors[i].objectId == targetId)
					{
						targetActor = Game.linkableActors[i];
						break;
					}
				}
			}
			short checkpointId = Game.readShort(buf, pos);
			pos += 2;
			if (checkpointId != -1)
			{
				for (int i = 0; i < Game.checkpointCount; i++)
				{
					if (Game.checkpoints[i].objectId == checkpointId)
					{
						Game.currentCheckpoint = Game.checkpoints[i];
						// Restoring a checkpoint restarts its timer and step.
						Game.checkpointTimer = 0L;
						Game.checkpointStep = 0;
						break;
					}
				}
			}
			// Applied after powerLevel is read, so it sees the restored value.
			applyPowerLevel(powerLevel);
			break;
		}
		case 3:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			flags = Game.readInt(buf, pos);
			pos += 4;
			setSubtype(buf[pos++] & 0xff);
			setAnim(buf[pos++] & 0xff);
			break;
		case 4:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			flags = Game.readInt(buf, pos);
			pos += 4;
			setSubtype(buf[pos++] & 0xff);
			setAnim(buf[pos++] & 0xff);
			break;
		case 5:
			if (buf[pos++] == 0)
			{
				flags &= ~FLAG_NODRAW;
				break;
			}
			flags |= FLAG_NODRAW;
			break;
		case 6:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			break;
		case 10:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			stats[0] = buf[pos++] & 0xff;
			stats[4] = buf[pos++] & 0xff;
			stats[6] = Game.readShort(buf, pos);
			pos += 2;
			stats[7] = Game.readShort(buf, pos);
			pos += 2;
			stats[8] = Game.readShort(buf, pos);
			pos += 2;
			stats[9] = Game.readShort(buf, pos);
			pos += 2;
			stats[10] = Game.readShort(buf, pos);
			pos += 2;
			stats[17] = Game.readShort(buf, pos);
			pos += 2;
			stats[18] = buf[pos++] & 0xff;
			break;
		case 12:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			setSubtype(buf[pos++] & 0xff);
			break;
		case 15:
		{
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			setSubtype(buf[pos++] & 0xff);
			setAnim(buf[pos++] & 0xff);
			stats[12] = buf[pos++] & 0xff;
			// Read signed, so the range is -128 to 127, while the other bytes here are 0 to 255.
			stats[14] = buf[pos++];
			// Only the high byte was saved. For example, 0x1234 comes back as 0x1200.
			stats[9] = (buf[pos++] & 0xff) << 8;
			stats[10] = (buf[pos++] & 0xff) << 8;
			stats[15] = Game.readShort(buf, pos);
			pos += 2;
			short ownerId = Game.readShort(buf, pos);
			pos += 2;
			if (ownerId != -1)
			{
				for (int i = 0; i < Game.linkableCount; i++)
				{
					if (Game.linkableActors[i].objectId == ownerId)
					{
						owner = Game.linkableActors[i];
						break;
					}
				}
			}
			break;
		}
		case 17:
			flags = Game.readInt(buf, pos);
			pos += 4;
			break;
		case 24:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			flags = Game.readInt(buf, pos);
			pos += 4;
			break;
		case 25:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			setSubtype(buf[pos++] & 0xff);
			stats[3] = (buf[pos++] & 0xff) << 8;
			stats[7] = (buf[pos++] & 0xff) << 8;
			break;
		case 103:
		case 104:
		case 105:
			// The area keeps its size and moves with the position. For example, bounds
			// {100,50,300,150} with a new posX of 200 gives a left edge of 200 and a right edge of
			// 400.
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			// move the area along with the new position
			bounds[2] = bounds[2] - bounds[0] + posX;
			bounds[0] = posX;
			bounds[3] = bounds[3] - bounds[1] + posY;
			bounds[1] = posY;
			// fall through: flags are read too
		case 100:
		case 101:
		case 102:
		case 106:
		case 107:
		case 108:
		case 109:
			flags = Game.readInt(buf, pos);
			pos += 4;
			break;
		default:
			break;
		}
		return pos - start;
	}

	public final void setSubtype(int subtype)
	{
		stats[0] = subtype;
	}

	private void drawKind17(Graphics g)
	{
		drawSprite(g);
	}

	/** Chạy animation, xóa actor khi chạy xong (trừ khi có cờ lặp 0x10000) */
	private void updateAnimation()
	{
		// Setting kind to 0 removes the actor; writeState then skips it.
		if (isAnimFinished() && (flags & 0x10000) == 0)
		{
			kind = 0;
			return;
		}
		advanceFrame();
	}

	public final void drawSprite(Graphics g)
	{
		drawAtPosition(g);
	}

	public final void setAnim(int anim)
	{
		// Setting the current animation again does nothing, so calling this every tick does not
		// restart it.
		if (anim != animId)
		{
			animId = (short) anim;
			lastFrame = -1;
			frame = 0;
			frameTime = 0;
			// The offsets are zeroed without being subtracted, so the previous frame's offset
			// stays in posX/posY.
			offsetX = 0;
			offsetY = 0;
			frameHandled = false;
			if ((flags & 0x20000) != 0)
				applyFrameOffset();
		}
	}

	/** Cộng offset của frame hiện tại vào vị trí actor */
	private void applyFrameOffset()
	{
		// Undoes the previous frame's offset before adding the new one, so within one cycle the
		// position is always base plus current offset. For example, an offset of 3 px becomes 768,
		// or -768 when mirrored.
		posX -= offsetX;
		posY -= offsetY;
		int index = sprites[spriteIndex].animFrameStart[animId] + frame;
		offsetX = (sprites[spriteIndex].frameOffsetX[index] << 8) * ACTOR_FACT / ACTOR_FACT;
		if ((flags & 1) != 0)
			offsetX = -offsetX;
		offsetY = (sprites[spriteIndex].frameOffsetY[index] << 8) * ACTOR_FACT / ACTOR_FACT;
		if ((flags & 2) != 0)
			offsetY = -offsetY;
		posX += offsetX;
		posY += offsetY;
	}

	/**
	 * True only on the last tick of the last frame. For example, with 4 frames and a last duration
	 * of 5, that is frame 3 with frameTime 4.
	 */
	public final boolean isAnimFinished()
	{
		if (frame != sprites[spriteIndex].getFrameCount(animId) - 1)
			return false;
		int duration = sprites[spriteIndex].getFrameDuration(animId, frame);
		if (frameTime == duration - 1)
			return true;
		return false;
	}

	/** Frame đầu (0 hoặc 1) chỉ kéo dài một tick */
	private boolean hasSingleTickStartFrame()
	{
		if (frame > 1)
			return false;
		if (sprites[spriteIndex].getFrameDuration(animId, frame) == 1)
			return true;
		return false;
	}

	/**
	 * The loop flag 0x10000 is masked off because it is an actor flag, not a drawing flag. A
	 * negative frameTime draws the whole animation, or a raw frame if animId is also negative.
	 */
	public final void drawAt(Graphics g, int x, int y)
	{
		if (frameTime >= 0)
		{
			sprites[spriteIndex].drawAnimFrame(g, animId, frame, x, y, flags & ~0x10000);
			return;
		}
		if (animId >= 0)
		{
			sprites[spriteIndex].drawAnim(g, animId, x, y, flags & ~0x10000);
			return;
		}
		if (frame >= 0)
			sprites[spriteIndex].drawFrame(g, frame, x, y, flags & ~0x10000);
	}

	private void drawAtPosition(Graphics g)
	{
		if (spriteIndex == -1)
			return;
		// The shift applies to the whole sum. For example, posX 2560, camera -512 and offset 256
		// give 1792, which is 7 px, plus viewOffsetX.
		drawAt(g, (posX + camera.posX - offsetX >> 8) + Game.viewOffsetX, (posY + camera.posY - offsetY >> 8) + Game.viewOffsetY);
	}

	private void processFrame(int x, int y, int index)
	{
		sprites[spriteIndex].processFrame(animId, frame, x, y, index, flags & ~0x10000);
	}

	public final void advanceFrame()
	{
		if (spriteIndex == -1)
			return;
		// A negative frameTime stops animation. A duration of 0 holds the frame forever.
		if (frameTime < 0)
			return;
		int duration = sprites[spriteIndex].getFrameDuration(animId, frame);
		if (duration == 0)
			return;
		// kind 3 animates at a third of the speed
		if (kind != 3 || Game.frameCounter % 3 == 0)
			frameTime++;
		// After an advance, lastFrame differs from frame, so callers can detect a new frame. On
		// other ticks the two are equal.
		lastFrame = frame;
		// The frame advances once frameTime reaches the duration. With duration 3, that happens on
		// the third tick.
		if (duration > frameTime)
			return;
		frameTime = 0;
		frame++;
		frameHandled = false;
		if (frame >= sprites[spriteIndex].getFrameCount(animId))
		{
			// Zeroing the offsets at the wrap keeps the last frame's offset in the position. A
			// looping animation with 0x20000 therefore moves the actor by that amount each cycle.
			frame = 0;
			offsetX = 0;
			offsetY = 0;
		}
		if ((flags & 0x20000) != 0)
			applyFrameOffset();
	}
}
