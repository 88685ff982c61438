import javax.microedition.lcdui.Graphics;

public final class Actor {
	public int facing = 0;
	public int posX;
	public int posY;
	public int prevX;
	public int prevY;
	public int offsetX;
	public int offsetY;
	public int flags;
	public static SpriteSheet[] sprites;
	public byte spriteIndex = -1;
	public short animId;
	public short frame;
	public byte variant;
	public boolean active;
	public int[] animationFrames;
	public byte group;
	public byte kind;
	public int[] stats;
	public Actor owner = null;
	public static Actor player;
	public static Actor meryl;
	public static int nextId = 32767;
	public static final int[][] shakeTable = { { 0, 0, 0, 0, 0 }, { 5, 5, 1, 1, -5 }, { 10, 10, 2, 2, -10 } };
	public static int timer;
	public static int mode;
	public static int subMode;
	public static int counter;
	public static int cursor;
	public static int delay;
	public static int fade;
	public static int targetX;
	public static int targetY;
	public static int targetIndex;
	public static Actor player2;
	public static int spawnX;
	public static int spawnY;
	public static int spawnIndex;
	public static int shiftX;
	public static int shiftY;
	public static final int[] directionMask;
	public static final int[] keyMask;
	public static int paletteIndex;
	public static final int[][] spawnTable;
	public static final int[] palette;
	public static int propFrame;

	private void drawHitbox() {
		int[] hitbox = getCorners();
		int[] points;
		// Both bounds start at the first x, then widen to the smallest and largest x among the
		// even-indexed entries.
		int left = (points = computeCorners(posX, posY))[0], right = points[0];
		for (int i = 0; i < points.length / 2; i++) {
			if (points[i * 2] < left)
				left = points[i * 2];
			if (points[i * 2] > right)
				right = points[i * 2];
		}
		drawTiledBox(left, hitbox[1] + stats[6], right - left, hitbox[3] - hitbox[1]);
	}

	// The box is built from 9x6 pixel tiles: corners, edges and a filled middle
	private void drawTiledBox(int x, int y, int width, int height) {
		Game.spriteSheets[7].selected(Game.typeToSprite[Game.typeIndex]);

		// Trim to whole 9-pixel tiles and move x right by half the remainder to keep the box
		// centred, e.g. width 40 leaves 4, so x += 2 and width becomes 36.
		if (width % 9 != 0) {
			x += width % 9 >> 1;
			width -= width % 9;
		}
		// Same for 6-pixel rows, e.g. height 20 leaves 2, so y += 1 and height becomes 18.
		if (height % 6 != 0) {
			y += height % 6 >> 1;
			height -= height % 6;
		}
		int centerY = y + height / 2;

		// Two tiles each way is the minimum, so the corner tiles never overlap; at exactly 18x12
		// the edge and middle loops draw nothing.
		if (width < 18)
			width = 18;
		if (height < 12)
			height = 12;

		// Positions are 8.8 fixed point, so the local box is shifted left 8 bits, offset by the
		// player and this actor's offset, then shifted back to pixels before adding the view
		// origin.
		int left = ((x << 8) + player.posX - offsetX >> 8) + Game.viewX;
		int top = ((centerY << 8) + player.posY - offsetY >> 8) + Game.viewY;
		int right = ((x + width << 8) + player.posX - offsetX >> 8) + Game.viewX;
		int bottom = ((centerY + height << 8) + player.posY - offsetY >> 8) + Game.viewY;

		//Top row
		sprites[7].drawTile(2, left, top, 0);

		for (int i = left + 9; i < right - 9; i += 9)
			sprites[7].drawTile(6, i, top, 0);

		sprites[7].drawTile(3, right - 9, top, 0);

		//Middle rows
		for (int i = top + 6; i < bottom - 6; i += 6) {
			sprites[7].drawTile(8, left, i, 0);
			for (int j = left + 9; j < right - 9; j += 9)
				sprites[7].drawTile(10, j, i, 0);
			sprites[7].drawTile(9, right - 9, i, 0);
		}

		//Bottom row
		sprites[7].drawTile(4, left, bottom - 6, 0);

		for (int i = left + 9; i < right - 9; i += 9)
			sprites[7].drawTile(7, i, bottom - 6, 0);

		sprites[7].drawTile(5, right - 9, bottom - 6, 0);
	}

	private void drawMarkers() {
		int[] corners = computeCorners(posX, posY);
		for (int i = 0; i < corners.length / 2; i++)
			sprites[22].drawTile(16 + Game.inputKey % 2, corners[i * 2] + (player.posX >> 8), corners[i * 2 + 1] + (player.posY >> 8), stats[10] > 0 ? 0 : 1);
	}

	private void updateByState() {
		// Flag 0x20000 is set only for the nextFrame call in state 4 and cleared right after.
		if (stats[0] == 4)
			flags |= 0x20000;
		nextFrame();
		if (stats[0] == 4)
			flags &= ~0x20000;
		switch (stats[0]) {
		case 0:
			return;
		case 1: {
			int target;
			if ((target = stats[3]) != -1)
				Game.enemies[target].takeDamage2(Game.enemies[target].stats[8]);
			if (stats[7] != -1) {
				// stats[7], stats[6] and stats[3] are one-shot requests; resetting stats[7] and
				// stats[6] to -1 keeps them from firing again next tick.
				Game.addActor(new Actor((byte) 13, new int[] { stats[7], stats[12], 100 }, 22, posX >> 8, (posY >> 8) + 1, ++nextId));
				stats[7] = -1;
			}
			int[] rawCorners = getCornersRaw();
			int[] corners;
			if (isOnScreen(corners = getCorners())) {
				for (int i = 0; i < Game.giants.length; i++) {
					Actor giant;
					if ((giant = Game.giants[i]) != null && giant.kind == 3 && (giant.flags & 0x40000) == 0 && containsPoint(giant.posX >> 8, giant.posY >> 8, corners)) {
						if (giant.stats[20] == 0 && overlaps(rawCorners, giant.getCornersRaw()))
							giant.attack(Integer.MAX_VALUE, 18, 3);
						if (giant.stats[20] != 0) {
							giant.attack(Integer.MAX_VALUE, 18, 3);
							giant.stats[20] = corners[1] - rawCorners[1];
						}
					}
				}
			}
			if (stats[6] != -1) {
				Game.activateTrigger(stats[6], false);
				stats[6] = -1;
			}
			if (isSingleFrame() && stats[5] == 1 && Game.objective != null && Game.objective.stats[2] == 2) {
				Game.objectiveCount++;
				Game.updateObjectives();
			}
			if (isLastFrame()) {
				kind = 0;
				return;
			}
			break;
		}
		case 2:
			// State 2 moves everything it owns by stats[5] pixels per tick, both the position and
			// animationFrames[0] and [2], so carried actors stay in step with it. This actor moves
			// last.
			if (mode != 30 && meryl.owner == this) {
				meryl.posX += stats[5] << 8;
				if (meryl.animationFrames != null) {
					meryl.animationFrames[0] += stats[5] << 8;
					meryl.animationFrames[2] += stats[5] << 8;
				}
			}
			for (int i = 0; i < Game.interpolators.length; i++) {
				Actor interpolator;
				if ((interpolator = Game.interpolators[i]) != null && interpolator.kind == 15 && interpolator.owner != null && interpolator.owner == this && interpolator.stats[0] != 4) {
					interpolator.posX += stats[5] << 8;
					if (interpolator.animationFrames != null) {
						interpolator.animationFrames[0] += stats[5] << 8;
						interpolator.animationFrames[2] += stats[5] << 8;
					}
				}
			}
			for (int i = 0; i < Game.giants.length; i++) {
				Actor giant;
				if ((giant = Game.giants[i]) != null && giant.kind == 3 && giant.owner != null && giant.owner == this) {
					giant.posX += stats[5] << 8;
					if (giant.animationFrames != null) {
						giant.animationFrames[0] += stats[5] << 8;
						giant.animationFrames[2] += stats[5] << 8;
					}
				}
			}
			for (int i = 0; i < Game.carriedActors.length; i++) {
				Actor carried;
				if ((carried = Game.carriedActors[i]) != null && carried.kind == 6 && carried.owner != null && carried.owner == this) {
					carried.posX += stats[5] << 8;
					carried.stats[25] += stats[5] << 8;
					if (carried.animationFrames != null) {
						carried.animationFrames[0] += stats[5] << 8;
						carried.animationFrames[2] += stats[5] << 8;
					}
				}
			}
			for (int i = 0; i < Game.items.length; i++) {
				Actor item;
				if ((item = Game.items[i]) != null && item.kind == 4 && item.owner != null && item.owner == this) {
					item.posX += stats[5] << 8;
					if (item.animationFrames != null) {
						item.animationFrames[0] += stats[5] << 8;
						item.animationFrames[2] += stats[5] << 8;
					}
				}
			}
			for (int i = 0; i < Game.baseCount; i++) {
				if (Game.bases[i].owner == this) {
					Game.bases[i].posX += stats[5] << 8;
					Game.bases[i].animationFrames[0] += stats[5] << 8;
					Game.bases[i].animationFrames[2] += stats[5] << 8;
				}
			}
			posX += stats[5] << 8;
			return;
		case 3:
			if (isLastFrame()) {
				setParam(0);
				setAnimation(stats[1]);
				return;
			}
			break;
		case 4: {
			int[] rawCorners = getCornersRaw();
			for (int i = 0; i < Game.giants.length; i++) {
				Actor giant;
				// 5120 in 8.8 fixed point is 20 pixels of vertical distance.
				if ((giant = Game.giants[i]) != null && giant.kind == 3 && (giant.flags & 0x40000) == 0 && Math.abs(posY - giant.posY) < 5120 && overlaps(rawCorners, giant.getCornersRaw()))
					takeDamage2(stats[8]);
			}
			if (isLastFrame())
				takeDamage2(stats[8]);
			break;
		}
		default:
			break;
		}
	}

	private void takeDamage2(int hit) {
		// stats[8] is the remaining amount. At zero or below, switch to state 1 with animation
		// stats[2]; otherwise switch to state 3 with animation stats[9], unless stats[9] is -1.
		stats[8] -= hit;
		if (stats[8] <= 0) {
			setParam(1);
			setAnimation(stats[2]);
		}
		else {
			if (stats[9] == -1)
				return;
			setParam(3);
			setAnimation(stats[9]);
		}
	}

	// Accepts points inside the rectangle sheared sideways along its height
	private boolean isOnSlope(int x, int y) {
		int[] hitRect = getCorners();
		if (y > hitRect[1] && y < hitRect[3]) {
			// The shift grows with distance above the bottom edge: 0 at the bottom, and 65 pixels
			// left for a point 22 pixels above it. Integer division truncates.
			y = (hitRect[3] - y) * 65 / 22;
			return x > (hitRect[0] - y) && x < (hitRect[2] - y);
		}
		return false;
	}

	private void update() {
		// Read before nextFrame so state 1 changes only after its last frame has been shown.
		boolean lastFrame = isLastFrame();
		nextFrame();
		switch (stats[0]) {
			case 1:
				if (lastFrame) {
					setParam(2);
					if (stats[13] == 1)
						setAnimation(6);
					else
						setAnimation(3);
				}
				break;
			case 2: {
				// Speed stats[10] moves toward stats[9] by 100 per tick without overshooting, e.g.
				// 0 to 250 goes 100, 200, 250.
				if (stats[10] < stats[9]) {
					stats[10] += 100;
					if (stats[10] > stats[9])
						stats[10] = stats[9];
				}
				if (stats[10] > stats[9]) {
					stats[10] -= 100;
					if (stats[10] < stats[9])
						stats[10] = stats[9];
				}
				if (stats[13] == 1 && Game.soundTimer <= 0) {
					Game.playSound(6);
				}
				if ((Game.keyState & keyMask[0]) != 0) {
					setAnimation(stats[13] == 1 ? 6 : 2);
					posY -= stats[11] << 8;
				} else if ((Game.keyState & keyMask[1]) != 0) {
					setAnimation(stats[13] == 1 ? 6 : 4);
					posY += stats[11] << 8;
				} else
					setAnimation(stats[13] == 1 ? 6 : 3);
				posX += stats[10];
				Game.followCamera = true;

				int[] hitRect = getCorners();
				// Keeps the actor 120 pixels from the left edge of its hit rectangle on screen.
				Game.scrollX = (120) - ((posX >> 8) - hitRect[0]);
				Game.scrollY = 0;

				if (isOnScreen(hitRect)) {
					stompEnemies();
					handleCollisions();

					for (int i = 0; i < Game.enemies.length; i++) {
						Actor enemy;
						if ((enemy = Game.enemies[i]) != null && enemy.kind == 12 && enemy.stats[0] != 1) {
							int[] hitBox = enemy.getCorners();
							// A type 0 enemy and this actor damage each other by the enemy's
							// stats[8].
							if (enemy.stats[4] == 0 && isOnScreen(hitBox) && overlaps(hitRect, hitBox)) {
								takeDamage3(enemy.stats[8]);
								enemy.takeDamage2(enemy.stats[8]);
							}
							if ((enemy.stats[4] == 3 || enemy.stats[4] == 2) && overlaps(hitRect, hitBox) && posY >> 8 > hitBox[1] && posY >> 8 < hitBox[3]) {
								// If the overlap is deeper than one tick of movement, the contact
								// is from the side and causes damage; otherwise a type 3 enemy is
								// latched onto as owner. Only the first matching enemy is handled.
								if ((hitRect[2] - hitBox[0]) > (stats[10] >> 8)) {
									takeDamage3(stats[15]);
									break;
								}
								else if (enemy.stats[4] == 3) {
									setParam(4);
									setAnimation(3);
									owner = enemy;
								}
								break;
							}
						}
					}

					for (int i = 0; i < Game.traps.length; i++) {
						Actor trap;
						if ((trap = Game.traps[i]) != null && trap.kind != 0 && trap.stats[0] == 0 && overlaps(hitRect, trap.getCorners())) {
							if (trap.stats[3] == 1)
								takeDamage3(stats[15]);
							else {
								takeDamage3(20);
								Game.playSound(12);
							}
							// Moving the trap out of state 0 keeps it from hitting again on later
							// ticks.
							trap.setParam(6);
							trap.setAnimation(trap.stats[2]);
						}
					}
				}
				// Only the vertical move is undone; horizontal motion continues.
				if (!isPathClear(posX, posY, false))
					posY = prevY;
				int[] hitBox;
				if (spriteIndex == 33 && stats[13] == 1 && isOnScreen(hitBox = getHitBox())) {
					for (int i = 0; i < Game.giants.length; i++) {
						Actor giant;
						if ((giant = Game.giants[i]) != null && giant.kind == 3 && (giant.flags & 0x40000) == 0 && Math.abs(giant.posY - posY) < 5120 && overlaps(giant.getCornersRaw(), hitBox))
							giant.attack(100, 16, 0);
					}
					checkHitOthers(hitBox, true);
					checkHitCarriers(hitBox, true, 100, null, -1);

					Game.addActor(new Actor((byte) 13, new int[] { 37, 0, 0 }, 21, (posX >> 8) + 70, posY >> 8, ++nextId));
				}
				int soundEffect = -1;
				if (spriteIndex == 37 && Game.soundTimer <= 0)
					soundEffect = 26;
				else if (spriteIndex == 26)
					soundEffect = 27;
				if (soundEffect != -1)
					Game.playSound(soundEffect);
				if (spriteIndex == 37 && stats[13] == 1) {
					player2.flags &= ~0x40000;
					if (isOnScreen(hitBox = getHitBox())) {
						player2.posX = ((hitBox[0] + hitBox[2]) / 2) << 8;
						if (stats[16] == 0)
							player2.posY = ((hitBox[1] + hitBox[3]) / 2) << 8;
						stats[16] = ((hitBox[1] + hitBox[3]) / 2) << 8;
						int[] object = new int[] { (player2.posX >> 8) - 15, player2.posY >> 8, (player2.posX >> 8) + 15, (player2.posY >> 8) + 1 };
						for (int i = 0; i < Game.splashes.length; i++) {
							Actor splash;
							if ((splash = Game.splashes[i]) != null && splash.kind == 25 && overlaps(splash.getCornersRaw(), object))
								splash.tickTimer(10);
						}
					} else {
						player2.posX += stats[10];
						// Off screen, player2 keeps pace horizontally and eases its y toward
						// stats[16] by 768, which is 3 pixels per tick.
						if (player2.posY < stats[16]) {
							player2.posY += 768;
							if (player2.posY > stats[16])
								player2.posY = stats[16];
						} else {
							player2.posY -= 768;
							if (player2.posY < stats[16])
								player2.posY = stats[16];
						}
					}
				}
				break;
			}
			case 3:
				if (stats[8] != -1)
					stats[14] = Game.tracks[stats[8]].stats[frame];
				if (stats[12] > 0) {
					// Height stats[12] drops by 15 per tick and is clamped at 0.
					stats[12] -= 15;
					if (stats[12] <= 0)
						stats[12] = 0;
				}
				break;
			case 4: {
				int[] hand = getCorners();
				int[] offset = owner.getCorners();
				stompEnemies();
				if (owner.stats[4] != 3 || hand[2] >= offset[2]) {
					if (owner.stats[4] == 3 && hand[0] < offset[2])
						stats[14] = -owner.stats[5];
					// stats[14] is the angle and grows by one each tick.
					posX += (stats[10] >> 8) * Game.cos(-stats[14]);
					stats[12] += (stats[10] >> 8) * Game.sin(-stats[14]) >> 8;
					stats[14]++;
					int[] attack1, attack2;
					(attack2 = attack1 = getCorners())[1] += stats[12];
					attack2[3] += stats[12];
					for (int i = 0; i < Game.enemies.length; i++) {
						Actor enemy;
						if ((enemy = Game.enemies[i]) != null && enemy.kind == 12 && enemy.stats[0] != 1 && enemy.stats[4] == 2) {
							int[] hitBox = enemy.getCorners();
							if (overlaps(attack1, hitBox) && posY >> 8 > hitBox[1] && posY >> 8 < hitBox[3]) {
								if (stats[12] < enemy.stats[12]) {
									takeDamage3(stats[15]);
									break;
								}
								else if (owner == null || (owner.kind == 12 && owner.stats[4] != 2)) {
									owner = enemy;
								}
								break;
							}
						}
					}
					// Once the angle passes 0, it is held at 0 and the actor descends 5 per tick
					// until it reaches the owner's height, then lands and shakes the screen by its
					// speed in pixels.
					if (stats[14] > 0) {
						stats[14] = 0;
						if (stats[12] > 0) {
							stats[12] -= 5;
							if (stats[12] <= owner.stats[12]) {
								stats[12] = owner.stats[12];

								if (owner.stats[4] == 2 || owner.stats[4] == 1) {
									Game.queueSound(27);
									setParam(5);
								}
								else
									setParam(2);

								Game.playSound(12);
								setAnimation(3);

								Game.shakeScreen((byte) (stats[10] >> 8));
							}
						}
					}
				} else {
					if (hand[0] > offset[0])
						stats[14] = -owner.stats[5];
					else {
						int front = (hand[2] - offset[0]) * Game.sin(-owner.stats[5]);
						stats[14] = Game.arcSin((long) (front / (hand[2] - hand[0])));
					}
					posX += (stats[10] >> 8) * Game.cos(-stats[14]);
				}
				Game.followCamera = true;
				hand = getCorners();
				Game.scrollX = (120) - ((posX >> 8) - hand[0]);
				Game.scrollY = 0;

				break;
			}
			case 5:
				posX += stats[10];
				stompEnemies();
				//Removed once it has moved far enough past the view
				if ((posX + player.posX) > 122880) {
					kind = 0;
					return;
				}
				break;
			default:
				break;
		}
	}

	private void paint2(Graphics g) {
		int spriteX = (posX + player.posX - offsetX >> 8) + Game.viewX;
		int spriteY = (posY + player.posY >> 8) + Game.viewY - stats[12];
		int[] hand;
		if (mode == 30) {
			Game.markerX = spriteX;
			Game.markerY = spriteY;
		}
		Game.spriteSheets[7].selected(Game.typeToSprite[Game.typeIndex]);
		switch (stats[0]) {
		case 3:
			if (spriteIndex == 33) {
				// The propeller frame is frozen while gameState is 6 and cycles through 3 frames
				// otherwise.
				if (Game.gameState != 6)
					propFrame++;
				sprites[7].drawAnimFrame(0+facing, propFrame % 3, spriteX, spriteY + stats[12], 0);
			} else {
				int[] hitRect = getCorners();
				int width = (hitRect[2] - hitRect[0]) * Game.cos(stats[14]) >> 8;
				int left = hitRect[2] - width;

				// A negative projected width means the box is flipped, so left moves right and the
				// width is made positive.
				if (width < 0) {
					left -= width;
					width = -width;
				}
				drawTiledBox(left, hitRect[1] + stats[12], width, hitRect[3] - hitRect[1]);
			}
			if (stats[14] != 0) {
				hand = getCorners();
				sprites[spriteIndex].drawRotated(sprites[spriteIndex].getFrameIndex(animId, frame), spriteX + hand[2] - (posX >> 8), spriteY + hand[3] - (posY >> 8) + stats[12], spriteX, spriteY, stats[14], flags);
				return;
			}
			break;
		case 4: {
			hand = getCorners();
			int width = (hand[2] - hand[0]) * Game.cos(stats[14]) >> 8;
			int left = hand[0];

			if (width < 0) {
				left -= width;
				width = -width;
			}
			drawTiledBox(left, hand[1] + stats[12] - owner.stats[12], width, hand[3] - hand[1]);
			hand = getCorners();
			sprites[spriteIndex].drawRotated(sprites[spriteIndex].getFrameIndex(animId, frame), spriteX + hand[0] - (posX >> 8), spriteY + hand[3] - (posY >> 8) + stats[12], spriteX, spriteY, stats[14], flags);
			sprites[spriteIndex].drawRotated(sprites[spriteIndex].getFrameIndex(stats[7], frame % sprites[spriteIndex].getFrameCount(stats[7])), spriteX + hand[0] - (posX >> 8), spriteY + hand[3] - (posY >> 8) + stats[12], spriteX, spriteY, stats[14], flags);
			return;
		}
		default:
			if (spriteIndex == 33) {
				if (Game.gameState != 6)
					propFrame++;
				sprites[7].drawAnimFrame(0+facing, propFrame % 3, spriteX, spriteY + stats[12], 0);
				break;
			}
			if (spriteIndex != 37) {
				hand = getCorners();
				drawTiledBox(hand[0], hand[1], hand[2] - hand[0], hand[3] - hand[1]);
				break;
			}
			break;
		}
		sprites[spriteIndex].draw(g, animId, frame, spriteX, spriteY, flags);
	}

	private void stompEnemies() {
		int[] hitRect = getCorners();
		for (int j = 0; j < Game.giants.length; j++) {
			Actor giant;
			if ((giant = Game.giants[j]) != null && giant.kind == 3 && (giant.flags & 0x40000) == 0) {
				// A giant is hit either when its point lifted by stats[20] is inside this
				// rectangle at the same height, or when it is within 20 pixels vertically and the
				// rectangles overlap.
				if ((containsPoint(giant.posX >> 8, (giant.posY >> 8) - giant.stats[20], hitRect) && giant.stats[20] == stats[12]) || (Math.abs(giant.posY - posY) < 5120 && overlaps(giant.getCornersRaw(), hitRect)))
					giant.attack(1000, 18, 0);
			}
		}
	}
}
