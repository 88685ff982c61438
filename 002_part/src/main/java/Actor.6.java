public final class Actor {
    public int facing = 0;
    /**
     * Positions are fixed point with 8 fractional bits, so >> 8 gives pixels; 5120 is 20 px, 1280
     * is 5 px and 61440 is 240 px.
     */
    public int posX;
    public int posY;
    public int prevX;
    public int offsetX;
    public int flags;
    public static SpriteSheet[] sheets;
    public byte spriteIndex = -1;
    public short animId;
    public short frame;
    public short animId2;
    public short attackCooldown;
    public byte delay;
    public byte effect;
    public byte kind;
    public int[] stats;
    public boolean marked = false;
    public static Actor player;
    public static Actor player2;
    public static Actor companion;
    public static int lastObjId = 32767;
    public static final int[][] speedTable = {{0, 0, 0, 0, 0}, {5, 5, 1, 1, -5}, {10, 10, 2, 2, -10}};
    public static int counter;
    public static int timer;
    public static int offset;
    public static int range;
    public static int step;
    public static int phase;
    public static int gridSize;
    public static final int[] dirDx;
    public static final int[] dirDy;
    public static int hitFrameSet;
    public int specialCooldown;
    public static final int[] hitFramesA;
    public static final int[] hitFramesB;
    public static final int[] hitFramesC;
    public static final int[] hitFramesD;
    public static int areaIndex;
    public static final int[][] levelTable;
    public static final int[] areaKinds;

    private void takeHit(int damage, int hitAnim, int killType) {
        // Hits are ignored off screen and while flag 0x40000 is set; stats[0] values 3, 21, 4 and
        // 9 ignore them as well.
        if (isOnScreen(getCorners()) && (flags & 0x40000) == 0) {
            if (stats[0] != 3 && stats[0] != 21 && stats[0] != 4 && stats[0] != 9) {
                stats[21]++;
                Platformer.playSound(spriteIndex == 1 ? 9 : Platformer.stageKinds[Platformer.stageIndex] == 2 ? 16 : 10);
                stats[5] -= damage;
                // stats[0] values 16 and 17 take the damage but show no reaction and never reach
                // the death branch.
                if (stats[0] != 16 && stats[0] != 17) {
                    if (stats[5] <= 0) {
                        if (stats[20] != 0 && stats[1] != 3 && stats[1] != 4) {
                            setParam(21);
                            setAnimation(42 + facing);
                        } else {
                            // release the actor this one was linked to
                            if (stats[13] != -1) {
                                // stats[13] is an index into Platformer.actorTable; it is reset to
                                // -1 so the link is released only once.
                                Platformer.actorTable[stats[13]].flags &= ~0x40000;
                                stats[13] = -1;
                            }
                            setParam(3);
                            setAnimation(22 + facing);
                        }
                        // count the kill by grade and spawn its popup
                        switch (killType) {
                            case 0:
                                Platformer.hitsA++;
                                Platformer.addObject(new Actor((byte) 29, new int[]{Platformer.hitSpritesA[Platformer.hitSpriteSet], 384}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++lastObjId), (byte) 7);
                                break;
                            case 1:
                                Platformer.hitsB++;
                                Platformer.addObject(new Actor((byte) 29, new int[]{Platformer.hitSpritesB[Platformer.hitSpriteSet], 387}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++lastObjId), (byte) 7);
                                break;
                            case 2:
                                Platformer.hitsC++;
                                Platformer.addObject(new Actor((byte) 29, new int[]{Platformer.hitSpritesC[Platformer.hitSpriteSet], 385}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++lastObjId), (byte) 7);
                                break;
                            case 3:
                                Platformer.hitsD++;
                                Platformer.addObject(new Actor((byte) 29, new int[]{Platformer.hitSpritesD[Platformer.hitSpriteSet], 386}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++lastObjId), (byte) 7);
                                Platformer.playSound(-1);
                                break;
                            default:
                                break;
                        }
                        Platformer.refreshView();
                        companion.setAnimation(2);
                        if (spriteIndex == 1) {
                            Platformer.playSound(9);
                            return;
                        }
                        if (Platformer.stageKinds[Platformer.stageIndex] == 2) {
                            Platformer.playSound(16);
                            return;
                        }
                        Platformer.playSound(10);
                        return;
                    }
                    if (stats[1] == 3) {
                        setParam(2);
                        setAnimation(16 + facing);
                    } else {
                        if (stats[13] != -1) {
                            setParam(27);
                            setAnimation(levelTable[Platformer.actorTable[stats[13]].stats[1]][4] + facing);
                            return;
                        }
                        if (hitAnim == 18 || hitAnim == 40 || hitAnim == 48) {
                            setParam(9);
                            setAnimation(hitAnim + facing);
                            return;
                        }
                        // Hit animation 42 is scored as a grade A kill, with its popup at
                        // player2's position, even though health stays above zero.
                        if (hitAnim == 42) {
                            Platformer.hitsA++;
                            Platformer.addObject(new Actor((byte) 29, new int[]{Platformer.hitSpritesA[Platformer.hitSpriteSet], 384}, -1,
                                    player2.posX >> 8, player2.posY >> 8, ++lastObjId), (byte) 7);
                            setParam(19);
                            setAnimation(hitAnim + facing);
                            Platformer.refreshView();
                            // Moves the actor 1000 px down.
                            posY += 256000;
                            flags |= 0x100000;
                            companion.setAnimation(2);
                            return;
                        }
                        setParam(2);
                        setAnimation(hitAnim + facing);
                    }
                    // These resets run only on the paths that fall through; the paths that return
                    // keep the current animation state.
                    animId2 = -1;
                    frame = 0;
                    attackCooldown = 0;
                }
            }
        }
    }

    private void setSpeech(int textId, int duration) {
        // A negative id only ends the current speech by setting stats[16] to -1; text, width and
        // height are left as they are.
        if (textId < 0) {
            stats[16] = -1;
            return;
        }
        stats[15] = textId;
        stats[16] = duration;
        // The spacing is set here because the height below is computed from it.
        Platformer.font.lineSpacing = 2;
        // wrapped text: [0] holds the line count, then a pair per line with the width second
        short[] lines = Platformer.font.wrap(Platformer.getText(textId), 192);
        short lineCount = lines[0];
        stats[17] = 0;
        for (int i = 0; i < lineCount; i++) {
            if (lines[2 * i + 2] > stats[17]) {
                stats[17] = lines[2 * i + 2];
            }
        }
        // Example: 3 lines, line height 10 and spacing 2 give 3*10 + 2*2 = 34.
        stats[18] = lineCount * Platformer.font.getLineHeight() + (lineCount - 1) * Platformer.font.lineSpacing;
    }

    private void setDirection(int dir) {
        // Only directions 2 and 3 change facing; 0 and 1 keep the current facing.
        if (dir == 3) {
            facing = 1;
        }
        if (dir == 2) {
            facing = 0;
        }
        stats[2] = dir;
    }

    /**
     * Animations come in pairs offset by facing; 8 is used when the actor was facing away from the
     * target and turns around.
     */
    private void selectAction() {
        int anim;
        if (stats[2] == 0) {
            anim = 2;
        } else if (stats[2] == 1) {
            anim = 4;
        } else if (facing == 1 && posX > player2.posX) {
            setDirection(2);
            anim = 8;
        } else if (facing == 0 && posX < player2.posX) {
            setDirection(3);
            anim = 8;
        } else {
            anim = 6;
        }
        setAnimation(anim + facing);
    }

    private boolean isBlocked(int x, int y) {
        int[] box = getCornersAt(x >> 8, y >> 8);
        for (int i = 0; i < Platformer.actors.length; i++) {
            Actor other;
            if ((other = Platformer.actors[i]) != null && other != this && other.kind == 3 && (other.flags & 0x40000) == 0
                    && Math.abs(posY - other.posY) < 5120 && overlaps(box, other.getCorners())) {
                return true;
            }
        }
        return false;
    }

    private void approachTarget() {
        // This roll is drawn before the wait check, so the random stream advances on every tick,
        // even waiting ones.
        int r = Platformer.rnd(100);
        // stats[14] is a wait counter: while it stays above zero the tick ends, and the tick that
        // reaches zero runs on.
        if (stats[14] > 0) {
            stats[14]--;
            if (stats[14] > 0) return;
        }

        setDirection(posX > player2.posX ? 2 : 3);
        setAnimation(0 + facing);

        // Only while posX + player.posX lies between 0 and 240 px does the actor attack or stand;
        // the code below runs only outside that band.
        if (posX + player.posX > 0 && posX + player.posX < 61440) {
            if (Math.abs(posX - player2.posX) < stats[10] + 51200 && Math.abs(posY - player2.posY) < 25600 && r < 70) {
                setParam(8);
                setAnimation(12 + facing);
            } else {
                setAnimation(0 + facing);
            }
            return;
        }

        if (isLastFrame() || (animId >= 0 && animId <= 1)) {
            // A higher stats[3] makes this pause rarer; a pause idles the actor for stats[8]
            // ticks.
            if (Platformer.rnd(100) > stats[3]) {
                setAnimation(0 + facing);
                stats[14] = stats[8];
            }
        }
    }

    private void combatTick() {
        int r = Platformer.rnd(100);

        avoidObstacles();

        if (stats[14] > 0) {
            stats[14]--;
            if (stats[14] > 0) return;
        }


        // Special attack: needs a nonzero stats[12], the target closer than stats[10] minus 20 px,
        // a 35% roll and an expired specialCooldown.
        if (stats[12] != 0 && Math.abs(posX - player2.posX) < stats[10] - 5120) {
            if (r < 35) {
                if (specialCooldown <= 0) {
                    setParam(11);
                    setAnimation(36 + facing);
                    return;
                }
            }
        }

        // When stats[1] is 1 the actor also backs off if the target is nearer than stats[10] minus
        // 20 px, holding a ring of stats[10] plus or minus 20 px around it.
        if (stats[1] == 1) {
            boolean away = (posX - player2.posX) > stats[10] + 5120 && posX > player2.posX
                    || (player2.posX - posX) < stats[10] - 5120 && posX < player2.posX && stats[1] == 1
                    || posX + player.posX + 5632 > 61440;
            boolean en = (posX - player2.posX) < stats[10] - 5120 && posX > player2.posX && stats[1] == 1
                    || (player2.posX - posX) > stats[10] + 5120 && posX < player2.posX
                    || posX + player.posX - 5632 < 0;
            if (away) {
                setDirection(2);
                selectAction();
            } else if (en) {
                setDirection(3);
                selectAction();
            } else if (posY - player2.posY > 5120) {
                setDirection(0);
                selectAction();
            } else if (player2.posY - posY > 5120) {
                setDirection(1);
                selectAction();
            } else {
                setDirection(posX > player2.posX ? 2 : 3);
                setAnimation(0 + facing);
            }
        } else {
            boolean fAway = (posX - player2.posX) > stats[10] + 5120 && posX > player2.posX
                    || posX + player.posX + 5632 > 61440;
            boolean eFwd = (player2.posX - posX) > stats[10] + 5120 && posX < player2.posX
                    || posX + player.posX - 5632 < 0;
            if (fAway) {
                setDirection(2);
                selectAction();
            } else if (eFwd) {
                setDirection(3);
                selectAction();
            } else if (posY - player2.posY > 5120) {
                setDirection(0);
                selectAction();
            } else if (player2.posY - posY > 5120) {
                setDirection(1);
                selectAction();
            } else {
                setDirection(posX > player2.posX ? 2 : 3);
                setAnimation(0 + facing);
            }
        }

        if (!avoidObstacles()) return;

        if (isLastFrame() || (animId >= 0 && animId <= 1)) {
            if (Platformer.rnd(100) > stats[3]) {
                setAnimation(0 + facing);
                stats[14] = stats[8];
                return;
            }
        }

        if (animId >= 0 && animId <= 1) {
            // count allies standing between this actor and the target
            int nearby = 0;
            int dist = Math.abs(posX - player2.posX);
            for (int i = 0; i < Platformer.actors.length; i++) {
                if (Platformer.actors[i] != null && Platformer.actors[i] != this && Platformer.actors[i].kind == 3
                        && ((Platformer.actors[i].flags & 0x40000) == 0 && Math.abs(posY - Platformer.actors[i].posY) < 5120
                        && dist > Math.abs(posX - Platformer.actors[i].posX) && dist > Math.abs(Platformer.actors[i].posX - player2.posX)))
                    nearby++;
            }
            if (stats[12] != 0 && nearby >= 2 && Platformer.rnd(100) < 35 && specialCooldown <= 0) {
                setParam(11);
                setAnimation(36 + facing);
                return;
            }

            setAnimation(12 + facing);
            setParam(8);
        }
    }

    private void pursueTarget() {
        avoidObstacles();

        if (stats[14] > 0) {
            stats[14]--;
            if (stats[14] > 0) return;
        }

        boolean chase = false;
        if (frame >= 4) chase = true;
        if (animId >= 0 && animId <= 1) {
            chase = true;
        }
        if (!chase) return;
        // Only actors whose stats[20] equals gridSize move on past here.
        if (gridSize != stats[20]) return;

        {
            final int sxTest = (posX + player.posX - offsetX >> 8) + Platformer.scrollX;

            // Lunge: 30% roll, target 76 to 116 px away horizontally and within 20 px vertically,
            // and the screen x inside the map width.
            if (Platformer.rnd(10) < 3 && Math.abs(posX - player2.posX) < 29696 && Math.abs(posX - player2.posX) > 19456 && Math.abs(posY - player2.posY) < 5120 && sxTest > 0 && sxTest < Platformer.mapWidth) {
                // The empty branches skip the lunge whenever the actor is not facing the target.
                if (posX <= player2.posX && facing != 1) {
                } else {
                    if (posX > player2.posX && facing != 0) {
                    } else {
                        setParam(6);
                        setAnimation(44 + facing);
                        stats[14] = stats[8];
                        return;
                    }
                }
            }
        }

        int vdir = -1, hdir = -1;
        // stats[9] is a horizontal dead zone; within it only vertical movement is chosen.
        if (posX + stats[9] < player2.posX) hdir = 3;
        else if (posX - stats[9] > player2.posX) hdir = 2;
        if (posY - player2.posY >= 5120) vdir = 0;
        else if (player2.posY - posY >= 5120) vdir = 1;
        setDirection(posX < player2.posX ? 3 : 2);
        if (hdir == -1 && vdir == -1) {
            setAnimation(0 + facing);
        } else {
            // A coin flip decides whether the horizontal or the vertical axis is tried first; the
            // other one is used only when the first has no offset.
            if (Platformer.rnd(2) == 1) {
                setDirection(hdir != -1 ? hdir : vdir);
            } else {
                setDirection(vdir != -1 ? vdir : hdir);
            }
            selectAction();
        }

        avoidObstacles();

        if (isLastFrame() || (animId >= 0 && animId <= 1)) {
            if (Platformer.rnd(100) > stats[3]) {
                setAnimation(0 + facing);
                stats[14] = stats[8];
                return;
            }
        }

        if (animId >= 0 && animId <= 1) {
            // only one ally attacks at a time
            for (int i = 0; i < Platformer.actors.length; i++) {
                if (Platformer.actors[i] != null && Platformer.actors[i] != this &&
                        Platformer.actors[i].kind == 3 && ((Platformer.actors[i].flags & 0x40000) == 0) &&
                        Platformer.actors[i].stats[0] == 6) {
                    setAnimation(0 + facing);
                    stats[14] = stats[8];
                    return;
                }
            }

            setParam(6);
            int r = Platformer.rnd(10);
            // For stats[1] of 4: rnd(10) results 0 to 2 pick animation 61, 3 to 6 pick 63, the
            // rest pick 10.
            if (stats[1] == 4 && r < 3) setAnimation(61 + facing);
            else if (stats[1] == 4 && r < 7) setAnimation(63 + facing);
            else setAnimation(10 + facing);
            // stats[21] rises on every attack started and on every hit taken in takeHit.
            stats[21]++;
        }
    }

    private void chaseTarget() {
        if (stats[14] > 0) {
            stats[14]--;
            if (stats[14] > 0) return;
        }

        boolean chase = false;
        if (frame >= 4) chase = true;
        if (animId >= 0 && animId <= 1) {
            chase = true;
        }
        if (!chase) return;

        // After two counted attacks or hits the actor answers at once: 60% animation 10, otherwise
        // animation 63, and the count restarts.
        if (stats[21] >= 2) {
            stats[21] = 0;
            if (Platformer.rnd(100) < 60) {
                setParam(6);
                setAnimation(10 + facing);
            } else {
                setParam(23);
                setAnimation(63 + facing);
            }
            return;
        }

        {
            final int sxTest = (posX + player.posX - offsetX >> 8) + Platformer.scrollX;

            if (Platformer.rnd(10) < 3 && Math.abs(posX - player2.posX) < 29696 && Math.abs(posX - player2.posX) > 19456 && Math.abs(posY - player2.posY) < 5120 && sxTest > 0 && sxTest < Platformer.mapWidth) {
                if (posX <= player2.posX && facing != 1) {
                } else {
                    if (posX > player2.posX && facing != 0) {
                    } else {
                        setParam(6);
                        setAnimation(44 + facing);
                        stats[14] = stats[8];
                        return;
                    }
                }
            }
        }

        int vdir = -1, hdir = -1;
        if (posX + stats[9] < player2.posX) hdir = 3;
        else if (posX - stats[9] > player2.posX) hdir = 2;
        // Unlike pursueTarget, a gap of exactly 20 px does not count as a vertical offset here.
        if (posY - player2.posY > 5120) vdir = 0;
        else if (player2.posY - posY > 5120) vdir = 1;
        setDirection(posX < player2.posX ? 3 : 2);
        if (hdir == -1 && vdir == -1) {
            setAnimation(0 + facing);
        } else {
            if (Platformer.rnd(2) == 1) {
                setDirection(hdir != -1 ? hdir : vdir);
            } else {
                setDirection(vdir != -1 ? vdir : hdir);
            }
            selectAction();
        }

        avoidObstacles();

        if (isLastFrame() || (animId >= 0 && animId <= 1)) {
            if (Platformer.rnd(100) > stats[3]) {
                setAnimation(0 + facing);
                stats[14] = stats[8];
                return;
            }
        }

        if (animId >= 0 && animId <= 1) {
            for (int i = 0; i < Platformer.actors.length; i++) {
                if (Platformer.actors[i] != null && Platformer.actors[i] != this &&
                        Platformer.actors[i].kind == 3 && ((Platformer.actors[i].flags & 0x40000) == 0) &&
                        Platformer.actors[i].stats[0] == 6) {
                    setAnimation(0 + facing);
                    stats[14] = stats[8];
                    return;
                }
            }

            setParam(6);
            setAnimation(10 + facing);
            stats[21]++;
        }
    }

    private boolean avoidObstacles() {
        // Only walking animations 2 to 7 are probed, so idle or attacking actors never turn away
        // from walls here.
        if (animId >= 2 && animId <= 7) {
            // probe a few tiles ahead in the walking direction
            int x = posX + dirDx[stats[2]] * 1280;
            int y = posY + dirDy[stats[2]] * 1280;
            if (!isPathClear(x, y, true) || isBlocked(x, y)) {
                int dir = Platformer.rnd(4);
                // The new direction always differs from the current one: a roll equal to stats[2]
                // is bumped to the next of the four.
                if (dir == stats[2]) dir = (dir + 1) % 4;
                setDirection(dir);
                selectAction();
                // The 10-tick wait keeps the new heading from being overridden at once by the
                // steering code.
                stats[14] = 10;
                // Half the time the actor also stops and false is returned, so combatTick skips
                // its attack step this tick.
                if (Platformer.rnd(10) < 5) {
                    setAnimation(0 + facing);
                    return false;
                }
            }
        }
        return true;
    }

    private void retreat() {
        if (stats[14] > 0) {
            stats[14]--;
            if (stats[14] > 0) return;
        }

        int r = Platformer.rnd(stats[9]);
        // A random extra of up to stats[9] is added to the stop distance, so different actors stop
        // at different ranges.
        if (Math.abs(posX - player2.posX) > stats[9] + r) {
            setParam(5);
            setAnimation(0 + facing);
            stats[14] = stats[8];
            return;
        }

        // Moves toward larger x when the actor is already at larger x than the target, and the
        // reverse, so the gap grows.
        int dir = posX > player2.posX ? 3 : 2;
        setDirection(dir);
        selectAction();
        avoidObstacles();
    }

}
