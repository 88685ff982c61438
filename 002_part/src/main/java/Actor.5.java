import javax.microedition.lcdui.Graphics;

/**
 * Positions carry 8 fractional bits, so posX >> 8 gives pixels and 5120 is 20 pixels. Most game
 * state lives in statics shared by all actors.
 */
public final class Actor {
    public static final int[] defaultSizes = {100, 60, 100, 100};
    
    public int facing = 0; // 0: left, 1: right
    public int posX;
    public int posY;
    public int startX;
    public int startY;
    public int pivotX;
    public int pivotY;
    public int flags;
    
    public static SpriteSheet[] sprites;
    public byte spriteIndex = -1;
    public short animId;
    public short animPhase;
    public short animCounter;
    public byte dirIndex = -1;
    public boolean active;
    
    public int[] trajectory;
    public byte delay;
    public byte kind;
    public int[] stats;
    
    public Actor owner = null;
    public static Actor player;
    public static Actor player2;
    public static int bestDistance = 32767;
    public static int cachedCount = 0;
    
    public static final int[][] moveTable = {
        {0, 0, 0, 0, 0},
        {5, 5, 1, 1, -5},
        {10, 10, 2, 2, -10}
    };

    public static int bonus;
    public static int mode;
    public static int hits;
    public static int eventCounter;
    public static int auxCounter;
    public static int inputDirection;
    public static int kindCountG;
    public static int kindCountH;
    public static int kindCountE;
    public static int energy;
    public static int animCounterA;
    public static int animCounterB;
    public static int coins;
    public static int combo;
    public static int ammo;
    public static int cooldown;
    public static int gridSize;
    public static int hitTally;
    public static int formationIndex;
    public static int comboStep;
    public static int chargeLevel;
    public static Actor helper;
    public static Actor activeUnit;
    public static int[] boundsBox;
    public static final int[][] formationOffsets;
    public static final int[] dropX;
    
    // Directional vectors
    public static final int[] dirDx;
    public static final int[] dirDy;
    
    public int axisMainIndex;
    public int axisAltIndex;
    
    public static final int[] keyMask;
    public static final int[] rowOffset;
    
    public static final int[][] actionTable;
    
    public static final int[][] attackTable;
    
    public static final int[] bodyHeight;
    public static final int[] flashFrames;
    public static int frameIndex;
    
    public static final int[][] lookupTable;
    
    public static final int[][] headFrames;
    
    public static final int[] palette;

    private static void moveCursor() {
        // Every held direction moves the cursor 10 pixels, so two keys move it diagonally. It
        // stays within x 10-230 and y 10-310.
        for (int idx = 0; idx < 4; idx++) {
            if ((Game.heldKeys & keyMask[idx]) != 0) {
                Game.startX += dirDx[idx] * 10;
                Game.startY += dirDy[idx] * 10;
                
                if (Game.startX < 10) {
                    Game.startX = 10;
                }
                
                if (Game.startX > 230) {
                    Game.startX = 230;
                }
                
                if (Game.startY > 310) {
                    Game.startY = 310;
                }
                
                if (Game.startY < 10) {
                    Game.startY = 10;
                }
            }
        }
    }

    private static void computeVelocity2() {
        int scale = 1024, scaleAlt = 0;
        
        if (kindCountH != -1) {
            // With a secondary direction, both axes use 727 instead of 1024. For unit steps on
            // both axes, the combined length is about sqrt(2 * 727 * 727) = 1028, close to the
            // single-axis 1024.
            scale = 727;
            scaleAlt = 727;
        }
        
        animCounterA = dirDx[inputDirection] * scale;
        animCounterB = dirDy[inputDirection] * scale;
        
        if (kindCountH != -1) {
            animCounterA += dirDx[kindCountH] * scaleAlt;
            animCounterB += dirDy[kindCountH] * scaleAlt;
        }
    }

    private void setAxis(int axis) {
        // A held key equal to the current inputDirection becomes the main axis. Any other held key
        // becomes the alternate, and the last one in index order wins.
        if (axis == inputDirection) {
            axisMainIndex = axis;
            return;
        }
        
        axisAltIndex = axis;
    }

    private boolean steer(int first, int second) {
        int oldY = animCounterA, oldZ = animCounterB;
        
        axisMainIndex = -1;
        axisAltIndex = -1;
        
        for (int idx = 0; idx < 4; idx++) {
            if ((Game.heldKeys & keyMask[idx]) != 0) {
                setAxis(idx);
            }
        }
        
        int prevInput = inputDirection;
        
        if (axisMainIndex == -1) {
            if (axisAltIndex == -1) {
                queueAction(second);
            } else {
                kindCountH = -1;
                
                if (mode == second) {
                    setActionWithTarget(axisAltIndex, second);
                } else {
                    setActionWithTarget(axisAltIndex, first);
                }
            }
        } else {
            // Directions pair by index ^ 1 (0 with 1, 2 with 3), so a held key opposite the main
            // one is dropped.
            if (axisAltIndex == (axisMainIndex ^ 1)) {
                axisAltIndex = -1;
            }
            
            kindCountH = axisAltIndex;
            
            if (kindCountH == 2) {
                if ((mode == 19 || mode == 14) && facing == 1) {
                    // mirror the helper to the other side
                    helper.flags ^= 1;
                    helper.stats[7] = -helper.stats[7];
                    int sIdx = helper.stats[5];
                    short s1 = sprites[helper.spriteIndex].moveTable[sIdx][0];
                    short s2 = sprites[helper.spriteIndex].moveTable[sIdx][2];
                    // Reflects stats[8] about (s1 + 2*s2) / 2: with s1 = 10 and s2 = 20, an offset
                    // of 15 becomes 35, and a second pass gives 15 again. The facing check above
                    // lets it run only when facing actually flips.
                    helper.stats[8] = (s1 + 2 * s2) - helper.stats[8];
                }
                
                facing = 0;
            }
            
            if (kindCountH == 3) {
                if ((mode == 19 || mode == 14) && facing == 0) {
                    helper.flags ^= 1;
                    helper.stats[7] = -helper.stats[7];
                    int sIdx = helper.stats[5];
                    short s1 = sprites[helper.spriteIndex].moveTable[sIdx][0];
                    short s2 = sprites[helper.spriteIndex].moveTable[sIdx][2];
                    // Same mirroring as for direction 2, run only when facing turns from 0 to 1.
                    helper.stats[8] = (s1 + 2 * s2) - helper.stats[8];
                }
                
                facing = 1;
            }
            
            setActionWithTarget(axisMainIndex, first);
        }
        
        if (mode == second) {
            animCounterA = 0;
            animCounterB = 0;
        }
        
        // kindCountG keeps the previous input direction after a change, and a held secondary
        // direction overrides it.
        if (inputDirection != prevInput) {
            kindCountG = prevInput;
        }
        
        if (kindCountH != -1) {
            kindCountG = kindCountH;
        }
        
        // Reports whether the velocity components differ from their values on entry.
        if (oldY != animCounterA || oldZ != animCounterB) {
            return true;
        }
        
        return false;
    }

    private static void setCurrentItem(int item, int amount) {
        // A negative item sets coins to -1 and leaves combo, ammo and cooldown as they were.
        if (item < 0) {
            coins = -1;
            return;
        }
        
        combo = item;
        coins = amount;
        Game.textFont.lineGap = 2;
        short[] ss = Game.textFont.wrapText(Game.getString(item), 192);
        short count = ss[0];
        ammo = 0;
        
        for (int idx = 0; idx < count; idx++) {
            if (ss[2 * idx + 2] > ammo) {
                ammo = ss[2 * idx + 2];
            }
        }
        
        // Total text block height: 3 lines of height 12 with gap 2 give 36 + 4 = 40. With zero
        // lines the result is -lineGap. ammo holds the widest line.
        cooldown = (count * Game.textFont.lineHeight()) + ((count - 1) * Game.textFont.lineGap);
    }
    
    private void attackTargets(boolean checkRange) {
        int[] box;
        
        // Without a hit box nothing is hit, and neither comboStep nor hitTally changes.
        if (!hasArea(box = getHitBox())) {
            return;
        }
        
        int damage, reach, hitType;
        
        if (mode == 6) {
            damage = 20;
            reach = 18;
            hitType = 1;
        } else if (mode == 9) {
            damage = 50;
            reach = 16;
            hitType = 0;
        } else if (mode == 11) {
            damage = 10;
            reach = 18;
            hitType = 1;
        } else if (mode == 16) {
            damage = 20;
            reach = 18;
            hitType = 1;
        } else if (mode == 20) {
            // energy / 33 - 1 picks the row: 33-65 gives 0, 66-98 gives 1, 99-131 gives 2.
            // updateMotion enters mode 20 only at 33 or more, so the index is never -1 from that
            // path.
            damage = defaultSizes[energy / 33 - 1];
            reach = rowOffset[energy / 33 - 1];
            hitType = 2;
        } else if (mode == 25 || mode == 26) {
            damage = activeUnit.stats[4];
            reach = 16;
            hitType = 0;
        } else if (mode == 29) {
            damage = 20;
            reach = 18;
            hitType = 1;
        } else {
            damage = 20;
            reach = 16;
            hitType = 0;
            
            // The last step of the formation sequence reaches 18 instead of 16.
            if (comboStep == formationOffsets[formationIndex].length - 1) {
                reach = 18;
            }
        }
        
        checkHitCarriers(box, checkRange, damage, player2, 12);
        
        if (mode == 20 && (animId == 61 || animId == 62)) {
            Game.triggerEffect(16);
        }
        
        if (mode == 20 && (animId == 59 || animId == 60)) {
            Game.startEffect(15);
        }
        
        for (int idx = 0; idx < Game.enemies.length; idx++) {
            Actor other;
            
            // checkRange limits hits to a 20-pixel vertical band (5120 = 20 << 8). Enemies at
            // exactly 20 pixels still count, but the three single actors below need less.
            if ((other = Game.enemies[idx]) != null
                    && other != this
                    && other.kind == 3
                    && (other.flags & 0x40000) == 0
                    && (!checkRange || Math.abs(posY - other.posY) <= 5120)
                    && rectsOverlap(box, other.getCornersRaw())) {
                if (mode == 20) {
                    if (Game.typeToSprite[Game.currentType] == 2 && (animId == 57 || animId == 58)) {
                        Game.playSound(6);
                    }
                    
                    // An animation 59 or 60 hit that passes testHit deals double damage.
                    if ((animId == 59 || animId == 60) && Game.testHit(this, other, 44)) {
                        other.attack(2 * damage, reach, 2);
                    } else {
                        other.attack(damage, reach, 2);
                    }
                } else {
                    Game.playSound(3);
                    other.attack(damage, reach, hitType);
                }
                
                hitTally = 500;
            }
        }
        
        if (Game.specialActor != null
                && Game.specialActor.kind != 0
                && (!checkRange || Math.abs(posY - Game.specialActor.posY) < 5120)
                && rectsOverlap(box, Game.specialActor.getCornersRaw())) {
            Game.specialActor.spawnHitEffect(damage, Game.specialActor.posX >> 8, Game.specialActor.posY >> 8);
        }
        
        if (Game.secondActor != null
                && Game.secondActor.kind != 0
                && (!checkRange || Math.abs(posY - Game.secondActor.posY) < 5120)
                && rectsOverlap(box, Game.secondActor.getCornersRaw())) {
            Game.playSound(3);
            Game.secondActor.applyDamage(damage);
        }
        
        if (Game.thirdActor != null
                && Game.thirdActor.kind != 0
                && (!checkRange || Math.abs(posY - Game.thirdActor.posY) < 5120)
                && rectsOverlap(box, Game.thirdActor.getCornersRaw())) {
            Game.playSound(3);
            Game.thirdActor.reduceHealth(damage);
        }
        
        // comboStep cycles 0, 1, 2 on every call that has a hit box, whether or not anything was
        // hit.
        comboStep = (comboStep + 1) % 3;
        hitTally = 500;
    }
    
    private void updateMotion(int first, int second) {
        // steer takes the arguments in the opposite order. This method's second is used when a
        // main direction is held, and its first is used when no key is held.
        steer(second, first);
        
        // Every mode except the charge goes through this branch. Mode 20 is reached below only
        // when no event actor is in state 9, the partner is not kind 0, mode is 0, 1, 22, 23, 14
        // or 19, key bit 1 was pressed and energy is at least 33.
        if (Game.eventActor != null && Game.eventActor.stats[2] == 9
                || Game.partner != null && Game.partner.kind == 0
                || mode != 0 && mode != 1 && mode != 22 && mode != 23 && mode != 14 && mode != 19
                || (Game.pressedKeys & 1) == 0
                || energy < 33) {
            if (mode == 0 || mode == 1) {
                if ((Game.eventActor == null || Game.eventActor.stats[2] != 9) && (Game.partner == null || Game.partner.kind != 0)) {
                    if ((Game.pressedKeys & 2) != 0 || (Game.pressedKeys & 8) != 0) {
                        if (chargeLevel > 0 && Game.upgradeLevels[10] > 1) {
                            setAction(6);
                        } else {
                            setAction(5);
                        }
                    } else if (Game.tapEnabled && ((Game.tapKeys & 4112) != 0 && facing == 0 || (Game.tapKeys & 8256) != 0 && facing == 1)) {
                        setAction(11);
                    }
                }
                
                if ((Game.pressedKeys & 16416) != 0) {
                    drawHitbox();
                }
                
                findNearestTarget();
                
                // Mode 0 stops after the pickup search, and mode 1 goes on to move.
                if (mode != 1) {
                    return;
                }
            } else if (mode == 22 || mode == 23) {
                if ((Game.pressedKeys & 16416) != 0 || (Game.repeatedKeys & 16416) != 0 && flashFrames[activeUnit.stats[1]] == 1) {
                    drawHitbox();
                }
                
                findNearestTarget();
                
                // Mode 22 stops after the pickup search, and mode 23 goes on to move.
                if (mode != 23) {
                    return;
                }
            }
            
            int speed = 0;
            
            switch (mode) {
                case 1: 
                case 19: 
                case 23: 
                    speed = 4;
                    break;
            }
            
            // Speed 4 becomes 1024 units per step. Modes other than 1, 19 and 23 use speed 0 and
            // only test the current spot.
            int nx = posX + dirDx[inputDirection] * (speed << 8);
            int ny = posY + dirDy[inputDirection] * (speed << 8);
            
            int ox = 0, oy = 0;
            int ax = nx, ay = ny;
            boolean clear, ok1, ok2;
            
            // clear tests the main direction alone, ok1 the secondary direction alone and ok2 both
            // combined. Without a secondary direction, all three equal clear.
            ok1 = ok2 = clear = isPathClear(nx, ny, true);
            
            if (kindCountH != -1) {
                int bx = posX + dirDx[kindCountH] * (speed << 8);
                int by = posY + dirDy[kindCountH] * (speed << 8);
                int cx = ax + dirDx[kindCountH] * (speed << 8);
                int cy = ay + dirDy[kindCountH] * (speed << 8);
                
                ok1 = isPathClear(bx, by, true);
                ok2 = isPathClear(cx, cy, true);
            }
            
            if (!clear || !ok1 || !ok2) {
                if (!clear) {
                    if (inputDirection <= 1) {
                        animCounterB = 0;
                    } else {
                        animCounterA = 0;
                    }
                }
                
                if (kindCountH != -1) {
                    if (kindCountH <= 1) {
                        animCounterB = 0;
                    } else {
                        animCounterA = 0;
                    }
                }
                
                if (!clear) {
                    // try to slide sideways past the obstacle
                    if (kindCountG == -1 || kindCountG == (inputDirection ^ 1)) {
                        kindCountG = inputDirection ^ 2;
                    }
                    
                    // The sideways slide runs at half speed, using << 7 instead of << 8, so speed
                    // 4 gives 512, which is two pixels.
                    int bx = (speed * dirDx[kindCountG]) << 7;
                    int by = (speed * dirDy[kindCountG]) << 7;
                    
                    if (!isPathClear(posX + bx, posY + by, true)) {
                        kindCountG = ((inputDirection != 2 && inputDirection != 3) ? 2 : 0) + Game.randomInt(2);
                        bx = (speed * dirDx[kindCountG]) << 7;
                        by = (speed * dirDy[kindCountG]) << 7;
                    }
                    
                    if (isPathClear(posX + bx, posY + by, true)) {
                        animCounterA = bx;
                        animCounterB = by;
                    }
                }
            }
            
            if (kindCountE != -1) {
                setMoveDirection(kindCountE);
            }
            
            // A queued action in hits runs only when the combined diagonal step is clear.
            // Otherwise the first action is set and all key state in Game is cleared. hits and
            // kindCountE are consumed either way.
            if (hits != -1 && ok2) {
                setAction(hits);
            } else {
                setAction(first);
                Game.keyEvents = 0;
                Game.heldKeys = 0;
                Game.pressedKeys = 0;
                Game.repeatedKeys = 0;
            }
            
            hits = -1;
            kindCountE = -1;
            return;
        }
        
        // The timer is reset before the busy and transition checks, so it is reset even when the
        // charge does not start.
        Game.timerRemaining = 4000L;
        
        for (int idx = 0; idx < Game.busyFlags.length; idx++) {
            if (Game.busyFlags[idx]) {
                return;
            }
        }
        
        if (Game.inTransition) {
            return;
        }
        
        if (helper != null) {
            helper.kind = 0;
        }
        
        setAction(20);
        Game.playSound(-1);
    }
    
    private void nudge() {
        int prevX = posX, prevY = posY;
        
        // Only the first held direction in index order moves, 5 pixels on x or 3 on y. A blocked
        // result reverts the whole step.
        for (int idx = 0; idx < 4; idx++) {
            if ((Game.heldKeys & keyMask[idx]) != 0) {
                posX += (5 * dirDx[idx]) << 8;
                posY += (3 * dirDy[idx]) << 8;
                break;
            }
        }
        
        if (!isPathClear(posX, posY, false)) {
            posX = prevX;
            posY = prevY;
        }
    }
    
    private void drawShadow(Graphics graphics) {
        // spriteSets[7] is shared, so its palette is set before every draw.
        Game.spriteSets[7].setPalette(Game.typeToSprite[Game.currentType]);
        int[] box;
        int half = ((box = getCornersRaw())[2] - box[0]) >> 1;
        int x = (player.posX >> 8) + box[0] + half + Game.viewOffsetX;
        // The shadow's y combines this actor's posY with player.posY, and kinds 2 and 3 raise it
        // by gridSize or stats[20].
        int y = ((posY + player.posY) >> 8) + Game.viewOffsetY;
        
        if (kind == 2) {
            y -= gridSize;
        }
        
        if (kind == 3) {
            y -= stats[20];
        }
        
        Game.spriteSets[7].drawFrame(graphics, 0, x, y, 0);
    }
    
    private void pushNeighbors() {
        int[] bounds = getBounds();
        // Fixed-point bounds are shifted to pixels to compare against getCornersRaw.
        int[] myBox = {bounds[0] >> 8, bounds[1] >> 8, bounds[2] >> 8, bounds[3] >> 8};
        
        for (int idx = 0; idx < Game.objects.length; idx++) {
            Actor other;
            
            if ((other = Game.objects[idx]) != null && other.kind == 9 && actionTable[other.stats[1]][4] != 0) {
                int[] otherBox = other.getCornersRaw();
                // Outside mode 12, only objects in front that face the other way are turned to
                // this actor's facing. In mode 12, only objects behind with the same facing are
                // turned, and they are turned the opposite way.
                boolean facingMatch = mode != 12 && other.facing != facing && ((posX > other.posX && facing == 0) || (posX <= other.posX && facing == 1));
                boolean sameMatch = mode == 12 && other.facing == facing && ((posX < other.posX && facing == 0) || (posX >= other.posX && facing == 1));
                
                if ((facingMatch || sameMatch)
                        && Math.abs(other.posY - posY) < 5120
                        && rectsOverlap(otherBox, myBox)) {
                    if (mode == 12) {
                        other.facing = Math.abs(facing - 1);
                    } else {
                        other.facing = facing;
                    }
                    
                    // Advances the object to the next actionTable row, which must exist. Its
                    // animation is that row's base plus its facing.
                    other.stats[1]++;
                    other.setParam(0);
                    other.setAnimation(actionTable[other.stats[1]][1] + other.facing);
                }
            }
        }
    }
    
    private void updateLinked() {
        if (helper.stats[0] != 1 && helper.stats[0] != 2) {
            return;
        }
        
        // Nothing is moved when animCounter equals animPhase.
        if (animCounter == animPhase) {
            return;
        }
        
        int[] box;
        
        if (hasArea(box = getHitBox())) {
            // The helper sits one pixel (256) below this actor. Horizontally it is placed at
            // box[0] when facing 1 and at box[2] otherwise, less stats[8], and the path value is
            // negated for facing 1.
            helper.posY = posY + 256;
            
            if (facing == 1) {
                helper.posX = (box[0] - helper.stats[8]) << 8;
                
                if (mode == 13) {
                    helper.stats[7] = -Game.carryPaths[helper.stats[11]].stats[animPhase];
                } else if (mode == 15) {
                    helper.stats[7] = -Game.carryPaths[helper.stats[12]].stats[animPhase];
                } else if (mode == 18) {
                    helper.stats[7] = -Game.carryPaths[helper.stats[13]].stats[animPhase];
                } else if (mode == 14) {
                    // Mode 14 takes the path index from attackIndex(43) - 1 rather than animPhase.
                    helper.stats[7] = -Game.carryPaths[helper.stats[13]].stats[sprites[spriteIndex].attackIndex(43) - 1];
                }
            } else {
                helper.posX = (box[2] - helper.stats[8]) << 8;
                
                if (mode == 13) {
                    helper.stats[7] = Game.carryPaths[helper.stats[11]].stats[animPhase];
                } else if (mode == 15) {
                    helper.stats[7] = Game.carryPaths[helper.stats[12]].stats[animPhase];
                } else if (mode == 18) {
                    helper.stats[7] = Game.carryPaths[helper.stats[13]].stats[animPhase];
                } else if (mode == 14) {
                    helper.stats[7] = Game.carryPaths[helper.stats[13]].stats[sprites[spriteIndex].attackIndex(43) - 1];
                }
            }
            
            helper.stats[6] = (helper.posY >> 8) - box[1] + helper.stats[9];
            return;
        }
        
        // With no hit box in mode 15, the helper gets stats[10] of 15 or -15 by facing and is set
        // to state 3.
        if (mode == 15) {
            helper.stats[10] = (facing == 1) ? 15 : -15;
            helper.setParam(3);
            helper.updateState2();
            Game.playSound(13);
        }
    }
    
    private void knockBack() {
        int[] box;
        
        // Only phases 0, 4 and 8 of animation 41 + facing hit traps, while animation 15 + facing
        // hits on every phase.
        if (((animId == 41 + facing) && (animPhase == 0 || animPhase == 4 || animPhase == 8)) || animId == 15 + facing) {
            if (hasArea(box = getHitBox())) {
                for (int idx = 0; idx < Game.traps.length; idx++) {
                    Actor other;
                    if ((other = Game.traps[idx]) != null && other != this && other.kind == 10 && other.stats[0] == 0 && other.stats[3] == 0 && Math.abs(posY - other.posY) <= 5120) {
                        int[] otherCorners = other.computeCorners(other.posX, other.posY);
                        
                        // Trap corners 0,1 and 4,5 are used as the opposite corners of its box.
                        if (rectsOverlap(box, new int[] {otherCorners[0], otherCorners[1], otherCorners[4], otherCorners[5]})) {
                            other.setParam(7);
                            // Moves the trap 1000 pixels down (256000 = 1000 << 8), far outside
                            // the 20-pixel band, so this check no longer matches it.
                            other.posY += 256000;
                        }
                    }
                }
            }
        }
    }
    
    private static int[] getCornersAt(int x, int y) {
        int[] corners;
        (corners = new int[4])[0] = boundsBox[0] + x;
        corners[1] = boundsBox[1] + y;
        corners[2] = boundsBox[2] + x;
        corners[3] = boundsBox[3] + y;
        return corners;
    }
    
    private boolean hasNearbyEnemy() {
        for (int idx = 0; idx < Game.enemies.length; idx++) {
            Actor other;
            
            // Counts enemies within 20 pixels vertically and 60 pixels horizontally (15360 = 60 <<
            // 8), on the facing side or at the same x.
            if ((other = Game.enemies[idx]) != null
                    && other.kind == 3
                    && other.stats[0] != 3
                    && other.stats[0] != 4
                    && other.stats[0] != 9
                    && other.stats[0] != 21
                    && (other.flags & 0x40000) == 0
                    && Math.abs(other.posY - posY) < 5120
                    && Math.abs(other.posX - posX) < 15360
                    && ((facing == 1 && posX <= other.posX) || (facing == 0 && posX >= other.posX))) {
                return true;
            }
        }
        return false;
    }
    
    private void findNearestTarget() {
        Actor nearest = null;
        int nearestDist = 0;
        
        for (int idx = 0; idx < Game.pickups.length; idx++) {
            Actor cand = Game.pickups[idx];
            boolean hit = false;
            
            if (cand != null && cand.kind == 14 && (cand.flags & 0x40000) == 0) {
                if (cand.stats[0] == 0 && bodyHeight[cand.stats[1]] == 1 && rectsOverlap(getCorners(), cand.getCorners())) {
                    hit = true;
                }
                
                if (hit) {
                    int dx = posX - cand.posX;
                    int dy = posY - cand.posY;
                    // The squared distance is in fixed-point units. Past 46340 units (about 181
                    // pixels) on one axis, a square leaves int range.
                    int dist = dx * dx + dy * dy;
                    
                    if (nearest == null || dist < nearestDist) {
                        nearest = cand;
                        nearestDist = dist;
                    }
                }
            }
        }
        
        if (nearest != null) {
            // A pickup with a lower stats[1] than the active unit is ignored. An equal one adds
            // its stats[3] and is removed by setting kind 0. A higher one replaces the active unit
            // and starts action 21.
            if (activeUnit == null || activeUnit.stats[1] <= nearest.stats[1]) {
                if (activeUnit == null || activeUnit.stats[1] != nearest.stats[1]) {
                    activeUnit = nearest;
                    setAction(21);
                } else {
                    activeUnit.stats[3] += nearest.stats[3];
                    nearest.kind = 0;
                }
            }
        }
    }
    
    private Actor findNearestEnemy() {
        int bestDist = Integer.MAX_VALUE;
        Actor best = null;
        
        for (int idx = 0; idx < Game.enemies.length; idx++) {
            Actor cand;
            // Nearest is measured by horizontal distance only, strictly ahead and within 20 pixels
            // vertically. Ties keep the earlier slot, and cand.posX + player.posX must lie between
            // 0 and 240 pixels (61440 = 240 << 8).
            if ((cand = Game.enemies[idx]) != null
                    && cand.kind == 3
                    && Math.abs(cand.posY - posY) <= 5120
                    && cand.stats[0] != 2
                    && cand.stats[0] != 3
                    && cand.stats[0] != 4
                    && cand.stats[0] != 9
                    && cand.stats[0] != 19
                    && cand.stats[0] != 21
                    && cand.stats[0] != 20
                    && (cand.flags & 0x40000) == 0
                    && ((facing == 1 && cand.posX > posX) || (facing == 0 && cand.posX < posX))
                    && Math.abs(cand.posX - posX) < bestDist
                    && cand.posX + player.posX > 0
                    && cand.posX + player.posX < 61440) {
                bestDist = Math.abs(cand.posX - posX);
                best = cand;
            }
        }
        
        return best;
    }
}
