/*
 * Runs a mobile game's startup sequence and manages the per-level items parsed from a packed byte
 * table, all through static state drawn on a 240x320 canvas. advanceState does one loading step
 * per call, chosen by state. Cases 8, 9 and 12 step state back by one so they are revisited, and
 * comboCount carries the loop position between calls. loadLevelData turns the level table into
 * parallel arrays indexed by a global item number. startLevel, setLevelItemsActive and exitLevel
 * work on one level's slice of those arrays through loadItem and unloadItem, while
 * processPendingEvent waits for the condition of the current event actor before spawning actors
 * and ending the event.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable
{
    // Sprite indices that must not be loaded
    public static final byte emptyBytes[] = new byte[0];
    /**
     * Cached length of emptyBytes, which is zero because the array is empty, so the loop in
     * isIndexAllowed never runs and every index is allowed.
     */
    public static final int dataLength = emptyBytes.length;

    public static int frameCount;
    public static int frameCounter;
    public static int centerX = 120;
    public static int coinCount;
    public static SpriteSheet sprites[];
    public static SpriteSheet font;
    public static SpriteSheet focusObject;
    public static int frameCounter2;
    public static boolean dataLoaded;
    public static String versionString = "x.x.x";
    private static String midletVersionKey = "MIDlet-Version";
    public static int scrollOffset;
    public static int delay = -1;
    public static boolean enabledFlag = false;
    public static boolean activeFlag = false;
    public static int cursorIndex2 = 0;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics screenGraphics;
    public static boolean isRunning = false;
    public static int animTick;
    /**
     * Selects which case advanceState runs; case 16 hands off by calling setState(2).
     */
    public static int state;
    /**
     * Passed to loadCodeList by the last loading step, case 16.
     */
    public static int introSequence[]           = {66, 1, 0x20002, 83, 3, 64, 20, 4, 5, 66, 59};
    public static int keyCodes[]                = {66, 35, 45, 12, 20, 0, 5, 58, 59};
    public static int altCodes[];
    public static int inputState;
    public static int cursorX;
    public static int animFrame2;
    public static int TIME;
    public static int lastCodeA;
    public static boolean hasStarted;
    /**
     * Incremented at the start of every advanceState call and drawn as progress out of 21. Loading
     * steps set it to -3 to hide the bar and label, or to -2 to show the blinking prompt.
     */
    public static int frameIndex;
    /**
     * Reused as a slot counter over sprite slots 7 to 11 while cases 8 and 9 repeat.
     */
    public static int comboCount;
    public static int cameraX;
    public static int cameraY;
    public static int levelCount;
    /**
     * Holds the two-byte id of each level, read by loadLevelData; loadLevelById and setLevelActive
     * search it to map an id to a level index.
     */
    public static short charWidths[];
    /**
     * Item count per level. Summing the counts of earlier levels gives a level's first global item
     * index.
     */
    public static byte itemCounts[];
    public static int itemCount;
    /**
     * Start offset of each item record in frameData. The extra entry at itemCount holds the end of
     * the last item, so itemOffsets[i + 1] is always the end of item i.
     */
    public static short itemOffsets[];
    /**
     * Keeps the whole level table after parsing so that loadItem can reread item headers.
     */
    public static byte frameData[];
    public static boolean flags[];
    public static int frameTable[];
    public static byte itemTypes[];
    public static byte itemFlags[];
    public static int itemStates[];
    public static int itemDataEnds[];
    public static int itemEnds[];
    public static int itemCounters[];
    public static int itemLinks[];
    /**
     * enemies holds the actor bound to a type 2 item by key lookup; bullets holds the actor
     * created for a type 3 item.
     */
    public static Actor enemies[];
    public static Actor bullets[];
    public static int cameraY2;
    public static int bulletCount;
    public static boolean bossAlive;
    public static Actor targetActor;
    /**
     * Visited-level keys in up to 128 slots; a zero entry marks the first unused slot.
     */
    public static short savedSettings[];
    public static Actor previousActor;
    public static int cameraX2;
    /**
     * Current event actor: stats[2] picks the completion condition, stats[3] is a cameraX
     * threshold, stats[4] the number of actors to spawn, stats[5] a level id or -1, and stats[6]
     * equal to 1 adds a camera shift and sound.
     */
    public static Actor activeEntity;
    public static Actor activeDialog;
    public static Actor helper;
    public static long delayMs;
    public static Actor cameraTarget;
    public static int coinCount2;
    public static int currentLevel;
    public static Actor hero;
    public static Actor camera;
    public static int animState;
    public static int phaseCounter;
    public static int cursorY;
    public static int boxTop;
    /**
     * Set to 320 by startLevel; spawnEventActors only accepts spawn points whose y lies above this
     * value.
     */
    public static int bottomLimit;
    public static Actor activeObjects[];
    public static Actor bulletActors[];
    public static Actor enemyActors[];
    public static Actor bulletActors2[];
    public static Actor bossActor;
    public static Actor coinActors[];
    public static Actor exitActor;
    public static Actor barrelActors[];
    public static Actor clickedItem;
    public static Actor bossActor2;
    public static Actor bonusObject;
    public static Actor bonusActors[];
    public static int bonusCount;
    public static Actor bgActors[];
    public static int effectCount;
    /**
     * Used by loadItem as the number of entries to scan in actorList, as bonusCount is for
     * bonusActors and effectCount for bgActors.
     */
    public static int spawnY;
    public static Actor actorList[];
    public static boolean isMenuOpen;
    /**
     * Loading step 12 repeats until this becomes nonzero.
     */
    public static int pendingInput;

    // Runs one step of the loading sequence selected by state
    private static void advanceState()
    {
        frameIndex++;
        switch(state)
        {
        // First step: clears the sprite sheets and blanks the whole back buffer to black.
        case 0:
            SpriteSheet.clear();
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 240, 320);
            break;

        case 1:
            // Reads the MIDlet-Version application property; getAppProperty returns null when the
            // descriptor has no such entry.
            versionString = ((MIDlet)GloftCHUK.getInstance()).getAppProperty(midletVersionKey);
            break;

        case 2:
            break;

        case 3:
            loadSounds();
            // The focus sheet is built before parts 0 and 4 are configured.
            focusObject.build();
            focusObject.configure(0, 0, -1, -1);
            focusObject.configure(4, 0, -1, -1);
            break;

        case 4:
            break;

        case 5:
        case 6:
            break;

        case 7:
            resetResources();
            // comboCount starts at 7 so the next step fills sprite slots 7 to 11.
            loadResourceIndex("/d4", true);
            comboCount = 7;
            break;

        case 8:
            // Each pass loads resource comboCount - 7 into slot comboCount, so resources 0 to 4
            // fill slots 7 to 11. Stepping state back makes the next call run this case again.
            // After slot 11 the resources are reset and comboCount is rewound to 7 for case 9.
            if(comboCount < 12)
            {
                sprites[comboCount] = new SpriteSheet();
                sprites[comboCount].load(readResource(comboCount - 7), 0);
                comboCount++;
                state--;
            } else
            {
                resetResources();
                comboCount = 7;
            }
            break;

        case 9:
            // These actors, and helper below, are created again on every repeat of this case, so
            // only the instances from the last pass remain.
            Actor.cursorActor = new Actor((byte)1, new int[] {
                5
            }, 8, 0, 0, -1);
            Actor.labelActor = new Actor((byte)1, new int[] {
                0
            }, 9, 0, 0, -1);
            if(comboCount < 12)
            {
                SpriteSheet spritesheet;
                // Configures every part of each loaded, allowed sheet in slots 7 to 11 and flushes
                // it, one slot per call.
                if((spritesheet = sprites[comboCount]) != null && isIndexAllowed(comboCount))
                {
                    for(int i = 0; i < spritesheet.partCount; i++)
                        spritesheet.configure(i, 0, -1, -1);

                    spritesheet.flush();
                }
                comboCount++;
                state--;
            }
            helper = new Actor((byte)1, new int[] {
                0
            }, 10, 0, 0, -1);
            break;

        case 10:
            if(isIndexAllowed(8))
                sprites[8].configure(0, 0, 0, -1);
            // The new camera actor also becomes Actor.player, and the splash frame of sheet 41 is
            // drawn at the screen centre (120, 160).
            camera = new Actor();
            Actor.player = camera;
            sprites[41].setFrame(0);
            sprites[41].draw(backGraphics, 1, 120, 160, 0);
            // A value of -3 makes drawProgressBar return early and skips the label, because the
            // next call's increment leaves frameIndex still negative.
            frameIndex = -3;
            break;

        case 11:
            frameIndex = -3;
            playSound(22);
            break;

        case 12:
            frameIndex = -2;
            // Holds on this step, showing the prompt set by frameIndex -2, until some input makes
            // pendingInput nonzero.
            if(pendingInput == 0)
                state--;
            break;

        case 13:
        case 14:
        case 15:
            frameIndex = -3;
            sprites[41].setFrame(0);
            sprites[41].draw(backGraphics, 0, 120, 160, 0);
            break;

        case 16:
            frameIndex = -3;
            hasStarted = true;
            // Marks the game as started and queues introSequence before leaving the loading
            // states.
            loadCodeList(introSequence, 1);
            setState(2);
            break;

        default:
            break;
        }
    }

    private static void drawProgressBar(Graphics g, int pY, int progress, int max)
    {
        // progress is clamped to max, and a negative value draws nothing at all. This is how
        // frameIndex -3 and -2 hide the bar.
        if(progress > max)
            progress = max;
        if(progress < 0)
            return;
        g.setColor(0xff000000);
        g.fillRect(39, pY - 1, 162, 6);
        g.setColor(0xffd22700);
        g.drawRect(38, pY - 2, 163, 7);
        int width;
        // Bar width scales to 160 pixels. For example, frameIndex 7 with max 21 gives 160 * 7 / 21
        // = 53 pixels.
        if((width = 160 * progress / max) > 160)
            width = 160;
        g.setColor(0xffffffff);
        g.fillRect(40, pY, width, 4);
    }

    private static void drawScene(Graphics g)
    {
        // A negative state skips all loading-screen drawing.
        if(state < 0)
            return;
        g.fillRect(0, 0, 240, 320);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer covers the screen from its
        // top-left corner.
        g.drawImage(backBuffer, 0, 0, 20);
        drawProgressBar(g, 300, frameIndex, 21);
        // -2 is set only by loading step 12, the wait for input. The prompt shows for 5 of every
        // 10 animTick values, and text 81 is drawn near the bottom edge.
        if(frameIndex == -2)
        {
            // Blinking prompt
            if(animTick % 10 < 5)
            {
                font.setFrame(0);
                drawSprite(font, g, 75, 120, 160, 3);
            }

            font.setFrame(0);
            font.drawString(g, getSpriteData(81), 120, 308, 17);
            return;
        }
        // The loading label appears only while the progress counter is non-negative.
        if(frameIndex >= 0)
        {
            font.setFrame(0);
            drawSprite(font, g, 365, 120, 290, 3);
        }
    }

    private static void drawBackground(Graphics g)
    {
        g.drawImage(backBuffer, 0, 0, 20);
    }

    private static void closeMenu()
    {
        // Starts a transition with three sheet or frame arguments, then clears the menu flag.
        startTransition(42, 44, 43);
        isMenuOpen = false;
    }

    private static boolean isIndexAllowed(int index)
    {
        // Returns false for every index listed in emptyBytes. With an empty list the result is
        // always true.
        if(dataLength < 0)
            return false;

        for(int i = 0; i < dataLength; i++)
            if(index == emptyBytes[i])
                return false;

        return true;
    }

    public static void processPendingEvent()
    {
        // Does nothing without an event. Each branch returns early while its condition is unmet,
        // so activeEntity stays set and the check repeats on the next call.
        if(activeEntity != null)
        {
            long delay;
            // Type 0 waits until the event actor no longer overlaps an active kind 102 region, no
            // blocking object remains and no kind 6 bullet actor has nonzero stats[0].
            if(activeEntity.stats[2] == 0)
            {
                for(int i = 0; i < effectCount; i++)
                {
                    Actor actor;
                    if((actor = bgActors[i]) != null && actor.kind == 102 && (actor.flags & 0x1000) != 0 && Actor.rectsOverlap(activeEntity.getBounds(), actor.getBounds()))
                        return;
                }

                if(hasBlockingActor())
                    return;
                for(int i = 0; i < bulletActors.length; i++)
                {
                    Actor actor;
                    if((actor = bulletActors[i]) != null && actor.kind == 6 && actor.stats[0] != 0)
                        return;
                }

                spawnEventActors();
                int levelId = activeEntity.stats[5];
                activeEntity = null;
                // A level id other than -1 switches level instead of setting the delay and helper
                // sub-state below.
                if(levelId != -1)
                {
                    loadLevelById(levelId);
                    return;
                }
                delay = 3000L;
            } else
            if(activeEntity.stats[2] == 1)
            {
                // Types 1, 2, 3, 5 and 6 all fire once cameraX reaches stats[3]; type 1 finishes
                // through clearEvent.
                if(cameraX >= activeEntity.stats[3])
                {
                    spawnEventActors();
                    clearEvent();
                }
                return;
            } else
            if(activeEntity.stats[2] == 2)
            {
                if(cameraX >= activeEntity.stats[3])
                {
                    activeDialog = null;
                    delayMs = 3000L;
                    helper.setSubState(36);
                    spawnEventActors();
                    activeEntity = null;
                }
                return;
            } else
            if(activeEntity.stats[2] == 3 || activeEntity.stats[2] == 6)
            {
                if(cameraX >= activeEntity.stats[3])
                {
                    // Type 6 retires kind 26 barrel actors and type 3 retires kind 16 enemy actors
                    // by setting kind to 0. Kind 0 is what this code tests for an absent actor.
                    if(activeEntity != null && activeEntity.stats[2] == 6)
                    {
                        for(int i = 0; i < barrelActors.length; i++)
                        {
                            Actor actor;
                            if((actor = barrelActors[i]) != null && actor.kind == 26)
                                actor.kind = 0;
                        }

                    } else
                    {
                        for(int i = 0; i < enemyActors.length; i++)
                        {
                            Actor actor;
                            if((actor = enemyActors[i]) != null && actor.kind == 16)
                                actor.kind = 0;
                        }

                    }
                    spawnEventActors();
                    activeEntity = null;
                    delayMs = 3000L;
                    helper.setSubState(36);
                    activeDialog = null;
                    hero.setAction(0);
                }
                return;
            } else
            if(activeEntity.stats[2] == 5)
            {
                if(cameraX >= activeEntity.stats[3])
                {
                    spawnEventActors();
                    activeEntity = null;
                    delayMs = 3000L;
                    helper.setSubState(36);
                    activeDialog = null;
                    hero.setAction(0);
                    for(int i = 0; i < coinActors.length; i++)
                    {
                        Actor actor;
                        if((actor = coinActors[i]) != null && actor.kind == 23)
                            actor.kind = 0;
                    }

                }
                return;
            } else
            if(activeEntity.stats[2] == 4)
            {
                // Type 4 completes only when Actor.mode is 30.
                if(Actor.mode != 30)
                    return;
                spawnEventActors();
                activeDialog = null;
                activeEntity = null;
                return;
            } else
            if(activeEntity.stats[2] == 7)
            {
                // An actor counts as gone when it is null, has kind 0 or has flag 0x40000 set;
                // types 7, 8, 9 and 10 wait for that on their own actor.
                if(exitActor != null && exitActor.kind != 0 && (exitActor.flags & 0x40000) == 0)
                    return;
                if(hasBlockingActor())
                    return;
                spawnEventActors();
                activeEntity = null;
                delay = 3000L;
            } else
            if(activeEntity.stats[2] == 8)
            {
                if(clickedItem != null && clickedItem.kind != 0 && (clickedItem.flags & 0x40000) == 0)
                    return;
                spawnEventActors();
                int levelId = activeEntity.stats[5];
                activeEntity = null;
                // Before a possible level switch, every kind 3 active object is retired.
                for(int i = 0; i < activeObjects.length; i++)
                {
                    Actor actor;
                    if((actor = activeObjects[i]) != null && actor.kind == 3)
                        actor.kind = 0;
                }

                if(levelId != -1)
                {
                    loadLevelById(levelId);
                    return;
                }
                delay = 3000L;
            } else
            {
                if(activeEntity.stats[2] == 9)
                {
                    if(bossActor != null && bossActor.kind != 0 && (bossActor.flags & 0x40000) == 0)
                        return;
                    spawnEventActors();
                } else
                if(activeEntity.stats[2] == 10)
                {
                    if(bossActor2 != null && bossActor2.kind != 0 && (bossActor2.flags & 0x40000) == 0)
                        return;
                    spawnEventActors();
                } else
                {
                    // Type 11 waits for bonusObject stats[0] to reach 1 or the object to be gone.
                    // Any unknown type returns and leaves the event pending.
                    if(activeEntity.stats[2] != 11)
                        return;
                    if(bonusObject != null && bonusObject.stats[0] != 1 && (bonusObject.flags & 0x40000) == 0)
                        return;
                    spawnEventActors();
                }
                activeEntity = null;
                delay = 3000L;
            }
            // Reached by type 0 and type 8 without a level id, and by types 7, 9, 10 and 11. The
            // delay and helper sub-state 36 are applied here once for all of them.
            delayMs = delay;
            helper.setSubState(36);
        }
    }

    /**
     * Ends an event the same way the camera-threshold branches do, and also retires kind 6 bullet
     * actors with nonzero stats[0].
     */
    private static void clearEvent()
    {
        activeEntity = null;
        delayMs = 3000L;
        helper.setSubState(36);
        activeDialog = null;
        for(int i = 0; i < bulletActors.length; i++)
        {
            Actor actor;
            if((actor = bulletActors[i]) != null && actor.kind == 6 && actor.stats[0] != 0)
                actor.kind = 0;
        }

    }

    public static boolean hasBlockingActor()
    {
        for(int i = 0; i < activeObjects.length; i++)
        {
            Actor actor;
            // An active object blocks only when it is kind 3, has neither flag 0x40000 nor
            // 0x80000, and has stats[0] outside 3, 4, 19, 20 and 21.
            if((actor = activeObjects[i]) != null && (actor.flags & 0x40000) == 0 && (actor.flags & 0x80000) == 0 && (actor.kind == 3 && actor.stats[0] != 19 && actor.stats[0] != 20 && actor.stats[0] != 3 && actor.stats[0] != 21 && actor.stats[0] != 4))
                return true;
        }

        return false;
    }

    private static void spawnEventActors()
    {
        if(activeEntity.stats[4] != 0)
        {
            // Shared parameter block for every spawned actor: first value 1, the remaining twenty
            // zero.
            int[] params = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            for(int i = 0; i < activeEntity.stats[4]; i++)
            {
                // camera.posX >> 8 drops the low eight bits of the camera position. Adding it back
                // gives a random horizontal offset, which must exceed 120, so actors appear in the
                // right half of the view.
                int x = -(camera.posX >> 8) + randomInt(240);
                // y falls in 240 to 319. With the default bottomLimit of 320, every y passes the
                // check below.
                int y = 240 + randomInt(80);
                if(x + (camera.posX >> 8) > 120 && y - bottomLimit < 0)
                {
                    for(int j = 0; j < effectCount; j++)
                    {
                        Actor actor;
                        if((actor = bgActors[j]) != null && actor.kind == 103 && (actor.flags & 0x1000) != 0 && Actor.containsPoint(x, y, actor.getBounds()))
                            i--;
                    }

                    Actor actor;
                    addObject(actor = new Actor((byte)4, params, 11, x, y, ++Actor.nextId));
                    addToArray(actor, bulletActors2);
                } else
                {
                    i--;
                }
            }

        }
        // Runs after any spawning even when stats[4] is zero. stats[6] equal to 1 then sets
        // cameraY to 80 and plays sound 17.
        stopPlayerIfCurrent(21);
        if(activeEntity.stats[6] == 1)
        {
            cameraY = 80;
            playSound(17);
        }
    }

    // Parses the level table: per level an id and an item count, then per item its header and events
    private static void loadLevelData(byte data[])
    {
        // Layout: one byte holds the level count, then each level has a two-byte id and a one-byte
        // item count. Each item has a type byte and a flag byte, a two-byte key for types 2 and 3,
        // a two-byte group count, and then its groups.
        int unusedIndex = 0;
        itemCount = 0;
        short nextPos = 1;
        levelCount = data[0];
        charWidths = new short[levelCount];
        itemCounts = new byte[levelCount];
        for(int i = 0; i < levelCount; i++)
        {
            charWidths[i] = readShort(data, nextPos);
            // Each level header is three bytes, so nextPos advances from the id to the count and
            // then past it.
            short countPos = (short)(nextPos + 2);
            nextPos = (short)(countPos + 1);
            itemCounts[i] = data[countPos];
            itemCount += itemCounts[i];
        }

        // All per-item arrays are sized by the total across levels. Item i of level L is stored at
        // the sum of earlier levels' counts plus i.
        itemOffsets = new short[itemCount + 1];
        flags = new boolean[itemCount];
        frameTable = new int[itemCount];
        itemTypes = new byte[itemCount];
        itemFlags = new byte[itemCount];
        itemStates = new int[itemCount];
        itemDataEnds = new int[itemCount];
        itemEnds = new int[itemCount];
        itemCounters = new int[itemCount];
        itemLinks = new int[itemCount];
        enemies = new Actor[itemCount];
        bullets = new Actor[itemCount];
        frameData = data;
        int itemIndex = 0;
        for(int i = 0; i < levelCount; i++)
        {
            for(int j = 0; j < itemCounts[i]; j++)
            {
                itemOffsets[itemIndex] = nextPos;
                byte type = data[nextPos];
                itemTypes[itemIndex] = type;
                itemFlags[itemIndex] = data[nextPos + 1];
                short pos = (short)(nextPos + 2);
                if(type == 2 || type == 3)
                    pos += 2;
                short count = readShort(data, pos);
                nextPos = (short)(pos + 2);
                for(int k = 0; k < count; k++)
                {
                    // Each group starts with two skipped bytes, then one byte giving how many
                    // events follow.
                    short subCountPos = (short)(nextPos + 2);
                    nextPos = (short)(subCountPos + 1);
                    byte subCount = data[subCountPos];
                    for(int m = 0; m < subCount; m++)
                    {
                        short eventPos = nextPos;
                        // Each event is an opcode byte followed by arguments whose size the switch
                        // adds. For example, a group holding one event 102 spans 2 + 1 + 1 + 3 = 7
                        // bytes.
                        nextPos++;
                        // Skip the event's arguments, sized by its type
                        switch(data[eventPos])
                        {
                        default:
                            break;

                        case 100:
                        case 101:
                        case 105:
                            nextPos += 2;
                            break;

                        case 24:
                        case 31:
                        case 34:
                        case 41:
                        case 43:
                        case 44:
                        case 104:
                            nextPos += 4;
                            break;

                        case 102:
                            nextPos += 3;
                            break;

                        case 39:
                        case 103:
                            nextPos += 6;
                            break;

                        case 23:
                        case 38:
                            nextPos += 4;
                            break;

                        case 11:
                        case 12:
                        case 21:
                            nextPos += 4;
                            break;

                        case 36:
                            nextPos += 8;
                            break;

                        case 22:
                        case 42:
                            nextPos++;
                            break;

                        case 35:
                            nextPos += 6;
                            break;

                        case 13:
                            nextPos += 5;
                            break;

                        case 32:
                        case 37:
                            nextPos += 2;
                            break;
                        }
                    }

                }

                itemIndex++;
            }

        }

        // Sentinel end offset, so loadItem can read itemOffsets[index + 1] for the last item too.
        itemOffsets[itemCount] = nextPos;
    }

    private static void loadItem(int index, boolean cond)
    {
        // Unloading first sends event 23 to any previously bound actor before the slot is rebound.
        unloadItem(index);
        flags[index] = true;
        frameTable[index] = -1;
        itemStates[index] = -1;
        itemEnds[index] = itemOffsets[index + 1];
        itemCounters[index] = 0;
        itemLinks[index] = 0;
        // Skips the type and flag bytes to reach the key or the group count.
        int pos = itemOffsets[index] + 2;
        switch (itemTypes[index])
        {
            case 2:
            {
                short key = readShort(frameData, pos);
                pos += 2;
                // A type 2 item binds the actors in bonusActors and then actorList whose objectId
                // equals the key, sending each event 22. If several match, the last one remains in
                // enemies.
                for (int i = 0; i < bonusCount; i++)
                {
                    if (bonusActors[i] != null && bonusActors[i].objectId == key)
                    {
                        enemies[index] = bonusActors[i];
                        bonusActors[i].handleEvent(22, -1, -1);
                    }
                }
                for (int i = 0; i < spawnY; i++)
                {
                    if (actorList[i] != null && actorList[i].objectId == key)
                    {
                        enemies[index] = actorList[i];
                        actorList[i].handleEvent(22, -1, -1);
                    }
                }
                break;
            }

            case 3:
            {
                short key = readShort(frameData, pos);
                pos += 2;
                // A type 3 item builds a fresh actor with the key as its third argument and flag
                // 0x10000 set.
                bullets[index] = new Actor((byte) 1, new int[]{0}, (byte) key, 0, 0, -1);
                bullets[index].flags |= 0x10000;
                break;
            }

            default:
                break;
        }
        // Skips the two-byte group count, so itemDataEnds points at the first group. For example,
        // a type 3 item at offset 100 reads its key at 102 and gets itemDataEnds 106.
        itemDataEnds[index] = pos += 2;
        // cond sets bit value 2 of the item's flags and false clears only that bit; the other bits
        // stay as they are.
        itemFlags[index] = (byte)(cond ? itemFlags[index] | 2 : itemFlags[index] & 0xfffffffd);
    }

    private static void unloadItem(int index)
    {
        flags[index] = false;
        Actor actor;
        if((actor = enemies[index]) != null)
        {
            // Bound actors get event 23, and kind 2 actors are also reset to action 0.
            actor.handleEvent(23, -1, -1);
            if(actor.kind == 2)
                actor.setAction(0);
        }
        enemies[index] = null;
        bullets[index] = null;
    }

    public static void unloadAll()
    {
        // When coinCount2 is 110, exitLevel runs first, which unloads the current level's slice
        // and calls setState2(111). Then every item is unloaded.
        if(coinCount2 == 110)
            exitLevel();
        for(int i = 0; i < itemCount; i++)
            unloadItem(i);

    }

    public static boolean loadLevelById(int levelId)
    {
        // The sound plays even when no level matches, and in that case the result is false with
        // nothing loaded.
        playSound(30);
        for(int i = 0; i < levelCount; i++)
        {
            if(charWidths[i] != levelId)
                continue;
            startLevel(i);
            // After the switch, if the hero has flag 0x80000, Actor.helper gets param 5.
            if((hero.flags & 0x80000) != 0 && Actor.helper != null)
                Actor.helper.setParam(5);
            return true;
        }

        return false;
    }

    private static void startLevel(int index)
    {
        setState2(110);
        setSubState(-1);
        Actor.coins = -1;
        if(Actor.mode == 20)
            Actor.ammo3 = 0;
        cameraY = 0;
        bossAlive = true;
        // Remember the level in the visited list unless it is already there
        int key = (currentLevel << 8) + index + 1;
        for(int i = 0; i < 128 && savedSettings[i] != 0 && !bossAlive; i++)
        {
            if(key == savedSettings[i])
                bossAlive = true;
        }
        if(!bossAlive)
        {
            int freeSlot;
            // Finds the first zero slot; when all 128 slots are used the key is not stored.
            for(freeSlot = 0; freeSlot < 128 && savedSettings[freeSlot] != 0; freeSlot++);
            if(freeSlot < 128)
                savedSettings[freeSlot] = (short)key;
        }
        cursorY = 0;
        cameraX2 = 0;
        boxTop = 0;
        bottomLimit = 320;
        previousActor = cameraTarget;
        cameraTarget = null;
        targetActor = null;
        Actor.y = 0;
        Actor.z = 0;
        int offset = 0;
        // bulletCount becomes the level's first global item index and cameraY2 its count. For
        // example, counts {3, 2, 4} and index 2 give items 5 to 8, the same slice exitLevel
        // unloads.
        for(int i = 0; i < index; i++)
            offset += itemCounts[i];

        bulletCount = offset;
        cameraY2 = itemCounts[index];
        for(int i = 0; i < cameraY2; i++)
            loadItem(bulletCount + i, false);

    }

    /**
     * Does nothing when no level has this id. Otherwise each item of that level is reloaded, with
     * active setting or clearing flag bit 2.
     */
    public static void setLevelActive(int levelId, boolean active)
    {
        for(int i = 0; i < levelCount; i++)
        {
            if(charWidths[i] == levelId)
            {
                setLevelItemsActive(i, active);
                return;
            }
        }

    }

    private static void setLevelItemsActive(int index, boolean active)
    {
        int offset = 0;
        for(int i = 0; i < index; i++)
            offset += itemCounts[i];

        for(int i = 0; i < itemCounts[index]; i++)
            loadItem(offset + i, active);

    }

    private static void exitLevel()
    {
        // Sends event 23 to the hero, unloads the items of the slice recorded by startLevel, then
        // switches to state 111.
        stopPlayerIfCurrent(30);
        hero.handleEvent(23, -1, -1);
        for(int i = 0; i < cameraY2; i++)
            unloadItem(bulletCount + i);

        setState2(111);
    }

}
