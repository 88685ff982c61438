import javax.microedition.lcdui.Graphics;

/**
 * Every actor kind shares this class; kind selects the behaviour and stats holds per-kind values.
 * Positions are 8.8 fixed point (256 = one pixel), and a screen pixel is (pos + player.pos) >> 8
 * plus the game origin.
 */
public final class Actor {
    public int facing = 0; // 方向
    public int posX, posY, prevX, prevY, offsetX, offsetY, flags;
    public static SpriteSheet[] sprites;
    public byte spriteIndex = -1;
    public short animId, frame, attackCooldown;
    public boolean active;
    public int[] animationFrames;
    public byte effect, kind;
    public int[] stats;
    public short objectId;
    public Actor owner = null;
    public static Actor player;
    public static Actor player2;
    public static Actor companion;
    public static int cachedCount = 0;
    public static int[] cachedMinY = new int[32];
    public static short defaultDamage = 100;
    public static final int[][] speedTable = { new int[] { 0, 0, 0, 0, 0 }, new int[] { 5, 5, 1, 1, -5 },
            new int[] { 10, 10, 2, 2, -10 } };
    public static int bonus, mode, kindCountE, deaths, ammo3, barCount, cooldown4, animCounterB, savedX, savedY, coins,
            combo, ammo, cooldown, gridSize;
    public static boolean busy = false;
    public static Actor helper;
    public static Actor activeUnit, lowerSprite;
    public static boolean debugMode;
    public static int counterQ, counterR;
    public static boolean bossActive;
    public static int attackCount, ammo2;
    public static final int[] dirXOffsets;
    public static final int[][] actionTable;
    public static final int[][] actionTable2;
    public static final int[][] attackTable;
    public static final int[] bodyDepth;
    public int counterAB;
    public static final int[][] levelTable;
    public static final int[][][] animTable;

    private void interactNearby() {
        int[] bounds = getCornersRaw();
        Actor obj;
        for (int i = 0; i < game.actors.length; i++) {
            if ((obj = game.actors[i]) != null) {
                // Targets are kind 3 actors whose state is not 2, which are not flagged 0x40000
                // (set by event 21, cleared by event 20), and which are within 20 pixels
                // vertically (5120 in 8.8).
                if (obj.kind == 3 && obj.stats[0] != 2 && (obj.flags & 0x40000) == 0
                        && Math.abs(obj.posY - posY) < 5120
                        && rectsOverlap(obj.getCornersRaw(), bounds)) {
                    obj.takeHit(stats[2], actionTable[stats[1]][6], 0);
                    // When column 5 of this action's row is 2, a hit switches to that row's facing
                    // animation (column 3 plus facing) and to state 2.
                    if (actionTable[stats[1]][5] == 2) {
                        setAnimation(actionTable[stats[1]][3] + facing);
                        setParam(2);
                    }
                }
            }
        }
        if ((checkHitOthers(bounds, true) || checkHitCarriers(bounds, true, stats[2], null, -1))
                && actionTable[stats[1]][5] == 2) {
            setAnimation(actionTable[stats[1]][3] + facing);
            setParam(2);
        }
        if ((obj = game.boss) != null && obj.kind == 21) {
            int[] bounds2 = obj.getCornersRaw();
            if (Math.abs(obj.posY - posY) < 5120
                    && rectsOverlap(bounds2, bounds)) {
                obj.applyHit(stats[2], (bounds2[0] + bounds2[2]) / 2, (posY >> 8) - stats[3]);
                if (actionTable[stats[1]][5] == 2) {
                    setAnimation(actionTable[stats[1]][3] + facing);
                    setParam(2);
                }
            }
        }
        if ((obj = game.obstacle) != null && obj.kind == 24) {
            int[] bounds2 = obj.getCornersRaw();
            if (rectsOverlap(bounds2, bounds)) {
                obj.setMoveDirection(stats[2], (bounds2[0] + bounds2[2]) / 2, (posY >> 8) - stats[3]);
                if (actionTable[stats[1]][5] == 2) {
                    setAnimation(actionTable[stats[1]][3] + facing);
                    setParam(2);
                }
            }
        }
    }

    private void interactWithPlayer() {
        int[] bounds = getCornersRaw();
        if (hasArea(bounds)) {
            Actor obj;
            // While player2 has a kind 15 owner, the owner takes the hit in place of player2, with
            // no vertical range check.
            if ((obj = player2.owner) != null && obj.kind == 15) {
                if (rectsOverlap(obj.getCornersRaw(), bounds)) {
                    obj.takeDamage3(stats[2]);
                    if (actionTable[stats[1]][5] == 2) {
                        setAnimation(actionTable[stats[1]][3] + facing);
                        setParam(2);
                    }
                }
            } else if (Math.abs(player2.posY - posY) < 5120
                    && rectsOverlap(player2.getCornersRaw(), bounds)) {
                takeDamage(stats[2]);
                if (actionTable[stats[1]][5] == 2) {
                    setAnimation(actionTable[stats[1]][3] + facing);
                    setParam(2);
                }
            }
        }
    }

    private void attack() {
        int[] bounds;
        Actor obj;
        Actor obj2;
        // lastFrame is read before nextFrame, so the last frame still gets its hit pass before the
        // actor is removed (kind 0).
        boolean lastFrame = isLastFrame();
        nextFrame();
        switch (stats[0]) {
            case 0:
                if (hasArea((bounds = getCornersRaw()))) {
                    game.shakeScreen(4);
                    game.flashScreen(4);
                    for (int i = 0; i < game.actors.length; i++) {
                        if ((obj = game.actors[i]) != null && obj.kind == 3 && (obj.flags & 0x40000) == 0
                                && rectsOverlap(bounds, obj.getCornersRaw())) {
                            obj.takeHit(stats[3], 18, 3);
                        }
                    }
                    checkHitOthers(bounds, false);
                    checkHitCarriers(bounds, false, stats[3], null, -1);
                    if ((obj2 = game.boss) != null && obj2.kind == 21) {
                        int[] bounds2 = obj2.getCornersRaw();
                        if (Math.abs(obj2.posY - posY) < 5120
                                && rectsOverlap(bounds2, bounds)) {
                            // Boss and obstacle hits are placed at this actor's pixel x and its
                            // pixel y raised by stats[2].
                            obj2.applyHit(stats[3], posX >> 8, (posY >> 8) - stats[2]);
                        }
                    }
                    if ((obj2 = game.obstacle) != null && obj2.kind == 24) {
                        int[] bounds2 = obj2.getCornersRaw();
                        if (rectsOverlap(bounds2, bounds)) {
                            obj2.setMoveDirection(stats[3], posX >> 8, (posY >> 8) - stats[2]);
                        }
                    }
                }
                if (lastFrame) {
                    kind = 0;
                    break;
                }
                break;
        }
    }

    private void drawFrame(Graphics graphics) {
        // This draws with offsetX and offsetY taken off and passes every flag. drawSpriteRaw
        // ignores the offsets and drops 0x10000.
        int drawX = (posX + player.posX - offsetX >> 8) + game.originX;
        int drawY = (posY + player.posY - offsetY >> 8) + game.originY - stats[2];
        sprites[spriteIndex].paint(graphics, animId, frame, drawX, drawY, flags);
    }

    private void updateMovement() {
        boolean lastFrame = isLastFrame();
        nextFrame();
        switch (stats[0]) {
            case 0:
                if (!lastFrame || bodyDepth[stats[1]] != 1) {
                    break;
                }
                kind = 0;
                return;
            case 1:
                if (!lastFrame) {
                    break;
                }
                kind = 0;
                return;
            case 2:
                if (stats[2] != 0) {
                    damageOverlapping();
                }
                if (lastFrame) {
                    if (stats[2] != 0) {
                        setParam(3);
                        setAnimation(attackTable[stats[1]][3] + facing);
                        return;
                    }
                    kind = 0;
                    return;
                }
                break;
            case 3:
                // 3840 in 8.8 is 15 pixels per update. The actor is removed once its screen x
                // passes 262 going right or -22 going left.
                posX += (facing == 1 ? 3840 : -3840);
                damageOverlapping();
                if ((facing != 1 || posX + player.posX >> 8 <= 262)
                        && (facing != 0 || posX + player.posX >> 8 >= -22))
                    break;
                kind = 0;
                return;
        }
    }

    private void damageOverlapping() {
        Actor obj;
        int[] bounds = getCornersRaw();
        for (int i = 0; i < game.actors.length; i++) {
            if ((obj = game.actors[i]) != null && obj.kind == 3 && (obj.flags & 0x40000) == 0
                    && Math.abs(obj.posY - posY) < 5120 && rectsOverlap(obj.getCornersRaw(), bounds)) {
                obj.takeHit(stats[4], 18, 0);
                // When stats[2] is 1 the actor is removed on its first hit. The loop still runs to
                // the end, so other targets overlapping in the same frame are hit too.
                if (stats[2] == 1) {
                    this.kind = 0;
                }
            }
        }
    }

    private void updateState() {
        boolean lastFrame = isLastFrame();
        nextFrame();
        switch (stats[0]) {
            case 0:
                switch (stats[1]) {
                    case 0:
                        setAnimation(3);
                        break;
                    case 1:
                        setAnimation(2);
                        break;
                }
                if (lastFrame) {
                    switch (stats[1]) {
                        case 0:
                            setAnimation(1);
                            break;
                        case 1:
                            setAnimation(0);
                            break;
                    }
                    setParam(1);
                    return;
                }
                break;
            case 1:
                // The pickup range is 33 pixels across (8448) and 22 pixels down (5632). Each side
                // first has its height taken off: stats[2] for this actor and gridSize for the
                // player.
                if (Math.abs(posX - player2.posX) < 8448
                        && Math.abs((posY - (stats[2] << 8)) - (player2.posY - (gridSize << 8))) < 5632) {
                    switch (stats[1]) {
                        case 0:
                            // Adds 40 and caps it at defaultDamage, which starts at 100. For
                            // example, 80 becomes 100, not 120.
                            deaths += 40;
                            if (deaths > defaultDamage) {
                                deaths = defaultDamage;
                            }
                            cooldown4 = 20;
                            this.kind = 0;
                            break;
                        case 1:
                            setParam(2);
                            effect = 7;
                            break;
                    }
                    game.playSound(17);
                    return;
                }
                break;
            case 2:
                // Each update moves one fifth of the remaining distance toward screen point (215,
                // 20) in pixels (55040 and 5120 in 8.8). The item is collected once it is within 5
                // pixels on either axis, not both.
                if (Math.abs(posX + player.posX - 55040) < 1280
                        || Math.abs(posY + player.posY - 5120) < 1280) {
                    game.collectedCount++;
                    game.updateFlags |= 2;
                    this.kind = 0;
                }
                posX += (55040 - posX - player.posX) / 5;
                posY += (5120 - posY - player.posY) / 5;
                break;
        }
    }

    private void drawSpriteRaw(Graphics graphics) {
        int drawX = (posX + player.posX >> 8) + game.originX;
        int drawY = (posY + player.posY >> 8) + game.originY - stats[2];
        sprites[spriteIndex].paint(graphics, animId, frame, drawX, drawY, flags & ~0x10000);
    }

    private void executeAction() {
        // Bit 0x4000 keeps an action from firing again while it stays set. Cases 101, 102, 104,
        // 106, 107 and 108 clear it again so they can repeat; cases 100 and 105 leave it set, so
        // they fire only once until something clears the bit.
        if ((flags & 0x4000) != 0) {
            return;
        }
        flags |= 0x4000;
        // With 0x2000 set, clearing 0x1000 turns off the bounds check in checkTriggerBounds, so
        // the trigger cannot fire from the area again.
        if ((flags & 0x2000) != 0) {
            flags &= -4097;
        }
        switch (stats[0]) {
            case 100:
                if (stats[3] != 0) {
                    game.queueEvent(stats[1], false);
                } else {
                    game.startEvent(stats[1]);
                }
                return;
            case 101:
                int index2 = game.findActorIndex(stats[2]);
                game.cameraTarget = index2 == -1 ? null : game.sceneActors[index2];
                game.cameraMode = (byte) stats[1];
                game.cameraX = stats[3];
                game.cameraY = stats[4];
                flags &= -16385;
                return;
            case 102:
                int index3 = game.findActorIndex(stats[1]);
                game.sceneActors[index3].setParam(1);
                companion.setAnimation(4);
                flags &= -16385;
                return;
            case 104:
                // Only one trigger can be active at a time. A second one puts back 0x1000 and
                // clears 0x4000, so it is tried again on a later bounds check.
                if (game.activeTrigger != null) {
                    flags &= -16385;
                    flags |= 4096;
                    return;
                }
                game.activeTrigger = this;
                game.triggerTime = 0L;
                game.triggerStep = 0;
                flags &= -16385;
                if (game.activeTrigger.stats[2] == 3 || game.activeTrigger.stats[2] == 6) {
                    (game.activeTrigger.stats[2] == 6 ? player2 : player2).setAction(game.activeTrigger.stats[2] == 6 ? 51 : 32);
                    // Setting player.posX to -posX draws this trigger at the origin column.
                    // player2 then sits 30 pixels to its right (30*256 in 8.8) on row 310.
                    player.posX = -posX;
                    player2.posY = 310 << 8;
                    player2.posX = -player.posX + 30*256;
                    game.sceneTime = 0L;
                    game.eventActor.setAnimation(37);
                    if (helper != null)
                        helper.kind = 0;
                }
                if (game.activeTrigger.stats[2] == 5) {
                    player2.setAction(49);
                    game.sceneTime = 0L;
                    player.posX = -posX;
                    player2.posY = 310 << 8;
                    player2.posX = -player.posX + 20*256;
                    game.sceneLocked = true;
                    if (helper != null)
                        helper.kind = 0;
                }
                if (game.activeTrigger.stats[2] == 10) {
                    player2.setAction(56);
                    player2.posX = game.anchor.posX - 50*256;
                    player2.posY = game.anchor.posY;
                    attackCount = -256 * 64;
                    if (helper != null)
                        helper.kind = 0;
                }
                if (game.activeTrigger.stats[2] == 9) {
                    activeUnit = null;
                    lowerSprite = null;
                    player2.setAction(0);
                }
                return;
            case 105:
                if (stats[1] == 1) {
                    if (mode == 2) {
                        return;
                    }
                    game.prepareExit();
                    if (mode == 30) {
                        game.pendingMode = 30;
                        kindCountE = stats[2];
                    } else {
                        player2.setAction(57);
                        if (helper != null) {
                            helper.kind = 0;
                            helper = null;
                        }
                        kindCountE = stats[2];
                        game.finishStage();
                        game.playSound(25);
                    }
                    return;
                } else if (stats[1] == 0) {
                    // The player is moved to the centre of this trigger's box only while
                    // saveRespawn runs, so the respawn point is recorded there. The real position
                    // is put back at once.
                    int[] bounds = getBounds();
                    int oldX = player2.posX;
                    int oldY = player2.posY;
                    player2.posX = (bounds[0] + bounds[2]) / 2;
                    player2.posY = (bounds[1] + bounds[3]) / 2;
                    game.saveRespawn();
                    player2.posX = oldX;
                    player2.posY = oldY;
                    return;
                } else if (stats[1] == 2) {
                    game.unlockFlags[2] = 2;
                    if (barCount < 1) {
                        barCount = 1;
                    }
                    if (ammo3 < stats[2]) {
                        ammo3 = stats[2];
                        return;
                    }
                    return;
                }
                if (stats[1] == 3) {
                    Actor obj;
                    for (int i = 0; i < game.objects.length; i++) {
                        if ((obj = game.objects[i]) != null && obj.objectId == stats[2]) {
                            obj.setParam(2);
                            return;
                        }
                    }
                    return;
                } else if (stats[1] == 4) {
                    game.sceneTime = 0L;
                    player2.setAction(39);
                    if (stats[2] == 1) {
                        ammo2 = 24;
                        bossActive = true;
                    } else {
                        bossActive = false;
                    }
                } else if (stats[1] == 5) {
                    player2.setAction(0);
                    if (stats[2] == 1) {
                        bossActive = false;
                    }
                } else if (stats[1] == 6) {
                    if (game.obstacle != null && game.obstacle.stats[0] != 8) {
                        game.obstacle.setParam(0);
                        game.obstacle.setAnimation(0);
                    }
                    return;
                } else if (stats[1] == 7) {
                    if (player2.owner != null && player2.owner.kind == 15) {
                        player2.owner.stats[9] = stats[2] << 8;
                        player2.owner.stats[10] = stats[2] << 8;
                    }
                    return;
                }
                return;
            case 106:
                game.pendingTrigger = this;
                game.pendingTime = 0L;
                flags &= -16385;
                return;
            case 107:
                int indexc = game.findActorIndex(stats[1]);
                game.sceneActors[indexc].setParam(1);
                game.sceneActors[indexc].stats[10] = 0;
                flags &= -16385;
                return;
            case 108:
                int index22 = game.findActorIndex(stats[1]);
                game.sceneActors[index22].setParam(1);
                game.sceneActors[index22].stats[5] = 0;
                flags &= -16385;
                return;
        }
    }

    private void checkTriggerBounds() {
        if ((flags & 0x1000) == 0) {
            return;
        }
        int playerX = player2.posX;
        int playerY = player2.posY;
        if (kind == 100) {
            // stats[4] caches an index into sceneActors. The index is trusted only while that slot
            // still holds the actor whose objectId is stats[2]; otherwise it is looked up again,
            // and -1 means not found, so nothing fires.
            if (stats[4] == -1 || game.sceneActors[stats[4]] == null || game.sceneActors[stats[4]].objectId != stats[2]) {
                stats[4] = game.findActorIndex(stats[2]);
            }
            if (stats[4] == -1) {
                return;
            }
            Actor obj;
            playerX = (obj = game.sceneActors[stats[4]]).posX;
            playerY = obj.posY;
        }
        // animationFrames is the inclusive box {x1, y1, x2, y2} in 8.8. Leaving it clears 0x4000,
        // so coming back in fires executeAction again.
        if (playerX < animationFrames[0]) {
            flags &= -16385;
            return;
        } else if (playerX > animationFrames[2]) {
            flags &= -16385;
            return;
        } else if (playerY < animationFrames[1]) {
            flags &= -16385;
            return;
        } else if (playerY > animationFrames[3]) {
            flags &= -16385;
            return;
        }
        executeAction();
    }

    // 线段相交判断（参数以 8 位定点比较）
    private static boolean segmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Uses the cross-product form of segment intersection. ta and tb are later scaled by 256,
        // so |ta| and |tb| must stay below 2^23 or the shift overflows.
        int denominator = ((by2 - by1) * (ax2 - ax1)) - ((bx2 - bx1) * (ay2 - ay1));
        int ta = ((bx2 - bx1) * (ay1 - by1)) - ((by2 - by1) * (ax1 - bx1));
        int tb = ((ax2 - ax1) * (ay1 - by1)) - ((ay2 - ay1) * (ax1 - bx1));
        // All three zero means the segments are collinear. Overlap is then decided from x extents
        // only.
        if (ta == 0 && tb == 0 && denominator == 0) {
            if (((Math.max(bx1, bx2) >= Math.max(ax1, ax2)) && (Math.min(bx1, bx2) <= Math.max(ax1, ax2)))
                    || ((Math.max(ax1, ax2) >= Math.max(bx1, bx2)) && (Math.min(ax1, ax2) <= Math.max(bx1, bx2)))) {
                return true;
            }
            return false;
        }
        if (denominator == 0)
            return false;
        ta = (ta << 8) / denominator;
        tb = (tb << 8) / denominator;
        // The bounds are strict, so segments that only touch at an endpoint (t of 0 or 256) do not
        // count as crossing.
        if (ta < 256 && ta > 0 && tb < 256 && tb > 0) {
            return true;
        }
        return false;
    }

    // 点是否在凸多边形内（所有边叉积同号）
    private static boolean pointInPolygon(int px, int py, int[] polygon) {
        // polygon is flat x,y pairs and closes from the last vertex back to the first. The test is
        // only valid for convex polygons. A point on an edge line gives a cross of 0 and is
        // skipped, so edge points count as inside, and an empty polygon returns true.
        int cpeaks = 0;
        for (int i = 0; i < polygon.length; i += 2) {
            int cross = ((py - polygon[i + 1]) * (polygon[(i + 2) % polygon.length] - polygon[i]))
                    - ((px - polygon[i]) * (polygon[(i + 3) % polygon.length] - polygon[i + 1]));
            if (cross == 0) {
                continue;
            }
            if (cpeaks == 0) {
                cpeaks = cross > 0 ? 1 : -1;
            }
            if ((cpeaks * cross) < 0) {
                return false;
            }
        }
        return true;
    }

    private boolean polygonsOverlap(int[] poly1, int[] poly2) {
        for (int i = 0; i < poly1.length; i += 2) {
            for (int j = 0; j < poly2.length; j += 2) {
                if (segmentsIntersect(poly1[i], poly1[i + 1], poly1[(i + 2) % poly1.length],
                        poly1[(i + 3) % poly1.length], poly2[j], poly2[j + 1], poly2[(j + 2) % poly2.length],
                        poly2[(j + 3) % poly2.length])) {
                    return true;
                }
            }
        }
        // The containment checks catch one polygon lying wholly inside the other, where no edges
        // cross.
        for (int i = 0; i < poly1.length; i += 2) {
            if (pointInPolygon(poly1[i], poly1[i + 1], poly2)) {
                return true;
            }
        }
        for (int i = 0; i < poly2.length; i += 2) {
            if (pointInPolygon(poly2[i], poly2[i + 1], poly1)) {
                return true;
            }
        }
        return false;
    }

    public final int[] getBounds() {
        // active marks animationFrames as already holding this frame's bounds, and the same array
        // is returned. With no sprite (spriteIndex -1) the array is left unchanged, all zeros the
        // first time, and active stays false.
        if (active) {
            return animationFrames;
        }
        if (animationFrames == null) {
            animationFrames = new int[4];
        }
        if (spriteIndex != -1) {
            if (attackCooldown >= 0) {
                sprites[spriteIndex].getBounds(animationFrames, animId, frame, posX >> 8, posY >> 8, flags & ~0x10000);
            } else if (animId >= 0) {
                sprites[spriteIndex].getAnimBounds(animationFrames, animId, posX >> 8, posY >> 8, flags & ~0x10000);
            } else if (frame >= 0) {
                sprites[spriteIndex].getFrameBounds(animationFrames, frame, posX >> 8, posY >> 8, flags & ~0x10000);

            }
            // The sprite reports bounds in pixels. Shifting left by 8 brings them into 8.8 to
            // match posX and posY before offsetX and offsetY are taken off.
            animationFrames[0] = (animationFrames[0] << 8) - offsetX;
            animationFrames[1] = (animationFrames[1] << 8) - offsetY;
            animationFrames[2] = (animationFrames[2] << 8) - offsetX;
            animationFrames[3] = (animationFrames[3] << 8) - offsetY;
            active = true;
        }
        return animationFrames;
    }

    // 矩形 {x1, y1, x2, y2} 是否有宽度和高度
    public static boolean hasArea(int[] rect) {
        // A zero-width or zero-height rectangle has no area, so attack and interactWithPlayer skip
        // hit checks for it.
        if (rect[2] - rect[0] <= 0) {
            return false;
        }
        if (rect[3] - rect[1] <= 0) {
            return false;
        }
        return true;
    }

    /**
     * The edges are inclusive, so rectangles that only touch count as overlapping.
     */
    public static boolean rectsOverlap(int[] bounds1, int[] bounds2) {
        if (bounds1[0] > bounds2[2]) {
            return false;
        }
        if (bounds1[2] < bounds2[0]) {
            return false;
        }
        if (bounds1[1] > bounds2[3]) {
            return false;
        }
        if (bounds1[3] < bounds2[1]) {
            return false;
        }
        return true;
    }

    public static boolean pointInRect(int x, int y, int[] rect) {
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }

    public final void updateVisibility() {
        // Flag 0x100000 forces the actor to count as visible. 15 sets every bit that
        // testVisibility may ask about.
        if ((flags & 0x100000) != 0) {
            counterAB = 15;
            return;
        }
        // A removed actor (kind 0) keeps its last counterAB.
        if (kind == 0) {
            return;
        }
        int dx = 0;
        int dy = 0;
        dx += player.posX;
        dy += player.posY;
        int[] bounds = getBounds();
        counterAB = 0;
        // The screen size is shifted into 8.8 to compare with the bounds. Any overlap with the
        // screen counts as visible.
        if (bounds[0] + dx - (game.screenWidth << 8) >= 0 || bounds[2] + dx < 0) {
            return;
        }
        if (bounds[1] + dy - (game.screenHeight << 8) >= 0 || bounds[3] + dy < 0) {
            return;
        }
        counterAB = 15;
    }

    public final boolean testVisibility(int mask) {
        if ((counterAB & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void handleEvent(int eventType, int value1, int value2) {
        switch (kind) {
            case 2:
                if (eventType == 40) {
                    setCurrentItem(value1, value2);
                }
                break;
            case 3:
                if (eventType == 40) {
                    setRoute(value1, value2);
                }
                break;
            case 17:
                if (eventType == 40) {
                    setMessage(value1, value2);
                }
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
                switch (eventType) {
                    // Clearing 0x4000 first gets past the once-only guard in executeAction, so
                    // this event always fires the action.
                    case 5:
                        flags &= -16385;
                        executeAction();
                        return;
                    // Event 11 arms the bounds check and clears the fired bit; event 12 disarms
                    // it. Any other event for these kinds falls through to the shared switch
                    // below.
                    case 11:
                        flags |= 4096;
                        flags &= -16385;
                        return;
                    case 12:
                        flags &= -4097;
                        return;
                }
        }
        switch (eventType) {
            case 20:
                flags &= -262145;
                return;
            case 21:
                flags |= 0x40000;
                return;
            case 22:
                flags |= 0x80000;
                return;
            case 23:
                flags &= -524289;
                return;
            case 25:
                this.kind = 0;
                return;
            case 26:
                effect = (byte) value1;
                return;
        }
    }

    // 设置文本：stats[1] 为最宽行宽度，stats[2] 为总高度
    private void setMessage(int textId, int value) {
        // A negative textId marks the message as empty by setting stats[0] to -1, and nothing else
        // changes.
        if (textId < 0) {
            stats[0] = -1;
            return;
        }
        stats[0] = textId;
        stats[3] = value;
        game.font.lineSpacing = 2;
        short[] sizes;
        short length = (sizes = game.font.wrapLines(game.getText(textId), 192))[0];
        stats[1] = 0;
        for (int i = 0; i < length; i++) {
            if (sizes[2 * i + 2] > stats[1]) {
                stats[1] = sizes[2 * i + 2];
            }
        }
        stats[2] = length * game.font.lineHeight() + (length - 1) * game.font.lineSpacing;
    }
}
