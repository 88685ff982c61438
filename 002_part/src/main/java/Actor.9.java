import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int[] stats;
    public byte kind;
    public int prevX, prevY;
    public int facing = 0;
    public byte spriteIndex = -1;
    public static SpriteSheet[] sprites;
    public int posX, posY, offsetX, offsetY;
    public boolean active;
    public int flags;
    public short animId, frame, animId2;
    public short attackCooldown;
    public int[] animationFrames;
    public byte facing2;
    public short objectId;
    public int saveState;
    public static Actor player;
    public static Actor player2;
    /**
     * Pre-incremented at each use, so the first generated id is 0x8000.
     */
    public static int nextId = 0x7FFF;
    public static int cachedCount = 0;
    public static int[] cachedMinX = new int[32];
    public static int[] cachedMinY = new int[32];
    public static int[] cachedMaxX = new int[32];
    public static int[] cachedMaxY = new int[32];
    public static int[] cachedBounds = new int[32];
    public static final int[][] moveTable = {{0, 0, 0, 0, 0}, {5, 5, 1, 1, -5}, {10, 10, 2, 2, -10}};
    public static int tickDelta;
    public static int inputKey;
    public static int hits;
    public static int hitTally;
    public static int kindCountE;
    public static int inputDirection;
    public static int energy;
    public static int maxEnergy;
    public static int combo;
    public static int gridSize;
    public static int counterH;
    public static int formationIndex;
    public static int chargeLevel;
    public static Actor hudBar;
    public static int[] boundsBox;
    public int Z;
    public static int counterAC;
    public static int frameIndex;
    public static final int[][] dataTable;

    private void drawSprite(Graphics graphics) {
        int drawX = ((posX + player.posX - offsetX) >> 8) + Game.viewX;
        int drawY = ((posY + player.posY - offsetY) >> 8) + Game.viewY;
        if (kind == 2) {
            drawY -= gridSize;
            if (Game.mode == 4 && Game.phase == 0) {
                if (Game.gripping && ((inputDirection == 2 && drawX < Game.limitLeft)
                        || (inputDirection == 3 && posX > Game.limitRight)
                        || (inputDirection == 0 && drawY < Game.limitY)
                        || (inputDirection == 1 && drawY > Game.limitY))) {
                    // Moving past the limit in the held direction drops the grip and zeroes its
                    // rectangle before the new anchor is stored.
                    Game.gripW = Game.gripH = Game.gripX = Game.gripY = 0;
                    Game.gripping = false;
                }
                Game.anchorX = drawX;
                Game.anchorY = drawY;
            }
        }
        if (kind == 3) {
            drawY -= stats[20];
        }
        sprites[spriteIndex].drawFrame(graphics, animId, frame, drawX, drawY, flags & ~0x10000);
        // The sheet is static and shared, so its flip flags are cleared after each draw and do not
        // carry over to the next actor.
        sprites[spriteIndex].flipFlags = 0;
    }

    /**
     * Replaces the id in stats[attr] with the first slot whose cachedMinX equals it. -1 and
     * unmatched ids are left unchanged. cachedCount must stay within the 32-entry tables.
     */
    private void remapAttr(int attr) {
        if (stats[attr] == -1) {
            return;
        }
        for (int slot = 0; slot < cachedCount; slot++) {
            if (cachedMinX[slot] == stats[attr]) {
                stats[attr] = slot;
                break;
            }
        }
    }

    private static void setLastPoint(int x, int y) {
        counterAC = x;
        frameIndex = y;
    }

    private static void drawLineTo(Graphics graphics, int toX, int toY) {
        graphics.drawLine(counterAC, frameIndex, toX, toY);
        counterAC = toX;
        frameIndex = toY;
    }

    public final void drawLabel(Graphics graphics, int iconId, int width, int height) {
        int bx;
        int by;
        int bw;
        int bh;
        SpriteSheet.resetClip(graphics);
        int[] bounds = getBounds();

        bx = (posX - offsetX >> 8) - (width / 2);
        if (bx < 9) {
            bx = 9;
        }
        bx += (player.posX >> 8) + Game.viewX;
        by = ((bounds[1] + player.posY) >> 8) + Game.viewY;
        by -= 11;
        by -= height;
        by -= 3;
        if (kind == 27) {
            by -= stats[7];
        }
        if (kind == 2) {
            by -= gridSize;
        }
        if (by < 0) {
            by = 0;
        }
        // by ends at 43 or more, so the label never rises above that row.
        if (by < 43) {
            by = 43;
        }
        // The box is width + 5 by height + 7 and is filled one pixel larger: width 40 and height
        // 10 give 45 by 17.
        bw = width + 6 - 1;
        bh = height + 6 + 1;
        final int screenX = ((posX + player.posX - offsetX) >> 8) + Game.viewX;
        if (bx < Game.viewX) {
            bx = ((Game.viewX < bx + (bw / 2)) ? Game.viewX : bx + (bw / 2)) + 2;
        }
        if (bx + bw > Game.viewX + Game.viewW) {
            if (((Game.viewX + Game.viewW) - bw) > (bx - (bw / 2))) {
                bx = (Game.viewX + Game.viewW) - bw;
            } else {
                bx -= bw / 2;
            }
            bx -= 3;
        }

        graphics.setClip(Game.viewX, Game.viewY, Game.viewW, Game.viewH);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(bx, by, bw + 1, bh + 1);
        graphics.setColor(this == player2 ? 0xFF0000 : 0x0000FF);
        // Eight segments trace a border with two-pixel cut corners, one pixel outside the fill.
        setLastPoint(bx + 1, by - 1);
        drawLineTo(graphics, bx + bw - 1, by - 1);
        drawLineTo(graphics, bx + bw + 1, by + 1);
        drawLineTo(graphics, bx + bw + 1, by + bh - 1);
        drawLineTo(graphics, bx + bw - 1, by + bh + 1);
        drawLineTo(graphics, bx + 1, by + bh + 1);
        drawLineTo(graphics, bx - 1, by + bh - 1);
        drawLineTo(graphics, bx - 1, by + 1);
        drawLineTo(graphics, bx + 1, by - 1);

        // The tail sits under the box at the actor's own screen x, so it stays on the actor after
        // the box is pushed into view.
        Game.hudSprites[10].drawLayer(57, screenX, by + bh + 1, 0);

        Game.textRenderer.setStyle(4);
        Game.textRenderer.lineHeight = 3;
        byte[] icon = Game.loadIcon(iconId);
        short[] line = Game.textRenderer.decode(icon, 192);

        Game.textRenderer.drawText(icon, line, bx + 3, by + 3, 0, -1, 20);
    }

    public static void drawBar(Graphics graphics, int x, int y, int w, int h, int value, int max, int color) {
        if (value < 0) {
            value = 0;
        }
        if (value > max) {
            value = max;
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x, y, w, h);
        // Width 52, value 30 and max 60 give a 25 px fill inside the one-pixel border.
        int fill = (w - 2) * value / max;
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, fill, h - 2);
    }

    public static void drawPowerBar(Graphics graphics, int x, int y, int power) {
        if (power < 0) {
            power = 0;
        }
        if (power >= 99) {
            power = 99;
        }
        // fixed-point width of all segments, rounded to whole pixels
        int pips = (power << 8) * 20 * 3 / 99;
        // Rounds to the nearest pixel: (pips << 1) & 0x100 is 0x100 exactly when the fractional
        // byte is at least 0x80. Power 50 gives 7757 (0x1E4D); its fraction 0x4D is under 0x80, so
        // the width is 30 px, one full 20 px segment and 10 px of the next.
        pips = pips + (pips << 1 & 0x100) >> 8;
        // The scale is fixed at 60 px, so power 99 fills three segments whatever maxEnergy is.
        // Once pips runs out, the remaining widths are zero or negative and fillRect draws
        // nothing.
        for (int slot = 1; slot <= maxEnergy; slot++) {
            sprites[8].drawTile(graphics, 7, x, y, 0);
            graphics.setColor(0xFFF95C);
            graphics.fillRect(x + 3, y + 2, (pips > 20 ? 20 : pips) - 2, 1);
            graphics.setColor(0xFFD800);
            graphics.fillRect(x + 2, y + 3, pips > 20 ? 20 : pips, 8);
            graphics.setColor(0xFFA200);
            graphics.fillRect(x + 3, y + 11, (pips > 20 ? 20 : pips) - 2, 1);
            pips -= 20;
            x += 24;
        }
        Game.hudRight = x - 2 - 8;
        int index = 4;
        hudBar.setAnimation(energy >= 33 ? index : 5);
        if (maxEnergy > 0) {
            hudBar.drawAt(graphics, x - 20 - 4, y);
        }
        // The frame advances even when maxEnergy is 0 and nothing is drawn.
        hudBar.stepFrame();
    }

    private boolean checkHitOthers(int[] box, boolean limitRange) {
        boolean hit = false;
        if (!hasArea(box)) {
            return false;
        }
        for (int i = 0; i < Game.blockers.length; i++) {
            Actor other = Game.blockers[i];
            if (other == null || other == this || other.kind != 10 || other.stats[0] != 0) {
                continue;
            }
            // 20 * 256 is 20 px in 8-bit fixed point.
            if (limitRange && Math.abs(posY - other.posY) > 20 * 256) {
                continue;
            }
            int[] otherBox = other.computeCorners(other.posX, other.posY);
            // Corners 0 and 2 are used as a rectangle, so a rotated cell is tested by its diagonal
            // corners only.
            if (rectsOverlap(box, new int[]{otherBox[0], otherBox[1], otherBox[4], otherBox[5]})) {
                other.setParam(6);
                other.setAnimation(other.stats[2]);
                hit = true;
            }
        }
        return hit;
    }

    private boolean checkHitCarriers(int[] box, boolean limitRange, int action, Actor carrier, int sound) {
        boolean hit = false;
        if (!hasArea(box)) {
            return false;
        }
        for (int i = 0; i < Game.platforms.length; i++) {
            Actor platform = Game.platforms[i];
            if (platform == null || platform == this || platform.kind != 12 || platform.stats[4] != 0) {
                continue;
            }
            if (limitRange && Math.abs(posY - platform.posY) > 20 * 256) {
                continue;
            }
            if (!rectsOverlap(box, platform.getCornersRaw())) {
                continue;
            }
            // With no carrier, or a platform missing either side animation (-1), the platform
            // takes damage. Otherwise it reacts only when the carrier is left of it with facing 1,
            // or right of it with facing 0.
            if (carrier == null || platform.stats[10] == -1 || platform.stats[11] == -1) {
                platform.takeDamage2(action);
                hit = true;
            } else if (((carrier.posX < platform.posX) && (carrier.facing == 1))
                    || ((carrier.posX > platform.posX) && (carrier.facing == 0))) {
                platform.setParam(4);
                if (carrier.posX < platform.posX) {
                    platform.setAnimation(platform.stats[10]);
                } else {
                    platform.setAnimation(platform.stats[11]);
                }
                hit = true;
            } else {
                // Reassigning the parameter also silences the sound for every later platform in
                // this call. Equal x positions land here as well.
                sound = -1;
            }
            if (sound != -1) {
                Game.playSound(sound);
            }
        }
        return hit;
    }

    private void drawIfVisible(Graphics graphics) {
        if (Game.phase != 0) {
            return;
        }
        if (stats[0] != -1) {
            // player2's x is checked against cachedMinY..cachedMaxY and its y against
            // cachedMaxX..cachedBounds. A stats[0] of -1 draws with no check.
            if (player2.posX < cachedMinY[stats[0]]) {
                return;
            }
            if (player2.posX > cachedMaxY[stats[0]]) {
                return;
            }
            if (player2.posY < cachedMaxX[stats[0]]) {
                return;
            }
            if (player2.posY > cachedBounds[stats[0]]) {
                return;
            }
        }
        drawSelf(graphics);
    }

    private void drawClipped(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int drawX = (posX + player.posX >> 8) + Game.viewX;
        int drawY = (posY + player.posY >> 8) + Game.viewY;
        int clipW = stats[1];
        int clipH = stats[2];
        // Only the left and top edges are trimmed. A rectangle lying wholly beyond them returns
        // before setClip, so the caller's clip is left unchanged.
        if (drawX < Game.viewX) {
            clipW -= Game.viewX - drawX;
            if (clipW <= 0) {
                return;
            }
            drawX = Game.viewX;
        }
        if (drawY < Game.viewY) {
            clipH -= Game.viewY - drawY;
            if (clipH <= 0) {
                return;
            }
            drawY = Game.viewY;
        }
        graphics.setClip(drawX, drawY, clipW, clipH);

        int effectIdx = -1;
        for (int e = 0; e < Game.effectCount; e++) {
            if (Game.effects[e].objectId != stats[0]) {
                continue;
            }
            effectIdx = e;
            break;
        }
        if (effectIdx != -1) {
            int savedX = Game.effects[effectIdx].posX;
            // The effect scrolls at four fifths of the player offset: an offset of -5000 moves it
            // by +4000.
            Game.effects[effectIdx].posX -= player.posX * 4 / 5;
            Game.effects[effectIdx].nextFrame();
            int[] frameBox = new int[4];
            sprites[Game.effects[effectIdx].spriteIndex].getFrameBounds(frameBox, 0, 0, 0, 0);

            // Shifts the tiled effect by whole frame widths until its span covers posX. One more
            // copy is drawn only when the first stops short of the region's right edge, so at most
            // two copies appear.
            while (Game.effects[effectIdx].posX + (frameBox[0] << 8) > posX) {
                Game.effects[effectIdx].posX -= frameBox[2] - frameBox[0] << 8;
            }
            while (Game.effects[effectIdx].posX + (frameBox[2] << 8) < posX) {
                Game.effects[effectIdx].posX += frameBox[2] - frameBox[0] << 8;
            }
            Game.effects[effectIdx].drawSelf(graphics);
            if (Game.effects[effectIdx].posX + (frameBox[2] << 8) < posX + (stats[1] << 8)) {
                Game.effects[effectIdx].posX += frameBox[2] - frameBox[0] << 8;
                Game.effects[effectIdx].drawSelf(graphics);
            }
            // Restoring the stored x recomputes the parallax shift from scratch each frame instead
            // of letting it accumulate.
            Game.effects[effectIdx].posX = savedX;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void applyMovement(Graphics graphics) {
        // Scrolls at a third of the player offset, and only while that offset is negative: -3000
        // shifts by -1000. The division truncates toward zero.
        posX = stats[2] + (player.posX > 0 ? 0 : player.posX) / 3;
        if (stats[0] == -1) {
            sprites[spriteIndex].drawTile(graphics, stats[1], (posX + player.posX >> 8) + Game.viewX, (posY + player.posY >> 8) + Game.viewY, 0);
            return;
        }
        nextFrame();
        drawSelf(graphics);
    }

    private void updateState2() {
        switch (stats[0]) {
            case 0:
                nextFrame();
                return;
            case 3:
                // stats[10] is a per-tick step in whole pixels.
                posX += stats[10] << 8;
                if (moveAndCollide(true)) {
                    Game.playSound(12);
                    return;
                }
                return;
            case 5:
                stats[6] -= 5;
                if (stats[6] < 0) {
                    stats[6] = 0;
                    setParam(6);
                    setAnimation(stats[2]);
                    return;
                }
                return;
            case 6:
                // Counts once, on the tick where frame and cooldown are both 0, and only when the
                // lead actor's stats[2] is 1.
                if (frame == 0 && attackCooldown == 0) {
                    if (Game.leadActor != null && Game.leadActor.stats[2] == 1) {
                        Game.spawnCount++;
                        Game.refreshCombo();
                    }
                }
                int linkIdx = stats[14];
                int sfx;
                // Clearing stats[15] to -1 makes this spawn happen only once.
                if ((sfx = stats[15]) != -1) {
                    Game.addActor(new Actor((byte) 13, new int[]{sfx, stats[6], 100}, 22, posX >> 8, (posY >> 8) + 1, ++nextId));
                    stats[15] = -1;
                }
                // The linked platform at stats[14] takes its own stats[8] as damage on every tick
                // of this state.
                if (linkIdx != -1) {
                    Game.platforms[linkIdx].takeDamage2(Game.platforms[linkIdx].stats[8]);
                }
                nextFrame();
                stats[6] -= 5;
                if (stats[6] < 0) {
                    stats[6] = 0;
                }
                if (isLastFrame()) {
                    kind = 0;
                    return;
                }
                return;
            case 7:
                if (frame == 0 && attackCooldown == 0) {
                    if (Game.leadActor != null && Game.leadActor.stats[2] == 1) {
                        Game.spawnCount++;
                        Game.refreshCombo();
                    }
                }
                if ((linkIdx = stats[14]) != -1) {
                    Game.platforms[linkIdx].takeDamage2(Game.platforms[linkIdx].stats[8]);
                }
                // stats[18] counts ticks in the state, so stats[17] grows by 20 more on each tick
                // than on the one before.
                stats[17] += 20 + stats[18] * 20;
                if (stats[18] == 8) {
                    stats[17] -= 20 + frame * 20 + 120;
                    Game.playCue(10);
                    Game.stopCue(10);
                    // Entering state 8 resets the counter; the increment below leaves it at 1 on
                    // the first state 8 tick.
                    setParam(8);
                    stats[18] = 0;
                }
                break;
            case 8:
                // Once the counter passes 5 the actor drops 30 px per tick, and kind is cleared on
                // the tick where the counter reads 13.
                if (stats[18] > 5) {
                    posY += 30 * 256;
                }
                if (stats[18] == 13) {
                    kind = 0;
                }
                break;
            default:
                return;
        }
        // Only states 7 and 8 reach this counter; every other case returns before it.
        stats[18]++;
    }

    private void drawState(Graphics graphics) {
        int drawX = ((posX + player.posX - offsetX) >> 8) + Game.viewX;
        // stats[6] raises the drawing by that many pixels.
        int drawY = ((posY + player.posY - offsetY) >> 8) + Game.viewY - stats[6];
        switch (stats[0]) {
            case 0:
                drawSelf(graphics);
                return;
            case 1:
            case 2:
            case 3:
            case 5:
                drawHitbox();
                if (stats[0] == 3) {
                    drawMarkers();
                }
                sprites[spriteIndex].drawCell(stats[5], drawX + stats[8], drawY + stats[9], drawX, drawY, stats[7], flags);
                return;
            case 6:
                sprites[spriteIndex].drawFrame(graphics, animId, frame, drawX, drawY, flags & ~0x10000);
                return;
            case 7:
            case 8:
                sprites[spriteIndex].drawEffect(stats[5], stats[17], drawX, drawY - 1000, 0);
                break;
            default:
                break;
        }
    }

    // Four corners of the current cell, rotated by stats[7], as x/y pairs in world pixels.
    private int[] computeCorners(int px, int py) {
        // The >> 8 converts from 8-bit fixed point after adding the player offset, so results can
        // differ by one pixel from converting each part separately.
        int sx = ((px + player.posX - offsetX) >> 8) + Game.viewX;
        int sy = ((py + player.posY - offsetY) >> 8) + Game.viewY;
        int ox = sx + stats[8];
        int oy = sy + stats[9] - stats[6];
        int baseY = sy - stats[6];
        int angle = stats[7];
        int cell = stats[5];
        int[] xs = new int[4];
        int[] ys = new int[4];
        short w = sprites[spriteIndex].frameRects[cell][0];
        short hgt = sprites[spriteIndex].frameRects[cell][1];
        short offX = sprites[spriteIndex].frameRects[cell][2];
        short offY = sprites[spriteIndex].frameRects[cell][3];
        // Before rotation the corners run clockwise from top-left: 0 top-left, 1 top-right, 2
        // bottom-right, 3 bottom-left.
        xs[0] = (sx + offX) - ox;
        ys[0] = (baseY + offY) - oy;
        xs[1] = ((sx + offX) + w) - ox;
        ys[1] = (baseY + offY) - oy;
        xs[2] = ((sx + offX) + w) - ox;
        ys[2] = ((baseY + offY) + hgt) - oy;
        xs[3] = (sx + offX) - ox;
        ys[3] = ((baseY + offY) + hgt) - oy;
        int[] rx = new int[4];
        int[] ry = new int[4];
        // The >> 8 after each product assumes Game.sin and Game.cos are scaled by 256. Rotation is
        // about the point (stats[8], stats[9]) from the draw position, which is raised by
        // stats[6].
        int sinV = Game.sin(angle);
        int cosV = Game.cos(angle);
        for (int k = 0; k < 4; k++) {
            rx[k] = xs[k] * cosV - ys[k] * sinV >> 8;
            ry[k] = xs[k] * sinV + ys[k] * cosV >> 8;
        }
        return new int[]{rx[0] + ox - (player.posX >> 8), ry[0] + oy - (player.posY >> 8),
            rx[1] + ox - (player.posX >> 8), ry[1] + oy - (player.posY >> 8),
            rx[2] + ox - (player.posX >> 8), ry[2] + oy - (player.posY >> 8),
            rx[3] + ox - (player.posX >> 8), ry[3] + oy - (player.posY >> 8)};
    }

    private boolean moveAndCollide(boolean checkEdge) {
        boolean moved = false;
        int[] myBox = computeCorners(prevX, prevY);
        int[] curBox = computeCorners(posX, posY);
        if (checkEdge) {
            int outside = 0;
            for (int pt = 0; pt < curBox.length / 2; pt++) {
                // While moving right, a corner still counts while it is left of x 262; while
                // moving left, while it is right of -22 (pixels, with the scroll added back). If
                // no corner counts, kind is cleared and no hit is reported.
                if ((stats[10] > 0 && curBox[pt * 2] + (player.posX >> 8) < 262)
                        || (stats[10] < 0 && curBox[pt * 2] + (player.posX >> 8) > -22)) {
                    outside = 1;
                    break;
                }
            }
            if (outside == 0) {
                kind = 0;
                if (Game.leadActor != null && Game.leadActor.stats[2] == 1) {
                    Game.spawnCount++;
                    Game.refreshCombo();
                }
                return false;
            }
        }
        // Joins the previous and current boxes into one outline, so a fast move cannot step over a
        // target between ticks.
        int[] contact = selectContactEdges(myBox, curBox);
        int[] corners = getCorners();
        for (int j = 0; j < Game.enemies.length; j++) {
            Actor other = Game.enemies[j];
            if (other == null || other.kind != 3) {
                continue;
            }
            // Enemies in states 2, 3, 4, 9 and 21, or with flag 0x40000, are ignored. The vertical
            // window is 20 px plus half the height from corners[1] to corners[3], in 8-bit fixed
            // point.
            if (other.stats[0] != 2 && other.stats[0] != 9 && other.stats[0] != 3
                    && other.stats[0] != 21 && other.stats[0] != 4 && (other.flags & 262144) == 0
                    && Math.abs(posY - other.posY) <= 20 * 256 + ((corners[3] - corners[1]) << 8) / 2) {
                int[] otherBox = other.getCornersRaw();
                // getCornersRaw is read as left, top, right, bottom and expanded into four points
                // for the polygon test.
                if (polygonsOverlap(contact, new int[]{otherBox[0], otherBox[1], otherBox[2], otherBox[1],
                    otherBox[2], otherBox[3], otherBox[0], otherBox[3]})) {
                    moved = true;
                    // With stats[3] == 1 the enemy is hit and this actor is not ended here. Under
                    // checkEdge it also snaps to the enemy's x and ends. Otherwise the hit is 50
                    // instead of 100.
                    if (stats[3] == 1) {
                        other.attack(100, 18, 3);
                    } else if (checkEdge) {
                        other.attack(100, 18, 3);
                        posX = other.posX;
                        setParam(6);
                        setAnimation(stats[2]);
                    } else {
                        other.attack(50, 16, 3);
                    }
                }
            }
        }
        for (int j = 0; j < Game.blockers.length; j++) {
            Actor other = Game.blockers[j];
            if (other == null || other == this || other.kind != 10 || other.stats[0] != 0) {
                continue;
            }
            if (Math.abs(posY - other.posY) <= 20 * 256 + ((corners[3] - corners[1]) << 8) / 2
                    && polygonsOverlap(contact, other.computeCorners(other.posX, other.posY))) {
                // When both actors have stats[3] == 1, each switches to param 6. Under checkEdge
                // the blocker switches only when its own stats[3] is 0. Without either condition,
                // the overlap does not count as contact.
                if (stats[3] == 1) {
                    other.setParam(6);
                    other.setAnimation(other.stats[2]);
                    if (other.stats[3] == 1) {
                        setParam(6);
                        setAnimation(stats[2]);
                    }
                    moved = true;
                } else if (checkEdge) {
                    posX = other.posX;
                    setParam(6);
                    setAnimation(stats[2]);
                    if (other.stats[3] == 0) {
                        other.setParam(6);
                        other.setAnimation(other.stats[2]);
                    }
                    moved = true;
                }
            }
        }
        if (inputKey == 18 && player2.frame == 3 && player2.animId2 != player2.frame) {
            moved = true;
        }
        // With stats[4] == 1, any contact, including the player2 case above, ends this actor.
        if (moved && stats[4] == 1) {
            setParam(6);
            setAnimation(stats[2]);
        }
        return moved;
    }

    // Joins the previous and current corner boxes into one six-point outline covering the motion.
    private static int[] selectContactEdges(int[] boxA, int[] boxB) {
        int[] result = new int[12];
        int lowA = 0;
        int pad = 0;
        // Screen y grows downward, so the smallest y marks the top corner. The strict < keeps the
        // lowest index when corners tie.
        int minYA = boxA[1];
        for (int i = 1; i < 4; i++) {
            if (boxA[i * 2 + 1] < minYA) {
                minYA = boxA[i * 2 + 1];
                lowA = i;
            }
        }
        int oppA = (lowA + 2) % 4;
        int prevA = lowA - 1;
        if (prevA < 0) {
            prevA = 3;
        }
        int nextA = lowA + 1;
        if (nextA > 3) {
            nextA = 0;
        }
        // Orders the top corner's two neighbours so that prevA has the smaller x.
        if (boxA[prevA * 2] > boxA[nextA * 2]) {
            int tmp = prevA;
            prevA = nextA;
            nextA = tmp;
        }
        int lowB = 0;
        int pad2 = 0;
        int minYB = boxA[1];
        for (int j = 1; j < 4; j++) {
            if (boxA[j * 2 + 1] < minYB) {
                minYB = boxA[j * 2 + 1];
                lowB = j;
            }
        }
        int oppB = (lowB + 2) % 4;
        int prevB = lowB - 1;
        if (prevB < 0) {
            prevB = 3;
        }
        int nextB = lowB + 1;
        if (nextB > 3) {
            nextB = 0;
        }
        if (boxA[prevB * 2] > boxA[nextB * 2]) {
            int tmp2 = prevB;
            prevB = nextB;
            nextB = tmp2;
        }
        int[] srcArr;
        int startIdx;
        // The box whose left neighbour lies further left supplies the first three points:
        // opposite, left and top. The other box supplies top, right and opposite, giving six
        // points in outline order.
        if (boxA[prevA * 2] < boxB[prevB * 2]) {
            result[0] = boxA[oppA * 2];
            result[1] = boxA[oppA * 2 + 1];
            result[2] = boxA[prevA * 2];
            result[3] = boxA[prevA * 2 + 1];
            result[4] = boxA[lowA * 2];
            result[5] = boxA[lowA * 2 + 1];
            result[6] = boxB[lowB * 2];
            result[7] = boxB[lowB * 2 + 1];
            result[8] = boxB[nextB * 2];
            result[9] = boxB[nextB * 2 + 1];
            result[10] = boxB[oppB * 2];
            srcArr = boxB;
            startIdx = oppB;
        } else {
            result[0] = boxB[oppB * 2];
            result[1] = boxB[oppB * 2 + 1];
            result[2] = boxB[prevB * 2];
            result[3] = boxB[prevB * 2 + 1];
            result[4] = boxB[lowB * 2];
            result[5] = boxB[lowB * 2 + 1];
            result[6] = boxA[lowA * 2];
            result[7] = boxA[lowA * 2 + 1];
            result[8] = boxA[nextA * 2];
            result[9] = boxA[nextA * 2 + 1];
            result[10] = boxA[oppA * 2];
            srcArr = boxA;
            startIdx = oppA;
        }
        result[11] = srcArr[startIdx * 2 + 1];
        return result;
    }
}
