import javax.microedition.lcdui.Graphics;

// This file holds one part of the class Actor. The other parts hold its remaining members, so a
// field or method that looks unused or undeclared here may be declared or used elsewhere.
// This part covers the behaviour updates, hit handling, timers and drawing of a unit.
// Used here, declared in other parts:
//   public Actor(byte kind, int[] stats, int animation, int x, int y, int id)
//   public final int[] getCorners()
//   private int[] getCornersRaw()
//   public final int[] getHitBox()
//   private int[] getCollisionBox()
//   public final boolean isLastFrame()
//   public final void nextFrame()
//   public final void setParam(int state)
//   public final void setAnimation(int animation)
//   public final void setAction(int action)
//   private static void takeDamage(int amount)
//   public static boolean hasArea(int[] box)
//   private void drawShadow(Graphics graphics)
//   isPathClear(int x, int y, boolean flag)
//   rectsOverlap(int[] first, int[] second)
//   drawSelf(Graphics graphics)
//   drawLabel(Graphics graphics, int textId, int width, int height)
public final class Actor
{
    public int facing = 0;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int offsetX;
    public int offsetY;
    public int flags;
    public static Sprite[] sprites;
    public byte spriteIndex = -1;
    public short animId;
    public short frame;
    public short prevFrame;
    public byte team;
    public boolean visible;
    public int[] bounds;
    public byte subType;
    public byte variant;
    public byte kind;
    public int[] stats;
    public Actor owner = null;
    public Actor parent = null;
    public static Actor player;
    public static Actor player2;
    /**
     * Pre-incremented at every spawn, so the first spawned id is 32768.
     */
    public static int nextId = 32767;
    public static int[] tempBuffer = new int[32];
    public static final int[][] stepTable = {{0, 0, 0, 0, 0}, {5, 5, 1, 1, -5}, {10, 10, 2, 2, -10}};
    public static int tick;
    public static int inputKey;
    public static int lastKey;
    public static int keyHoldTime;
    public static int nextStage;
    public static int stageIndex;
    public static int waveIndex;
    public static int spawnTimer;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int fadeLevel;
    public static Actor focusActor;
    public static int bonusScore;
    public static int comboCount;
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public static final int[][] actionTable;
    public static final int[][] hitTable;
    public int hitBottom;
    public static int spawnX;
    public static int spawnY;
    public static int spawnCount;
    public static final int[][][] animTable;

    private void updateBehavior2() {
        // Read before nextFrame, so each transition below fires on the update that moves past the
        // frame that was last. Swapping the two lines shifts every transition in this method by
        // one frame.
        final boolean isLastFrame = this.isLastFrame();
        this.nextFrame();
        // Sound 29 is requested on every update except in state 8, which stops it.
        if (this.stats[0] != 8) {
            Game.playSound(29);
        }
        else {
            Game.stopSound(29);
        }
        switch (this.stats[0]) {
            default: {
                break;
            }
            case 0: {
                if (isLastFrame && !Game.isBusy()) {
                    this.stats[5] = 50;
                    this.setParam(9);
                    break;
                }
                break;
            }
            case 1: {
                this.resetAfterScroll();
                if (isLastFrame) {
                    this.setParam(3);
                    this.setAnimation(2);
                    // The shot starts 120 pixels ahead on the facing side and one pixel lower. Its
                    // stats[5] is this actor's x minus 56320 fixed-point (220 pixels).
                    final Actor shot = new Actor((byte)9, new int[] { 8, 1, this.facing, 0, 1, this.posX - 30720 - 25600, this.posY + 256 }, Actor.actionTable[8][0], (this.posX >> 8) + ((this.facing == 1) ? 120 : -120), (this.posY >> 8) + 1, ++Actor.nextId);
                    shot.flags &= ~0x20000;
                    Game.assignLayer(shot, Game.effectLayer);
                    shot.parent = this;
                    Game.addActor(shot);
                    break;
                }
                break;
            }
            case 2: {
                this.resetAfterScroll();
                if (isLastFrame) {
                    this.setParam(4);
                    this.setAnimation(1);
                    final Actor shot = new Actor((byte)9, new int[] { 9, 1, this.facing, 0, 1, this.posX - 30720 - 25600, this.posY + 256 + 12800 }, Actor.actionTable[9][0], (this.posX >> 8) + ((this.facing == 1) ? 120 : -120), (this.posY >> 8) + 1 + 50, ++Actor.nextId);
                    shot.flags &= ~0x20000;
                    Game.assignLayer(shot, Game.effectLayer);
                    shot.parent = this;
                    Game.addActor(shot);
                    break;
                }
                break;
            }
            case 3: {
                this.resetAfterScroll();
                if (isLastFrame) {
                    this.setParam(2);
                    this.setAnimation(3);
                    break;
                }
                break;
            }
            case 4: {
                this.resetAfterScroll();
                if (isLastFrame) {
                    this.setParam(5);
                    this.setAnimation(4);
                    this.stats[5] = 4;
                    break;
                }
                break;
            }
            case 5: {
                if (isLastFrame) {
                    this.setParam(6);
                    this.setAnimation(6);
                    break;
                }
                break;
            }
            case 6: {
                // The effect spawns at player2's position only on updates where the frame changed
                // and the hit box has area.
                if (this.prevFrame != this.frame && hasArea(this.getHitBox())) {
                    final Actor effect = new Actor((byte)18, new int[] { 21, 36, 36, 300, 0, -1, 10, 0, 12, 0, 1 }, 21, Actor.player2.posX >> 8, Actor.player2.posY >> 8, ++Actor.nextId);
                    Game.addActor(effect);
                    effect.setParam(1);
                    effect.setAnimation(effect.stats[1]);
                }
                if (isLastFrame) {
                    // Case 4 sets stats[5] to 4 and only the last frame decrements it, so the
                    // animation plays five times before state 7.
                    if (this.stats[5] > 0) {
                        --this.stats[5];
                        break;
                    }
                    this.setParam(7);
                    this.setAnimation(5);
                    break;
                }
                break;
            }
            case 7: {
                if (isLastFrame) {
                    this.setParam(1);
                    this.setAnimation(3);
                    // State 1 is set first and replaced by state 6 when the actor is already left
                    // of 240 pixels.
                    if (this.posX < 61440) {
                        this.setParam(6);
                        this.setAnimation(6);
                        break;
                    }
                    break;
                }
                break;
            }
            case 8: {
                // stats[5] starts at 100 from spawnHitEffect. Debris spawns every tick once it is
                // below 50, and before that only on multiples of 10.
                if (this.stats[5] < 50 || this.stats[5] % 10 == 0) {
                    Game.addActor(new Actor((byte)13, new int[] { 11, 0, 100 }, 22, (this.posX >> 8) + Game.random(100), (this.posY >> 8) + 1, ++Actor.nextId));
                }
                if (this.stats[5] > 0) {
                    --this.stats[5];
                    break;
                }
                if (isLastFrame) {
                    this.kind = 0;
                    Game.onEnemyDefeated();
                    break;
                }
                break;
            }
            case 9: {
                if (this.stats[5] > 0) {
                    --this.stats[5];
                    break;
                }
                this.setParam(1);
                this.setAnimation(3);
                break;
            }
        }
    }
    
    private void spawnHitEffect(final int damage, final int hitX, final int hitHeight) {
        // Once health is at or below zero further hits do nothing, so the death switch to state 8
        // happens only once.
        if (this.stats[1] <= 0) {
            return;
        }
        Game.addActor(new Actor((byte)13, new int[] { 13, (this.posY >> 8) + 1 - hitHeight, 0 }, 22, hitX, (this.posY >> 8) + 1, ++Actor.nextId));
        this.stats[1] -= damage;
        if (this.stats[1] <= 0) {
            this.stats[5] = 100;
            this.setParam(8);
            this.setAnimation(7);
            // lineSpacing is a shared font field. It is set before measuring because the height
            // formula reads it.
            Game.textFont.lineSpacing = 2;
            // Entry 0 of the result is read as the line count and entry 2*i+2 as the width of line
            // i. stats[3] ends as the widest line and stats[4] as the block height. Three lines of
            // height 10 give 3*10 + 2*2 = 34.
            final short[] lines = Game.textFont.wrapText(Game.getText(this.stats[2]), 192);
            final short lineCount = lines[0];
            this.stats[3] = 0;
            for (int i = 0; i < lineCount; ++i) {
                if (lines[2 * i + 2] > this.stats[3]) {
                    this.stats[3] = lines[2 * i + 2];
                }
            }
            this.stats[4] = lineCount * Game.textFont.lineHeight() + (lineCount - 1) * Game.textFont.lineSpacing;
        }
    }
    
    private void resetAfterScroll() {
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i].owner == this) {
                Game.actors[i].posX -= 256;
                Game.actors[i].bounds[0] -= 256;
                Game.actors[i].bounds[2] -= 256;
            }
        }
        // Everything here moves one pixel left per call, since 256 is one pixel in these
        // fixed-point positions. Owned actors move by the same amount, bounds[0] and bounds[2]
        // included, so their boxes stay aligned with their positions.
        this.posX -= 256;
        this.getCorners();
        Actor actor = null;
        // While player2 is in range it takes 15 damage on every call. Input 4 or 27 at that moment
        // also turns player2 to facing 1 with action 38.
        if (this.isInRange(Actor.player2.posX >> 8, Actor.player2.posY >> 8)) {
            takeDamage(15);
            if (Actor.inputKey == 4 || Actor.inputKey == 27) {
                Actor.player2.facing = 1;
                Actor.player2.setAction(38);
            }
        }
        for (int j = 0; j < Game.pickups.length; ++j) {
            actor = Game.pickups[j];
            if (actor != null && actor.kind == 19 && this.isInRange(actor.posX >> 8, actor.posY >> 8)) {
                actor.kind = 0;
            }
        }
        for (int k = 0; k < Game.enemies.length; ++k) {
            actor = Game.enemies[k];
            if (actor != null && actor.kind == 14) {
                // Kind 14 enemies with flag 0x40000 set are not cleared.
                if (this.isInRange(actor.posX >> 8, actor.posY >> 8) && (actor.flags & 0x40000) == 0x0) {
                    actor.kind = 0;
                }
            }
        }
        for (int l = 0; l < Game.obstacles.length; ++l) {
            actor = Game.obstacles[l];
            if (actor != null && actor.kind == 4 && this.isInRange(actor.posX >> 8, actor.posY >> 8)) {
                actor.kind = 0;
            }
        }
        // Below 240 pixels (61440 fixed-point), this forces state 5. The calling case can still
        // overwrite it on the same update if its animation just ended.
        if (this.posX < 61440) {
            this.setParam(5);
            this.setAnimation(4);
        }
    }
    
    private void drawSelf2(final Graphics graphics) {
        this.drawSelf(graphics);
        if (this.stats[0] == 8) {
            this.drawLabel(graphics, this.stats[2], this.stats[3], this.stats[4]);
        }
    }
    
    private boolean isInRange(final int x, final int y) {
        final int[] corners = this.getCorners();
        if (y > corners[1] && y < corners[3]) {
            // The front edge slopes: reach is 83/92 of the distance from corners[3] up to the
            // larger of y and the actor's own pixel y. For example, corners[3]=200, y=150 and own
            // y=100 give (200-150)*83/92 = 45, so x must exceed corners[0]-45.
            int reach = (corners[3] - ((y < this.posY >> 8) ? (this.posY >> 8) : y)) * 83 / 92;
            if (y < this.posY >> 8) {
                reach -= 40;
            }
            // Only the left side is tested, so any x past the sloped edge counts, however far
            // right it is.
            if (x > corners[0] - reach) {
                return true;
            }
        }
        return false;
    }
    
    private void updateChase() {
        final boolean isLastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            default: {
                break;
            }
            case 0: {
                // The difference is signed, so an actor left of player2 also passes. Activation
                // needs it to be less than 400 pixels ahead.
                if (this.posX - Actor.player2.posX < 102400) {
                    this.setParam(1);
                    break;
                }
                break;
            }
            case 1: {
                this.applyVelocity();
                // This sum is the same one the draw code turns into screen x. stats[6] equal to 1
                // enables this trigger, and player2.owner must be set.
                if (this.stats[6] == 1 && this.posX + Actor.player.posX < 61440) {
                    this.stats[3] = Actor.player2.owner.stats[9];
                    this.setParam(4);
                    // 768 is a vertical step of 3 pixels per update; case 4 reverses its sign.
                    this.stats[8] = 768;
                    Actor.player2.owner.stats[13] = 1;
                    break;
                }
                break;
            }
            case 2: {
                Game.addActor(new Actor((byte)13, new int[] { 11, 0, 100 }, 22, (this.posX >> 8) + Game.random(100), (this.posY >> 8) + 1, ++Actor.nextId));
                if (isLastFrame) {
                    this.kind = 0;
                    if (this.stats[10] != -1) {
                        // Returning here also skips the collision-box spawn at the end of the
                        // method.
                        if (Actor.inputKey == 2) {
                            return;
                        }
                        Game.beginFade();
                        Game.fadeTimer = 30;
                        Actor.nextStage = this.stats[10];
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                this.applyVelocity();
                final int previousY = this.posY;
                this.posY += this.stats[8];
                // When blocked, y is restored before reversing, so the actor never stays inside
                // the blocked spot.
                if (!this.isPathClear(this.posX, this.posY, true)) {
                    this.posY = previousY;
                    this.stats[8] = -this.stats[8];
                }
                else if (Game.random(10) < 1) {
                    this.stats[8] = -this.stats[8];
                }
                if (isLastFrame) {
                    this.setAnimation(this.stats[1]);
                }
                Game.trackedActor = this;
                break;
            }
        }
        final int[] collisionBox;
        if (hasArea(collisionBox = this.getCollisionBox())) {
            // Debris size is the box width and the height from the box top down to the actor's own
            // y.
            Game.addActor(new Actor((byte)13, new int[] { collisionBox[2] - collisionBox[0], (this.posY >> 8) - collisionBox[1], 0 }, 22, collisionBox[0], (this.posY >> 8) + 1, ++Actor.nextId));
        }
    }
    
    private void tickTimer(final int amount) {
        // A timer already at zero is ignored, so expiry switches to state 2 only once. An
        // overshoot is clamped to 0.
        if (this.stats[4] <= 0) {
            return;
        }
        this.stats[4] -= amount;
        if (this.stats[4] <= 0) {
            this.stats[4] = 0;
            this.setParam(2);
            this.setAnimation(this.stats[2]);
        }
        else {
            this.setAnimation(this.stats[9]);
        }
    }
    
    private void drawWarning(final Graphics graphics) {
        this.drawSelf(graphics);
        // The warning shows in state 1 before the trigger (stats[6] still 0) while the actor is
        // right of screen x 310 (79360 fixed-point).
        if (this.stats[0] == 1 && this.stats[6] == 0 && this.posX + Actor.player.posX > 79360) {
            Actor.sprites[10].drawOverlay(28, 220, (this.posY + Actor.player.posY >> 8) - 20, 0);
        }
    }
    
    /**
     * Moves stats[7] toward stats[3] by 100 per call and lands on it exactly. From 200 toward 250,
     * adding 100 gives 300, the second test takes it back to 200, and the clamp then sets 250.
     */
    private void applyVelocity() {
        if (this.stats[7] < this.stats[3]) {
            this.stats[7] += 100;
        }
        if (this.stats[7] > this.stats[3]) {
            this.stats[7] -= 100;
            if (this.stats[7] < this.stats[3]) {
                this.stats[7] = this.stats[3];
            }
        }
        this.posX += this.stats[7];
    }
    
    private void updateFalling() {
        // stats[6] accumulates milliseconds. Case 2 waits until the whole seconds reach stats[5].
        // Case 0 zeroes the sum when input 51 arrives, so the wait counts from then.
        this.stats[6] += Game.frameMillis;
        final boolean isLastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            case 2: {
                if (this.stats[6] / 1000 >= this.stats[5]) {
                    this.setParam(1);
                    this.setAnimation(this.stats[1]);
                    break;
                }
                break;
            }
            case 4: {
                // stats[4] is a horizontal speed in whole pixels per update.
                this.posX += this.stats[4] << 8;
                if (isLastFrame) {
                    Game.addActor(new Actor((byte)13, new int[] { 11, 0, 0 }, 22, this.posX >> 8, (this.posY >> 8) + 1, ++Actor.nextId));
                    this.kind = 0;
                    break;
                }
                break;
            }
            case 1:
            case 3: {
                this.posX += this.stats[4] << 8;
                break;
            }
            case 0: {
                if (Actor.inputKey == 51) {
                    this.setParam(2);
                    this.stats[6] = 0;
                    break;
                }
                break;
            }
        }
        final int[] collisionBox;
        if (hasArea(collisionBox = this.getCollisionBox())) {
            Game.addActor(new Actor((byte)13, new int[] { collisionBox[2] - collisionBox[0], (this.posY >> 8) - collisionBox[1], 0 }, 22, collisionBox[0], (this.posY >> 8) + 1, ++Actor.nextId));
        }
    }
    
    private void drawShadow2(final Graphics graphics) {
        // + and - bind tighter than >>, so the whole fixed-point sum is shifted at once.
        final int screenX = (this.posX + Actor.player.posX - this.offsetX >> 8) + Game.screenOffsetX;
        final int screenY = (this.posY + Actor.player.posY - this.offsetY >> 8) + Game.screenOffsetY;
        // Nothing is drawn in states 0 and 2.
        if (this.stats[0] != 2 && this.stats[0] != 0) {
            Actor.sprites[this.spriteIndex].drawFrame(graphics, this.animId, this.frame, screenX, screenY, this.flags);
        }
    }
    
    private void updateAttackState() {
        // Counts down the label time set by setTimedState, one per update.
        if (this.stats[16] > 0) {
            --this.stats[16];
        }
        final boolean isLastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            // A wait state: it holds for stats[6] updates, then enters the state queued in
            // stats[8] when the animation ends.
            case 3: {
                if (this.stats[6] > 0) {
                    --this.stats[6];
                    break;
                }
                if (isLastFrame) {
                    // Animations come in pairs chosen by facing, which is added to the base index.
                    this.setParam(this.stats[8]);
                    if (this.stats[8] == 6) {
                        this.setAnimation(2 + this.facing);
                        break;
                    }
                    if (this.stats[8] == 7) {
                        this.setAnimation(12 + this.facing);
                        break;
                    }
                    if (this.stats[8] == 4) {
                        this.setAnimation(20 + this.facing);
                        this.setTimedState(264, 60);
                        break;
                    }
                    break;
                }
                break;
            }
            case 5: {
                if (isLastFrame) {
                    this.setParam(12);
                    this.setAnimation(22 + this.facing);
                    this.stats[6] = 96;
                    break;
                }
                break;
            }
            case 4: {
                // stats[7] is the height drawOutlined lifts the sprite by. It drops 5 per update
                // here and rises 5 per update in case 2.
                this.stats[7] -= 5;
                if (this.stats[7] < 0) {
                    this.stats[7] = 0;
                    this.setParam(5);
                    this.setAnimation(10 + this.facing);
                    break;
                }
                break;
            }
            case 10: {
                --this.stats[6];
                if (isLastFrame) {
                    if (this.stats[6] <= 0) {
                        this.setParam(1);
                        this.setAnimation(6 + this.facing);
                        break;
                    }
                    this.setParam(12);
                    this.setAnimation(22 + this.facing);
                    break;
                }
                break;
            }
            case 12: {
                --this.stats[6];
                if (this.stats[6] <= 0) {
                    this.setParam(1);
                    this.setAnimation(6 + this.facing);
                    break;
                }
                break;
            }
            case 6: {
                if (isLastFrame) {
                    final int pattern = Game.random(Actor.animTable.length);
                    for (int i = 0; i < Actor.animTable[pattern].length; ++i) {
                        // Each pattern entry is read as fixed-point x and y offsets plus one stat
                        // for the spawned actor.
                        Game.addActor(new Actor((byte)28, new int[] { Actor.animTable[pattern][i][2] }, 38, this.posX + Actor.animTable[pattern][i][0] >> 8, this.posY + Actor.animTable[pattern][i][1] >> 8, ++Actor.nextId));
                    }
                    // Case 2 sets stats[5] to 2, so state 6 runs three times before state 7 is
                    // queued.
                    if (this.stats[5] > 0) {
                        --this.stats[5];
                    }
                    else {
                        this.stats[8] = 7;
                    }
                    this.setParam(3);
                    this.setAnimation(8 + this.facing);
                    this.stats[6] = 60;
                    Game.playSound(13);
                    break;
                }
                break;
            }
            case 7: {
                if (isLastFrame) {
                    this.setParam(8);
                    this.setAnimation(16 + this.facing);
                    this.stats[6] = 60;
                    this.setTimedState(this.stats[2], 60);
                    break;
                }
                break;
            }
            case 9: {
                if (isLastFrame) {
                    this.setParam(3);
                    this.setAnimation(8 + this.facing);
                    this.stats[6] = 30;
                    this.stats[8] = 4;
                    break;
                }
                break;
            }
            case 8: {
                final int[] hitBox;
                // Damage needs an overlapping hit box and player2 within 20 pixels (5120
                // fixed-point) vertically, and repeats on every such update.
                if (hasArea(hitBox = this.getHitBox()) && Math.abs(Actor.player2.posY - this.posY) < 5120 && this.rectsOverlap(hitBox, Actor.player2.getCornersRaw())) {
                    takeDamage(5);
                }
                // Sound 28 is requested on every update of this state and stopped only when it
                // ends.
                Game.playSound(28);
                if (this.stats[6] > 0) {
                    --this.stats[6];
                    break;
                }
                if (isLastFrame) {
                    this.setParam(9);
                    this.setAnimation(14 + this.facing);
                    // Each of stats[9] to stats[14] names a monster id, or -1 for an empty slot.
                    killMonster(this.stats[9]);
                    killMonster(this.stats[10]);
                    killMonster(this.stats[11]);
                    killMonster(this.stats[12]);
                    killMonster(this.stats[13]);
                    killMonster(this.stats[14]);
                    Game.stopSound(28);
                    break;
                }
                break;
            }
            case 0: {
                // The sequence only starts once a leader exists with stats[2] equal to 8.
                if (Game.leader == null) {
                    break;
                }
                if (Game.leader.stats[2] != 8) {
                    break;
                }
                if (this.stats[6] > 0) {
                    --this.stats[6];
                    break;
                }
                if (isLastFrame) {
                    this.setParam(1);
                    this.setAnimation(6 + this.facing);
                    break;
                }
                break;
            }
            case 1: {
                if (isLastFrame) {
                    this.setParam(2);
                    this.setAnimation(8 + this.facing);
                    break;
                }
                break;
            }
            case 2: {
                this.stats[7] += 5;
                if (this.stats[7] > 100) {
                    this.stats[7] = 100;
                    this.setParam(3);
                    this.setAnimation(8 + this.facing);
                    this.stats[5] = 2;
                    this.stats[8] = 6;
                    this.stats[6] = 60;
                    break;
                }
                break;
            }
        }
    }
    
    private void takeDamage4(final int amount) {
        // A hit lands only while the actor's corners have area and health remains. Every hit
        // switches to state 10, and the defeat runs once.
        if (!hasArea(this.getCornersRaw())) {
            return;
        }
        if (this.stats[1] <= 0) {
            return;
        }
        this.stats[1] -= amount;
        this.setParam(10);
        this.setAnimation(18 + this.facing);
        if (this.stats[1] <= 0) {
            this.kind = 0;
            Game.onEnemyDefeated();
        }
    }
    
    private void drawOutlined(final Graphics graphics) {
        this.drawShadow(graphics);
        final int screenX = (this.posX + Actor.player.posX - this.offsetX >> 8) + Game.screenOffsetX;
        final int screenY = (this.posY + Actor.player.posY - this.offsetY >> 8) + Game.screenOffsetY - this.stats[7];
        // Bit 0x10000 is cleared for this draw only; the stored flags keep it.
        Actor.sprites[this.spriteIndex].drawFrame(graphics, this.animId, this.frame, screenX, screenY, this.flags & 0xFFFEFFFF);
    }
    
    private static void killMonster(final int id) {
        if (id == -1) {
            return;
        }
        // The looked-up index is used without a check, so the id must be present in Game.monsters.
        final int index = Game.indexOfId(id);
        Game.monsters[index].stats[18] = 2;
        Game.monsters[index].stats[25] = Game.monsters[index].posX;
        Game.monsters[index].stats[26] = Game.monsters[index].posY;
        Game.monsters[index].setParam(2);
        // Integer.MAX_VALUE keeps stats[16] from reaching zero within any practical run.
        Game.monsters[index].stats[16] = Integer.MAX_VALUE;
        if (Game.monsters[index].stats[21] != -1) {
            Game.monsters[index].setAnimation(Game.monsters[index].stats[21]);
            // prevFrame -1 differs from every frame, so the restarted animation counts as a frame
            // change on its first update.
            Game.monsters[index].prevFrame = -1;
            Game.monsters[index].frame = 0;
            Game.monsters[index].frameTick = 0;
            Game.monsters[index].offsetX = 0;
            Game.monsters[index].offsetY = 0;
        }
    }
    
    private void setTimedState(final int textId, final int duration) {
        this.stats[15] = textId;
        // The duration counts updates, decremented at the top of updateAttackState.
        this.stats[16] = duration;
        Game.textFont.lineSpacing = 2;
        final short[] lines = Game.textFont.wrapText(Game.getText(textId), 192);
        final short lineCount = lines[0];
        this.stats[3] = 0;
        for (int i = 0; i < lineCount; ++i) {
            if (lines[2 * i + 2] > this.stats[3]) {
                this.stats[3] = lines[2 * i + 2];
            }
        }
        this.stats[4] = lineCount * Game.textFont.lineHeight() + (lineCount - 1) * Game.textFont.lineSpacing;
    }
    
    private void updateTimedState2() {
        this.nextFrame();
        switch (this.stats[0]) {
            case 0: {
                // stats[1] is a fuse in milliseconds.
                this.stats[1] -= Game.frameMillis;
                if (this.stats[1] <= 0) {
                    this.setParam(1);
                    Game.addActor(new Actor((byte)13, new int[] { 0, 0, 0 }, 22, this.posX >> 8, (this.posY >> 8) + 1, ++Actor.nextId));
                    break;
                }
                break;
            }
            case 1: {
                // The blast checks once, within 35 pixels (8960 fixed-point) on both axes, and the
                // actor's kind is cleared on that same update.
                if (Math.abs(this.posX - Actor.player2.posX) < 8960 && Math.abs(this.posY - Actor.player2.posY) < 8960) {
                    takeDamage(25);
                }
                this.kind = 0;
                break;
            }
        }
    }
    
    private void updateWaiting() {
        switch (this.stats[0]) {
            case 0: {
                // The cooldown is shared by every actor in this state, so only one starts per 500
                // of the cooldown.
                if (Game.effectCooldown > 0L) {
                    return;
                }
                this.setParam(1);
                Game.effectCooldown = 500L;
                this.stats[3] = 16;
                break;
            }
            case 1: {
                --this.stats[3];
                // Kind is cleared on the 16th update, which still moves it up 5 pixels (1280
                // fixed-point).
                if (this.stats[3] == 0) {
                    this.kind = 0;
                }
                this.posY -= 1280;
                break;
            }
        }
    }
    
    private void drawDamageNumber() {
        if (this.stats[0] == 1) {
            final int screenX = (this.posX + Actor.player.posX >> 8) + Game.screenOffsetX;
            final int screenY = (this.posY + Actor.player.posY >> 8) + Game.screenOffsetY;
            final int halfWidth = Game.font.stringWidth(Game.getText(this.stats[2])) >> 1;
            int textX;
            // Keeps the centred text from running past the left edge.
            if (screenX < halfWidth) {
                textX = halfWidth;
            }
            else {
                textX = screenX;
            }
            Game.font.setPalette((this.stats[1] >= 0) ? 4 : 1);
            // Zero and positive amounts get a '+'; negative ones already print with '-'.
            Game.font.drawString(new StringBuffer().append((this.stats[1] >= 0) ? "+" : "").append(this.stats[1]).toString(), textX, screenY - 70, 33);
            Game.font.drawString(Game.getText(this.stats[2]), textX, screenY - 85, 33);
        }
    }
    
    private void updateStunned() {
        final boolean isLastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            case 1: {
                if (isLastFrame) {
                    this.setParam(0);
                    this.setAnimation(this.stats[1]);
                    break;
                }
                break;
            }
        }
    }
    
    private void drawBase(final Graphics graphics) {
        this.drawSelf(graphics);
    }
    
    private void updateAnimState() {
        // The text changes when the countdown is already zero and then resets to 60, so each text
        // lasts 61 updates.
        if (this.stats[10] > 0) {
            --this.stats[10];
        }
        else {
            // cycle through the three texts in stats[6], stats[7] and stats[8]
            if (this.stats[11] == this.stats[6]) {
                this.stats[11] = this.stats[7];
            }
            else if (this.stats[11] == this.stats[7]) {
                this.stats[11] = this.stats[8];
            }
            else {
                // Any value not matching stats[6] or stats[7] also restarts at stats[6].
                this.stats[11] = this.stats[6];
            }
            this.stats[10] = 60;
            Game.textFont.lineSpacing = 2;
            final short[] lines = Game.textFont.wrapText(Game.getText(this.stats[11]), 192);
            final short lineCount = lines[0];
            this.stats[12] = 0;
            for (int i = 0; i < lineCount; ++i) {
                if (lines[2 * i + 2] > this.stats[12]) {
                    this.stats[12] = lines[2 * i + 2];
                }
            }
            this.stats[13] = lineCount * Game.textFont.lineHeight() + (lineCount - 1) * Game.textFont.lineSpacing;
        }
        this.nextFrame();
        switch (this.stats[0]) {
            case 1: {
                if (this.stats[5] != -1) {
                    Game.addActor(new Actor((byte)13, new int[] { this.stats[5], 0, 100 }, 22, this.posX >> 8, (this.posY >> 8) + 1, ++Actor.nextId));
                    // Setting -1 makes the effect spawn only once.
                    this.stats[5] = -1;
                }
                // Checked after nextFrame here, unlike most update methods.
                if (this.isLastFrame()) {
                    this.kind = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (this.isLastFrame()) {
                    this.setParam(0);
                    this.setAnimation(this.stats[1]);
                    break;
                }
                break;
            }
        }
    }
    
    private void reduceHealth(final int amount) {
        this.stats[4] -= amount;
        // Every call that leaves stats[4] at or below zero calls onEnemyDefeated, including calls
        // after the first.
        if (this.stats[4] <= 0) {
            this.setParam(1);
            this.setAnimation(this.stats[2]);
            Game.onEnemyDefeated();
        }
        else if (this.stats[3] != -1) {
            this.setParam(2);
            this.setAnimation(this.stats[3]);
        }
    }
}
