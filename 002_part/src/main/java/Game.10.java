/*
 * Sorts the level's placed objects into a coarse grid of 88-pixel cells. Drawing can then fetch,
 * for a window of cells and one layer, a list without duplicates in row-then-column order, and
 * paint each entry from a sprite sheet or through its Actor. buildSpatialGrid must run after the
 * object arrays are filled and before collectCellObjects, which relies on it resetting spriteUsed
 * and layerCounts. The same class packs settings, scores and actor states into little-endian byte
 * arrays for a record store. It also runs a rain overlay whose intensity eases toward a target
 * each frame, and offers table-based trig, a binary-search inverse and an integer square root.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
    // Quicksort of object indices by (y << 16) + x.
    private static void sortObjects(int low, int high, short[] indices, short[] yArr, short[] xArr) {
        int li = low, hi = high;
        // The key puts y in the upper 16 bits and x, masked to 16 unsigned bits, in the lower
        // ones, so rows order first. For example y=2, x=5 gives 131077, ahead of y=3, x=0 at
        // 196608. A negative x masks to a value near 65535 and sorts after the positive x values
        // in its row.
        int pivot = (yArr[indices[(low + high) / 2]] << 16) +
                    (xArr[indices[(low + high) / 2]] & 0xFFFF);
        // Hoare-style partition: both scans stop on keys equal to the pivot and swap them, so runs
        // of equal keys still shrink the range. Once the pointers cross, recursion covers the two
        // sides that remain.
        while (true) {
            while (li < high && (yArr[indices[li]] << 16) + (xArr[indices[li]] & 0xFFFF) < pivot) {
                li++;
            }
            while (hi > low && pivot < (yArr[indices[hi]] << 16) + (xArr[indices[hi]] & 0xFFFF)) {
                hi--;
            }
            if (li <= hi) {
                short tmp = indices[li];
                indices[li] = indices[hi];
                indices[hi] = tmp;
                li++;
                hi--;
            }
            if (li > hi) {
                if (low < hi) {
                    sortObjects(low, hi, indices, yArr, xArr);
                }
                if (li < high) {
                    sortObjects(li, high, indices, yArr, xArr);
                }
                return;
            }
        }
    }
    // Buckets all map objects into a grid of 88-pixel cells, each cell's list sorted by position.
    private static void buildSpatialGrid() {
        lastCellX = -1;
        lastCellY = -1;
        // Map sizes count 22-pixel tiles, and the width in cells is rounded up: 10 tiles give 220
        // pixels, and (220+87)/88 = 3 cells.
        gridWidth = (mapWidth * 22 + 88 - 1) / 88;
        gridHeight = (mapHeight * 22 + 88 - 1) / 88;
        // One extra slot holds the end offset of the last cell, so every cell c spans
        // cellStarts[c] up to cellStarts[c+1].
        cellStarts = new short[gridWidth * gridHeight + 1];
        // With no objects every start stays 0, so every cell reads as empty, and layerCounts and
        // spriteUsed keep their previous values.
        if (objectCount == 0) {
            return;
        }
        int cellCount = gridWidth * gridHeight;
        short[] heads = new short[cellCount];
        int[] bounds = new int[4];
        // The first pass only counts how many cells each object's clamped bounding box covers, so
        // the linked-list pool can be sized before it is filled.
        int entriesNeeded = 0;
        short i;
        for (i = 0; i < objectCount; i++) {
            if (objectKinds[i] >= 0) {
                sprites[objectKinds[i]].computeBounds(bounds, objectIds[i], objectXs[i], objectYs[i], 0);
            } else {
                actorList[objectIds[i]].getBounds();
            }
            int cellLeft = (bounds[0] / 88);
            int cellTop = (bounds[1] / 88);
            if (cellLeft < 0) {
                cellLeft = 0;
            }
            if (cellTop < 0) {
                cellTop = 0;
            }
            int cellRight = (bounds[2] / 88);
            int cellBottom = (bounds[3] / 88);
            if (cellRight >= gridWidth) {
                cellRight = gridWidth - 1;
            }
            if (cellBottom >= gridHeight) {
                cellBottom = gridHeight - 1;
            }
            if (cellRight < cellLeft) {
                if (objectKinds[i] >= 0) {
                }
            } else {
                entriesNeeded += ((cellRight - cellLeft + 1) * (cellBottom - cellTop + 1));
            }
        }
        // Linked list entries: [object index, next entry], entry 0 ends a list.
        short[] entry = new short[entriesNeeded * 2 + 300];
        // Slot 0 is never used, so a head or next value of 0 marks the end of a list. Each entry
        // takes two shorts, hence the step of 2.
        short nextFree = 1;
        long t0 = System.currentTimeMillis();
        int totalEntries = 0;
        for (i = 0; i < objectCount; i++) {
            int cellLeft;
            int cellTop;
            int cellRight;
            int cellBottom;
            if (objectKinds[i] >= 0) {
                sprites[objectKinds[i]].computeBounds(bounds, objectIds[i], objectXs[i], objectYs[i], 0);
                cellLeft = bounds[0] / 88;
                cellTop = bounds[1] / 88;
                cellRight = bounds[2] / 88;
                cellBottom = bounds[3];
            } else {
                // Actor boxes are in 8.8 fixed point, so they are shifted right by 8 to get pixels
                // before dividing by the cell size.
                int[] box = actorList[objectIds[i]].getBounds();
                cellLeft = (box[0] >> 8) / 88;
                cellTop = (box[1] >> 8) / 88;
                cellRight = (box[2] >> 8) / 88;
                cellBottom = box[3] >> 8;
            }
            cellBottom = cellBottom / 88;
            if (cellLeft < 0) {
                cellLeft = 0;
            }
            if (cellTop < 0) {
                cellTop = 0;
            }
            if (cellRight >= gridWidth) {
                cellRight = gridWidth - 1;
            }
            if (cellBottom >= gridHeight) {
                cellBottom = gridHeight - 1;
            }
            // A box lying wholly right of the grid clamps to cellRight < cellLeft and is inserted
            // nowhere.
            if (cellRight >= cellLeft) {
                for (int cy = cellTop; cy <= cellBottom; cy++) {
                    // c starts at the leftmost covered cell of row cy and steps across the row, so
                    // an object spanning 2×2 cells gets four entries.
                    short c = (short) (cellLeft + cy * gridWidth);
                    for (int cx = cellLeft; cx <= cellRight; cx++) {
                        entry[nextFree] = i;
                        entry[nextFree + 1] = heads[c];
                        // New entries are pushed at the head, so each cell's list comes out in
                        // reverse insertion order; the sort below restores position order.
                        heads[c] = nextFree;
                        nextFree += 2;
                        totalEntries++;
                        c++;
                    }
                }
            }
        }
        long t1 = System.currentTimeMillis();
        int idx = 0;
        int c = 0;
        // Flattens the per-cell lists into one contiguous array in row-major cell order, recording
        // where each cell begins.
        cellObjects = new short[totalEntries];
        for (int cy = 0; cy < gridHeight; cy++) {
            for (int cx = 0; cx < gridWidth; cx++) {
                cellStarts[c] = (short) idx;
                for (short e = heads[c]; e != 0; e = entry[e + 1]) {
                    cellObjects[idx++] = entry[e];
                }
                // Each cell's slice is sorted by its objects' (y, x) key. An empty cell passes an
                // end below its start and returns without swapping.
                sortObjects(cellStarts[c], idx - 1, cellObjects, objectYs, objectXs);
                c++;
            }
        }
        long t2 = System.currentTimeMillis();
        cellStarts[c] = (short) idx;
        // Clears the per-layer results and the shared seen-flags, so the first collectCellObjects
        // call starts from an empty state.
        for (int i2 = 0; i2 < 3; i2++) {
            layerCounts[i2] = 0;
        }
        for (int i3 = 0; i3 < 368; i3++) {
            spriteUsed[i3] = false;
        }
    }
    /**
     * Gathers into cellIndexLists[layer] every object of that layer found in the cell rectangle,
     * with width and height counted as inclusive extents. The result is sorted so that later
     * entries lie lower on screen.
     */
    private static void collectCellObjects(int layer, int cellX, int cellY, int cellW, int cellH) {
        if (cellX < 0) {
            cellX = 0;
        }
        if (cellY < 0) {
            cellY = 0;
        }
        // Clamping keeps the last column and row inside the grid: with gridWidth 5, cellX 3 and
        // cellW 4, cellW becomes 1, so columns 3 and 4 are read.
        if (cellX + cellW >= gridWidth) {
            cellW = gridWidth - cellX - 1;
        }
        if (cellY + cellH >= gridHeight) {
            cellH = gridHeight - cellY - 1;
        }
        short[] indices = cellIndexLists[layer];
        // spriteUsed is shared by all layers, so only the flags this layer set on its previous
        // call are cleared, leaving other layers' marks in place.
        for (int i = 0; i < layerCounts[layer]; i++) {
            spriteUsed[indices[i]] = false;
        }
        int count = 0;
        for (int cy = 0; cy <= cellH; cy++) {
            int c = cellX + (cellY + cy) * gridWidth;
            for (int cx = 0; cx <= cellW; cx++) {
            int start = (int) cellStarts[c];
            int end = (int) cellStarts[c + 1];
            short[] list = cellObjects;
            int j = start;
                while (j < end) {
                    short obj = list[j];
                    // An object spanning several cells appears in each of them; the flag lets it
                    // enter the list only once.
                    if (objectLayers[obj] == layer && !spriteUsed[obj]) {
                        spriteUsed[obj] = true;
                        indices[count++] = obj;
                    }
                    j++;
                }
                c++;
            }
        }
        layerCounts[layer] = count;
        // Order within each cell does not carry across cells, so the merged list is sorted again
        // by (y, x).
        sortObjects(0, layerCounts[layer] - 1, indices, objectYs, objectXs);
    }
    private static void drawObject(Graphics g, int i) {
        // Camera position is 8.8 fixed point, so shifting by 8 gives pixels. Adding the object's
        // map position and the viewport's top-left corner gives the screen point.
        int screenX = (camera.posX >> 8) + objectXs[i] + clipLeft;
        int screenY = (camera.posY >> 8) + objectYs[i] + boxTop;
        if (objectKinds[i] >= 0) {
            sprites[objectKinds[i]].draw(g, objectIds[i], screenX, screenY, 0);
        } else {
            Actor actor = actorList[objectIds[i]];
            // Actors are painted only when their effect value exceeds 2.
            if (actor.effect > 2) {
                actor.paint(g);
            }
        }
    }
    /**
     * Little-endian: 0x1234 is stored as 0x34 then 0x12. The return value is the offset just past
     * the written bytes, so calls can be chained.
     */
    public static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        return offset;
    }
    public static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 24) & 0xFF);
        return offset;
    }
    /**
     * Writes a length-prefixed block: a 2-byte length, then the bytes. Null writes only a zero
     * length, so an empty array and null encode alike.
     */
    private static int writeBytes(byte[] dst, int offset, byte[] src) {
        if (src == null) {
            return writeShort(dst, offset, (short) 0);
        }
        int len = src.length;
        int pos = writeShort(dst, offset, (short) len);
        System.arraycopy(src, 0, dst, pos, len);
        return pos + len;
    }
    /**
     * The cast back to short sign-extends, so bytes 0xFF 0xFF read as -1.
     */
    public static short readShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset++] & 0xFF) | ((buffer[offset] & 0xFF) << 8));
    }
    public static int readInt(byte[] buffer, int offset) {
        return (buffer[offset++] & 0xFF) |
               ((buffer[offset++] & 0xFF) << 8) |
               ((buffer[offset++] & 0xFF) << 16) |
               ((buffer[offset] & 0xFF) << 24);
    }
    /**
     * Reads a block written by writeBytes but does not report how far it read. The caller must
     * advance by 2 plus the returned length, and a zero length yields null.
     */
    private static byte[] readBytes(byte[] src, int offset) {
        short len = readShort(src, offset);
        offset += 2;
        if (len == 0) {
            return null;
        }
        byte[] result = new byte[len];
        System.arraycopy(src, offset, result, 0, len);
        return result;
    }
    private static void syncRecords(boolean save) {
        accessRecordStore(save);
    }
    // Writes the save record when save is true, otherwise reads it back.
    private static void accessRecordStore(boolean save) {
        RecordStore store = null;
        try {
            // Opens the store named by gameTitle, creating it if absent. Only the first record of
            // the enumeration is read or overwritten.
            store = RecordStore.openRecordStore(gameTitle, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save) {
                // The 256 bytes cover the 128 two-byte settings and the 1 covers the channel byte.
                // The audio block adds its 2-byte length and its data only when a channel is set.
                int size = baseSaveSize + 256 + 1;
                if (audioChannel != -1) {
                    size += 2;
                    if (audioBuffer != null) {
                        size += audioBuffer.length;
                    }
                }
                byte[] data = new byte[size];
                int offset = 0 + 1;
                // Byte 0 is the layout version checked on load, and bytes 1 to 4 hold single-byte
                // values, so offset reaches 5 before the settings.
                data[0] = 2;
                offset++;
                data[1] = (byte) cameraOffset;
                offset++;
                data[2] = (byte) difficulty;
                offset++;
                data[3] = (byte) Actor.barCount;
                offset++;
                data[4] = (byte) Actor.aggression;
                for (int i = 0; i < 128; i++) {
                    offset = writeShort(data, offset, savedSettings[i]);
                }
                data[offset++] = audioChannel;
                if (audioChannel != -1) {
                    offset = writeBytes(data, offset, audioBuffer);
                }
                data[offset++] = (byte) (inputAccepted ? 1 : 0);
                offset = writeInt(data, offset, savedTotal);
                offset = writeInt(data, offset, bonus);
                offset = writeShort(data, offset, gridH);
                offset = writeShort(data, offset, gridI);
                offset = writeShort(data, offset, gridJ);
                offset = writeShort(data, offset, gridK);
                offset = writeShort(data, offset, gridL);
                offset = writeShort(data, offset, bonusLevel2);
                offset = writeShort(data, offset, gridM);
                for (int i = 0; i < levelTable.length; i++) {
                    data[offset++] = counters[i];
                }
                // Overwriting the existing record keeps a single save record instead of adding one
                // per save.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else {
                // loadPending ends true whether or not a record exists. It stays false only if
                // reading throws after it was cleared.
                loadPending = true;
                if (records.hasNextElement()) {
                    loadPending = false;
                    byte[] data = store.getRecord(records.nextRecordId());
                    int offset = 0 + 1;
                    byte versionId = data[0];
                    // A record with any other version is ignored, leaving every field at its
                    // current value.
                    if (versionId == 2) {
                        offset++;
                        cameraOffset = data[1];
                        offset++;
                        difficulty = data[2];
                        offset++;
                        Actor.barCount = data[3];
                        offset++;
                        Actor.aggression = data[4];
                        for (int i = 0; i < 128; i++) {
                            savedSettings[i] = readShort(data, offset);
                            offset += 2;
                        }
                        audioChannel = data[offset++];
                        if (audioChannel != -1) {
                            audioBuffer = readBytes(data, offset);
                            // readBytes does not advance the offset, so the length prefix and the
                            // data are skipped here.
                            offset += 2;
                            if (audioBuffer != null) {
                                offset += audioBuffer.length;
                            }
                        }
                        inputAccepted = data[offset++] == 1;
                        totalScore = readInt(data, offset);
                        offset += 4;
                        elapsedMillis = readInt(data, offset);
                        offset += 4;
                        gridA = readShort(data, offset);
                        offset += 2;
                        agilityStat = readShort(data, offset);
                        offset += 2;
                        gridC = readShort(data, offset);
                        offset += 2;
                        gridD = readShort(data, offset);
                        offset += 2;
                        gridE = readShort(data, offset);
                        offset += 2;
                        bonusLevel2 = readShort(data, offset);
                        offset += 2;
                        gridG = readShort(data, offset);
                        offset += 2;
                        saveProgress();
                        idleStart = System.currentTimeMillis();
                        // Rebases the play-time clock so that now minus elapsedMillis2 equals the
                        // stored elapsed time, letting it continue from the saved value.
                        elapsedMillis2 = idleStart - elapsedMillis;
                        for (int i = 0; i < levelTable.length; i++) {
                            counters[i] = data[offset++];
                        }
                    }
                    loadPending = true;
                }
            }
            records.destroy();
        } catch (Exception e) {
        }
        // Closing sits in its own try so that it still runs after a failure above; its own failure
        // is also ignored.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
    /**
     * Zeroes the same elapsed time and short statistics that a load restores.
     */
    private static void resetStats() {
        elapsedMillis = 0;
        gridA = 0;
        agilityStat = 0;
        gridC = 0;
        gridD = 0;
        gridE = 0;
        bonusLevel2 = 0;
        gridG = 0;
    }
    /**
     * Works in two passes. The first has each actor write into a 256-byte scratch buffer only to
     * learn its size, so each actor's state must fit in 256 bytes. The second writes the states
     * back to back into an exactly sized array, bonus actors first, then background actors.
     */
    private static byte[] saveObjectStates() {
        int totalSize = 0;
        byte[] scratch = new byte[256];
        for (int i = 0; i < bonusCount3; i++) {
            totalSize += bonusActors[i].writeState(scratch, 0);
        }
        for (int i = 0; i < effectCount; i++) {
            totalSize += bgActors[i].writeState(scratch, 0);
        }
        byte[] result = new byte[totalSize];
        int offset = 0;
        for (int i = 0; i < bonusCount3; i++) {
            offset += bonusActors[i].writeState(result, offset);
        }
        for (int i = 0; i < effectCount; i++) {
            offset += bgActors[i].writeState(result, offset);
        }
        return result;
    }
    private static void loadObjectStates(byte[] data) {
        if (data == null) {
            return;
        }
        int offset = 0;
        // Negating kind marks each bonus actor as not yet found in the data; lowerSprite and
        // bossTarget are exempt.
        for (int i = 0; i < bonusCount3; i++) {
            if (bonusActors[i] != Actor.lowerSprite && bonusActors[i] != Actor.bossTarget) {
                bonusActors[i].kind = (byte) (-bonusActors[i].kind);
            }
        }
        while (offset < data.length) {
            // Each record starts with a 2-byte object id and a kind byte. readState returns how
            // many further bytes it consumed, which moves the offset to the next record.
            short objectId = readShort(data, offset);
            offset += 2;
            byte kind = data[offset++];
            boolean found = false;
            for (int i = 0; i < bonusCount3; i++) {
                if (bonusActors[i].objectId == objectId) {
                    bonusActors[i].kind = (byte) (-bonusActors[i].kind);
                    offset += bonusActors[i].readState(data, offset);
                    found = true;
                    // Setting i to the count ends the search at the first actor with this id.
                    i = bonusCount3;
                }
            }
            if (!found) {
                for (int i = 0; i < effectCount; i++) {
                    if (bgActors[i].objectId == objectId) {
                        offset += bgActors[i].readState(data, offset);
                        found = true;
                        i = effectCount;
                    }
                }
            }
            // An id that matches no existing actor gets a new Actor built from a zeroed 22-entry
            // parameter array. Its third argument is 4 on levels whose difficultyTable entry is 2,
            // otherwise 0.
            if (!found) {
                int[] params = new int[22];
                Actor actor;
                if (difficultyTable[currentLevel] == 2) {
                    actor = new Actor(kind, params, 4, 0, 0, -1);
                } else {
                    actor = new Actor(kind, params, 0, 0, 0, -1);
                }
                offset += actor.readState(data, offset);
            }
        }
        // Bonus actors still carrying a negative kind had no saved record, so their kind is set to
        // 0.
        for (int i = 0; i < bonusCount3; i++) {
            if (bonusActors[i].kind < 0) {
                if (bonusActors[i] != Actor.lowerSprite && bonusActors[i] != Actor.bossTarget) {
                    bonusActors[i].kind = 0;
                }
            }
        }
    }
    /**
     * Allocates 200 rain particles spread over twice the clip width, since they drift left every
     * frame, and over the full clip height. The target intensity slotB starts at 64, and
     * updateWeather then moves slotA toward it.
     */
    public static void initWeather() {
        particleVelX = new int[10];
        particleVelY = new int[10];
        particleDrift = new int[10];
        particleX = new int[200];
        particleY = new int[200];
        slotB = 64;
        for (int i = 0; i < 10; i++) {
            particleVelX[i] = -clipWidth;
            particleVelY[i] = -bottomLimit;
            particleDrift[i] = randomInt(2);
        }
        for (int i = 0; i < 200; i++) {
            particleX[i] = clipLeft + randomInt(clipWidth * 2);
            particleY[i] = boxTop + randomInt(bottomLimit);
        }
        // slotC is the millisecond timer and slotD the countdown that drives the sound cue in
        // updateWeather.
        slotC = 0;
        slotD = 6;
    }
    /**
     * Setting the target to 0 lets the rain fade out through updateWeather. Passing full also
     * zeroes the current intensity and frees the particle arrays at once.
     */
    public static void clearWeather(boolean full) {
        slotB = 0;
        if (full) {
            slotA = 0;
            particleVelX = null;
            particleVelY = null;
            particleDrift = null;
            particleX = null;
            particleY = null;
        }
    }
    private static void updateWeather() {
        short maxRuns;
        int intensity;
        int flashRate;
        if (slotA == 0 || slotB == 0) {
            // weather not active
        } else {
            // Boss fights raise the target to 128, as does mode 20 with hero animation 61 or 62 on
            // a level whose difficultyTable entry is 2. These cases also double the draw threshold
            // and shorten the interval before the countdown.
            if (Actor.bossActive || Actor.mode == 20 && (hero.animId == 61 || hero.animId == 62) &&
                difficultyTable[currentLevel] == 2) {
                intensity = 128;
                maxRuns = 96;
                flashRate = 6;
            } else {
                intensity = 64;
                maxRuns = 48;
                flashRate = 10;
            }
            slotB = intensity;
            slotE = maxRuns;
            slotF = flashRate;
        }
        slotC += frameDelta;
        // slotA moves toward the target by 4 per call without overshooting, so going from 0 to 64
        // takes 16 frames.
        if (slotA < slotB) {
            slotA += 4;
            if (slotA > slotB) {
                slotA = slotB;
            }
        }
        if (slotA > slotB) {
            slotA -= 4;
            if (slotA < slotB) {
                slotA = slotB;
            }
            // When fading out reaches 0 the particle arrays are freed, so initWeather must run
            // before rain can start again.
            if (slotA == 0) {
                clearWeather(true);
            }
        }
        if (slotA == 0) {
        } else {
            // slotC counts milliseconds through frameDelta. With slotF at 10, the countdown starts
            // once slotC reaches 11000, and slotD then drops every frame. Sound 4 plays as slotD
            // passes 5, and at 0 the timer restarts with slotD at 8.
            if (slotC / 1000 > slotF) {
                slotD--;
                if (slotD == 5) {
                    playSound(4);
                }
                if (slotD == 0) {
                    slotC = 0;
                    slotD = 8;
                }
            }
            drawWeather();
        }
    }
    private static void drawWeather() {
        int slant1 = 0;
        int slant2 = 0;
        int dy1;
        int dy2;
        if (Actor.bossActive) {
            byte b = 9;
            dy2 = 7;
            slant2 = b;
            dy1 = 7;
            slant1 = b;
        } else {
            byte b = 7;
            dy1 = 5;
            slant1 = b;
            dy2 = 5;
            slant2 = b;
        }
        dy2 = dy1;
        // Nothing is drawn until the current intensity reaches slotE, the threshold chosen
        // together with the target.
        if (slotA < slotE) {
        } else {
            screenGraphics.setClip(clipLeft, boxTop, clipWidth, bottomLimit);
            screenGraphics.setColor(9408399);
            // The first 100 particles are short two-segment streaks. The other 100 are longer
            // streaks of two equal slanted segments, and each pass uses its own color.
            for (int i = 0; i < 100; i++) {
                screenGraphics.drawLine(particleX[i], particleY[i],
                        particleX[i] - 1, particleY[i] + 3);
            }
            screenGraphics.setColor(7500402);
            for (int i = 0; i < 100; i++) {
                screenGraphics.drawLine(particleX[i] - 1, particleY[i] + 3,
                        particleX[i] - slant1, particleY[i] + dy1);
            }
            screenGraphics.setColor(11119017);
            for (int i = 100; i < 200; i++) {
                screenGraphics.drawLine(particleX[i], particleY[i],
                        particleX[i] - slant1, particleY[i] + dy1);
            }
            screenGraphics.setColor(9868950);
            for (int i = 100; i < 200; i++) {
                screenGraphics.drawLine(particleX[i] - slant1, particleY[i] + dy1,
                        particleX[i] - slant1 * 2, particleY[i] + dy1 * 2);
            }
            for (int i = 0; i < 200; i++) {
                // Every particle moves 5 left and 18 down per frame. One that leaves the left edge
                // or falls below the box respawns at a random x across twice the clip width and a
                // y in the 16 pixels above the box.
                particleX[i] -= 5;
                particleY[i] += 18;
                if (particleX[i] < 0 || particleY[i] > boxTop + bottomLimit) {
                    particleX[i] = clipLeft + randomInt(clipWidth * 2);
                    particleY[i] = boxTop + randomInt(16) - 16;
                }
            }
            // Restores the clip to the full 240 by 320 screen.
            screenGraphics.setClip(0, 0, 240, 320);
        }
    }
    /**
     * The result lies in 0 to limit-1 for a positive limit, and a limit of 0 throws
     * ArithmeticException.
     */
    public static final int randomInt(int limit) {
        return Math.abs(random.nextInt()) % limit;
    }
    /**
     * Looks up actorX by whole degrees from 0 to 180. Angles are first wrapped into 0..359, so -30
     * becomes 330, and those above 180 mirror to 360 minus the angle, so 270 returns the entry for
     * 90.
     */
    public static int sinDeg(int angle) {
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 180) {
            return actorX[angle];
        }
        return actorX[360 - angle];
    }
    public static int cosDeg(int angle) {
        // Shifts the angle by 90 degrees, and the wrap in sinDeg handles any negative result.
        return sinDeg(90 - angle);
    }
    public static int asinDeg(long value) {
        // Turns the table index found for value into 90 minus that index.
        return 90 - findAngleIndex(value);
    }
    // Binary search in the descending sine table for the nearest entry.
    private static int findAngleIndex(long value) {
        int low = 0;
        int high = actorX.length - 1;
        int mid = low + (high - low) / 2;
        // Each step checks the neighbour on the side where the value lies and returns mid once the
        // value falls strictly between two adjacent entries. Reaching either end of the table
        // returns that end.
        while (value != actorX[mid]) {
            if (value > actorX[mid]) {
                if (value < actorX[mid - 1]) {
                    return mid;
                }
                high = mid;
                mid = low + (high - low) / 2;
                if (mid == 0) {
                    return mid;
                }
                continue;
            } else if (value < actorX[mid]) {
                if (value > actorX[mid + 1]) {
                    return mid;
                }
                low = mid;
                mid = low + (high - low) / 2;
                if (mid == actorX.length - 1) {
                    return mid;
                }
                continue;
            }
        }
        return mid;
    }
    // Integer square root, one result bit per step.
    public static long isqrt(long value) {
        long result = 0L;
        // Starts at bit 15, so the result fits in 16 bits and is exact for inputs below 2^32;
        // shift always equals log2 of bit.
        long bit = 32768L;
        long shift = 15L;
        do {
            // term equals (2·result + bit)·bit, the growth of the square when bit is added. For 16
            // every step is skipped until bit 4, where term is 16, giving 4.
            long term = (result << 1) + bit << (int) shift;
            shift--;
            if (value >= term) {
                result += bit;
                value -= term;
            }
            bit >>= 1;
        } while (bit != 0L);
        return result;
    }
    public static int frameCounter;
    public static int centerX = 120;
    public static int centerY = 160;
    public static int dirtyFlags;
    /**
     * Sprite sheets, indexed by the non-negative objectKinds entries.
     */
    public static SpriteSheet sprites[];
    /**
     * Name of the record store used for saves.
     */
    private static String gameTitle = "Chuk";
    public static boolean exitRequested2 = false;
    public static int frameDelta = 0;
    public static Graphics backGraphics;
    public static Image backImage;
    public static Graphics screenGraphics;
    public static int introSequence[] = {66, 1, 0x20002, 83, 3, 64, 20, 4, 5, 66, 59};
    public static int keyCodes[] = {66, 35, 45, 12, 20, 0, 5, 58, 59};
    public static byte saveFlag;
    public static int levelLayout[][];
    public static short savedSettings[];
    public static int difficulty;
    public static int cameraOffset;
    public static int currentLevel;
    public static int lastStage;
    public static Actor hero;
    public static Actor camera;
    public static int backgroundColor;
    public static int cursorY;
    public static int clipLeft;
    public static int boxTop;
    public static int clipWidth;
    public static int bottomLimit;
    public static final int[] difficultyTable;
    public static int mapWidth;
    public static int mapHeight;
    public static final int[][] levelTable;
    public static byte counters[];
    public static Actor bonusActors[];
    public static int bonusCount3;
    public static Actor bgActors[];
    public static int effectCount;
    /**
     * Parallel arrays describe each placed object. objectKinds is a sprite sheet index, or
     * negative when objectIds indexes actorList instead; objectLayers picks the draw layer, and
     * objectXs and objectYs give the map position.
     */
    public static int objectCount;
    public static byte objectKinds[];
    public static short objectIds[];
    public static byte objectLayers[];
    public static short objectXs[];
    public static short objectYs[];
    /**
     * Per-object seen flags for collectCellObjects, 368 of which are cleared by buildSpatialGrid.
     */
    public static boolean spriteUsed[];
    public static Actor actorList[];
    /**
     * cellObjects holds every cell's object indices back to back, and cellStarts gives each cell's
     * first index plus a final end marker.
     */
    public static short cellObjects[];
    public static short cellStarts[];
    public static int layerCounts[];
    /**
     * Per-layer result lists of collectCellObjects, with their lengths kept in layerCounts.
     */
    public static short cellIndexLists[][];
    public static int lastCellX;
    public static int lastCellY;
    public static int gridWidth;
    public static int gridHeight;
    public static int baseSaveSize;
    public static boolean loadPending;
    public static byte audioBuffer[];
    public static byte audioChannel;
    public static int particleVelX[];
    public static int particleVelY[];
    public static int particleDrift[];
    public static int particleX[];
    public static int particleY[];
    /**
     * Current rain intensity, compared with the target slotB, the draw threshold slotE and the
     * interval slotF.
     */
    public static int slotA; // weather slot
    public static int slotB;
    public static int slotC;
    public static int slotD;
    public static int slotE;
    public static int slotF;
    public static Random random;
    /**
     * Table indexed by degrees from 0 to 180. sinDeg reads it and findAngleIndex searches it,
     * expecting its values to descend.
     */
    public static short actorX[];
    /**
     * idleStart and elapsedMillis2 anchor the play-time clock set on load.
     */
    public static long idleStart;
    public static long elapsedMillis2;
    public static int elapsedMillis;
    public static int bonus;
    public static boolean inputAccepted;
    public static int totalScore;
    public static int savedTotal;
    public static short gridA;
    public static short agilityStat;
    public static short gridC;
    public static short gridD;
    public static short gridE;
    public static short bonusLevel2;
    public static short gridG;
    public static short gridH;
    public static short gridI;
    public static short gridJ;
    public static short gridK;
    public static short gridL;
    public static short gridM;
}
