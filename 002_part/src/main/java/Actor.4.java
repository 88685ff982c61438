public final class Actor
{
    /**
     * Damage dealt when the actor slips off its owner or takes a hit from animation 5 while
     * riding.
     */
    public static short defaultDamage = 100;
    public int facing = 0;
    // positions are fixed point with 8 fractional bits
    public int posX;
    public int posY;
    public int offsetX;
    public int motionX;
    public int motionY;
    public int flags;
    public static SpriteSheet[] sprites;
    public byte spriteIndex = -1;
    public short animId;
    public short frame;
    public short animId2;
    public short attackCooldown;
    public byte delay = -1;
    public int[] auxData;
    public byte dirIndex;
    public byte kind;
    public int[] stats;
    public short objectId;
    public Actor owner = null;
    public Actor parent = null;
    public static Actor player;
    public static Actor player2;
    public static Actor companion;
    /**
     * Each spawned actor takes ++nextId, so ids handed out here start at 32768 and only grow.
     */
    public static int nextId = 32767;
    public static int cachedCount = 0;
    public static final int[][] speedTable = {
            {0, 0, 0, 0, 0},
            {5, 5, 1, 1, -5},
            {10, 10, 2, 2, -10}
    };
    public static int bonus;
    public static int mode;
    public static int modeParam;
    public static int lastMode;
    public static int exitTarget;
    public static int inputDirection;
    public static int rideParam;
    public static int specialCount;
    public static boolean finishedFlag;
    public static int spawnRate;
    public static int savedX;
    public static int savedY;
    public static int coins;
    public static int combo;
    public static int gridSize;
    public static boolean busy = false;
    public static int counterH;
    public static int chargeLevel;
    public static int counterK;
    public static Actor escortUnit;
    public static Actor helper;
    public static Actor activeUnit;
    public static Actor lowerSprite;
    public static Actor bossActor;
    public static Actor bossTarget;
    public static int chargeLevel2;
    public static int lives;
    public static boolean debugMode;
    public static int cooldown2;
    public static int counterP;
    public static int counterQ;
    public static int moveResult;
    public static boolean bossActive;
    public static int cooldown3;
    public static int attackTimer;
    public static int attackCount;
    public static final int[] dirXOffsets;
    public static final int[] dirYOffsets;
    public static boolean pendingJump;
    public static boolean invincible;
    public static int gridX;
    public static int gridY;
    public static final int[] keyMask;
    public static final int[][] actionTable;
    public static final int[][] actionTable2;
    public static final int[][] lookupTable;
    public static final int[] bodyWidth;
    public static final int[] bodyDepth;
    public static final int[] flashFrames;
    public static final int[] altitude;
    public int counterAB;
    public static int frameIndex;
    public static final int[][] attackTable;
    public static final int[] palette;

    /**
     * Per-tick update driven by the static mode. The order matters: skip on flags, handle mode 30
     * and return, tick the timers, capture the finished state, advance the frame and undo a
     * blocked step, check the owner's area, read the special-move input, run the mode switch, then
     * set the camera and spawn the landing mark. Steps later in this order see state already
     * changed by earlier ones.
     */
    public final void update3()
    {
        if ((this.flags & 0x40000) != 0)
            return;
        if ((this.flags & 0x80000) != 0)
            return;
        if ((mode != 57) && (player2.owner != null) && (player2.owner.kind == 12) && (player2.owner.stats[4] == 2))
            GameCanvas.playSound(29);

        // Mode 30 rides the owner. It only advances the frame and returns early, so timers,
        // collision, the camera and the landing mark are all skipped. this.owner must be non-null
        // here. In owner stats[2..5], -1 means keep the current animation.
        if (mode == 30) {
            nextFrame();
            if (this.owner.stats[0] == 5) {
                player2.setAction(31);
                gridSize = this.owner.stats[12];
                player2.owner = this.owner.owner;
            }
            else if (this.owner.animId == 3) {
                if (this.owner.stats[2] != -1)
                    setAnimation(this.owner.stats[2]);
            }
            else if (this.owner.animId == 2) {
                if (this.owner.stats[3] != -1)
                    setAnimation(this.owner.stats[3]);
            }
            else if (this.owner.animId == 4) {
                if (this.owner.stats[4] != -1)
                    setAnimation(this.owner.stats[4]);
            }
            else if ((this.owner.animId == 5) && (mode != 2)) {
                takeDamage(defaultDamage);
                if (this.owner.stats[5] != -1) {
                    setAnimation(this.owner.stats[5]);
                }
            }

            // A kind 15 owner carries the actor 1 px (256) below its own position each tick, and
            // hands over its stats[12] and stats[15].
            if (this.owner.kind == 15) {
                gridSize = this.owner.stats[12];
                this.posX = this.owner.posX;
                this.posY = (this.owner.posY + 256);
                rideParam = this.owner.stats[15];
            }
            return;
        }

        // Builds up frameTime only while animId is 6 or 7 and drops to 0 otherwise. After 2000
        // units in those animations, action 59 starts, unless GameCanvas.idleLocked is set.
        bonus = ((this.animId != 6) && (this.animId != 7) ? 0 : bonus + GameCanvas.frameTime);
        if ((!GameCanvas.idleLocked) && (bonus >= 2000))
            setAction(59);

        // Counts per tick, not per frameTime. spawnRate only starts counting down once coins has
        // reached 0.
        if (coins > 0) {
            coins -= 1;
        }
        else if (spawnRate > 0) {
            spawnRate -= 1;
        }

        if (counterK > 0)
            counterK -= GameCanvas.frameTime;

        // counterH counts down in frameTime units and may end below zero. Once it is no longer
        // positive, chargeLevel is cleared every tick.
        if (counterH > 0)
            counterH -= GameCanvas.frameTime;
        else
            chargeLevel = 0;

        // This is read before nextFrame, so it reports whether the last frame was already showing.
        // A mode therefore moves on one tick after its final frame has been displayed, not on the
        // tick it is reached. Moving this below nextFrame would cut every animation one frame
        // short.
        boolean finished = isLastFrame();

        int oldX = this.posX;
        int oldY = this.posY;
        nextFrame();

        // undo the step when the new position is blocked
        if ((mode != 2) && (!isPathClear(this.posX, this.posY, false))) {
            this.posX = oldX;
            this.posY = oldY;
        }

        // Leaving the owner's area drops the owner. Kind 12 with stats[4] == 2 uses coversPoint,
        // and every other owner uses its corner polygon. If gridSize is still positive, the actor
        // also takes defaultDamage and plays 138 + facing, which mode 2 then drains.
        if (this.owner != null) {
            int[] ownerCorners = this.owner.getCorners();
            if ((this.owner.kind == 12) && (this.owner.stats[4] == 2)) {
                if (!this.owner.coversPoint(this.posX >> 8, this.posY >> 8)) {
                    this.owner = null;
                    if (gridSize > 0) {
                        takeDamage(defaultDamage);
                        setAnimation(138 + this.facing);
                    }
                }
            }
            else if (!containsPoint(this.posX >> 8, this.posY >> 8, ownerCorners)) {
                this.owner = null;
                if (gridSize > 0) {
                    takeDamage(defaultDamage);
                    setAnimation(138 + this.facing);
                }
            }
        }

        // Releasing the 0x4020 keys while specialReady is set opens a 10-tick window. A matching
        // direction press inside it records moveResult 0 to 3. Action 29 only starts when that
        // move's upgrade level is above 1, but moveResult is set either way. The forward keys
        // depend on facing: 0x1010 and 0x2 for facing 0, 0x2040 and 0x8 for facing 1.
        if ((mode == 0) || (mode == 1) || (mode == 3))
        {
            if ((GameCanvas.specialReady) && ((GameCanvas.keysReleased & 0x4020) != 0)) {
                GameCanvas.specialReady = false;
                counterP = 1;
                counterQ = 10;
            }
            if (counterP == 1) {
                if ((GameCanvas.keysPressed & 0x404) != 0) {
                    counterP = 0;
                    moveResult = 1;
                    if (GameCanvas.upgradeLevels[13] > 1)
                        setAction(29);
                }
                else if ((GameCanvas.keysPressed & 0x900) != 0) {
                    counterP = 0;
                    moveResult = 2;
                    if (GameCanvas.upgradeLevels[8] > 1)
                        setAction(29);
                }
                else if ((((GameCanvas.keysPressed & 0x1010) != 0) && (this.facing == 0)) ||
                        (((GameCanvas.keysPressed & 0x2040) != 0) && (this.facing == 1))) {
                    counterP = 0;
                    moveResult = 0;
                    if (GameCanvas.upgradeLevels[11] > 1)
                        setAction(29);
                }
                else if ((((GameCanvas.keysPressed & 0x2) != 0) && (this.facing == 0)) ||
                        (((GameCanvas.keysPressed & 0x8) != 0) && (this.facing == 1))) {
                    counterP = 0;
                    moveResult = 3;
                    if (GameCanvas.upgradeLevels[14] > 1)
                        setAction(29);
                }
                else
                {
                    counterQ -= 1;
                    if (counterQ <= 0) {
                        counterP = 0;
                        counterQ = 10;
                    }
                }
            }
        }

        switch (mode)
        {
            case 2:
                // While the fall animation plays, gridSize drains by 10 per tick and is clamped at
                // 0. The event fires on the tick it empties, and again when the animation
                // finishes.
                if (this.animId == 138 + this.facing) {
                    gridSize -= 10;
                    if (gridSize <= 0) {
                        gridSize = 0;
                        GameCanvas.triggerEvent(71 + GameCanvas.random(4));
                    }
                    break;
                }
                if (finished)
                    GameCanvas.triggerEvent(71 + GameCanvas.random(4));
                break;

            case 3:
                if (this.animId2 != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                    afterAttack();
                }
                if ((GameCanvas.keysPressed & 0x4020) != 0)
                    pendingJump = true;
                if (finished) {
                    // A press during the action is latched. It only chains another action 3 if
                    // chargeLevel is still nonzero when the animation ends.
                    if (pendingJump && (chargeLevel != 0)) {
                        pendingJump = false;
                        setAction(3);
                        break;
                    }
                    setAction(0);
                }
                break;

            case 4:
                counterH = 0;
                chargeLevel = 0;
                if (finished)
                    setAction(0);
                break;

            case 6:
            case 16:
                if (this.animId2 != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                    afterAttack();
                }
                // Falls through to case 5 after clearing held keys. While the frame is below 6,
                // pressing again chains action 16, and this can repeat from 16 itself.
                GameCanvas.keysHeld = 0;
            case 5:
                if (((GameCanvas.keysPressed & 0x4020) != 0) && (this.frame < 6) && (GameCanvas.upgradeLevels[7] > 1))
                    setAction(16);
                nudge();
                if (finished) {
                    setAction(0);
                    GameCanvas.keysHeld = 0;
                }
                break;

            case 7:
                escortUnit.posY = this.posY - 256;
                // The grabbed unit is held 1 px above and 15 px (3840) in front, on the side the
                // actor faces.
                escortUnit.posX = this.posX + (this.facing == 1 ? 3840 : -3840);
                if (finished) {
                    setAction(8);
                    lives = 0;
                }
                break;

            case 8:
                escortUnit.posY = this.posY - 256;
                escortUnit.posX = this.posX + (this.facing == 1 ? 3840 : -3840);
                if ((GameCanvas.keysPressed & 0x4020) != 0) {
                    setAction(9);
                    escortUnit.setParam(17);
                    escortUnit.setAnimation(30 + escortUnit.facing);
                }
                break;

            case 9:
                escortUnit.posY = this.posY - 256;
                escortUnit.posX = this.posX + (this.facing == 1 ? 3840 : -3840);
                if (this.animId2 != this.frame)
                    attackTargets(true);
                if (finished) {
                    // lives was reset to 0 on entering mode 8, so a grab allows at most two
                    // throws. It is released after the second throw, or sooner once
                    // escortUnit.stats[5] is no longer positive.
                    lives++;
                    if ((lives != 2) && (escortUnit.stats[5] > 0)) {
                        setAction(8);
                        break;
                    }
                    setAction(10);
                    GameCanvas.scorePopups += 1;
                    GameCanvas.addToLayer(new Actor((byte) 29, new int[]{GameCanvas.bonusScores[GameCanvas.difficulty], 384}, -1, escortUnit.posX >> 8, escortUnit.posY >> 8, ++nextId), (byte) 7);
                    escortUnit.setParam(19);
                    escortUnit.setAnimation(42 + escortUnit.facing);
                    // The released unit is moved 1000 px (256000) down and marked 0x100000.
                    escortUnit.posY += 256000;
                    escortUnit.flags |= 0x100000;
                    GameCanvas.refreshHud();
                    companion.setAnimation(2);
                }
                break;

            case 15:
                updateLinked();
            case 10:
                if (finished)
                    setAction(0);
                break;

            case 11:
            case 59:
                if (this.animId2 != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                }
                if (finished) {
                    setAction(0);
                    GameCanvas.keysHeld = 0;
                }
                break;

            case 12:
            case 58:
                if (this.animId2 != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                }
                if (finished)
                    setAction(0);
                break;

            case 13:
            {
                if (finished) {
                    setAction(14);
                    helper.setParam(2);
                }

                int[] hitBox = getHitBox();
                // helper.stats[8] and [9] get the pixel offset from the helper to the leading edge
                // and top of its hit box. When the helper has no hit box, its own position stands
                // in for the box.
                if ((hasArea(hitBox)) && (helper.stats[6] == 0)) {
                    int[] reference = helper.getHitBox();
                    if (!hasArea(reference)) {
                        reference[0] = helper.posX;
                        reference[1] = helper.posY;
                        reference[2] = helper.posX;
                        reference[3] = helper.posY;
                    }
                    helper.stats[8] = ((this.facing == 1 ? reference[0] : reference[2]) - (helper.posX >> 8));
                    helper.stats[9] = (reference[1] - (helper.posY >> 8));

                    int attachedIndex;
                    if ((attachedIndex = helper.stats[14]) != -1)
                        GameCanvas.attachedActors[attachedIndex].takeDamage2(GameCanvas.attachedActors[attachedIndex].stats[8]);
                }
                updateLinked();
                break;
            }

            case 14:
            case 19:
                handleWalking(14, 19);
                if ((GameCanvas.keysPressed & 0x4020) != 0) {
                    if (helper.stats[3] != 1) {
                        // When helper.stats[3] is 1, action 18 runs regardless of enemies.
                        // Otherwise it needs a visible kind 3 enemy within range 44, or action 15
                        // runs instead.
                        int enemyInRange = 0;
                        for (int index = 0; index < GameCanvas.enemies.length; index++) {
                            Actor enemy = GameCanvas.enemies[index];
                            if ((enemy != null) && (enemy.kind == 3) && ((enemy.flags & 0x40000) == 0) && (GameCanvas.inRange(this, enemy, 44))) {
                                enemyInRange = 1;
                                break;
                            }
                        }
                        if (enemyInRange != 0) {
                            setAction(18);
                            debugMode = false;
                        }
                        else {
                            setAction(15);
                        }
                    }
                    else
                    {
                        setAction(18);
                        debugMode = false;
                    }
                }
                updateLinked();
                break;

            case 17:
                counterH = 0;
                chargeLevel = 0;
                if (finished) {
                    setAction((helper.kind != 0) && (helper.stats[0] != 6) ? 14 : 0);
                }
                updateLinked();
                break;

            case 18:
                if (finished) {
                    // debugMode records whether moveAndCollide reported a hit during this action,
                    // so helper.stats[4] drops by at most one per action.
                    if (debugMode)
                        helper.stats[4] -= 1;
                    if (helper.stats[0] == 6) {
                        setAction(0);
                    }
                    else {
                        setAction(14);
                        updateLinked();
                    }
                }
                else
                {
                    updateLinked();
                    if (helper.moveAndCollide(false)) {
                        GameCanvas.playSound(12);
                        debugMode = true;
                    }
                }
                break;

            case 20:
                if (((this.animId == 59) || (this.animId == 60)) && (GameCanvas.levelTypes[GameCanvas.currentLevel] == 2) &&
                        (this.frame % 2 == 0)) {
                    int dx = GameCanvas.random(100) + 50;
                    int dy = GameCanvas.random(50);
                    // The parity of each random value serves as a sign flip. For example,
                    // random(100) = 10 gives dx = -60.
                    if (dx % 2 == 0)
                        dx = -dx;
                    if (dy % 2 == 0)
                        dy = -dy;
                    Actor spark = new Actor((byte) 18, new int[]{29, 23 * 3, 23 * 3, 300, 100, -1, 2000, 0, 0, 0, 0}, 29, (this.posX >> 8) + dx, (this.posY >> 8) + dy, ++nextId);

                    GameCanvas.registerActor(spark);
                    spark.setParam(1);
                    spark.setAnimation(spark.stats[1]);
                }
                if (((this.animId == 61) || (this.animId == 62)) && (GameCanvas.levelTypes[GameCanvas.currentLevel] == 2)) {
                    // The timer is only started when none is running, and finishedFlag records
                    // that this action started it. The end of the action then only stops a timer
                    // it started itself.
                    if (GameCanvas.timerState == 0) {
                        GameCanvas.startTimer();
                        GameCanvas.timerMillis = 5000;
                        finishedFlag = true;
                    }
                    if (GameCanvas.timerMillis / 1000 > GameCanvas.timerLimit)
                    {
                        for (int index = 0; index < GameCanvas.enemies.length; index++) {
                            Actor enemy = GameCanvas.enemies[index];
                            if ((enemy != null) && (enemy.kind == 3) && ((enemy.flags & 0x40000) == 0) &&
                                    (enemy.counterAB != 0)) {
                                if (enemy.stats[13] != -1) {
                                    GameCanvas.carriedActors[enemy.stats[13]].flags &= ~0x40000;
                                    enemy.stats[13] = -1;
                                }
                                Actor burst = new Actor((byte) 18, new int[]{4, 14 * 3, 14 * 3, 10, 0, -1, 0, 0, 0, 1, 0}, 4, enemy.posX >> 8, enemy.posY >> 8, ++nextId);

                                GameCanvas.registerActor(burst);
                                burst.setParam(1);
                                burst.setAnimation(burst.stats[1]);
                                GameCanvas.killCount += 1;
                                Actor scorePopup = new Actor((byte) 29, new int[]{GameCanvas.killScores[GameCanvas.difficulty], 385}, -1, enemy.posX >> 8, (enemy.posY >> 8) - enemy.stats[20], ++nextId);

                                GameCanvas.addToLayer(scorePopup, (byte) 7);
                                // Kind 0 keeps the enemy out of every later kind 3 scan. A carried
                                // actor is unhidden first, so it is not left with 0x40000 set.
                                enemy.kind = 0;
                            }
                        }
                    }
                }
                if (this.animId2 != this.frame) {
                    pushNeighbors();
                    checkHitOthers(getHitBox(), false);
                    attackTargets(false);
                }
                if (finished) {
                    GameCanvas.refreshHud();
                    specialCount = 0;
                    setAction(0);
                    if (finishedFlag) {
                        GameCanvas.stopTimer(false);
                        finishedFlag = false;
                    }
                }
                break;

            case 21:
                if (hasArea(getHitBox())) {
                    // The 0x40000 flag makes update3 return at once for that unit, and every enemy
                    // scan in this method skips it.
                    activeUnit.flags |= 0x40000;
                    GameCanvas.playSound(17);
                }
                if (finished) {
                    if (activeUnit.stats[3] == 0) {
                        setAction(28);
                    }
                    else {
                        setAction(22);
                    }
                }
                break;

            case 24:
                if (lastMode != 25) {
                    setAction(25);
                }
                else if (((GameCanvas.keysPressed & 0x4020) == 0) && (((GameCanvas.keysRepeat & 0x4020) == 0) || (flashFrames[activeUnit.stats[1]] != 1)))
                {
                    if (finished) {
                        setAction(22);
                    }
                }
                else
                {
                    if ((actionTable2[activeUnit.stats[1]][9] != -1) && (hasNearbyEnemy())) {
                        setAction(26);
                    }
                    else {
                        setAction(25);
                    }
                }
                break;

            case 25:
                if (altitude[activeUnit.stats[1]] != -1)
                    GameCanvas.playSound(altitude[activeUnit.stats[1]]);
                // A bodyWidth of -1 means the item hits directly. Any other value is the
                // projectile type, looked up in actionTable for its animation.
                if (bodyWidth[activeUnit.stats[1]] == -1) {
                    if (this.animId2 != this.frame) {
                        pushNeighbors();
                        attackTargets(true);
                    }
                }
                else
                {
                    int[] hitBox = getHitBox();
                    if ((this.animId2 != this.frame) && (hasArea(hitBox))) {
                        int[] projectileStats = {bodyWidth[activeUnit.stats[1]], activeUnit.stats[4], this.facing, (this.posY >> 8) - hitBox[1], 0, -1, -1};
                        int projectileAnim = actionTable[bodyWidth[activeUnit.stats[1]]][0];
                        // The projectile starts at the leading edge of the hit box, at the actor's
                        // y. Its stats[3] keeps the distance from the feet up to the hit box top.
                        Actor projectile = new Actor((byte) 9, projectileStats, projectileAnim, this.facing == 1 ? hitBox[0] : hitBox[2], this.posY >> 8, ++nextId);

                        GameCanvas.addToLayer(projectile, GameCanvas.projectileLayer);
                        projectile.parent = this;
                        GameCanvas.registerActor(projectile);

                        // activeUnit.stats[3] is the remaining count, and -1 never runs out.
                        // Reaching 0 ends the action at once so that mode 28 drops the item.
                        if (activeUnit.stats[3] != -1) {
                            activeUnit.stats[3] -= 1;
                        }
                        if (activeUnit.stats[3] == 0)
                            finished = true;
                    }
                }
                if (finished) {
                    if (activeUnit.stats[3] == 0) {
                        setAction(28);
                    }
                    else if (actionTable2[activeUnit.stats[1]][7] != -1) {
                        setAction(24);
                    }
                    else {
                        setAction(22);
                    }
                }
                break;

            case 26:
                if (this.animId2 != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                }
                if (finished) {
                    setAction(22);
                }
                break;

            case 27:
                if (finished)
                    setAction(22);
                break;

            case 28:
                // drop the carried item where the actor stands
                if ((activeUnit != null) && (!hasArea(getHitBox()))) {
                    activeUnit.flags &= ~0x40000;
                    activeUnit.setParam(2);
                    activeUnit.facing = this.facing;
                    activeUnit.setAnimation(lookupTable[activeUnit.stats[1]][2] + activeUnit.facing);
                    activeUnit.posX = this.posX;
                    activeUnit.posY = this.posY;
                }
                if (finished) {
                    activeUnit = lowerSprite;
                    setAction(0);
                }
                break;

            case 29:
                if (this.animId2 != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                }
                if (finished) {
                    setAction(0);
                    GameCanvas.keysHeld = 0;
                }
                break;

            case 31:
                if (finished)
                    setAction(0);
                break;

            case 32:
                setAction(33);
                break;

            case 33:
            {
                GameCanvas.hudActor.nextFrame();

                if ((isLastFrame()) && (GameCanvas.hudActor.animId == 38))
                    GameCanvas.hudActor.setAnimation(37);

                if (cooldown2 > 0) {
                    cooldown2 -= GameCanvas.frameTime;
                }
                if (cooldown2 < 0)
                    cooldown2 = 0;

                // timeMillis / 1000 equals 15 or 30 for a whole second. The 3000 cooldown keeps
                // the hint from being shown on every tick of it.
                if ((cooldown2 <= 0) && ((GameCanvas.timeMillis / 1000L == 15L) || (GameCanvas.timeMillis / 1000L == 30L))) {
                    cooldown2 = 3000;
                    if (!GameCanvas.isHintShowing())
                        GameCanvas.showHint(GameCanvas.hintActor.stats[5], false);
                }
                moveCursor();

                int[] hitBox = player2.getHitBox();

                if ((this.frame != this.animId2) && (hasArea(hitBox))) {
                    GameCanvas.hudActor.setAnimation(38);
                    // A 1x1 pixel box at the cursor, shifted by the player position. This is the
                    // inverse of the screen mapping used to clamp the target in mode 42. Every
                    // target, enemy and carrier below is tested against this single point.
                    int[] cursorBox = new int[]{GameCanvas.cursorX - (player.posX >> 8), GameCanvas.cursorY - (player.posY >> 8), GameCanvas.cursorX - (player.posX >> 8) + 1, GameCanvas.cursorY - (player.posY >> 8) + 1};

                    for (int index = 0; index < GameCanvas.targets.length; index++) {
                        Actor target = GameCanvas.targets[index];
                        if ((target != null) && (target.kind == 16) && ((target.stats[0] == 2) || (target.stats[0] == 3) || (target.stats[0] == 4)) && (rectsOverlap(cursorBox, target.getCollisionBox())))
                        {
                            Actor scorePopup;
                            // A target with stats[8] of 0 scores and shows popup 384. Any other
                            // value costs a point, with targetCount floored at 0, and shows popup
                            // 383.
                            if (target.stats[8] == 0) {
                                GameCanvas.targetCount += 1;
                                GameCanvas.refreshHud();
                                GameCanvas.scorePopups += 1;
                                scorePopup = new Actor((byte) 29, new int[]{GameCanvas.bonusScores[GameCanvas.difficulty], 384}, -1, target.posX >> 8, target.posY >> 8, ++nextId);
                            }
                            else {
                                GameCanvas.targetCount -= 1;
                                if (GameCanvas.targetCount < 0)
                                    GameCanvas.targetCount = 0;
                                GameCanvas.scorePopups += 1;
                                scorePopup = new Actor((byte) 29, new int[]{-GameCanvas.bonusScores[GameCanvas.difficulty], 383}, -1, target.posX >> 8, target.posY >> 8, ++nextId);
                            }
                            GameCanvas.addToLayer(scorePopup, (byte) 7);

                            target.setParam(5);
                            target.setAnimation(target.stats[4]);
                        }
                    }

                    for (int index = 0; index < GameCanvas.enemies.length; index++) {
                        Actor enemy = GameCanvas.enemies[index];
                        if ((enemy != null) && (enemy.kind == 3) && (enemy.stats[0] != 2) && ((enemy.flags & 0x40000) == 0) && (rectsOverlap(cursorBox, enemy.getCollisionBox()))) {
                            GameCanvas.onSpecialHit();
                            for (int actorIndex = 0; actorIndex < GameCanvas.actorCount; actorIndex++) {
                                if (GameCanvas.actors[actorIndex].objectId == 356) {
                                    GameCanvas.actors[actorIndex].setAnimation(48);
                                }
                            }
                            // An Integer.MAX_VALUE amount is used for these cursor hits.
                            enemy.attack(Integer.MAX_VALUE, 18, 0);
                        }
                    }

                    checkHitOthers(cursorBox, false);
                    checkHitCarriers(cursorBox, false, 100, null, -1);
                }
                break;
            }

            case 34:
                if (finished)
                    setAction(33);
                break;

            case 35:
                if (finished)
                    setAction(36);
                break;

            case 36:
                if (finished)
                    setAction(0);
                break;

            case 38:
                if (finished)
                    setAction(36);
                break;

            case 39:
                if ((GameCanvas.keysHeld & 0x404) != 0) {
                    setAnimation(144);
                }
                if ((GameCanvas.keysHeld & 0x900) != 0) {
                    setAnimation(145);
                }
                if (isLastFrame())
                    setAnimation(143);
                if (!bossActive)
                {
                    break;
                }
                GameCanvas.hudActor.nextFrame();

                GameCanvas.minigameTicks += 1;
                // The first ten ticks of a minigame only animate, so input held from before is
                // ignored. minigameTicks is not reset here.
                if (GameCanvas.minigameTicks < 10) {
                    break;
                }
                if ((GameCanvas.keysHeld & 0x1010) != 0) {
                    attackTimer = -256;
                    // 4608/4 = 1152 per tick, which always hits the ±409 clamp at once. The /16
                    // decay is integer division toward zero, so cooldown3 stops shrinking once it
                    // is within ±15.
                    cooldown3 -= 4608 / 4;
                }
                if ((GameCanvas.keysHeld & 0x2040) != 0) {
                    attackTimer = 256;
                    cooldown3 += 4608 / 4;
                }
                if (Math.abs(cooldown3) > 409) {
                    cooldown3 = (cooldown3 < 0 ? -409 : 409);
                }
                cooldown3 -= cooldown3 / 16;
                // attackTimer is kept within ±512 and is never left at zero. A zero left by mode
                // 41 becomes 256, so attackCount always drifts. Drifting past ±16384 (64 px) costs
                // 10 damage every tick until it is pulled back.
                if (attackTimer > 256 * 2) {
                    attackTimer = 256 * 2;
                }
                else if (attackTimer < -256 * 2)
                    attackTimer = -256 * 2;
                else if (attackTimer == 0)
                    attackTimer = 256;
                attackCount += attackTimer;

                if ((attackCount > 64 * 256) || (attackCount < -64 * 256))
                    takeDamage(10);
                break;

            case 40:
                if (isLastFrame())
                    setAction(41);
                break;

            case 41:
                if (isLastFrame()) {
                    cooldown3 = (GameCanvas.random(2) == 1 ? 153 : -153);
                    attackTimer = 0;
                    attackCount = 0;
                    setAction(39);
                }
                break;

            case 42:
            {
                GameCanvas.playSound(palette[bossActor.stats[1]]);
                for (int direction = 0; direction < 4; direction++) {
                    if ((GameCanvas.keysHeld & keyMask[direction]) != 0) {
                        inputDirection = direction;
                        // Each held direction moves the target 8 px (2048) per tick, and two held
                        // directions combine diagonally. inputDirection keeps the last one seen.
                        bossTarget.posX += dirXOffsets[direction] * 2048;
                        bossTarget.posY += dirYOffsets[direction] * 2048;

                        // keep the target inside the screen
                        if (bossTarget.posX + player.posX >> 8 < 10)
                            bossTarget.posX = (-player.posX + 2560);
                        if (bossTarget.posX + player.posX >> 8 > 230)
                            bossTarget.posX = (-player.posX + 58880);
                        if (bossTarget.posY + player.posY >> 8 > 310)
                            bossTarget.posY = (-player.posY + 79360);
                        if (bossTarget.posY + player.posY >> 8 < 10)
                            bossTarget.posY = (-player.posY + 2560);
                    }
                }

                int slope = Integer.MAX_VALUE;
                if (this.posX != bossTarget.posX)
                    slope = (Math.abs(this.posY - bossTarget.posY) << 8) / Math.abs(this.posX - bossTarget.posX);
                if ((attackTable[bossActor.stats[1]][2] != -1) && (slope >= 93)) {
                    if (bossTarget.posY > this.posY)
                        setAnimation(attackTable[bossActor.stats[1]][3] + this.facing);
                    else
                        setAnimation(attackTable[bossActor.stats[1]][2] + this.facing);
                }
                else
                    setAnimation(attackTable[bossActor.stats[1]][1] + this.facing);

                int[] hitBox = player2.getHitBox();

                if ((this.frame != this.animId2) && (hasArea(hitBox)))
                {
                    if (bossActor.stats[1] == 0) {
                        int[] targetBox = new int[]{bossTarget.posX >> 8, bossTarget.posY >> 8, (bossTarget.posX >> 8) + 1, (bossTarget.posY >> 8) + 1};

                        for (int index = 0; index < GameCanvas.enemies.length; index++) {
                            Actor enemy = GameCanvas.enemies[index];
                            if ((enemy != null) && (enemy.kind == 3) && (enemy.stats[0] != 2) && ((enemy.flags & 0x40000) == 0) && (rectsOverlap(targetBox, enemy.getCollisionBox())))
                            {
                                enemy.attack(Integer.MAX_VALUE, 18, 0);
                            }
                        }

                        checkHitOthers(targetBox, false);
                        checkHitCarriers(targetBox, false, 100, null, -1);
                        Actor primary;
                        if (((primary = GameCanvas.primaryBoss) != null) && (primary.kind == 21) && (rectsOverlap(targetBox, primary.getCollisionBox())))
                        {
                            primary.applyHit(20, bossTarget.posX >> 8, bossTarget.posY >> 8);
                        }

                        Actor secondary;
                        if (((secondary = GameCanvas.secondaryBoss) != null) && (secondary.kind == 24) && (rectsOverlap(targetBox, secondary.getCollisionBox())))
                        {
                            secondary.spawnHitEffect(20, bossTarget.posX >> 8, bossTarget.posY >> 8);
                        }
                    }
                    else if (bossActor.stats[1] == 1) {
                        Actor blast = new Actor((byte) 18, new int[]{21, 11 * 3, 11 * 3, 300, 0, -1, 200, 0, 0, 0, 1}, 21, bossTarget.posX >> 8, bossTarget.posY >> 8, ++nextId);

                        GameCanvas.registerActor(blast);
                        blast.setParam(1);
                        blast.setAnimation(blast.stats[1]);
                    }
                }
                // Leaving restores the saved position and unhides bossActor before nulling it. The
                // focus is kept on this actor only when bossActor.stats[3] is not -1.
                if ((GameCanvas.keysPressed & 0x4020) != 0) {
                    this.posX = savedX;
                    this.posY = savedY;
                    bossActor.flags &= ~0x40000;
                    if (bossActor.stats[3] != -1) {
                        GameCanvas.focusActor = this;
                        GameCanvas.focusOn(this);
                    }
                    bossActor = null;
                    setAction(0);
                    GameCanvas.setGameState(4);
                    bossTarget.flags |= 0x40000;
                }
                break;
            }

            case 43:
                if (finished)
                    setAction(42);
                break;

            case 44:
                GameCanvas.hudActor.nextFrame();

                GameCanvas.minigameTicks += 1;
                if (GameCanvas.minigameTicks < 10) {
                    break;
                }
                if ((GameCanvas.keysPressed & 0x4020) != 0)
                    attackTimer = -256;
                // Without presses attackTimer climbs 32 per tick. From -256 it reaches 0 after 8
                // ticks, gets forced to 256, and then caps at 512. attackCount falls while the
                // timer is positive: below -16384 it deals damage, above +16384 it wins with
                // action 46.
                attackTimer += 8 * 4;
                if (attackTimer > 256 * 2) {
                    attackTimer = (256 * 2);
                }
                else if (attackTimer < -256 * 2)
                    attackTimer = (-256 * 2);
                else if (attackTimer == 0)
                    attackTimer = 256;
                attackCount -= attackTimer;
                if (attackCount < -64 * 256)
                    takeDamage(10);
                if (attackCount > 64 * 256)
                    setAction(46);
                break;

            case 45:
                if (finished)
                    setAction(47);
                break;

            case 46:
            case 47:
                if (finished)
                    setAction(0);
                break;

            case 49:
                if ((GameCanvas.keysPressed & 0x4020) != 0) {
                    setAction(50);
                    GameCanvas.playSound(13);
                }
                break;

            case 50:
                if (hasArea(getHitBox())) {
                    int[] box = getCollisionBox();
                    int index = 0;
                    // Only the first overlapping pickup is taken per tick.
                    while (index < GameCanvas.pickups.length) {
                        Actor pickup = GameCanvas.pickups[index];
                        if ((pickup != null) && (pickup.kind == 23) && (pickup.stats[0] == 3) && (rectsOverlap(box, pickup.getCollisionBox())))
                        {
                            pickup.setParam(4);
                            pickup.setAnimation(4 + pickup.facing);
                            GameCanvas.playSound(15);
                            GameCanvas.targetCount += 1;
                            GameCanvas.refreshHud();
                            break;
                        }
                        index++;
                    }
                }

                if (finished)
                    setAction(49);
                break;

            case 51:
            {
                GameCanvas.hudActor.nextFrame();

                if ((isLastFrame()) && (GameCanvas.hudActor.animId == 38))
                    GameCanvas.hudActor.setAnimation(37);
                moveCursor();

                int[] hitBox = player2.getHitBox();

                if ((this.frame != this.animId2) && (hasArea(hitBox))) {
                    GameCanvas.hudActor.setAnimation(38);
                    int[] cursorBox = new int[]{GameCanvas.cursorX - (player.posX >> 8), GameCanvas.cursorY - (player.posY >> 8), GameCanvas.cursorX - (player.posX >> 8) + 1, GameCanvas.cursorY - (player.posY >> 8) + 1};

                    for (int index = 0; index < GameCanvas.markers.length; index++) {
                        Actor marker = GameCanvas.markers[index];
                        if ((marker != null) && (marker.kind == 26) && (marker.stats[0] == 1) && (rectsOverlap(cursorBox, marker.getCollisionBox())))
                        {
                            Actor scorePopup;
                            if (marker.stats[1] == 15) {
                                GameCanvas.targetCount += 1;
                                GameCanvas.refreshHud();
                                GameCanvas.scorePopups += 1;
                                scorePopup = new Actor((byte) 29, new int[]{GameCanvas.bonusScores[GameCanvas.difficulty], 384}, -1, marker.posX >> 8, marker.posY >> 8, ++nextId);
                            }
                            else {
                                GameCanvas.targetCount -= 1;
                                if (GameCanvas.targetCount < 0)
                                    GameCanvas.targetCount = 0;
                                GameCanvas.scorePopups += 1;
                                scorePopup = new Actor((byte) 29, new int[]{-GameCanvas.bonusScores[GameCanvas.difficulty], 383}, -1, marker.posX >> 8, marker.posY >> 8, ++nextId);
                            }
                            GameCanvas.addToLayer(scorePopup, (byte) 7);

                            marker.setParam(4);
                            marker.setAnimation(marker.stats[2]);
                        }
                    }

                    checkHitOthers(cursorBox, false);
                    checkHitCarriers(cursorBox, false, 100, null, -1);
                }
                break;
            }

            case 52:
                if (finished)
                    setAction(0);
                break;

            case 53:
                // The rising and falling bands are 4 frames each and pair up. The player ends back
                // at its start height as long as each frame lasts the same number of ticks. Each
                // tick in a band moves 2 px (512).
                if (((this.frame >= 5) && (this.frame <= 8)) || ((this.frame >= 13) && (this.frame <= 16)) ||
                        ((this.frame >= 21) && (this.frame <= 24)))
                    player.posY -= 128 * 4;
                if (((this.frame >= 9) && (this.frame <= 12)) || ((this.frame >= 17) && (this.frame <= 20)) ||
                        ((this.frame >= 25) && (this.frame <= 28)))
                    player.posY += 128 * 4;
                if (finished)
                    setAction(0);
                break;

            case 54:
                if ((GameCanvas.primaryBoss != null) && (this.animId2 != this.frame) &&
                        (rectsOverlap(getHitBox(), GameCanvas.primaryBoss.getCollisionBox()))) {
                    GameCanvas.primaryBoss.applyHit(250, GameCanvas.primaryBoss.posX >> 8, (GameCanvas.primaryBoss.posY >> 8) - GameCanvas.primaryBoss.stats[3] - 20);
                    setCurrentItem(312, 30);
                    chargeLevel2 = 0;
                }

                if (finished)
                    setAction(0);
                break;

            case 55:
                GameCanvas.hudActor.nextFrame();
                if (hasArea(getHitBox())) {
                    GameCanvas.playSound(3);
                    attackCount += 400;
                    GameCanvas.pullActor.setParam(1);
                    GameCanvas.pullActor.setAnimation(GameCanvas.pullActor.stats[2]);
                    // 64*256 = 16384 and each hit adds 400, so the 41st connecting hit ends the
                    // pull (40*400 = 16000, 41*400 = 16400). attackCount is not reset here.
                    if (attackCount > 64 * 256) {
                        setAction(0);
                        GameCanvas.pullActor.kind = 0;
                        GameCanvas.refreshHud();
                    }
                }
                if (finished)
                    setAction(56);
                break;

            case 56:
                GameCanvas.hudActor.nextFrame();

                if ((GameCanvas.keysPressed & 0x4020) != 0)
                    setAction(55);
                break;

            case 57:
                if (finished) {
                    // The first finish clears helper and activeUnit and switches to the plain
                    // standing animation. The exit transition only starts when that animation
                    // finishes in turn.
                    if (this.animId == 0 + this.facing) {
                        GameCanvas.startTransition(exitTarget, 0, 0, 0);
                        break;
                    }
                    helper = null;
                    activeUnit = null;
                    setAnimation(0 + this.facing);
                }
                break;

            default:
            {
                if ((mode != 22) && (mode != 23))
                    handleWalking(0, 1);
                else
                    handleWalking(22, 23);

                // grab an enemy standing right in front
                if ((mode == 1) && ((inputDirection == 2) || (inputDirection == 3))) {
                    // A grab needs an enemy within 20 px vertically, on the side the actor faces,
                    // and overlapping its box. The enemy must also not be in one of the excluded
                    // states. Only the first match is taken.
                    int[] box = getCollisionBox();
                    for (int index = 0; index < GameCanvas.enemies.length; index++) {
                        Actor enemy = GameCanvas.enemies[index];
                        if ((enemy != null) && (enemy != this) && (enemy.kind == 3) && (enemy.stats[1] != 3) && (enemy.stats[1] != 4) && ((enemy.flags & 0x40000) == 0) && (enemy.stats[0] != 9) && (enemy.stats[0] != 3) && (enemy.stats[0] != 21)
                                && (enemy.stats[0] != 4) && (Math.abs(this.posY - enemy.posY) < 20 * 256) && (((this.facing == 0) && (enemy.posX < this.posX)) || ((this.facing == 1) && (enemy.posX > this.posX))) && (rectsOverlap(box, enemy.getCollisionBox())))
                        {
                            setAction(7);
                            escortUnit = enemy;
                            escortUnit.setDirection(this.facing == 0 ? 3 : 2);
                            escortUnit.posY = (this.posY - 256);
                            escortUnit.posX = (this.posX + (this.facing == 1 ? 15 * 256 : -15 * 256));
                            escortUnit.setParam(13);
                            escortUnit.setAnimation(26 + escortUnit.facing);
                            break;
                        }
                    }
                }
                break;
            }
        }

        // The camera is reset every tick and then set again by the mode. The owner and secondary
        // boss checks below run later, so they override the mode, and the secondary boss check
        // wins over all.
        GameCanvas.cameraLocked = false;
        GameCanvas.cameraOffsetX = 0;
        GameCanvas.cameraOffsetY = 0;
        switch (mode)
        {
            case 1:
            case 6:
            case 11:
            case 19:
            case 20:
            case 23:
            case 29:
            case 31:
            case 39:
            case 55:
            case 56:
            case 59:
                GameCanvas.cameraLocked = true;
                GameCanvas.cameraOffsetX = (GameCanvas.levelTypes[GameCanvas.currentLevel] == 2 ? 76 : 0);
                GameCanvas.cameraOffsetY = 0;
                // walk towards the pointer target by simulating key presses
                if ((GameCanvas.pointerY != 0) && (GameCanvas.targetIndices[GameCanvas.selectedTarget] != -1) && (mode != 39) && (mode != 33)
                        && (mode != 51) && (player2.owner == null))
                {
                    // Pointer walking presses keys on the canvas as if they came from the device.
                    // Key code 53 is the MIDP code for the 5 key. The four pressed key codes are
                    // cleared first, so the synthetic press is not merged with real input.
                    int dx = this.posX - GameCanvas.pointerX;
                    int dy = this.posY - GameCanvas.pointerY;
                    if (((helper != null) && ((helper == null) || (helper.kind != 0))) ||
                            (activeUnit != null))
                    {
                        // gridY << 8 turns the alignment tolerance from pixels into the
                        // fixed-point units of dy.
                        if (Math.abs(dy) < gridY << 8)
                        {
                            GameCanvas.keysLatched = 0;
                            GameCanvas.keysHeld = 0;
                            GameCanvas.keysPressed = 0;
                            GameCanvas.keysRepeat = 0;
                            GameCanvas.pointerY = 0;
                            GloftCHUK.canvas.keyPressed(53);
                        }
                        break;
                    }
                    // invincible acts as a one-shot latch here: each alignment sends at most one
                    // turning press until it is set again.
                    if ((Math.abs(dy) < gridY << 8) && (invincible)) {
                        invincible = false;
                        GameCanvas.keysHeld = 0;
                        GloftCHUK.canvas.keyPressed(dx > 0 ? -3 : -4);
                    }

                    if ((Math.abs(dx) < gridX << 8) && (invincible)) {
                        invincible = false;
                        GameCanvas.keysHeld = 0;
                        GloftCHUK.canvas.keyPressed(dy > 0 ? -1 : -2);
                    }
                    Actor target = GameCanvas.allActors[GameCanvas.targetIndices[GameCanvas.selectedTarget]];
                    int[] targetBox = target.getCollisionBox();

                    int[] box = getCollisionBox();
                    if (rectsOverlap(box, targetBox)) {
                        GameCanvas.keysLatched = 0;
                        GameCanvas.keysHeld = 0;
                        GameCanvas.keysPressed = 0;
                        GameCanvas.keysRepeat = 0;
                        GameCanvas.pointerY = 0;
                        GloftCHUK.canvas.keyPressed(53);
                    }
                }
                break;

            case 42:
                if (bossActor.stats[3] != -1) {
                    GameCanvas.cameraLocked = true;
                    GameCanvas.cameraOffsetX = 0;
                    GameCanvas.cameraOffsetY = 0;
                }
                break;

            default:
                break;
        }
        if ((this.owner != null) && (player2.owner.kind == 12) &&
                (player2.owner.stats[0] == 2)) {
            GameCanvas.cameraLocked = true;
            GameCanvas.cameraOffsetX = 0;
            GameCanvas.cameraOffsetY = 0;
        }

        if ((this.owner != null) && (player2.owner.kind == 12) && (player2.owner.stats[4] == 2))
        {
            GameCanvas.cameraLocked = true;
            GameCanvas.cameraOffsetX = 0;
            GameCanvas.cameraOffsetY = -132;
        }

        if ((GameCanvas.secondaryBoss != null) && (GameCanvas.secondaryBoss.kind != 0)) {
            GameCanvas.cameraLocked = true;
            GameCanvas.cameraOffsetX = (GameCanvas.levelTypes[GameCanvas.currentLevel] == 2 ? 76 : 0);
            GameCanvas.cameraOffsetY = 0;
        }

        int[] landingBox;
        // A new kind 13 mark is registered on every tick the landing box has area. It carries the
        // box width and height, and sits at the box's left edge 1 px below the actor.
        if (hasArea(landingBox = getLandingBox()))
        {
            Actor mark = new Actor((byte) 13, new int[]{landingBox[2] - landingBox[0], (this.posY >> 8) - landingBox[1], 0}, 22, landingBox[0], (this.posY >> 8) + 1, ++nextId);

            GameCanvas.registerActor(mark);
        }
    }

}
