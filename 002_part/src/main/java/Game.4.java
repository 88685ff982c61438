/*
 * Drives timed scenes on a 240×320 MIDP canvas through shared static state: a byte script in
 * frameData is split into item slots, and itemTypes ties each slot to the camera, an enemies entry
 * or a bullets entry. stepScene runs once per tick. It widens the letterbox bars and calls
 * stepSprites, which advances only the slots of the active group through updateSprite, and exits
 * the level once every script in that group has ended. updateSprite fires each timed record's
 * commands, which move actors, change animations or flags, or forward to runCommand and sendEvent,
 * and then spreads movement towards the next record over the ticks in between. The draw methods
 * paint the bars and clip the scene to the band between them, and the menu methods keep a wrapping
 * cursor between a pushState and a popState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game 
extends Canvas
implements Runnable
{  
    public static int frameCounter;
	public static int centerY = 160;

    public static int dirtyFlags;
    public static int cursorState;

    public static SpriteSheet focusObject;

    public static int currentMode;
    public static String versionString = "x.x.x";
    
    public static int scrollOffset;
    
    public static boolean paused = false;
    
    public static int cursorIndex2 = -1;
    public static boolean paused2 = false;

    public static int   frameDelta = 0;
    private static long lastTickTime = 0L;
    
    public static Graphics currentGraphics;
    
    public static boolean isRunning = false;

    public static int   cursorX;
    public static int   cursorY;

    public static int[] fireSequence = new int[] {66, 1, 131074, 83, 3, 64, 20, 4, 5, 66, 59};

    public static int[] keyCodes = new int[] {66, 35, 45, 12, 20, 0, 5, 58, 59};

    public static int frameCounter2;
    public static int animTick;
    public static int cameraX3;
    public static int cameraY3;
    public static int comboCount;
    public static int comboCount2;
    public static boolean hasStarted;
    public static int focusIndex;
    public static int focusIndex3;

    // Script groups
    public static int itemCountTotal;
    /**
     * Group IDs, one per group; runCommand 35 compares its argument against these, and the index
     * of the match picks the group.
     */
    public static short[] charWidths;
    /**
     * Slot count of each group, in the same order as charWidths; a group's first slot is the sum
     * of the counts before it.
     */
    public static byte[] itemCounts;

    // Script items
    public static int itemCount;
    /**
     * Script bytes shared by all slots; each slot reads its own stretch, from itemPositions up to
     * itemEnds.
     */
    public static byte[] frameData;
    /**
     * Per-slot active flag; stepSprites and advanceSprites skip any slot whose flag is false.
     */
    public static boolean[] flags;
    /**
     * Per-slot tick counter, raised once per updateSprite call and compared with the time stored
     * at the head of the next record.
     */
    public static int[] itemTimers;
    /**
     * Selects what a slot moves between records: 1 the camera, 2 the enemies entry and 3 the
     * bullets entry at the same index; other values never step.
     */
    public static byte[] itemTypes;
    /**
     * Bit 1 turns on per-tick stepping between records; bit 2 makes advanceSprites reload the
     * script when it ends instead of unloading the slot.
     */
    public static byte[] itemFlags;
    public static int[] itemLastPositions;
    /**
     * Offset of the next record to fire; -1 marks an ended script, for which updateSprite returns
     * true.
     */
    public static int[] itemPositions;
    /**
     * Offset one past the slot's last byte; a record that reaches it ends the script.
     */
    public static int[] itemEnds;
    /**
     * Per-tick move in 8-bit fixed point, cleared whenever a record fires and applied only while
     * itemFlags bit 1 is set.
     */
    public static int[] itemStepX;
    public static int[] itemStepY;

    // Objects
    public static Actor[] enemies;
    /**
     * Parallel to enemies and indexed by slot; either entry may be null, and updateSprite checks
     * both before updating them.
     */
    public static Actor[] bullets;

    /**
     * Number of slots in the active group, which begins at slot bulletCount; both values are set
     * by runCommand 35.
     */
    public static int activeCount;
    public static int bulletCount;
    public static boolean bossAlive;
    /**
     * While non-null, stepSprites pins the camera to this actor and type 1 slots compute no camera
     * step; commands 11 and 12 clear it when cameraState is 110.
     */
    public static Actor player;
    /**
     * cursorIndex and lastAction are set by command 13 and added, unshifted, to the negated player
     * position while the camera follows the player.
     */
    public static int cursorIndex;
    public static int lastAction;
    public static Actor previousActor;
    public static int scrollStep;
    /**
     * True only while stepScene fast-forwards a skipped scene; command 105 raises no triggerEvent
     * while it is set.
     */
    public static boolean waveActive;

    // Menu
    public static int killCount;
    /**
     * Number of menu options; killCount wraps within 0 to maxEnemies-1.
     */
    public static int maxEnemies;
    public static int menuPage;

    public static Actor activeDialog;
    public static Actor cameraTarget;
    /**
     * Commands 11 and 12 move the camera only when this equals 110.
     */
    public static int cameraState;
    public static int respawnCooldown;
    public static Actor hero;
    /**
     * posX and posY hold the negated pixel position of the view's top-left corner in 8-bit fixed
     * point, so moving the view right lowers posX.
     */
    public static Actor camera;

    public static int backgroundColor;

    public static int bobMin;
    public static int animState;
    public static int ammoCount;
    public static int focusIndex2;
    public static int coinCount2;
    public static int messageTimer;
    public static int targetY;
    public static boolean barrierActive;

    // Screen
    public static int boxTop;
    /**
     * Width of the view, halved by command 12 to centre the camera on a point.
     */
    public static int clipWidth;
    /**
     * Height of the scene band between the bars: 320 with no bars, and 4 less for each opening
     * step.
     */
    public static int bottomLimit;

    public static Actor[] bonusActors;
    public static int bonusCount3;
    public static Actor[] bgActors;
    public static int effectCount;
    public static int spawnY;
    public static Actor[] actorList;

    /**
     * Key bits for this tick: 0x80 skips a scene, 0x1010 and 0x2040 move the menu cursor, and
     * 0x408000 selects.
     */
    public static int inputMask;

    // Runs one tick of the script of an item slot; returns true once the script has ended
    private static boolean updateSprite(int index) {
        // Attached actors update on every tick, before the script check, whether or not a record
        // fires or the script has ended.
        if (enemies[index] != null) {
            enemies[index].update();
            enemies[index].updateVisibility();
            // Per-type countdowns fall by one per call and stop at zero; type 2 lowers the shared
            // Actor.sharedCooldown, so several type 2 actors lower it several times per tick.
            if (enemies[index].type == 3 && enemies[index].stats[16] > 0) {
                enemies[index].stats[16]--;
            }
            if (enemies[index].type == 17 && enemies[index].stats[3] > 0) {
                enemies[index].stats[3]--;
            }
            if (enemies[index].type == 2 && Actor.sharedCooldown > 0) {
                Actor.sharedCooldown--;
            }
        }
        if (bullets[index] != null) {
            bullets[index].update();
            bullets[index].updateVisibility();
        }
        // An ended script reports true on every later call; the tick that consumes the last record
        // still returns false.
        if (itemPositions[index] == -1) {
            return true;
        }
        itemTimers[index]++;
        // Times are absolute ticks on the slot's own counter, so a record fires only on the tick
        // the counter equals its stored time.
        short time = readShort(frameData, itemPositions[index]);
        if (itemTimers[index] == time) {
            // Frame record: time (short), command count (byte), then the commands
            int pos = itemPositions[index] + 2;
            // Each command starts with an opcode byte, and operand sizes vary; every case must
            // advance pos by exactly its operand length, or all later commands and the next record
            // are misread.
            int commandCount = frameData[pos++] & 0xff;
            for (int n = 0; n < commandCount; n++) {
                int command = frameData[pos++] & 0xff;
                switch (command) {
                    case 11: {
                        short x = readShort(frameData, pos);
                        pos += 2;
                        short y = readShort(frameData, pos);
                        pos += 2;
                        // Record positions are in pixels: shifting left by 8 gives fixed point,
                        // and negating gives the camera's coordinate form. Snapping also drops any
                        // followed player.
                        if (cameraState == 110) {
                            camera.posX = -(x << 8);
                            camera.posY = -(y << 8);
                            player = null;
                        }
                        break;
                    }
                    case 12: {
                        short x = readShort(frameData, pos);
                        pos += 2;
                        short y = readShort(frameData, pos);
                        pos += 2;
                        if (cameraState == 110) {
                            // Centres the view on the point, clamping only the left edge. Example:
                            // x 100 with clipWidth 240 gives left -20, which is clamped to 0, so
                            // posX becomes 0.
                            int left = x - clipWidth / 2;
                            int top = y - bottomLimit / 2;
                            if (left < 0) {
                                left = 0;
                            }
                            camera.posX = -(left << 8);
                            camera.posY = -(top << 8);
                            player = null;
                        }
                        break;
                    }
                    case 13:
                        // Skips one byte, then reads the two offsets that stepSprites adds while
                        // following the player.
                        pos++;
                        cursorIndex = readShort(frameData, pos);
                        pos += 2;
                        lastAction = readShort(frameData, pos);
                        pos += 2;
                        if (cameraState == 110) {}
                        break;
                    case 21: {
                        short x = readShort(frameData, pos);
                        pos += 2;
                        short y = readShort(frameData, pos);
                        pos += 2;
                        // Requires a non-null enemies entry in this slot. Example: x 30 gives posX
                        // 7680.
                        enemies[index].posX = x << 8;
                        enemies[index].posY = y << 8;
                        enemies[index].settled = false;
                        break;
                    }
                    case 22: {
                        // For the hero, anim 0 to 7 pick from Actor.mainActor's animation set in
                        // pairs: 0-1 from entry 0, 2-3 from entry 2, 4-5 from entry 3 and 6-7 from
                        // entry 4. Example: anim 5 sets entry 3 plus 1. Other values are used as
                        // raw animation numbers.
                        int anim = frameData[pos++] & 0xff;
                        if (enemies[index] == hero && Actor.mainActor != null) {
                            if (anim >= 0 && anim <= 1) {
                                hero.setAnimation(Actor.animationSets[Actor.mainActor.stats[1]][0] + anim);
                            } else if (anim >= 2 && anim <= 3) {
                                hero.setAnimation(Actor.animationSets[Actor.mainActor.stats[1]][2] + anim - 2);
                            } else if (anim >= 4 && anim <= 5) {
                                hero.setAnimation(Actor.animationSets[Actor.mainActor.stats[1]][3] + anim - 4);
                            } else if (anim >= 6 && anim <= 7) {
                                hero.setAnimation(Actor.animationSets[Actor.mainActor.stats[1]][4] + anim - 6);
                            } else {
                                enemies[index].setAnimation(anim);
                            }
                        } else {
                            enemies[index].setAnimation(anim);
                        }
                        break;
                    }
                    case 23: {
                        int mask = readInt(frameData, pos);
                        pos += 4;
                        // When bit 0x800000 is in the mask, only flag 0x40000 is set and the other
                        // mask bits are ignored; otherwise every mask bit is set.
                        if ((mask & 0x800000) != 0) {
                            enemies[index].flags |= 0x40000;
                        } else {
                            enemies[index].flags |= mask;
                        }
                        break;
                    }
                    case 24: {
                        int mask = readInt(frameData, pos);
                        pos += 4;
                        // Same 0x800000 escape as opcode 23, clearing bits instead of setting
                        // them.
                        if ((mask & 0x800000) != 0) {
                            enemies[index].flags &= ~0x40000;
                        } else {
                            enemies[index].flags &= ~mask;
                        }
                        break;
                    }
                    // Opcodes 31 and 32 change nothing, but they consume 4 and 2 operand bytes so
                    // the following opcodes stay aligned.
                    case 31:
                        pos += 2;
                        pos += 2;
                        break;
                    case 32:
                        pos += 2;
                        break;
                    case 34: {
                        short id = readShort(frameData, pos);
                        pos += 2;
                        short event = readShort(frameData, pos);
                        pos += 2;
                        // Arguments the opcode does not carry are passed as -1.
                        sendEvent(id, event, -1, -1);
                        break;
                    }
                    case 35: {
                        short id = readShort(frameData, pos);
                        pos += 2;
                        short event = readShort(frameData, pos);
                        pos += 2;
                        short arg1 = readShort(frameData, pos);
                        pos += 2;
                        sendEvent(id, event, arg1, -1);
                        break;
                    }
                    case 36: {
                        short id = readShort(frameData, pos);
                        pos += 2;
                        short event = readShort(frameData, pos);
                        pos += 2;
                        short arg1 = readShort(frameData, pos);
                        pos += 2;
                        short arg2 = readShort(frameData, pos);
                        pos += 2;
                        sendEvent(id, event, arg1, arg2);
                        break;
                    }
                    case 37: {
                        short com0 = readShort(frameData, pos);
                        pos += 2;
                        runCommand(com0, -1, -1);
                        break;
                    }
                    case 38: {
                        short com0 = readShort(frameData, pos);
                        pos += 2;
                        short com1 = readShort(frameData, pos);
                        pos += 2;
                        runCommand(com0, com1, -1);
                        break;
                    }
                    case 39: {
                        short com0 = readShort(frameData, pos);
                        pos += 2;
                        short com1 = readShort(frameData, pos);
                        pos += 2;
                        short com2 = readShort(frameData, pos);
                        pos += 2;
                        runCommand(com0, com1, com2);
                        break;
                    }
                    case 41: {
                        short x = readShort(frameData, pos);
                        pos += 2;
                        short y = readShort(frameData, pos);
                        pos += 2;
                        bullets[index].posX = x << 8;
                        bullets[index].posY = y << 8;
                        break;
                    }
                    case 42: {
                        int anim = frameData[pos++] & 0xff;
                        bullets[index].setAnimation(anim);
                        break;
                    }
                    case 43: {
                        int mask = readInt(frameData, pos);
                        pos += 4;
                        if ((mask & 0x800000) != 0) {
                            bullets[index].flags |= 0x40000;
                        } else {
                            bullets[index].flags |= mask;
                        }
                        break;
                    }
                    case 44: {
                        int mask = readInt(frameData, pos);
                        pos += 4;
                        if ((mask & 0x800000) != 0) {
                            bullets[index].flags &= ~0x40000;
                        } else {
                            bullets[index].flags &= ~mask;
                        }
                        break;
                    }
                    // Opcodes 100, 101, 102 and 104 are shorthands for runCommand with a fixed
                    // first argument of 2, 0, 31 and 160.
                    case 100: {
                        short value = readShort(frameData, pos);
                        pos += 2;
                        runCommand(2, value, -1);
                        break;
                    }
                    case 101: {
                        short value = readShort(frameData, pos);
                        pos += 2;
                        runCommand(0, value, -1);
                        break;
                    }
                    case 102: {
                        short value = readShort(frameData, pos);
                        pos += 2;
                        // The third operand here is a single signed byte, not a short.
                        runCommand(31, value, (short) frameData[pos++]);
                        break;
                    }
                    case 103: {
                        short id = readShort(frameData, pos);
                        pos += 2;
                        short arg1 = readShort(frameData, pos);
                        pos += 2;
                        short arg2 = readShort(frameData, pos);
                        pos += 2;
                        // Shorthand for sendEvent with event 40.
                        sendEvent(id, 40, arg1, arg2);
                        break;
                    }
                    case 104: {
                        short com1 = readShort(frameData, pos);
                        pos += 2;
                        short com2 = readShort(frameData, pos);
                        pos += 2;
                        runCommand(160, com1, com2);
                        break;
                    }
                    case 105: {
                        short eventId = readShort(frameData, pos);
                        pos += 2;
                        // Suppressed during a skip fast-forward, so these events are not raised
                        // while the scene is run to its end.
                        if (!waveActive) {
                            triggerEvent(eventId);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Steps are cleared on every fired record, so the slot moves on later ticks only if
            // the code below sets new ones.
            itemStepX[index] = 0;
            itemStepY[index] = 0;
            itemLastPositions[index] = itemPositions[index];
            // A record that reaches itemEnds ends the script, and the next call returns true.
            if (pos >= itemEnds[index]) {
                itemPositions[index] = -1;
            } else {
                itemPositions[index] = pos;
                int now = itemTimers[index];
                // The next record's first opcode sits at pos+3, after its 2-byte time and 1-byte
                // count, with its x and y at pos+4 and pos+6; only a leading position opcode of
                // the matching kind produces movement.
                short nextTime = readShort(frameData, pos);
                // Spread the movement towards the next frame's position over the frames in between
                switch (itemTypes[index]) {
                    case 1:
                        if (player != null) {
                            return false;
                        }
                        if (frameData[pos + 3] == 11) {
                            int destX = readShort(frameData, pos + 4) << 8;
                            int destY = readShort(frameData, pos + 6) << 8;
                            // The step is the remaining distance divided by the ticks until the
                            // next record. Example: camera.posX -12800, destination x 100 (25600),
                            // now 10 and nextTime 20 give (-25600+12800)/10 = -1280, which is 5
                            // pixels per tick. Integer division drops any remainder.
                            itemStepX[index] = (-destX - camera.posX) / (nextTime - now);
                            itemStepY[index] = (-destY - camera.posY) / (nextTime - now);
                            break;
                        }
                        if (frameData[pos + 3] == 12) {
                            // Same centring as command 12, but without clamping the left edge.
                            int destX = (readShort(frameData, pos + 4) - clipWidth / 2) << 8;
                            int destY = (readShort(frameData, pos + 6) - bottomLimit / 2) << 8;
                            itemStepX[index] = (-destX - camera.posX) / (nextTime - now);
                            itemStepY[index] = (-destY - camera.posY) / (nextTime - now);
                            break;
                        }
                        return false;
                    case 2:
                        if (frameData[pos + 3] == 21) {
                            int destX = readShort(frameData, pos + 4) << 8;
                            int destY = readShort(frameData, pos + 6) << 8;
                            // For enemies, the absolute set by command 21 when that record fires
                            // removes the truncation remainder.
                            itemStepX[index] = (destX - enemies[index].posX) / (nextTime - now);
                            itemStepY[index] = (destY - enemies[index].posY) / (nextTime - now);
                            break;
                        }
                        return false;
                    case 3:
                        if (frameData[pos + 3] == 41) {
                            int destX = readShort(frameData, pos + 4) << 8;
                            int destY = readShort(frameData, pos + 6) << 8;
                            // Requires a non-null bullets entry in this slot.
                            itemStepX[index] = (destX - bullets[index].posX) / (nextTime - now);
                            itemStepY[index] = (destY - bullets[index].posY) / (nextTime - now);
                            break;
                        }
                        return false;
                    default:
                        return false;
                }
            }
        } else if ((itemFlags[index] & 1) != 0) {
            // Between records, the stored step is applied each tick only when stepping is enabled;
            // with bit 1 clear, the target stays where the last record put it.
            switch (itemTypes[index]) {
                case 1:
                    camera.posX += itemStepX[index];
                    camera.posY += itemStepY[index];
                    break;
                case 2:
                    enemies[index].posX += itemStepX[index];
                    enemies[index].posY += itemStepY[index];
                    enemies[index].settled = false;
                    break;
                case 3:
                    bullets[index].posX += itemStepX[index];
                    bullets[index].posY += itemStepY[index];
                    break;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Runs one tick of the active group and reports whether all its scripts have ended. Slots with
     * their flag off count as ended, so an empty group reports true at once. The camera follow
     * runs after the scripts, so it uses this tick's player position and offsets. The bonus actors
     * then refresh their visibility.
     */
    private static boolean stepSprites() 
    {
        updateObjects();

        boolean allDone = true;
        for (int n = 0; n < activeCount; ++n) {
            if (flags[bulletCount + n]) {
                // Every flagged slot is stepped, because the AND does not stop the loop early.
                final boolean done = updateSprite(bulletCount + n);
                allDone &= done;
            }
        }

        if (player != null) {
            camera.posX  = -player.posX  - cursorIndex;
            camera.posY  = -player.posY -  lastAction;
        }
        for (int n2 = 0; n2 < bonusCount3; ++n2) {
            bonusActors[n2].updateVisibility();
        }

        return allDone;
    }

    /**
     * Ticks every slot of every group, not just the active one, and recycles each script as it
     * ends: a slot with itemFlags bit 2 reloads its script, and any other slot is unloaded.
     */
    private static void advanceSprites() 
    {
        for (int n = 0; n < itemCount; ++n) {
            if (flags[n]) {
                final boolean done = updateSprite(n);
                if (done) {
                    if ((itemFlags[n] & 0x2) != 0x0) {
                        loadItem(n, true);
                    }
                    else {
                        unloadItem(n);
                    }
                }
            }
        }
    }

    /**
     * Paints every non-null bullets entry in slot order, so later slots draw over earlier ones.
     */
    private static void drawBullets(final Graphics g) {
        for (int n = 0; n < itemCount; ++n) {
            if (bullets[n] != null) {
                bullets[n].paint(g);
            }
        }
    }

    /**
     * One scene tick. A skip request while bossAlive runs the remaining scripts to their end at
     * once. Otherwise the letterbox opens one step further and the active group advances one tick.
     */
    private static void stepScene() {
        // Skip scrolling animation
        waveActive = false;
        if (bossAlive && (inputMask & 0x80) != 0x0) {
            waveActive = true;
            // Requires every active script to reach its end; stepSprites is called once per
            // simulated tick until all scripts report ended.
            while (!stepSprites()) {}
            exitLevel();
            finishCutscene();
            waveActive = false;
            return;
        }
        // Scroll bars open
        if (scrollStep<22) {
            // Eleven steps of 2 reach 22: boxTop ends at 22 and bottomLimit at 276, leaving
            // 22-pixel bars at top and bottom, while targetY reaches 132 and camera.posY drops by
            // 5632 (11 × 512).
            scrollStep += 2;
            targetY += 12;
            boxTop   = 0+scrollStep;
            if (boxTop<0) {
                boxTop = 0;
            }
            bottomLimit = 320 - 2*scrollStep;
            camera.posY -= 512;
        }

        // Update objects
        if (stepSprites()) {
            exitLevel();
        }
    }

    /**
     * Draws the scene and then the HUD, so the HUD is painted over the scene.
     */
    private static void drawWorld(final Graphics g) {
        drawScene(g);
        drawHUD();
    }

    /**
     * Draws the backdrop full-screen, fills the bars in backgroundColor, then draws the world and
     * HUD clipped to the band between the bars. Example: boxTop 22 and bottomLimit 276 fill rows 0
     * to 22 and 298 to 320.
     */
    private static void drawPlayfield(final Graphics g) {
        drawBackdrop(g);
        g.setClip(0, 0, 240, 320);

        // Black bars
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 240, boxTop);
        g.fillRect(0, boxTop+bottomLimit, 240, 320-boxTop-bottomLimit);

        // Objects
        g.setClip(0, boxTop, 240, bottomLimit);
        drawWorld(g);

        g.setClip(0, 0, 240, 320);

        // Skip text
        if (bossAlive && messageTimer <= 0) {
            g.setClip(0, 0, 240, 320);
            focusObject.setSelected( 0);
            focusObject.drawSprite(g, getSpriteData(82), 120, boxTop+284, 17);
        }
    }

    /**
     * Dispatches script commands on com0; arguments a caller does not supply arrive as -1, and
     * unknown or empty cases do nothing.
     */
    private static void runCommand(final int com0, final int com1, final int com2) {
        switch (com0) {            
            // Speeds are cast to byte, so values outside -128..127 wrap.
            case  -6: setSpeedX((byte)com1);
                      setSpeedY((byte)com2);
                      return;

            case 120: return;
            
            case 121: dirtyFlags |= 0x4;
                      return;
                      
            case 122: dirtyFlags |= 0x4;
                      return;

            case  35: // Switch the active object group to the one with this ID
                      // Unloads the current group's slots first, then loads the slots of the group
                      // whose ID equals com1. Example: counts {3, 2, 4} and a match at index 2
                      // give bulletCount 5 and activeCount 4, loading slots 5 to 8. With no match,
                      // the old slots stay unloaded and bulletCount and activeCount keep their
                      // values.
                      for (int ll = 0; ll < activeCount; ++ll) {
                          unloadItem(bulletCount+ll);
                      }
                      for (int ll = 0; ll < itemCountTotal; ++ll) {
                          if (charWidths[ll] == com1) {
                              int maxHeld  = 0;
                              for (int lll = 0; lll < ll; ++lll) {
                                  maxHeld += itemCounts[lll];
                              }
                              bulletCount = maxHeld;
                              activeCount = itemCounts[ll];
                              for (int lll = 0; lll < activeCount; ++lll) {
                                  loadItem(bulletCount+lll, false);
                              }
                          }
                      }
                      return;

            case  10: return;

            // Calls init before opening the dialog.
            case 200: init();

                      showDialog(getSpriteData(79),20);
                      return;

            case -3: initWeather();
                      return;

            case -4: clearWeather(false);
                      return;

            case -1: loadLevel(false, false, 0, true);
                      return;

            case  15: return;

            case  16: return;
            
            // 112 zeroes the bob values and sets focusIndex2 and coinCount2 to -1. 113, 110 and
            // 111 set fixed values; 113 also stores the point from com1 and com2 in fixed point,
            // and 111 sets twice the ammoCount of 110.
            case 112: bobMin = 0;
                      animState = 0;
                      ammoCount = 0;
                      focusIndex2 = -1;
                      coinCount2 = -1;
                      return;
            case 113: bobMin = 0;
                      animState = 4194304;
                      ammoCount = 262144;
                      focusIndex2 = com1<<8;
                      coinCount2 = com2<<8;
            		  return;

            case 110: bobMin = 0;
                      animState = 4194304;
                      ammoCount = 262144;
                      return;
                      
            case 111: bobMin = 0;
                      animState = 4194304;
            		  ammoCount = 524288;
                      return;

            default:  return;
        }
    }
    
    /**
     * Closes a skipped scene. It resets the letterbox to the full 320-pixel screen and subtracts
     * another 5632 from camera.posY, equal to the total of the eleven opening steps. It then sets
     * every dirtyFlags bit and returns focus to previousActor before calling setState2(0).
     */
    private static void finishCutscene() {
        updateObjects();

        //
        // Clean
        //
        scrollStep = 0;
        targetY = 0;

        //
        // Configures parameters
        //
        boxTop = 0;
        bottomLimit = 320;
        camera.posY -= 5632;
        dirtyFlags = -1;
        cameraTarget = previousActor;
        focusOn(previousActor);

        setState2(0);
    }
    
    /**
     * Uses the same bar layout as drawPlayfield, but without the skip prompt; it draws the scene
     * and HUD straight into the band clip and leaves that clip set on return.
     */
    private static void drawStageView(final Graphics g) {
        drawBackdrop(g);
        g.setClip(0, 0, 240, 320);

        // Black bars
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 240, boxTop);
        g.fillRect(0, boxTop+bottomLimit, 240, 320-boxTop-bottomLimit);

        // Objects
        g.setClip(0, boxTop, 240, bottomLimit);
        drawScene(g);
        drawHUD();
    }
    
    /**
     * Delivers the event to the first actor whose objectId matches, searching bonusActors, then
     * bgActors, then actorList, and stopping at the first hit; an id found nowhere has no effect.
     * bgActors entries are not null-checked, so they must be non-null up to effectCount.
     */
    private static void sendEvent(final int id, final int event, final int arg1, final int arg2) {
        for (int k = 0; k < bonusCount3; ++k) {
            if (bonusActors[k] != null && bonusActors[k].objectId == id) {
                bonusActors[k].handleEvent(event, arg1, arg2);
                return;
            }
        }
        for (int k = 0; k < effectCount; ++k) {
            if (bgActors[k].objectId == id) {
                bgActors[k].handleEvent(event, arg1, arg2);
                return;
            }
        }
        for (int k = 0; k < spawnY; ++k) {
            if (actorList[k] != null && actorList[k].objectId == id) {
                actorList[k].handleEvent(event, arg1, arg2);
                return;
            }
        }
        for (int k = 0; k < Actor.activeCount; ++k) {
            if (Actor.activeIndices[k] == id) {
                return;
            }
        }
    }

    /**
     * Box test in 8-bit fixed point: both axis gaps must be strictly less than radius pixels.
     * Example: radius 4 gives 1024, so a gap of 1023 passes and a gap of 1024 fails.
     */
    private static boolean isWithin(final int x1, final int y1, final int x2, final int y2, final int radius) {
        return Math.abs(x1-x2) < radius<<8 && Math.abs(y1-y2) < radius<<8;
    }

    /**
     * Applies the isWithin box test to the positions of two actors; neither actor may be null.
     */
    public static boolean isNear(final Actor a, final Actor b, final int radius) {
        return isWithin(a.posX, a.posY, b.posX, b.posY, radius);
    }

    /**
     * Opens a menu. It saves the current state with pushState, sets dirtyFlags and cursorState to
     * -1, enters state 23 and resets the cursor to 0. killCount0 gives the option count, except on
     * page 1, where the count is computed from the resources.
     */
    private static void resetLevel(final int menuPage0, final int killCount0, final int levelMode0) {
        pushState();
        dirtyFlags = -1;
        cursorState = -1;
        setState(23);

        // Load
        killCount = 0;
        maxEnemies = killCount0;
        menuPage = menuPage0;
        if (menuPage0 == 1) {
            // Count the entries that hold a single '*' byte
            maxEnemies = 1;
            for (int n = 0; n < 95; ++n) {
                byte[] buffer = getSpriteData(443+n);
                if (buffer != null && buffer.length == 1 && buffer[0] == 0x2a) {
                    ++maxEnemies;
                }
            }
        }
    }

    /**
     * Moves the cursor with wrap-around, and on select closes the menu with popState, which pairs
     * with the pushState in resetLevel.
     */
    private static void handleMenuInput() {
        // Change selected option
        if ((inputMask&0x1010) != 0x0) {
            dirtyFlags = -1;
            cursorState = -1;
            // Example with maxEnemies 3: from 0, a step down gives 2. When both direction bits
            // arrive in one tick, the two steps cancel out.
            --killCount;
            if (killCount<0) {
                killCount = maxEnemies-1;
            }
        }
        if ((inputMask&0x2040) != 0x0) {
            dirtyFlags = -1;
            cursorState = -1;
            ++killCount;
            if (killCount>=maxEnemies) {
                killCount = 0;
            }
        }

        // Select option
        if ((inputMask&0x408000) != 0x0) {
            dirtyFlags = -1;
            cursorState = -1;
            barrierActive = true;

            popState();
        }

        // Page 0 is redrawn every frame
        if (menuPage == 0) {
            dirtyFlags = -1;
        }
    }

}
