import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * The direction to which an actor is facing.
     */
    public int facing = 0;

    /**
     * posX and posY are the fixed point coordinates of the actor, the low 8 bits are fractional.
     * prevX/prevY are the fixed point coordinates the actor had in the previous frame.
     */
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;

    /**
     * Offset subtracted from the position when drawing.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Bit flags; the 0x10000 bit is masked out when drawing.
     */
    public int flags;

    /**
     * The index inside the sprites array in Actor.
     */
    public byte spriteIndex = -1;
    /**
     * The Animation to use within the SpriteSheet.
     */
    public short animId;
    /**
     * The frame within the animation.
     */
    public short frame;

    /**
     * Flags the object as active.
     */
    public boolean active;

    public byte delay;
    /**
     * The Actor's type.
     */
    public byte kind;

    /**
     * A flexible configuration of geometric (position/size/...) and logical (timers/lives/...) properties for each actor.
     */
    public int[] stats;
    /**
     * Another actor this one is linked to.
     */
    public Actor next = null;

    public static SpriteSheet[] sprites;

    public static Actor player;
    public static Actor player2;

    /**
     * Counter passed on to every newly created actor.
     */
    public static int bestDistance = Short.MAX_VALUE;

    /**
     * Trigger area bounds, indexed by an actor's stats[5].
     */
    public static int[] cachedMinY = new int[32],
                        cachedMaxX = new int[32],
                        cachedMaxY = new int[32],
                        cachedBounds = new int[32];

    public static final int[][] speedTable = {
            {0, 0, 0, 0, 0},
            {5, 5, 1, 1, -5},
            {10, 10, 2, 2, -10}
    };

    public static int bonus;
    public static int mode;
    public static int hits;
    public static int hitTally;
    public static int kindCountH;
    public static int comboCount;
    public static int deaths;
    public static int ammo3;

    public static int savedX;

    public static int savedY;

    public static Actor bossActor;
    public static int lives;
    public static int cooldown2;
    public static int counterP;
    public static int counterQ;
    public static int counterR;
    public static int cooldown3;
    public static int attackTimer;
    public static int attackCount;
    public static int ammo2;

    public static final int[][] actionTable;

    public static final int[][] attackTable;

    public static int frameIndex;

    public static final int[] palette;

    public static int animTick;

    /**
     * Pushes this actor out of any overlapping actor of kind 25 and takes damage from it.
     */
    private void handleCollisions() {
        // Boxes are taken at the current position and, by briefly swapping in prevX/prevY, at the
        // previous one. posX/posY must be restored before the loop, because the push-out below is
        // added to the current position.
        int[] prevActorHitBox = getCorners();
        int temp = posX;
        int temp2 = posY;
        posX = prevX;
        posY = prevY;
        int[] prevPlayerHitBox = getCorners();
        posX = temp;
        posY = temp2;
        for (int i = 0; i < Game.actors.length; ++i) {
            Actor other;
            if ((other = Game.actors[i]) != null && other.kind == 25) {
                int[] otherHitBox = other.getCorners();
                if (rectsOverlap(otherHitBox, prevActorHitBox)) {
                    takeContactDamage(other.stats[4]);
                    other.tickTimer(1000);
                    // The side is chosen from the previous box. If last frame's right edge was
                    // left of the other's left edge, this actor came from the left and is pushed
                    // back left. Otherwise it is pushed down or up depending on which top edge is
                    // higher.
                    if (prevPlayerHitBox[2] < otherHitBox[0]) {
                        // Box values are whole pixels, so the overlap is shifted into fixed point.
                        // Then 5120 (20 px) of extra clearance is taken, and the other actor is
                        // shoved 12800 (50 px) the other way.
                        posX -= (prevActorHitBox[2] - otherHitBox[0]) << 8;
                        posX -= 5120;
                        stats[10] = other.stats[7] / 2;
                        other.posX += 12800;
                    } else if (otherHitBox[1] < prevActorHitBox[1]) {
                        posY += (otherHitBox[3] - prevActorHitBox[1]) << 8;
                        posY += 2560;
                        stats[10] = other.stats[7];
                    } else {
                        posY -= (prevActorHitBox[3] - otherHitBox[1]) << 8;
                        posY -= 2560;
                        stats[10] = other.stats[7];
                    }
                }
            }
        }
    }

    private void takeContactDamage(int amount) {
        // An actor already at zero health ignores further contact.
        if (stats[15] <= 0) {
            return;
        }

        // Sprite 33 spawns an extra effect on every hit, not just the fatal one.
        if (spriteIndex == 33) {
            Actor newActor = new Actor((byte) 13, new int[]{13, stats[12] + 20, 0}, 22, (posX >> 8) + 50, (posY >> 8) + 1, ++bestDistance);
            Game.addActor(newActor);
        }

        stats[15] -= amount;
        if (stats[15] <= 0) {
            stats[15] = 0;
            setParam(3);
            setAnimation(5);
            Game.addActor(new Actor((byte) 13, new int[]{0, stats[12], 100}, 22, posX >> 8, (posY >> 8) + 1, ++bestDistance));
        }
    }

    private void updateBehavior() {
        this.stats[10] += Game.tickDelta;
        // lastFrame is read before nextFrame, so a transition waits for a tick on which the
        // previous frame was already the final one.
        boolean lastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            case 0:
                // stats[10] is compared in thousandths. stats[6] = 3 fires once stats[10] reaches
                // 3000, and -1 disables the timeout.
                if (this.stats[6] != -1 && this.stats[10] / 1000 >= this.stats[6]) {
                    this.setParam(2);
                    this.setAnimation(this.stats[1]);
                    this.stats[10] = 0;
                }
                break;
            case 1:
                if (this.cooldown2 > 0) {
                    return;
                }
                if (this.stats[10] / 1000 >= this.stats[5]) {
                    this.stats[0] = 2;
                    this.setAnimation(this.stats[1]);
                }
                break;
            case 2:
                if (!lastFrame) {
                    return;
                }
                this.setParam(3);
                this.setAnimation(this.stats[2]);
                this.stats[10] = 0;
                break;
            case 3:
                if (this.stats[10] / 1000 >= this.stats[7]) {
                    this.setParam(4);
                    this.setAnimation(this.stats[3]);
                    this.stats[10] = 0;
                }
                break;
            case 4:
            case 5:
                if (lastFrame) {
                    this.setParam(0);
                }
                break;
            default:
                break;
        }
    }

    private void drawSpecial(Graphics graphics) {
        // Nothing is drawn in states 0 and 1.
        if (this.stats[0] == 0 || this.stats[0] == 1 || this.stats[0] == 0) {
            return;
        }
        this.drawSelf(graphics);
    }

    /**
     * Waits for player2 to enter a trigger area, then strikes at it.
     */
    private void updateTracking() {
        this.nextFrame();
        switch (this.stats[0]) {
            case 0:
                // The trigger area is checked with cachedMinY/cachedMaxY as the X bounds and
                // cachedMaxX/cachedBounds as the Y bounds, indexed by stats[5]. All bounds are
                // inclusive.
                if (player2.posX < cachedMinY[this.stats[5]] || player2.posX > cachedMaxY[this.stats[5]] ||
                        player2.posY < cachedMaxX[this.stats[5]] || player2.posY > cachedBounds[this.stats[5]]) {
                    return;
                }
                this.setParam(1);
                this.setAnimation(this.stats[1]);
                // stats[4] whole units of countdown. The strike happens once stats[11] drops below
                // zero.
                this.stats[11] = this.stats[4] * 1000;
                return;

            case 1:
                // While the countdown runs, the actor can follow player2. With stats[7] == 1 it
                // follows on Y, and on X as well only when stats[9] == 0. Sound 7 plays on the
                // tick the timer goes negative.
                if (this.stats[11] >= 0) {
                    if (this.stats[7] == 1) {
                        if (this.stats[9] == 0) {
                            this.posX = player2.posX;
                        }
                        this.posY = player2.posY;
                    }
                    this.stats[11] -= Game.tickDelta;
                    if (this.stats[11] < 0) {
                        if (this.stats[9] == 0) {
                            Game.playSound(7);
                        }
                    }
                    return;
                }
                int[] aiHitBox = this.getCornersRaw();
                int[] aiAttackBox = this.getCorners();
                // The attack box is the drawn box lowered by stats[3]. Damage also needs the raw
                // boxes to overlap, and stats[10] must equal 1.
                aiAttackBox[1] += this.stats[3];
                aiAttackBox[3] += this.stats[3];
                if (rectsOverlap(player2.getCorners(), aiAttackBox)) {
                    if (rectsOverlap(aiHitBox, player2.getCornersRaw())) {
                        if (this.stats[10] == 1) {
                            this.takeDamage(this.stats[6]);
                        }
                    }
                }
                // stats[9] picks the strike: 0 drops stats[3] by 20 per tick down to 0. 1 and 2
                // slide 20 px per tick left or right until the box leaves the 0..240 screen span,
                // then break out to clear kind.
                if (this.stats[9] == 0) {
                    this.stats[3] -= 20;
                    if (this.stats[3] <= 0) {
                        this.stats[3] = 0;
                        this.setParam(2);
                        this.setAnimation(this.stats[2]);
                        if (this.spriteIndex != 21) {
                            Game.playSound(12);
                        }
                    }
                } else {
                    if (this.stats[9] == 1) {
                        this.posX -= 5120;
                        if (aiHitBox[2] + (player.posX >> 8) < 0) {
                            break;
                        }
                    } else if (this.stats[9] == 2) {
                        this.posX += 5120;
                        if (aiHitBox[0] + (player.posX >> 8) > 240) {
                            break;
                        }
                    }
                }
                return;
            case 2:
                // stats[8] == -1 marks the effect as already spawned, so it is added once per
                // strike.
                if (this.stats[8] != -1) {
                    Game.addActor(new Actor((byte) 13, new int[]{this.stats[8], this.stats[3], this.stats[6]}, 22, this.posX >> 8, (this.posY >> 8) + 1, ++bestDistance));
                    this.stats[8] = -1;
                }
                if (!this.isLastFrame()) {
                    return;
                }
                break;
            default:
                return;
        }
        this.kind = 0;
    }

    /**
     * Draws a warning marker while the strike timer runs out, then the actor and its box.
     */
    private void drawEffects(Graphics graphics) {
        if (this.stats[0] == 0) {
            return;
        }
        if (this.stats[0] == 1) {
            // The marker shows only during the last 1000 units of the countdown. It sits at the
            // right edge (x 220) for a strike from the right (stats[9] == 1) and at the left edge
            // (x 20) for one from the left.
            if (this.stats[11] >= 0 && this.stats[11] < 1000) {
                int[] itemHitBox = this.getCorners();
                int itemY = (itemHitBox[1] + itemHitBox[3]) / 2 + this.stats[3] + (player.posY >> 8) + Game.viewY;
                if (this.stats[9] == 1) {
                        sprites[10].queueAnimation(28, 220, itemY, 0);
                } else if (this.stats[9] == 2) {
                        sprites[10].queueAnimation(29, 20, itemY, 0);
                }
            }
        }
        if (this.stats[0] == 1 && this.stats[11] >= 0) {
            return;
        }

        // + binds tighter than >>, so the sum with player.posX is shifted as a whole.
        int renderX = (this.posX + player.posX >> 8) + Game.viewX;
        int renderY = (this.posY + player.posY >> 8) + Game.viewY - this.stats[3];
        if (this.stats[0] != 2) {
            int[] hitBox = this.getCorners();
            int boxX = hitBox[0];
            int boxWidth = hitBox[2] - hitBox[0];
            // The box narrows as stats[3] grows and stays centred. Width 40 with stats[3] = 25
            // divides by 2, giving 20 wide and shifted 10 px in. Below 10, the full width is used.
            if (this.stats[3] / 10 != 0) {
                boxWidth /= this.stats[3] / 10;
                boxX += (hitBox[2] - hitBox[0] - boxWidth) / 2;
            }
            this.drawTiledBox(boxX, hitBox[1] + this.stats[3], boxWidth, hitBox[3] - hitBox[1]);
        }
        sprites[this.spriteIndex].draw(graphics, this.animId, this.frame, renderX, renderY, this.flags & ~0x10000);
    }

    /**
     * Only advances the animation.
     */
    private void updateFrame() {
        this.nextFrame();
    }

    /**
     * Damages player2 on contact and then removes this actor.
     */
    private void checkPlayerHit() {
        this.nextFrame();
        switch (this.stats[0]) {

            case 0:

                // Checks if the projectile hit the player.
                if (rectsOverlap(player2.getCorners(), this.getCorners())) {

                    // If so, spawns an effect actor on top of it.
                    Game.addActor(new Actor((byte) 13, new int[]{0, 0, 0}, 22, this.posX >> 8, (this.posY >> 8) + 1, ++Actor.bestDistance));

                    // And applies the damage.
                    this.takeDamage(25);
                    this.kind = 0;
                }

                return;
            default:
                return;
        }
    }

    private void updateStateMachine() {
        boolean lastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            case 0:
                this.setAnimation(7 + this.facing);
                // stats[8] holds the state to enter after state 7 has walked off screen.
                if (Game.stageActor != null && Game.stageActor.stats[2] == 9) {
                    this.stats[8] = 9;
                    this.setParam(7);
                    return;
                }
                break;
            case 1:
                // stats[9] counts remaining shots and defaults to 8. The same slot is reused as a
                // counter by states 3, 4, 9, 10, 12 and 13.
                if (this.stats[9] == 0) {
                    this.stats[9] = 8;
                }
                this.setAnimation(11 + this.facing);
                // About 3 ticks in 10, the target is re-aimed to 16128 (63 px) behind or ahead of
                // player2, depending on facing.
                if (Game.random(10) < 3) {
                    this.stats[4] = player2.posX + (this.facing == 1 ? -16128 : 16128);
                    this.stats[5] = player2.posY;
                    this.computeVelocity();
                }
                // The actor moves by the stored velocity until it is within 2560 (10 px) on both
                // axes. Then it snaps to the target, so it cannot overshoot forever.
                if (Math.abs(this.posX - this.stats[4]) > 2560 || Math.abs(this.posY - this.stats[5]) > 2560) {
                    this.posX = this.posX + this.stats[6];
                    this.posY = this.posY + this.stats[7];
                    return;
                }
                this.posX = this.stats[4];
                this.posY = this.stats[5];
                this.setParam(2);
                return;
            case 2: {
                this.setAnimation(13 + this.facing);
                int[] enemyHitBoxRaw;
                int[] enemyHitBox;
                // No shot is fired while the hit box is empty, and the shot count is not spent.
                if (!hasArea(enemyHitBox = this.getHitBox())) {
                    return;
                }
                --this.stats[9];
                enemyHitBoxRaw = enemyHitBox;
                Actor projectile = new Actor((byte) 18, new int[]{21, 36, 36, (this.posY >> 8) - enemyHitBoxRaw[1], 0, -1, 15, 0, 12, 0, 1}, 21, this.facing == 1 ? enemyHitBoxRaw[0] : enemyHitBoxRaw[2], this.posY >> 8, ++bestDistance);
                Game.addActor(projectile);
                projectile.setParam(1);
                projectile.setAnimation(projectile.stats[1]);
                if (this.stats[9] != 0) {
                    this.stats[4] = player2.posX + (this.facing == 1 ? -16128 : 16128);
                    this.stats[5] = player2.posY;
                    this.computeVelocity();
                    this.setParam(1);
                    return;
                }
                this.stats[8] = 5;
                this.setParam(7);
                return;
            }
            case 3: {
                if (this.stats[9] == 0) {
                    this.stats[9] = 2;
                }
                this.setAnimation(9 + this.facing);
                this.posY = player2.posY;
                this.setParam(4);
                Actor projectile = new Actor((byte) 9, new int[]{6, 15, this.facing, 0, 13, player2.posX, player2.posY}, actionTable[6][0], (this.posX >> 8) + (this.facing == 1 ? 170 : -170), (this.posY >> 8) + 1, ++bestDistance);
                Game.link(projectile, Game.linkTarget);
                projectile.next = this;
                Game.addActor(projectile);
                return;
            }
            case 4:
                Game.playSound(6);
                this.setAnimation(9 + this.facing);
                if (this.facing == 1) {
                    this.posX += 3328;
                    // The charge runs 3328 (13 px) per tick until the actor passes player2.
                    // Afterwards it repeats (state 3) while charges remain, otherwise it goes to
                    // state 1.
                    if (this.posX <= player2.posX) {
                        return;
                    }
                    --this.stats[9];
                    this.stats[8] = this.stats[9] > 0 ? 3 : 1;
                    this.setParam(7);
                    return;
                }
                this.posX -= 3328;
                if (this.posX >= player2.posX) {
                    return;
                }
                --this.stats[9];
                this.stats[8] = this.stats[9] > 0 ? 3 : 1;
                this.setParam(7);
                return;
            case 5:
                this.setAnimation(11 + this.facing);
                this.posY = player2.posY;
                this.stats[3] = 20;
                this.setParam(6);
                return;
            case 6: {
                this.setAnimation(11 + this.facing);
                if (this.facing == 1) {
                    this.posX += 4352;
                    if (this.posX > player2.posX) {
                        this.stats[8] = 3;
                        this.setParam(7);
                    }
                } else {
                    this.posX -= 4352;
                    if (this.posX < player2.posX) {
                        this.stats[8] = 3;
                        this.setParam(7);
                    }
                }
                if (this.posY < player2.posY) {
                    this.posY += 768;
                }
                if (this.posY > player2.posY) {
                    this.posY -= 768;
                }
                int[] aiHitBox = this.getCornersRaw();
                int[] playerHitBox = player2.getCornersRaw();
                // A grab needs all of these: player2's box has area, the vertical gap is under
                // 5120 (20 px), the boxes overlap, and player2's left edge is left of this
                // actor's.
                if (hasArea(playerHitBox)) {
                    if (Math.abs(this.posY - player2.posY) < 5120) {
                        if (rectsOverlap(aiHitBox, playerHitBox)) {
                            if (playerHitBox[0] < aiHitBox[0]) {
                                // In mode 42 player2 goes back to savedX/savedY and bossActor is
                                // released. Clearing the 0x40000 flag before nulling is required,
                                // since bossActor is not reachable afterwards.
                                if (mode == 42) {
                                    Actor.player2.posX = Actor.savedX;
                                    Actor.player2.posY = Actor.savedY;
                                    Actor.bossActor.flags &= ~0x40000;
                                    Actor.bossActor = null;
                                }
                                Actor.attackCount = 0;
                                Actor.attackTimer = 0;
                                Actor.player2.setMoveDirection(2 + Math.abs(this.facing - 1));
                                Actor.player2.setAction(44);
                                this.setParam(11);
                                this.setAnimation(15 + this.facing);
                                this.posY = player2.posY - 256;
                                // This places the actor so its box edge lands 7680 (30 px) from
                                // player2's position.
                                this.posX = player2.posX + this.posX - (aiHitBox[0] << 8) + 7680;
                            }
                        }
                    }
                }
                return;
            }
            case 7: {
                this.setAnimation(7 + this.facing);
                this.posX = this.facing == 1 ? this.posX + 2560 : this.posX - 2560;
                int[] aiHitBox = this.getCornersRaw();
                int edgeX = this.facing == 1 ? aiHitBox[0] : aiHitBox[2];
                // Exit is when the leading edge is beyond 394 or -154 screen pixels. The actor is
                // then turned, and stats[3] is reset to 115.
                if (this.facing == 1 && edgeX + (player.posX >> 8) > 394 || this.facing == 0 && edgeX + (player.posX >> 8) < -154) {
                    this.facing = 1 - this.facing;
                    this.stats[3] = 115;
                    // The state is entered before the check below. A pending 7 is replaced by 9
                    // only for the next exit.
                    this.setParam(this.stats[8]);
                    if (this.stats[8] == 1) {
                        this.stats[4] = player2.posX + (this.facing == 1 ? -16128 : 16128);
                        this.stats[5] = player2.posY;
                        this.computeVelocity();
                    }
                    if (this.stats[8] == 7) {
                        this.stats[8] = 9;
                    }
                }
                return;
            }
            case 8: {
                this.setAnimation(7 + this.facing);
                this.stats[3] -= 15;
                if (this.stats[3] <= 0) {
                    // Once stats[3] reaches 0, an effect is spawned every tick until the
                    // animation's last frame. Only then does the encounter end.
                    Actor projectile = new Actor((byte) 13, new int[]{11, 0, 0}, 22, (this.posX >> 8) + Game.random(50), (this.posY >> 8) + 1, ++bestDistance);
                    Game.addActor(projectile);
                    this.stats[3] = 0;
                    if (!lastFrame) {
                        return;
                    }
                    this.kind = 0;
                    Game.endEncounter();
                    return;
                }
                return;
            }
            case 9:
                this.setAnimation(11 + this.facing);
                // 61440 is 240 px in fixed point. The actor first walks back inside 0..240 before
                // its 48-tick wait starts.
                if (this.facing == 0 && this.posX + player.posX > 61440) {
                    this.posX -= 2560;
                    return;
                }
                if (this.facing == 1 && this.posX + player.posX < 0) {
                    this.posX += 2560;
                    return;
                }
                if (this.stats[9] == 0) {
                    this.stats[9] = 48;
                }
                --this.stats[9];
                if (this.stats[9] != 0) {
                    return;
                }
                this.setParam(1);
                return;
            case 10:
                this.setAnimation(7 + this.facing);
                if (this.facing == 0 && this.posX + player.posX > 61440) {
                    this.posX -= 2560;
                    return;
                }
                if (this.facing == 1 && this.posX + player.posX < 0) {
                    this.posX += 2560;
                    return;
                }
                if (this.stats[9] == 0) {
                    this.stats[9] = 48;
                }
                --this.stats[9];
                if (this.stats[9] != 0) {
                    return;
                }
                this.stats[8] = 7;
                this.setParam(7);
                return;
            case 11:
                // Mode 44 holds the actor in place and mode 45 drops it back to the chase.
                // Anything else starts 8 ticks moving 17 px per tick, then a 32-tick pause.
                if (Actor.mode == 44) {
                    return;
                }
                if (Actor.mode == 45) {
                    this.setParam(6);
                    return;
                }
                this.stats[9] = 8;
                this.setParam(12);
                this.applyHit(200, this.posX >> 8, this.posY >> 8);
                return;
            case 12:
                this.posX += 4352;
                --this.stats[9];
                if (this.stats[9] != 0) {
                    return;
                }
                this.stats[9] = 32;
                this.setParam(13);
                return;
            case 13:
                if (this.stats[9] > 0) {
                    --this.stats[9];
                    return;
                }
                // stats[3] rises 5 per tick. State 3 follows once it passes 115.
                this.stats[3] += 5;
                if (this.stats[3] <= 115) {
                    return;
                }
                this.stats[8] = 3;
                this.setParam(7);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the actor together with an extra sprite from sheet 7 below it.
     */
    private void drawAnimated(Graphics graphics) {
        int renderX = (this.posX + player.posX - this.offsetX >> 8) + Game.viewX;
        int renderY = (this.posY + player.posY - this.offsetY >> 8) + Game.viewY - this.stats[3];
        Game.overlays[7].setColor(Game.overlayColors[Game.overlayColorIndex]);
        // The extra sprite stops cycling while Game.state is 6. Frames run 0, 1, 2, 0 and so on.
        if (Game.state != 6) {
            animTick++;
        }
        // The sprite is drawn stats[3] lower than the body, at the unraised position.
        sprites[7].queueFrame(0 + this.facing, animTick % 3, renderX, renderY + this.stats[3], 0);
        sprites[this.spriteIndex].draw(graphics, this.animId, this.frame, renderX, renderY, this.flags & ~0x10000);
    }

    private void computeVelocity() {
        // With under one pixel of horizontal distance, the slope is undefined. Movement becomes
        // purely vertical at 2560 (10 px) per tick, and its sign comes from the vertical distance.
        if (stats[4] - posX >> 8 == 0) {
            stats[6] = 0;
            stats[7] = 2560;
            if (stats[5] - posY >= 0) {
                return;
            }
        } else {
            // The dividend is fixed point and the divisor is pixels, so z is |dy/dx| with 8
            // fractional bits. For example, a 45 degree path gives z = 256.
            int z = Math.abs((stats[5] - posY) / (stats[4] - posX >> 8));
            // 655360 is 2560 * 256. If Game.sqrt returns a square root, the speed along the path
            // stays about 2560: z = 256 gives sqrt(131072) ≈ 362, so stats[6] ≈ 1810 and stats[7]
            // ≈ 1810.
            stats[6] = (int)(655360L / Game.sqrt(65536 + z * z));
            if (stats[4] - posX < 0) {
                stats[6] = -stats[6];
            }
            stats[7] = Math.abs(stats[6] * z >> 8);
            if (stats[5] - posY >= 0) {
                return;
            }
        }
        stats[7] = -stats[7];
    }

    private void applyHit(int damage, int screenX, int screenY) {
        // Zero or negative damage changes nothing and spawns no effect.
        if (damage <= 0) {
            return;
        }
        Game.addActor(new Actor((byte)13, new int[]{0, (posY >> 8) + 1 - screenY, 0}, 22, screenX, (posY >> 8) + 1, ++bestDistance));
        stats[1] -= damage;
        // Only a value below zero triggers state 8. Exactly zero leaves the state unchanged.
        if (stats[1] < 0) {
            setParam(8);
        }
    }

    private void release() {
        this.nextFrame();
        switch (this.stats[0]) {
            case 0:
                return;
            case 1:
                // The switch is cleared before the actor is retired. stats[4] == -1 means there is
                // no linked switch actor to flag.
                Game.setSwitch(this.stats[1], false);
                this.kind = 0;
                if (this.stats[4] == -1) {
                    return;
                }
                Game.switchActors[this.stats[4]].flags = Game.switchActors[this.stats[4]].flags | 0x40000;
                return;
            default:
                return;
        }
    }

    private void updateTimedState() {
        this.stats[5] += Game.tickDelta;
        boolean lastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            case 0:
                this.setAnimation(6);
                break;
            case 1:
                // stats[5] is divided by 1000 here but compared raw against stats[3] in state 3.
                if (this.stats[5] / 1000 >= this.stats[2]) {
                    this.setParam(2);
                    this.setAnimation(this.stats[1]);
                    // facing takes the animation id from stats[1].
                    this.facing = this.stats[1];
                }
                break;
            case 2:
                if (!lastFrame) {
                    return;
                }
                this.setParam(3);
                this.setAnimation(6 + this.facing);
                this.stats[5] = 0;
                break;
            case 3:
                // This is given a screen X. Leaving the 0..240 span sends the actor back to state
                // 0.
                if (isInScreenY(this.posX + player.posX >> 8)) {
                    if (this.stats[5] >= this.stats[3]) {
                        this.setParam(2);
                        this.setAnimation(this.stats[1]);
                        break;
                    } else {
                        break;
                    }
                }
                this.setParam(0);
                break;
            case 4:
            case 5:
                if (lastFrame) {
                    this.setParam(2);
                    this.setAnimation(this.stats[1]);
                    break;
                }
                break;
        }
    }

    private void drawOffset(Graphics graphics) {
        int renderX;
        int renderY;
        if (this.stats[0] == 1) {
            return;
        }
        if (this.stats[0] == 0) {
            return;
        }
        if (this.stats[0] == 0) {
            return;
        }

        renderX = (this.posX + player.posX - this.offsetX >> 8) + Game.viewX;
        // stats[4] lifts the sprite. Nothing is drawn in states 0 and 1.
        renderY = (this.posY + player.posY - this.offsetY >> 8) + Game.viewY - this.stats[4];
        sprites[this.spriteIndex].draw(graphics, this.animId, this.frame, renderX, renderY, this.flags & ~0x10000);
    }

    private static boolean isInScreenY(int screenY) {
        boolean ret = false;
        // Both ends are exclusive, so 0 and 240 count as outside.
        if (screenY > 0 && screenY < 240) {
           ret = true;
        }
        return ret;
    }

}
