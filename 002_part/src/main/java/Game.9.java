/*
 * Keeps the game's global state in static fields on a Canvas: sprite sheets, menu and level
 * tables, and several actor pools. Live actors sit in `actors`, kept in layer order, and in a
 * 706-slot `actorRegistry` that the id lookups scan. An actor spawned while `updateActors` runs
 * goes into `pendingActors` and is inserted once the update ends. Each frame, `drawActors` sorts
 * `drawOrder` by a packed key and merges static map objects into the actor sequence by y.
 * `clearActors` empties every pool and zeroes every counter between scenes. Positions are fixed
 * point with 8 fractional bits, so `>> 8` turns them into pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    public static int scrollOffset;
    public static int centerX = 120;
    public static SpriteSheet[] sprites;
    public static SpriteSheet font;
    public static SpriteSheet effectSheet;
    public static Game instance;
    public static boolean isRunning = false;
    public static long frameStartTime = -1L;
    public static long elapsedTime;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean blockInput = false;
    public static int tick;
    public static int[] keyCodesB = {83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 58, 59};
    public static int[] keyCodes = {66, 35, 45, 12, 20, 0, 5, 58, 59};
    public static int[] activeMenu;
    public static int[] menuValues;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuTop;
    public static short[] textOffsets;
    public static int gameState;
    public static int nextGameState;
    public static Actor cursorActor;
    public static Actor dialogActor;
    public static int pointerX;
    public static int pointerY;
    public static int playerIndex;
    public static Actor player;
    public static Actor camera;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static final int[] playerTypes;
    public static int currentLevel;
    public static final int[][] levelTable;
    /**
     * Indexed by level: 0 and 1 pick the status text in drawLevelInfo (1 shows the price), and any
     * other value shows a third text.
     */
    public static byte[] levelStates;
    public static int sceneType;
    public static Actor heroActor;
    public static Actor markerActor;
    public static Actor partnerActor;
    public static Actor[] enemies;
    public static Actor[] platforms;
    public static Actor[] doors;
    public static Actor[] switches;
    public static Actor[] pickups;
    public static Actor[] hazards;
    public static Actor[] triggers;
    public static Actor[] movers;
    public static Actor[] spawners;
    public static Actor[] decorations;
    public static Actor bossActor;
    public static Actor[] projectiles;
    public static Actor[] bonuses;
    public static Actor exitActor;
    public static Actor[] followers;
    public static Actor[] extras;
    public static Actor keyActor;
    public static Actor goalActor;
    public static Actor bonusObject;
    public static int[] sortKeys;
    /**
     * Kept in non-decreasing layer order by addActorOnLayer and by the order-preserving compaction
     * in updateActors; at most 450 entries are used.
     */
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] backgroundActors;
    public static int backgroundCount;
    public static int pendingCount;
    public static Actor[] pendingActors;
    public static int specialCount;
    public static Actor[] specialActors;
    /**
     * Holds both layered actors and background actors; findActorById returns an index into this
     * array, not into `actors`.
     */
    public static Actor[] actorRegistry;
    /**
     * True while updateActors runs, so addActorOnLayer queues new actors instead of shifting
     * `actors` in the middle of iteration.
     */
    public static boolean updating;
    /**
     * Each entry is {worldX, worldY, screenLeft, screenTop, width, height}, and the matching
     * `hitIndexes` entry gives its index in `actors`.
     */
    public static int[][] hitBoxes;
    public static int[] hitIndexes;
    public static int[] drawOrder;
    public static int objectCount;
    public static int objectActorCount;
    /**
     * objectKinds, objectIds, objectLayers, objectXs and objectYs are parallel arrays of up to 368
     * map objects; kind -1 means the id is an index into `objectActors`.
     */
    public static byte[] objectKinds;
    public static short[] objectIds;
    public static byte[] objectLayers;
    public static short[] objectXs;
    public static short[] objectYs;
    public static Actor[] objectActors;
    public static int[] layerCounts;
    public static short[][] cellIndexLists;
    public static short[] backgroundTiles;
    public static boolean touchEnabled;
    public static int money;

    /**
     * Draws the level panel: the level's name from column 0 of its levelTable row, optional
     * arrows, a price or status line and the player's money.
     */
    private static void drawLevelInfo(boolean showArrows) {
        sprites[8].drawFrameAt(16, 120, 308, 0);
        font.setPalette(0);
        font.drawText(loadText(levelTable[currentLevel][0]), 120, 232, 1);
        if (showArrows) {
            // arrows light up while the pointer rests on them
            sprites[8].setPalette(touchEnabled && isTouchInRect(16, 250, 20, 36) ? 1 : 0);
            // The arrow's x offset is (2*tick)%3, which for ticks 0,1,2,3 gives 0,2,1,0; the right
            // arrow moves by the same amount in the opposite direction.
            sprites[8].drawFrame(backGraphics, 20, 29 - 2 * tick % 3, 265, 4);
            sprites[8].setPalette(touchEnabled && isTouchInRect(211, 250, 20, 36) ? 1 : 0);
            sprites[8].drawFrame(backGraphics, 20, 211 + 2 * tick % 3, 265, 6);
            sprites[8].setPalette(0);
        }
        // Column 10 of the level row is the price, shown only when the level state is 1.
        String priceText = "$" + formatAmount(levelTable[currentLevel][10]);
        String moneyText = "$" + formatAmount(money);
        if (levelStates[currentLevel] == 0) {
            font.drawText(loadText(395), 120, 250, 1);
        } else if (levelStates[currentLevel] == 1) {
            font.drawString(priceText, 120, 250, 1);
        } else {
            font.drawText(loadText(396), 120, 250, 1);
        }
        font.setPalette(0);
        font.drawString(moneyText, 40, 53, 1);
    }

    private static void drawHero(Graphics graphics) {
        // Screen x is (world + camera - origin) in pixels plus the screen offset, e.g. posX 25600,
        // camera -5120, origin 0 gives 80 + screenOffsetX.
        int x = (heroActor.posX + camera.posX - heroActor.originX >> 8) + screenOffsetX;
        int y = (heroActor.posY + camera.posY - heroActor.originY >> 8) + screenOffsetY;
        // Scene type 4 moves the hero by a fixed pixel offset.
        if (sceneType == 4) {
            y -= 115;
            x += 34;
        }
        // Player type 2 uses sprite sheet 6 and every other type uses sheet 5; the same flag also
        // selects different sound frames below.
        boolean alternate = playerTypes[playerIndex] == 2;
        // Bit 0x10000 is cleared from the flags handed to the sheet.
        sprites[alternate ? 6 : 5].drawAnimFrame(graphics, heroActor.animId, heroActor.frame, x, y,
                heroActor.flags & ~0x10000);

        // sounds tied to particular animation frames
        int anim = heroActor.animId - heroActor.animBase;
        int frame = heroActor.frame;
        // Checks that include frameChanged play once when the frame is entered; checks without it
        // play on every call while that frame is showing.
        boolean frameChanged = heroActor.prevFrame != frame;
        if ((anim == 41 && frame == 0 || anim == 63 && frame == 0
                || anim == 31 && frame == 0 || anim == 19 && frame == 0
                || anim == 53 && frame == 0 || anim == 55 && frame == 0
                || anim == 65 && frame == 4 || anim == 201 && frame == 1)
                && frameChanged) {
            playSound(13);
        }
        if (anim == 171 && frame == 1 && frameChanged) {
            playSound(8);
        }
        if (anim == 65 && frame == 7) {
            stopSound(13);
            playSound(4);
        }
        if (anim == 57 && frame == 1 && !alternate
                || anim == 59 && frame == 6 && !alternate
                || anim == 59 && frame == 0 && alternate
                || anim == 61 && frame == 1 && frameChanged && !alternate) {
            playSound(4);
        }
        if (anim == 57 && frame == 0 && frameChanged && alternate) {
            playSound(6);
        }
        drawShadow(graphics, x, y + 1);
    }

    private static void drawPartner(Graphics graphics) {
        int x = (partnerActor.posX + camera.posX - partnerActor.originX >> 8) + screenOffsetX;
        int y = (partnerActor.posY + camera.posY - partnerActor.originY >> 8) + screenOffsetY;
        sprites[34].drawAnimFrame(graphics, partnerActor.animId, partnerActor.frame, x, y,
                partnerActor.flags & ~0x10000);
        drawShadow(graphics, partnerActor.posX >> 8, (partnerActor.posY >> 8) - 20);
    }

    private static void drawMarker(Graphics graphics) {
        int x = (markerActor.posX + camera.posX >> 8) + screenOffsetX;
        int y = (markerActor.posY + camera.posY >> 8) + screenOffsetY;
        sprites[10].drawAnimFrame(graphics, markerActor.animId, markerActor.frame, x, y,
                markerActor.flags & ~0x10000);
    }

    /**
     * Draws frame 0 of sheet 7 at the given screen point, with palette 2 as the last palette set.
     */
    private static void drawShadow(Graphics graphics, int x, int y) {
        sprites[7].setPalette(playerTypes[playerIndex]);
        sprites[7].setPalette(2);
        sprites[7].drawFrame(graphics, 0, x, y, 0);
    }

    /**
     * Column 16 of the level row decides access: 2 is open to all, 0 only to player type 2, 1 to
     * every type except 2, and any other value is open.
     */
    private static boolean isAvailable(int level) {
        int side = levelTable[level][16];
        if (side == 2) {
            return true;
        }
        if (side == 0 && playerTypes[playerIndex] != 2) {
            return false;
        }
        if (side == 1 && playerTypes[playerIndex] == 2) {
            return false;
        }
        return true;
    }

    /**
     * Linear scan of all 706 registry slots; returns the registry index or -1 when no live entry
     * has that id.
     */
    public static int findActorById(int id) {
        for (int i = 0; i < 706; i++) {
            if (actorRegistry[i] != null && actorRegistry[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches only the first specialCount entries and returns an index into specialActors, or -1.
     */
    public static int findSpecialById(int id) {
        for (int i = 0; i < specialCount; i++) {
            if (specialActors[i] != null && specialActors[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    public static int findPickupById(int id) {
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] != null && pickups[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Layer 6 is the default, the same layer that addObjectActor gives placement-0 objects.
     */
    public static void addActor(Actor actor) {
        addActorOnLayer(actor, (byte) 6);
    }

    public static void addActorOnLayer(Actor actor, byte layer) {
        // The layer is stored before any deferral, so the flush in updateActors can read it back
        // from the actor.
        actor.layer = layer;
        if (updating) {
            // actors spawned during an update are added once it ends
            if (pendingCount == 112) {
                return;
            }
            pendingActors[pendingCount++] = actor;
            return;
        }
        // At 450 actors the call returns without adding, though the layer has already been
        // written.
        if (actorCount == 450) {
            return;
        }
        // If all 706 registry slots are taken, the actor still joins `actors` but findActorById
        // cannot find it.
        for (int i = 0; i < 706; i++) {
            if (actorRegistry[i] == null) {
                actorRegistry[i] = actor;
                break;
            }
        }
        // keep the list ordered by layer
        int pos;
        // Walks back past entries with a higher layer, so the new actor goes after all equal
        // layers; e.g. layers [2,6,6,7] plus a 6 gives pos 3, and the 7 moves to index 4.
        for (pos = actorCount; pos > 0 && actors[pos - 1].layer > layer; pos--) {}
        for (int i = actorCount; i > pos; i--) {
            actors[i] = actors[i - 1];
        }
        actors[pos] = actor;
        actorCount++;
        // Indexes have shifted, so drawOrder is reset to the identity before it is next sorted.
        for (int i = 0; i < actorCount; i++) {
            drawOrder[i] = i;
        }
    }

    /**
     * Capped at 20 and not placed in the registry.
     */
    private static void addSpecialActor(Actor actor) {
        if (specialCount == 20) {
            return;
        }
        specialActors[specialCount] = actor;
        specialCount++;
    }

    /**
     * Capped at 256; background actors take a registry slot but are never sorted or compacted.
     */
    private static void addBackgroundActor(Actor actor) {
        if (backgroundCount == 256) {
            return;
        }
        for (int i = 0; i < 706; i++) {
            if (actorRegistry[i] == null) {
                actorRegistry[i] = actor;
                break;
            }
        }
        backgroundActors[backgroundCount] = actor;
        backgroundCount++;
    }

    /**
     * Reuses the first empty or kind-0 slot; if every slot is live the actor is not stored.
     */
    public static void putInFreeSlot(Actor actor, Actor[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || slots[i].kind == 0) {
                slots[i] = actor;
                return;
            }
        }
    }

    /**
     * Kind-0 slots are treated as empty, so an actor marked kind 0 is no longer found by id.
     */
    public static int findInSlots(int id, Actor[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].kind != 0 && slots[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void updateActors() {
        // Counts kind-0 actors removed in this pass so the list can be compacted and actorCount
        // reduced afterwards.
        int removed = 0;
        updating = true;
        int boxCount = 0;
        for (int i = 0; i < 300; i++) {
            hitBoxes[i] = null;
            hitIndexes[i] = -1;
        }
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            // The player is skipped here and moved separately after all other actors.
            if (actor != player && actor != null) {
                // A kind-0 actor is freed from the registry and its slot nulled; the gap is closed
                // after the loop so the indexes stay stable during iteration.
                if (actor.kind == 0) {
                    for (int j = 0; j < 706; j++) {
                        if (actorRegistry[j] == actor) {
                            actorRegistry[j] = null;
                            break;
                        }
                    }
                    actors[i] = null;
                    removed++;
                    continue;
                }
                actor.update();
                // Only on-screen actors of kinds 3, 12, 10, 15 and 22 get a hit box.
                if (actor.isOnScreen(1) && (actor.kind == 3 || actor.kind == 12 || actor.kind == 10
                        || actor.kind == 15 || actor.kind == 22)) {
                    hitBoxes[boxCount] = new int[6];
                    hitBoxes[boxCount][0] = actor.posX;
                    hitBoxes[boxCount][1] = actor.posY;
                    int[] bounds = actor.getBounds();
                    // Left/top are converted to screen pixels using the camera, and width/height
                    // come from the bound differences; e.g. bounds 2560 to 5120 give a width of
                    // 10.
                    hitBoxes[boxCount][2] = bounds[0] + camera.posX >> 8;
                    hitBoxes[boxCount][3] = bounds[1] + camera.posY >> 8;
                    hitBoxes[boxCount][4] = bounds[2] - bounds[0] >> 8;
                    hitBoxes[boxCount][5] = bounds[3] - bounds[1] >> 8;
                    hitIndexes[boxCount] = i;
                    boxCount++;
                }
            }
        }
        for (int i = 0; i < objectActorCount; i++) {
            objectActors[i].update();
        }
        // The position before this move is saved so later code can compare old and new positions.
        player.prevX = player.posX;
        player.prevY = player.posY;
        player.updateMovement();
        // A kind-3 enemy in one of five animations, with a valid contact box and a new frame,
        // spawns a kind-13 actor at the box edge.
        for (int i = 0; i < enemies.length; i++) {
            Actor enemy = enemies[i];
            int[] box;
            if (enemy != null && enemy.kind == 3 && (enemy.animId == 16 + enemy.animBase
                    || enemy.animId == 18 + enemy.animBase || enemy.animId == 22 + enemy.animBase
                    || enemy.animId == 30 + enemy.animBase || enemy.animId == 48 + enemy.animBase)
                    && Actor.isValidBox(box = enemy.getContactBox()) && enemy.prevFrame != enemy.frame) {
                // The second param is the distance in pixels from the box top down to the enemy's
                // y.
                int[] params = {3, (enemy.posY >> 8) - box[1], 0};
                // animBase 1 uses the left edge box[0]; any other base uses the right edge box[2].
                int x = enemy.animBase == 1 ? box[0] : box[2];
                // `updating` is still true here, so addActor queues this actor until the end of
                // the pass.
                addActor(new Actor((byte) 13, params, 22, x, (enemy.posY >> 8) + 1, ++Actor.nextId));
            }
        }
        if (removed > 0) {
            // close the gaps left by removed actors
            int next = 0;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] == null) {
                    if (next <= i) {
                        next = i + 1;
                    }
                    for (; next < actorCount && actors[next] == null; next++) {}
                    if (next == actorCount) {
                        break;
                    }
                    actors[i] = actors[next];
                    actors[next] = null;
                }
            }
            actorCount -= removed;
            for (int i = 0; i < actorCount; i++) {
                drawOrder[i] = i;
            }
        }
        for (int i = 0; i < backgroundCount; i++) {
            backgroundActors[i].update();
        }
        // Cleared before the flush so addActorOnLayer inserts directly instead of queuing again.
        updating = false;
        for (int i = 0; i < pendingCount; i++) {
            addActorOnLayer(pendingActors[i], pendingActors[i].layer);
        }
        pendingCount = 0;
    }

    private static void drawActors(Graphics graphics) {
        for (int i = 0; i < actorCount; i++) {
            drawOrder[i] = i;
        }
        // sort key: layer, then y, then reversed x, then id
        for (int i = 0; i < actorCount; i++) {
            // Packs the layer into bits 28 and up, pixel y at bit 18, negated pixel x at bit 8 and
            // the low id byte, e.g. layer 6, y 100, x 50, id 3 gives (6<<28)+(100<<18)-12800+3;
            // within a row, larger x sorts first.
            sortKeys[i] = (actors[i].layer << 28) + (actors[i].posY >> 8 << 18)
                    + (-actors[i].posX >> 8 << 8) + (actors[i].id & 0xff);
        }
        // With no actors the call is sortDrawOrder(0, -1), which finds no work and returns.
        sortDrawOrder(0, actorCount - 1);
        for (int i = 0; i < backgroundCount; i++) {
            backgroundActors[i].draw(graphics);
        }
        for (int i = 0; i < objectActorCount; i++) {
            // Object actors on layer 2 or lower are drawn under all sorted actors.
            if (objectActors[i].layer <= 2) {
                objectActors[i].draw(graphics);
            }
        }
        short[] cells = cellIndexLists[0];
        int cellCount = layerCounts[0];
        int cell = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[drawOrder[i]];
            // Objects in list 0 whose pixel y, scaled to fixed point, is at or above the actor's y
            // are drawn first, but only before actors on layer 6 or higher; the result is in depth
            // order only if the list is sorted by y.
            for (; cell < cellCount && objectYs[cells[cell]] << 8 <= actor.posY && actor.layer >= 6; cell++) {
                drawObject(graphics, cells[cell]);
            }
            // An actor off screen is still drawn while the player's target is a kind-12 actor with
            // params[4] equal to 2.
            if (actor.isOnScreen(1) || player.target != null && player.target.kind == 12
                    && player.target.params[4] == 2) {
                actor.draw(graphics);
            }
        }
        // Objects below every actor are drawn after the loop.
        for (; cell < cellCount; cell++) {
            drawObject(graphics, cells[cell]);
        }
        // The layerCounts[1] tiles are drawn after all actors, so they cover them.
        int backCount = layerCounts[1];
        for (int i = 0; i < backCount; i++) {
            drawObject(graphics, backgroundTiles[i]);
        }
        drawEffects(graphics);
    }

    /**
     * Each kind reads its effect arguments and its active counter from different params indexes;
     * kind 31 effects are hidden while a dialog actor exists.
     */
    private static void drawEffects(Graphics graphics) {
        effectSheet.drawMode = 2;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (actor != null && actor.effectFlag != 0) {
                if (actor.kind == 3 && actor.params[16] > 0) {
                    actor.drawEffect(graphics, actor.params[15], actor.params[17], actor.params[18]);
                }
                if (actor.kind == 17 && actor.params[3] > 0) {
                    actor.drawEffect(graphics, actor.params[0], actor.params[1], actor.params[2]);
                }
                if (actor.kind == 27 && actor.params[16] > 0) {
                    actor.drawEffect(graphics, actor.params[15], actor.params[3], actor.params[4]);
                }
                if (dialogActor == null && actor.kind == 31 && actor.params[0] != 1 && actor.params[10] > 0) {
                    actor.drawEffect(graphics, actor.params[11], actor.params[12], actor.params[13]);
                }
            }
        }
        // One effect shared by all actors, stored in static Actor fields, is drawn through the
        // player.
        if (Actor.effectTimer > 0) {
            player.drawEffect(graphics, Actor.effectX, Actor.effectY, Actor.effectType);
        }
    }

    /**
     * Nulls every pool and zeroes every counter; afterwards addObject and addObjectActor overwrite
     * the object arrays from index 0.
     */
    private static void clearActors() {
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        for (int i = 0; i < platforms.length; i++) {
            platforms[i] = null;
        }
        for (int i = 0; i < doors.length; i++) {
            doors[i] = null;
        }
        for (int i = 0; i < switches.length; i++) {
            switches[i] = null;
        }
        for (int i = 0; i < pickups.length; i++) {
            pickups[i] = null;
        }
        for (int i = 0; i < specialActors.length; i++) {
            specialActors[i] = null;
        }
        for (int i = 0; i < hazards.length; i++) {
            hazards[i] = null;
        }
        for (int i = 0; i < triggers.length; i++) {
            triggers[i] = null;
        }
        for (int i = 0; i < movers.length; i++) {
            movers[i] = null;
        }
        for (int i = 0; i < spawners.length; i++) {
            spawners[i] = null;
        }
        for (int i = 0; i < decorations.length; i++) {
            decorations[i] = null;
        }
        bossActor = null;
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i] = null;
        }
        for (int i = 0; i < bonuses.length; i++) {
            bonuses[i] = null;
        }
        exitActor = null;
        for (int i = 0; i < followers.length; i++) {
            followers[i] = null;
        }
        keyActor = null;
        goalActor = null;
        bonusObject = null;
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        // The whole 450-entry capacity is reset, not just the old actorCount.
        for (int i = 0; i < 450; i++) {
            drawOrder[i] = i;
        }
        for (int i = 0; i < backgroundCount; i++) {
            backgroundActors[i] = null;
        }
        for (int i = 0; i < 706; i++) {
            actorRegistry[i] = null;
        }
        for (int i = 0; i < objectActorCount; i++) {
            objectActors[i] = null;
        }
        for (int i = 0; i < pendingCount; i++) {
            pendingActors[i] = null;
        }
        for (int i = 0; i < extras.length; i++) {
            extras[i] = null;
        }
        pendingCount = 0;
        actorCount = 0;
        backgroundCount = 0;
        specialCount = 0;
        objectCount = 0;
        objectActorCount = 0;
        for (int i = 0; i < 3; i++) {
            layerCounts[i] = 0;
        }
    }

    // quicksort of drawOrder by sortKeys
    private static void sortDrawOrder(int low, int high) {
        int left = low;
        int right = high;
        int pivot = sortKeys[drawOrder[(low + high) / 2]];
        while (true) {
            // Advances left past keys below the pivot, without going past high.
            if (left < high && sortKeys[drawOrder[left]] < pivot) {
                left++;
                continue;
            }
            for (; right > low && pivot < sortKeys[drawOrder[right]]; right--) {}
            if (left <= right) {
                int swap = drawOrder[left];
                drawOrder[left] = drawOrder[right];
                drawOrder[right] = swap;
                left++;
                right--;
            }
            // Once the pointers cross, each side that still has more than one element is sorted by
            // recursion.
            if (left > right) {
                if (low < right) {
                    sortDrawOrder(low, right);
                }
                if (left < high) {
                    sortDrawOrder(left, high);
                }
                return;
            }
        }
    }

    /**
     * Drops the object once 368 entries exist; values are narrowed to byte and short, so values
     * outside those ranges wrap.
     */
    private static void addObject(int layer, int kind, int id, int x, int y) {
        if (objectCount == 368) {
            return;
        }
        objectKinds[objectCount] = (byte) kind;
        objectIds[objectCount] = (short) id;
        objectXs[objectCount] = (short) x;
        objectYs[objectCount] = (short) y;
        objectLayers[objectCount] = (byte) layer;
        objectCount++;
    }

    /**
     * `data` holds placement, a constructor argument, one param, an animation and a flag; the
     * actor is kept out of `actors` and reached through object kind -1.
     */
    private static void addObjectActor(int x, int y, int id, int[] data) {
        if (objectCount != 368 && objectActorCount != 50) {
            Actor actor = new Actor((byte) 1, new int[]{data[2]}, data[1], x, y, id);
            objectActors[objectActorCount] = actor;
            actor.flags |= 0x10000;
            actor.setAnimation(data[3]);
            // A data[4] of zero sets flag 0x40000.
            if (data[4] == 0) {
                actor.flags |= 0x40000;
            }
            objectKinds[objectCount] = -1;
            objectIds[objectCount] = (short) objectActorCount;
            objectXs[objectCount] = (short) x;
            objectYs[objectCount] = (short) y;
            // Placement 0 and 2 both use object layer 0 but give the actor layer 6 or 2; any other
            // placement leaves both layers unchanged, including whatever objectLayers already
            // holds at that index.
            switch (data[0]) {
                case 0:
                    actor.layer = 6;
                    objectLayers[objectCount] = 0;
                    break;
                case 1:
                    actor.layer = 7;
                    objectLayers[objectCount] = 1;
                    break;
                case 2:
                    actor.layer = 2;
                    objectLayers[objectCount] = 0;
                    break;
                default:
                    break;
            }
            objectActorCount++;
            objectCount++;
        }
    }
}
