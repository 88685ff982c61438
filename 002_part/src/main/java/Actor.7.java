import javax.microedition.lcdui.Graphics;

/**
 * One class serves every actor: kind selects the update and stats[0] the state within it. posX and
 * posY are 8.8 fixed point (>> 8 gives pixels), and player.posX/posY are added to every actor as a
 * scroll offset when drawing.
 */
public final class Actor {
    /**
     * Loaded into stats[5] when a unit returns to state 5 in mode 33.
     */
    public static short defaultCooldown = 100;
    public int side = 0;
    public int posX;
    public int posY;
    public int sizeX;
    public int sizeY;
    public int pivotX;
    public int pivotY;
    public int flags;
    public static Sprite[] sprites;
    public byte spriteIndex = -1;
    public short animId;
    public short frame;
    public short animId2;
    public short attackCooldown;
    public boolean active;
    public int[] auxData;
    public byte subKind;
    public byte kind;
    public int[] stats;
    public Actor owner = null;
    public Actor next = null;
    public static Actor player;
    public static Actor player2;
    /**
     * Ids are pre-incremented, so the first id handed out is 32768.
     */
    public static int nextId = 32767;
    /**
     * Rectangle caches indexed by stats[22] in drawClipped; with 32 entries, valid indices are
     * 0..31.
     */
    public static int[] cachedMinY = new int[32];
    public static int[] cachedMaxX = new int[32];
    public static int[] cachedMaxY = new int[32];
    public static int[] cachedBounds = new int[32];
    public static final int[][] offsetTable = {{0, 0, 0, 0, 0}, {5, 5, 1, 1, -5}, {10, 10, 2, 2, -10}};
    public static int globalStage;
    public static int mode;
    public static int globalWave;
    public static int globalScore;
    public static int globalCombo;
    public static int ammo3;
    public static int barCount;
    public static int globalHits;
    public static int globalKills;
    public static int globalBonus;
    public static int globalGauge;
    public static int globalDelay;
    public static int globalTimer;
    public static int cooldown2;
    public static final int[] dirDx;
    public static final int[] dirDy;
    public int teleportCooldown;
    public static final int[][] actionTable;
    public static final int[][] spriteTable;
    public static final int[][] levelTable;
    public static final int[][] hitTable;
    public static final int[] soundId;
    public static final int[] palette;

    private void updateStates() {
        if (this.stats[16] > 0) {
            this.stats[16] = (this.stats[16] - 1);
        }
        int oldX = this.posX;
        int oldY = this.posY;
        boolean animDone = isLastFrame();
        nextFrame();
        if (this.teleportCooldown > 0) {
            this.teleportCooldown -= Game.tickDelta;
        }
        // A move this tick into a blocked spot is undone, except in state 20.
        if (this.stats[0] != 20 && !isPathClear(this.posX, this.posY, false)) {
            this.posX = oldX;
            this.posY = oldY;
        }
        // Units tied to an owner are confined to its area. Leaving the owner's polygon sends them
        // to state 21. For an owner of kind 12 with stats[4] == 2, its containsPoint test is used
        // instead. States 4, 19, 20 and 21 are exempt, so an escaped unit is not re-triggered
        // every tick.
        if (this.owner != null && this.stats[0] != 20 && this.stats[0] != 19 && this.stats[0] != 21 && this.stats[0] != 4) {
            int[] ownerCorners = this.owner.getCorners();
            // State 5 is held inside by undoing this tick's move, which happens before the escape
            // test below.
            if (this.stats[0] == 5 && !isInsidePolygon(this.posX >> 8, this.posY >> 8, ownerCorners)) {
                this.posX = oldX;
                this.posY = oldY;
            }
            if (this.owner.kind == 12 && this.owner.stats[4] == 2) {
                if (!this.owner.containsPoint(this.posX >> 8, this.posY >> 8)) {
                    setParam(21);
                    // Animation ids come in pairs; adding side (0 or 1) picks the facing variant.
                    setAnimation(42 + this.side);
                    Game.refresh();
                }
            } else if (!isInsidePolygon(this.posX >> 8, this.posY >> 8, ownerCorners)) {
                setParam(21);
                setAnimation(42 + this.side);
                Game.refresh();
            }
        }
        switch (this.stats[0]) {
            case 2:
            case 10:
            case 15:
                if (animDone) {
                    setParam(5);
                    setAnimation(0 + this.side);
                }
                break;
            case 3:
                if (animDone || this.stats[0] == 21) {
                    setAnimation(24 + this.side);
                    setParam(4);
                }
                break;
            case 4:
                if (animDone) {
                    if (Game.timerRemaining <= 0) {
                        ammo3 += 10;
                    }
                    // ammo3 is capped at 33 per bar; with barCount 3 the cap is 99.
                    if (ammo3 >= 33 * barCount) {
                        ammo3 = 33 * barCount;
                    }
                    // In mode 33 the unit is kept rather than dropped. Both flag bits exclude it
                    // from the spawner's live count, and 0x40000 also shields it from knockdown.
                    // It restarts state 5 with the default cooldown.
                    if (mode == 33) {
                        this.flags |= 0x40000;
                        this.flags |= 0x80000;
                        setParam(5);
                        Game.spawnCount++;
                        this.stats[5] = defaultCooldown;
                        Game.refresh();
                        cooldown2 = 0;
                    } else {
                        this.kind = 0;
                    }
                }
                break;
            case 5:
                if (this.stats[1] == 3) {
                    chaseTarget();
                } else if ((this.stats[1] != 1 && this.stats[1] != 2) || Math.abs(this.posX - player2.posX) <= this.stats[9] || ((this.side != 0 || player2.posX + this.stats[10] >= -player.posX + 61440) && (this.side != 1 || player2.posX - this.stats[10] <= -player.posX))) {
                    pursueTarget();
                    if (this.stats[11] == 1 && this.animId != 10 + this.side) {
                        setParam(5);
                        setAnimation(0 + this.side);
                    }
                } else {
                    if (this.stats[11] == 1) {
                        approachTarget();
                    } else {
                        combatTick();
                    }
                    if (this.stats[11] == 1 && this.animId != 12 + this.side) {
                        setParam(5);
                        setAnimation(0 + this.side);
                    }
                }
                break;
            case 6:
                // Checked only when frame differs from animId2; the same gate guards projectile
                // spawning in states 8 and 26.
                if (this.animId2 != this.frame && rectsOverlap(getHitBox(), player2.getCornersRaw())) {
                    takeDamage(this.stats[6]);
                    if ((this.stats[1] == 3 || (this.stats[1] == 4 && this.animId == 63 + this.side && this.frame == 9)) && mode == 4) {
                        (player2.posX < this.posX ? player2 : player2).side = player2.posX < this.posX ? 1 : 0;
                        player2.setAction(38);
                    }
                }
                if (animDone) {
                    if (this.stats[1] == 3) {
                        setAnimation(65 + this.side);
                        setParam(24);
                    } else {
                        setAnimation(0 + this.side);
                        setParam(5);
                        this.stats[14] = this.stats[8];
                    }
                }
                break;
            case 8:
                if (this.animId2 != this.frame) {
                    int[] hitBox = getHitBox();
                    if ((this.stats[1] == 1 || this.stats[1] == 2) && hasArea(hitBox)) {
                        int[] projFrameData = {this.stats[4], this.stats[7], this.side, (this.posY >> 8) - hitBox[1], 0, player2.posX, player2.posY};
                        int projDirection = actionTable[this.stats[4]][0];
                        // The projectile starts at the hitbox's front edge, the left edge for side
                        // 1 and the right edge otherwise, at the shooter's foot y.
                        Actor proj9 = new Actor((byte) 9, projFrameData, projDirection, this.side == 1 ? hitBox[0] : hitBox[2], this.posY >> 8, ++nextId);
                        Game.addUnit(proj9, Game.projectiles);
                        // next points back at the shooter. updateMovement reads it to drop linked
                        // projectiles and to change the shooter's state.
                        proj9.next = this;
                        Game.registerUnit(proj9);
                    }
                }
                if (animDone) {
                    if (this.stats[1] == 1) {
                        setAnimation(32 + this.side);
                        setParam(14);
                    } else if (this.stats[1] == 2) {
                        setAnimation(0 + this.side);
                        setParam(5);
                        this.stats[14] = this.stats[8];
                    }
                }
                break;
            case 9:
                int[] hitBox2 = getCornersRaw();
                for (int slot = 0; slot < Game.unitSlots.length; slot++) {
                    Actor victim = Game.unitSlots[slot];
                    // knock down nearby enemies that are not already down or knocked
                    if (victim != null && victim != (this) && victim.kind == 3 && (victim.flags & 0x40000) == 0 && victim.stats[0] != 9 && victim.stats[0] != 3 && victim.stats[0] != 4 && Math.abs(this.posY - victim.posY) < 5120 && rectsOverlap(hitBox2, victim.getCornersRaw())) {
                        victim.setParam(9);
                        victim.setAnimation(18 + this.side);
                    }
                }
                if (animDone) {
                    setParam(10);
                    setAnimation(20 + this.side);
                }
                break;
            case 11:
                if (animDone) {
                    if (this.stats[12] == 2) {
                        setDirection(this.posX > player2.posX ? 2 : 3);
                        setParam(5);
                        setAnimation(0 + this.side);
                        // teleportCooldown is counted down by Game.tickDelta in updateStates.
                        this.teleportCooldown = 3000;
                        break;
                    } else {
                        // teleport next to the target, or to a free fallback spot
                        int offsetX = Game.randomInt(2) == 0 ? 2560 : -2560;
                        int offsetY = Game.randomInt(2) == 0 ? 2560 : -2560;
                        // Lands stats[10] from the target on the side opposite the actor's current
                        // one, jittered by ±10 px (2560) on each axis.
                        int candidateX = offsetX + (this.posX > player2.posX ? player2.posX - this.stats[10] : player2.posX + this.stats[10]);
                        int candidateY = offsetY + this.posY;
                        int teleMinX = this.posX;
                        int teleMinY = this.posY;
                        // The teleport spot must stay inside 0..240 px of screen x (61440 is 240
                        // << 8) and be clear. Otherwise two fallback spots around the current
                        // position are tried. If both fail, the actor stays put but still goes on
                        // to state 12.
                        if (!(candidateX + player.posX > 0 && candidateX + player.posX < 61440 && isPathClear(candidateX, candidateY, true))) {
                            int fallback = 0;
                            while (fallback < 2) {
                                int fallbackX = teleMinX + dirDx[fallback + 2] * offsetX;
                                int fallbackY = teleMinY + dirDy[fallback] * offsetY;
                                if (fallbackX + player.posX > 0 && fallbackX + player.posX < 61440 && isPathClear(fallbackX, fallbackY, true)) {
                                    this.posX = fallbackX;
                                    this.posY = fallbackY;
                                    break;
                                }
                                fallback++;
                            }
                        } else {
                            this.posX = candidateX;
                            this.posY = candidateY;
                        }
                        setDirection(this.posX > player2.posX ? 2 : 3);
                        setParam(12);
                        setAnimation(38 + this.side);
                        break;
                    }
                }
                break;
            case 12:
                if (animDone) {
                    this.teleportCooldown = 3000;
                    setParam(5);
                    setAnimation(0 + this.side);
                }
                break;
            case 13:
            case 17:
                if (animDone) {
                    setAnimation(28 + this.side);
                    setParam(16);
                }
                break;
            case 18:
                retreat();
                break;
            case 19:
                this.owner = null;
                // stats[19] grows by 20 + 20 × frame on each tick of state 19. When the animation
                // ends, the last tick's increment plus 120 is taken back. drawUnit shows this
                // value as a label in states 19 and 20.
                this.stats[19] += 20 + this.frame * 20;
                if (animDone) {
                    this.stats[19] -= 20 + this.frame * 20 + 120;
                    Game.playSound(10);
                    Game.playEffect(10);
                    setParam(20);
                    setAnimation(46 + this.side);
                    Game.spawnEffect(5);
                    Game.spawnEffect(-1);
                }
                break;
            case 20:
                if (animDone) {
                    ammo3 += 10;
                    if (ammo3 >= 33 * barCount) {
                        ammo3 = 33 * barCount;
                    }
                    this.kind = 0;
                }
                break;
            case 21:
                this.owner = null;
                // stats[20] falls by 10 per tick and is clamped at 0, which moves the unit on to
                // state 4.
                if (this.stats[20] > 0) {
                    this.stats[20] = (this.stats[20] - 10);
                }
                if (this.stats[20] <= 0) {
                    this.stats[20] = 0;
                    setAnimation(24 + this.side);
                    setParam(4);
                    break;
                }
                break;
            case 23:
                if (hasArea(getHitBox())) {
                    Game.playSound(20);
                    Game.playEffect(20);
                    takeDamage(this.stats[7]);
                    if (mode == 4) {
                        player2.setAction(35);
                    }
                    if (this.animId2 != this.frame) {
                        Game.spawnEffect(12);
                    }
                }
                if (animDone) {
                    setAnimation(65 + this.side);
                    setParam(24);
                }
                break;
            case 24:
                if (animDone) {
                    setAnimation(0 + this.side);
                    setParam(5);
                    this.stats[14] = this.stats[8];
                }
                break;
            case 25:
                int angle = Integer.MAX_VALUE;
                if (this.posX != player2.posX) {
                    // Slope |dy|/|dx| in 8.8. 443 is about tan 60° × 256 and 93 about tan 20° ×
                    // 256. When the x positions are equal the slope stays at Integer.MAX_VALUE, so
                    // a target straight above or below never triggers a shot.
                    angle = (Math.abs(this.posY - player2.posY) << 8) / Math.abs(this.posX - player2.posX);
                }
                if (Math.abs(this.posX - player2.posX) < this.stats[10] && angle < 443) {
                    setDirection(this.posX < player2.posX ? 3 : 2);
                    setParam(26);
                    Game.playVoice(palette[(Game.units[this.stats[13]].stats[1])], 2);
                    // levelTable row of the linked unit: [1] is the level shot, [2] the shot for a
                    // target with smaller y and [3] for larger y, and [2] == -1 means only the
                    // level shot exists. [0] is the animation the unit returns to afterwards.
                    if (levelTable[(Game.units[this.stats[13]].stats[1])][2] == -1) {
                        setAnimation(levelTable[(Game.units[this.stats[13]].stats[1])][1] + this.side);
                    } else if (angle < 93) {
                        setAnimation(levelTable[(Game.units[this.stats[13]].stats[1])][1] + this.side);
                    } else if (player2.posY > this.posY) {
                        setAnimation(levelTable[(Game.units[this.stats[13]].stats[1])][3] + this.side);
                    } else {
                        setAnimation(levelTable[(Game.units[this.stats[13]].stats[1])][2] + this.side);
                    }
                    break;
                }
                break;
            case 26:
                if (this.animId2 != this.frame) {
                    int[] hitBox3 = getHitBox();
                    if (hasArea(hitBox3)) {
                        Actor unit = Game.units[this.stats[13]];
                        int[] projFrameData = {soundId[unit.stats[1]], unit.stats[2], this.side, 0, 7, player2.posX, player2.posY};
                        int projDirection = actionTable[soundId[unit.stats[1]]][0];
                        Actor proj9 = new Actor((byte) 9, projFrameData, projDirection, this.side == 1 ? hitBox3[0] : hitBox3[2], this.posY >> 8, ++nextId);
                        Game.addUnit(proj9, Game.projectiles);
                        proj9.next = this;
                        Game.registerUnit(proj9);
                    }
                }
                if (animDone) {
                    setParam(25);
                    setAnimation(levelTable[(Game.units[this.stats[13]].stats[1])][0] + this.side);
                    break;
                }
                break;
            case 27:
                if (animDone) {
                    setParam(25);
                    setAnimation(levelTable[(Game.units[this.stats[13]].stats[1])][0] + this.side);
                    break;
                }
                break;
        }
        int[] collBox = getCollisionBox();
        if (hasArea(collBox)) {
            // On every tick the collision box has area, a kind 13 actor is spawned. It gets the
            // box's width and the height from the box top to the unit's foot, and is placed one
            // pixel below the foot.
            Actor effect = new Actor((byte) 13, new int[]{collBox[2] - collBox[0], (this.posY >> 8) - collBox[1], 0}, 22, collBox[0], (this.posY >> 8) + 1, ++nextId);
            Game.registerUnit(effect);
        }
    }

    private void drawUnit(Graphics g) {
        // Shift binds looser than + and -, so the whole world-plus-scroll-minus-pivot sum goes
        // from 8.8 fixed point to pixels before the camera offset is added, which keeps
        // Game.cameraX in whole pixels.
        int drawX = (this.posX + player.posX - this.pivotX >> 8) + Game.cameraX;
        int drawY = (this.posY + player.posY - this.pivotY >> 8) + Game.cameraY;
        if (this.stats[0] == 19 || this.stats[0] == 20) {
            drawLabel(this.stats[19], drawX, drawY - 1000 - this.stats[20]);
            return;
        }
        if (this.stats[1] == 3) {
            // Drawing a type 3 unit also records it as Game.focusUnit, so that value depends on
            // this draw having run.
            Game.focusUnit = this;
        }
        drawShadow(g);
        drawSprite(g);
    }

    private void updateMode() {
        switch (this.stats[0]) {
            case 1:
                if (this.stats[16] > 0) {
                    this.stats[16] = (this.stats[16] - 1);
                    return;
                } else if (this.stats[24] > 0) {
                    this.stats[24] = (this.stats[24] - 1);
                    return;
                } else if (this.stats[19] != -1) {
                    // The spawner first waits on stats[16], then on the interval stats[24].
                    // stats[19] caps live kind 3 units (-1 means no cap), counting only those with
                    // neither flag 0x40000 nor 0x80000.
                    int curCount = 0;
                    for (int i = 0; i < Game.unitSlots.length; i++) {
                        if (Game.unitSlots[i] != null && Game.unitSlots[i].kind == 3 && (Game.unitSlots[i].flags & 0x40000) == 0 && (Game.unitSlots[i].flags & 0x80000) == 0) {
                            curCount++;
                        }
                    }
                    if (curCount >= this.stats[19]) {
                        return;
                    }
                }
                // Position is saved because the spawn animation may move the spawner; it is
                // restored after the child is made.
                this.stats[25] = this.posX;
                this.stats[26] = this.posY;
                setParam(2);
                // stats[21] == -1 means no spawn animation, so state 2 spawns on its first tick.
                if (this.stats[21] != -1) {
                    setAnimation(this.stats[21]);
                    this.animId2 = (short) -1;
                    this.frame = (short) 0;
                    this.attackCooldown = (short) 0;
                    this.pivotX = 0;
                    this.pivotY = 0;
                }
                this.stats[24] = this.stats[17];
                return;
            case 2:
                nextFrame();
                if (this.stats[21] == -1 || isLastFrame()) {
                    int dx = this.posX >> 8;
                    int dy = this.posY >> 8;
                    int[] childData = new int[16];
                    // The child receives the spawner's stats[1..16] as its data, with the last
                    // entry forced to -1.
                    System.arraycopy(this.stats, 1, childData, 0, childData.length);
                    childData[childData.length - 1] = -1;
                    Actor child = new Actor((byte) 3, childData, this.spriteIndex, dx, dy, ++nextId);
                    // The child starts with stats[20] taken from stats[23], the same offset
                    // drawClipped subtracts from y while the spawn animation plays.
                    child.stats[20] = this.stats[23];
                    child.owner = this.owner;
                    Game.addUnit(child, Game.unitSlots);
                    child.setParam(5);
                    Game.registerUnit(child);
                    // stats[18] counts spawns left. On the last one, the effect with id stats[20]
                    // (unless -1) is set to state 1 and the spawner is dropped.
                    this.stats[18]--;
                    this.posX = this.stats[25];
                    this.posY = this.stats[26];
                    setParam(1);
                    if (this.stats[18] <= 0) {
                        if (this.stats[20] != -1) {
                            Game.effects[Game.indexOf(this.stats[20], Game.effects)].setParam(1);
                        }
                        this.kind = 0;
                        return;
                    }
                    return;
                }
                return;
        }
    }

    private void drawClipped(Graphics g) {
        switch (this.stats[0]) {
            case 2:
                if (this.stats[21] != -1) {
                    int curClipX = g.getClipX();
                    int curClipY = g.getClipY();
                    int curClipW = g.getClipWidth();
                    int curClipH = g.getClipHeight();
                    if (this.stats[22] != -1) {
                        // Clip rectangle number stats[22] (0..31, or -1 for none) is built as
                        // follows: x from cachedMinY, y from cachedMaxX, width cachedMaxY −
                        // cachedMinY, height cachedBounds − cachedMaxX, all shifted out of 8.8.
                        g.setClip((player.posX + cachedMinY[this.stats[22]]) >> 8, (player.posY + cachedMaxX[this.stats[22]]) >> 8, (cachedMaxY[this.stats[22]] - cachedMinY[this.stats[22]]) >> 8, (cachedBounds[this.stats[22]] - cachedMaxX[this.stats[22]]) >> 8);
                    }
                    int clipDrawX = (this.posX + player.posX - this.pivotX >> 8) + Game.cameraX;
                    int clipDrawY = (this.posY + player.posY - this.pivotY >> 8) + Game.cameraY - this.stats[23];
                    sprites[this.spriteIndex].draw(g, this.animId, this.frame, clipDrawX, clipDrawY, this.flags & ~0x10000);
                    if (this.stats[22] != -1) {
                        // Restores the caller's clip so that later draws are not cut.
                        g.setClip(curClipX, curClipY, curClipW, curClipH);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    private void updateMovement() {
        boolean animDone = isLastFrame();
        nextFrame();
        switch (this.stats[0]) {
            case 0:
                if (this.next.kind == 2) {
                    updateIdleRight();
                } else {
                    updateIdle();
                }
                if (animDone) {
                    if (actionTable[this.stats[1]][5] == 4) {
                        this.kind = 0;
                        return;
                    }
                    setParam(1);
                    setAnimation(actionTable[this.stats[1]][2] + this.side);
                    if (actionTable[this.stats[1]][5] == 0) {
                        int centerX = (this.posX + player.posX - this.pivotX >> 8) + Game.cameraX;
                        int centerY = (this.posY + player.posY - this.pivotY >> 8) + Game.cameraY - this.stats[3];
                        int targetX = (this.stats[5] + player.posX - this.pivotX >> 8) + Game.cameraX;
                        int targetY = (this.stats[6] + player.posY - this.pivotY >> 8) + Game.cameraY;
                        // These are differences of screen positions, so scroll and camera offsets
                        // cancel. stats[7] is the vertical drop in pixels from the drawn height,
                        // stats[8] is positive when the target lies to the left, and stats[9] =
                        // |stats[8] + 6| seeds the arc parameter t.
                        this.stats[7] = targetY - centerY;
                        this.stats[8] = centerX - targetX;
                        this.stats[9] = Math.abs(this.stats[8] + 6);
                        return;
                    } else if (actionTable[this.stats[1]][5] == 5) {
                        // Vertical shot: the whole speed goes to the y step.
                        if (this.stats[5] - this.posX == 0) {
                            this.stats[10] = 0;
                            this.stats[11] = this.stats[4] << 8;
                            return;
                        } else {
                            // Slope dy/dx as 8.8 fixed point: the posY difference stays in 8.8
                            // while the x difference is shifted to pixels.
                            int velY = Math.abs((this.stats[6] - this.posY) / (this.stats[5] - this.posX >> 8));
                            // Splits the speed stats[4] (pixels per tick) into an x step so that
                            // the x and y steps together have that length; 65536 is 1.0 squared in
                            // 8.8. Example: slope 256 (45°) and speed 4 give isqrt(131072) = 362
                            // and an x step of 262144 / 362 = 724, about 2.83 px; the y step below
                            // is also 724.
                            this.stats[10] = (int) ((this.stats[4] << 8 << 8) / Game.isqrt(65536 + velY * velY));
                            if (this.stats[5] - this.posX < 0) {
                                this.stats[10] = -this.stats[10];
                            }
                            this.stats[11] = Math.abs((this.stats[10] * velY) >> 8);
                            if (this.stats[6] - this.posY < 0) {
                                this.stats[11] = -this.stats[11];
                                return;
                            }
                            return;
                        }
                    } else {
                        return;
                    }
                }
                return;
            case 1:
                if (actionTable[this.stats[1]][5] == 0) {
                    // parabolic arc of a thrown projectile
                    this.stats[9] = (this.stats[9] - 6);
                    if (this.stats[9] < 0) {
                        this.stats[9] = 0;
                        // Clamping t at 0 also forces animDone, so the landing branch below runs
                        // on this same tick.
                        animDone = true;
                    }
                    double gravity = -0.045d;
                    int deltaY = this.stats[7];
                    int deltaX = this.stats[8];
                    int t = this.stats[9];
                    double arc = 0.0d;
                    // Throws longer than 90 pixels use half the gravity, which gives a flatter
                    // arc.
                    if (deltaX > 90) {
                        gravity /= 2.0d;
                    }
                    if (deltaX > 0) {
                        // Parabola through start and target: at t = 0 the arc is 0 and at t =
                        // deltaX it equals deltaY, with gravity setting the curvature. t falls by
                        // 6 per tick while posX moves 1536 (6 px) per tick, so the arc follows the
                        // horizontal travel.
                        arc = (gravity * t * t) + (((deltaY - (gravity * deltaX * deltaX)) / deltaX) * t);
                        Actor actor = this;
                        actor.posX = actor.posX - 1536;
                    } else {
                        arc = (gravity * t * t) - (((deltaY - (gravity * deltaX * deltaX)) / deltaX) * t);
                        this.posX = this.posX + 1536;
                    }
                    // stats[3] is the height above the landing line; drawAtOffset subtracts it
                    // from the screen y.
                    this.stats[3] = ((this.posY - this.stats[6]) >> 8) + ((int) arc);
                }
                if (actionTable[this.stats[1]][5] == 5) {
                    this.posX += this.stats[10];
                    this.posY += this.stats[11];
                    if (actionTable[this.stats[1]][7] == 1) {
                        // Projectiles flagged in column 7 vanish as soon as their shooter leaves
                        // its firing state: state 26 for kind 3, state 4 for kind 21, and states 3
                        // or 4 for kind 24.
                        if (this.next.kind == 3 && this.next.stats[0] != 26) {
                            this.kind = 0;
                            return;
                        } else if (this.next.kind == 21 && this.next.stats[0] != 4) {
                            this.kind = 0;
                            return;
                        } else if (this.next.kind == 24 && this.next.stats[0] != 3 && this.next.stats[0] != 4) {
                            this.kind = 0;
                            return;
                        }
                    }
                }
                if (this.next.kind != 2) {
                    updateIdle();
                    // Column 5 == 1 marks a projectile whose shooter must stay in state 14 or 8.
                    // When its animation ends, the shooter is sent to state 15.
                    if (actionTable[this.stats[1]][7] == 1 && actionTable[this.stats[1]][5] == 1 && this.next.stats[0] != 14 && this.next.stats[0] != 8) {
                        this.kind = 0;
                        return;
                    } else if (animDone && actionTable[this.stats[1]][5] == 1) {
                        this.next.setAnimation(14 + this.next.side);
                        this.next.setParam(15);
                        this.kind = 0;
                        return;
                    } else if (actionTable[this.stats[1]][5] == 2 || actionTable[this.stats[1]][5] == 3 || actionTable[this.stats[1]][5] == 5) {
                        // Straight and aimed projectiles are dropped once 22 px (5632) past a
                        // screen edge: the left edge for side 0, the right edge for side 1.
                        if (this.posX + player.posX + 5632 < 0 && this.side == 0) {
                            this.kind = 0;
                            return;
                        } else if (this.posX + player.posX - 5632 > 61440 && this.side == 1) {
                            this.kind = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if ((actionTable[this.stats[1]][5] != 0 && animDone) || (actionTable[this.stats[1]][5] == 0 && this.stats[9] == 0)) {
                        if (actionTable[this.stats[1]][5] == 0) {
                            this.posY = this.stats[6];
                            this.stats[3] = 0;
                        }
                        setAnimation(actionTable[this.stats[1]][3] + this.side);
                        setParam(2);
                        return;
                    } else {
                        return;
                    }
                } else {
                    updateIdleRight();
                    if (this.posX + player.posX + 5632 < 0 && this.side == 0) {
                        this.kind = 0;
                        return;
                    } else if (this.posX + player.posX - 5632 > 61440 && this.side == 1) {
                        this.kind = 0;
                        return;
                    } else {
                        return;
                    }
                }
            case 2:
                int[] frameData = getCornersRaw();
                if (hasArea(frameData) && this.next.kind == 2) {
                    applyAreaHit(frameData, false);
                    checkHitCarriers(frameData, false, this.stats[2], null, -1);
                }
                updateIdle();
                if (animDone) {
                    this.kind = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void drawAtOffset(Graphics g) {
        int drawX = (this.posX + player.posX - this.pivotX >> 8) + Game.cameraX;
        int drawY = (this.posY + player.posY - this.pivotY >> 8) + Game.cameraY - this.stats[3];
        sprites[this.spriteIndex].draw(g, this.animId, this.frame, drawX, drawY, this.flags & ~0x10000);
    }

}
