/*
 * Loads a level in two stages. loadStep runs one step of a numbered loading sequence chosen by
 * Game.state. It enables the sprite sheets that the current difficultyTable entry and the map
 * records need, loads each enabled sheet from a resource index, builds its images and frees the
 * rest. It then waits for input and starts the level or opens a menu. loadLevel walks the same
 * currentMap record stream again and turns every record into tiles, static objects, the hero or
 * typed Actor instances. It then restores any saved state and resets the camera. Both methods
 * share the static sprites, sectionEnabled and Game fields, so loadStep's map scan must agree with
 * loadLevel's record layout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    public static final int dataLength = Game.emptyBytes.length;
    public static int scrollOffset;
    public static int frameCounter2;
    public static int centerX = 120;
    public static int centerY = 160;
    public static int cursorState;
    /**
     * Sheets 0 to 38 are switched on and off through sectionEnabled. Slot 45 is handled apart from
     * them and is never cleared by the section sweep in loadStep.
     */
    public static SpriteSheet[] sprites;
    public static int frameCount;
    private static String midletVersionKey = "MIDlet-Version";
    private static String gameTitle = "Chuk";
    public static Game instance;
    public static int cursorIndex;
    public static int cursorIndex2 = -1;
    public static boolean paused2 = false;
    public static int frameDelta = 0;
    public static Image backBuffer;
    public static Image backImage;
    public static Graphics screenGraphics;
    /**
     * Selects which loadStep case runs; case 15 lowers it by one while it waits for input.
     */
    public static int state;
    public static int[] cursorCodes = new int[]{ 3, 12, 16, 19, 58, 59 };
    public static int[] keyCodes = new int[]{'B','#','-', 12, 20,  0, 5, 58, 59 };
    public static int[] activeMenu;
    public static int cursorIndex3;
    public static int cursorX;
    public static int[] slotCounts;
    public static int[] itemRowTable;
    public static boolean inGameFlag;
    public static boolean hasStarted;
    public static byte[] levelData;
    public static int levelDataPos;
    public static byte[] frameData;
    public static int[] frameTable;
    public static int[] itemStates;
    public static int[] itemDataEnds;
    public static boolean bossAlive;
    public static int dialogMode;
    public static int killCount;
    public static int menuPage;
    public static long activeTimerMs;
    public static long endTime;
    public static Actor cameraTarget;
    public static byte cameraMode;
    public static int bonusScore;
    public static int bonusStreak;
    public static int bobMin;
    public static int comboCount2;
    public static int currentStage;
    public static int currentLevel;
    /**
     * Copied from currentLevel once loading finishes in loadStep case 15.
     */
    public static int lastStage;
    public static Actor hero;            // 玩家对象
    public static int comboTimer2;
    public static int bitmapOffset;
    public static int stageValue;
    public static int stageExtra;
    public static int hintTimer;
    /**
     * Indexed by currentLevel. Values 0, 1 and 2 pick the enabled sheet set in loadStep and the
     * hero variant in loadLevel, and the value itself is the entry read for sheet 45.
     */
    public static final int[] difficultyTable;
    /**
     * Last difficultyTable value whose sheet 45 image was built. Case 1 reloads sheet 45 only when
     * the current value differs from it or the sheet is null, and case 13 updates it.
     */
    public static int lastLoadedStage;
    /**
     * Packed record stream read little-endian by both loadStep case 4 and loadLevel.
     */
    public static byte[] currentMap;
    /**
     * On wrapped reloads, tiles and static objects with x at or beyond altCols * 22 get a second
     * copy shifted left by that amount.
     */
    public static int altCols;
    /**
     * When set at the end of loadLevel, ambientIndex, ambientTimer and ambientVolume are used as
     * the hero's posX, posY (already in the << 8 units) and move direction, and the flag is then
     * cleared.
     */
    public static boolean ambientOn;
    public static int     ambientIndex;
    public static int     ambientTimer;
    public static int     ambientVolume;
    /**
     * When true, loadLevel restores saved object states from audioBuffer and restoreProgress.
     * loadLevel always clears it afterwards, so the restore runs for one load only.
     */
    public static boolean gameActive;
    /**
     * Consumed once by loadLevel, which calls applyPause and then clears it.
     */
    public static boolean gamePaused;
    public static long lastTime;
    /**
     * One flag per sheet index, rebuilt on every pass through loadStep case 1. Only indices below
     * 39 are set by the shown steps.
     */
    public static boolean[] sectionEnabled;
    public static boolean showMenu;
    /**
     * Counted by loadLevel: each type 3 record adds 1 and each type 7 record adds its actor's
     * stats[18].
     */
    public static int lockCount;
    /**
     * Highest offset id seen so far. loadLevel copies it into levelPar before parsing, so the ids
     * of a map appended without clearing continue above the earlier ones.
     */
    public static int levelBest;
    public static int levelPar;
    public static Actor[] activeObjects;
    public static Actor[] bulletActors;
    public static Actor[] doorActors;
    public static Actor[] enemyList;
    public static Actor[] itemsShop;
    public static Actor[] boxActors;
    public static Actor[] enemyActors;
    public static Actor[] bulletActors2;
    public static Actor[] itemsInfo;
    public static Actor bossActor;
    public static Actor[] itemsDebug;
    public static Actor[] coinActors;
    public static Actor exitActor;
    public static Actor[] itemsEvent;
    public static Actor[] barrelActors;
    public static Actor clickedItem;
    public static Actor bossActor2;
    public static Actor bonusObject;
    /**
     * loadLevel calls postLoad on every non-null entry among the first 706.
     */
    public static Actor[] allActors;
    public static byte[] audioBuffer;
    /**
     * Entries are -1 when empty, otherwise (sheet << 16) | frame. Case 12 uses them to decide
     * which frames to keep.
     */
    public static int[] actorY;
    /**
     * loadStep case 15 does not finish until this is non-zero.
     */
    public static int inputMask;

    /**
     * Runs the single loading step selected by Game.state. Steps 0 and 6 do nothing, and any value
     * above 15 returns at once. Later steps depend on earlier ones: case 4 needs currentMap, cases
     * 5 and 7 to 11 load only sheets that cases 1 and 4 enabled and that are still null, and case
     * 12 builds images for the sheets loaded by then.
     */
    private static void loadStep() {
        switch (Game.state) {
            case 0: {
                break;
            }
            case 1: {
                // Clears the sheet cache, records the start time and stops sound before the
                // section flags are rebuilt from scratch.
                SpriteSheet.resetCache();
                Game.lastTime = System.currentTimeMillis();
                stopAllSounds();
                // All 39 section flags are cleared first, so sheets enabled by a previous level do
                // not stay enabled unless this level needs them again.
                for (int i = 0; i < 39; ++i) {
                    Game.sectionEnabled[i] = false;
                }
                Game.sectionEnabled[8] = true;
                // Each difficulty value adds its own sheets: 1 adds 0, 1, 2, 5; 2 adds 4, 6; 0
                // adds 0, 1, 3, 5. The sheets set before and after these checks are enabled for
                // every value.
                if (Game.difficultyTable[Game.currentLevel] == 1) {
                    Game.sectionEnabled[0] = true;
                    Game.sectionEnabled[1] = true;
                    Game.sectionEnabled[2] = true;
                    Game.sectionEnabled[5] = true;
                }
                if (Game.difficultyTable[Game.currentLevel] == 2) {
                    Game.sectionEnabled[4] = true;
                    Game.sectionEnabled[6] = true;
                }
                if (Game.difficultyTable[Game.currentLevel] == 0) {
                    Game.sectionEnabled[5] = true;
                    Game.sectionEnabled[0] = true;
                    Game.sectionEnabled[1] = true;
                    Game.sectionEnabled[3] = true;
                }
                Game.sectionEnabled[10] = true;
                Game.sectionEnabled[11] = true;
                Game.sectionEnabled[7] = true;
                Game.sectionEnabled[9] = true;
                Game.sectionEnabled[21] = true;
                Game.sectionEnabled[22] = true;
                Game.sectionEnabled[25] = true;
                // Sheet 45 is read as entry difficultyTable[currentLevel] of "/d10". The load is
                // skipped when that value matches lastLoadedStage and the sheet still exists, so
                // replaying the same value keeps the built sheet.
                if (Game.difficultyTable[Game.currentLevel] != Game.lastLoadedStage || Game.sprites[45] == null) {
                    loadResourceIndex("/d10", true);
                    (Game.sprites[45] = new SpriteSheet()).load(readResource(Game.difficultyTable[Game.currentLevel]), 0);
                    resetResources();
                    break;
                }
                break;
            }
            case 2: {
                loadResourceIndex("/d13", false);
                break;
            }
            case 3: {
                loadExtraResources();
                break;
            }
            case 4: {
                // Scans the map only to find which sheets its records need; the objects themselves
                // are created later by loadLevel.
                resetResources();
                clearSlots();
                final int[] params = new int[22];
                int pos = 0;
                while (pos < currentMap.length) {
                    // Record layout: one length byte, a 2-byte type, 6 bytes of id, x and y, then
                    // length - 4 two-byte params, a 2-byte point count and 6 bytes per point. For
                    // example, length 7 with 2 points takes 1 + 2 + 6 + 6 + 2 + 12 = 29 bytes.
                    // params holds 22 entries, so length must not exceed 26.
                    final int length = currentMap[pos++] & 0xFF;
                    final short type = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
                    // Skips the id, x and y shorts, which this scan does not use.
                    pos += 6;
                    for (int k = 0; k < length - 4; ++k) {
                        params[k] = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
                    }
                    // skip the point list, 6 bytes per point
                    final int skip = ((short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8))) * 6;
                    pos += skip;
                    switch (type) {
                        case 0: {
                            // Tile (type 0) and static-object (type 1) records name their sheet in
                            // params[1]; most other actor types handled below name it in
                            // params[0].
                            Game.sectionEnabled[params[1]] = true;
                            break;
                        }
                        case 20: {
                            Game.sectionEnabled[33] = true;
                            break;
                        }
                        case 1: {
                            Game.sectionEnabled[params[1]] = true;
                            break;
                        }
                        case 23: {
                            Game.sectionEnabled[36] = true;
                            break;
                        }
                        case 24: {
                            Game.sectionEnabled[37] = true;
                            break;
                        }
                        case 25: {
                            Game.sectionEnabled[37] = true;
                            break;
                        }
                        case 26: {
                            Game.sectionEnabled[38] = true;
                            break;
                        }
                        case 27: {
                            Game.sectionEnabled[38] = true;
                            break;
                        }
                        case 22: {
                            Game.sectionEnabled[35] = true;
                            break;
                        }
                        case 9:
                        case 12:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 21:
                        case 28:
                        case 29: {
                            Game.sectionEnabled[params[0]] = true;
                            break;
                        }
                        case 10: {
                            Game.sectionEnabled[params[0]] = true;
                            // If the sheet is loaded but has no target entry for frame params[3],
                            // it is dropped so a later load step can create it again while its
                            // section flag stays set.
                            markSlot(params[0], params[3]);
                            if (Game.sprites[params[0]] != null && (Game.sprites[params[0]].target == null || Game.sprites[params[0]].target[params[3]] == null)) {
                                Game.sprites[params[0]] = null;
                                break;
                            }
                            break;
                        }
                    }
                }
                // Frees every sheet in 0 to 38 that neither the difficulty rules nor the map
                // enabled, before the load steps below allocate new ones.
                for (int sheet = 0; sheet < 39; ++sheet) {
                    if (!Game.sectionEnabled[sheet]) {
                        Game.sprites[sheet] = null;
                    }
                }
                System.gc();
                break;
            }
            case 5: {
                // Sheets 0 to 6 are entries 0 to 6 of "/d3". Each one has all its frames built at
                // once, unlike the sheets in cases 7 to 11, which wait for case 12.
                loadResourceIndex("/d3", false);
                for (int index = 0; index < 7; ++index) {
                    if (Game.sectionEnabled[0 + index] && Game.sprites[0 + index] == null) {
                        (Game.sprites[0 + index] = new SpriteSheet()).load(readResource(index), 0);
                        for (int frame = 0; frame < Game.sprites[0 + index].imageCount; ++frame) {
                            Game.sprites[0 + index].createImage(frame, 0, -1, -1);
                        }
                        // Images 42 and 46 are released on every sheet in this range except 2, 3
                        // and 4.
                        if (0 + index != 2 && 0 + index != 3 && 0 + index != 4) {
                            Game.sprites[0 + index].releaseImage(42);
                            Game.sprites[0 + index].releaseImage(46);
                        }
                        Game.sprites[0 + index].finishLoading();
                        // Sheets 5, 1 and 4 also take two image-data parts each, from entries 7
                        // and 8, 9 and 10, and 11 and 12 of the same index. These are read before
                        // resetResources is called.
                        if (0 + index == 5) {
                            final byte[][] data = new byte[2][];
                            for (int part = 0; part < 2; ++part) {
                                data[part] = readResource(7 + part);
                            }
                            for (int part = 0; part < 2; ++part) {
                                Game.sprites[5].setImageData(part, data[part]);
                            }
                        }
                        if (0 + index == 1) {
                            final byte[][] data = new byte[2][];
                            for (int part = 0; part < 2; ++part) {
                                data[part] = readResource(9 + part);
                            }
                            for (int part = 0; part < 2; ++part) {
                                Game.sprites[1].setImageData(part, data[part]);
                            }
                        }
                        // Every sheet other than 4 skips the part-loading block below.
                        if (0 + index != 4) {
                            continue;
                        }
                        final byte[][] data = new byte[2][];
                        for (int part = 0; part < 2; ++part) {
                            data[part] = readResource(11 + part);
                        }
                        for (int part = 0; part < 2; ++part) {
                            Game.sprites[4].setImageData(part, data[part]);
                        }
                    }
                }
                resetResources();
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                loadResourceIndex("/d5", false);
                // Sheet 12 + index is read from entry index, so sheet 15 is entry 3 of "/d5". The
                // next three cases follow the same pattern with bases 22, 27 and 34.
                for (int index = 0; index < 10; ++index) {
                    if (Game.sectionEnabled[12 + index] && Game.sprites[12 + index] == null) {
                        (Game.sprites[12 + index] = new SpriteSheet()).load(readResource(index), 0);
                    }
                }
                resetResources();
                break;
            }
            case 8: {
                loadResourceIndex("/d6", false);
                for (int index = 0; index < 5; ++index) {
                    if (Game.sectionEnabled[22 + index] && Game.sprites[22 + index] == null) {
                        (Game.sprites[22 + index] = new SpriteSheet()).load(readResource(index), 0);
                    }
                }
                resetResources();
                break;
            }
            case 9: {
                loadResourceIndex("/d7", false);
                for (int index = 0; index < 7; ++index) {
                    if (Game.sectionEnabled[27 + index] && Game.sprites[27 + index] == null) {
                        (Game.sprites[27 + index] = new SpriteSheet()).load(readResource(index), 0);
                    }
                }
                resetResources();
                break;
            }
            case 10: {
                loadResourceIndex("/d8", false);
                for (int index = 0; index < 4; ++index) {
                    if (Game.sectionEnabled[34 + index] && Game.sprites[34 + index] == null) {
                        (Game.sprites[34 + index] = new SpriteSheet()).load(readResource(index), 0);
                    }
                }
                resetResources();
                break;
            }
            case 11: {
                loadResourceIndex("/d9", false);
                // The loop runs once, loading sheet 38 from entry 0 of "/d9".
                for (int index = 0; index < 1; ++index) {
                    if (Game.sectionEnabled[38] && Game.sprites[38] == null) {
                        (Game.sprites[38] = new SpriteSheet()).load(readResource(index), 0);
                    }
                }
                resetResources();
                break;
            }
            case 12: {
                // entries of actorY hold (sheet << 16) | frame
                for (int sheet = 0; sheet < Game.sectionEnabled.length; ++sheet) {
                    if (Game.sectionEnabled[sheet]) {
                        for (int slot = 0; slot < Game.actorY.length; ++slot) {
                            if (Game.actorY[slot] != -1 && (Game.actorY[slot] & ~0xFFFF) >> 16 == sheet) {
                                Game.sprites[sheet].keepImage(Game.actorY[slot] & 0xFFFF);
                            }
                        }
                    }
                }
                // Releases images 3, 5 and 7 of sheet 26 before that sheet's images are built
                // below.
                if (Game.sprites[26] != null) {
                    Game.sprites[26].releaseImage(3);
                    Game.sprites[26].releaseImage(5);
                    Game.sprites[26].releaseImage(7);
                }
                // Builds every frame of sheets 1 to 38 that have images and pass isIndexAllowed.
                // Sheet 9 is skipped, and sheet 0 was already built in case 5.
                for (int sheet = 1; sheet < 39; ++sheet) {
                    if (Game.sprites[sheet] != null && Game.sprites[sheet].images != null && isIndexAllowed(sheet) && sheet != 9) {
                        for (int frame = 0; frame < Game.sprites[sheet].imageCount; ++frame) {
                            Game.sprites[sheet].createImage(frame, 0, -1, -1);
                        }
                        Game.sprites[sheet].finishLoading();
                    }
                }
                System.gc();
                break;
            }
            case 13: {
                // Builds sheet 45 only when the difficulty value changed, then records the value.
                // A later case 1 with the same value therefore skips reloading the sheet.
                if (Game.difficultyTable[Game.currentLevel] != Game.lastLoadedStage) {
                    if (isIndexAllowed(45)) {
                        Game.sprites[45].createImage(0, 0, -1, -1);
                        Game.sprites[45].finishLoading();
                    }
                    Game.lastLoadedStage = Game.difficultyTable[Game.currentLevel];
                }
                System.gc();
                break;
            }
            case 14: {
                // A menu is shown only when no saved game state is pending.
                Game.showMenu = !Game.gameActive;
                applyMenuState();
                break;
            }
            case 15: {
                System.currentTimeMillis();
                long waited = 0L;
                // Lowers state by one and returns without doing anything else, so this step does
                // no work until inputMask becomes non-zero.
                if (Game.inputMask == 0) {
                    Game.state--;
                    return;
                }
                resetInput(4);
                setState(4);
                if (Game.currentLevel != Game.lastStage) {
                    Game.lastStage = Game.currentLevel;
                }
                // Either opens a menu through setState2(1) or starts play directly. hintTimer is
                // set in both cases.
                if (Game.showMenu) {
                    setState2(1);
                } else {
                    startLevel();
                }
                Game.hintTimer = 1;
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Parses every currentMap record and creates the matching tile, object or Actor. With reload
     * false the hero and type 11 objects are created, and tiles and static objects are added
     * directly. With reload true, tiles and static objects are added only when wrapCopies is set.
     * columnOffset shifts every x by columnOffset * 22, and clearFirst empties the object lists
     * and restarts id numbering.
     */
    private static void loadLevel(final boolean reload, final boolean wrapCopies, final int columnOffset, final boolean clearFirst) {
        int pos = 0;
        lockCount = 0;
        final int[] params = new int[22];
        final int[] points = new int[60];
        if (clearFirst) {
            clearObjects();
        }
        // Id numbering restarts from 0 on a clear or reload; otherwise new ids are offset past the
        // highest id already present.
        if (clearFirst || reload) {
            levelBest = 0;
        }
        levelPar = levelBest;
        // The cached rectangles are rebuilt from the type 5 records in this pass.
        Actor.cachedCount = 0;
        clearWeather(true);
        Actor.levelReady = false;
        // each record: length, type, id, x, y, parameters, point count, points
        while (pos < currentMap.length) {
            final int length = currentMap[pos++] & 0xFF;
            final short type = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            final short rawId = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            // For example, if a previous load left levelBest at 40, raw id 3 becomes 43 here, and
            // levelBest follows the largest id produced.
            final short id = (short)(rawId + levelPar);
            if (levelBest < id) {
                levelBest = id;
            }
            final short rawX = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            final short y = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            // With columnOffset 2 and rawX 10, x becomes 10 + 44 = 54.
            final short x = (short)(rawX + columnOffset * 22);
            int count;
            for (count = 0; count < length - 4; ++count) {
                params[count] = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            }
            // Zero-fills the unused params so values from the previous record do not leak into
            // this one.
            while (count < 22) {
                params[count++] = 0;
            }
            // Each point is three shorts, and points holds 60 entries, so a record may carry at
            // most 20 points.
            final int pointCount = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            for (int k = 0; k < pointCount * 3; ++k) {
                points[k] = (short)((currentMap[pos++] & 0xFF) + ((currentMap[pos++] & 0xFF) << 8));
            }
            switch (type) {
                // Tiles with a negative params[2] are never added.
                case 0: {
                    if (!reload) {
                        if (params[2] >= 0) {
                            addTile(params[0], params[1], params[2], x, y);
                        }
                        continue;
                    }
                    if (wrapCopies) {
                        if (params[2] >= 0) {
                            addTile(params[0], params[1], params[2], x, y);
                        }
                        // With altCols 10, a tile at x 250 (at or beyond 220) is also added at x
                        // 30.
                        if (x >= Game.altCols * 22 && params[2] >= 0) {
                            addTile(params[0], params[1], params[2], x - Game.altCols * 22, y);
                        }
                        continue;
                    }
                    continue;
                }
                case 1: {
                    if (!reload) {
                        addStaticObject(x, y, id, params);
                        continue;
                    }
                    if (wrapCopies) {
                        addStaticObject(x, y, id, params);
                        if (x >= Game.altCols * 22) {
                            addStaticObject(x - Game.altCols * 22, y, id, params);
                        }
                        continue;
                    }
                    continue;
                }
                // The hero is created only on a fresh load. A difficulty value of 2 also creates a
                // companion, which is added to itemsShop and flagged with 0x40000, like the effect
                // actor below.
                case 2: {
                    if (!reload) {
                        if (Game.difficultyTable[Game.currentLevel] == 1) {
                            hero = new Actor((byte)2, new int[]{0}, 5, 0, 0, id);
                            Actor.companion = null;
                            hero.variant = 0;
                        } else if (Game.difficultyTable[Game.currentLevel] == 2) {
                            hero = new Actor((byte)2, new int[]{0}, 6, 0, 0, id);
                            Actor.companion = new Actor((byte)14, new int[]{2, 0, -1, 50}, 25, x, y, ++Actor.nextId);
                            addObject(Actor.companion);
                            addToArray(Actor.companion, itemsShop);
                            Actor.companion.flags |= 0x40000;
                            hero.variant = 0;
                        } else if (Game.difficultyTable[Game.currentLevel] == 0) {
                            hero = new Actor((byte)2, new int[]{0}, 5, 0, 0, id);
                            Actor.companion = null;
                            hero.variant = 1;
                        }
                        Actor.player = hero;
                        Actor.playerState = Actor.defaultState;
                        Actor.savedCompanion = Actor.companion;
                        hero.setAction(0);
                        addObject(hero);
                        Actor.initialPose = hero.getPose(0, 0);
                        Actor.stepCount = 0;
                        hero.parentActor = null;
                        hero.childActor = null;
                        Actor.heldObject = null;
                        Actor.touchedObject = null;
                        Actor.carriedObject = null;
                        Actor.effectActor = new Actor((byte)17, new int[]{10, 37, 7, 0, -1}, 10, 0, 0, ++Actor.nextId);
                        Actor.effectActor.flags |= 0x40000;
                        insertObject(Actor.effectActor, (byte)7);
                        // Positions are stored with 8 fractional bits, so map x 5 becomes posX
                        // 1280.
                        hero.posX = x << 8;
                        hero.posY = y << 8;
                        hero.setMoveDirection(params[0]);
                        Actor.spawnMode = params[1];
                        // Actor.mode 3 selects control value 1 for the hero; every other mode
                        // selects 0.
                        if (Actor.mode == 3) {
                            hero.altControl = 1;
                        } else {
                            hero.altControl = 0;
                        }
                        focusOn(hero);
                    }
                    continue;
                }
                case 3: {
                    final Actor actor = new Actor((byte)3, params, params[2], x, y, id);
                    addToArray(actor, activeObjects);
                    actor.setParam(5);
                    addObject(actor);
                    ++lockCount;
                    continue;
                }
                case 4: {
                    final Actor actor = new Actor((byte)4, params, 11, x, y, id);
                    addObject(actor);
                    addToArray(actor, bulletActors2);
                    continue;
                }
                case 5: {
                    // Each type 5 record fills one slot of the cached arrays with the id, x << 8,
                    // y << 8, (x + params[0]) << 8 and (y + params[1]) << 8. Addition binds
                    // tighter than the shift, so x 3 with params[0] 2 gives 1280.
                    Actor.cachedMinX[Actor.cachedCount] = id;
                    Actor.cachedMinY[Actor.cachedCount] = x << 8;
                    Actor.cachedMaxX[Actor.cachedCount] = y << 8;
                    Actor.cachedMaxY[Actor.cachedCount] = x + params[0] << 8;
                    Actor.cachedBounds[Actor.cachedCount] = y + params[1] << 8;
                    ++Actor.cachedCount;
                    continue;
                }
                case 6: {
                    final Actor actor = new Actor((byte)5, params, 10, x, y, id);
                    insertObject(actor, (byte)7);
                    continue;
                }
                case 7: {
                    final Actor actor = new Actor((byte)6, params, params[2], x, y, id);
                    addToArray(actor, bulletActors);
                    addObject(actor);
                    // Each type 7 object adds its stats[18] to lockCount rather than a fixed 1.
                    lockCount += actor.stats[18];
                    continue;
                }
                case 8: {
                    final Actor actor = new Actor((byte)7, params, -1, x, y, id);
                    insertObject(actor, (byte)2);
                    continue;
                }
                case 9: {
                    final Actor actor = new Actor((byte)8, params, params[0], x, y, id);
                    addObject(actor);
                    continue;
                }
                case 10: {
                    final Actor actor = new Actor((byte)10, params, params[0], x, y, id);
                    addObject(actor);
                    addToArray(actor, doorActors);
                    continue;
                }
                // Type 11 objects are added only on a fresh load and are skipped on reloads.
                case 11: {
                    if (!reload) {
                        final Actor actor = new Actor((byte)11, params, -1, x, y, id);
                        addTempObject(actor);
                        continue;
                    }
                    continue;
                }
                case 12: {
                    final Actor actor = new Actor((byte)12, params, params[0], x, y, id);
                    addObject(actor);
                    addToArray(actor, enemyList);
                    continue;
                }
                case 13: {
                    final Actor actor = new Actor((byte)14, params, 25, x, y, id);
                    addObject(actor);
                    addToArray(actor, itemsShop);
                    continue;
                }
                case 14: {
                    final Actor actor = new Actor((byte)15, params, params[0], x, y, id);
                    addObject(actor);
                    addToArray(actor, boxActors);
                    continue;
                }
                case 15: {
                    final Actor actor = new Actor((byte)16, params, params[0], x, y, id);
                    // The insertion slot comes from the new actor's stats[9]; for type 16 it comes
                    // from params[2].
                    insertObject(actor, (byte)actor.stats[9]);
                    addToArray(actor, enemyActors);
                    continue;
                }
                case 16: {
                    final Actor actor = new Actor((byte)17, params, params[0], x, y, id);
                    insertObject(actor, (byte)params[2]);
                    continue;
                }
                case 17: {
                    final Actor actor = new Actor((byte)18, params, params[0], x, y, id);
                    addObject(actor);
                    continue;
                }
                case 18: {
                    final Actor actor = new Actor((byte)19, params, 25, x, y, id);
                    addObject(actor);
                    addToArray(actor, itemsInfo);
                    continue;
                }
                case 19: {
                    final Actor actor = new Actor((byte)20, params, 25, x, y, id);
                    addObject(actor);
                    continue;
                }
                case 20: {
                    final Actor actor = new Actor((byte)21, params, 33, x, y, id);
                    addObject(actor);
                    bossActor = actor;
                    continue;
                }
                case 21: {
                    final Actor actor = new Actor((byte)22, params, params[0], x, y, id);
                    addObject(actor);
                    addToArray(actor, itemsDebug);
                    continue;
                }
                case 22: {
                    final Actor actor = new Actor((byte)23, params, 35, x, y, id);
                    addObject(actor);
                    addToArray(actor, coinActors);
                    continue;
                }
                case 23: {
                    final Actor actor = new Actor((byte)24, params, 36, x, y, id);
                    addObject(actor);
                    exitActor = actor;
                    continue;
                }
                case 24: {
                    final Actor actor = new Actor((byte)25, params, 37, x, y, id);
                    addObject(actor);
                    addToArray(actor, itemsEvent);
                    continue;
                }
                case 25: {
                    final Actor actor = new Actor((byte)26, params, 37, x, y, id);
                    addObject(actor);
                    addToArray(actor, barrelActors);
                    continue;
                }
                case 26: {
                    final Actor actor = new Actor((byte)27, params, 38, x, y, id);
                    addObject(actor);
                    clickedItem = actor;
                    continue;
                }
                case 27: {
                    final Actor actor = new Actor((byte)28, params, 38, x, y, id);
                    addObject(actor);
                    continue;
                }
                case 28: {
                    final Actor actor = new Actor((byte)30, params, params[0], x, y, id);
                    addObject(actor);
                    bossActor2 = actor;
                    continue;
                }
                case 29: {
                    final Actor actor = new Actor((byte)31, params, params[0], x, y, id);
                    addObject(actor);
                    bonusObject = actor;
                    continue;
                }
                default: {
                    // types 100 to 109 keep their type code
                    if (type < 100 || type > 109) {
                        continue;
                    }
                    final Actor actor = new Actor((byte)type, params, -1, x, y, id);
                    addEffectObject(actor);
                    continue;
                }
            }
        }
        // ambientOn is cleared before restoreProgress, so only a value set during that call
        // reaches the hero-position block below.
        if (Game.gameActive) {
            loadObjectStates(Game.audioBuffer);
            Game.ambientOn = false;
            restoreProgress();
        }
        for (int index = 0; index < 706; ++index) {
            final Actor actor;
            if ((actor = Game.allActors[index]) != null) {
                actor.postLoad();
            }
        }
        // The spatial grid is built only after every actor has been created and post-loaded.
        buildSpatialGrid();
        Game.gameActive = false;
        // A fresh load resets the hero and centres on it. A reload keeps the hero's current state,
        // and it also keeps the camera and bonus counters, which are reset below only for fresh
        // loads.
        if (!reload) {
            hero.reset();
            focusOn(Game.hero);
        }
        if (Game.ambientOn) {
            hero.posX = Game.ambientIndex;
            hero.posY = Game.ambientTimer;
            hero.setMoveDirection(Game.ambientVolume);
            Game.ambientOn = false;
            focusOn(Game.hero);
        }
        if (Game.gamePaused) {
            applyPause();
            Game.gamePaused = false;
        }
        if (!reload) {
            Game.cameraTarget = Game.hero;
            Game.cameraMode = 0;
            Game.bonusScore = 0;
            Game.bonusStreak = 0;
        }
    }
}
