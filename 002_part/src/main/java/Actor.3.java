import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Damage equal to this value skips the collision-area check and the mode 20/30 check in
     * takeDamage.
     */
    public static short defaultDamage = 100;
    /**
     * 0 or 1, added to base animation ids that come as left/right pairs.
     */
    public int facing = 0;

    // Positions are fixed point with 8 fractional bits
    public int posX;
    public int posY;
    public int moveX;
    public int moveY;
    public int prevX;
    public int prevY;
    public int flags;
    public static Sprite[] sprites;
    public byte spriteIndex = -1;
    public short frameIndex;
    public short frameTime;
    public byte layer = -1;
    public int[] trajectory;
    public byte variant;
    public byte kind;
    public int[] stats;
    public short lifeTime;
    public Actor owner = null;
    public static Actor player;
    public static Actor player2;
    public static Actor companion;
    /**
     * Ids are taken with pre-increment, so the first one handed out is 32768.
     */
    public static int nextId = 32767;
    public static int[] scratch = new int[32];
    public static final int[][] offsetTable = {{0, 0, 0, 0, 0}, {5, 5, 1, 1, -5}, {10, 10, 2, 2, -10}};
    public static int frameCounter;
    public static int mode;
    public static int hits;
    public static int prevMode;
    public static int inputDirection;
    public static int heldKey;
    public static int kindCountH;
    public static int comboCount;
    public static int deaths;
    public static int chargeTime;
    public static int aggression;
    public static int attackTimer;
    public static int animCounterA;
    public static int animCounterB;
    public static int savedX;
    public static int savedY;
    public static int lastHitId;
    public static boolean busy = false;
    public static int formationIndex;
    public static int chargeLevel;
    public static int counterK;
    public static Actor escortUnit;
    public static Actor helper;
    public static Actor activeUnit;
    public static Actor bossActor;
    public static Actor bossTarget;
    public static Actor foundUnit;
    public static int chargeLevel2;
    public static Actor capturedTarget;
    public static int mountId;
    public static final int[][] formationOffsets;
    public static final int[] chargeAnimIds;
    public static final int[] slotAnimIds;
    public static int slot;
    public static boolean locked;
    public static int rangeX;
    public static int rangeY;
    public static int attackCount;
    public static final int[] rankTable;
    public static final int[][] actionTable;
    public static final int[][] actionTable2;
    public static final int[][] attackTable;
    public static int dropIndex;
    public static final int[][] lookupTable;

    /**
     * Clears pending input and attack state, then puts the actor back on its mount if mountId
     * names a kind-15 actor.
     */
    public final void resetActionState() {

        Actor.kindCountH = -1;
        Actor.heldKey = -1;
        Actor.hits = -1;

        // One mask clears bits 0x1, 0x40000 and 0x80000.
        this.flags &= ~0xc0001;

        Actor.prevMode = -1;
        Actor.lastHitId = -1;

        Game.keyLocked = false;
        Game.cursorX = 0;
        Game.cursorY = 0;

        Actor.attackTimer = 0;

        // Get back on the mount this actor is linked to
        if (Actor.mountId != -1) {

            // mountId must resolve to a valid index in allActors.
            int index = Game.indexOfId(Actor.mountId);

            Actor mount;

            if ((mount = Game.allActors[index]).kind == 15) {

                this.owner = mount;

                this.owner.setParam(2);
                this.owner.setAnimation(3);

                // The mount is moved to the rider, not the rider to the mount.
                this.owner.posX = this.posX;
                this.owner.posY = this.posY;

                // Hands the current deaths value to the mount, as updateAi does when mounting.
                this.owner.stats[15] = Actor.deaths;

                this.setAction(30);
            }
        }
    }

    /**
     * Acts on player2 and the shared deaths counter, not on an instance. Ignored in modes 2 and
     * 57, and for damage of zero or less.
     */
    private static void takeDamage(int damage) {

        if (Actor.mode == 57) {

            return;
        }

        if (Actor.mode != 2) {

            if (damage > 0) {

                boolean hit = false;

                // When player2 has no collision area, only damage equal to defaultDamage gets
                // through.
                if (!Actor.hasArea(Actor.player2.getCornersRaw())) {

                    if (damage != Actor.defaultDamage) {

                        return;
                    }

                } else {

                    hit = true;
                }

                // Reduces to hit && damage != defaultDamage. Only ordinary hits that overlap
                // player2 are dropped in modes 20 and 30.
                if ((hit || damage == Actor.defaultDamage) && damage != Actor.defaultDamage) {

                    if ((Actor.mode == 20) || (Actor.mode == 30)) {

                        return;
                    }
                }

                if ((Actor.escortUnit != null) &&
                    ((Actor.escortUnit.stats[0] == 13) ||
                     (Actor.escortUnit.stats[0] == 16) ||
                     (Actor.escortUnit.stats[0] == 17))) {

                        Actor.escortUnit.setParam(5);
                        Actor.escortUnit.setAnimation(0 + Actor.escortUnit.facing);

                }


                Game.dirtyFlags |= 0x20;

                Game.playSound(2);

                // While busy, hits of 100 or less still set the dirty flag, play the sound and
                // animate, but leave deaths unchanged.
                if (Actor.busy && (damage <= 100)) {

                    damage = 0;
                }


                Actor.deaths -= damage;
                Actor.companion.setAnimation(3);

                // deaths is held at 0 before player2 is sent to action 2.
                if (Actor.deaths <= 0) {

                    Actor.deaths = 0;

                    if ((Actor.mode == 13) || (Actor.mode == 14) || (Actor.mode == 18) ||
                        (Actor.mode == 19) || (Actor.mode == 17) ||
                        ((Actor.mode == 15) && ((Actor.helper.stats[0] != 3) &&
                                                (Actor.helper.stats[0] != 6)))) {

                        Actor.helper.setParam(5);
                    }


                    // In mode 21 activeUnit must be non-null here; only mode 28 checks for null.
                    if ((Actor.mode == 22) || (Actor.mode == 23) ||
                        (Actor.mode == 24) || (Actor.mode == 25) ||
                        (Actor.mode == 26) || ((Actor.mode == 21) && (((Actor.activeUnit.flags & 0x40000) != 0))) ||
                        (Actor.mode == 27) || ((Actor.mode == 28) && ((Actor.activeUnit != null) &&
                                                                      ((Actor.activeUnit.flags & 0x40000) != 0)))) {

                        // -262145 is ~0x40000, so this clears only that bit, which makes the unit
                        // selectable again in updateAi.
                        Actor.activeUnit.flags &= -262145;

                        Actor.activeUnit.setParam(1);
                        Actor.activeUnit.facing = Actor.player2.facing;
                        Actor.activeUnit.setAnimation(Actor.attackTable[Actor.activeUnit.stats[1]][1] + Actor.activeUnit.facing);
                        Actor.activeUnit.posX = Actor.player2.posX;
                        Actor.activeUnit.posY = Actor.player2.posY;
                    }


                    Actor.player2.setAction(2);

                    Game.playSound(0);

                } else {

                    int anim = 17;

                    // Modes 14, 17, 18 and 19, and mode 15 with a helper type other than 3 or 6,
                    // keep anim 17. Mode 13 is not in this list, so it reaches the last branch
                    // below and releases the helper.
                    if (!((Actor.mode == 14) || (Actor.mode == 18) || (Actor.mode == 19) ||
                          (Actor.mode == 17) || ((Actor.mode == 15) &&
                                                 ((Actor.helper.stats[0] != 3) &&
                                                  (Actor.helper.stats[0] != 6))))) {

                        if ((Actor.mode == 22) || (Actor.mode == 23) || (Actor.mode == 24) ||
                            (Actor.mode == 25) || (Actor.mode == 26) ||
                            ((Actor.mode == 21) && (((Actor.activeUnit.flags & 0x40000) != 0))) ||
                            (Actor.mode == 27) || ((Actor.mode == 28) && ((Actor.activeUnit != null) &&
                                                                          ((Actor.activeUnit.flags & 0x40000) != 0)))) {

                            // In modes 21 and 28, a unit whose stats[3] is 0 is dropped at
                            // player2's position instead of playing a hurt animation. The early
                            // return skips the setAction below.
                            if (((Actor.mode == 21) || (Actor.mode == 28)) && (Actor.activeUnit.stats[3] == 0)) {

                                Actor.player2.setAction(4);
                                Actor.activeUnit.flags &= -262145;

                                Actor.activeUnit.setParam(1);
                                Actor.activeUnit.facing = Actor.player2.facing;
                                Actor.activeUnit.setAnimation(Actor.attackTable[Actor.activeUnit.stats[1]][1] + Actor.activeUnit.facing);
                                Actor.activeUnit.posX = Actor.player2.posX;
                                Actor.activeUnit.posY = Actor.player2.posY;

                                return;
                            }

                            anim = 27;

                        } else {

                            if (Actor.mode == 33) {

                                anim = 34;

                            } else {

                                if ((Actor.mode == 39) || (Actor.mode == 41) || (Actor.mode == 40)) {

                                    anim = 40;

                                } else {

                                    if (Actor.mode == 42) {

                                        anim = 43;

                                    } else {

                                        if (Actor.mode == 44) {

                                            anim = 45;

                                        } else {

                                            if (Actor.mode == 13) {

                                               Actor.helper.setParam(5);
                                            }

                                            anim = 4;
                                        }
                                    }
                                }
                            }
                        }
                    }


                    Actor.player2.setAction(anim);
                }
            }
        }
    }

    public final void setAction(int action) {

        // Idle while a unit is active becomes action 22, so callers can always pass 0.
        if ((Actor.activeUnit != null) && (action == 0)) {

            action = 22;
        }

        // Saved before the overwrite so prevMode holds the mode being left.
        Actor.prevMode = Actor.mode;
        Actor.mode = action;

        // Animations that come as a left/right pair add the facing to the base id
        int baseAnim = -1;

        // Cases 21 to 28 and 58 need activeUnit, case 31 needs owner, and cases 42 and 43 need
        // bossActor.
        switch (action) {

            case 0: {

                baseAnim = 0 + this.facing;
                break;
            }
            case 1: {

                // Directions 0 and 1 choose their own pair, switching to 181 or 183 whenever
                // kindCountH is set. Other directions pick by kindCountH 0 or 1, else 6.
                if (Actor.inputDirection == 0) {

                    if (Actor.kindCountH != -1) {

                        baseAnim = 181;

                    } else {

                        baseAnim = 2;
                    }

                } else if (Actor.inputDirection == 1) {

                    if (Actor.kindCountH != -1) {

                        baseAnim = 183;

                    } else {

                        baseAnim = 4;
                    }

                } else {

                    if (Actor.kindCountH == 0) {

                        baseAnim = 181;

                    } else {

                        if (Actor.kindCountH == 1) {

                            baseAnim = 183;

                        } else {

                            baseAnim = 6;
                        }
                    }
                }

                baseAnim += this.facing;
                break;
            }
            case 2: {

                baseAnim = 8;
                break;
            }
            case 3: {

                baseAnim = Actor.formationOffsets[Actor.formationIndex][Actor.chargeLevel] + this.facing;
                break;
            }
            case 4: {

                baseAnim = 9 + this.facing;
                break;
            }
            case 5: {

                baseAnim = 21 + this.facing;
                break;
            }
            case 6: {

                baseAnim = 19 + this.facing;
                break;
            }
            case 7: {

                baseAnim = 23 + this.facing;
                break;
            }
            case 8: {

                baseAnim = 25 + this.facing;
                break;
            }
            case 9: {

                baseAnim = 27 + this.facing;
                break;
            }
            case 10: {

                baseAnim = 29 + this.facing;
                break;
            }
            case 11: {

                baseAnim = 197 + this.facing;
                break;
            }
            case 12: {

                baseAnim = 31 + this.facing;
                break;
            }
            case 13: {

                baseAnim = 35 + this.facing;
                break;
            }
            case 14: {

                baseAnim = 37 + this.facing;
                break;
            }
            case 15: {

                baseAnim = 39 + this.facing;
                break;
            }
            case 16: {

                baseAnim = 41 + this.facing;
                break;
            }
            case 17: {

                baseAnim = 0x2d + this.facing;
                break;
            }
            case 18: {

                baseAnim = 0x2b + this.facing;
                break;
            }
            case 19: {

                if (Actor.inputDirection == 0) {

                    if (Actor.kindCountH != -1) {

                        baseAnim = 185;

                    } else {

                        baseAnim = 47;
                    }

                } else if (Actor.inputDirection == 1) {

                    if (Actor.kindCountH != -1) {

                        baseAnim = 187;

                    } else {

                        baseAnim = 0x31;
                    }

                } else {

                    if (Actor.kindCountH == 0) {

                        baseAnim = 185;

                    } else {

                        if (Actor.kindCountH == 1) {

                            baseAnim = 187;

                        } else {

                            baseAnim = 0x33;
                        }
                    }
                }

                baseAnim += this.facing;
                break;
            }
            case 20: {

                // Needs chargeTime of at least 33, or the index is -1. Each 33 ticks steps one
                // entry, e.g. 70 gives 70 / 33 - 1 = 1.
                baseAnim = Actor.chargeAnimIds[Actor.chargeTime / 33 - 1] + this.facing;
                break;
            }
            case 21: {

                baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][1] + this.facing;
                break;
            }
            case 22: {

                baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][0] + this.facing;
                break;
            }
            case 23: {

                if (Actor.inputDirection == 0) {

                    if (Actor.kindCountH != -1) {

                        baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][5];

                    } else {

                        baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][2];
                    }

                } else if (Actor.inputDirection == 1) {

                    if (Actor.kindCountH != -1) {

                        baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][6];

                    } else {

                        baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][3];
                    }

                } else {

                    if (Actor.kindCountH == 0) {

                        baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][5];

                    } else {

                        if (Actor.kindCountH == 1) {

                            baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][6];

                        } else {

                            baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][4];
                        }
                    }
                }

                baseAnim += this.facing;
                break;
            }
            case 24: {

                baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][7] + this.facing;
                break;
            }
            case 25: {

                baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][8] + this.facing;
                break;
            }
            case 26: {

                baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][9] + this.facing;
                break;
            }
            case 27: {

                baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][11] + this.facing;
                break;
            }
            case 28: {

                baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][12] + this.facing;
                break;
            }
            case 29: {

                baseAnim = Actor.slotAnimIds[Actor.slot] + this.facing;
                break;
            }
            case 31: {

                baseAnim = this.owner.stats[6];
                break;
            }
            case 32: {

                baseAnim = 130;
                break;
            }
            case 33: {

                baseAnim = 131;
                break;
            }
            case 34: {

                baseAnim = 142;
                break;
            }
            case 35: {

                baseAnim = 134 + this.facing;
                break;
            }
            case 36: {

                baseAnim = 136 + this.facing;
                break;
            }
            case 38: {

                baseAnim = 132 + this.facing;
                break;
            }
            case 39: {

                baseAnim = 143;
                break;
            }
            case 40: {

                baseAnim = 146;

                if (Actor.attackCount >= 0) {

                    baseAnim = 148;
                }

                break;
            }
            case 41: {

                baseAnim = 147;

                if (Actor.attackCount >= 0) {

                    baseAnim = 149;
                }

                break;
            }
            case 42: {

                baseAnim = Actor.lookupTable[Actor.bossActor.stats[1]][1] + this.facing;
                break;
            }
            case 43: {

                baseAnim = Actor.lookupTable[Actor.bossActor.stats[1]][4] + this.facing;
                break;
            }
            case 44: {

                baseAnim = 199 + this.facing;
                break;
            }
            case 45: {

                baseAnim = 203;
                break;
            }
            case 46: {

                baseAnim = 16;
                break;
            }
            case 47: {

                baseAnim = 204;
                break;
            }
            case 48: {

                baseAnim = 0 + this.facing;
                break;
            }
            case 49: {

                baseAnim = 130;
                break;
            }
            case 50:
            case 51: {

                baseAnim = 131;
                break;
            }
            case 52: {

                baseAnim = 171 + this.facing;
                break;
            }
            case 53: {

                baseAnim = 173 + this.facing;
                break;
            }
            case 54: {

                baseAnim = 175 + this.facing;
                break;
            }
            case 55: {

                baseAnim = 178;
                break;
            }
            case 56: {

                baseAnim = 1;
                break;
            }
            case 57: {

                baseAnim = 17 + this.facing;
                break;
            }
            case 58: {

                baseAnim = Actor.actionTable2[Actor.activeUnit.stats[1]][10] + this.facing;
                break;
            }
            case 59: {

                baseAnim = 33 + this.facing;
                break;
            }
            default:
                break;
        }


        // Action 1 keeps its counters, so repeating it does not restart them.
        if (action != 1) {

            Actor.animCounterA = 0;
            Actor.animCounterB = 0;
        }


        // Actions without a case (30, 37 and any unknown value) only change mode and keep the
        // current animation. updateAi relies on this before setting its own.
        if (baseAnim != -1) {

            this.setAnimation(baseAnim);
        }
    }

    /**
     * When idle (mode 0 or 22), applies the action now and clears the pending slot. Otherwise
     * leaves the action in hits to run later.
     */
    private void queueAction(int action) {

        int action2;

        if ((Actor.mode == 0) || (Actor.mode == 22)) {

            this.setAction(action);

            action2 = -1;

        } else {

            action2 = action;
        }


        Actor.hits = action2;
    }

    private void paintStatus(Graphics g) {

        // Draws nothing while riding a kind-15 owner whose stats[2] is -1.
        if ((this.owner == null) || (this.owner.kind != 15) || (this.owner.stats[2] != -1)) {

            // In mode 30 owner must be set. With owner.stats[0] 4 nothing is drawn; otherwise only
            // the shadow is skipped.
            if ((Actor.mode != 30) || (this.owner.stats[0] != 4)) {

                if (Actor.mode != 30) {

                    this.drawShadow(g);
                }


                this.drawSprite(g);

                // Gauge drawn above the actor while the special item is active
                if ((Game.specialItem != null) && (Game.specialItem.stats[2] == 9)) {

                    // Fills one step per paint, so the fill speed follows the paint rate; capped
                    // at 100.
                    if (Actor.chargeLevel2 < 100) {

                        ++Actor.chargeLevel2;
                    }

                    // The gauge sits 90 pixels above and 10 pixels left of the summed player and
                    // actor position, converted to pixels.
                    int y = ((Actor.player.posY + this.posY) >> 8) - 90;
                    int sx = ((Actor.player.posX + this.posX) >> 8) - 10;

                    y += Game.viewOffsetY;

                    Actor.sprites[8].drawFrame(g, 7, sx, y, 0);

                    g.setColor(16753152);

                    // Fill width is 20 * chargeLevel2 / 100 pixels, e.g. 10 at 50 and 20 when
                    // full. The thin rows above and below are 2 shorter, so at 0 their width is -2
                    // and fillRect draws nothing.
                    g.fillRect(sx + 1 + 2, y + 1 + 1, (20 * Actor.chargeLevel2) / 100 - 2, 1);

                    g.setColor(16711680);

                    g.fillRect(sx + 1 + 1, y + 1 + 2, (20 * Actor.chargeLevel2) / 100, 8);

                    g.setColor(11932160);

                    g.fillRect(sx + 1 + 2, y + 1 + 10, (20 * Actor.chargeLevel2) / 100 - 2, 1);
                }
            }
        }
    }

    private void setActionWithTarget(int direction, int action) {

        this.setMoveDirection(direction);
        this.setAction(action);

        Actor.comboCount = direction;

        // setAction has just made mode equal to action. So this stores the action as pending in
        // hits, unless the action is 0 or 22, which reapplies it at once and clears hits.
        this.queueAction(action);
        Actor.refreshState();
    }

    private void updateAi() {

        Actor a = null;
        Actor candidate;
        int overlaps;
        int bestDist = 0;
        int i;

        if (((Game.specialItem == null) || (Game.specialItem.stats[2] != 9)) && ((Game.eventActor == null) || (Game.eventActor.kind != 0))) {

            for (i = 0; i < Game.grabbables.length; ++i) {

                candidate = Game.grabbables[i];

                if ((candidate != null) && (candidate.kind == 10) && ((candidate.flags & 0x40000) == 0)) {

                    overlaps = 0;

                    // Only candidates on the side the actor faces count. Facing 1 needs the
                    // candidate at larger x; facing 0 needs equal or smaller x.
                    if ((candidate.stats[0] == 0) && (((this.posX < candidate.posX) && (this.facing == 1)) || ((this.posX >= candidate.posX) && (this.facing == 0))) && hasRectOverlap(this.getCorners(), candidate.getCornersRaw())) {

                        overlaps = 1;
                    }

                    if (overlaps != 0) {

                        // Squared distance in fixed point, only compared, so no root is needed. A
                        // coordinate difference past 46340 units (about 181 pixels) would overflow
                        // int.
                        int currentDist = ((this.posX - candidate.posX) * (this.posX - candidate.posX)) + ((this.posY - candidate.posY) * (this.posY - candidate.posY));

                        // Strict less-than keeps the first of equal candidates. Grabbables
                        // therefore win ties over vehicles, and vehicles over captives.
                        if ((a == null) || (currentDist < bestDist)) {

                            a = candidate;

                            bestDist = currentDist;
                        }
                    }
                }
            }

            for (i = 0; i < Game.vehicles.length; ++i) {

                candidate = Game.vehicles[i];

                if ((candidate != null) && (candidate.kind == 15) && ((candidate.flags & 0x40000) == 0)) {

                    overlaps = 0;

                    if ((candidate.stats[0] == 0) && (((this.posX < candidate.posX) && (this.facing == 1)) || ((this.posX >= candidate.posX) && (this.facing == 0)))) {

                        if (hasRectOverlap(this.getCorners(), candidate.getCornersRaw())) {

                            overlaps = 1;
                        }
                    }


                    if (overlaps != 0) {

                        int currentDist = ((this.posX - candidate.posX) * (this.posX - candidate.posX)) + ((this.posY - candidate.posY) * (this.posY - candidate.posY));

                        if ((a == null) || (currentDist < bestDist)) {

                            a = candidate;

                            bestDist = currentDist;
                        }
                    }
                }
            }

            for (i = 0; i < Game.captives.length; ++i) {

                candidate = Game.captives[i];

                if ((candidate != null) && (candidate.kind == 22) && ((candidate.flags & 0x40000) == 0)) {

                    overlaps = 0;

                    // Captives are taken from either side; there is no facing test.
                    if ((candidate.stats[0] == 0) && hasRectOverlap(this.getCorners(), candidate.getCorners())) {

                        overlaps = 1;
                    }

                    if (overlaps != 0) {

                        int currentDist = ((this.posX - candidate.posX) * (this.posX - candidate.posX)) + ((this.posY - candidate.posY) * (this.posY - candidate.posY));

                        if ((a == null) || (currentDist < bestDist)) {

                            a = candidate;

                            bestDist = currentDist;
                        }
                    }
                }
            }

            if (a != null) {

                int aiType = a.kind;

                if (aiType == 22) {

                    Actor.capturedTarget = a;

                    Actor.capturedTarget.setParam(1);

                    ++Game.captureCount;

                    // Spawns at player2's pixel position; nextId is bumped before use.
                    Actor actor = new Actor((byte) 29, new int[]{200, 388}, -1, Actor.player2.posX >> 8, Actor.player2.posY >> 8, ++Actor.nextId);

                    Game.addActor(actor, (byte) 7);

                    Game.addScore(5);
                    Game.playSound(17);

                    return;
                }

                if (aiType == 14) {

                    Actor.activeUnit = a;

                    this.setAction(21);

                    return;
                }

                if (aiType == 15) {

                    Actor.helper = a;

                    // Action 30 has no animation case, so the animation set next is kept. It also
                    // moves mode off 14 and 19, so the following turn does not mirror the helper.
                    this.setAction(30);

                    this.setAnimation(a.stats[1]);

                    this.setMoveDirection(3);

                    a.setParam(1);
                    a.setAnimation(1);

                    this.posX = a.posX;
                    this.posY = a.posY;

                    this.owner = a;

                    // Carries the current deaths value to the mount in stats[15]. isPathClear
                    // later passes stats[15] to takeDamage3 for a mount.
                    this.owner.stats[15] = Actor.deaths;

                    Game.refreshHud();

                    return;
                }

                if (aiType == 19) {

                    Actor.bossActor = a;

                    Actor.bossActor.flags |= 0x40000;

                    Actor.savedX = this.posX;
                    Actor.savedY = this.posY;

                    this.posX = a.posX;
                    this.posY = a.posY;

                    this.setAction(42);

                    Actor.bossTarget.flags &= -262145;

                    // 30720 and 40960 are 120 and 160 pixels in 8-bit fixed point, offset from the
                    // negated player position.
                    Actor.bossTarget.posX = -Actor.player.posX + 30720;
                    Actor.bossTarget.posY = -Actor.player.posY + 40960;

                    if (Actor.bossActor.stats[3] != -1) {

                        Game.cameraTarget = Actor.bossTarget;
                    }

                    return;
                }

                if (aiType == 10) {

                    Actor.helper = a;

                    this.setAction(13);

                    Actor.helper.setParam(1);

                    return;
                }
            }

            // Skipped while a charge is under way.
            if ((Actor.chargeLevel == 0) && (Game.random(100) < Actor.aggression)) {

                Actor.foundUnit = this.findNearestEnemy();

                if (Actor.foundUnit != null) {

                    this.setAction(52);

                    Actor actor = new Actor((byte) 13, new int[]{0, Actor.foundUnit.stats[20], 100}, 22, Actor.foundUnit.posX >> 8, 1 + (Actor.foundUnit.posY >> 8), ++Actor.nextId);

                    Game.spawnProjectile(actor);
                    Actor.setCurrentItem(312, 30);

                    return;
                }
            }


            if (Actor.activeUnit == null) {

                // A new formation row is picked only when chargeLevel is 0, so chargeLevel keeps
                // indexing the row that setAction case 3 reads.
                if (Actor.chargeLevel == 0) {

                    Actor.formationIndex = Game.random(Actor.formationOffsets.length);
                }


                if (this.hasNearbyUnit() && (Game.upgrades[9] > 1)) {

                    this.setAction(12);

                } else {

                    this.setAction(3);
                }

            } else {

                if (this.hasNearbyUnit() && (Game.upgrades[3] > 1)) {

                    this.setAction(58);

                } else {

                    if (Actor.activeUnit.stats[3] == 0) {

                        this.setAction(28);

                    } else {

                        if ((Actor.actionTable2[Actor.activeUnit.stats[1]][9] != -1) && this.hasNearbyEnemy()) {

                            this.setAction(26);

                        } else {

                            if ((Actor.actionTable2[Actor.activeUnit.stats[1]][7] != -1) && (Actor.mode != 24)) {

                                this.setAction(24);

                            } else {

                                this.setAction(25);
                            }
                        }
                    }
                }

                return;
            }

        } else {

            // chargeLevel2 is raised only in paintStatus and capped at 100, so action 54 fires
            // only on a full gauge.
            if (Actor.chargeLevel2 == 100) {

                this.setAction(54);
            }

            return;
        }
    }

    private boolean hasNearbyUnit() {

        int hasDifferentTeam = 0;
        int hasSameTeam = 0;

        for (int i = 0; i < Game.enemies.length; i++) {

            Actor a;

            // 0x1400 is 20 pixels and 0x3c00 is 60 pixels in 8-bit fixed point.
            if (((a = Game.enemies[i]) != null) && (a.kind == 3) &&
                ((a.flags & 0x40000) == 0) && (java.lang.Math.abs(this.posY - a.posY) <= 0x1400) &&
                (java.lang.Math.abs(this.posX - a.posX) <= 0x3c00)) {

                if ((a.stats[0] != 2) && (a.stats[0] != 9) && (a.stats[0] != 3) && (a.stats[0] != 4)) {

                    // Any such enemy on the side the actor faces ends the search with false. One
                    // at equal x does not.
                    if (((this.facing == 1) && (this.posX < a.posX)) || ((this.facing == 0) && (this.posX > a.posX))) {

                        return false;
                    }


                    hasDifferentTeam = 1;
                }
            }
        }

        for (int i2 = 0; i2 < Game.shooters.length; i2++) {

            Actor a2;

            // 0x6400 is 100 pixels, so shooters are counted from farther away than enemies.
            if (((a2 = Game.shooters[i2]) != null) && (a2.kind == 9) &&
                (Actor.actionTable[a2.stats[1]][4] != 0) &&
                (java.lang.Math.abs(this.posY - a2.posY) <= 0x1400) && (java.lang.Math.abs(this.posX - a2.posX) <= 0x6400)) {

                // A shooter facing another way, or standing ahead, also ends the search with
                // false.
                if ((this.facing != a2.facing) || ((this.facing == 1) && (this.posX < a2.posX)) || ((this.facing == 0) && (this.posX > a2.posX))) {

                    return false;
                }


                hasSameTeam = 1;
            }
        }

        // True only when some qualifying enemy or shooter was found and none caused an early
        // false.
        if ((hasSameTeam == 0) && (hasDifferentTeam == 0)) {

            return false;
        }

        return true;
    }

    /**
     * x and y use 8 fractional bits. Returns false at the first blocking check. Zone contact can
     * deal damage even when the result is true.
     */
    private boolean isPathClear(int x, int y, boolean skipAnimationBased) {

        Actor a;

        for (int i = 0; i < Game.zoneCount; i++) {

            if (((a = Game.zones[i]) != null) && (a.kind == 103) && ((a.flags & 0x1000) != 0) && containsPoint(x, y, a.getBounds())) {

                // Zones with stats[1] 0 block everyone. Other zones block every kind except 2 and
                // 15.
                if ((a.stats[1] == 0) || ((this.kind != 2) && (this.kind != 15))) {

                    return false;
                }


                if (skipAnimationBased == false) {

                    // Zone type 1 deals 10 damage and blocks, except in modes 4, 17 and 27, where
                    // it is passable without damage.
                    if ((a.stats[1] == 1) && (Actor.mode != 4) && (Actor.mode != 17) && (Actor.mode != 27)) {

                        Actor.takeDamage(10);

                        return false;
                    }


                    // Zone type 2 damages but does not block, and the loop goes on, so overlapping
                    // zones each deal damage.
                    if (a.stats[1] == 2) {

                        if (this.kind == 15) {

                            this.takeDamage3(this.stats[15]);

                        } else {

                            Actor.takeDamage(Actor.defaultDamage);
                        }
                    }
                }
            }
        }

        // For kind 2, x measured from the scroll position must stay within 30 to 210 pixels (7680
        // and 53760 in fixed point).
        if ((this.kind == 2) && (((x + Actor.player.posX - Game.scrollX) < 7680) || ((x + Actor.player.posX - Game.scrollX) >= 53760))) {

            return false;
        }


        // Stages with bounds -1 limit x to the map at 22 pixels per tile; y is limited on every
        // stage.
        if (Game.stageBounds[Game.stage] == -1) {

            if (x < 0) {

                return false;
            }


            if (x >= (22 * Game.mapWidth) << 8) {

                return false;
            }
        }


        if (y < 0) {

            return false;
        }


        if (y >= ((22 * Game.mapHeight) << 8)) {

            return false;
        }


        Actor.offsetBounds(x >> 8, y >> 8);

        this.getCorners();

        // Mounts (kind 15) pass through grabbables and props, but not through vehicles or
        // obstacles.
        if (this.kind != 15) {

            for (int i_2 = 0; i_2 < Game.grabbables.length; i_2++) {

                Actor a_2;

                if (((a_2 = Game.grabbables[i_2]) != null) && (a_2.kind != 0) && (a_2.stats[0] == 0) && containsPoint(x >> 8, y >> 8, a_2.getCorners())) {

                    return false;
                }
            }
        }


        for (int i_2 = 0; i_2 < Game.vehicles.length; i_2++) {

            Actor a_2;

            if (((a_2 = Game.vehicles[i_2]) != null) && (a_2.kind != 0) && (a_2.stats[0] == 0) && containsPoint(x >> 8, y >> 8, a_2.getCorners())) {

                return false;
            }
        }

        for (int i_2 = 0; i_2 < Game.obstacles.length; i_2++) {

            Actor a_2;

            if (((a_2 = Game.obstacles[i_2]) != null) && (a_2.kind != 0) && containsPoint(x >> 8, y >> 8, a_2.getCorners())) {

                return false;
            }
        }

        if (this.kind != 15) {

            for (int i_2 = 0; i_2 < Game.props.length; i_2++) {

                Actor a_2;

                // The actor's own owner and props with stats[4] 1 never block.
                if (((a_2 = Game.props[i_2]) != null) && (a_2.kind != 0) && (this.owner != a_2) && (a_2.stats[4] != 1)) {

                    int[] corners;

                    if (Actor.hasArea(corners = a_2.getCorners()) && containsPoint(x >> 8, y >> 8, corners)) {

                        return false;
                    }
                }
            }
        }


        Actor a_2;
        int[] corners;

        // The boss uses its own isInRange test rather than containsPoint.
        if (((a_2 = Game.boss) != null) && (a_2.kind != 0) && Actor.hasArea(corners = a_2.getCorners()) && a_2.isInRange(x >> 8, y >> 8)) {

            return false;
        }


        Actor barrier;

        if (((barrier = Game.barrier) != null) && (barrier.kind != 0) && Actor.hasArea(barrier.getCorners()) && containsPoint(x >> 8, y >> 8, barrier.getCorners())) {

            return false;
        }


        return true;
    }

    /**
     * Direction 3 sets facing 1 and direction 2 sets facing 0; other values only record
     * inputDirection. Either of the two resets counterK to 600, even without a change of facing.
     */
    public final void setMoveDirection(int direction) {

        Actor.inputDirection = direction;

        if (Actor.inputDirection == 3) {

            // Only a real turn (facing still 0 while turning to 1) flips the carried helper.
            // Pressing the direction it already faces leaves the helper alone.
            if (((Actor.mode == 19) || (Actor.mode == 14)) && (this.facing == 0)) {

                Actor.helper.flags ^= 1;

                Actor.helper.stats[7] = -Actor.helper.stats[7];

                int temp = Actor.helper.stats[5];

                int x0 = Actor.sprites[Actor.helper.spriteIndex].moveTable[temp][0];
                int xx = Actor.sprites[Actor.helper.spriteIndex].moveTable[temp][2];

                // Mirrors stats[8] about a point set by the helper's move table, so the helper
                // stays in place when turned. With x0 4, xx 10 and stats[8] 6 the result is 4 + 20
                // - 6 = 18, and turning back gives 6 again.
                Actor.helper.stats[8] = (x0 + (2 * xx)) - Actor.helper.stats[8];
            }

            this.facing = 1;

            Actor.counterK = 600;
        }

        if (Actor.inputDirection == 2) {

            if (((Actor.mode == 19) || (Actor.mode == 14)) && (this.facing == 1)) {

                Actor.helper.flags ^= 1;

                Actor.helper.stats[7] = -Actor.helper.stats[7];

                int temp = Actor.helper.stats[5];

                int x0 = Actor.sprites[Actor.helper.spriteIndex].moveTable[temp][0];
                int xx = Actor.sprites[Actor.helper.spriteIndex].moveTable[temp][2];

                Actor.helper.stats[8] = (x0 + (2 * xx)) - Actor.helper.stats[8];
            }

            this.facing = 0;


            Actor.counterK = 600;
        }
    }
}
