import javax.microedition.lcdui.Graphics;

/**
 * One class serves every object kind, and update, draw, writeState and readState branch on kind;
 * kind 0 means removed. Flag bits used here: 1 mirrors x, 2 mirrors y, 0x10000 keeps an animation
 * looping, 0x20000 moves the actor by each frame's offset, FLAG_NODRAW hides and freezes it, and
 * 0x80000 freezes it but still draws it.
 *
 * Positions carry 8 fractional bits, so posX >> 8 gives pixels and 5120 is 20 pixels. Most game
 * state lives in statics shared by all actors.
 *
 * kind selects the update and stats[0] the state within it. player.posX/posY are added to every
 * actor as a scroll offset when drawing, and a screen pixel is (pos + player.pos) >> 8 plus the
 * game origin.
 */
public final class Actor {
  public static final int[] defaultSizes = new int[]{100, 60, 100, 100};
  public static short defaultDamage = 100;
  public int facing = 0;
  public int posX;
  public int posY;
  public int prevX;
  public int prevY;
  public int offsetX;
  public int offsetY;
  public int flags;
  public static SpriteSheet[] sprites;
  public byte spriteIndex = -1;
  public short animId;
  public short frame;
  public short prevFrame;
  public short attackCooldown;
  public byte paletteIndex;
  public byte dirIndex = -1;
  public boolean active;
  public int[] animationFrames;
  public byte delay;
  public byte effect;
  public byte kind;
  public int[] stats;
  public short objectId;
  public boolean attacking = false;
  public Actor owner = null;
  public Actor parent = null;
  public static Actor player;
  public static Actor hero;
  public static Actor companion;
  public static int bestDistance = 32767;
  public static int cachedCount = 0;
  public static int[] cachedMinX = new int[32];
  public static int[] cachedMinY = new int[32];
  public static int[] cachedMaxX = new int[32];
  public static int[] cachedMaxY = new int[32];
  public static int[] cachedBounds = new int[32];
  public static final int[][] speedTable = {{0, 0, 0, 0, 0}, {5, 5, 1, 1, -5}, {10, 10, 2, 2, -10}};
  public static int bonus;
  public static int mode;
  public static int hits;
  public static int hitTally;
  public static int kindCountE;
  public static int inputDirection;
  public static int kindCountG;
  public static int kindCountH;
  public static int comboCount;
  public static int deaths;
  public static int powerGauge;
  public static int barCount;
  public static int aggression;
  public static boolean finishedFlag;
  public static int cooldown4;
  public static int animCounterA;
  public static int animCounterB;
  public static int savedX;
  public static int savedY;
  public static int coins;
  public static int combo;
  public static int ammo;
  public static int cooldown;
  public static int gridSize;
  public static boolean eventFlag = false;
  public static int counterH;
  public static int formationIndex;
  public static int chargeLevel;
  public static int counterK;
  public static Actor focusActor;
  public static Actor targetActor;
  public static Actor leaderActor;
  public static Actor bossActor;
  public static Actor heldActor;
  public static Actor hitActor;
  public static Actor lastActor;
  public static Actor nearestActor;
  public static int specialCharge;
  public static Actor spawnedActor;
  public static int commandTarget;
  public static int lives;
  public static boolean debugMode;
  public static int hintCooldown;
  public static int[] workBuffer;
  public static final int[][] stepFrames;
  public static final int[] sideFrames;
  public static final int[] frontFrames;
  public static int counterP;
  public static int counterQ;
  public static int routeCount;
  public static boolean bossActive;
  public static int cooldown3;
  public static int attackTimer;
  public static int attackCount;
  public static int gaugeBlinkTimer;
  public static final int[] dropX;
  public static final int[] slotAnimIds;
  public static boolean pendingJump;
  public static boolean invincible;
  public static int targetBoxWidth;
  public static int gridY;
  public int axisMainIndex;
  public int axisAltIndex;
  public static final int[] directionMasks;
  public static final int[] slotSizes;
  public int counterAA;
  public static final int[][] actionTable;
  public static final int[][] actionTable2;
  public static final int[][] attackTable;
  public static final int[] bodyWidth;
  public static final int[] bodyHeight;
  public static final int[] bodyDepth;
  public static final int[] flashFrames;
  public static final int[] altitude;
  public int counterAB;
  public static int counterAC;
  public static int frameIndex;
  public static final int[][] lookupTable;
  public static final int[][] targetRanges;
  public static final int[][] headFrames;
  public static final int[] soundId;
  public static final int[] palette;
  public static int animTick;
  public static final int[][][] animTable;

  //flags
  public static final int FLAG_NODRAW = 0x00040000;
  /** Chia để resize x/y */
  public static final int ACTOR_FACT = 1;
  public static int shownHealth;
  public static int lifeCount;
  public static int itemCount;
  public static Actor lowerSprite;
  public static Actor cursorActor;
  public static Actor effectActor;
  public static int lastHitId;
  /**
   * Set or read only by Game (no Actor piece has them): the script-start resets, the per-tick
   * shared cooldown, the event id list, the load flag, the hero reset state and the run counters.
   */
  public static int y;
  public static int z;
  public static int sharedCooldown;
  public boolean settled;
  public static int activeCount;
  public static int[] activeIndices;
  public static boolean levelReady;
  public int variant;
  public static int playerState;
  public static int defaultState;
  public static Actor savedCompanion;
  public static int[] initialPose;
  public static int stepCount;
  public Actor childActor;
  public static Actor heldObject;
  public static Actor touchedObject;
  public static Actor carriedObject;
  public static int spawnMode;
  public int altControl;
  public static int hitCount;
  public static int killCount;
  public static int coinCount;
  static {
    int[] powersOfTwo = {2, 4, 8, 16, 32, 64, 128, 256, 512};
    debugMode = false;
    hintCooldown = 0;
    stepFrames = new int[][]{{11, 13, 15}, {11, 13, 17}, {11, 13, 15}, {11, 13, 17}, {11, 13, 15}, {11, 13, 17},
        {11, 13, 15}, {11, 13, 17}};
    sideFrames = new int[]{57, 59, 61, 61};
    frontFrames = new int[]{53, 55, 63, 65};
    counterP = 0;
    counterQ = 0;
    routeCount = 0;
    bossActive = false;
    dropX = new int[]{0, 0, -1, 1};
    slotAnimIds = new int[]{-1, 1, 0, 0};
    pendingJump = false;
    directionMasks = new int[]{1028, 2304, 4112, 8256};
    slotSizes = new int[]{18, 48, 18, 18};
    int[] shuffleOrder = {0, 5, 3, 7, 1, 6, 2, 4};
    actionTable = new int[][]{{21, 0, 2, 4, 1, 1, 16, 1}, {21, 6, 8, 10, 0, 1, 16, 0}, {21, 12, 14, 16, 0, 0, 16, 0},
        {21, 18, 20, 22, 0, 2, 16, 0}, {21, 24, -1, -1, 0, 4, 16, 0}, {21, 18, 20, 22, 0, 3, 16, 0},
        {21, 34, 34, 34, 0, 5, 16, 1}, {22, 14, -1, -1, 0, 4, 16, 0}, {21, 38, 39, -1, 0, 5, 16, 1},
        {21, 40, 41, -1, 0, 5, 16, 1}};
    actionTable2 = new int[][]{{98, 90, 92, 94, 96, 189, 191, 100, 104, 102, 179, 106, 108},
        {118, 110, 112, 114, 116, 193, 195, 120, 124, 122, -1, 126, 128},
        {98, 90, 92, 94, 96, 189, 191, 100, 104, 102, 31, 106, 108},
        {118, 110, 112, 114, 116, 193, 195, 120, 124, 122, 179, 126, 128}};
    attackTable = new int[][]{{0, 1, 1, 1}, {3, 4, 4, 4}, {6, 7, 7, 7}, {9, 10, 10, 10}};
    bodyWidth = new int[]{3, 4, 3, 3};
    bodyHeight = new int[]{1, 1, 1, 1};
    bodyDepth = new int[]{0, 0, 0, 0};
    flashFrames = new int[]{0, 0, 0, 1};
    altitude = new int[]{11, -1, 11, 6};
    lookupTable = new int[][]{{150, 152, 154, 156, 158}, {161, 163, 165, 167, 169}};
    targetRanges = new int[][]{{67, 69, 71, 73, 75}, {77, 79, 81, 83, 85}};
    headFrames = new int[][]{{15}, {17}};
    soundId = new int[]{6, 7};
    palette = new int[]{6, 8};
    animTick = 0;
    animTable = new int[][][]{{{-12800, 12800, 2}, {-20480, -5120, 2}, {-30720, -15360, 2}, {-40960, -2560, 2},
        {-38400, -5120, 2}, {-7680, 2560, 2}, {-48640, 10240, 2}},
        {{-12800, -12800, 2}, {-20480, 5120, 2}, {-30720, 15360, 2}, {-40960, 2560, 2}, {-38400, 5120, 2},
        {-7680, -2560, 2}, {-48640, -10240, 2}},
        {{-17920, -12800, 2}, {-28160, 5120, 2}, {-40960, 15360, 2}, {-7680, 2560, 2}, {-15360, 5120, 2},
        {-51200, -2560, 2}, {-35840, -10240, 2}},
        {{-17920, 12800, 2}, {-28160, -5120, 2}, {-40960, -15360, 2}, {-7680, -2560, 2}, {-15360, -5120, 2},
        {-51200, 2560, 2}, {-35840, 10240, 2}}};
  }

  public Actor() {}

  private Actor(int sprite, int x, int y, int id) {
    // Positions are kept in 8.8 fixed point. Pixel 10 is stored as 2560, and the corner getters
    // shift right by 8 to get pixels back.
    this.posX = x << 8;
    this.posY = y << 8;
    this.spriteIndex = (byte)sprite;
    // A four-entry frame array is always allocated here. Cases 7 and 100–109 replace it with their
    // own array.
    this.animationFrames = new int[4];
    this.objectId = (short)id;
    this.parent = null;
    this.owner = null;
  }

  public final void setMirror(int value) {
    this.delay = (byte)value;
  }

  /**
   * Each kind lays out its own stats slots from data. Kinds other than 1–31 and 100–109 get only
   * the base fields, and several kinds, 1 and 2 among them, leave stats null.
   */
  public Actor(byte kind, int[] data, int sprite, int x, int y, int id) {
    this(sprite, x, y, id);
    this.kind = kind;
    switch(this.kind) {
    case 1:
      this.setAnimation(data[0]);
      return;
    case 2:
      this.flags |= 131072;
      return;
    case 3:
      this.flags |= 131072;
      this.stats = new int[23];
      this.stats[1] = data[0];
      this.setDirection(data[1]);
      this.paletteIndex = (byte)data[3];
      this.dirIndex = (byte)data[4];
      // Game.difficulty picks a row of speedTable and must be 0, 1 or 2. Row 0 adds nothing. At
      // difficulty 2, stats[3] is data[5] + 10 and stats[8] is data[10] − 10.
      this.stats[3] = data[5] + speedTable[Game.difficulty][0];
      this.stats[4] = data[6];
      this.stats[5] = data[7] + speedTable[Game.difficulty][1];
      // stats[22] keeps the raw data[7], before the difficulty adjustment applied to stats[5].
      this.stats[22] = data[7];
      this.stats[6] = data[8] + speedTable[Game.difficulty][2];
      this.stats[7] = data[9] + speedTable[Game.difficulty][3];
      this.stats[8] = data[10] + speedTable[Game.difficulty][4];
      this.stats[9] = data[11] << 8;
      this.stats[10] = data[12] << 8;
      this.stats[11] = data[13];
      this.stats[12] = data[14];
      this.stats[13] = data[15];
      this.stats[19] = 256;
      this.setParam(5);
      // The animation is picked from facing as it stands after setDirection and setParam have run.
      this.setAnimation(this.facing);
      return;
    case 4:
      this.stats = new int[3];
      this.stats[1] = data[0];
      return;
    case 5:
      this.stats = new int[1];
      this.stats[0] = data[1] + Game.levelPar;
      this.setAnimation(data[0]);
      // 1114112 sets flag bits 16 and 20.
      this.flags |= 1114112;
      return;
    case 6:
      // 1179648 sets flag bits 17 and 20.
      this.flags |= 1179648;
      this.stats = new int[27];
      this.stats[1] = data[0];
      this.stats[2] = data[1];
      this.stats[4] = data[3];
      this.stats[5] = data[4];
      this.paletteIndex = (byte)data[3];
      this.dirIndex = (byte)data[4];
      this.stats[6] = data[5] + speedTable[Game.difficulty][0];
      this.stats[7] = data[6];
      this.stats[8] = data[7] + speedTable[Game.difficulty][1];
      this.stats[9] = data[8] + speedTable[Game.difficulty][2];
      this.stats[10] = data[9] + speedTable[Game.difficulty][3];
      this.stats[11] = data[10] + speedTable[Game.difficulty][4];
      this.stats[12] = data[11];
      this.stats[13] = data[12];
      this.stats[14] = data[13];
      this.stats[15] = data[14];
      this.stats[16] = data[15];
      this.stats[17] = data[16];
      this.stats[18] = data[17];
      this.stats[19] = data[18];
      this.stats[20] = data[19];
      this.stats[21] = data[20];
      this.stats[22] = data[21];
      return;
    case 7:
      this.stats = new int[3];
      this.stats[1] = data[0];
      this.stats[2] = data[1];
      // As in the other id-carrying kinds, the stored id is shifted by Game.levelPar.
      this.stats[0] = data[2] + Game.levelPar;
      this.animationFrames = new int[4];
      // The frame array holds a rectangle in 8.8 units: the start corner, then the start plus
      // data[0] and data[1] pixels.
      this.animationFrames[0] = this.posX;
      this.animationFrames[1] = this.posY;
      this.animationFrames[2] = this.posX + (data[0] << 8);
      this.animationFrames[3] = this.posY + (data[1] << 8);
      return;
    case 8:
      this.stats = new int[4];
      this.stats[1] = data[1];
      this.stats[0] = data[2];
      // A stats[0] of -1 leaves the animation unset. The spawn position is still recorded below in
      // 8.8 units.
      if(this.stats[0] != -1) {
        this.setAnimation(this.stats[0]);
      }

      this.stats[2] = this.posX;
      this.stats[3] = this.posY;
      this.flags |= 1048576;
      return;
    case 9:
      this.stats = new int[12];
      this.stats[1] = data[0];
      this.stats[2] = data[1];
      this.facing = data[2];
      this.stats[3] = data[3];
      this.stats[4] = data[4];
      this.stats[5] = data[5];
      this.stats[6] = data[6];
      this.setParam(0);
      // stats[1] must be a row of actionTable (0–9). The animation is that row's entry 1, offset
      // by facing.
      this.setAnimation(actionTable[this.stats[1]][1] + this.facing);
      this.flags |= 131072;
      return;
    case 10:
      this.stats = new int[19];
      this.stats[1] = data[1];
      this.stats[2] = data[2];
      this.stats[5] = data[3];
      this.stats[3] = data[4];
      this.stats[4] = data[5];
      this.stats[11] = data[6] + Game.levelPar;
      this.stats[12] = data[7] + Game.levelPar;
      this.stats[13] = data[8] + Game.levelPar;
      this.stats[14] = data[9] + Game.levelPar;
      this.stats[15] = data[10];
      this.stats[16] = data[11];
      this.stats[17] = 256;
      this.setParam(0);
      this.setAnimation(this.stats[1]);
      this.flags |= 1048576;
      return;
    case 11:
      this.stats = new int[10];
      // The first ten data values are copied as they are, so data must hold at least ten entries.
      System.arraycopy(data, 0, this.stats, 0, 10);
      return;
    case 12:
      this.stats = new int[13];
      this.stats[1] = data[1];
      this.stats[2] = data[2];
      this.stats[3] = data[3] + Game.levelPar;
      this.stats[4] = data[4];
      this.stats[5] = data[5];
      this.stats[6] = data[6];
      this.stats[7] = data[7];
      this.stats[8] = data[8];
      this.stats[9] = data[9];
      this.stats[10] = data[10];
      this.stats[11] = data[11];
      this.setParam(0);
      // The animation must be set before getCornersRaw runs, because the box comes from the
      // current frame.
      this.setAnimation(this.stats[1]);
      int[] corners = this.getCornersRaw();
      // stats[12] is the distance in pixels from the actor's Y to the top edge of its raw box.
      this.stats[12] = (this.posY >> 8) - corners[1];
      this.flags |= 1048576;
      return;
    case 13:
      this.stats = new int[4];
      this.stats[1] = data[0];
      this.stats[2] = data[1];
      this.stats[3] = data[2];
      this.setParam(0);
      this.setAnimation(data[0]);
      this.flags |= 1048576;
      // Building a kind 13 actor whose stats[1] is 0, 11 or 12 also calls Game.setPowerUpType(4).
      if(this.stats[1] == 0 || this.stats[1] == 11 || this.stats[1] == 12) {
        Game.setPowerUpType(4);
      }

      return;
    case 14:
      this.stats = new int[5];
      this.stats[1] = data[0];
      this.stats[2] = data[1];
      this.stats[3] = data[2];
      this.stats[4] = data[3];
      this.setParam(0);
      // stats[1] must be a row of attackTable (0–3).
      this.setAnimation(attackTable[this.stats[1]][0]);
      return;
    case 15:
      this.stats = new int[17];
      this.stats[1] = data[1];
      this.stats[2] = data[2];
      this.stats[3] = data[3];
      this.stats[4] = data[4];
      this.stats[5] = data[5];
      this.stats[6] = data[6];
      this.stats[7] = data[7];
      this.stats[8] = data[8] + Game.levelPar;
      this.stats[9] = data[9] << 8;
      // stats[9] and stats[10] both start at the same 8.8 value taken from data[9].
      this.stats[10] = data[9] << 8;
      this.stats[11] = data[10];
      this.stats[12] = data[11];
      this.stats[13] = data[12];
      this.facing = 1;
      this.setParam(0);
      this.setAnimation(0);
      return;
    case 16:
      this.stats = new int[11];
      this.stats[1] = data[1];
      this.stats[2] = data[2];
      this.stats[3] = data[3];
      this.stats[4] = data[4];
      this.stats[5] = data[5];
      this.stats[6] = data[6];
      this.stats[7] = data[7];
      this.stats[8] = data[8];
      this.stats[9] = data[9];
      this.stats[10] = 0;
      this.flags |= 1048576;
      return;
    case 17:
      this.stats = new int[4];
      this.setAnimation(data[1]);
      this.paletteIndex = (byte)data[3];
      this.dirIndex = (byte)data[4];
      // 65536 sets flag bit 16.
      this.flags |= 65536;
      return;
    case 18:
      this.stats = new int[12];
      this.stats[1] = data[1];
      this.stats[2] = data[2];
      this.stats[3] = data[3];
      this.stats[4] = data[4];
      this.stats[5] = data[5];
      this.stats[6] = data[6];
      this.stats[7] = data[7];
      this.stats[8] = data[8];
      this.stats[9] = data[9];
      this.stats[10] = data[10];
      this.flags |= 1048576;
      return;
    case 19:
      this.stats = new int[4];
      this.stats[1] = data[0];
      this.stats[2] = data[1];
      this.stats[3] = data[2];
      this.setParam(0);
      // stats[1] must be 0 or 1, the rows of headFrames.
      this.setAnimation(headFrames[this.stats[1]][0]);
      return;
    case 20:
      this.stats = new int[2];
      this.stats[1] = data[0];
      this.setParam(0);
      this.setAnimation(this.stats[1]);
      return;
    case 21:
      this.stats = new int[11];
      this.stats[1] = data[0];
      this.stats[10] = data[0];
      this.stats[2] = data[1];
      // The fixed 115 in stats[3] is also the upward lift computeCorners applies to kind 21.
      this.stats[3] = 115;
      this.setParam(0);
      this.setAnimation(7 + this.facing);
      return;
    case 22:
      this.stats = new int[5];
      this.setAnimation(data[1]);
      this.stats[1] = data[2];
      this.stats[2] = data[3];
      // data[4] is scaled by 1000 before it is stored. Kind 28 does the same with data[0].
      this.stats[3] = data[4] * 1000;
      this.stats[4] = data[5];
      return;
    case 23:
      this.flags |= 131072;
      this.stats = new int[6];
      this.stats[1] = data[0];
      this.stats[2] = data[1];
      this.stats[3] = data[2];
      this.stats[4] = data[3];
      this.stats[5] = 0;
      this.flags |= 1048576;
      return;
    case 24:
      this.stats = new int[7];
      this.stats[1] = data[0];
      this.stats[6] = data[0];
      this.stats[2] = data[1];
      this.setParam(0);
      this.setAnimation(0);
      return;
    case 25:
      this.stats = new int[11];
      this.stats[1] = data[0];
      this.stats[2] = data[1];
      // stats[3] and stats[7] both start at data[2] in 8.8, and stats[4] and stats[5] both start
      // at data[3].
      this.stats[3] = data[2] << 8;
      this.stats[7] = data[2] << 8;
      this.stats[4] = data[3];
      this.stats[5] = data[3];
      this.paletteIndex = (byte)data[4];
      this.stats[6] = data[5];
      this.stats[9] = data[6];
      this.stats[10] = data[7];
      this.setParam(0);
      this.setAnimation(this.stats[1]);
      this.flags |= 1048576;
      return;
    case 26:
      this.stats = new int[7];
      this.stats[1] = data[0];
      this.stats[2] = data[1];
      this.stats[3] = data[2];
      this.stats[4] = data[3];
      this.stats[5] = data[4];
      this.paletteIndex = (byte)data[5];
      this.stats[6] = 0;
      this.flags |= 1048576;
      return;
    case 27:
      this.stats = new int[18];
      this.stats[1] = data[0];
      this.stats[17] = data[0];
      this.stats[2] = data[1];
      this.stats[9] = data[2];
      this.stats[10] = data[3];
      this.stats[11] = data[4];
      this.stats[12] = data[5];
      this.stats[13] = data[6];
      this.stats[14] = data[7];
      this.setParam(0);
      this.setAnimation(0);
      return;
    case 28:
      this.stats = new int[2];
      this.stats[1] = data[0] * 1000;
      this.setParam(0);
      this.setAnimation(4);
      return;
    case 29:
      this.stats = new int[4];
      this.stats[1] = data[0];
      this.stats[2] = data[1];
      this.setParam(0);
      this.flags |= 1048576;
      // Building a kind 29 actor sets the global Game.scoreFlashTimer to 30 as a side effect.
      Game.scoreFlashTimer = 30;
      return;
    case 30:
      this.stats = new int[4];
      this.stats[1] = data[1];
      this.stats[2] = data[2];
      this.stats[3] = data[3];
      this.setParam(0);
      this.setAnimation(this.stats[1]);
      return;
    case 31:
      this.stats = new int[14];
      this.stats[1] = data[1];
      this.stats[2] = data[2];
      this.stats[3] = data[3];
      this.stats[4] = data[4];
      this.stats[9] = data[4];
      this.stats[5] = data[5];
      this.stats[6] = data[6];
      this.stats[7] = data[7];
      this.stats[8] = data[8];
      this.stats[11] = this.stats[6];
      this.setParam(0);
      this.setAnimation(this.stats[1]);
      return;
    default:
      int length;
      // kinds 100 to 109 carry a variable-length parameter list after a three-value header
      if(this.kind >= 100 && this.kind <= 109) {
        // data has a three-value header (flag value, width, height) followed by parameters. stats
        // gets the kind in slot 0 and the parameters in slot 1 onward. Kind 100 gets one extra
        // slot, left at 0. For example, seven data values give four parameters in stats[1..4], and
        // stats has length 5, or 6 for kind 100.
        length = data.length - 2;
        if(this.kind == 100) {
          ++length;
        }

        this.stats = new int[length];
        this.stats[0] = this.kind;
        // Here flags is assigned rather than or-ed, so any bits set before this point are replaced
        // by data[0] shifted up 12 bits.
        this.flags = data[0] << 12;
        System.arraycopy(data, 3, this.stats, 1, data.length - 3);
        this.animationFrames = new int[4];
        this.animationFrames[0] = this.posX;
        this.animationFrames[1] = this.posY;
        // Width and height are whole pixels, so they are shifted into 8.8 before being added to
        // the already-shifted position.
        this.animationFrames[2] = this.posX + (data[1] << 8);
        this.animationFrames[3] = this.posY + (data[2] << 8);
        this.active = true;
      }
    }

  }

  public final int[] getCorners() {
    return this.computeCorners(this.posX >> 8, this.posY >> 8, 1);
  }

  /**
   * x and y are whole pixels here, not 8.8 values.
   */
  public final int[] getCornersAt(int x, int y) {
    return this.computeCorners(x, y, 1);
  }

  private int[] getCornersRaw() {
    return this.computeCorners(this.posX >> 8, this.posY >> 8, 0);
  }

  private int[] getCornersRawAt(int x, int y) {
    return this.computeCorners(x, y, 0);
  }

  public final int[] getHitBox() {
    return this.computeCorners(this.posX >> 8, this.posY >> 8, 2);
  }

  public final int[] getCollisionBox() {
    return this.computeCorners(this.posX >> 8, this.posY >> 8, 4);
  }

  // Box of the current frame placed at (x, y), raised by the kind's own height value
  private int[] computeCorners(int x, int y, int mode) {
    // The frame slot is the animation's first slot plus the current frame, so animId and frame
    // must already be valid for this sprite sheet before any box is asked for.
    int frameSlot = Game.sprites[this.spriteIndex].animStarts[this.animId] + this.frame;
    int image = Game.sprites[this.spriteIndex].frameImages[frameSlot] & 255;
    // The image index has ten bits. The low eight come from frameImages and bits 6 and 7 of
    // frameFlags (mask 192) move up to bits 8 and 9. For example, image byte 5 with flag byte 0x40
    // gives 5 | 256 = 261.
    image |= (Game.sprites[this.spriteIndex].frameFlags[frameSlot] & 192) << 2;
    // & binds tighter than ^, so only the frame's low four flag bits toggle the actor's flags, and
    // the actor's higher flag bits pass through unchanged to getBounds.
    int transform = this.flags ^ Game.sprites[this.spriteIndex].frameFlags[frameSlot] & 15;
    int[] box = Game.sprites[this.spriteIndex].getBounds(image, transform, mode);
    int dx = 0;
    int dy = 0;
    // While flag bit 17 (131072) is set, the frame's drawing offset is ignored and the box sits
    // directly at (x, y).
    if((this.flags & 131072) == 0) {
      // Flag bits 0 and 1 negate the frame offset on X and on Y, so a flipped actor gets a
      // mirrored box.
      dx = (this.flags & 1) != 0?-Game.sprites[this.spriteIndex].frameOffsetX[frameSlot]:Game.sprites[this.spriteIndex].frameOffsetX[frameSlot];
      dy = (this.flags & 2) != 0?-Game.sprites[this.spriteIndex].frameOffsetY[frameSlot]:Game.sprites[this.spriteIndex].frameOffsetY[frameSlot];
    }

    box[0] += x + dx;
    box[1] += y + dy;
    box[2] += x + dx;
    box[3] += y + dy;
    // Some kinds lift the box upward by a height held in their own stats slot. The slot differs
    // per kind and must match the constructor's layout below. Kinds not listed here are not
    // lifted.
    if(this.kind == 9) {
      box[1] -= this.stats[3];
      box[3] -= this.stats[3];
    }

    if(this.kind == 10) {
      box[1] -= this.stats[6];
      box[3] -= this.stats[6];
    }

    if(this.kind == 13) {
      box[1] -= this.stats[2];
      box[3] -= this.stats[2];
    }

    // Kind 2 uses the shared static gridSize, so every kind 2 actor is lifted by the same amount.
    if(this.kind == 2) {
      box[1] -= gridSize;
      box[3] -= gridSize;
    }

    // Kind 3 lifts by stats[20]. The constructor never sets that slot, so the lift starts at 0.
    if(this.kind == 3) {
      box[1] -= this.stats[20];
      box[3] -= this.stats[20];
    }

    if(this.kind == 15) {
      box[1] -= this.stats[12];
      box[3] -= this.stats[12];
    }

    if(this.kind == 18) {
      box[1] -= this.stats[3];
      box[3] -= this.stats[3];
    }

    if(this.kind == 21) {
      box[1] -= this.stats[3];
      box[3] -= this.stats[3];
    }

    if(this.kind == 23) {
      box[1] -= this.stats[4];
      box[3] -= this.stats[4];
    }

    if(this.kind == 27) {
      box[1] -= this.stats[7];
      box[3] -= this.stats[7];
    }

    return box;
  }


	/**
	 * Runs only once per actor, because it rewrites object IDs in stats into indexes into
	 * Game.allActors. A second run would treat those indexes as IDs. Call it only after every object
	 * is loaded.
	 */
	public final void postLoad()
	{
		if (attacking)
			return;
		switch (kind)
		{
		// If the linked object is kind 19, this actor hides it, takes its position and picks an
		// animation from the linked object's stats[1].
		case 3:
			owner = findPlatformAt(posX, posY);
			if (owner != null)
				stats[20] = owner.stats[12];
			if (stats[13] != -1)
			{
				stats[13] = Game.findActorById(stats[13]);
				Actor target = Game.allActors[stats[13]];
				if (target.kind == 19)
				{
					target.flags |= FLAG_NODRAW;
					posX = target.posX;
					posY = target.posY;
					setParam(25);
					setAnimation(targetRanges[target.stats[1]][0] + facing);
				}
			}
			break;
		case 4:
			owner = findPlatformAt(posX, posY);
			if (owner != null)
				stats[2] = owner.stats[12];
			break;
		case 5:
			remapAttr(0);
			break;
		case 6:
			remapAttr(22);
			owner = findPlatformAt(posX, posY);
			if (owner != null)
				stats[23] = owner.stats[12];
			break;
		case 10:
			stats[11] = Game.findSpecialById(stats[11]);
			stats[12] = Game.findSpecialById(stats[12]);
			stats[13] = Game.findSpecialById(stats[13]);
			stats[14] = Game.findPickupById(stats[14]);
			break;
		case 12:
			stats[3] = Game.findPickupById(stats[3]);
			break;
		case 15:
			stats[8] = Game.findSpecialById(stats[8]);
			break;
		case 18:
			remapAttr(5);
			break;
		case 19:
			if (stats[3] != -1)
				remapAttr(3);
			break;
		case 21:
			if (stats[2] != -1)
			{
				stats[2] = Game.findActorById(stats[2]);
				Game.allActors[stats[2]].flags |= FLAG_NODRAW;
			}
			break;
		case 22:
			if (stats[4] != -1)
				stats[4] = Game.findActorById(stats[4]);
			break;
		case 100:
			stats[4] = Game.findActorById(stats[2]);
			break;
		// Trigger bounds are fixpoint, but platform rectangles are compared in pixels, so each
		// edge is shifted down by 8 bits.
		case 103:
		case 104:
		case 105:
		{
			// area in pixels instead of fixpoint
			int[] area = getBounds();
			int[] pixelArea = new int[4];
			pixelArea[0] = area[0] >> 8;
			pixelArea[1] = area[1] >> 8;
			pixelArea[2] = area[2] >> 8;
			pixelArea[3] = area[3] >> 8;
			owner = findPlatformOverlapping(pixelArea);
			break;
		}
		default:
			break;
		}
		attacking = true;
	}


	/**
	 * Takes fixpoint x/y and tests them in pixels. Only kind 12 actors with a nonzero stats[4]
	 * count, and the first match in activeActors wins. Returns null if none contains the point.
	 */
	private static Actor findPlatformAt(int x, int y)
	{
		for (int i = 0; i < Game.enemyList.length; i++)
		{
			Actor actor = Game.enemyList[i];
			if (actor != null && actor.kind == 12 && actor.stats[4] != 0)
			{
				int[] rect = actor.getBounds();
				if (hasArea(rect) && containsPoint(x >> 8, y >> 8, rect))
					return actor;
			}
		}
		return null;
	}


	private static Actor findPlatformOverlapping(int[] area)
	{
		for (int i = 0; i < Game.enemyList.length; i++)
		{
			Actor actor = Game.enemyList[i];
			if (actor != null && actor.kind == 12 && actor.stats[4] != 0)
			{
				int[] rect = actor.getBounds();
				if (hasArea(rect) && rectsOverlap(area, rect))
					return actor;
			}
		}
		// The special actor is checked only after no kind 12 platform overlaps, and only if it is
		// kind 24.
		Actor special = Game.exitActor;
		if (special != null && special.kind == 24)
		{
			int[] rect = special.getBounds();
			if (hasArea(rect) && rectsOverlap(area, rect))
				return special;
		}
		return null;
	}


	public final void update()
	{
		// A delayed actor is skipped entirely, including prevX/prevY, until delay counts down to
		// zero.
		if (delay > 0)
		{
			delay--;
			return;
		}
		if ((flags & FLAG_NODRAW) != 0)
			return;
		if ((flags & 0x80000) != 0)
			return;
		// The old position is kept before the kind's update moves the actor, so the movement this
		// tick stays available.
		prevX = posX;
		prevY = posY;
		switch (kind)
		{
		case 1:
			updateAnimation();
			return;
		case 2:
			return;
		case 3:
			updateStates();
			return;
		case 4:
			updateState();
			return;
		case 5:
			updateAnimation();
			return;
		case 6:
			updateMode();
			return;
		case 8:
			return;
		case 9:
			updateKind9();
			return;
		case 10:
			updateCrate();
			return;
		case 12:
			updateByState();
			return;
		case 13:
			attack();
			return;
		case 14:
			updateKind14();
			return;
		case 15:
			updateKind15();
			return;
		case 16:
			updateBehavior();
			return;
		case 17:
			updateAnimation();
			// Kind 17 counts stats[3] down only while it is positive.
			if (stats[3] > 0)
			{
				stats[3]--;
				return;
			}
			break;
		case 18:
			updateTracking();
			return;
		case 19:
			updateFrame();
			return;
		case 20:
			checkPlayerHit();
			return;
		case 21:
			updateStateMachine();
			return;
		case 22:
			release();
			return;
		case 23:
			updatePopupTarget();
			return;
		case 24:
			updateBehavior2();
			return;
		case 25:
			updateChase();
			return;
		case 26:
			updateFalling();
			return;
		case 27:
			updateAttackState();
			return;
		case 28:
			updateBomb();
			return;
		case 29:
			updateWaiting();
			return;
		case 30:
			updateStunned();
			return;
		case 31:
			updateAnimState();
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
			checkTriggerBounds();
			return;
		default:
			break;
		}
	}


	public final void draw(Graphics g)
	{
		if (delay > 0)
			return;
		if ((flags & FLAG_NODRAW) != 0)
			return;
		// Sprite sheets are static and shared, so each actor sets its mode and option again before
		// it draws.
		if (spriteIndex != -1)
		{
			sprites[spriteIndex].setPalette(paletteIndex);
			sprites[spriteIndex].option = dirIndex;
		}
		// Kinds that break here use the plain sprite draw. Unknown kinds draw nothing.
		switch (kind)
		{
		case 1:
			break;
		case 2:
			paintStatus(g);
			return;
		case 3:
			drawUnit(g);
			return;
		case 4:
			drawSpriteRaw(g);
			return;
		case 5:
			drawIfVisible(g);
			return;
		case 6:
			drawKind6(g);
			return;
		case 7:
			drawKind7(g);
			return;
		case 8:
			applyMovement(g);
			return;
		case 9:
			drawAtOffset(g);
			return;
		case 10:
			drawState(g);
			return;
		case 12:
			break;
		case 13:
			drawFrame(g);
			return;
		case 14:
			break;
		case 15:
			drawKind15(g);
			return;
		case 16:
			drawSpecial(g);
			return;
		case 17:
			drawKind17(g);
			return;
		case 18:
			drawEffects(g);
			return;
		case 19:
			break;
		case 20:
			break;
		case 21:
			drawAnimated(g);
			return;
		case 22:
			break;
		case 23:
			drawOffset(g);
			return;
		case 24:
			drawWithLabel(g);
			return;
		case 25:
			drawWarning(g);
			return;
		case 26:
			drawKind26(g);
			return;
		case 27:
			drawOutlined(g);
			return;
		case 28:
			break;
		case 29:
			drawDamageNumber();
			return;
		case 30:
			drawBase(g);
			return;
		case 31:
			break;
		default:
			return;
		}
		drawSelf(g);
	}


	/** Ghi trạng thái actor vào buffer, trả về số byte đã ghi */
	public final int writeState(byte[] buf, int offset)
	{
		// The record is a 2-byte objectId and a 1-byte kind, then a payload per kind. readState
		// starts after that header and must read the payload fields in this exact order and width.
		// Returns 0 bytes for unsaved or removed actors.
		if (this.objectId == -1)
			return 0;
		if (kind == 0)
			return 0;
		int start = offset;
		int pos = Game.writeShort(buf, offset, this.objectId);
		buf[pos++] = kind;
		switch (kind)
		{
		case 2:
			// Positions are saved as whole pixels in a short, so the 8 fractional bits are
			// dropped. For example, posX 0x1280 is saved as 0x12.
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			pos = Game.writeShort(buf, pos, (short) deaths);
			// Level time is saved as whole seconds in one byte, so only 0 to 255 seconds come back
			// unchanged.
			buf[pos++] = (byte) (Game.rankTarget / 1000);
			buf[pos++] = (byte) itemCount;
			buf[pos++] = (byte) lifeCount;
			buf[pos++] = (byte) powerGauge;
			pos = Game.writeShort(buf, pos, owner != null ? owner.objectId : (short) -1);
			pos = Game.writeShort(buf, pos, leaderActor != null ? leaderActor.objectId : (short) -1);
			pos = Game.writeShort(buf, pos, targetActor != null ? targetActor.objectId : (short) -1);
			pos = Game.writeShort(buf, pos, Game.activeEntity != null ? Game.activeEntity.objectId : (short) -1);
			break;
		case 3:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			pos = Game.writeInt(buf, pos, flags);
			buf[pos++] = (byte) stats[0];
			buf[pos++] = (byte) animId;
			break;
		case 4:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			pos = Game.writeInt(buf, pos, flags);
			buf[pos++] = (byte) stats[0];
			buf[pos++] = (byte) animId;
			break;
		case 5:
			if ((flags & FLAG_NODRAW) == 0)
			{
				buf[pos++] = 0;
				break;
			}
			buf[pos++] = 1;
			break;
		case 6:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			break;
		case 10:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			buf[pos++] = (byte) stats[0];
			buf[pos++] = (byte) stats[4];
			pos = Game.writeShort(buf, pos, (short) stats[6]);
			pos = Game.writeShort(buf, pos, (short) stats[7]);
			pos = Game.writeShort(buf, pos, (short) stats[8]);
			pos = Game.writeShort(buf, pos, (short) stats[9]);
			pos = Game.writeShort(buf, pos, (short) stats[10]);
			pos = Game.writeShort(buf, pos, (short) stats[17]);
			buf[pos++] = (byte) stats[18];
			break;
		case 12:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			buf[pos++] = (byte) stats[0];
			break;
		case 15:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			buf[pos++] = (byte) stats[0];
			buf[pos++] = (byte) animId;
			buf[pos++] = (byte) stats[12];
			buf[pos++] = (byte) stats[14];
			buf[pos++] = (byte) (stats[9] >> 8);
			buf[pos++] = (byte) (stats[10] >> 8);
			pos = Game.writeShort(buf, pos, (short) stats[15]);
			pos = Game.writeShort(buf, pos, owner != null ? owner.objectId : (short) -1);
			break;
		case 17:
			pos = Game.writeInt(buf, pos, flags);
			break;
		case 24:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			pos = Game.writeInt(buf, pos, flags);
			break;
		case 25:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			buf[pos++] = (byte) stats[0];
			buf[pos++] = (byte) (stats[3] >> 8);
			buf[pos++] = (byte) (stats[7] >> 8);
			break;
		case 103:
		case 104:
		case 105:
			pos = Game.writeShort(buf, pos, (short) (posX >> 8));
			pos = Game.writeShort(buf, pos, (short) (posY >> 8));
			// fall through: flags are written too
		case 100:
		case 101:
		case 102:
		case 106:
		case 107:
		case 108:
		case 109:
			pos = Game.writeInt(buf, pos, flags);
			break;
		default:
			break;
		}
		return pos - start;
	}


	/** Đọc trạng thái actor từ buffer, trả về số byte đã đọc */
	public final int readState(byte[] buf, int offset)
	{
		// The caller has already consumed the objectId and kind. The return value is the payload
		// size, which must match writeState for the same kind.
		int start = offset;
		int pos = offset;
		switch (kind)
		{
		case 2:
		{
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			deaths = Game.readShort(buf, pos);
			pos += 2;
			shownHealth = deaths;
			// With a limit of 120 s, any restored time is capped at 90000 ms.
			Game.rankTarget = (buf[pos++] & 0xff) * 1000;
			// keep at least 30 seconds left in the level
			if (Game.rankTarget > Game.levelTimeLimits[Game.currentLevel] * 1000 - 30000)
				Game.rankTarget = Game.levelTimeLimits[Game.currentLevel] * 1000 - 30000;
			itemCount = buf[pos++] & 0xff;
			lifeCount = buf[pos++] & 0xff;
			powerGauge = buf[pos++] & 0xff;
			// IDs are looked up among linkableActors. If none matches, owner keeps its previous
			// value.
			short ownerId = Game.readShort(buf, pos);
			pos += 2;
			if (ownerId != -1)
			{
				for (int i = 0; i < Game.objectsInUse; i++)
				{
					if (Game.objects[i].objectId == ownerId)
					{
						owner = Game.objects[i];
						break;
					}
				}
			}
			short carriedId = Game.readShort(buf, pos);
			pos += 2;
			if (carriedId != -1)
			{
				for (int i = 0; i < Game.objectsInUse; i++)
				{
					if (Game.objects[i].objectId == carriedId)
					{
						leaderActor = Game.objects[i];
						break;
					}
				}
			}
			short targetId = Game.readShort(buf, pos);
			pos += 2;
			if (targetId != -1)
			{
				for (int i = 0; i < Game.objectsInUse; i++)
				{
					if (Game.objects[i].objectId == targetId)
					{
						targetActor = Game.objects[i];
						break;
					}
				}
			}
			short checkpointId = Game.readShort(buf, pos);
			pos += 2;
			if (checkpointId != -1)
			{
				for (int i = 0; i < Game.effectCount; i++)
				{
					if (Game.effects[i].objectId == checkpointId)
					{
						Game.activeEntity = Game.effects[i];
						// Restoring a checkpoint restarts its timer and step.
						Game.bonusTimerMs = 0L;
						Game.cameraX = 0;
						break;
					}
				}
			}
			// Applied after powerGauge is read, so it sees the restored value.
			applyPowerLevel(powerGauge);
			break;
		}
		case 3:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			flags = Game.readInt(buf, pos);
			pos += 4;
			setParam(buf[pos++] & 0xff);
			setAnimation(buf[pos++] & 0xff);
			break;
		case 4:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			flags = Game.readInt(buf, pos);
			pos += 4;
			setParam(buf[pos++] & 0xff);
			setAnimation(buf[pos++] & 0xff);
			break;
		case 5:
			if (buf[pos++] == 0)
			{
				flags &= ~FLAG_NODRAW;
				break;
			}
			flags |= FLAG_NODRAW;
			break;
		case 6:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			break;
		case 10:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			stats[0] = buf[pos++] & 0xff;
			stats[4] = buf[pos++] & 0xff;
			stats[6] = Game.readShort(buf, pos);
			pos += 2;
			stats[7] = Game.readShort(buf, pos);
			pos += 2;
			stats[8] = Game.readShort(buf, pos);
			pos += 2;
			stats[9] = Game.readShort(buf, pos);
			pos += 2;
			stats[10] = Game.readShort(buf, pos);
			pos += 2;
			stats[17] = Game.readShort(buf, pos);
			pos += 2;
			stats[18] = buf[pos++] & 0xff;
			break;
		case 12:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			setParam(buf[pos++] & 0xff);
			break;
		case 15:
		{
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			setParam(buf[pos++] & 0xff);
			setAnimation(buf[pos++] & 0xff);
			stats[12] = buf[pos++] & 0xff;
			// Read signed, so the range is -128 to 127, while the other bytes here are 0 to 255.
			stats[14] = buf[pos++];
			// Only the high byte was saved. For example, 0x1234 comes back as 0x1200.
			stats[9] = (buf[pos++] & 0xff) << 8;
			stats[10] = (buf[pos++] & 0xff) << 8;
			stats[15] = Game.readShort(buf, pos);
			pos += 2;
			short ownerId = Game.readShort(buf, pos);
			pos += 2;
			if (ownerId != -1)
			{
				for (int i = 0; i < Game.objectsInUse; i++)
				{
					if (Game.objects[i].objectId == ownerId)
					{
						owner = Game.objects[i];
						break;
					}
				}
			}
			break;
		}
		case 17:
			flags = Game.readInt(buf, pos);
			pos += 4;
			break;
		case 24:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			flags = Game.readInt(buf, pos);
			pos += 4;
			break;
		case 25:
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			setParam(buf[pos++] & 0xff);
			stats[3] = (buf[pos++] & 0xff) << 8;
			stats[7] = (buf[pos++] & 0xff) << 8;
			break;
		case 103:
		case 104:
		case 105:
			// The area keeps its size and moves with the position. For example, bounds
			// {100,50,300,150} with a new posX of 200 gives a left edge of 200 and a right edge of
			// 400.
			posX = Game.readShort(buf, pos) << 8;
			pos += 2;
			posY = Game.readShort(buf, pos) << 8;
			pos += 2;
			// move the area along with the new position
			animationFrames[2] = animationFrames[2] - animationFrames[0] + posX;
			animationFrames[0] = posX;
			animationFrames[3] = animationFrames[3] - animationFrames[1] + posY;
			animationFrames[1] = posY;
			// fall through: flags are read too
		case 100:
		case 101:
		case 102:
		case 106:
		case 107:
		case 108:
		case 109:
			flags = Game.readInt(buf, pos);
			pos += 4;
			break;
		default:
			break;
		}
		return pos - start;
	}

	// The restored gauge stays within the bars the hero has, as every gain of powerGauge does.
	private static void applyPowerLevel(int level)
	{
		powerGauge = level;
		if (powerGauge >= 33 * barCount)
			powerGauge = 33 * barCount;
	}


	public final void setParam(int subtype)
	{
		stats[0] = subtype;
	}


	private void drawKind17(Graphics g)
	{
		drawSelf(g);
	}


	/** Chạy animation, xóa actor khi chạy xong (trừ khi có cờ lặp 0x10000) */
	private void updateAnimation()
	{
		// Setting kind to 0 removes the actor; writeState then skips it.
		if (isLastFrame() && (flags & 0x10000) == 0)
		{
			kind = 0;
			return;
		}
		nextFrame();
	}


	public final void drawSelf(Graphics g)
	{
		drawAtPosition(g);
	}


	public final void setAnimation(int anim)
	{
		// Setting the current animation again does nothing, so calling this every tick does not
		// restart it.
		if (anim != animId)
		{
			animId = (short) anim;
			prevFrame = -1;
			frame = 0;
			attackCooldown = 0;
			// The offsets are zeroed without being subtracted, so the previous frame's offset
			// stays in posX/posY.
			offsetX = 0;
			offsetY = 0;
			active = false;
			if ((flags & 0x20000) != 0)
				applyFrameOffset();
		}
	}


	/** Cộng offset của frame hiện tại vào vị trí actor */
	private void applyFrameOffset()
	{
		// Undoes the previous frame's offset before adding the new one, so within one cycle the
		// position is always base plus current offset. For example, an offset of 3 px becomes 768,
		// or -768 when mirrored.
		posX -= offsetX;
		posY -= offsetY;
		int index = sprites[spriteIndex].animStarts[animId] + frame;
		offsetX = (sprites[spriteIndex].frameOffsetX[index] << 8) * ACTOR_FACT / ACTOR_FACT;
		if ((flags & 1) != 0)
			offsetX = -offsetX;
		offsetY = (sprites[spriteIndex].frameOffsetY[index] << 8) * ACTOR_FACT / ACTOR_FACT;
		if ((flags & 2) != 0)
			offsetY = -offsetY;
		posX += offsetX;
		posY += offsetY;
	}


	/**
	 * True only on the last tick of the last frame. For example, with 4 frames and a last duration
	 * of 5, that is frame 3 with attackCooldown 4.
	 */
	public final boolean isLastFrame()
	{
		if (frame != sprites[spriteIndex].getFrameCount(animId) - 1)
			return false;
		int duration = sprites[spriteIndex].getFrameDuration(animId, frame);
		if (attackCooldown == duration - 1)
			return true;
		return false;
	}


	/** Frame đầu (0 hoặc 1) chỉ kéo dài một tick */
	private boolean hasSingleTickStartFrame()
	{
		if (frame > 1)
			return false;
		if (sprites[spriteIndex].getFrameDuration(animId, frame) == 1)
			return true;
		return false;
	}


	/**
	 * The loop flag 0x10000 is masked off because it is an actor flag, not a drawing flag. A
	 * negative attackCooldown draws the whole animation, or a raw frame if animId is also negative.
	 */
	public final void drawAt(Graphics g, int x, int y)
	{
		if (attackCooldown >= 0)
		{
			sprites[spriteIndex].drawAnimFrame(g, animId, frame, x, y, flags & ~0x10000);
			return;
		}
		if (animId >= 0)
		{
			sprites[spriteIndex].drawAnim(g, animId, x, y, flags & ~0x10000);
			return;
		}
		if (frame >= 0)
			sprites[spriteIndex].drawFrame(g, frame, x, y, flags & ~0x10000);
	}


	private void drawAtPosition(Graphics g)
	{
		if (spriteIndex == -1)
			return;
		// The shift applies to the whole sum. For example, posX 2560, camera -512 and offset 256
		// give 1792, which is 7 px, plus viewOffsetX.
		drawAt(g, (posX + player.posX - offsetX >> 8) + Game.clipLeft, (posY + player.posY - offsetY >> 8) + Game.boxTop);
	}


	public final void nextFrame()
	{
		if (spriteIndex == -1)
			return;
		// A negative attackCooldown stops animation. A duration of 0 holds the frame forever.
		if (attackCooldown < 0)
			return;
		int duration = sprites[spriteIndex].getFrameDuration(animId, frame);
		if (duration == 0)
			return;
		// kind 3 animates at a third of the speed
		if (kind != 3 || Game.animTick % 3 == 0)
			attackCooldown++;
		// After an advance, prevFrame differs from frame, so callers can detect a new frame. On
		// other ticks the two are equal.
		prevFrame = frame;
		// The frame advances once attackCooldown reaches the duration. With duration 3, that happens on
		// the third tick.
		if (duration > attackCooldown)
			return;
		attackCooldown = 0;
		frame++;
		active = false;
		if (frame >= sprites[spriteIndex].getFrameCount(animId))
		{
			// Zeroing the offsets at the wrap keeps the last frame's offset in the position. A
			// looping animation with 0x20000 therefore moves the actor by that amount each cycle.
			frame = 0;
			offsetX = 0;
			offsetY = 0;
		}
		if ((flags & 0x20000) != 0)
			applyFrameOffset();
	}


    /**
     * Clears pending input and attack state, then puts the actor back on its mount if commandTarget
     * names a kind-15 actor.
     */
    public final void reset() {

        Actor.kindCountH = -1;
        Actor.kindCountG = -1;
        Actor.hits = -1;

        // One mask clears bits 0x1, 0x40000 and 0x80000.
        this.flags &= ~0xc0001;

        Actor.hitTally = -1;
        Actor.lastHitId = -1;

        Game.keysLocked = false;
        Game.cursorX = 0;
        Game.cursorY = 0;

        Actor.attackTimer = 0;

        // Get back on the mount this actor is linked to
        if (Actor.commandTarget != -1) {

            // commandTarget must resolve to a valid index in allActors.
            int index = Game.findActorById(Actor.commandTarget);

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
     * Acts on hero and the shared deaths counter, not on an instance. Ignored in modes 2 and
     * 57, and for damage of zero or less.
     */
    private static void takeDamage(int damage) {

        if (Actor.mode == 57) {

            return;
        }

        if (Actor.mode != 2) {

            if (damage > 0) {

                boolean hit = false;

                // When hero has no collision area, only damage equal to defaultDamage gets
                // through.
                if (!Actor.hasArea(Actor.hero.getCornersRaw())) {

                    if (damage != Actor.defaultDamage) {

                        return;
                    }

                } else {

                    hit = true;
                }

                // Reduces to hit && damage != defaultDamage. Only ordinary hits that overlap
                // hero are dropped in modes 20 and 30.
                if ((hit || damage == Actor.defaultDamage) && damage != Actor.defaultDamage) {

                    if ((Actor.mode == 20) || (Actor.mode == 30)) {

                        return;
                    }
                }

                if ((Actor.focusActor != null) &&
                    ((Actor.focusActor.stats[0] == 13) ||
                     (Actor.focusActor.stats[0] == 16) ||
                     (Actor.focusActor.stats[0] == 17))) {

                        Actor.focusActor.setParam(5);
                        Actor.focusActor.setAnimation(0 + Actor.focusActor.facing);

                }


                Game.dirtyFlags |= 0x20;

                Game.playSound(2);

                // While busy, hits of 100 or less still set the dirty flag, play the sound and
                // animate, but leave deaths unchanged.
                if (Actor.eventFlag && (damage <= 100)) {

                    damage = 0;
                }


                Actor.deaths -= damage;
                Actor.companion.setAnimation(3);

                // deaths is held at 0 before hero is sent to action 2.
                if (Actor.deaths <= 0) {

                    Actor.deaths = 0;

                    if ((Actor.mode == 13) || (Actor.mode == 14) || (Actor.mode == 18) ||
                        (Actor.mode == 19) || (Actor.mode == 17) ||
                        ((Actor.mode == 15) && ((Actor.targetActor.stats[0] != 3) &&
                                                (Actor.targetActor.stats[0] != 6)))) {

                        Actor.targetActor.setParam(5);
                    }


                    // In mode 21 leaderActor must be non-null here; only mode 28 checks for null.
                    if ((Actor.mode == 22) || (Actor.mode == 23) ||
                        (Actor.mode == 24) || (Actor.mode == 25) ||
                        (Actor.mode == 26) || ((Actor.mode == 21) && (((Actor.leaderActor.flags & 0x40000) != 0))) ||
                        (Actor.mode == 27) || ((Actor.mode == 28) && ((Actor.leaderActor != null) &&
                                                                      ((Actor.leaderActor.flags & 0x40000) != 0)))) {

                        // -262145 is ~0x40000, so this clears only that bit, which makes the unit
                        // selectable again in updateAi.
                        Actor.leaderActor.flags &= -262145;

                        Actor.leaderActor.setParam(1);
                        Actor.leaderActor.facing = Actor.hero.facing;
                        Actor.leaderActor.setAnimation(Actor.attackTable[Actor.leaderActor.stats[1]][1] + Actor.leaderActor.facing);
                        Actor.leaderActor.posX = Actor.hero.posX;
                        Actor.leaderActor.posY = Actor.hero.posY;
                    }


                    Actor.hero.setAction(2);

                    Game.playSound(0);

                } else {

                    int anim = 17;

                    // Modes 14, 17, 18 and 19, and mode 15 with a helper type other than 3 or 6,
                    // keep anim 17. Mode 13 is not in this list, so it reaches the last branch
                    // below and releases the helper.
                    if (!((Actor.mode == 14) || (Actor.mode == 18) || (Actor.mode == 19) ||
                          (Actor.mode == 17) || ((Actor.mode == 15) &&
                                                 ((Actor.targetActor.stats[0] != 3) &&
                                                  (Actor.targetActor.stats[0] != 6))))) {

                        if ((Actor.mode == 22) || (Actor.mode == 23) || (Actor.mode == 24) ||
                            (Actor.mode == 25) || (Actor.mode == 26) ||
                            ((Actor.mode == 21) && (((Actor.leaderActor.flags & 0x40000) != 0))) ||
                            (Actor.mode == 27) || ((Actor.mode == 28) && ((Actor.leaderActor != null) &&
                                                                          ((Actor.leaderActor.flags & 0x40000) != 0)))) {

                            // In modes 21 and 28, a unit whose stats[3] is 0 is dropped at
                            // hero's position instead of playing a hurt animation. The early
                            // return skips the setAction below.
                            if (((Actor.mode == 21) || (Actor.mode == 28)) && (Actor.leaderActor.stats[3] == 0)) {

                                Actor.hero.setAction(4);
                                Actor.leaderActor.flags &= -262145;

                                Actor.leaderActor.setParam(1);
                                Actor.leaderActor.facing = Actor.hero.facing;
                                Actor.leaderActor.setAnimation(Actor.attackTable[Actor.leaderActor.stats[1]][1] + Actor.leaderActor.facing);
                                Actor.leaderActor.posX = Actor.hero.posX;
                                Actor.leaderActor.posY = Actor.hero.posY;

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

                                               Actor.targetActor.setParam(5);
                                            }

                                            anim = 4;
                                        }
                                    }
                                }
                            }
                        }
                    }


                    Actor.hero.setAction(anim);
                }
            }
        }
    }


    public final void setAction(int action) {

        // Idle while a unit is active becomes action 22, so callers can always pass 0.
        if ((Actor.leaderActor != null) && (action == 0)) {

            action = 22;
        }

        // Saved before the overwrite so hitTally holds the mode being left.
        Actor.hitTally = Actor.mode;
        Actor.mode = action;

        // Animations that come as a left/right pair add the facing to the base id
        int baseAnim = -1;

        // Cases 21 to 28 and 58 need leaderActor, case 31 needs owner, and cases 42 and 43 need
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

                baseAnim = Actor.stepFrames[Actor.formationIndex][Actor.chargeLevel] + this.facing;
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

                // Needs powerGauge of at least 33, or the index is -1. Each 33 ticks steps one
                // entry, e.g. 70 gives 70 / 33 - 1 = 1.
                baseAnim = Actor.sideFrames[Actor.powerGauge / 33 - 1] + this.facing;
                break;
            }
            case 21: {

                baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][1] + this.facing;
                break;
            }
            case 22: {

                baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][0] + this.facing;
                break;
            }
            case 23: {

                if (Actor.inputDirection == 0) {

                    if (Actor.kindCountH != -1) {

                        baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][5];

                    } else {

                        baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][2];
                    }

                } else if (Actor.inputDirection == 1) {

                    if (Actor.kindCountH != -1) {

                        baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][6];

                    } else {

                        baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][3];
                    }

                } else {

                    if (Actor.kindCountH == 0) {

                        baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][5];

                    } else {

                        if (Actor.kindCountH == 1) {

                            baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][6];

                        } else {

                            baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][4];
                        }
                    }
                }

                baseAnim += this.facing;
                break;
            }
            case 24: {

                baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][7] + this.facing;
                break;
            }
            case 25: {

                baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][8] + this.facing;
                break;
            }
            case 26: {

                baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][9] + this.facing;
                break;
            }
            case 27: {

                baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][11] + this.facing;
                break;
            }
            case 28: {

                baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][12] + this.facing;
                break;
            }
            case 29: {

                baseAnim = Actor.frontFrames[Actor.routeCount] + this.facing;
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

                baseAnim = Actor.actionTable2[Actor.leaderActor.stats[1]][10] + this.facing;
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

        int queuedAction;

        if ((Actor.mode == 0) || (Actor.mode == 22)) {

            this.setAction(action);

            queuedAction = -1;

        } else {

            queuedAction = action;
        }


        Actor.hits = queuedAction;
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
                if ((Game.activeEntity != null) && (Game.activeEntity.stats[2] == 9)) {

                    // Fills one step per paint, so the fill speed follows the paint rate; capped
                    // at 100.
                    if (Actor.specialCharge < 100) {

                        ++Actor.specialCharge;
                    }

                    // The gauge sits 90 pixels above and 10 pixels left of the summed player and
                    // actor position, converted to pixels.
                    int y = ((Actor.player.posY + this.posY) >> 8) - 90;
                    int sx = ((Actor.player.posX + this.posX) >> 8) - 10;

                    sx += Game.clipLeft;
                    y += Game.boxTop;

                    Actor.sprites[8].drawFrame(g, 7, sx, y, 0);

                    g.setColor(16753152);

                    // Fill width is 20 * specialCharge / 100 pixels, e.g. 10 at 50 and 20 when
                    // full. The thin rows above and below are 2 shorter, so at 0 their width is -2
                    // and fillRect draws nothing.
                    g.fillRect(sx + 1 + 2, y + 1 + 1, (20 * Actor.specialCharge) / 100 - 2, 1);

                    g.setColor(16711680);

                    g.fillRect(sx + 1 + 1, y + 1 + 2, (20 * Actor.specialCharge) / 100, 8);

                    g.setColor(11932160);

                    g.fillRect(sx + 1 + 2, y + 1 + 10, (20 * Actor.specialCharge) / 100 - 2, 1);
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
        Actor.computeInputVelocity();
    }


    private void updateAi() {

        Actor a = null;
        Actor candidate;
        int overlaps;
        int bestDist = 0;
        int i;

        if (((Game.activeEntity == null) || (Game.activeEntity.stats[2] != 9)) && ((Game.bossActor == null) || (Game.bossActor.kind != 0))) {

            for (i = 0; i < Game.doorActors.length; ++i) {

                candidate = Game.doorActors[i];

                if ((candidate != null) && (candidate.kind == 10) && ((candidate.flags & 0x40000) == 0)) {

                    overlaps = 0;

                    // Only candidates on the side the actor faces count. Facing 1 needs the
                    // candidate at larger x; facing 0 needs equal or smaller x.
                    if ((candidate.stats[0] == 0) && (((this.posX < candidate.posX) && (this.facing == 1)) || ((this.posX >= candidate.posX) && (this.facing == 0))) && rectsOverlap(this.getCorners(), candidate.getCornersRaw())) {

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

            for (i = 0; i < Game.boxActors.length; ++i) {

                candidate = Game.boxActors[i];

                if ((candidate != null) && (candidate.kind == 15) && ((candidate.flags & 0x40000) == 0)) {

                    overlaps = 0;

                    if ((candidate.stats[0] == 0) && (((this.posX < candidate.posX) && (this.facing == 1)) || ((this.posX >= candidate.posX) && (this.facing == 0)))) {

                        if (rectsOverlap(this.getCorners(), candidate.getCornersRaw())) {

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

            for (i = 0; i < Game.itemsDebug.length; ++i) {

                candidate = Game.itemsDebug[i];

                if ((candidate != null) && (candidate.kind == 22) && ((candidate.flags & 0x40000) == 0)) {

                    overlaps = 0;

                    // Captives are taken from either side; there is no facing test.
                    if ((candidate.stats[0] == 0) && rectsOverlap(this.getCorners(), candidate.getCorners())) {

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

                    Actor.spawnedActor = a;

                    Actor.spawnedActor.setParam(1);

                    ++Game.captivesFreed;

                    // Spawns at hero's pixel position; bestDistance is bumped before use.
                    Actor actor = new Actor((byte) 29, new int[]{200, 388}, -1, Actor.hero.posX >> 8, Actor.hero.posY >> 8, ++Actor.bestDistance);

                    Game.addActorOnLayer(actor, (byte) 7);

                    Game.totalScore += 5;
                    Game.playSound(17);

                    return;
                }

                if (aiType == 14) {

                    Actor.leaderActor = a;

                    this.setAction(21);

                    return;
                }

                if (aiType == 15) {

                    Actor.targetActor = a;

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
                    // later passes stats[15] to takeContactDamage for a mount.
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

                    Actor.heldActor.flags &= -262145;

                    // 30720 and 40960 are 120 and 160 pixels in 8-bit fixed point, offset from the
                    // negated player position.
                    Actor.heldActor.posX = -Actor.player.posX + 30720;
                    Actor.heldActor.posY = -Actor.player.posY + 40960;

                    if (Actor.bossActor.stats[3] != -1) {

                        Game.cameraTarget = Actor.heldActor;
                    }

                    return;
                }

                if (aiType == 10) {

                    Actor.targetActor = a;

                    this.setAction(13);

                    Actor.targetActor.setParam(1);

                    return;
                }
            }

            // Skipped while a charge is under way.
            if ((Actor.chargeLevel == 0) && (Game.randomInt(100) < Actor.aggression)) {

                Actor.hitActor = this.findNearestEnemy();

                if (Actor.hitActor != null) {

                    this.setAction(52);

                    Actor actor = new Actor((byte) 13, new int[]{0, Actor.hitActor.stats[20], 100}, 22, Actor.hitActor.posX >> 8, 1 + (Actor.hitActor.posY >> 8), ++Actor.bestDistance);

                    Game.addActor(actor);
                    Actor.setCurrentItem(312, 30);

                    return;
                }
            }


            if (Actor.leaderActor == null) {

                // A new formation row is picked only when chargeLevel is 0, so chargeLevel keeps
                // indexing the row that setAction case 3 reads.
                if (Actor.chargeLevel == 0) {

                    Actor.formationIndex = Game.randomInt(Actor.stepFrames.length);
                }


                if (this.hasNearbyUnit() && (Game.counters[9] > 1)) {

                    this.setAction(12);

                } else {

                    this.setAction(3);
                }

            } else {

                if (this.hasNearbyUnit() && (Game.counters[3] > 1)) {

                    this.setAction(58);

                } else {

                    if (Actor.leaderActor.stats[3] == 0) {

                        this.setAction(28);

                    } else {

                        if ((Actor.actionTable2[Actor.leaderActor.stats[1]][9] != -1) && this.hasNearbyEnemy()) {

                            this.setAction(26);

                        } else {

                            if ((Actor.actionTable2[Actor.leaderActor.stats[1]][7] != -1) && (Actor.mode != 24)) {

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

            // specialCharge is raised only in paintStatus and capped at 100, so action 54 fires
            // only on a full gauge.
            if (Actor.specialCharge == 100) {

                this.setAction(54);
            }

            return;
        }
    }


    private boolean hasNearbyUnit() {

        int hasDifferentTeam = 0;
        int hasSameTeam = 0;

        for (int i = 0; i < Game.activeObjects.length; i++) {

            Actor a;

            // 0x1400 is 20 pixels and 0x3c00 is 60 pixels in 8-bit fixed point.
            if (((a = Game.activeObjects[i]) != null) && (a.kind == 3) &&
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

        for (int i2 = 0; i2 < Game.objects.length; i2++) {

            Actor shooterActor;

            // 0x6400 is 100 pixels, so shooters are counted from farther away than enemies.
            if (((shooterActor = Game.objects[i2]) != null) && (shooterActor.kind == 9) &&
                (Actor.actionTable[shooterActor.stats[1]][4] != 0) &&
                (java.lang.Math.abs(this.posY - shooterActor.posY) <= 0x1400) && (java.lang.Math.abs(this.posX - shooterActor.posX) <= 0x6400)) {

                // A shooter facing another way, or standing ahead, also ends the search with
                // false.
                if ((this.facing != shooterActor.facing) || ((this.facing == 1) && (this.posX < shooterActor.posX)) || ((this.facing == 0) && (this.posX > shooterActor.posX))) {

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

        for (int i = 0; i < Game.effectCount; i++) {

            if (((a = Game.effects[i]) != null) && (a.kind == 103) && ((a.flags & 0x1000) != 0) && containsPoint(x, y, a.getBounds())) {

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

                            this.takeContactDamage(this.stats[15]);

                        } else {

                            Actor.takeDamage(Actor.defaultDamage);
                        }
                    }
                }
            }
        }

        // For kind 2, x measured from the scroll position must stay within 30 to 210 pixels (7680
        // and 53760 in fixed point).
        if ((this.kind == 2) && (((x + Actor.player.posX - Game.viewX) < 7680) || ((x + Actor.player.posX - Game.viewX) >= 53760))) {

            return false;
        }


        // Stages with bounds -1 limit x to the map at 22 pixels per tile; y is limited on every
        // stage.
        if (Game.rankTargets[Game.currentLevel] == -1) {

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


        this.getCorners();

        // Mounts (kind 15) pass through grabbables and props, but not through vehicles or
        // obstacles.
        if (this.kind != 15) {

            for (int i_2 = 0; i_2 < Game.doorActors.length; i_2++) {

                Actor a_2;

                if (((a_2 = Game.doorActors[i_2]) != null) && (a_2.kind != 0) && (a_2.stats[0] == 0) && containsPoint(x >> 8, y >> 8, a_2.getCorners())) {

                    return false;
                }
            }
        }


        for (int i_2 = 0; i_2 < Game.boxActors.length; i_2++) {

            Actor a_2;

            if (((a_2 = Game.boxActors[i_2]) != null) && (a_2.kind != 0) && (a_2.stats[0] == 0) && containsPoint(x >> 8, y >> 8, a_2.getCorners())) {

                return false;
            }
        }

        for (int i_2 = 0; i_2 < Game.projectiles.length; i_2++) {

            Actor a_2;

            if (((a_2 = Game.projectiles[i_2]) != null) && (a_2.kind != 0) && containsPoint(x >> 8, y >> 8, a_2.getCorners())) {

                return false;
            }
        }

        if (this.kind != 15) {

            for (int i_2 = 0; i_2 < Game.enemyList.length; i_2++) {

                Actor a_2;

                // The actor's own owner and props with stats[4] 1 never block.
                if (((a_2 = Game.enemyList[i_2]) != null) && (a_2.kind != 0) && (this.owner != a_2) && (a_2.stats[4] != 1)) {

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
        if (((a_2 = Game.exitActor) != null) && (a_2.kind != 0) && Actor.hasArea(corners = a_2.getCorners()) && a_2.isInRange(x >> 8, y >> 8)) {

            return false;
        }


        Actor barrier;

        if (((barrier = Game.barrierActor) != null) && (barrier.kind != 0) && Actor.hasArea(barrier.getCorners()) && containsPoint(x >> 8, y >> 8, barrier.getCorners())) {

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

                Actor.targetActor.flags ^= 1;

                Actor.targetActor.stats[7] = -Actor.targetActor.stats[7];

                int temp = Actor.targetActor.stats[5];

                int frameWidth = Actor.sprites[Actor.targetActor.spriteIndex].frameRects[temp][0];
                int frameOffset = Actor.sprites[Actor.targetActor.spriteIndex].frameRects[temp][2];

                // Mirrors stats[8] about a point set by the helper's move table, so the helper
                // stays in place when turned. With frameWidth 4, frameOffset 10 and stats[8] 6 the
                // result is 4 + 20 - 6 = 18, and turning back gives 6 again.
                Actor.targetActor.stats[8] = (frameWidth + (2 * frameOffset)) - Actor.targetActor.stats[8];
            }

            this.facing = 1;

            Actor.counterK = 600;
        }

        if (Actor.inputDirection == 2) {

            if (((Actor.mode == 19) || (Actor.mode == 14)) && (this.facing == 1)) {

                Actor.targetActor.flags ^= 1;

                Actor.targetActor.stats[7] = -Actor.targetActor.stats[7];

                int temp = Actor.targetActor.stats[5];

                int frameWidth = Actor.sprites[Actor.targetActor.spriteIndex].frameRects[temp][0];
                int frameOffset = Actor.sprites[Actor.targetActor.spriteIndex].frameRects[temp][2];

                Actor.targetActor.stats[8] = (frameWidth + (2 * frameOffset)) - Actor.targetActor.stats[8];
            }

            this.facing = 0;


            Actor.counterK = 600;
        }
    }


    /**
     * Per-tick update driven by the static mode. The order matters: skip on flags, handle mode 30
     * and return, tick the timers, capture the finished state, advance the frame and undo a
     * blocked step, check the owner's area, read the special-move input, run the mode switch, then
     * set the camera and spawn the landing mark. Steps later in this order see state already
     * changed by earlier ones.
     */
    public final void updateMovement()
    {
        if ((this.flags & 0x40000) != 0)
            return;
        if ((this.flags & 0x80000) != 0)
            return;
        if ((mode != 57) && (hero.owner != null) && (hero.owner.kind == 12) && (hero.owner.stats[4] == 2))
            Game.playSound(29);

        // Mode 30 rides the owner. It only advances the frame and returns early, so timers,
        // collision, the camera and the landing mark are all skipped. this.owner must be non-null
        // here. In owner stats[2..5], -1 means keep the current animation.
        if (mode == 30) {
            nextFrame();
            if (this.owner.stats[0] == 5) {
                hero.setAction(31);
                gridSize = this.owner.stats[12];
                hero.owner = this.owner.owner;
            }
            else if (this.owner.animId == 3) {
                if (this.owner.stats[2] != -1)
                    setAnimation(this.owner.stats[2]);
            }
            else if (this.owner.animId == 2) {
                if (this.owner.stats[3] != -1)
                    setAnimation(this.owner.stats[3]);
            }
            else if (this.owner.animId == 4) {
                if (this.owner.stats[4] != -1)
                    setAnimation(this.owner.stats[4]);
            }
            else if ((this.owner.animId == 5) && (mode != 2)) {
                takeDamage(defaultDamage);
                if (this.owner.stats[5] != -1) {
                    setAnimation(this.owner.stats[5]);
                }
            }

            // A kind 15 owner carries the actor 1 px (256) below its own position each tick, and
            // hands over its stats[12] and stats[15].
            if (this.owner.kind == 15) {
                gridSize = this.owner.stats[12];
                this.posX = this.owner.posX;
                this.posY = (this.owner.posY + 256);
                deaths = this.owner.stats[15];
            }
            return;
        }

        // Builds up frameTime only while animId is 6 or 7 and drops to 0 otherwise. After 2000
        // units in those animations, action 59 starts, unless Game.idleLocked is set.
        bonus = ((this.animId != 6) && (this.animId != 7) ? 0 : bonus + Game.frameDelta);
        if ((!Game.idleLocked) && (bonus >= 2000))
            setAction(59);

        // Counts per tick, not per frameTime. cooldown4 only starts counting down once coins has
        // reached 0.
        if (coins > 0) {
            coins -= 1;
        }
        else if (cooldown4 > 0) {
            cooldown4 -= 1;
        }

        if (counterK > 0)
            counterK -= Game.frameDelta;

        // counterH counts down in frameTime units and may end below zero. Once it is no longer
        // positive, chargeLevel is cleared every tick.
        if (counterH > 0)
            counterH -= Game.frameDelta;
        else
            chargeLevel = 0;

        // This is read before nextFrame, so it reports whether the last frame was already showing.
        // A mode therefore moves on one tick after its final frame has been displayed, not on the
        // tick it is reached. Moving this below nextFrame would cut every animation one frame
        // short.
        boolean finished = isLastFrame();

        int oldX = this.posX;
        int oldY = this.posY;
        nextFrame();

        // undo the step when the new position is blocked
        if ((mode != 2) && (!isPathClear(this.posX, this.posY, false))) {
            this.posX = oldX;
            this.posY = oldY;
        }

        // Leaving the owner's area drops the owner. Kind 12 with stats[4] == 2 uses isOnSlope,
        // and every other owner uses its corner polygon. If gridSize is still positive, the actor
        // also takes defaultDamage and plays 138 + facing, which mode 2 then drains.
        if (this.owner != null) {
            int[] ownerCorners = this.owner.getCorners();
            if ((this.owner.kind == 12) && (this.owner.stats[4] == 2)) {
                if (!this.owner.isOnSlope(this.posX >> 8, this.posY >> 8)) {
                    this.owner = null;
                    if (gridSize > 0) {
                        takeDamage(defaultDamage);
                        setAnimation(138 + this.facing);
                    }
                }
            }
            else if (!containsPoint(this.posX >> 8, this.posY >> 8, ownerCorners)) {
                this.owner = null;
                if (gridSize > 0) {
                    takeDamage(defaultDamage);
                    setAnimation(138 + this.facing);
                }
            }
        }

        // Releasing the 0x4020 keys while doubleTap is set opens a 10-tick window. A matching
        // direction press inside it records routeCount 0 to 3. Action 29 only starts when that
        // move's upgrade level is above 1, but routeCount is set either way. The forward keys
        // depend on facing: 0x1010 and 0x2 for facing 0, 0x2040 and 0x8 for facing 1.
        if ((mode == 0) || (mode == 1) || (mode == 3))
        {
            if ((Game.doubleTap) && ((Game.frameCost & 0x4020) != 0)) {
                Game.doubleTap = false;
                counterP = 1;
                counterQ = 10;
            }
            if (counterP == 1) {
                if ((Game.inputMask & 0x404) != 0) {
                    counterP = 0;
                    routeCount = 1;
                    if (Game.counters[13] > 1)
                        setAction(29);
                }
                else if ((Game.inputMask & 0x900) != 0) {
                    counterP = 0;
                    routeCount = 2;
                    if (Game.counters[8] > 1)
                        setAction(29);
                }
                else if ((((Game.inputMask & 0x1010) != 0) && (this.facing == 0)) ||
                        (((Game.inputMask & 0x2040) != 0) && (this.facing == 1))) {
                    counterP = 0;
                    routeCount = 0;
                    if (Game.counters[11] > 1)
                        setAction(29);
                }
                else if ((((Game.inputMask & 0x2) != 0) && (this.facing == 0)) ||
                        (((Game.inputMask & 0x8) != 0) && (this.facing == 1))) {
                    counterP = 0;
                    routeCount = 3;
                    if (Game.counters[14] > 1)
                        setAction(29);
                }
                else
                {
                    counterQ -= 1;
                    if (counterQ <= 0) {
                        counterP = 0;
                        counterQ = 10;
                    }
                }
            }
        }

        switch (mode)
        {
            case 2:
                // While the fall animation plays, gridSize drains by 10 per tick and is clamped at
                // 0. The event fires on the tick it empties, and again when the animation
                // finishes.
                if (this.animId == 138 + this.facing) {
                    gridSize -= 10;
                    if (gridSize <= 0) {
                        gridSize = 0;
                        Game.showMessage(71 + Game.randomInt(4));
                    }
                    break;
                }
                if (finished)
                    Game.showMessage(71 + Game.randomInt(4));
                break;

            case 3:
                if (this.prevFrame != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                    knockBack();
                }
                if ((Game.inputMask & 0x4020) != 0)
                    pendingJump = true;
                if (finished) {
                    // A press during the action is latched. It only chains another action 3 if
                    // chargeLevel is still nonzero when the animation ends.
                    if (pendingJump && (chargeLevel != 0)) {
                        pendingJump = false;
                        setAction(3);
                        break;
                    }
                    setAction(0);
                }
                break;

            case 4:
                counterH = 0;
                chargeLevel = 0;
                if (finished)
                    setAction(0);
                break;

            case 6:
            case 16:
                if (this.prevFrame != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                    knockBack();
                }
                // Falls through to case 5 after clearing held keys. While the frame is below 6,
                // pressing again chains action 16, and this can repeat from 16 itself.
                Game.heldKeys = 0;
            case 5:
                if (((Game.inputMask & 0x4020) != 0) && (this.frame < 6) && (Game.counters[7] > 1))
                    setAction(16);
                nudge();
                if (finished) {
                    setAction(0);
                    Game.heldKeys = 0;
                }
                break;

            case 7:
                focusActor.posY = this.posY - 256;
                // The grabbed unit is held 1 px above and 15 px (3840) in front, on the side the
                // actor faces.
                focusActor.posX = this.posX + (this.facing == 1 ? 3840 : -3840);
                if (finished) {
                    setAction(8);
                    lives = 0;
                }
                break;

            case 8:
                focusActor.posY = this.posY - 256;
                focusActor.posX = this.posX + (this.facing == 1 ? 3840 : -3840);
                if ((Game.inputMask & 0x4020) != 0) {
                    setAction(9);
                    focusActor.setParam(17);
                    focusActor.setAnimation(30 + focusActor.facing);
                }
                break;

            case 9:
                focusActor.posY = this.posY - 256;
                focusActor.posX = this.posX + (this.facing == 1 ? 3840 : -3840);
                if (this.prevFrame != this.frame)
                    attackTargets(true);
                if (finished) {
                    // lives was reset to 0 on entering mode 8, so a grab allows at most two
                    // throws. It is released after the second throw, or sooner once
                    // focusActor.stats[5] is no longer positive.
                    lives++;
                    if ((lives != 2) && (focusActor.stats[5] > 0)) {
                        setAction(8);
                        break;
                    }
                    setAction(10);
                    Game.type0Kills += 1;
                    Game.addActorOnLayer(new Actor((byte) 29, new int[]{Game.ammoCosts[Game.difficulty], 384}, -1, focusActor.posX >> 8, focusActor.posY >> 8, ++bestDistance), (byte) 7);
                    focusActor.setParam(19);
                    focusActor.setAnimation(42 + focusActor.facing);
                    // The released unit is moved 1000 px (256000) down and marked 0x100000.
                    focusActor.posY += 256000;
                    focusActor.flags |= 0x100000;
                    Game.refreshHud();
                    companion.setAnimation(2);
                }
                break;

            case 15:
                updateLinked();
            case 10:
                if (finished)
                    setAction(0);
                break;

            case 11:
            case 59:
                if (this.prevFrame != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                }
                if (finished) {
                    setAction(0);
                    Game.heldKeys = 0;
                }
                break;

            case 12:
            case 58:
                if (this.prevFrame != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                }
                if (finished)
                    setAction(0);
                break;

            case 13:
            {
                if (finished) {
                    setAction(14);
                    targetActor.setParam(2);
                }

                int[] hitBox = getHitBox();
                // helper.stats[8] and [9] get the pixel offset from the helper to the leading edge
                // and top of its hit box. When the helper has no hit box, its own position stands
                // in for the box.
                if ((hasArea(hitBox)) && (targetActor.stats[6] == 0)) {
                    int[] reference = targetActor.getHitBox();
                    if (!hasArea(reference)) {
                        reference[0] = targetActor.posX;
                        reference[1] = targetActor.posY;
                        reference[2] = targetActor.posX;
                        reference[3] = targetActor.posY;
                    }
                    targetActor.stats[8] = ((this.facing == 1 ? reference[0] : reference[2]) - (targetActor.posX >> 8));
                    targetActor.stats[9] = (reference[1] - (targetActor.posY >> 8));

                    int attachedIndex;
                    if ((attachedIndex = targetActor.stats[14]) != -1)
                        Game.enemyList[attachedIndex].damagePlatform(Game.enemyList[attachedIndex].stats[8]);
                }
                updateLinked();
                break;
            }

            case 14:
            case 19:
                updateMotion(14, 19);
                if ((Game.inputMask & 0x4020) != 0) {
                    if (targetActor.stats[3] != 1) {
                        // When helper.stats[3] is 1, action 18 runs regardless of enemies.
                        // Otherwise it needs a visible kind 3 enemy within range 44, or action 15
                        // runs instead.
                        int enemyInRange = 0;
                        for (int index = 0; index < Game.activeObjects.length; index++) {
                            Actor enemy = Game.activeObjects[index];
                            if ((enemy != null) && (enemy.kind == 3) && ((enemy.flags & 0x40000) == 0) && (Game.isNear(this, enemy, 44))) {
                                enemyInRange = 1;
                                break;
                            }
                        }
                        if (enemyInRange != 0) {
                            setAction(18);
                            debugMode = false;
                        }
                        else {
                            setAction(15);
                        }
                    }
                    else
                    {
                        setAction(18);
                        debugMode = false;
                    }
                }
                updateLinked();
                break;

            case 17:
                counterH = 0;
                chargeLevel = 0;
                if (finished) {
                    setAction((targetActor.kind != 0) && (targetActor.stats[0] != 6) ? 14 : 0);
                }
                updateLinked();
                break;

            case 18:
                if (finished) {
                    // debugMode records whether moveAndCollide reported a hit during this action,
                    // so helper.stats[4] drops by at most one per action.
                    if (debugMode)
                        targetActor.stats[4] -= 1;
                    if (targetActor.stats[0] == 6) {
                        setAction(0);
                    }
                    else {
                        setAction(14);
                        updateLinked();
                    }
                }
                else
                {
                    updateLinked();
                    if (targetActor.moveAndCollide(false)) {
                        Game.playSound(12);
                        debugMode = true;
                    }
                }
                break;

            case 20:
                if (((this.animId == 59) || (this.animId == 60)) && (Game.difficultyTable[Game.currentLevel] == 2) &&
                        (this.frame % 2 == 0)) {
                    int dx = Game.randomInt(100) + 50;
                    int dy = Game.randomInt(50);
                    // The parity of each random value serves as a sign flip. For example,
                    // random(100) = 10 gives dx = -60.
                    if (dx % 2 == 0)
                        dx = -dx;
                    if (dy % 2 == 0)
                        dy = -dy;
                    Actor spark = new Actor((byte) 18, new int[]{29, 23 * 3, 23 * 3, 300, 100, -1, 2000, 0, 0, 0, 0}, 29, (this.posX >> 8) + dx, (this.posY >> 8) + dy, ++bestDistance);

                    Game.addActor(spark);
                    spark.setParam(1);
                    spark.setAnimation(spark.stats[1]);
                }
                if (((this.animId == 61) || (this.animId == 62)) && (Game.difficultyTable[Game.currentLevel] == 2)) {
                    // The timer is only started when none is running, and finishedFlag records
                    // that this action started it. The end of the action then only stops a timer
                    // it started itself.
                    if (Game.timerState == 0) {
                        Game.startTimer();
                        Game.endTime = 5000;
                        finishedFlag = true;
                    }
                    if (Game.endTime / 1000 > Game.timerLimit)
                    {
                        for (int index = 0; index < Game.activeObjects.length; index++) {
                            Actor enemy = Game.activeObjects[index];
                            if ((enemy != null) && (enemy.kind == 3) && ((enemy.flags & 0x40000) == 0) &&
                                    (enemy.counterAB != 0)) {
                                if (enemy.stats[13] != -1) {
                                    Game.allActors[enemy.stats[13]].flags &= ~0x40000;
                                    enemy.stats[13] = -1;
                                }
                                Actor burst = new Actor((byte) 18, new int[]{4, 14 * 3, 14 * 3, 10, 0, -1, 0, 0, 0, 1, 0}, 4, enemy.posX >> 8, enemy.posY >> 8, ++bestDistance);

                                Game.addActor(burst);
                                burst.setParam(1);
                                burst.setAnimation(burst.stats[1]);
                                Game.type2Kills += 1;
                                Actor scorePopup = new Actor((byte) 29, new int[]{Game.bonusTableB[Game.difficulty], 385}, -1, enemy.posX >> 8, (enemy.posY >> 8) - enemy.stats[20], ++bestDistance);

                                Game.addActorOnLayer(scorePopup, (byte) 7);
                                // Kind 0 keeps the enemy out of every later kind 3 scan. A carried
                                // actor is unhidden first, so it is not left with 0x40000 set.
                                enemy.kind = 0;
                            }
                        }
                    }
                }
                if (this.prevFrame != this.frame) {
                    pushNeighbors();
                    checkHitOthers(getHitBox(), false);
                    attackTargets(false);
                }
                if (finished) {
                    Game.refreshHud();
                    powerGauge = 0;
                    setAction(0);
                    if (finishedFlag) {
                        Game.stopTimer(false);
                        finishedFlag = false;
                    }
                }
                break;

            case 21:
                if (hasArea(getHitBox())) {
                    // The 0x40000 flag makes update3 return at once for that unit, and every enemy
                    // scan in this method skips it.
                    leaderActor.flags |= 0x40000;
                    Game.playSound(17);
                }
                if (finished) {
                    if (leaderActor.stats[3] == 0) {
                        setAction(28);
                    }
                    else {
                        setAction(22);
                    }
                }
                break;

            case 24:
                if (hitTally != 25) {
                    setAction(25);
                }
                else if (((Game.inputMask & 0x4020) == 0) && (((Game.keyPressed & 0x4020) == 0) || (flashFrames[leaderActor.stats[1]] != 1)))
                {
                    if (finished) {
                        setAction(22);
                    }
                }
                else
                {
                    if ((actionTable2[leaderActor.stats[1]][9] != -1) && (hasNearbyEnemy())) {
                        setAction(26);
                    }
                    else {
                        setAction(25);
                    }
                }
                break;

            case 25:
                if (altitude[leaderActor.stats[1]] != -1)
                    Game.playSound(altitude[leaderActor.stats[1]]);
                // A bodyWidth of -1 means the item hits directly. Any other value is the
                // projectile type, looked up in actionTable for its animation.
                if (bodyWidth[leaderActor.stats[1]] == -1) {
                    if (this.prevFrame != this.frame) {
                        pushNeighbors();
                        attackTargets(true);
                    }
                }
                else
                {
                    int[] hitBox = getHitBox();
                    if ((this.prevFrame != this.frame) && (hasArea(hitBox))) {
                        int[] projectileStats = {bodyWidth[leaderActor.stats[1]], leaderActor.stats[4], this.facing, (this.posY >> 8) - hitBox[1], 0, -1, -1};
                        int projectileAnim = actionTable[bodyWidth[leaderActor.stats[1]]][0];
                        // The projectile starts at the leading edge of the hit box, at the actor's
                        // y. Its stats[3] keeps the distance from the feet up to the hit box top.
                        Actor projectile = new Actor((byte) 9, projectileStats, projectileAnim, this.facing == 1 ? hitBox[0] : hitBox[2], this.posY >> 8, ++bestDistance);

                        Game.putInFreeSlot(projectile, Game.explosionObjects);
                        projectile.parent = this;
                        Game.addActor(projectile);

                        // leaderActor.stats[3] is the remaining count, and -1 never runs out.
                        // Reaching 0 ends the action at once so that mode 28 drops the item.
                        if (leaderActor.stats[3] != -1) {
                            leaderActor.stats[3] -= 1;
                        }
                        if (leaderActor.stats[3] == 0)
                            finished = true;
                    }
                }
                if (finished) {
                    if (leaderActor.stats[3] == 0) {
                        setAction(28);
                    }
                    else if (actionTable2[leaderActor.stats[1]][7] != -1) {
                        setAction(24);
                    }
                    else {
                        setAction(22);
                    }
                }
                break;

            case 26:
                if (this.prevFrame != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                }
                if (finished) {
                    setAction(22);
                }
                break;

            case 27:
                if (finished)
                    setAction(22);
                break;

            case 28:
                // drop the carried item where the actor stands
                if ((leaderActor != null) && (!hasArea(getHitBox()))) {
                    leaderActor.flags &= ~0x40000;
                    leaderActor.setParam(2);
                    leaderActor.facing = this.facing;
                    leaderActor.setAnimation(attackTable[leaderActor.stats[1]][2] + leaderActor.facing);
                    leaderActor.posX = this.posX;
                    leaderActor.posY = this.posY;
                }
                if (finished) {
                    leaderActor = lowerSprite;
                    setAction(0);
                }
                break;

            case 29:
                if (this.prevFrame != this.frame) {
                    pushNeighbors();
                    attackTargets(true);
                }
                if (finished) {
                    setAction(0);
                    Game.heldKeys = 0;
                }
                break;

            case 31:
                if (finished)
                    setAction(0);
                break;

            case 32:
                setAction(33);
                break;

            case 33:
            {
                effectActor.nextFrame();

                if ((isLastFrame()) && (effectActor.animId == 38))
                    effectActor.setAnimation(37);

                if (hintCooldown > 0) {
                    hintCooldown -= Game.frameDelta;
                }
                if (hintCooldown < 0)
                    hintCooldown = 0;

                // bonusTimerMs / 1000 equals 15 or 30 for a whole second. The 3000 cooldown keeps
                // the hint from being shown on every tick of it.
                if ((hintCooldown <= 0) && ((Game.bonusTimerMs / 1000L == 15L) || (Game.bonusTimerMs / 1000L == 30L))) {
                    hintCooldown = 3000;
                    if (Game.currentMode != 24)
                        Game.showHint(Game.activeEntity.stats[5], false);
                }
                moveCursor();

                int[] hitBox = hero.getHitBox();

                if ((this.frame != this.prevFrame) && (hasArea(hitBox))) {
                    effectActor.setAnimation(38);
                    // A 1x1 pixel box at the cursor, shifted by the player position. This is the
                    // inverse of the screen mapping used to clamp the target in mode 42. Every
                    // target, enemy and carrier below is tested against this single point.
                    int[] cursorBox = new int[]{Game.cursorX - (player.posX >> 8), Game.cursorY - (player.posY >> 8), Game.cursorX - (player.posX >> 8) + 1, Game.cursorY - (player.posY >> 8) + 1};

                    for (int index = 0; index < Game.enemyActors.length; index++) {
                        Actor target = Game.enemyActors[index];
                        if ((target != null) && (target.kind == 16) && ((target.stats[0] == 2) || (target.stats[0] == 3) || (target.stats[0] == 4)) && (rectsOverlap(cursorBox, target.getCollisionBox())))
                        {
                            Actor scorePopup;
                            // A target with stats[8] of 0 scores and shows popup 384. Any other
                            // value costs a point, with cameraX floored at 0, and shows popup
                            // 383.
                            if (target.stats[8] == 0) {
                                Game.cameraX += 1;
                                Game.refreshHud();
                                Game.type0Kills += 1;
                                scorePopup = new Actor((byte) 29, new int[]{Game.ammoCosts[Game.difficulty], 384}, -1, target.posX >> 8, target.posY >> 8, ++bestDistance);
                            }
                            else {
                                Game.cameraX -= 1;
                                if (Game.cameraX < 0)
                                    Game.cameraX = 0;
                                Game.type0Kills += 1;
                                scorePopup = new Actor((byte) 29, new int[]{-Game.ammoCosts[Game.difficulty], 383}, -1, target.posX >> 8, target.posY >> 8, ++bestDistance);
                            }
                            Game.addActorOnLayer(scorePopup, (byte) 7);

                            target.setParam(5);
                            target.setAnimation(target.stats[4]);
                        }
                    }

                    for (int index = 0; index < Game.activeObjects.length; index++) {
                        Actor enemy = Game.activeObjects[index];
                        if ((enemy != null) && (enemy.kind == 3) && (enemy.stats[0] != 2) && ((enemy.flags & 0x40000) == 0) && (rectsOverlap(cursorBox, enemy.getCollisionBox()))) {
                            Game.refreshHud();
                            for (int actorIndex = 0; actorIndex < Game.objectsInUse; actorIndex++) {
                                if (Game.objects[actorIndex].objectId == 356) {
                                    Game.objects[actorIndex].setAnimation(48);
                                }
                            }
                            // An Integer.MAX_VALUE amount is used for these cursor hits.
                            enemy.takeHit(Integer.MAX_VALUE, 18, 0);
                        }
                    }

                    checkHitOthers(cursorBox, false);
                    checkHitCarriers(cursorBox, false, 100, null, -1);
                }
                break;
            }

            case 34:
                if (finished)
                    setAction(33);
                break;

            case 35:
                if (finished)
                    setAction(36);
                break;

            case 36:
                if (finished)
                    setAction(0);
                break;

            case 38:
                if (finished)
                    setAction(36);
                break;

            case 39:
                if ((Game.heldKeys & 0x404) != 0) {
                    setAnimation(144);
                }
                if ((Game.heldKeys & 0x900) != 0) {
                    setAnimation(145);
                }
                if (isLastFrame())
                    setAnimation(143);
                if (!bossActive)
                {
                    break;
                }
                effectActor.nextFrame();

                Game.minigameTicks += 1;
                // The first ten ticks of a minigame only animate, so input held from before is
                // ignored. minigameTicks is not reset here.
                if (Game.minigameTicks < 10) {
                    break;
                }
                if ((Game.heldKeys & 0x1010) != 0) {
                    attackTimer = -256;
                    // 4608/4 = 1152 per tick, which always hits the ±409 clamp at once. The /16
                    // decay is integer division toward zero, so cooldown3 stops shrinking once it
                    // is within ±15.
                    cooldown3 -= 4608 / 4;
                }
                if ((Game.heldKeys & 0x2040) != 0) {
                    attackTimer = 256;
                    cooldown3 += 4608 / 4;
                }
                if (Math.abs(cooldown3) > 409) {
                    cooldown3 = (cooldown3 < 0 ? -409 : 409);
                }
                cooldown3 -= cooldown3 / 16;
                // attackTimer is kept within ±512 and is never left at zero. A zero left by mode
                // 41 becomes 256, so attackCount always drifts. Drifting past ±16384 (64 px) costs
                // 10 damage every tick until it is pulled back.
                if (attackTimer > 256 * 2) {
                    attackTimer = 256 * 2;
                }
                else if (attackTimer < -256 * 2)
                    attackTimer = -256 * 2;
                else if (attackTimer == 0)
                    attackTimer = 256;
                attackCount += attackTimer;

                if ((attackCount > 64 * 256) || (attackCount < -64 * 256))
                    takeDamage(10);
                break;

            case 40:
                if (isLastFrame())
                    setAction(41);
                break;

            case 41:
                if (isLastFrame()) {
                    cooldown3 = (Game.randomInt(2) == 1 ? 153 : -153);
                    attackTimer = 0;
                    attackCount = 0;
                    setAction(39);
                }
                break;

            case 42:
            {
                Game.playSound(palette[bossActor.stats[1]]);
                for (int direction = 0; direction < 4; direction++) {
                    if ((Game.heldKeys & directionMasks[direction]) != 0) {
                        inputDirection = direction;
                        // Each held direction moves the target 8 px (2048) per tick, and two held
                        // directions combine diagonally. inputDirection keeps the last one seen.
                        heldActor.posX += dropX[direction] * 2048;
                        heldActor.posY += slotAnimIds[direction] * 2048;

                        // keep the target inside the screen
                        if (heldActor.posX + player.posX >> 8 < 10)
                            heldActor.posX = (-player.posX + 2560);
                        if (heldActor.posX + player.posX >> 8 > 230)
                            heldActor.posX = (-player.posX + 58880);
                        if (heldActor.posY + player.posY >> 8 > 310)
                            heldActor.posY = (-player.posY + 79360);
                        if (heldActor.posY + player.posY >> 8 < 10)
                            heldActor.posY = (-player.posY + 2560);
                    }
                }

                int slope = Integer.MAX_VALUE;
                if (this.posX != heldActor.posX)
                    slope = (Math.abs(this.posY - heldActor.posY) << 8) / Math.abs(this.posX - heldActor.posX);
                if ((lookupTable[bossActor.stats[1]][2] != -1) && (slope >= 93)) {
                    if (heldActor.posY > this.posY)
                        setAnimation(lookupTable[bossActor.stats[1]][3] + this.facing);
                    else
                        setAnimation(lookupTable[bossActor.stats[1]][2] + this.facing);
                }
                else
                    setAnimation(lookupTable[bossActor.stats[1]][1] + this.facing);

                int[] hitBox = hero.getHitBox();

                if ((this.frame != this.prevFrame) && (hasArea(hitBox)))
                {
                    if (bossActor.stats[1] == 0) {
                        int[] targetBox = new int[]{heldActor.posX >> 8, heldActor.posY >> 8, (heldActor.posX >> 8) + 1, (heldActor.posY >> 8) + 1};

                        for (int index = 0; index < Game.activeObjects.length; index++) {
                            Actor enemy = Game.activeObjects[index];
                            if ((enemy != null) && (enemy.kind == 3) && (enemy.stats[0] != 2) && ((enemy.flags & 0x40000) == 0) && (rectsOverlap(targetBox, enemy.getCollisionBox())))
                            {
                                enemy.takeHit(Integer.MAX_VALUE, 18, 0);
                            }
                        }

                        checkHitOthers(targetBox, false);
                        checkHitCarriers(targetBox, false, 100, null, -1);
                        Actor primary;
                        if (((primary = Game.bossActor) != null) && (primary.kind == 21) && (rectsOverlap(targetBox, primary.getCollisionBox())))
                        {
                            primary.applyHit(20, heldActor.posX >> 8, heldActor.posY >> 8);
                        }

                        Actor secondary;
                        if (((secondary = Game.exitActor) != null) && (secondary.kind == 24) && (rectsOverlap(targetBox, secondary.getCollisionBox())))
                        {
                            secondary.spawnHitEffect(20, heldActor.posX >> 8, heldActor.posY >> 8);
                        }
                    }
                    else if (bossActor.stats[1] == 1) {
                        Actor blast = new Actor((byte) 18, new int[]{21, 11 * 3, 11 * 3, 300, 0, -1, 200, 0, 0, 0, 1}, 21, heldActor.posX >> 8, heldActor.posY >> 8, ++bestDistance);

                        Game.addActor(blast);
                        blast.setParam(1);
                        blast.setAnimation(blast.stats[1]);
                    }
                }
                // Leaving restores the saved position and unhides bossActor before nulling it. The
                // focus is kept on this actor only when bossActor.stats[3] is not -1.
                if ((Game.inputMask & 0x4020) != 0) {
                    this.posX = savedX;
                    this.posY = savedY;
                    bossActor.flags &= ~0x40000;
                    if (bossActor.stats[3] != -1) {
                        Game.cameraTarget = this;
                        Game.focusOn(this);
                    }
                    bossActor = null;
                    setAction(0);
                    Game.setState(4);
                    heldActor.flags |= 0x40000;
                }
                break;
            }

            case 43:
                if (finished)
                    setAction(42);
                break;

            case 44:
                effectActor.nextFrame();

                Game.minigameTicks += 1;
                if (Game.minigameTicks < 10) {
                    break;
                }
                if ((Game.inputMask & 0x4020) != 0)
                    attackTimer = -256;
                // Without presses attackTimer climbs 32 per tick. From -256 it reaches 0 after 8
                // ticks, gets forced to 256, and then caps at 512. attackCount falls while the
                // timer is positive: below -16384 it deals damage, above +16384 it wins with
                // action 46.
                attackTimer += 8 * 4;
                if (attackTimer > 256 * 2) {
                    attackTimer = (256 * 2);
                }
                else if (attackTimer < -256 * 2)
                    attackTimer = (-256 * 2);
                else if (attackTimer == 0)
                    attackTimer = 256;
                attackCount -= attackTimer;
                if (attackCount < -64 * 256)
                    takeDamage(10);
                if (attackCount > 64 * 256)
                    setAction(46);
                break;

            case 45:
                if (finished)
                    setAction(47);
                break;

            case 46:
            case 47:
                if (finished)
                    setAction(0);
                break;

            case 49:
                if ((Game.inputMask & 0x4020) != 0) {
                    setAction(50);
                    Game.playSound(13);
                }
                break;

            case 50:
                if (hasArea(getHitBox())) {
                    int[] box = getCollisionBox();
                    int index = 0;
                    // Only the first overlapping pickup is taken per tick.
                    while (index < Game.coinActors.length) {
                        Actor pickup = Game.coinActors[index];
                        if ((pickup != null) && (pickup.kind == 23) && (pickup.stats[0] == 3) && (rectsOverlap(box, pickup.getCollisionBox())))
                        {
                            pickup.setParam(4);
                            pickup.setAnimation(4 + pickup.facing);
                            Game.playSound(15);
                            Game.cameraX += 1;
                            Game.refreshHud();
                            break;
                        }
                        index++;
                    }
                }

                if (finished)
                    setAction(49);
                break;

            case 51:
            {
                effectActor.nextFrame();

                if ((isLastFrame()) && (effectActor.animId == 38))
                    effectActor.setAnimation(37);
                moveCursor();

                int[] hitBox = hero.getHitBox();

                if ((this.frame != this.prevFrame) && (hasArea(hitBox))) {
                    effectActor.setAnimation(38);
                    int[] cursorBox = new int[]{Game.cursorX - (player.posX >> 8), Game.cursorY - (player.posY >> 8), Game.cursorX - (player.posX >> 8) + 1, Game.cursorY - (player.posY >> 8) + 1};

                    for (int index = 0; index < Game.barrelActors.length; index++) {
                        Actor marker = Game.barrelActors[index];
                        if ((marker != null) && (marker.kind == 26) && (marker.stats[0] == 1) && (rectsOverlap(cursorBox, marker.getCollisionBox())))
                        {
                            Actor scorePopup;
                            if (marker.stats[1] == 15) {
                                Game.cameraX += 1;
                                Game.refreshHud();
                                Game.type0Kills += 1;
                                scorePopup = new Actor((byte) 29, new int[]{Game.ammoCosts[Game.difficulty], 384}, -1, marker.posX >> 8, marker.posY >> 8, ++bestDistance);
                            }
                            else {
                                Game.cameraX -= 1;
                                if (Game.cameraX < 0)
                                    Game.cameraX = 0;
                                Game.type0Kills += 1;
                                scorePopup = new Actor((byte) 29, new int[]{-Game.ammoCosts[Game.difficulty], 383}, -1, marker.posX >> 8, marker.posY >> 8, ++bestDistance);
                            }
                            Game.addActorOnLayer(scorePopup, (byte) 7);

                            marker.setParam(4);
                            marker.setAnimation(marker.stats[2]);
                        }
                    }

                    checkHitOthers(cursorBox, false);
                    checkHitCarriers(cursorBox, false, 100, null, -1);
                }
                break;
            }

            case 52:
                if (finished)
                    setAction(0);
                break;

            case 53:
                // The rising and falling bands are 4 frames each and pair up. The player ends back
                // at its start height as long as each frame lasts the same number of ticks. Each
                // tick in a band moves 2 px (512).
                if (((this.frame >= 5) && (this.frame <= 8)) || ((this.frame >= 13) && (this.frame <= 16)) ||
                        ((this.frame >= 21) && (this.frame <= 24)))
                    player.posY -= 128 * 4;
                if (((this.frame >= 9) && (this.frame <= 12)) || ((this.frame >= 17) && (this.frame <= 20)) ||
                        ((this.frame >= 25) && (this.frame <= 28)))
                    player.posY += 128 * 4;
                if (finished)
                    setAction(0);
                break;

            case 54:
                if ((Game.bossActor != null) && (this.prevFrame != this.frame) &&
                        (rectsOverlap(getHitBox(), Game.bossActor.getCollisionBox()))) {
                    Game.bossActor.applyHit(250, Game.bossActor.posX >> 8, (Game.bossActor.posY >> 8) - Game.bossActor.stats[3] - 20);
                    setCurrentItem(312, 30);
                    specialCharge = 0;
                }

                if (finished)
                    setAction(0);
                break;

            case 55:
                effectActor.nextFrame();
                if (hasArea(getHitBox())) {
                    Game.playSound(3);
                    attackCount += 400;
                    Game.bonusObject.setParam(1);
                    Game.bonusObject.setAnimation(Game.bonusObject.stats[2]);
                    // 64*256 = 16384 and each hit adds 400, so the 41st connecting hit ends the
                    // pull (40*400 = 16000, 41*400 = 16400). attackCount is not reset here.
                    if (attackCount > 64 * 256) {
                        setAction(0);
                        Game.bonusObject.kind = 0;
                        Game.refreshHud();
                    }
                }
                if (finished)
                    setAction(56);
                break;

            case 56:
                effectActor.nextFrame();

                if ((Game.inputMask & 0x4020) != 0)
                    setAction(55);
                break;

            case 57:
                if (finished) {
                    // The first finish clears helper and leaderActor and switches to the plain
                    // standing animation. The exit transition only starts when that animation
                    // finishes in turn.
                    if (this.animId == 0 + this.facing) {
                        Game.enterLevel(kindCountE, 0, 0, 0);
                        break;
                    }
                    targetActor = null;
                    leaderActor = null;
                    setAnimation(0 + this.facing);
                }
                break;

            default:
            {
                if ((mode != 22) && (mode != 23))
                    updateMotion(0, 1);
                else
                    updateMotion(22, 23);

                // grab an enemy standing right in front
                if ((mode == 1) && ((inputDirection == 2) || (inputDirection == 3))) {
                    // A grab needs an enemy within 20 px vertically, on the side the actor faces,
                    // and overlapping its box. The enemy must also not be in one of the excluded
                    // states. Only the first match is taken.
                    int[] box = getCollisionBox();
                    for (int index = 0; index < Game.activeObjects.length; index++) {
                        Actor enemy = Game.activeObjects[index];
                        if ((enemy != null) && (enemy != this) && (enemy.kind == 3) && (enemy.stats[1] != 3) && (enemy.stats[1] != 4) && ((enemy.flags & 0x40000) == 0) && (enemy.stats[0] != 9) && (enemy.stats[0] != 3) && (enemy.stats[0] != 21)
                                && (enemy.stats[0] != 4) && (Math.abs(this.posY - enemy.posY) < 20 * 256) && (((this.facing == 0) && (enemy.posX < this.posX)) || ((this.facing == 1) && (enemy.posX > this.posX))) && (rectsOverlap(box, enemy.getCollisionBox())))
                        {
                            setAction(7);
                            focusActor = enemy;
                            focusActor.setDirection(this.facing == 0 ? 3 : 2);
                            focusActor.posY = (this.posY - 256);
                            focusActor.posX = (this.posX + (this.facing == 1 ? 15 * 256 : -15 * 256));
                            focusActor.setParam(13);
                            focusActor.setAnimation(26 + focusActor.facing);
                            break;
                        }
                    }
                }
                break;
            }
        }

        // The camera is reset every tick and then set again by the mode. The owner and secondary
        // boss checks below run later, so they override the mode, and the secondary boss check
        // wins over all.
        Game.cameraEnabled = false;
        Game.cameraLeadX = 0;
        Game.cameraLeadY = 0;
        switch (mode)
        {
            case 1:
            case 6:
            case 11:
            case 19:
            case 20:
            case 23:
            case 29:
            case 31:
            case 39:
            case 55:
            case 56:
            case 59:
                Game.cameraEnabled = true;
                Game.cameraLeadX = (Game.difficultyTable[Game.currentLevel] == 2 ? 76 : 0);
                Game.cameraLeadY = 0;
                // walk towards the tapped target by simulating key presses; the tap
                // (Game.handleTouchRelease) leaves its world position in pointerX and pointerY
                if ((Game.pointerY != 0) && (Game.targetIndex != -1) && (Game.hitIndexes[Game.targetIndex] != -1) && (mode != 39) && (mode != 33)
                        && (mode != 51) && (hero.owner == null))
                {
                    // Pointer walking presses keys on the canvas as if they came from the device.
                    // Key code 53 is the MIDP code for the 5 key. The four pressed key codes are
                    // cleared first, so the synthetic press is not merged with real input.
                    int dx = this.posX - Game.pointerX;
                    int dy = this.posY - Game.pointerY;
                    if (((targetActor != null) && ((targetActor == null) || (targetActor.kind != 0))) ||
                            (leaderActor != null))
                    {
                        // gridY << 8 turns the alignment tolerance from pixels into the
                        // fixed-point units of dy.
                        if (Math.abs(dy) < gridY << 8)
                        {
                            Game.keyEvents = 0;
                            Game.heldKeys = 0;
                            Game.inputMask = 0;
                            Game.keyPressed = 0;
                            Game.pointerY = 0;
                            GloftCHUK.canvas.keyPressed(53);
                        }
                        break;
                    }
                    // invincible acts as a one-shot latch here: each alignment sends at most one
                    // turning press until it is set again.
                    if ((Math.abs(dy) < gridY << 8) && (invincible)) {
                        invincible = false;
                        Game.heldKeys = 0;
                        GloftCHUK.canvas.keyPressed(dx > 0 ? -3 : -4);
                    }

                    if ((Math.abs(dx) < targetBoxWidth << 8) && (invincible)) {
                        invincible = false;
                        Game.heldKeys = 0;
                        GloftCHUK.canvas.keyPressed(dy > 0 ? -1 : -2);
                    }
                    Actor target = Game.objects[Game.hitIndexes[Game.targetIndex]];
                    int[] targetBox = target.getCollisionBox();

                    int[] box = getCollisionBox();
                    if (rectsOverlap(box, targetBox)) {
                        Game.keyEvents = 0;
                        Game.heldKeys = 0;
                        Game.inputMask = 0;
                        Game.keyPressed = 0;
                        Game.pointerY = 0;
                        GloftCHUK.canvas.keyPressed(53);
                    }
                }
                break;

            case 42:
                if (bossActor.stats[3] != -1) {
                    Game.cameraEnabled = true;
                    Game.cameraLeadX = 0;
                    Game.cameraLeadY = 0;
                }
                break;

            default:
                break;
        }
        if ((this.owner != null) && (hero.owner.kind == 12) &&
                (hero.owner.stats[0] == 2)) {
            Game.cameraEnabled = true;
            Game.cameraLeadX = 0;
            Game.cameraLeadY = 0;
        }

        if ((this.owner != null) && (hero.owner.kind == 12) && (hero.owner.stats[4] == 2))
        {
            Game.cameraEnabled = true;
            Game.cameraLeadX = 0;
            Game.cameraLeadY = -132;
        }

        if ((Game.exitActor != null) && (Game.exitActor.kind != 0)) {
            Game.cameraEnabled = true;
            Game.cameraLeadX = (Game.difficultyTable[Game.currentLevel] == 2 ? 76 : 0);
            Game.cameraLeadY = 0;
        }

        int[] landingBox;
        // A new kind 13 mark is registered on every tick the landing box has area. It carries the
        // box width and height, and sits at the box's left edge 1 px below the actor.
        if (hasArea(landingBox = getCollisionBox()))
        {
            Actor mark = new Actor((byte) 13, new int[]{landingBox[2] - landingBox[0], (this.posY >> 8) - landingBox[1], 0}, 22, landingBox[0], (this.posY >> 8) + 1, ++bestDistance);

            Game.addActor(mark);
        }
    }


    private static void moveCursor() {
        // Every held direction moves the cursor 10 pixels, so two keys move it diagonally. It
        // stays within x 10-230 and y 10-310.
        for (int idx = 0; idx < 4; idx++) {
            if ((Game.heldKeys & directionMasks[idx]) != 0) {
                Game.cursorX += dropX[idx] * 10;
                Game.cursorY += slotAnimIds[idx] * 10;
                
                if (Game.cursorX < 10) {
                    Game.cursorX = 10;
                }
                
                if (Game.cursorX > 230) {
                    Game.cursorX = 230;
                }
                
                if (Game.cursorY > 310) {
                    Game.cursorY = 310;
                }
                
                if (Game.cursorY < 10) {
                    Game.cursorY = 10;
                }
            }
        }
    }


    private static void computeInputVelocity() {
        int scale = 1024, scaleAlt = 0;
        
        if (kindCountH != -1) {
            // With a secondary direction, both axes use 727 instead of 1024. For unit steps on
            // both axes, the combined length is about sqrt(2 * 727 * 727) = 1028, close to the
            // single-axis 1024.
            scale = 727;
            scaleAlt = 727;
        }
        
        animCounterA = dropX[inputDirection] * scale;
        animCounterB = slotAnimIds[inputDirection] * scale;
        
        if (kindCountH != -1) {
            animCounterA += dropX[kindCountH] * scaleAlt;
            animCounterB += slotAnimIds[kindCountH] * scaleAlt;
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
            if ((Game.heldKeys & directionMasks[idx]) != 0) {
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
                    targetActor.flags ^= 1;
                    targetActor.stats[7] = -targetActor.stats[7];
                    int sIdx = targetActor.stats[5];
                    short frameWidth = sprites[targetActor.spriteIndex].frameRects[sIdx][0];
                    short frameOffset = sprites[targetActor.spriteIndex].frameRects[sIdx][2];
                    // Reflects stats[8] about (frameWidth + 2*frameOffset) / 2: with frameWidth = 10 and frameOffset = 20, an offset
                    // of 15 becomes 35, and a second pass gives 15 again. The facing check above
                    // lets it run only when facing actually flips.
                    targetActor.stats[8] = (frameWidth + 2 * frameOffset) - targetActor.stats[8];
                }
                
                facing = 0;
            }
            
            if (kindCountH == 3) {
                if ((mode == 19 || mode == 14) && facing == 0) {
                    targetActor.flags ^= 1;
                    targetActor.stats[7] = -targetActor.stats[7];
                    int sIdx = targetActor.stats[5];
                    short frameWidth = sprites[targetActor.spriteIndex].frameRects[sIdx][0];
                    short frameOffset = sprites[targetActor.spriteIndex].frameRects[sIdx][2];
                    // Same mirroring as for direction 2, run only when facing turns from 0 to 1.
                    targetActor.stats[8] = (frameWidth + 2 * frameOffset) - targetActor.stats[8];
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
        Game.font.lineSpacing = 2;
        short[] ss = Game.font.wrapText(Game.disassemble(item), 192);
        short count = ss[0];
        ammo = 0;
        
        for (int idx = 0; idx < count; idx++) {
            if (ss[2 * idx + 2] > ammo) {
                ammo = ss[2 * idx + 2];
            }
        }
        
        // Total text block height: 3 lines of height 12 with gap 2 give 36 + 4 = 40. With zero
        // lines the result is -lineGap. ammo holds the widest line.
        cooldown = (count * Game.font.lineHeight()) + ((count - 1) * Game.font.lineSpacing);
    }

    
    private void attackTargets(boolean checkRange) {
        int[] box;
        
        // Without a hit box nothing is hit, and neither chargeLevel nor counterH changes.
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
            damage = defaultSizes[powerGauge / 33 - 1];
            reach = slotSizes[powerGauge / 33 - 1];
            hitType = 2;
        } else if (mode == 25 || mode == 26) {
            damage = leaderActor.stats[4];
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
            if (chargeLevel == stepFrames[formationIndex].length - 1) {
                reach = 18;
            }
        }
        
        checkHitCarriers(box, checkRange, damage, hero, 12);
        
        if (mode == 20 && (animId == 61 || animId == 62)) {
            Game.playSound(16);
        }
        
        if (mode == 20 && (animId == 59 || animId == 60)) {
            Game.playSound(15);
        }
        
        for (int idx = 0; idx < Game.activeObjects.length; idx++) {
            Actor other;
            
            // checkRange limits hits to a 20-pixel vertical band (5120 = 20 << 8). Enemies at
            // exactly 20 pixels still count, but the three single actors below need less.
            if ((other = Game.activeObjects[idx]) != null
                    && other != this
                    && other.kind == 3
                    && (other.flags & 0x40000) == 0
                    && (!checkRange || Math.abs(posY - other.posY) <= 5120)
                    && rectsOverlap(box, other.getCornersRaw())) {
                if (mode == 20) {
                    if (Game.difficultyTable[Game.currentLevel] == 2 && (animId == 57 || animId == 58)) {
                        Game.playSound(6);
                    }
                    
                    // An animation 59 or 60 hit that passes testHit deals double damage.
                    if ((animId == 59 || animId == 60) && Game.isNear(this, other, 44)) {
                        other.takeHit(2 * damage, reach, 2);
                    } else {
                        other.takeHit(damage, reach, 2);
                    }
                } else {
                    Game.playSound(3);
                    other.takeHit(damage, reach, hitType);
                }
                
                counterH = 500;
            }
        }
        
        if (Game.exitActor != null
                && Game.exitActor.kind != 0
                && (!checkRange || Math.abs(posY - Game.exitActor.posY) < 5120)
                && rectsOverlap(box, Game.exitActor.getCornersRaw())) {
            Game.exitActor.spawnHitEffect(damage, Game.exitActor.posX >> 8, Game.exitActor.posY >> 8);
        }
        
        if (Game.clickedItem != null
                && Game.clickedItem.kind != 0
                && (!checkRange || Math.abs(posY - Game.clickedItem.posY) < 5120)
                && rectsOverlap(box, Game.clickedItem.getCornersRaw())) {
            Game.playSound(3);
            Game.clickedItem.takeDamage4(damage);
        }
        
        if (Game.bonusObject != null
                && Game.bonusObject.kind != 0
                && (!checkRange || Math.abs(posY - Game.bonusObject.posY) < 5120)
                && rectsOverlap(box, Game.bonusObject.getCornersRaw())) {
            Game.playSound(3);
            Game.bonusObject.reduceHealth(damage);
        }
        
        // chargeLevel cycles 0, 1, 2 on every call that has a hit box, whether or not anything was
        // hit.
        chargeLevel = (chargeLevel + 1) % 3;
        counterH = 500;
    }

    
    private void updateMotion(int first, int second) {
        // steer takes the arguments in the opposite order. This method's second is used when a
        // main direction is held, and its first is used when no key is held.
        steer(second, first);
        
        // Every mode except the charge goes through this branch. Mode 20 is reached below only
        // when no event actor is in state 9, the partner is not kind 0, mode is 0, 1, 22, 23, 14
        // or 19, key bit 1 was pressed and energy is at least 33.
        if (Game.activeEntity != null && Game.activeEntity.stats[2] == 9
                || Game.bossActor != null && Game.bossActor.kind == 0
                || mode != 0 && mode != 1 && mode != 22 && mode != 23 && mode != 14 && mode != 19
                || (Game.inputMask & 1) == 0
                || powerGauge < 33) {
            if (mode == 0 || mode == 1) {
                if ((Game.activeEntity == null || Game.activeEntity.stats[2] != 9) && (Game.bossActor == null || Game.bossActor.kind != 0)) {
                    if ((Game.inputMask & 2) != 0 || (Game.inputMask & 8) != 0) {
                        if (counterK > 0 && Game.counters[10] > 1) {
                            setAction(6);
                        } else {
                            setAction(5);
                        }
                    } else if (Game.doubleTap && ((Game.keyEvents & 4112) != 0 && facing == 0 || (Game.keyEvents & 8256) != 0 && facing == 1)) {
                        setAction(11);
                    }
                }
                
                if ((Game.inputMask & 16416) != 0) {
                    updateAi();
                }
                
                findNearestTarget();
                
                // Mode 0 stops after the pickup search, and mode 1 goes on to move.
                if (mode != 1) {
                    return;
                }
            } else if (mode == 22 || mode == 23) {
                if ((Game.inputMask & 16416) != 0 || (Game.keyPressed & 16416) != 0 && flashFrames[leaderActor.stats[1]] == 1) {
                    updateAi();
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
            int nx = posX + dropX[inputDirection] * (speed << 8);
            int ny = posY + slotAnimIds[inputDirection] * (speed << 8);
            
            int ox = 0, oy = 0;
            int ax = nx, ay = ny;
            boolean clear, secondaryClear, combinedClear;
            
            // clear tests the main direction alone, secondaryClear the secondary direction alone and combinedClear both
            // combined. Without a secondary direction, all three equal clear.
            secondaryClear = combinedClear = clear = isPathClear(nx, ny, true);
            
            if (kindCountH != -1) {
                int bx = posX + dropX[kindCountH] * (speed << 8);
                int by = posY + slotAnimIds[kindCountH] * (speed << 8);
                int cx = ax + dropX[kindCountH] * (speed << 8);
                int cy = ay + slotAnimIds[kindCountH] * (speed << 8);
                
                secondaryClear = isPathClear(bx, by, true);
                combinedClear = isPathClear(cx, cy, true);
            }
            
            if (!clear || !secondaryClear || !combinedClear) {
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
                    int bx = (speed * dropX[kindCountG]) << 7;
                    int by = (speed * slotAnimIds[kindCountG]) << 7;
                    
                    if (!isPathClear(posX + bx, posY + by, true)) {
                        kindCountG = ((inputDirection != 2 && inputDirection != 3) ? 2 : 0) + Game.randomInt(2);
                        bx = (speed * dropX[kindCountG]) << 7;
                        by = (speed * slotAnimIds[kindCountG]) << 7;
                    }
                    
                    if (isPathClear(posX + bx, posY + by, true)) {
                        animCounterA = bx;
                        animCounterB = by;
                    }
                }
            }
            
            if (comboCount != -1) {
                setMoveDirection(comboCount);
            }
            
            // A queued action in hits runs only when the combined diagonal step is clear.
            // Otherwise the first action is set and all key state in Game is cleared. hits and
            // comboCount are consumed either way.
            if (hits != -1 && combinedClear) {
                setAction(hits);
            } else {
                setAction(first);
                Game.keyEvents = 0;
                Game.heldKeys = 0;
                Game.inputMask = 0;
                Game.keyPressed = 0;
            }
            
            hits = -1;
            comboCount = -1;
            return;
        }
        
        // The timer is reset before the busy and transition checks, so it is reset even when the
        // charge does not start.
        Game.effectTimerMs = 4000L;
        
        for (int idx = 0; idx < Game.flags.length; idx++) {
            if (Game.flags[idx]) {
                return;
            }
        }
        
        if (Game.inTransition) {
            return;
        }
        
        if (targetActor != null) {
            targetActor.kind = 0;
        }
        
        setAction(20);
        Game.playSound(-1);
    }

    
    private void nudge() {
        int prevX = posX, prevY = posY;
        
        // Only the first held direction in index order moves, 5 pixels on x or 3 on y. A blocked
        // result reverts the whole step.
        for (int idx = 0; idx < 4; idx++) {
            if ((Game.heldKeys & directionMasks[idx]) != 0) {
                posX += (5 * dropX[idx]) << 8;
                posY += (3 * slotAnimIds[idx]) << 8;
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
        Game.sprites[7].setPalette(Game.difficultyTable[Game.currentLevel]);
        int[] box;
        int half = ((box = getCornersRaw())[2] - box[0]) >> 1;
        int x = (player.posX >> 8) + box[0] + half + Game.clipLeft;
        // The shadow's y combines this actor's posY with player.posY, and kinds 2 and 3 raise it
        // by gridSize or stats[20].
        int y = ((posY + player.posY) >> 8) + Game.boxTop;
        
        if (kind == 2) {
            y -= gridSize;
        }
        
        if (kind == 3) {
            y -= stats[20];
        }
        
        Game.sprites[7].drawFrame(graphics, 0, x, y, 0);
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
        if (targetActor.stats[0] != 1 && targetActor.stats[0] != 2) {
            return;
        }
        
        // Nothing is moved when prevFrame equals frame.
        if (prevFrame == frame) {
            return;
        }
        
        int[] box;
        
        if (hasArea(box = getHitBox())) {
            // The helper sits one pixel (256) below this actor. Horizontally it is placed at
            // box[0] when facing 1 and at box[2] otherwise, less stats[8], and the path value is
            // negated for facing 1.
            targetActor.posY = posY + 256;
            
            if (facing == 1) {
                targetActor.posX = (box[0] - targetActor.stats[8]) << 8;
                
                if (mode == 13) {
                    targetActor.stats[7] = -Game.itemsTop[targetActor.stats[11]].stats[frame];
                } else if (mode == 15) {
                    targetActor.stats[7] = -Game.itemsTop[targetActor.stats[12]].stats[frame];
                } else if (mode == 18) {
                    targetActor.stats[7] = -Game.itemsTop[targetActor.stats[13]].stats[frame];
                } else if (mode == 14) {
                    // Mode 14 takes the path index from attackIndex(43) - 1 rather than frame.
                    targetActor.stats[7] = -Game.itemsTop[targetActor.stats[13]].stats[sprites[spriteIndex].getFrameCount(43) - 1];
                }
            } else {
                targetActor.posX = (box[2] - targetActor.stats[8]) << 8;
                
                if (mode == 13) {
                    targetActor.stats[7] = Game.itemsTop[targetActor.stats[11]].stats[frame];
                } else if (mode == 15) {
                    targetActor.stats[7] = Game.itemsTop[targetActor.stats[12]].stats[frame];
                } else if (mode == 18) {
                    targetActor.stats[7] = Game.itemsTop[targetActor.stats[13]].stats[frame];
                } else if (mode == 14) {
                    targetActor.stats[7] = Game.itemsTop[targetActor.stats[13]].stats[sprites[spriteIndex].getFrameCount(43) - 1];
                }
            }
            
            targetActor.stats[6] = (targetActor.posY >> 8) - box[1] + targetActor.stats[9];
            return;
        }
        
        // With no hit box in mode 15, the helper gets stats[10] of 15 or -15 by facing and is set
        // to state 3.
        if (mode == 15) {
            targetActor.stats[10] = (facing == 1) ? 15 : -15;
            targetActor.setParam(3);
            targetActor.updateCrate();
            Game.playSound(13);
        }
    }

    
    private void knockBack() {
        int[] box;
        
        // Only phases 0, 4 and 8 of animation 41 + facing hit traps, while animation 15 + facing
        // hits on every phase.
        if (((animId == 41 + facing) && (frame == 0 || frame == 4 || frame == 8)) || animId == 15 + facing) {
            if (hasArea(box = getHitBox())) {
                for (int idx = 0; idx < Game.doorActors.length; idx++) {
                    Actor other;
                    if ((other = Game.doorActors[idx]) != null && other != this && other.kind == 10 && other.stats[0] == 0 && other.stats[3] == 0 && Math.abs(posY - other.posY) <= 5120) {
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

    
    private static int[] offsetBounds(int x, int y) {
        int[] corners;
        (corners = new int[4])[0] = workBuffer[0] + x;
        corners[1] = workBuffer[1] + y;
        corners[2] = workBuffer[2] + x;
        corners[3] = workBuffer[3] + y;
        return corners;
    }

    
    private boolean hasNearbyEnemy() {
        for (int idx = 0; idx < Game.activeObjects.length; idx++) {
            Actor other;
            
            // Counts enemies within 20 pixels vertically and 60 pixels horizontally (15360 = 60 <<
            // 8), on the facing side or at the same x.
            if ((other = Game.activeObjects[idx]) != null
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
        
        for (int idx = 0; idx < Game.itemsShop.length; idx++) {
            Actor cand = Game.itemsShop[idx];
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
            if (leaderActor == null || leaderActor.stats[1] <= nearest.stats[1]) {
                if (leaderActor == null || leaderActor.stats[1] != nearest.stats[1]) {
                    leaderActor = nearest;
                    setAction(21);
                } else {
                    leaderActor.stats[3] += nearest.stats[3];
                    nearest.kind = 0;
                }
            }
        }
    }

    
    private Actor findNearestEnemy() {
        int bestDist = Integer.MAX_VALUE;
        Actor best = null;
        
        for (int idx = 0; idx < Game.activeObjects.length; idx++) {
            Actor cand;
            // Nearest is measured by horizontal distance only, strictly ahead and within 20 pixels
            // vertically. Ties keep the earlier slot, and cand.posX + player.posX must lie between
            // 0 and 240 pixels (61440 = 240 << 8).
            if ((cand = Game.activeObjects[idx]) != null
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


    private void takeHit(int damage, int hitAnim, int killType) {
        // Hits are ignored off screen and while flag 0x40000 is set; stats[0] values 3, 21, 4 and
        // 9 ignore them as well.
        if (isOnScreen(getCorners()) && (flags & 0x40000) == 0) {
            if (stats[0] != 3 && stats[0] != 21 && stats[0] != 4 && stats[0] != 9) {
                stats[21]++;
                Game.playSound(spriteIndex == 1 ? 9 : Game.difficultyTable[Game.currentLevel] == 2 ? 16 : 10);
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
                                // stats[13] is an index into Game.allActors; it is reset to
                                // -1 so the link is released only once.
                                Game.allActors[stats[13]].flags &= ~0x40000;
                                stats[13] = -1;
                            }
                            setParam(3);
                            setAnimation(22 + facing);
                        }
                        // count the kill by grade and spawn its popup
                        switch (killType) {
                            case 0:
                                Game.type0Kills++;
                                Game.addActorOnLayer(new Actor((byte) 29, new int[]{Game.ammoCosts[Game.difficulty], 384}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++bestDistance), (byte) 7);
                                break;
                            case 1:
                                Game.type1Kills++;
                                Game.addActorOnLayer(new Actor((byte) 29, new int[]{Game.bonusTableC[Game.difficulty], 387}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++bestDistance), (byte) 7);
                                break;
                            case 2:
                                Game.type2Kills++;
                                Game.addActorOnLayer(new Actor((byte) 29, new int[]{Game.bonusTableB[Game.difficulty], 385}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++bestDistance), (byte) 7);
                                break;
                            case 3:
                                Game.type3Kills++;
                                Game.addActorOnLayer(new Actor((byte) 29, new int[]{Game.bonusTableD[Game.difficulty], 386}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++bestDistance), (byte) 7);
                                Game.playSound(-1);
                                break;
                            default:
                                break;
                        }
                        Game.refreshHud();
                        companion.setAnimation(2);
                        if (spriteIndex == 1) {
                            Game.playSound(9);
                            return;
                        }
                        if (Game.difficultyTable[Game.currentLevel] == 2) {
                            Game.playSound(16);
                            return;
                        }
                        Game.playSound(10);
                        return;
                    }
                    if (stats[1] == 3) {
                        setParam(2);
                        setAnimation(16 + facing);
                    } else {
                        if (stats[13] != -1) {
                            setParam(27);
                            setAnimation(targetRanges[Game.allActors[stats[13]].stats[1]][4] + facing);
                            return;
                        }
                        if (hitAnim == 18 || hitAnim == 40 || hitAnim == 48) {
                            setParam(9);
                            setAnimation(hitAnim + facing);
                            return;
                        }
                        // Hit animation 42 is scored as a grade A kill, with its popup at
                        // hero's position, even though health stays above zero.
                        if (hitAnim == 42) {
                            Game.type0Kills++;
                            Game.addActorOnLayer(new Actor((byte) 29, new int[]{Game.ammoCosts[Game.difficulty], 384}, -1,
                                    hero.posX >> 8, hero.posY >> 8, ++bestDistance), (byte) 7);
                            setParam(19);
                            setAnimation(hitAnim + facing);
                            Game.refreshHud();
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
                    prevFrame = -1;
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
        Game.font.lineSpacing = 2;
        // wrapped text: [0] holds the line count, then a pair per line with the width second
        short[] lines = Game.font.wrapText(Game.disassemble(textId), 192);
        short lineCount = lines[0];
        stats[17] = 0;
        for (int i = 0; i < lineCount; i++) {
            if (lines[2 * i + 2] > stats[17]) {
                stats[17] = lines[2 * i + 2];
            }
        }
        // Example: 3 lines, line height 10 and spacing 2 give 3*10 + 2*2 = 34.
        stats[18] = lineCount * Game.font.lineHeight() + (lineCount - 1) * Game.font.lineSpacing;
    }


    public final void setDirection(int dir) {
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
        } else if (facing == 1 && posX > hero.posX) {
            setDirection(2);
            anim = 8;
        } else if (facing == 0 && posX < hero.posX) {
            setDirection(3);
            anim = 8;
        } else {
            anim = 6;
        }
        setAnimation(anim + facing);
    }


    private boolean isBlocked(int x, int y) {
        int[] box = getCornersAt(x >> 8, y >> 8);
        for (int i = 0; i < Game.objects.length; i++) {
            Actor other;
            if ((other = Game.objects[i]) != null && other != this && other.kind == 3 && (other.flags & 0x40000) == 0
                    && Math.abs(posY - other.posY) < 5120 && rectsOverlap(box, other.getCorners())) {
                return true;
            }
        }
        return false;
    }


    private void approachTarget() {
        // This roll is drawn before the wait check, so the random stream advances on every tick,
        // even waiting ones.
        int r = Game.randomInt(100);
        // stats[14] is a wait counter: while it stays above zero the tick ends, and the tick that
        // reaches zero runs on.
        if (stats[14] > 0) {
            stats[14]--;
            if (stats[14] > 0) return;
        }

        setDirection(posX > hero.posX ? 2 : 3);
        setAnimation(0 + facing);

        // Only while posX + player.posX lies between 0 and 240 px does the actor attack or stand;
        // the code below runs only outside that band.
        if (posX + player.posX > 0 && posX + player.posX < 61440) {
            if (Math.abs(posX - hero.posX) < stats[10] + 51200 && Math.abs(posY - hero.posY) < 25600 && r < 70) {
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
            if (Game.randomInt(100) > stats[3]) {
                setAnimation(0 + facing);
                stats[14] = stats[8];
            }
        }
    }


    private void combatTick() {
        int r = Game.randomInt(100);

        avoidObstacles();

        if (stats[14] > 0) {
            stats[14]--;
            if (stats[14] > 0) return;
        }


        // Special attack: needs a nonzero stats[12], the target closer than stats[10] minus 20 px,
        // a 35% roll and an expired counterAA.
        if (stats[12] != 0 && Math.abs(posX - hero.posX) < stats[10] - 5120) {
            if (r < 35) {
                if (counterAA <= 0) {
                    setParam(11);
                    setAnimation(36 + facing);
                    return;
                }
            }
        }

        // When stats[1] is 1 the actor also backs off if the target is nearer than stats[10] minus
        // 20 px, holding a ring of stats[10] plus or minus 20 px around it.
        if (stats[1] == 1) {
            boolean away = (posX - hero.posX) > stats[10] + 5120 && posX > hero.posX
                    || (hero.posX - posX) < stats[10] - 5120 && posX < hero.posX && stats[1] == 1
                    || posX + player.posX + 5632 > 61440;
            boolean en = (posX - hero.posX) < stats[10] - 5120 && posX > hero.posX && stats[1] == 1
                    || (hero.posX - posX) > stats[10] + 5120 && posX < hero.posX
                    || posX + player.posX - 5632 < 0;
            if (away) {
                setDirection(2);
                selectAction();
            } else if (en) {
                setDirection(3);
                selectAction();
            } else if (posY - hero.posY > 5120) {
                setDirection(0);
                selectAction();
            } else if (hero.posY - posY > 5120) {
                setDirection(1);
                selectAction();
            } else {
                setDirection(posX > hero.posX ? 2 : 3);
                setAnimation(0 + facing);
            }
        } else {
            boolean fAway = (posX - hero.posX) > stats[10] + 5120 && posX > hero.posX
                    || posX + player.posX + 5632 > 61440;
            boolean eFwd = (hero.posX - posX) > stats[10] + 5120 && posX < hero.posX
                    || posX + player.posX - 5632 < 0;
            if (fAway) {
                setDirection(2);
                selectAction();
            } else if (eFwd) {
                setDirection(3);
                selectAction();
            } else if (posY - hero.posY > 5120) {
                setDirection(0);
                selectAction();
            } else if (hero.posY - posY > 5120) {
                setDirection(1);
                selectAction();
            } else {
                setDirection(posX > hero.posX ? 2 : 3);
                setAnimation(0 + facing);
            }
        }

        if (!avoidObstacles()) return;

        if (isLastFrame() || (animId >= 0 && animId <= 1)) {
            if (Game.randomInt(100) > stats[3]) {
                setAnimation(0 + facing);
                stats[14] = stats[8];
                return;
            }
        }

        if (animId >= 0 && animId <= 1) {
            // count allies standing between this actor and the target
            int nearby = 0;
            int dist = Math.abs(posX - hero.posX);
            for (int i = 0; i < Game.objects.length; i++) {
                if (Game.objects[i] != null && Game.objects[i] != this && Game.objects[i].kind == 3
                        && ((Game.objects[i].flags & 0x40000) == 0 && Math.abs(posY - Game.objects[i].posY) < 5120
                        && dist > Math.abs(posX - Game.objects[i].posX) && dist > Math.abs(Game.objects[i].posX - hero.posX)))
                    nearby++;
            }
            if (stats[12] != 0 && nearby >= 2 && Game.randomInt(100) < 35 && counterAA <= 0) {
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
            final int sxTest = (posX + player.posX - offsetX >> 8) + Game.clipLeft;

            // Lunge: 30% roll, target 76 to 116 px away horizontally and within 20 px vertically,
            // and the screen x inside the map width.
            if (Game.randomInt(10) < 3 && Math.abs(posX - hero.posX) < 29696 && Math.abs(posX - hero.posX) > 19456 && Math.abs(posY - hero.posY) < 5120 && sxTest > 0 && sxTest < Game.mapWidth) {
                // The empty branches skip the lunge whenever the actor is not facing the target.
                if (posX <= hero.posX && facing != 1) {
                } else {
                    if (posX > hero.posX && facing != 0) {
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
        if (posX + stats[9] < hero.posX) hdir = 3;
        else if (posX - stats[9] > hero.posX) hdir = 2;
        if (posY - hero.posY >= 5120) vdir = 0;
        else if (hero.posY - posY >= 5120) vdir = 1;
        setDirection(posX < hero.posX ? 3 : 2);
        if (hdir == -1 && vdir == -1) {
            setAnimation(0 + facing);
        } else {
            // A coin flip decides whether the horizontal or the vertical axis is tried first; the
            // other one is used only when the first has no offset.
            if (Game.randomInt(2) == 1) {
                setDirection(hdir != -1 ? hdir : vdir);
            } else {
                setDirection(vdir != -1 ? vdir : hdir);
            }
            selectAction();
        }

        avoidObstacles();

        if (isLastFrame() || (animId >= 0 && animId <= 1)) {
            if (Game.randomInt(100) > stats[3]) {
                setAnimation(0 + facing);
                stats[14] = stats[8];
                return;
            }
        }

        if (animId >= 0 && animId <= 1) {
            // only one ally attacks at a time
            for (int i = 0; i < Game.objects.length; i++) {
                if (Game.objects[i] != null && Game.objects[i] != this &&
                        Game.objects[i].kind == 3 && ((Game.objects[i].flags & 0x40000) == 0) &&
                        Game.objects[i].stats[0] == 6) {
                    setAnimation(0 + facing);
                    stats[14] = stats[8];
                    return;
                }
            }

            setParam(6);
            int r = Game.randomInt(10);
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
            if (Game.randomInt(100) < 60) {
                setParam(6);
                setAnimation(10 + facing);
            } else {
                setParam(23);
                setAnimation(63 + facing);
            }
            return;
        }

        {
            final int sxTest = (posX + player.posX - offsetX >> 8) + Game.clipLeft;

            if (Game.randomInt(10) < 3 && Math.abs(posX - hero.posX) < 29696 && Math.abs(posX - hero.posX) > 19456 && Math.abs(posY - hero.posY) < 5120 && sxTest > 0 && sxTest < Game.mapWidth) {
                if (posX <= hero.posX && facing != 1) {
                } else {
                    if (posX > hero.posX && facing != 0) {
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
        if (posX + stats[9] < hero.posX) hdir = 3;
        else if (posX - stats[9] > hero.posX) hdir = 2;
        // Unlike pursueTarget, a gap of exactly 20 px does not count as a vertical offset here.
        if (posY - hero.posY > 5120) vdir = 0;
        else if (hero.posY - posY > 5120) vdir = 1;
        setDirection(posX < hero.posX ? 3 : 2);
        if (hdir == -1 && vdir == -1) {
            setAnimation(0 + facing);
        } else {
            if (Game.randomInt(2) == 1) {
                setDirection(hdir != -1 ? hdir : vdir);
            } else {
                setDirection(vdir != -1 ? vdir : hdir);
            }
            selectAction();
        }

        avoidObstacles();

        if (isLastFrame() || (animId >= 0 && animId <= 1)) {
            if (Game.randomInt(100) > stats[3]) {
                setAnimation(0 + facing);
                stats[14] = stats[8];
                return;
            }
        }

        if (animId >= 0 && animId <= 1) {
            for (int i = 0; i < Game.objects.length; i++) {
                if (Game.objects[i] != null && Game.objects[i] != this &&
                        Game.objects[i].kind == 3 && ((Game.objects[i].flags & 0x40000) == 0) &&
                        Game.objects[i].stats[0] == 6) {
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
            int x = posX + dropX[stats[2]] * 1280;
            int y = posY + slotAnimIds[stats[2]] * 1280;
            if (!isPathClear(x, y, true) || isBlocked(x, y)) {
                int dir = Game.randomInt(4);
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
                if (Game.randomInt(10) < 5) {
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

        int r = Game.randomInt(stats[9]);
        // A random extra of up to stats[9] is added to the stop distance, so different actors stop
        // at different ranges.
        if (Math.abs(posX - hero.posX) > stats[9] + r) {
            setParam(5);
            setAnimation(0 + facing);
            stats[14] = stats[8];
            return;
        }

        // Moves toward larger x when the actor is already at larger x than the target, and the
        // reverse, so the gap grows.
        int dir = posX > hero.posX ? 3 : 2;
        setDirection(dir);
        selectAction();
        avoidObstacles();
    }


    private void updateStates() {
        if (this.stats[16] > 0) {
            this.stats[16] = (this.stats[16] - 1);
        }
        int oldX = this.posX;
        int oldY = this.posY;
        boolean animDone = isLastFrame();
        nextFrame();
        if (this.counterAA > 0) {
            this.counterAA -= Game.frameDelta;
        }
        // A move this tick into a blocked spot is undone, except in state 20.
        if (this.stats[0] != 20 && !isPathClear(this.posX, this.posY, false)) {
            this.posX = oldX;
            this.posY = oldY;
        }
        // Units tied to an owner are confined to its area. Leaving the owner's polygon sends them
        // to state 21. For an owner of kind 12 with stats[4] == 2, its containsPoint test is used
        // instead. States 4, 19, 20 and 21 are exempt, so an escaped unit is not re-triggered
        // every tick.
        if (this.owner != null && this.stats[0] != 20 && this.stats[0] != 19 && this.stats[0] != 21 && this.stats[0] != 4) {
            int[] ownerCorners = this.owner.getCorners();
            // State 5 is held inside by undoing this tick's move, which happens before the escape
            // test below.
            if (this.stats[0] == 5 && !containsPoint(this.posX >> 8, this.posY >> 8, ownerCorners)) {
                this.posX = oldX;
                this.posY = oldY;
            }
            if (this.owner.kind == 12 && this.owner.stats[4] == 2) {
                if (!this.owner.isOnSlope(this.posX >> 8, this.posY >> 8)) {
                    setParam(21);
                    // Animation ids come in pairs; adding side (0 or 1) picks the facing variant.
                    setAnimation(42 + this.facing);
                    Game.refreshHud();
                }
            } else if (!containsPoint(this.posX >> 8, this.posY >> 8, ownerCorners)) {
                setParam(21);
                setAnimation(42 + this.facing);
                Game.refreshHud();
            }
        }
        switch (this.stats[0]) {
            case 2:
            case 10:
            case 15:
                if (animDone) {
                    setParam(5);
                    setAnimation(0 + this.facing);
                }
                break;
            case 3:
                if (animDone || this.stats[0] == 21) {
                    setAnimation(24 + this.facing);
                    setParam(4);
                }
                break;
            case 4:
                if (animDone) {
                    if (Game.effectTimerMs <= 0) {
                        powerGauge += 10;
                    }
                    // powerGauge is capped at 33 per bar; with barCount 3 the cap is 99.
                    if (powerGauge >= 33 * barCount) {
                        powerGauge = 33 * barCount;
                    }
                    // In mode 33 the unit is kept rather than dropped. Both flag bits exclude it
                    // from the spawner's live count, and 0x40000 also shields it from knockdown.
                    // It restarts state 5 with the default cooldown.
                    if (mode == 33) {
                        this.flags |= 0x40000;
                        this.flags |= 0x80000;
                        setParam(5);
                        Game.cameraX++;
                        this.stats[5] = defaultDamage;
                        Game.refreshHud();
                        hintCooldown = 0;
                    } else {
                        this.kind = 0;
                    }
                }
                break;
            case 5:
                if (this.stats[1] == 3) {
                    chaseTarget();
                } else if ((this.stats[1] != 1 && this.stats[1] != 2) || Math.abs(this.posX - hero.posX) <= this.stats[9] || ((this.facing != 0 || hero.posX + this.stats[10] >= -player.posX + 61440) && (this.facing != 1 || hero.posX - this.stats[10] <= -player.posX))) {
                    pursueTarget();
                    if (this.stats[11] == 1 && this.animId != 10 + this.facing) {
                        setParam(5);
                        setAnimation(0 + this.facing);
                    }
                } else {
                    if (this.stats[11] == 1) {
                        approachTarget();
                    } else {
                        combatTick();
                    }
                    if (this.stats[11] == 1 && this.animId != 12 + this.facing) {
                        setParam(5);
                        setAnimation(0 + this.facing);
                    }
                }
                break;
            case 6:
                // Checked only when frame differs from prevFrame; the same gate guards projectile
                // spawning in states 8 and 26.
                if (this.prevFrame != this.frame && rectsOverlap(getHitBox(), hero.getCornersRaw())) {
                    takeDamage(this.stats[6]);
                    if ((this.stats[1] == 3 || (this.stats[1] == 4 && this.animId == 63 + this.facing && this.frame == 9)) && mode == 4) {
                        (hero.posX < this.posX ? hero : hero).facing = hero.posX < this.posX ? 1 : 0;
                        hero.setAction(38);
                    }
                }
                if (animDone) {
                    if (this.stats[1] == 3) {
                        setAnimation(65 + this.facing);
                        setParam(24);
                    } else {
                        setAnimation(0 + this.facing);
                        setParam(5);
                        this.stats[14] = this.stats[8];
                    }
                }
                break;
            case 8:
                if (this.prevFrame != this.frame) {
                    int[] hitBox = getHitBox();
                    if ((this.stats[1] == 1 || this.stats[1] == 2) && hasArea(hitBox)) {
                        int[] projFrameData = {this.stats[4], this.stats[7], this.facing, (this.posY >> 8) - hitBox[1], 0, hero.posX, hero.posY};
                        int projDirection = actionTable[this.stats[4]][0];
                        // The projectile starts at the hitbox's front edge, the left edge for side
                        // 1 and the right edge otherwise, at the shooter's foot y.
                        Actor projectile = new Actor((byte) 9, projFrameData, projDirection, this.facing == 1 ? hitBox[0] : hitBox[2], this.posY >> 8, ++bestDistance);
                        Game.putInFreeSlot(projectile, Game.explosionObjects);
                        // next points back at the shooter. updateKind9 reads it to drop linked
                        // projectiles and to change the shooter's state.
                        projectile.parent = this;
                        Game.addActor(projectile);
                    }
                }
                if (animDone) {
                    if (this.stats[1] == 1) {
                        setAnimation(32 + this.facing);
                        setParam(14);
                    } else if (this.stats[1] == 2) {
                        setAnimation(0 + this.facing);
                        setParam(5);
                        this.stats[14] = this.stats[8];
                    }
                }
                break;
            case 9:
                int[] bodyBox = getCornersRaw();
                for (int slot = 0; slot < Game.activeObjects.length; slot++) {
                    Actor victim = Game.activeObjects[slot];
                    // knock down nearby enemies that are not already down or knocked
                    if (victim != null && victim != (this) && victim.kind == 3 && (victim.flags & 0x40000) == 0 && victim.stats[0] != 9 && victim.stats[0] != 3 && victim.stats[0] != 4 && Math.abs(this.posY - victim.posY) < 5120 && rectsOverlap(bodyBox, victim.getCornersRaw())) {
                        victim.setParam(9);
                        victim.setAnimation(18 + this.facing);
                    }
                }
                if (animDone) {
                    setParam(10);
                    setAnimation(20 + this.facing);
                }
                break;
            case 11:
                if (animDone) {
                    if (this.stats[12] == 2) {
                        setDirection(this.posX > hero.posX ? 2 : 3);
                        setParam(5);
                        setAnimation(0 + this.facing);
                        // counterAA is counted down by Game.frameDelta in updateStates.
                        this.counterAA = 3000;
                        break;
                    } else {
                        // teleport next to the target, or to a free fallback spot
                        int offsetX = Game.randomInt(2) == 0 ? 2560 : -2560;
                        int offsetY = Game.randomInt(2) == 0 ? 2560 : -2560;
                        // Lands stats[10] from the target on the side opposite the actor's current
                        // one, jittered by ±10 px (2560) on each axis.
                        int candidateX = offsetX + (this.posX > hero.posX ? hero.posX - this.stats[10] : hero.posX + this.stats[10]);
                        int candidateY = offsetY + this.posY;
                        int teleMinX = this.posX;
                        int teleMinY = this.posY;
                        // The teleport spot must stay inside 0..240 px of screen x (61440 is 240
                        // << 8) and be clear. Otherwise two fallback spots around the current
                        // position are tried. If both fail, the actor stays put but still goes on
                        // to state 12.
                        if (!(candidateX + player.posX > 0 && candidateX + player.posX < 61440 && isPathClear(candidateX, candidateY, true))) {
                            int fallback = 0;
                            while (fallback < 2) {
                                int fallbackX = teleMinX + dropX[fallback + 2] * offsetX;
                                int fallbackY = teleMinY + slotAnimIds[fallback] * offsetY;
                                if (fallbackX + player.posX > 0 && fallbackX + player.posX < 61440 && isPathClear(fallbackX, fallbackY, true)) {
                                    this.posX = fallbackX;
                                    this.posY = fallbackY;
                                    break;
                                }
                                fallback++;
                            }
                        } else {
                            this.posX = candidateX;
                            this.posY = candidateY;
                        }
                        setDirection(this.posX > hero.posX ? 2 : 3);
                        setParam(12);
                        setAnimation(38 + this.facing);
                        break;
                    }
                }
                break;
            case 12:
                if (animDone) {
                    this.counterAA = 3000;
                    setParam(5);
                    setAnimation(0 + this.facing);
                }
                break;
            case 13:
            case 17:
                if (animDone) {
                    setAnimation(28 + this.facing);
                    setParam(16);
                }
                break;
            case 18:
                retreat();
                break;
            case 19:
                this.owner = null;
                // stats[19] grows by 20 + 20 × frame on each tick of state 19. When the animation
                // ends, the last tick's increment plus 120 is taken back. drawUnit shows this
                // value as a label in states 19 and 20.
                this.stats[19] += 20 + this.frame * 20;
                if (animDone) {
                    this.stats[19] -= 20 + this.frame * 20 + 120;
                    Game.playSound(10);
                    Game.playSound(10);
                    setParam(20);
                    setAnimation(46 + this.facing);
                    Game.playSound(5);
                    Game.playSound(-1);
                }
                break;
            case 20:
                if (animDone) {
                    powerGauge += 10;
                    if (powerGauge >= 33 * barCount) {
                        powerGauge = 33 * barCount;
                    }
                    this.kind = 0;
                }
                break;
            case 21:
                this.owner = null;
                // stats[20] falls by 10 per tick and is clamped at 0, which moves the unit on to
                // state 4.
                if (this.stats[20] > 0) {
                    this.stats[20] = (this.stats[20] - 10);
                }
                if (this.stats[20] <= 0) {
                    this.stats[20] = 0;
                    setAnimation(24 + this.facing);
                    setParam(4);
                    break;
                }
                break;
            case 23:
                if (hasArea(getHitBox())) {
                    Game.playSound(20);
                    Game.playSound(20);
                    takeDamage(this.stats[7]);
                    if (mode == 4) {
                        hero.setAction(35);
                    }
                    if (this.prevFrame != this.frame) {
                        Game.playSound(12);
                    }
                }
                if (animDone) {
                    setAnimation(65 + this.facing);
                    setParam(24);
                }
                break;
            case 24:
                if (animDone) {
                    setAnimation(0 + this.facing);
                    setParam(5);
                    this.stats[14] = this.stats[8];
                }
                break;
            case 25:
                int angle = Integer.MAX_VALUE;
                if (this.posX != hero.posX) {
                    // Slope |dy|/|dx| in 8.8. 443 is about tan 60° × 256 and 93 about tan 20° ×
                    // 256. When the x positions are equal the slope stays at Integer.MAX_VALUE, so
                    // a target straight above or below never triggers a shot.
                    angle = (Math.abs(this.posY - hero.posY) << 8) / Math.abs(this.posX - hero.posX);
                }
                if (Math.abs(this.posX - hero.posX) < this.stats[10] && angle < 443) {
                    setDirection(this.posX < hero.posX ? 3 : 2);
                    setParam(26);
                    Game.playSoundLooped(palette[(Game.allActors[this.stats[13]].stats[1])], 2);
                    // targetRanges row of the linked unit: [1] is the level shot, [2] the shot for a
                    // target with smaller y and [3] for larger y, and [2] == -1 means only the
                    // level shot exists. [0] is the animation the unit returns to afterwards.
                    if (targetRanges[(Game.allActors[this.stats[13]].stats[1])][2] == -1) {
                        setAnimation(targetRanges[(Game.allActors[this.stats[13]].stats[1])][1] + this.facing);
                    } else if (angle < 93) {
                        setAnimation(targetRanges[(Game.allActors[this.stats[13]].stats[1])][1] + this.facing);
                    } else if (hero.posY > this.posY) {
                        setAnimation(targetRanges[(Game.allActors[this.stats[13]].stats[1])][3] + this.facing);
                    } else {
                        setAnimation(targetRanges[(Game.allActors[this.stats[13]].stats[1])][2] + this.facing);
                    }
                    break;
                }
                break;
            case 26:
                if (this.prevFrame != this.frame) {
                    int[] hitBox3 = getHitBox();
                    if (hasArea(hitBox3)) {
                        Actor unit = Game.allActors[this.stats[13]];
                        int[] projFrameData = {soundId[unit.stats[1]], unit.stats[2], this.facing, 0, 7, hero.posX, hero.posY};
                        int projDirection = actionTable[soundId[unit.stats[1]]][0];
                        Actor projectile = new Actor((byte) 9, projFrameData, projDirection, this.facing == 1 ? hitBox3[0] : hitBox3[2], this.posY >> 8, ++bestDistance);
                        Game.putInFreeSlot(projectile, Game.explosionObjects);
                        projectile.parent = this;
                        Game.addActor(projectile);
                    }
                }
                if (animDone) {
                    setParam(25);
                    setAnimation(targetRanges[(Game.allActors[this.stats[13]].stats[1])][0] + this.facing);
                    break;
                }
                break;
            case 27:
                if (animDone) {
                    setParam(25);
                    setAnimation(targetRanges[(Game.allActors[this.stats[13]].stats[1])][0] + this.facing);
                    break;
                }
                break;
        }
        int[] collBox = getCollisionBox();
        if (hasArea(collBox)) {
            // On every tick the collision box has area, a kind 13 actor is spawned. It gets the
            // box's width and the height from the box top to the unit's foot, and is placed one
            // pixel below the foot.
            Actor effect = new Actor((byte) 13, new int[]{collBox[2] - collBox[0], (this.posY >> 8) - collBox[1], 0}, 22, collBox[0], (this.posY >> 8) + 1, ++bestDistance);
            Game.addActor(effect);
        }
    }


    private void drawUnit(Graphics g) {
        // Shift binds looser than + and -, so the whole world-plus-scroll-minus-pivot sum goes
        // from 8.8 fixed point to pixels before the camera offset is added, which keeps
        // Game.clipLeft in whole pixels.
        int drawX = (this.posX + player.posX - this.offsetX >> 8) + Game.clipLeft;
        int drawY = (this.posY + player.posY - this.offsetY >> 8) + Game.boxTop;
        if (this.stats[0] == 19 || this.stats[0] == 20) {
            drawLabel(this.stats[19], drawX, drawY - 1000 - this.stats[20]);
            return;
        }
        if (this.stats[1] == 3) {
            // Drawing a type 3 unit also records it as Game.pendingEffect, so that value depends on
            // this draw having run.
            Game.pendingEffect = this;
        }
        drawShadow(g);
        drawSprite(g);
    }

    // The current frame turned by angle degrees about (x, y): the spinning unit of states 19 and
    // 20, drawn like the rotated frame of kind 15.
    private void drawLabel(int angle, int x, int y) {
        sprites[spriteIndex].drawRotated(sprites[spriteIndex].getFrameIndex(animId, frame), x, y, x, y, angle, flags);
    }


    private void updateMode() {
        switch (this.stats[0]) {
            case 1:
                if (this.stats[16] > 0) {
                    this.stats[16] = (this.stats[16] - 1);
                    return;
                } else if (this.stats[24] > 0) {
                    this.stats[24] = (this.stats[24] - 1);
                    return;
                } else if (this.stats[19] != -1) {
                    // The spawner first waits on stats[16], then on the interval stats[24].
                    // stats[19] caps live kind 3 units (-1 means no cap), counting only those with
                    // neither flag 0x40000 nor 0x80000.
                    int curCount = 0;
                    for (int i = 0; i < Game.activeObjects.length; i++) {
                        if (Game.activeObjects[i] != null && Game.activeObjects[i].kind == 3 && (Game.activeObjects[i].flags & 0x40000) == 0 && (Game.activeObjects[i].flags & 0x80000) == 0) {
                            curCount++;
                        }
                    }
                    if (curCount >= this.stats[19]) {
                        return;
                    }
                }
                // Position is saved because the spawn animation may move the spawner; it is
                // restored after the child is made.
                this.stats[25] = this.posX;
                this.stats[26] = this.posY;
                setParam(2);
                // stats[21] == -1 means no spawn animation, so state 2 spawns on its first tick.
                if (this.stats[21] != -1) {
                    setAnimation(this.stats[21]);
                    this.prevFrame = (short) -1;
                    this.frame = (short) 0;
                    this.attackCooldown = (short) 0;
                    this.offsetX = 0;
                    this.offsetY = 0;
                }
                this.stats[24] = this.stats[17];
                return;
            case 2:
                nextFrame();
                if (this.stats[21] == -1 || isLastFrame()) {
                    int dx = this.posX >> 8;
                    int dy = this.posY >> 8;
                    int[] childData = new int[16];
                    // The child receives the spawner's stats[1..16] as its data, with the last
                    // entry forced to -1.
                    System.arraycopy(this.stats, 1, childData, 0, childData.length);
                    childData[childData.length - 1] = -1;
                    Actor child = new Actor((byte) 3, childData, this.spriteIndex, dx, dy, ++bestDistance);
                    // The child starts with stats[20] taken from stats[23], the same offset
                    // drawKind6 subtracts from y while the spawn animation plays.
                    child.stats[20] = this.stats[23];
                    child.owner = this.owner;
                    Game.putInFreeSlot(child, Game.activeObjects);
                    child.setParam(5);
                    Game.addActor(child);
                    // stats[18] counts spawns left. On the last one, the effect with id stats[20]
                    // (unless -1) is set to state 1 and the spawner is dropped.
                    this.stats[18]--;
                    this.posX = this.stats[25];
                    this.posY = this.stats[26];
                    setParam(1);
                    if (this.stats[18] <= 0) {
                        if (this.stats[20] != -1) {
                            Game.bulletActors[Game.findInSlots(this.stats[20], Game.bulletActors)].setParam(1);
                        }
                        this.kind = 0;
                        return;
                    }
                    return;
                }
                return;
        }
    }


    private void drawKind6(Graphics g) {
        switch (this.stats[0]) {
            case 2:
                if (this.stats[21] != -1) {
                    int curClipX = g.getClipX();
                    int curClipY = g.getClipY();
                    int curClipW = g.getClipWidth();
                    int curClipH = g.getClipHeight();
                    if (this.stats[22] != -1) {
                        // Clip rectangle number stats[22] (0..31, or -1 for none) is built as
                        // follows: x from cachedMinY, y from cachedMaxX, width cachedMaxY −
                        // cachedMinY, height cachedBounds − cachedMaxX, all shifted out of 8.8.
                        g.setClip((player.posX + cachedMinY[this.stats[22]]) >> 8, (player.posY + cachedMaxX[this.stats[22]]) >> 8, (cachedMaxY[this.stats[22]] - cachedMinY[this.stats[22]]) >> 8, (cachedBounds[this.stats[22]] - cachedMaxX[this.stats[22]]) >> 8);
                    }
                    int clipDrawX = (this.posX + player.posX - this.offsetX >> 8) + Game.clipLeft;
                    int clipDrawY = (this.posY + player.posY - this.offsetY >> 8) + Game.boxTop - this.stats[23];
                    sprites[this.spriteIndex].drawAnimFrame(g, this.animId, this.frame, clipDrawX, clipDrawY, this.flags & ~0x10000);
                    if (this.stats[22] != -1) {
                        // Restores the caller's clip so that later draws are not cut.
                        g.setClip(curClipX, curClipY, curClipW, curClipH);
                        return;
                    }
                    return;
                }
                return;
        }
    }


    private void updateKind9() {
        boolean animDone = isLastFrame();
        nextFrame();
        switch (this.stats[0]) {
            case 0:
                if (this.parent.kind == 2) {
                    interactNearby();
                } else {
                    interactWithPlayer();
                }
                if (animDone) {
                    if (actionTable[this.stats[1]][5] == 4) {
                        this.kind = 0;
                        return;
                    }
                    setParam(1);
                    setAnimation(actionTable[this.stats[1]][2] + this.facing);
                    if (actionTable[this.stats[1]][5] == 0) {
                        int centerX = (this.posX + player.posX - this.offsetX >> 8) + Game.clipLeft;
                        int centerY = (this.posY + player.posY - this.offsetY >> 8) + Game.boxTop - this.stats[3];
                        int targetX = (this.stats[5] + player.posX - this.offsetX >> 8) + Game.clipLeft;
                        int targetY = (this.stats[6] + player.posY - this.offsetY >> 8) + Game.boxTop;
                        // These are differences of screen positions, so scroll and camera offsets
                        // cancel. stats[7] is the vertical drop in pixels from the drawn height,
                        // stats[8] is positive when the target lies to the left, and stats[9] =
                        // |stats[8] + 6| seeds the arc parameter t.
                        this.stats[7] = targetY - centerY;
                        this.stats[8] = centerX - targetX;
                        this.stats[9] = Math.abs(this.stats[8] + 6);
                        return;
                    } else if (actionTable[this.stats[1]][5] == 5) {
                        // Vertical shot: the whole speed goes to the y step.
                        if ((this.stats[5] - this.posX >> 8) == 0) {
                            this.stats[10] = 0;
                            this.stats[11] = this.stats[4] << 8;
                            return;
                        } else {
                            // Slope dy/dx as 8.8 fixed point: the posY difference stays in 8.8
                            // while the x difference is shifted to pixels.
                            int velY = Math.abs((this.stats[6] - this.posY) / (this.stats[5] - this.posX >> 8));
                            // Splits the speed stats[4] (pixels per tick) into an x step so that
                            // the x and y steps together have that length; 65536 is 1.0 squared in
                            // 8.8. Example: slope 256 (45°) and speed 4 give isqrt(131072) = 362
                            // and an x step of 262144 / 362 = 724, about 2.83 px; the y step below
                            // is also 724.
                            this.stats[10] = (int) ((this.stats[4] << 8 << 8) / Game.isqrt(65536 + velY * velY));
                            if (this.stats[5] - this.posX < 0) {
                                this.stats[10] = -this.stats[10];
                            }
                            this.stats[11] = Math.abs((this.stats[10] * velY) >> 8);
                            if (this.stats[6] - this.posY < 0) {
                                this.stats[11] = -this.stats[11];
                                return;
                            }
                            return;
                        }
                    } else {
                        return;
                    }
                }
                return;
            case 1:
                if (actionTable[this.stats[1]][5] == 0) {
                    // parabolic arc of a thrown projectile
                    this.stats[9] = (this.stats[9] - 6);
                    if (this.stats[9] < 0) {
                        this.stats[9] = 0;
                        // Clamping t at 0 also forces animDone, so the landing branch below runs
                        // on this same tick.
                        animDone = true;
                    }
                    double gravity = -0.045d;
                    int deltaY = this.stats[7];
                    int deltaX = this.stats[8];
                    int t = this.stats[9];
                    double arc = 0.0d;
                    // Throws longer than 90 pixels use half the gravity, which gives a flatter
                    // arc.
                    if (deltaX > 90) {
                        gravity /= 2.0d;
                    }
                    if (deltaX > 0) {
                        // Parabola through start and target: at t = 0 the arc is 0 and at t =
                        // deltaX it equals deltaY, with gravity setting the curvature. t falls by
                        // 6 per tick while posX moves 1536 (6 px) per tick, so the arc follows the
                        // horizontal travel.
                        arc = (gravity * t * t) + (((deltaY - (gravity * deltaX * deltaX)) / deltaX) * t);
                        Actor actor = this;
                        actor.posX = actor.posX - 1536;
                    } else {
                        arc = (gravity * t * t) - (((deltaY - (gravity * deltaX * deltaX)) / deltaX) * t);
                        this.posX = this.posX + 1536;
                    }
                    // stats[3] is the height above the landing line; drawAtOffset subtracts it
                    // from the screen y.
                    this.stats[3] = ((this.posY - this.stats[6]) >> 8) + ((int) arc);
                }
                if (actionTable[this.stats[1]][5] == 5) {
                    this.posX += this.stats[10];
                    this.posY += this.stats[11];
                    if (actionTable[this.stats[1]][7] == 1) {
                        // Projectiles flagged in column 7 vanish as soon as their shooter leaves
                        // its firing state: state 26 for kind 3, state 4 for kind 21, and states 3
                        // or 4 for kind 24.
                        if (this.parent.kind == 3 && this.parent.stats[0] != 26) {
                            this.kind = 0;
                            return;
                        } else if (this.parent.kind == 21 && this.parent.stats[0] != 4) {
                            this.kind = 0;
                            return;
                        } else if (this.parent.kind == 24 && this.parent.stats[0] != 3 && this.parent.stats[0] != 4) {
                            this.kind = 0;
                            return;
                        }
                    }
                }
                if (this.parent.kind != 2) {
                    interactWithPlayer();
                    // Column 5 == 1 marks a projectile whose shooter must stay in state 14 or 8.
                    // When its animation ends, the shooter is sent to state 15.
                    if (actionTable[this.stats[1]][7] == 1 && actionTable[this.stats[1]][5] == 1 && this.parent.stats[0] != 14 && this.parent.stats[0] != 8) {
                        this.kind = 0;
                        return;
                    } else if (animDone && actionTable[this.stats[1]][5] == 1) {
                        this.parent.setAnimation(14 + this.parent.facing);
                        this.parent.setParam(15);
                        this.kind = 0;
                        return;
                    } else if (actionTable[this.stats[1]][5] == 2 || actionTable[this.stats[1]][5] == 3 || actionTable[this.stats[1]][5] == 5) {
                        // Straight and aimed projectiles are dropped once 22 px (5632) past a
                        // screen edge: the left edge for side 0, the right edge for side 1.
                        if (this.posX + player.posX + 5632 < 0 && this.facing == 0) {
                            this.kind = 0;
                            return;
                        } else if (this.posX + player.posX - 5632 > 61440 && this.facing == 1) {
                            this.kind = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if ((actionTable[this.stats[1]][5] != 0 && animDone) || (actionTable[this.stats[1]][5] == 0 && this.stats[9] == 0)) {
                        if (actionTable[this.stats[1]][5] == 0) {
                            this.posY = this.stats[6];
                            this.stats[3] = 0;
                        }
                        setAnimation(actionTable[this.stats[1]][3] + this.facing);
                        setParam(2);
                        return;
                    } else {
                        return;
                    }
                } else {
                    interactNearby();
                    if (this.posX + player.posX + 5632 < 0 && this.facing == 0) {
                        this.kind = 0;
                        return;
                    } else if (this.posX + player.posX - 5632 > 61440 && this.facing == 1) {
                        this.kind = 0;
                        return;
                    } else {
                        return;
                    }
                }
            case 2:
                int[] frameData = getCornersRaw();
                if (hasArea(frameData) && this.parent.kind == 2) {
                    checkHitOthers(frameData, false);
                    checkHitCarriers(frameData, false, this.stats[2], null, -1);
                } else if (this.parent.kind != 2) {
                    interactWithPlayer();
                }
                if (animDone) {
                    this.kind = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }


    private void drawAtOffset(Graphics g) {
        int drawX = (this.posX + player.posX - this.offsetX >> 8) + Game.clipLeft;
        int drawY = (this.posY + player.posY - this.offsetY >> 8) + Game.boxTop - this.stats[3];
        sprites[this.spriteIndex].drawAnimFrame(g, this.animId, this.frame, drawX, drawY, this.flags & ~0x10000);
    }


    private void interactNearby() {
        int[] bounds = getCornersRaw();
        Actor obj;
        for (int i = 0; i < Game.objects.length; i++) {
            if ((obj = Game.objects[i]) != null) {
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
        if ((obj = Game.bossActor) != null && obj.kind == 21) {
            int[] targetBounds = obj.getCornersRaw();
            if (Math.abs(obj.posY - posY) < 5120
                    && rectsOverlap(targetBounds, bounds)) {
                obj.applyHit(stats[2], (targetBounds[0] + targetBounds[2]) / 2, (posY >> 8) - stats[3]);
                if (actionTable[stats[1]][5] == 2) {
                    setAnimation(actionTable[stats[1]][3] + facing);
                    setParam(2);
                }
            }
        }
        if ((obj = Game.exitActor) != null && obj.kind == 24) {
            int[] targetBounds = obj.getCornersRaw();
            if (rectsOverlap(targetBounds, bounds)) {
                obj.spawnHitEffect(stats[2], (targetBounds[0] + targetBounds[2]) / 2, (posY >> 8) - stats[3]);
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
            // While hero has a kind 15 owner, the owner takes the hit in place of hero, with
            // no vertical range check.
            if ((obj = hero.owner) != null && obj.kind == 15) {
                if (rectsOverlap(obj.getCornersRaw(), bounds)) {
                    obj.takeContactDamage(stats[2]);
                    if (actionTable[stats[1]][5] == 2) {
                        setAnimation(actionTable[stats[1]][3] + facing);
                        setParam(2);
                    }
                }
            } else if (Math.abs(hero.posY - posY) < 5120
                    && rectsOverlap(hero.getCornersRaw(), bounds)) {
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
                    Game.setPowerUpType(4);
                    Game.setPowerUpLevel(4);
                    for (int i = 0; i < Game.objects.length; i++) {
                        if ((obj = Game.objects[i]) != null && obj.kind == 3 && (obj.flags & 0x40000) == 0
                                && rectsOverlap(bounds, obj.getCornersRaw())) {
                            obj.takeHit(stats[3], 18, 3);
                        }
                    }
                    checkHitOthers(bounds, false);
                    checkHitCarriers(bounds, false, stats[3], null, -1);
                    if ((obj2 = Game.bossActor) != null && obj2.kind == 21) {
                        int[] targetBounds = obj2.getCornersRaw();
                        if (Math.abs(obj2.posY - posY) < 5120
                                && rectsOverlap(targetBounds, bounds)) {
                            // Boss and obstacle hits are placed at this actor's pixel x and its
                            // pixel y raised by stats[2].
                            obj2.applyHit(stats[3], posX >> 8, (posY >> 8) - stats[2]);
                        }
                    }
                    if ((obj2 = Game.exitActor) != null && obj2.kind == 24) {
                        int[] targetBounds = obj2.getCornersRaw();
                        if (rectsOverlap(targetBounds, bounds)) {
                            obj2.spawnHitEffect(stats[3], posX >> 8, (posY >> 8) - stats[2]);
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
        int drawX = (posX + player.posX - offsetX >> 8) + Game.clipLeft;
        int drawY = (posY + player.posY - offsetY >> 8) + Game.boxTop - stats[2];
        sprites[spriteIndex].drawAnimFrame(graphics, animId, frame, drawX, drawY, flags);
    }


    private void updateKind14() {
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
        for (int i = 0; i < Game.objects.length; i++) {
            if ((obj = Game.objects[i]) != null && obj.kind == 3 && (obj.flags & 0x40000) == 0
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
                if (Math.abs(posX - hero.posX) < 8448
                        && Math.abs((posY - (stats[2] << 8)) - (hero.posY - (gridSize << 8))) < 5632) {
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
                    Game.playSound(17);
                    return;
                }
                break;
            case 2:
                // Each update moves one fifth of the remaining distance toward screen point (215,
                // 20) in pixels (55040 and 5120 in 8.8). The item is collected once it is within 5
                // pixels on either axis, not both.
                if (Math.abs(posX + player.posX - 55040) < 1280
                        || Math.abs(posY + player.posY - 5120) < 1280) {
                    Game.itemsCollected++;
                    Game.dirtyFlags |= 2;
                    this.kind = 0;
                }
                posX += (55040 - posX - player.posX) / 5;
                posY += (5120 - posY - player.posY) / 5;
                break;
        }
    }


    private void drawSpriteRaw(Graphics graphics) {
        int drawX = (posX + player.posX >> 8) + Game.clipLeft;
        int drawY = (posY + player.posY >> 8) + Game.boxTop - stats[2];
        sprites[spriteIndex].drawAnimFrame(graphics, animId, frame, drawX, drawY, flags & ~0x10000);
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
                    Game.setLevelActive(stats[1], false);
                } else {
                    Game.loadLevelById(stats[1]);
                }
                return;
            case 101:
                int cameraTargetIndex = Game.findActorById(stats[2]);
                Game.cameraTarget = cameraTargetIndex == -1 ? null : Game.allActors[cameraTargetIndex];
                Game.cameraMode = (byte) stats[1];
                Game.bonusScore = stats[3];
                Game.bonusRound = stats[4];
                flags &= -16385;
                return;
            case 102:
                int index3 = Game.findActorById(stats[1]);
                Game.allActors[index3].setParam(1);
                companion.setAnimation(4);
                flags &= -16385;
                return;
            case 104:
                // Only one trigger can be active at a time. A second one puts back 0x1000 and
                // clears 0x4000, so it is tried again on a later bounds check.
                if (Game.activeEntity != null) {
                    flags &= -16385;
                    flags |= 4096;
                    return;
                }
                Game.activeEntity = this;
                Game.bonusTimerMs = 0L;
                Game.cameraX = 0;
                flags &= -16385;
                if (Game.activeEntity.stats[2] == 3 || Game.activeEntity.stats[2] == 6) {
                    (Game.activeEntity.stats[2] == 6 ? hero : hero).setAction(Game.activeEntity.stats[2] == 6 ? 51 : 32);
                    // Setting player.posX to -posX draws this trigger at the origin column.
                    // hero then sits 30 pixels to its right (30*256 in 8.8) on row 310.
                    player.posX = -posX;
                    hero.posY = 310 << 8;
                    hero.posX = -player.posX + 30*256;
                    Game.bonusTimerMs = 0L;
                    effectActor.setAnimation(37);
                    if (targetActor != null)
                        targetActor.kind = 0;
                }
                if (Game.activeEntity.stats[2] == 5) {
                    hero.setAction(49);
                    Game.bonusTimerMs = 0L;
                    player.posX = -posX;
                    hero.posY = 310 << 8;
                    hero.posX = -player.posX + 20*256;
                    Game.sceneLocked = true;
                    if (targetActor != null)
                        targetActor.kind = 0;
                }
                if (Game.activeEntity.stats[2] == 10) {
                    hero.setAction(56);
                    hero.posX = Game.barrierActor.posX - 50*256;
                    hero.posY = Game.barrierActor.posY;
                    attackCount = -256 * 64;
                    if (targetActor != null)
                        targetActor.kind = 0;
                }
                if (Game.activeEntity.stats[2] == 9) {
                    leaderActor = null;
                    lowerSprite = null;
                    hero.setAction(0);
                }
                return;
            case 105:
                if (stats[1] == 1) {
                    if (mode == 2) {
                        return;
                    }
                    Game.stopSound();
                    if (mode == 30) {
                        Game.pendingMode = 30;
                        kindCountE = stats[2];
                    } else {
                        hero.setAction(57);
                        if (targetActor != null) {
                            targetActor.kind = 0;
                            targetActor = null;
                        }
                        kindCountE = stats[2];
                        Game.playSound(25);
                    }
                    return;
                } else if (stats[1] == 0) {
                    // The player is moved to the centre of this trigger's box only while
                    // saveRespawn runs, so the respawn point is recorded there. The real position
                    // is put back at once.
                    int[] bounds = getBounds();
                    int oldX = hero.posX;
                    int oldY = hero.posY;
                    hero.posX = (bounds[0] + bounds[2]) / 2;
                    hero.posY = (bounds[1] + bounds[3]) / 2;
                    Game.saveCharacter();
                    hero.posX = oldX;
                    hero.posY = oldY;
                    return;
                } else if (stats[1] == 2) {
                    Game.counters[2] = 2;
                    if (barCount < 1) {
                        barCount = 1;
                    }
                    if (powerGauge < stats[2]) {
                        powerGauge = stats[2];
                        return;
                    }
                    return;
                }
                if (stats[1] == 3) {
                    Actor obj;
                    for (int i = 0; i < Game.objects.length; i++) {
                        if ((obj = Game.objects[i]) != null && obj.objectId == stats[2]) {
                            obj.setParam(2);
                            return;
                        }
                    }
                    return;
                } else if (stats[1] == 4) {
                    Game.bonusTimerMs = 0L;
                    hero.setAction(39);
                    if (stats[2] == 1) {
                        gaugeBlinkTimer = 24;
                        bossActive = true;
                    } else {
                        bossActive = false;
                    }
                } else if (stats[1] == 5) {
                    hero.setAction(0);
                    if (stats[2] == 1) {
                        bossActive = false;
                    }
                } else if (stats[1] == 6) {
                    if (Game.exitActor != null && Game.exitActor.stats[0] != 8) {
                        Game.exitActor.setParam(0);
                        Game.exitActor.setAnimation(0);
                    }
                    return;
                } else if (stats[1] == 7) {
                    if (hero.owner != null && hero.owner.kind == 15) {
                        hero.owner.stats[9] = stats[2] << 8;
                        hero.owner.stats[10] = stats[2] << 8;
                    }
                    return;
                }
                return;
            case 106:
                Game.activeDialog = this;
                Game.activeTimerMs = 0L;
                flags &= -16385;
                return;
            case 107:
                int indexc = Game.findActorById(stats[1]);
                Game.allActors[indexc].setParam(1);
                Game.allActors[indexc].stats[10] = 0;
                flags &= -16385;
                return;
            case 108:
                int index22 = Game.findActorById(stats[1]);
                Game.allActors[index22].setParam(1);
                Game.allActors[index22].stats[5] = 0;
                flags &= -16385;
                return;
        }
    }


    private void checkTriggerBounds() {
        if ((flags & 0x1000) == 0) {
            return;
        }
        int playerX = hero.posX;
        int playerY = hero.posY;
        if (kind == 100) {
            // stats[4] caches an index into sceneActors. The index is trusted only while that slot
            // still holds the actor whose objectId is stats[2]; otherwise it is looked up again,
            // and -1 means not found, so nothing fires.
            if (stats[4] == -1 || Game.allActors[stats[4]] == null || Game.allActors[stats[4]].objectId != stats[2]) {
                stats[4] = Game.findActorById(stats[2]);
            }
            if (stats[4] == -1) {
                return;
            }
            Actor obj;
            playerX = (obj = Game.allActors[stats[4]]).posX;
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


    public static boolean containsPoint(int x, int y, int[] rect) {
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
        // isOnScreen may ask about.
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
        if (bounds[0] + dx - (Game.clipWidth << 8) >= 0 || bounds[2] + dx < 0) {
            return;
        }
        if (bounds[1] + dy - (Game.bottomLimit << 8) >= 0 || bounds[3] + dy < 0) {
            return;
        }
        counterAB = 15;
    }


    public final boolean isOnScreen(int mask) {
        if ((counterAB & mask) != 0) {
            return true;
        }
        return false;
    }

    // box is in world pixels, as getCorners gives it; any overlap with the screen counts, as in
    // updateVisibility.
    private boolean isOnScreen(int[] box) {
        int dx = player.posX >> 8;
        int dy = player.posY >> 8;
        if (box[0] + dx - Game.clipWidth >= 0 || box[2] + dx < 0) {
            return false;
        }
        return box[1] + dy - Game.bottomLimit < 0 && box[3] + dy >= 0;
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
                    setSpeech(value1, value2);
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
        Game.font.lineSpacing = 2;
        short[] sizes;
        short length = (sizes = Game.font.wrapText(Game.disassemble(textId), 192))[0];
        stats[1] = 0;
        for (int i = 0; i < length; i++) {
            if (sizes[2 * i + 2] > stats[1]) {
                stats[1] = sizes[2 * i + 2];
            }
        }
        stats[2] = length * Game.font.lineHeight() + (length - 1) * Game.font.lineSpacing;
    }


    private void drawSprite(Graphics graphics) {
        int drawX = ((posX + player.posX - offsetX) >> 8) + Game.clipLeft;
        int drawY = ((posY + player.posY - offsetY) >> 8) + Game.boxTop;
        if (kind == 2) {
            drawY -= gridSize;
            if (Game.currentMode == 4 && Game.levelPhase == 0) {
                if (Game.dragActive && ((inputDirection == 2 && drawX < Game.limitLeft)
                        || (inputDirection == 3 && drawX > Game.limitRight)
                        || (inputDirection == 0 && drawY < Game.limitY)
                        || (inputDirection == 1 && drawY > Game.limitY))) {
                    // Moving past the limit in the held direction drops the grip and zeroes its
                    // rectangle before the new anchor is stored.
                    Game.delayCount = Game.delayTimer = Game.reverbLevel = Game.reverbTimer = 0;
                    Game.dragActive = false;
                }
                Game.dragRefX = drawX;
                Game.dragRefY = drawY;
            }
        }
        if (kind == 3) {
            drawY -= stats[20];
        }
        sprites[spriteIndex].drawAnimFrame(graphics, animId, frame, drawX, drawY, flags & ~0x10000);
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
        SpriteSheet.prepareGraphics(graphics);
        int[] bounds = getBounds();

        bx = (posX - offsetX >> 8) - (width / 2);
        if (bx < 9) {
            bx = 9;
        }
        bx += (player.posX >> 8) + Game.clipLeft;
        by = ((bounds[1] + player.posY) >> 8) + Game.boxTop;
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
        final int screenX = ((posX + player.posX - offsetX) >> 8) + Game.clipLeft;
        if (bx < Game.clipLeft) {
            bx = ((Game.clipLeft < bx + (bw / 2)) ? Game.clipLeft : bx + (bw / 2)) + 2;
        }
        if (bx + bw > Game.clipLeft + Game.clipWidth) {
            if (((Game.clipLeft + Game.clipWidth) - bw) > (bx - (bw / 2))) {
                bx = (Game.clipLeft + Game.clipWidth) - bw;
            } else {
                bx -= bw / 2;
            }
            bx -= 3;
        }

        graphics.setClip(Game.clipLeft, Game.boxTop, Game.clipWidth, Game.bottomLimit);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(bx, by, bw + 1, bh + 1);
        graphics.setColor(this == hero ? 0xFF0000 : 0x0000FF);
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
        Game.sprites[10].drawOverlay(57, screenX, by + bh + 1, 0);

        Game.font.setPalette(4);
        Game.font.lineSpacing = 3;
        byte[] icon = Game.disassemble(iconId);
        short[] line = Game.font.wrapText(icon, 192);

        Game.font.drawText(icon, line, bx + 3, by + 3, 0, -1, 20);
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
        // The scale is fixed at 60 px, so power 99 fills three segments whatever barCount is.
        // Once pips runs out, the remaining widths are zero or negative and fillRect draws
        // nothing.
        for (int slot = 1; slot <= barCount; slot++) {
            sprites[8].drawFrame(graphics, 7, x, y, 0);
            graphics.setColor(0xFFF95C);
            graphics.fillRect(x + 3, y + 2, (pips > 20 ? 20 : pips) - 2, 1);
            graphics.setColor(0xFFD800);
            graphics.fillRect(x + 2, y + 3, pips > 20 ? 20 : pips, 8);
            graphics.setColor(0xFFA200);
            graphics.fillRect(x + 3, y + 11, (pips > 20 ? 20 : pips) - 2, 1);
            pips -= 20;
            x += 24;
        }
        Game.pauseIconX = x - 2 - 8;
        int index = 4;
        cursorActor.setAnimation(powerGauge >= 33 ? index : 5);
        if (barCount > 0) {
            cursorActor.drawAt(graphics, x - 20 - 4, y);
        }
        // The frame advances even when barCount is 0 and nothing is drawn.
        cursorActor.nextFrame();
    }


    private boolean checkHitOthers(int[] box, boolean limitRange) {
        boolean hit = false;
        if (!hasArea(box)) {
            return false;
        }
        for (int i = 0; i < Game.doorActors.length; i++) {
            Actor other = Game.doorActors[i];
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
        for (int i = 0; i < Game.enemyList.length; i++) {
            Actor platform = Game.enemyList[i];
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
                platform.damagePlatform(action);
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
        if (Game.levelPhase != 0) {
            return;
        }
        if (stats[0] != -1) {
            // hero's x is checked against cachedMinY..cachedMaxY and its y against
            // cachedMaxX..cachedBounds. A stats[0] of -1 draws with no check.
            if (hero.posX < cachedMinY[stats[0]]) {
                return;
            }
            if (hero.posX > cachedMaxY[stats[0]]) {
                return;
            }
            if (hero.posY < cachedMaxX[stats[0]]) {
                return;
            }
            if (hero.posY > cachedBounds[stats[0]]) {
                return;
            }
        }
        drawSelf(graphics);
    }


    private void drawKind7(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int drawX = (posX + player.posX >> 8) + Game.clipLeft;
        int drawY = (posY + player.posY >> 8) + Game.boxTop;
        int clipW = stats[1];
        int clipH = stats[2];
        // Only the left and top edges are trimmed. A rectangle lying wholly beyond them returns
        // before setClip, so the caller's clip is left unchanged.
        if (drawX < Game.clipLeft) {
            clipW -= Game.clipLeft - drawX;
            if (clipW <= 0) {
                return;
            }
            drawX = Game.clipLeft;
        }
        if (drawY < Game.boxTop) {
            clipH -= Game.boxTop - drawY;
            if (clipH <= 0) {
                return;
            }
            drawY = Game.boxTop;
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
            sprites[spriteIndex].drawFrame(graphics, stats[1], (posX + player.posX >> 8) + Game.clipLeft, (posY + player.posY >> 8) + Game.boxTop, 0);
            return;
        }
        nextFrame();
        drawSelf(graphics);
    }


    private void updateCrate() {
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
                    if (Game.activeEntity != null && Game.activeEntity.stats[2] == 1) {
                        Game.cameraX++;
                        Game.refreshHud();
                    }
                }
                int linkIdx = stats[14];
                int sfx;
                // Clearing stats[15] to -1 makes this spawn happen only once.
                if ((sfx = stats[15]) != -1) {
                    Game.addActor(new Actor((byte) 13, new int[]{sfx, stats[6], 100}, 22, posX >> 8, (posY >> 8) + 1, ++bestDistance));
                    stats[15] = -1;
                }
                // The linked platform at stats[14] takes its own stats[8] as damage on every tick
                // of this state.
                if (linkIdx != -1) {
                    Game.enemyList[linkIdx].damagePlatform(Game.enemyList[linkIdx].stats[8]);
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
                    if (Game.activeEntity != null && Game.activeEntity.stats[2] == 1) {
                        Game.cameraX++;
                        Game.refreshHud();
                    }
                }
                if ((linkIdx = stats[14]) != -1) {
                    Game.enemyList[linkIdx].damagePlatform(Game.enemyList[linkIdx].stats[8]);
                }
                // stats[18] counts ticks in the state, so stats[17] grows by 20 more on each tick
                // than on the one before.
                stats[17] += 20 + stats[18] * 20;
                if (stats[18] == 8) {
                    stats[17] -= 20 + frame * 20 + 120;
                    Game.playSound(10);
                    Game.stopPlayerIfCurrent(10);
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
        int drawX = ((posX + player.posX - offsetX) >> 8) + Game.clipLeft;
        // stats[6] raises the drawing by that many pixels.
        int drawY = ((posY + player.posY - offsetY) >> 8) + Game.boxTop - stats[6];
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
                sprites[spriteIndex].drawRotated(stats[5], drawX + stats[8], drawY + stats[9], drawX, drawY, stats[7], flags);
                return;
            case 6:
                sprites[spriteIndex].drawAnimFrame(graphics, animId, frame, drawX, drawY, flags & ~0x10000);
                return;
            case 7:
            case 8:
                sprites[spriteIndex].drawRotated(stats[5], stats[17], drawX, drawY - 1000, 0);
                break;
            default:
                break;
        }
    }


    // Four corners of the current cell, rotated by stats[7], as x/y pairs in world pixels.
    private int[] computeCorners(int px, int py) {
        // The >> 8 converts from 8-bit fixed point after adding the player offset, so results can
        // differ by one pixel from converting each part separately.
        int sx = ((px + player.posX - offsetX) >> 8) + Game.clipLeft;
        int sy = ((py + player.posY - offsetY) >> 8) + Game.boxTop;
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
        // The >> 8 after each product assumes Game.sinDeg and Game.cosDeg are scaled by 256. Rotation is
        // about the point (stats[8], stats[9]) from the draw position, which is raised by
        // stats[6].
        int sinV = Game.sinDeg(angle);
        int cosV = Game.cosDeg(angle);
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
                if (Game.activeEntity != null && Game.activeEntity.stats[2] == 1) {
                    Game.cameraX++;
                    Game.refreshHud();
                }
                return false;
            }
        }
        // Joins the previous and current boxes into one outline, so a fast move cannot step over a
        // target between ticks.
        int[] contact = selectContactEdges(myBox, curBox);
        int[] corners = getCorners();
        for (int j = 0; j < Game.activeObjects.length; j++) {
            Actor other = Game.activeObjects[j];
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
                        other.takeHit(100, 18, 3);
                    } else if (checkEdge) {
                        other.takeHit(100, 18, 3);
                        posX = other.posX;
                        setParam(6);
                        setAnimation(stats[2]);
                    } else {
                        other.takeHit(50, 16, 3);
                    }
                }
            }
        }
        for (int j = 0; j < Game.doorActors.length; j++) {
            Actor other = Game.doorActors[j];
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
        if (mode == 18 && hero.frame == 3 && hero.prevFrame != hero.frame) {
            moved = true;
        }
        // With stats[4] == 1, any contact, including the hero case above, ends this actor.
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


	private void drawHitbox() {
		int[] hitbox = getCorners();
		int[] points;
		// Both bounds start at the first x, then widen to the smallest and largest x among the
		// even-indexed entries.
		int left = (points = computeCorners(posX, posY))[0], right = points[0];
		for (int i = 0; i < points.length / 2; i++) {
			if (points[i * 2] < left)
				left = points[i * 2];
			if (points[i * 2] > right)
				right = points[i * 2];
		}
		drawTiledBox(left, hitbox[1] + stats[6], right - left, hitbox[3] - hitbox[1]);
	}


	// The box is built from 9x6 pixel tiles: corners, edges and a filled middle
	private void drawTiledBox(int x, int y, int width, int height) {
		Game.sprites[7].setPalette(Game.difficultyTable[Game.currentLevel]);

		// Trim to whole 9-pixel tiles and move x right by half the remainder to keep the box
		// centred, e.g. width 40 leaves 4, so x += 2 and width becomes 36.
		if (width % 9 != 0) {
			x += width % 9 >> 1;
			width -= width % 9;
		}
		// Same for 6-pixel rows, e.g. height 20 leaves 2, so y += 1 and height becomes 18.
		if (height % 6 != 0) {
			y += height % 6 >> 1;
			height -= height % 6;
		}
		int centerY = y + height / 2;

		// Two tiles each way is the minimum, so the corner tiles never overlap; at exactly 18x12
		// the edge and middle loops draw nothing.
		if (width < 18)
			width = 18;
		if (height < 12)
			height = 12;

		// Positions are 8.8 fixed point, so the local box is shifted left 8 bits, offset by the
		// player and this actor's offset, then shifted back to pixels before adding the view
		// origin.
		int left = ((x << 8) + player.posX - offsetX >> 8) + Game.clipLeft;
		int top = ((centerY << 8) + player.posY - offsetY >> 8) + Game.boxTop;
		int right = ((x + width << 8) + player.posX - offsetX >> 8) + Game.clipLeft;
		int bottom = ((centerY + height << 8) + player.posY - offsetY >> 8) + Game.boxTop;

		//Top row
		sprites[7].drawFrame(2, left, top, 0);

		for (int i = left + 9; i < right - 9; i += 9)
			sprites[7].drawFrame(6, i, top, 0);

		sprites[7].drawFrame(3, right - 9, top, 0);

		//Middle rows
		for (int i = top + 6; i < bottom - 6; i += 6) {
			sprites[7].drawFrame(8, left, i, 0);
			for (int j = left + 9; j < right - 9; j += 9)
				sprites[7].drawFrame(10, j, i, 0);
			sprites[7].drawFrame(9, right - 9, i, 0);
		}

		//Bottom row
		sprites[7].drawFrame(4, left, bottom - 6, 0);

		for (int i = left + 9; i < right - 9; i += 9)
			sprites[7].drawFrame(7, i, bottom - 6, 0);

		sprites[7].drawFrame(5, right - 9, bottom - 6, 0);
	}


	private void drawMarkers() {
		int[] corners = computeCorners(posX, posY);
		for (int i = 0; i < corners.length / 2; i++)
			sprites[22].drawFrame(16 + Game.animTick % 2, corners[i * 2] + (player.posX >> 8), corners[i * 2 + 1] + (player.posY >> 8), stats[10] > 0 ? 0 : 1);
	}


	private void updateByState() {
		// Flag 0x20000 is set only for the nextFrame call in state 4 and cleared right after.
		if (stats[0] == 4)
			flags |= 0x20000;
		nextFrame();
		if (stats[0] == 4)
			flags &= ~0x20000;
		switch (stats[0]) {
		case 0:
			return;
		case 1: {
			int target;
			if ((target = stats[3]) != -1)
				Game.enemyList[target].damagePlatform(Game.enemyList[target].stats[8]);
			if (stats[7] != -1) {
				// stats[7], stats[6] and stats[3] are one-shot requests; resetting stats[7] and
				// stats[6] to -1 keeps them from firing again next tick.
				Game.addActor(new Actor((byte) 13, new int[] { stats[7], stats[12], 100 }, 22, posX >> 8, (posY >> 8) + 1, ++bestDistance));
				stats[7] = -1;
			}
			int[] rawCorners = getCornersRaw();
			int[] corners;
			if (isOnScreen(corners = getCorners())) {
				for (int i = 0; i < Game.activeObjects.length; i++) {
					Actor giant;
					if ((giant = Game.activeObjects[i]) != null && giant.kind == 3 && (giant.flags & 0x40000) == 0 && containsPoint(giant.posX >> 8, giant.posY >> 8, corners)) {
						if (giant.stats[20] == 0 && rectsOverlap(rawCorners, giant.getCornersRaw()))
							giant.takeHit(Integer.MAX_VALUE, 18, 3);
						if (giant.stats[20] != 0) {
							giant.takeHit(Integer.MAX_VALUE, 18, 3);
							giant.stats[20] = corners[1] - rawCorners[1];
						}
					}
				}
			}
			if (stats[6] != -1) {
				Game.setLevelActive(stats[6], false);
				stats[6] = -1;
			}
			if (hasSingleTickStartFrame() && stats[5] == 1 && Game.activeEntity != null && Game.activeEntity.stats[2] == 2) {
				Game.cameraX++;
				Game.refreshHud();
			}
			if (isLastFrame()) {
				kind = 0;
				return;
			}
			break;
		}
		case 2:
			// State 2 moves everything it owns by stats[5] pixels per tick, both the position and
			// animationFrames[0] and [2], so carried actors stay in step with it. This actor moves
			// last.
			if (mode != 30 && hero.owner == this) {
				hero.posX += stats[5] << 8;
				if (hero.animationFrames != null) {
					hero.animationFrames[0] += stats[5] << 8;
					hero.animationFrames[2] += stats[5] << 8;
				}
			}
			for (int i = 0; i < Game.boxActors.length; i++) {
				Actor interpolator;
				if ((interpolator = Game.boxActors[i]) != null && interpolator.kind == 15 && interpolator.owner != null && interpolator.owner == this && interpolator.stats[0] != 4) {
					interpolator.posX += stats[5] << 8;
					if (interpolator.animationFrames != null) {
						interpolator.animationFrames[0] += stats[5] << 8;
						interpolator.animationFrames[2] += stats[5] << 8;
					}
				}
			}
			for (int i = 0; i < Game.activeObjects.length; i++) {
				Actor giant;
				if ((giant = Game.activeObjects[i]) != null && giant.kind == 3 && giant.owner != null && giant.owner == this) {
					giant.posX += stats[5] << 8;
					if (giant.animationFrames != null) {
						giant.animationFrames[0] += stats[5] << 8;
						giant.animationFrames[2] += stats[5] << 8;
					}
				}
			}
			for (int i = 0; i < Game.bulletActors.length; i++) {
				Actor carried;
				if ((carried = Game.bulletActors[i]) != null && carried.kind == 6 && carried.owner != null && carried.owner == this) {
					carried.posX += stats[5] << 8;
					carried.stats[25] += stats[5] << 8;
					if (carried.animationFrames != null) {
						carried.animationFrames[0] += stats[5] << 8;
						carried.animationFrames[2] += stats[5] << 8;
					}
				}
			}
			for (int i = 0; i < Game.pickupActors.length; i++) {
				Actor item;
				if ((item = Game.pickupActors[i]) != null && item.kind == 4 && item.owner != null && item.owner == this) {
					item.posX += stats[5] << 8;
					if (item.animationFrames != null) {
						item.animationFrames[0] += stats[5] << 8;
						item.animationFrames[2] += stats[5] << 8;
					}
				}
			}
			for (int i = 0; i < Game.effectCount; i++) {
				if (Game.effects[i].owner == this) {
					Game.effects[i].posX += stats[5] << 8;
					Game.effects[i].animationFrames[0] += stats[5] << 8;
					Game.effects[i].animationFrames[2] += stats[5] << 8;
				}
			}
			posX += stats[5] << 8;
			return;
		case 3:
			if (isLastFrame()) {
				setParam(0);
				setAnimation(stats[1]);
				return;
			}
			break;
		case 4: {
			int[] rawCorners = getCornersRaw();
			for (int i = 0; i < Game.activeObjects.length; i++) {
				Actor giant;
				// 5120 in 8.8 fixed point is 20 pixels of vertical distance.
				if ((giant = Game.activeObjects[i]) != null && giant.kind == 3 && (giant.flags & 0x40000) == 0 && Math.abs(posY - giant.posY) < 5120 && rectsOverlap(rawCorners, giant.getCornersRaw()))
					damagePlatform(stats[8]);
			}
			if (isLastFrame())
				damagePlatform(stats[8]);
			break;
		}
		default:
			break;
		}
	}


	private void damagePlatform(int hit) {
		// stats[8] is the remaining amount. At zero or below, switch to state 1 with animation
		// stats[2]; otherwise switch to state 3 with animation stats[9], unless stats[9] is -1.
		stats[8] -= hit;
		if (stats[8] <= 0) {
			setParam(1);
			setAnimation(stats[2]);
		}
		else {
			if (stats[9] == -1)
				return;
			setParam(3);
			setAnimation(stats[9]);
		}
	}


	// Accepts points inside the rectangle sheared sideways along its height
	private boolean isOnSlope(int x, int y) {
		int[] hitRect = getCorners();
		if (y > hitRect[1] && y < hitRect[3]) {
			// The shift grows with distance above the bottom edge: 0 at the bottom, and 65 pixels
			// left for a point 22 pixels above it. Integer division truncates.
			y = (hitRect[3] - y) * 65 / 22;
			return x > (hitRect[0] - y) && x < (hitRect[2] - y);
		}
		return false;
	}


	private void updateKind15() {
		// Read before nextFrame so state 1 changes only after its last frame has been shown.
		boolean lastFrame = isLastFrame();
		nextFrame();
		switch (stats[0]) {
			case 1:
				if (lastFrame) {
					setParam(2);
					if (stats[13] == 1)
						setAnimation(6);
					else
						setAnimation(3);
				}
				break;
			case 2: {
				// Speed stats[10] moves toward stats[9] by 100 per tick without overshooting, e.g.
				// 0 to 250 goes 100, 200, 250.
				if (stats[10] < stats[9]) {
					stats[10] += 100;
					if (stats[10] > stats[9])
						stats[10] = stats[9];
				}
				if (stats[10] > stats[9]) {
					stats[10] -= 100;
					if (stats[10] < stats[9])
						stats[10] = stats[9];
				}
				if (stats[13] == 1 && Game.soundTimer <= 0) {
					Game.playSound(6);
				}
				if ((Game.heldKeys & directionMasks[0]) != 0) {
					setAnimation(stats[13] == 1 ? 6 : 2);
					posY -= stats[11] << 8;
				} else if ((Game.heldKeys & directionMasks[1]) != 0) {
					setAnimation(stats[13] == 1 ? 6 : 4);
					posY += stats[11] << 8;
				} else
					setAnimation(stats[13] == 1 ? 6 : 3);
				posX += stats[10];
				Game.cameraEnabled = true;

				int[] hitRect = getCorners();
				// Keeps the actor 120 pixels from the left edge of its hit rectangle on screen.
				Game.cameraLeadX = (120) - ((posX >> 8) - hitRect[0]);
				Game.cameraLeadY = 0;

				if (isOnScreen(hitRect)) {
					stompEnemies();
					handleCollisions();

					for (int i = 0; i < Game.enemyList.length; i++) {
						Actor enemy;
						if ((enemy = Game.enemyList[i]) != null && enemy.kind == 12 && enemy.stats[0] != 1) {
							int[] hitBox = enemy.getCorners();
							// A type 0 enemy and this actor damage each other by the enemy's
							// stats[8].
							if (enemy.stats[4] == 0 && isOnScreen(hitBox) && rectsOverlap(hitRect, hitBox)) {
								takeContactDamage(enemy.stats[8]);
								enemy.damagePlatform(enemy.stats[8]);
							}
							if ((enemy.stats[4] == 3 || enemy.stats[4] == 2) && rectsOverlap(hitRect, hitBox) && posY >> 8 > hitBox[1] && posY >> 8 < hitBox[3]) {
								// If the overlap is deeper than one tick of movement, the contact
								// is from the side and causes damage; otherwise a type 3 enemy is
								// latched onto as owner. Only the first matching enemy is handled.
								if ((hitRect[2] - hitBox[0]) > (stats[10] >> 8)) {
									takeContactDamage(stats[15]);
									break;
								}
								else if (enemy.stats[4] == 3) {
									setParam(4);
									setAnimation(3);
									owner = enemy;
								}
								break;
							}
						}
					}

					for (int i = 0; i < Game.doorActors.length; i++) {
						Actor trap;
						if ((trap = Game.doorActors[i]) != null && trap.kind != 0 && trap.stats[0] == 0 && rectsOverlap(hitRect, trap.getCorners())) {
							if (trap.stats[3] == 1)
								takeContactDamage(stats[15]);
							else {
								takeContactDamage(20);
								Game.playSound(12);
							}
							// Moving the trap out of state 0 keeps it from hitting again on later
							// ticks.
							trap.setParam(6);
							trap.setAnimation(trap.stats[2]);
						}
					}
				}
				// Only the vertical move is undone; horizontal motion continues.
				if (!isPathClear(posX, posY, false))
					posY = prevY;
				int[] hitBox;
				if (spriteIndex == 33 && stats[13] == 1 && isOnScreen(hitBox = getHitBox())) {
					for (int i = 0; i < Game.activeObjects.length; i++) {
						Actor giant;
						if ((giant = Game.activeObjects[i]) != null && giant.kind == 3 && (giant.flags & 0x40000) == 0 && Math.abs(giant.posY - posY) < 5120 && rectsOverlap(giant.getCornersRaw(), hitBox))
							giant.takeHit(100, 16, 0);
					}
					checkHitOthers(hitBox, true);
					checkHitCarriers(hitBox, true, 100, null, -1);

					Game.addActor(new Actor((byte) 13, new int[] { 37, 0, 0 }, 21, (posX >> 8) + 70, posY >> 8, ++bestDistance));
				}
				int soundEffect = -1;
				if (spriteIndex == 37 && Game.soundTimer <= 0)
					soundEffect = 26;
				else if (spriteIndex == 26)
					soundEffect = 27;
				if (soundEffect != -1)
					Game.playSound(soundEffect);
				if (spriteIndex == 37 && stats[13] == 1) {
					hero.flags &= ~0x40000;
					if (isOnScreen(hitBox = getHitBox())) {
						hero.posX = ((hitBox[0] + hitBox[2]) / 2) << 8;
						if (stats[16] == 0)
							hero.posY = ((hitBox[1] + hitBox[3]) / 2) << 8;
						stats[16] = ((hitBox[1] + hitBox[3]) / 2) << 8;
						int[] object = new int[] { (hero.posX >> 8) - 15, hero.posY >> 8, (hero.posX >> 8) + 15, (hero.posY >> 8) + 1 };
						for (int i = 0; i < Game.itemsEvent.length; i++) {
							Actor splash;
							if ((splash = Game.itemsEvent[i]) != null && splash.kind == 25 && rectsOverlap(splash.getCornersRaw(), object))
								splash.tickTimer(10);
						}
					} else {
						hero.posX += stats[10];
						// Off screen, hero keeps pace horizontally and eases its y toward
						// stats[16] by 768, which is 3 pixels per tick.
						if (hero.posY < stats[16]) {
							hero.posY += 768;
							if (hero.posY > stats[16])
								hero.posY = stats[16];
						} else {
							hero.posY -= 768;
							if (hero.posY < stats[16])
								hero.posY = stats[16];
						}
					}
				}
				break;
			}
			case 3:
				if (stats[8] != -1)
					stats[14] = Game.itemsTop[stats[8]].stats[frame];
				if (stats[12] > 0) {
					// Height stats[12] drops by 15 per tick and is clamped at 0.
					stats[12] -= 15;
					if (stats[12] <= 0)
						stats[12] = 0;
				}
				break;
			case 4: {
				int[] hand = getCorners();
				int[] offset = owner.getCorners();
				stompEnemies();
				if (owner.stats[4] != 3 || hand[2] >= offset[2]) {
					if (owner.stats[4] == 3 && hand[0] < offset[2])
						stats[14] = -owner.stats[5];
					// stats[14] is the angle and grows by one each tick.
					posX += (stats[10] >> 8) * Game.cosDeg(-stats[14]);
					stats[12] += (stats[10] >> 8) * Game.sinDeg(-stats[14]) >> 8;
					stats[14]++;
					int[] attack1, attack2;
					(attack2 = attack1 = getCorners())[1] += stats[12];
					attack2[3] += stats[12];
					for (int i = 0; i < Game.enemyList.length; i++) {
						Actor enemy;
						if ((enemy = Game.enemyList[i]) != null && enemy.kind == 12 && enemy.stats[0] != 1 && enemy.stats[4] == 2) {
							int[] hitBox = enemy.getCorners();
							if (rectsOverlap(attack1, hitBox) && posY >> 8 > hitBox[1] && posY >> 8 < hitBox[3]) {
								if (stats[12] < enemy.stats[12]) {
									takeContactDamage(stats[15]);
									break;
								}
								else if (owner == null || (owner.kind == 12 && owner.stats[4] != 2)) {
									owner = enemy;
								}
								break;
							}
						}
					}
					// Once the angle passes 0, it is held at 0 and the actor descends 5 per tick
					// until it reaches the owner's height, then lands and shakes the screen by its
					// speed in pixels.
					if (stats[14] > 0) {
						stats[14] = 0;
						if (stats[12] > 0) {
							stats[12] -= 5;
							if (stats[12] <= owner.stats[12]) {
								stats[12] = owner.stats[12];

								if (owner.stats[4] == 2 || owner.stats[4] == 1) {
									Game.playSound(27);
									setParam(5);
								}
								else
									setParam(2);

								Game.playSound(12);
								setAnimation(3);

								Game.setPowerUpType((byte) (stats[10] >> 8));
							}
						}
					}
				} else {
					if (hand[0] > offset[0])
						stats[14] = -owner.stats[5];
					else {
						int front = (hand[2] - offset[0]) * Game.sinDeg(-owner.stats[5]);
						stats[14] = Game.asinDeg((long) (front / (hand[2] - hand[0])));
					}
					posX += (stats[10] >> 8) * Game.cosDeg(-stats[14]);
				}
				Game.cameraEnabled = true;
				hand = getCorners();
				Game.cameraLeadX = (120) - ((posX >> 8) - hand[0]);
				Game.cameraLeadY = 0;

				break;
			}
			case 5:
				posX += stats[10];
				stompEnemies();
				//Removed once it has moved far enough past the view
				if ((posX + player.posX) > 122880) {
					kind = 0;
					return;
				}
				break;
			default:
				break;
		}
	}


	private void drawKind15(Graphics g) {
		int spriteX = (posX + player.posX - offsetX >> 8) + Game.clipLeft;
		int spriteY = (posY + player.posY >> 8) + Game.boxTop - stats[12];
		int[] hand;
		if (mode == 30) {
			Game.dragRefX = spriteX;
			Game.dragRefY = spriteY;
		}
		Game.sprites[7].setPalette(Game.difficultyTable[Game.currentLevel]);
		switch (stats[0]) {
		case 3:
			if (spriteIndex == 33) {
				// The propeller frame is frozen while gameState is 6 and cycles through 3 frames
				// otherwise.
				if (Game.currentMode != 6)
					animTick++;
				sprites[7].drawAnimFrame(0+facing, animTick % 3, spriteX, spriteY + stats[12], 0);
			} else {
				int[] hitRect = getCorners();
				int width = (hitRect[2] - hitRect[0]) * Game.cosDeg(stats[14]) >> 8;
				int left = hitRect[2] - width;

				// A negative projected width means the box is flipped, so left moves right and the
				// width is made positive.
				if (width < 0) {
					left -= width;
					width = -width;
				}
				drawTiledBox(left, hitRect[1] + stats[12], width, hitRect[3] - hitRect[1]);
			}
			if (stats[14] != 0) {
				hand = getCorners();
				sprites[spriteIndex].drawRotated(sprites[spriteIndex].getFrameIndex(animId, frame), spriteX + hand[2] - (posX >> 8), spriteY + hand[3] - (posY >> 8) + stats[12], spriteX, spriteY, stats[14], flags);
				return;
			}
			break;
		case 4: {
			hand = getCorners();
			int width = (hand[2] - hand[0]) * Game.cosDeg(stats[14]) >> 8;
			int left = hand[0];

			if (width < 0) {
				left -= width;
				width = -width;
			}
			drawTiledBox(left, hand[1] + stats[12] - owner.stats[12], width, hand[3] - hand[1]);
			hand = getCorners();
			sprites[spriteIndex].drawRotated(sprites[spriteIndex].getFrameIndex(animId, frame), spriteX + hand[0] - (posX >> 8), spriteY + hand[3] - (posY >> 8) + stats[12], spriteX, spriteY, stats[14], flags);
			sprites[spriteIndex].drawRotated(sprites[spriteIndex].getFrameIndex(stats[7], frame % sprites[spriteIndex].getFrameCount(stats[7])), spriteX + hand[0] - (posX >> 8), spriteY + hand[3] - (posY >> 8) + stats[12], spriteX, spriteY, stats[14], flags);
			return;
		}
		default:
			if (spriteIndex == 33) {
				if (Game.currentMode != 6)
					animTick++;
				sprites[7].drawAnimFrame(0+facing, animTick % 3, spriteX, spriteY + stats[12], 0);
				break;
			}
			if (spriteIndex != 37) {
				hand = getCorners();
				drawTiledBox(hand[0], hand[1], hand[2] - hand[0], hand[3] - hand[1]);
				break;
			}
			break;
		}
		sprites[spriteIndex].drawAnimFrame(g, animId, frame, spriteX, spriteY, flags);
	}


	private void stompEnemies() {
		int[] hitRect = getCorners();
		for (int j = 0; j < Game.activeObjects.length; j++) {
			Actor giant;
			if ((giant = Game.activeObjects[j]) != null && giant.kind == 3 && (giant.flags & 0x40000) == 0) {
				// A giant is hit either when its point lifted by stats[20] is inside this
				// rectangle at the same height, or when it is within 20 pixels vertically and the
				// rectangles overlap.
				if ((containsPoint(giant.posX >> 8, (giant.posY >> 8) - giant.stats[20], hitRect) && giant.stats[20] == stats[12]) || (Math.abs(giant.posY - posY) < 5120 && rectsOverlap(giant.getCornersRaw(), hitRect)))
					giant.takeHit(1000, 18, 0);
			}
		}
	}


    /**
     * Pushes this actor out of any overlapping actor of kind 25 and takes damage from it.
     */
    private void handleCollisions() {
        // Boxes are taken at the current position and, by briefly swapping in prevX/prevY, at the
        // previous one. posX/posY must be restored before the loop, because the push-out below is
        // added to the current position.
        int[] prevActorHitBox = getCorners();
        int currentX = posX;
        int currentY = posY;
        posX = prevX;
        posY = prevY;
        int[] prevPlayerHitBox = getCorners();
        posX = currentX;
        posY = currentY;
        for (int i = 0; i < Game.objects.length; ++i) {
            Actor other;
            if ((other = Game.objects[i]) != null && other.kind == 25) {
                int[] otherHitBox = other.getCorners();
                if (rectsOverlap(otherHitBox, prevActorHitBox)) {
                    takeContactDamage(other.stats[4]);
                    other.tickTimer(1000);
                    // The side is chosen from the previous box. If last frame's right edge was
                    // left of the other's left edge, this actor came from the left and is pushed
                    // back left. Otherwise it is pushed down or up depending on which top edge is
                    // higher.
                    if (prevPlayerHitBox[2] < otherHitBox[0]) {
                        // Box values are whole pixels, so the overlap is shifted into fixed point.
                        // Then 5120 (20 px) of extra clearance is taken, and the other actor is
                        // shoved 12800 (50 px) the other way.
                        posX -= (prevActorHitBox[2] - otherHitBox[0]) << 8;
                        posX -= 5120;
                        stats[10] = other.stats[7] / 2;
                        other.posX += 12800;
                    } else if (otherHitBox[1] < prevActorHitBox[1]) {
                        posY += (otherHitBox[3] - prevActorHitBox[1]) << 8;
                        posY += 2560;
                        stats[10] = other.stats[7];
                    } else {
                        posY -= (prevActorHitBox[3] - otherHitBox[1]) << 8;
                        posY -= 2560;
                        stats[10] = other.stats[7];
                    }
                }
            }
        }
    }


    private void takeContactDamage(int amount) {
        // An actor already at zero health ignores further contact.
        if (stats[15] <= 0) {
            return;
        }

        // Sprite 33 spawns an extra effect on every hit, not just the fatal one.
        if (spriteIndex == 33) {
            Actor newActor = new Actor((byte) 13, new int[]{13, stats[12] + 20, 0}, 22, (posX >> 8) + 50, (posY >> 8) + 1, ++bestDistance);
            Game.addActor(newActor);
        }

        stats[15] -= amount;
        if (stats[15] <= 0) {
            stats[15] = 0;
            setParam(3);
            setAnimation(5);
            Game.addActor(new Actor((byte) 13, new int[]{0, stats[12], 100}, 22, posX >> 8, (posY >> 8) + 1, ++bestDistance));
        }
    }


    private void updateBehavior() {
        this.stats[10] += Game.frameDelta;
        // lastFrame is read before nextFrame, so a transition waits for a tick on which the
        // previous frame was already the final one.
        boolean lastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            case 0:
                // stats[10] is compared in thousandths. stats[6] = 3 fires once stats[10] reaches
                // 3000, and -1 disables the timeout.
                if (this.stats[6] != -1 && this.stats[10] / 1000 >= this.stats[6]) {
                    this.setParam(2);
                    this.setAnimation(this.stats[1]);
                    this.stats[10] = 0;
                }
                break;
            case 1:
                if (this.hintCooldown > 0) {
                    return;
                }
                if (this.stats[10] / 1000 >= this.stats[5]) {
                    this.stats[0] = 2;
                    this.setAnimation(this.stats[1]);
                }
                break;
            case 2:
                if (!lastFrame) {
                    return;
                }
                this.setParam(3);
                this.setAnimation(this.stats[2]);
                this.stats[10] = 0;
                break;
            case 3:
                if (this.stats[10] / 1000 >= this.stats[7]) {
                    this.setParam(4);
                    this.setAnimation(this.stats[3]);
                    this.stats[10] = 0;
                }
                break;
            case 4:
            case 5:
                if (lastFrame) {
                    this.setParam(0);
                }
                break;
            default:
                break;
        }
    }


    private void drawSpecial(Graphics graphics) {
        // Nothing is drawn in states 0 and 1.
        if (this.stats[0] == 0 || this.stats[0] == 1 || this.stats[0] == 0) {
            return;
        }
        this.drawSelf(graphics);
    }


    /**
     * Waits for hero to enter a trigger area, then strikes at it.
     */
    private void updateTracking() {
        this.nextFrame();
        switch (this.stats[0]) {
            case 0:
                // The trigger area is checked with cachedMinY/cachedMaxY as the X bounds and
                // cachedMaxX/cachedBounds as the Y bounds, indexed by stats[5]. All bounds are
                // inclusive.
                if (hero.posX < cachedMinY[this.stats[5]] || hero.posX > cachedMaxY[this.stats[5]] ||
                        hero.posY < cachedMaxX[this.stats[5]] || hero.posY > cachedBounds[this.stats[5]]) {
                    return;
                }
                this.setParam(1);
                this.setAnimation(this.stats[1]);
                // stats[4] whole units of countdown. The strike happens once stats[11] drops below
                // zero.
                this.stats[11] = this.stats[4] * 1000;
                return;

            case 1:
                // While the countdown runs, the actor can follow hero. With stats[7] == 1 it
                // follows on Y, and on X as well only when stats[9] == 0. Sound 7 plays on the
                // tick the timer goes negative.
                if (this.stats[11] >= 0) {
                    if (this.stats[7] == 1) {
                        if (this.stats[9] == 0) {
                            this.posX = hero.posX;
                        }
                        this.posY = hero.posY;
                    }
                    this.stats[11] -= Game.frameDelta;
                    if (this.stats[11] < 0) {
                        if (this.stats[9] == 0) {
                            Game.playSound(7);
                        }
                    }
                    return;
                }
                int[] aiHitBox = this.getCornersRaw();
                int[] aiAttackBox = this.getCorners();
                // The attack box is the drawn box lowered by stats[3]. Damage also needs the raw
                // boxes to overlap, and stats[10] must equal 1.
                aiAttackBox[1] += this.stats[3];
                aiAttackBox[3] += this.stats[3];
                if (rectsOverlap(hero.getCorners(), aiAttackBox)) {
                    if (rectsOverlap(aiHitBox, hero.getCornersRaw())) {
                        if (this.stats[10] == 1) {
                            this.takeDamage(this.stats[6]);
                        }
                    }
                }
                // stats[9] picks the strike: 0 drops stats[3] by 20 per tick down to 0. 1 and 2
                // slide 20 px per tick left or right until the box leaves the 0..240 screen span,
                // then break out to clear kind.
                if (this.stats[9] == 0) {
                    this.stats[3] -= 20;
                    if (this.stats[3] <= 0) {
                        this.stats[3] = 0;
                        this.setParam(2);
                        this.setAnimation(this.stats[2]);
                        if (this.spriteIndex != 21) {
                            Game.playSound(12);
                        }
                    }
                } else {
                    if (this.stats[9] == 1) {
                        this.posX -= 5120;
                        if (aiHitBox[2] + (player.posX >> 8) < 0) {
                            break;
                        }
                    } else if (this.stats[9] == 2) {
                        this.posX += 5120;
                        if (aiHitBox[0] + (player.posX >> 8) > 240) {
                            break;
                        }
                    }
                }
                return;
            case 2:
                // stats[8] == -1 marks the effect as already spawned, so it is added once per
                // strike.
                if (this.stats[8] != -1) {
                    Game.addActor(new Actor((byte) 13, new int[]{this.stats[8], this.stats[3], this.stats[6]}, 22, this.posX >> 8, (this.posY >> 8) + 1, ++bestDistance));
                    this.stats[8] = -1;
                }
                if (!this.isLastFrame()) {
                    return;
                }
                break;
            default:
                return;
        }
        this.kind = 0;
    }


    /**
     * Draws a warning marker while the strike timer runs out, then the actor and its box.
     */
    private void drawEffects(Graphics graphics) {
        if (this.stats[0] == 0) {
            return;
        }
        if (this.stats[0] == 1) {
            // The marker shows only during the last 1000 units of the countdown. It sits at the
            // right edge (x 220) for a strike from the right (stats[9] == 1) and at the left edge
            // (x 20) for one from the left.
            if (this.stats[11] >= 0 && this.stats[11] < 1000) {
                int[] itemHitBox = this.getCorners();
                int itemY = (itemHitBox[1] + itemHitBox[3]) / 2 + this.stats[3] + (player.posY >> 8) + Game.boxTop;
                if (this.stats[9] == 1) {
                        sprites[10].drawOverlay(28, 220, itemY, 0);
                } else if (this.stats[9] == 2) {
                        sprites[10].drawOverlay(29, 20, itemY, 0);
                }
            }
        }
        if (this.stats[0] == 1 && this.stats[11] >= 0) {
            return;
        }

        // + binds tighter than >>, so the sum with player.posX is shifted as a whole.
        int renderX = (this.posX + player.posX >> 8) + Game.clipLeft;
        int renderY = (this.posY + player.posY >> 8) + Game.boxTop - this.stats[3];
        if (this.stats[0] != 2) {
            int[] hitBox = this.getCorners();
            int boxX = hitBox[0];
            int boxWidth = hitBox[2] - hitBox[0];
            // The box narrows as stats[3] grows and stays centred. Width 40 with stats[3] = 25
            // divides by 2, giving 20 wide and shifted 10 px in. Below 10, the full width is used.
            if (this.stats[3] / 10 != 0) {
                boxWidth /= this.stats[3] / 10;
                boxX += (hitBox[2] - hitBox[0] - boxWidth) / 2;
            }
            this.drawTiledBox(boxX, hitBox[1] + this.stats[3], boxWidth, hitBox[3] - hitBox[1]);
        }
        sprites[this.spriteIndex].drawAnimFrame(graphics, this.animId, this.frame, renderX, renderY, this.flags & ~0x10000);
    }


    /**
     * Only advances the animation.
     */
    private void updateFrame() {
        this.nextFrame();
    }


    /**
     * Damages hero on contact and then removes this actor.
     */
    private void checkPlayerHit() {
        this.nextFrame();
        switch (this.stats[0]) {

            case 0:

                // Checks if the projectile hit the player.
                if (rectsOverlap(hero.getCorners(), this.getCorners())) {

                    // If so, spawns an effect actor on top of it.
                    Game.addActor(new Actor((byte) 13, new int[]{0, 0, 0}, 22, this.posX >> 8, (this.posY >> 8) + 1, ++Actor.bestDistance));

                    // And applies the damage.
                    this.takeDamage(25);
                    this.kind = 0;
                }

                return;
            default:
                return;
        }
    }


    private void updateStateMachine() {
        boolean lastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            case 0:
                this.setAnimation(7 + this.facing);
                // stats[8] holds the state to enter after state 7 has walked off screen.
                if (Game.activeEntity != null && Game.activeEntity.stats[2] == 9) {
                    this.stats[8] = 9;
                    this.setParam(7);
                    return;
                }
                break;
            case 1:
                // stats[9] counts remaining shots and defaults to 8. The same slot is reused as a
                // counter by states 3, 4, 9, 10, 12 and 13.
                if (this.stats[9] == 0) {
                    this.stats[9] = 8;
                }
                this.setAnimation(11 + this.facing);
                // About 3 ticks in 10, the target is re-aimed to 16128 (63 px) behind or ahead of
                // hero, depending on facing.
                if (Game.randomInt(10) < 3) {
                    this.stats[4] = hero.posX + (this.facing == 1 ? -16128 : 16128);
                    this.stats[5] = hero.posY;
                    this.computeVelocity();
                }
                // The actor moves by the stored velocity until it is within 2560 (10 px) on both
                // axes. Then it snaps to the target, so it cannot overshoot forever.
                if (Math.abs(this.posX - this.stats[4]) > 2560 || Math.abs(this.posY - this.stats[5]) > 2560) {
                    this.posX = this.posX + this.stats[6];
                    this.posY = this.posY + this.stats[7];
                    return;
                }
                this.posX = this.stats[4];
                this.posY = this.stats[5];
                this.setParam(2);
                return;
            case 2: {
                this.setAnimation(13 + this.facing);
                int[] enemyHitBoxRaw;
                int[] enemyHitBox;
                // No shot is fired while the hit box is empty, and the shot count is not spent.
                if (!hasArea(enemyHitBox = this.getHitBox())) {
                    return;
                }
                --this.stats[9];
                enemyHitBoxRaw = enemyHitBox;
                Actor projectile = new Actor((byte) 18, new int[]{21, 36, 36, (this.posY >> 8) - enemyHitBoxRaw[1], 0, -1, 15, 0, 12, 0, 1}, 21, this.facing == 1 ? enemyHitBoxRaw[0] : enemyHitBoxRaw[2], this.posY >> 8, ++bestDistance);
                Game.addActor(projectile);
                projectile.setParam(1);
                projectile.setAnimation(projectile.stats[1]);
                if (this.stats[9] != 0) {
                    this.stats[4] = hero.posX + (this.facing == 1 ? -16128 : 16128);
                    this.stats[5] = hero.posY;
                    this.computeVelocity();
                    this.setParam(1);
                    return;
                }
                this.stats[8] = 5;
                this.setParam(7);
                return;
            }
            case 3: {
                if (this.stats[9] == 0) {
                    this.stats[9] = 2;
                }
                this.setAnimation(9 + this.facing);
                this.posY = hero.posY;
                this.setParam(4);
                Actor projectile = new Actor((byte) 9, new int[]{6, 15, this.facing, 0, 13, hero.posX, hero.posY}, actionTable[6][0], (this.posX >> 8) + (this.facing == 1 ? 170 : -170), (this.posY >> 8) + 1, ++bestDistance);
                Game.putInFreeSlot(projectile, Game.explosionObjects);
                projectile.parent = this;
                Game.addActor(projectile);
                return;
            }
            case 4:
                Game.playSound(6);
                this.setAnimation(9 + this.facing);
                if (this.facing == 1) {
                    this.posX += 3328;
                    // The charge runs 3328 (13 px) per tick until the actor passes hero.
                    // Afterwards it repeats (state 3) while charges remain, otherwise it goes to
                    // state 1.
                    if (this.posX <= hero.posX) {
                        return;
                    }
                    --this.stats[9];
                    this.stats[8] = this.stats[9] > 0 ? 3 : 1;
                    this.setParam(7);
                    return;
                }
                this.posX -= 3328;
                if (this.posX >= hero.posX) {
                    return;
                }
                --this.stats[9];
                this.stats[8] = this.stats[9] > 0 ? 3 : 1;
                this.setParam(7);
                return;
            case 5:
                this.setAnimation(11 + this.facing);
                this.posY = hero.posY;
                this.stats[3] = 20;
                this.setParam(6);
                return;
            case 6: {
                this.setAnimation(11 + this.facing);
                if (this.facing == 1) {
                    this.posX += 4352;
                    if (this.posX > hero.posX) {
                        this.stats[8] = 3;
                        this.setParam(7);
                    }
                } else {
                    this.posX -= 4352;
                    if (this.posX < hero.posX) {
                        this.stats[8] = 3;
                        this.setParam(7);
                    }
                }
                if (this.posY < hero.posY) {
                    this.posY += 768;
                }
                if (this.posY > hero.posY) {
                    this.posY -= 768;
                }
                int[] aiHitBox = this.getCornersRaw();
                int[] playerHitBox = hero.getCornersRaw();
                // A grab needs all of these: hero's box has area, the vertical gap is under
                // 5120 (20 px), the boxes overlap, and hero's left edge is left of this
                // actor's.
                if (hasArea(playerHitBox)) {
                    if (Math.abs(this.posY - hero.posY) < 5120) {
                        if (rectsOverlap(aiHitBox, playerHitBox)) {
                            if (playerHitBox[0] < aiHitBox[0]) {
                                // In mode 42 hero goes back to savedX/savedY and bossActor is
                                // released. Clearing the 0x40000 flag before nulling is required,
                                // since bossActor is not reachable afterwards.
                                if (mode == 42) {
                                    Actor.hero.posX = Actor.savedX;
                                    Actor.hero.posY = Actor.savedY;
                                    Actor.bossActor.flags &= ~0x40000;
                                    Actor.bossActor = null;
                                }
                                Actor.attackCount = 0;
                                Actor.attackTimer = 0;
                                Actor.hero.setMoveDirection(2 + Math.abs(this.facing - 1));
                                Actor.hero.setAction(44);
                                this.setParam(11);
                                this.setAnimation(15 + this.facing);
                                this.posY = hero.posY - 256;
                                // This places the actor so its box edge lands 7680 (30 px) from
                                // hero's position.
                                this.posX = hero.posX + this.posX - (aiHitBox[0] << 8) + 7680;
                            }
                        }
                    }
                }
                return;
            }
            case 7: {
                this.setAnimation(7 + this.facing);
                this.posX = this.facing == 1 ? this.posX + 2560 : this.posX - 2560;
                int[] aiHitBox = this.getCornersRaw();
                int edgeX = this.facing == 1 ? aiHitBox[0] : aiHitBox[2];
                // Exit is when the leading edge is beyond 394 or -154 screen pixels. The actor is
                // then turned, and stats[3] is reset to 115.
                if (this.facing == 1 && edgeX + (player.posX >> 8) > 394 || this.facing == 0 && edgeX + (player.posX >> 8) < -154) {
                    this.facing = 1 - this.facing;
                    this.stats[3] = 115;
                    // The state is entered before the check below. A pending 7 is replaced by 9
                    // only for the next exit.
                    this.setParam(this.stats[8]);
                    if (this.stats[8] == 1) {
                        this.stats[4] = hero.posX + (this.facing == 1 ? -16128 : 16128);
                        this.stats[5] = hero.posY;
                        this.computeVelocity();
                    }
                    if (this.stats[8] == 7) {
                        this.stats[8] = 9;
                    }
                }
                return;
            }
            case 8: {
                this.setAnimation(7 + this.facing);
                this.stats[3] -= 15;
                if (this.stats[3] <= 0) {
                    // Once stats[3] reaches 0, an effect is spawned every tick until the
                    // animation's last frame. Only then does the encounter end.
                    Actor projectile = new Actor((byte) 13, new int[]{11, 0, 0}, 22, (this.posX >> 8) + Game.randomInt(50), (this.posY >> 8) + 1, ++bestDistance);
                    Game.addActor(projectile);
                    this.stats[3] = 0;
                    if (!lastFrame) {
                        return;
                    }
                    this.kind = 0;
                    Game.refreshHud();
                    return;
                }
                return;
            }
            case 9:
                this.setAnimation(11 + this.facing);
                // 61440 is 240 px in fixed point. The actor first walks back inside 0..240 before
                // its 48-tick wait starts.
                if (this.facing == 0 && this.posX + player.posX > 61440) {
                    this.posX -= 2560;
                    return;
                }
                if (this.facing == 1 && this.posX + player.posX < 0) {
                    this.posX += 2560;
                    return;
                }
                if (this.stats[9] == 0) {
                    this.stats[9] = 48;
                }
                --this.stats[9];
                if (this.stats[9] != 0) {
                    return;
                }
                this.setParam(1);
                return;
            case 10:
                this.setAnimation(7 + this.facing);
                if (this.facing == 0 && this.posX + player.posX > 61440) {
                    this.posX -= 2560;
                    return;
                }
                if (this.facing == 1 && this.posX + player.posX < 0) {
                    this.posX += 2560;
                    return;
                }
                if (this.stats[9] == 0) {
                    this.stats[9] = 48;
                }
                --this.stats[9];
                if (this.stats[9] != 0) {
                    return;
                }
                this.stats[8] = 7;
                this.setParam(7);
                return;
            case 11:
                // Mode 44 holds the actor in place and mode 45 drops it back to the chase.
                // Anything else starts 8 ticks moving 17 px per tick, then a 32-tick pause.
                if (Actor.mode == 44) {
                    return;
                }
                if (Actor.mode == 45) {
                    this.setParam(6);
                    return;
                }
                this.stats[9] = 8;
                this.setParam(12);
                this.applyHit(200, this.posX >> 8, this.posY >> 8);
                return;
            case 12:
                this.posX += 4352;
                --this.stats[9];
                if (this.stats[9] != 0) {
                    return;
                }
                this.stats[9] = 32;
                this.setParam(13);
                return;
            case 13:
                if (this.stats[9] > 0) {
                    --this.stats[9];
                    return;
                }
                // stats[3] rises 5 per tick. State 3 follows once it passes 115.
                this.stats[3] += 5;
                if (this.stats[3] <= 115) {
                    return;
                }
                this.stats[8] = 3;
                this.setParam(7);
                return;
            default:
                return;
        }
    }


    /**
     * Draws the actor together with an extra sprite from sheet 7 below it.
     */
    private void drawAnimated(Graphics graphics) {
        int renderX = (this.posX + player.posX - this.offsetX >> 8) + Game.clipLeft;
        int renderY = (this.posY + player.posY - this.offsetY >> 8) + Game.boxTop - this.stats[3];
        Game.sprites[7].setPalette(Game.difficultyTable[Game.currentLevel]);
        // The extra sprite stops cycling while Game.currentMode is 6. Frames run 0, 1, 2, 0 and so on.
        if (Game.currentMode != 6) {
            animTick++;
        }
        // The sprite is drawn stats[3] lower than the body, at the unraised position.
        sprites[7].drawAnimFrame(0 + this.facing, animTick % 3, renderX, renderY + this.stats[3], 0);
        sprites[this.spriteIndex].drawAnimFrame(graphics, this.animId, this.frame, renderX, renderY, this.flags & ~0x10000);
    }


    private void computeVelocity() {
        // With under one pixel of horizontal distance, the slope is undefined. Movement becomes
        // purely vertical at 2560 (10 px) per tick, and its sign comes from the vertical distance.
        if (stats[4] - posX >> 8 == 0) {
            stats[6] = 0;
            stats[7] = 2560;
            if (stats[5] - posY >= 0) {
                return;
            }
        } else {
            // The dividend is fixed point and the divisor is pixels, so z is |dy/dx| with 8
            // fractional bits. For example, a 45 degree path gives z = 256.
            int z = Math.abs((stats[5] - posY) / (stats[4] - posX >> 8));
            // 655360 is 2560 * 256. If Game.isqrt returns a square root, the speed along the path
            // stays about 2560: z = 256 gives sqrt(131072) ≈ 362, so stats[6] ≈ 1810 and stats[7]
            // ≈ 1810.
            stats[6] = (int)(655360L / Game.isqrt(65536 + z * z));
            if (stats[4] - posX < 0) {
                stats[6] = -stats[6];
            }
            stats[7] = Math.abs(stats[6] * z >> 8);
            if (stats[5] - posY >= 0) {
                return;
            }
        }
        stats[7] = -stats[7];
    }


    private void applyHit(int damage, int screenX, int screenY) {
        // Zero or negative damage changes nothing and spawns no effect.
        if (damage <= 0) {
            return;
        }
        Game.addActor(new Actor((byte)13, new int[]{0, (posY >> 8) + 1 - screenY, 0}, 22, screenX, (posY >> 8) + 1, ++bestDistance));
        stats[1] -= damage;
        // Only a value below zero triggers state 8. Exactly zero leaves the state unchanged.
        if (stats[1] < 0) {
            setParam(8);
        }
    }


    private void release() {
        this.nextFrame();
        switch (this.stats[0]) {
            case 0:
                return;
            case 1:
                // The switch is cleared before the actor is retired. stats[4] == -1 means there is
                // no linked switch actor to flag.
                Game.setLevelActive(this.stats[1], false);
                this.kind = 0;
                if (this.stats[4] == -1) {
                    return;
                }
                Game.allActors[this.stats[4]].flags = Game.allActors[this.stats[4]].flags | 0x40000;
                return;
            default:
                return;
        }
    }


    private void updatePopupTarget() {
        this.stats[5] += Game.frameDelta;
        boolean lastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            case 0:
                this.setAnimation(6);
                break;
            case 1:
                // stats[5] is divided by 1000 here but compared raw against stats[3] in state 3.
                if (this.stats[5] / 1000 >= this.stats[2]) {
                    this.setParam(2);
                    this.setAnimation(this.stats[1]);
                    // facing takes the animation id from stats[1].
                    this.facing = this.stats[1];
                }
                break;
            case 2:
                if (!lastFrame) {
                    return;
                }
                this.setParam(3);
                this.setAnimation(6 + this.facing);
                this.stats[5] = 0;
                break;
            case 3:
                // This is given a screen X. Leaving the 0..240 span sends the actor back to state
                // 0.
                if (isInScreenY(this.posX + player.posX >> 8)) {
                    if (this.stats[5] >= this.stats[3]) {
                        this.setParam(2);
                        this.setAnimation(this.stats[1]);
                        break;
                    } else {
                        break;
                    }
                }
                this.setParam(0);
                break;
            case 4:
            case 5:
                if (lastFrame) {
                    this.setParam(2);
                    this.setAnimation(this.stats[1]);
                    break;
                }
                break;
        }
    }


    private void drawOffset(Graphics graphics) {
        int renderX;
        int renderY;
        if (this.stats[0] == 1) {
            return;
        }
        if (this.stats[0] == 0) {
            return;
        }
        if (this.stats[0] == 0) {
            return;
        }

        renderX = (this.posX + player.posX - this.offsetX >> 8) + Game.clipLeft;
        // stats[4] lifts the sprite. Nothing is drawn in states 0 and 1.
        renderY = (this.posY + player.posY - this.offsetY >> 8) + Game.boxTop - this.stats[4];
        sprites[this.spriteIndex].drawAnimFrame(graphics, this.animId, this.frame, renderX, renderY, this.flags & ~0x10000);
    }


    private static boolean isInScreenY(int screenY) {
        boolean ret = false;
        // Both ends are exclusive, so 0 and 240 count as outside.
        if (screenY > 0 && screenY < 240) {
           ret = true;
        }
        return ret;
    }


    private void updateBehavior2() {
        // Read before nextFrame, so each transition below fires on the update that moves past the
        // frame that was last. Swapping the two lines shifts every transition in this method by
        // one frame.
        final boolean isLastFrame = this.isLastFrame();
        this.nextFrame();
        // Sound 29 is requested on every update except in state 8, which stops it.
        if (this.stats[0] != 8) {
            Game.playSound(29);
        }
        else {
            Game.stopPlayerIfCurrent(29);
        }
        switch (this.stats[0]) {
            default: {
                break;
            }
            case 0: {
                if (isLastFrame && !Game.hasBlockingActor()) {
                    this.stats[5] = 50;
                    this.setParam(9);
                    break;
                }
                break;
            }
            case 1: {
                this.resetAfterScroll();
                if (isLastFrame) {
                    this.setParam(3);
                    this.setAnimation(2);
                    // The shot starts 120 pixels ahead on the facing side and one pixel lower. Its
                    // stats[5] is this actor's x minus 56320 fixed-point (220 pixels).
                    final Actor shot = new Actor((byte)9, new int[] { 8, 1, this.facing, 0, 1, this.posX - 30720 - 25600, this.posY + 256 }, Actor.actionTable[8][0], (this.posX >> 8) + ((this.facing == 1) ? 120 : -120), (this.posY >> 8) + 1, ++Actor.bestDistance);
                    shot.flags &= ~0x20000;
                    Game.putInFreeSlot(shot, Game.explosionObjects);
                    shot.parent = this;
                    Game.addActor(shot);
                    break;
                }
                break;
            }
            case 2: {
                this.resetAfterScroll();
                if (isLastFrame) {
                    this.setParam(4);
                    this.setAnimation(1);
                    final Actor shot = new Actor((byte)9, new int[] { 9, 1, this.facing, 0, 1, this.posX - 30720 - 25600, this.posY + 256 + 12800 }, Actor.actionTable[9][0], (this.posX >> 8) + ((this.facing == 1) ? 120 : -120), (this.posY >> 8) + 1 + 50, ++Actor.bestDistance);
                    shot.flags &= ~0x20000;
                    Game.putInFreeSlot(shot, Game.explosionObjects);
                    shot.parent = this;
                    Game.addActor(shot);
                    break;
                }
                break;
            }
            case 3: {
                this.resetAfterScroll();
                if (isLastFrame) {
                    this.setParam(2);
                    this.setAnimation(3);
                    break;
                }
                break;
            }
            case 4: {
                this.resetAfterScroll();
                if (isLastFrame) {
                    this.setParam(5);
                    this.setAnimation(4);
                    this.stats[5] = 4;
                    break;
                }
                break;
            }
            case 5: {
                if (isLastFrame) {
                    this.setParam(6);
                    this.setAnimation(6);
                    break;
                }
                break;
            }
            case 6: {
                // The effect spawns at hero's position only on updates where the frame changed
                // and the hit box has area.
                if (this.prevFrame != this.frame && hasArea(this.getHitBox())) {
                    final Actor effect = new Actor((byte)18, new int[] { 21, 36, 36, 300, 0, -1, 10, 0, 12, 0, 1 }, 21, Actor.hero.posX >> 8, Actor.hero.posY >> 8, ++Actor.bestDistance);
                    Game.addActor(effect);
                    effect.setParam(1);
                    effect.setAnimation(effect.stats[1]);
                }
                if (isLastFrame) {
                    // Case 4 sets stats[5] to 4 and only the last frame decrements it, so the
                    // animation plays five times before state 7.
                    if (this.stats[5] > 0) {
                        --this.stats[5];
                        break;
                    }
                    this.setParam(7);
                    this.setAnimation(5);
                    break;
                }
                break;
            }
            case 7: {
                if (isLastFrame) {
                    this.setParam(1);
                    this.setAnimation(3);
                    // State 1 is set first and replaced by state 6 when the actor is already left
                    // of 240 pixels.
                    if (this.posX < 61440) {
                        this.setParam(6);
                        this.setAnimation(6);
                        break;
                    }
                    break;
                }
                break;
            }
            case 8: {
                // stats[5] starts at 100 from spawnHitEffect. Debris spawns every tick once it is
                // below 50, and before that only on multiples of 10.
                if (this.stats[5] < 50 || this.stats[5] % 10 == 0) {
                    Game.addActor(new Actor((byte)13, new int[] { 11, 0, 100 }, 22, (this.posX >> 8) + Game.randomInt(100), (this.posY >> 8) + 1, ++Actor.bestDistance));
                }
                if (this.stats[5] > 0) {
                    --this.stats[5];
                    break;
                }
                if (isLastFrame) {
                    this.kind = 0;
                    Game.refreshHud();
                    break;
                }
                break;
            }
            case 9: {
                if (this.stats[5] > 0) {
                    --this.stats[5];
                    break;
                }
                this.setParam(1);
                this.setAnimation(3);
                break;
            }
        }
    }

    
    private void spawnHitEffect(final int damage, final int hitX, final int hitHeight) {
        // Once health is at or below zero further hits do nothing, so the death switch to state 8
        // happens only once.
        if (this.stats[1] <= 0) {
            return;
        }
        Game.addActor(new Actor((byte)13, new int[] { 13, (this.posY >> 8) + 1 - hitHeight, 0 }, 22, hitX, (this.posY >> 8) + 1, ++Actor.bestDistance));
        this.stats[1] -= damage;
        if (this.stats[1] <= 0) {
            this.stats[5] = 100;
            this.setParam(8);
            this.setAnimation(7);
            // lineSpacing is a shared font field. It is set before measuring because the height
            // formula reads it.
            Game.font.lineSpacing = 2;
            // Entry 0 of the result is read as the line count and entry 2*i+2 as the width of line
            // i. stats[3] ends as the widest line and stats[4] as the block height. Three lines of
            // height 10 give 3*10 + 2*2 = 34.
            final short[] lines = Game.font.wrapText(Game.disassemble(this.stats[2]), 192);
            final short lineCount = lines[0];
            this.stats[3] = 0;
            for (int i = 0; i < lineCount; ++i) {
                if (lines[2 * i + 2] > this.stats[3]) {
                    this.stats[3] = lines[2 * i + 2];
                }
            }
            this.stats[4] = lineCount * Game.font.lineHeight() + (lineCount - 1) * Game.font.lineSpacing;
        }
    }

    
    private void resetAfterScroll() {
        for (int i = 0; i < Game.objectsInUse; ++i) {
            if (Game.objects[i].owner == this) {
                Game.objects[i].posX -= 256;
                Game.objects[i].animationFrames[0] -= 256;
                Game.objects[i].animationFrames[2] -= 256;
            }
        }
        // Everything here moves one pixel left per call, since 256 is one pixel in these
        // fixed-point positions. Owned actors move by the same amount, bounds[0] and bounds[2]
        // included, so their boxes stay aligned with their positions.
        this.posX -= 256;
        this.getCorners();
        Actor actor = null;
        // While hero is in range it takes 15 damage on every call. Input 4 or 27 at that moment
        // also turns hero to facing 1 with action 38.
        if (this.isInRange(Actor.hero.posX >> 8, Actor.hero.posY >> 8)) {
            takeDamage(15);
            if (Actor.mode == 4 || Actor.mode == 27) {
                Actor.hero.facing = 1;
                Actor.hero.setAction(38);
            }
        }
        for (int j = 0; j < Game.itemsInfo.length; ++j) {
            actor = Game.itemsInfo[j];
            if (actor != null && actor.kind == 19 && this.isInRange(actor.posX >> 8, actor.posY >> 8)) {
                actor.kind = 0;
            }
        }
        for (int k = 0; k < Game.itemsShop.length; ++k) {
            actor = Game.itemsShop[k];
            if (actor != null && actor.kind == 14) {
                // Kind 14 enemies with flag 0x40000 set are not cleared.
                if (this.isInRange(actor.posX >> 8, actor.posY >> 8) && (actor.flags & 0x40000) == 0x0) {
                    actor.kind = 0;
                }
            }
        }
        for (int l = 0; l < Game.pickupActors.length; ++l) {
            actor = Game.pickupActors[l];
            if (actor != null && actor.kind == 4 && this.isInRange(actor.posX >> 8, actor.posY >> 8)) {
                actor.kind = 0;
            }
        }
        // Below 240 pixels (61440 fixed-point), this forces state 5. The calling case can still
        // overwrite it on the same update if its animation just ended.
        if (this.posX < 61440) {
            this.setParam(5);
            this.setAnimation(4);
        }
    }

    
    private void drawWithLabel(final Graphics graphics) {
        this.drawSelf(graphics);
        if (this.stats[0] == 8) {
            this.drawLabel(graphics, this.stats[2], this.stats[3], this.stats[4]);
        }
    }

    
    private boolean isInRange(final int x, final int y) {
        final int[] corners = this.getCorners();
        if (y > corners[1] && y < corners[3]) {
            // The front edge slopes: reach is 83/92 of the distance from corners[3] up to the
            // larger of y and the actor's own pixel y. For example, corners[3]=200, y=150 and own
            // y=100 give (200-150)*83/92 = 45, so x must exceed corners[0]-45.
            int reach = (corners[3] - ((y < this.posY >> 8) ? (this.posY >> 8) : y)) * 83 / 92;
            if (y < this.posY >> 8) {
                reach -= 40;
            }
            // Only the left side is tested, so any x past the sloped edge counts, however far
            // right it is.
            if (x > corners[0] - reach) {
                return true;
            }
        }
        return false;
    }

    
    private void updateChase() {
        final boolean isLastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            default: {
                break;
            }
            case 0: {
                // The difference is signed, so an actor left of hero also passes. Activation
                // needs it to be less than 400 pixels ahead.
                if (this.posX - Actor.hero.posX < 102400) {
                    this.setParam(1);
                    break;
                }
                break;
            }
            case 1: {
                this.applyVelocity();
                // This sum is the same one the draw code turns into screen x. stats[6] equal to 1
                // enables this trigger, and hero.owner must be set.
                if (this.stats[6] == 1 && this.posX + Actor.player.posX < 61440) {
                    this.stats[3] = Actor.hero.owner.stats[9];
                    this.setParam(4);
                    // 768 is a vertical step of 3 pixels per update; case 4 reverses its sign.
                    this.stats[8] = 768;
                    Actor.hero.owner.stats[13] = 1;
                    break;
                }
                break;
            }
            case 2: {
                Game.addActor(new Actor((byte)13, new int[] { 11, 0, 100 }, 22, (this.posX >> 8) + Game.randomInt(100), (this.posY >> 8) + 1, ++Actor.bestDistance));
                if (isLastFrame) {
                    this.kind = 0;
                    if (this.stats[10] != -1) {
                        // Returning here also skips the collision-box spawn at the end of the
                        // method.
                        if (Actor.mode == 2) {
                            return;
                        }
                        Game.stopSound();
                        Game.clipY = 30;
                        Actor.kindCountE = this.stats[10];
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                this.applyVelocity();
                final int previousY = this.posY;
                this.posY += this.stats[8];
                // When blocked, y is restored before reversing, so the actor never stays inside
                // the blocked spot.
                if (!this.isPathClear(this.posX, this.posY, true)) {
                    this.posY = previousY;
                    this.stats[8] = -this.stats[8];
                }
                else if (Game.randomInt(10) < 1) {
                    this.stats[8] = -this.stats[8];
                }
                if (isLastFrame) {
                    this.setAnimation(this.stats[1]);
                }
                Game.pendingEffect = this;
                break;
            }
        }
        final int[] collisionBox;
        if (hasArea(collisionBox = this.getCollisionBox())) {
            // Debris size is the box width and the height from the box top down to the actor's own
            // y.
            Game.addActor(new Actor((byte)13, new int[] { collisionBox[2] - collisionBox[0], (this.posY >> 8) - collisionBox[1], 0 }, 22, collisionBox[0], (this.posY >> 8) + 1, ++Actor.bestDistance));
        }
    }

    
    private void tickTimer(final int amount) {
        // A timer already at zero is ignored, so expiry switches to state 2 only once. An
        // overshoot is clamped to 0.
        if (this.stats[4] <= 0) {
            return;
        }
        this.stats[4] -= amount;
        if (this.stats[4] <= 0) {
            this.stats[4] = 0;
            this.setParam(2);
            this.setAnimation(this.stats[2]);
        }
        else {
            this.setAnimation(this.stats[9]);
        }
    }

    
    private void drawWarning(final Graphics graphics) {
        this.drawSelf(graphics);
        // The warning shows in state 1 before the trigger (stats[6] still 0) while the actor is
        // right of screen x 310 (79360 fixed-point).
        if (this.stats[0] == 1 && this.stats[6] == 0 && this.posX + Actor.player.posX > 79360) {
            Actor.sprites[10].drawOverlay(28, 220, (this.posY + Actor.player.posY >> 8) - 20, 0);
        }
    }

    
    /**
     * Moves stats[7] toward stats[3] by 100 per call and lands on it exactly. From 200 toward 250,
     * adding 100 gives 300, the second test takes it back to 200, and the clamp then sets 250.
     */
    private void applyVelocity() {
        if (this.stats[7] < this.stats[3]) {
            this.stats[7] += 100;
        }
        if (this.stats[7] > this.stats[3]) {
            this.stats[7] -= 100;
            if (this.stats[7] < this.stats[3]) {
                this.stats[7] = this.stats[3];
            }
        }
        this.posX += this.stats[7];
    }

    
    private void updateFalling() {
        // stats[6] accumulates milliseconds. Case 2 waits until the whole seconds reach stats[5].
        // Case 0 zeroes the sum when input 51 arrives, so the wait counts from then.
        this.stats[6] += Game.frameDelta;
        final boolean isLastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            case 2: {
                if (this.stats[6] / 1000 >= this.stats[5]) {
                    this.setParam(1);
                    this.setAnimation(this.stats[1]);
                    break;
                }
                break;
            }
            case 4: {
                // stats[4] is a horizontal speed in whole pixels per update.
                this.posX += this.stats[4] << 8;
                if (isLastFrame) {
                    Game.addActor(new Actor((byte)13, new int[] { 11, 0, 0 }, 22, this.posX >> 8, (this.posY >> 8) + 1, ++Actor.bestDistance));
                    this.kind = 0;
                    break;
                }
                break;
            }
            case 1:
            case 3: {
                this.posX += this.stats[4] << 8;
                break;
            }
            case 0: {
                if (Actor.mode == 51) {
                    this.setParam(2);
                    this.stats[6] = 0;
                    break;
                }
                break;
            }
        }
        final int[] collisionBox;
        if (hasArea(collisionBox = this.getCollisionBox())) {
            Game.addActor(new Actor((byte)13, new int[] { collisionBox[2] - collisionBox[0], (this.posY >> 8) - collisionBox[1], 0 }, 22, collisionBox[0], (this.posY >> 8) + 1, ++Actor.bestDistance));
        }
    }

    
    private void drawKind26(final Graphics graphics) {
        // + and - bind tighter than >>, so the whole fixed-point sum is shifted at once.
        final int screenX = (this.posX + Actor.player.posX - this.offsetX >> 8) + Game.clipLeft;
        final int screenY = (this.posY + Actor.player.posY - this.offsetY >> 8) + Game.boxTop;
        // Nothing is drawn in states 0 and 2.
        if (this.stats[0] != 2 && this.stats[0] != 0) {
            Actor.sprites[this.spriteIndex].drawAnimFrame(graphics, this.animId, this.frame, screenX, screenY, this.flags);
        }
    }

    
    private void updateAttackState() {
        // Counts down the label time set by setTimedState, one per update.
        if (this.stats[16] > 0) {
            --this.stats[16];
        }
        final boolean isLastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            // A wait state: it holds for stats[6] updates, then enters the state queued in
            // stats[8] when the animation ends.
            case 3: {
                if (this.stats[6] > 0) {
                    --this.stats[6];
                    break;
                }
                if (isLastFrame) {
                    // Animations come in pairs chosen by facing, which is added to the base index.
                    this.setParam(this.stats[8]);
                    if (this.stats[8] == 6) {
                        this.setAnimation(2 + this.facing);
                        break;
                    }
                    if (this.stats[8] == 7) {
                        this.setAnimation(12 + this.facing);
                        break;
                    }
                    if (this.stats[8] == 4) {
                        this.setAnimation(20 + this.facing);
                        this.setTimedState(264, 60);
                        break;
                    }
                    break;
                }
                break;
            }
            case 5: {
                if (isLastFrame) {
                    this.setParam(12);
                    this.setAnimation(22 + this.facing);
                    this.stats[6] = 96;
                    break;
                }
                break;
            }
            case 4: {
                // stats[7] is the height drawOutlined lifts the sprite by. It drops 5 per update
                // here and rises 5 per update in case 2.
                this.stats[7] -= 5;
                if (this.stats[7] < 0) {
                    this.stats[7] = 0;
                    this.setParam(5);
                    this.setAnimation(10 + this.facing);
                    break;
                }
                break;
            }
            case 10: {
                --this.stats[6];
                if (isLastFrame) {
                    if (this.stats[6] <= 0) {
                        this.setParam(1);
                        this.setAnimation(6 + this.facing);
                        break;
                    }
                    this.setParam(12);
                    this.setAnimation(22 + this.facing);
                    break;
                }
                break;
            }
            case 12: {
                --this.stats[6];
                if (this.stats[6] <= 0) {
                    this.setParam(1);
                    this.setAnimation(6 + this.facing);
                    break;
                }
                break;
            }
            case 6: {
                if (isLastFrame) {
                    final int pattern = Game.randomInt(Actor.animTable.length);
                    for (int i = 0; i < Actor.animTable[pattern].length; ++i) {
                        // Each pattern entry is read as fixed-point x and y offsets plus one stat
                        // for the spawned actor.
                        Game.addActor(new Actor((byte)28, new int[] { Actor.animTable[pattern][i][2] }, 38, this.posX + Actor.animTable[pattern][i][0] >> 8, this.posY + Actor.animTable[pattern][i][1] >> 8, ++Actor.bestDistance));
                    }
                    // Case 2 sets stats[5] to 2, so state 6 runs three times before state 7 is
                    // queued.
                    if (this.stats[5] > 0) {
                        --this.stats[5];
                    }
                    else {
                        this.stats[8] = 7;
                    }
                    this.setParam(3);
                    this.setAnimation(8 + this.facing);
                    this.stats[6] = 60;
                    Game.playSound(13);
                    break;
                }
                break;
            }
            case 7: {
                if (isLastFrame) {
                    this.setParam(8);
                    this.setAnimation(16 + this.facing);
                    this.stats[6] = 60;
                    this.setTimedState(this.stats[2], 60);
                    break;
                }
                break;
            }
            case 9: {
                if (isLastFrame) {
                    this.setParam(3);
                    this.setAnimation(8 + this.facing);
                    this.stats[6] = 30;
                    this.stats[8] = 4;
                    break;
                }
                break;
            }
            case 8: {
                final int[] hitBox;
                // Damage needs an overlapping hit box and hero within 20 pixels (5120
                // fixed-point) vertically, and repeats on every such update.
                if (hasArea(hitBox = this.getHitBox()) && Math.abs(Actor.hero.posY - this.posY) < 5120 && this.rectsOverlap(hitBox, Actor.hero.getCornersRaw())) {
                    takeDamage(5);
                }
                // Sound 28 is requested on every update of this state and stopped only when it
                // ends.
                Game.playSound(28);
                if (this.stats[6] > 0) {
                    --this.stats[6];
                    break;
                }
                if (isLastFrame) {
                    this.setParam(9);
                    this.setAnimation(14 + this.facing);
                    // Each of stats[9] to stats[14] names a monster id, or -1 for an empty slot.
                    killMonster(this.stats[9]);
                    killMonster(this.stats[10]);
                    killMonster(this.stats[11]);
                    killMonster(this.stats[12]);
                    killMonster(this.stats[13]);
                    killMonster(this.stats[14]);
                    Game.stopPlayerIfCurrent(28);
                    break;
                }
                break;
            }
            case 0: {
                // The sequence only starts once a leader exists with stats[2] equal to 8.
                if (Game.activeEntity == null) {
                    break;
                }
                if (Game.activeEntity.stats[2] != 8) {
                    break;
                }
                if (this.stats[6] > 0) {
                    --this.stats[6];
                    break;
                }
                if (isLastFrame) {
                    this.setParam(1);
                    this.setAnimation(6 + this.facing);
                    break;
                }
                break;
            }
            case 1: {
                if (isLastFrame) {
                    this.setParam(2);
                    this.setAnimation(8 + this.facing);
                    break;
                }
                break;
            }
            case 2: {
                this.stats[7] += 5;
                if (this.stats[7] > 100) {
                    this.stats[7] = 100;
                    this.setParam(3);
                    this.setAnimation(8 + this.facing);
                    this.stats[5] = 2;
                    this.stats[8] = 6;
                    this.stats[6] = 60;
                    break;
                }
                break;
            }
        }
    }

    
    private void takeDamage4(final int amount) {
        // A hit lands only while the actor's corners have area and health remains. Every hit
        // switches to state 10, and the defeat runs once.
        if (!hasArea(this.getCornersRaw())) {
            return;
        }
        if (this.stats[1] <= 0) {
            return;
        }
        this.stats[1] -= amount;
        this.setParam(10);
        this.setAnimation(18 + this.facing);
        if (this.stats[1] <= 0) {
            this.kind = 0;
            Game.refreshHud();
        }
    }

    
    private void drawOutlined(final Graphics graphics) {
        this.drawShadow(graphics);
        final int screenX = (this.posX + Actor.player.posX - this.offsetX >> 8) + Game.clipLeft;
        final int screenY = (this.posY + Actor.player.posY - this.offsetY >> 8) + Game.boxTop - this.stats[7];
        // Bit 0x10000 is cleared for this draw only; the stored flags keep it.
        Actor.sprites[this.spriteIndex].drawAnimFrame(graphics, this.animId, this.frame, screenX, screenY, this.flags & 0xFFFEFFFF);
    }

    
    private static void killMonster(final int id) {
        if (id == -1) {
            return;
        }
        // The looked-up index is used without a check, so the id must be present in Game.allActors.
        final int index = Game.findActorById(id);
        Game.allActors[index].stats[18] = 2;
        Game.allActors[index].stats[25] = Game.allActors[index].posX;
        Game.allActors[index].stats[26] = Game.allActors[index].posY;
        Game.allActors[index].setParam(2);
        // Integer.MAX_VALUE keeps stats[16] from reaching zero within any practical run.
        Game.allActors[index].stats[16] = Integer.MAX_VALUE;
        if (Game.allActors[index].stats[21] != -1) {
            Game.allActors[index].setAnimation(Game.allActors[index].stats[21]);
            // prevFrame -1 differs from every frame, so the restarted animation counts as a frame
            // change on its first update.
            Game.allActors[index].prevFrame = -1;
            Game.allActors[index].frame = 0;
            Game.allActors[index].attackCooldown = 0;
            Game.allActors[index].offsetX = 0;
            Game.allActors[index].offsetY = 0;
        }
    }

    
    private void setTimedState(final int textId, final int duration) {
        this.stats[15] = textId;
        // The duration counts updates, decremented at the top of updateAttackState.
        this.stats[16] = duration;
        Game.font.lineSpacing = 2;
        final short[] lines = Game.font.wrapText(Game.disassemble(textId), 192);
        final short lineCount = lines[0];
        this.stats[3] = 0;
        for (int i = 0; i < lineCount; ++i) {
            if (lines[2 * i + 2] > this.stats[3]) {
                this.stats[3] = lines[2 * i + 2];
            }
        }
        this.stats[4] = lineCount * Game.font.lineHeight() + (lineCount - 1) * Game.font.lineSpacing;
    }

    
    private void updateBomb() {
        this.nextFrame();
        switch (this.stats[0]) {
            case 0: {
                // stats[1] is a fuse in milliseconds.
                this.stats[1] -= Game.frameDelta;
                if (this.stats[1] <= 0) {
                    this.setParam(1);
                    Game.addActor(new Actor((byte)13, new int[] { 0, 0, 0 }, 22, this.posX >> 8, (this.posY >> 8) + 1, ++Actor.bestDistance));
                    break;
                }
                break;
            }
            case 1: {
                // The blast checks once, within 35 pixels (8960 fixed-point) on both axes, and the
                // actor's kind is cleared on that same update.
                if (Math.abs(this.posX - Actor.hero.posX) < 8960 && Math.abs(this.posY - Actor.hero.posY) < 8960) {
                    takeDamage(25);
                }
                this.kind = 0;
                break;
            }
        }
    }

    
    private void updateWaiting() {
        switch (this.stats[0]) {
            case 0: {
                // The cooldown is shared by every actor in this state, so only one starts per 500
                // of the cooldown.
                if (Game.effectTimerMs > 0L) {
                    return;
                }
                this.setParam(1);
                Game.effectTimerMs = 500L;
                this.stats[3] = 16;
                break;
            }
            case 1: {
                --this.stats[3];
                // Kind is cleared on the 16th update, which still moves it up 5 pixels (1280
                // fixed-point).
                if (this.stats[3] == 0) {
                    this.kind = 0;
                }
                this.posY -= 1280;
                break;
            }
        }
    }

    
    private void drawDamageNumber() {
        if (this.stats[0] == 1) {
            final int screenX = (this.posX + Actor.player.posX >> 8) + Game.clipLeft;
            final int screenY = (this.posY + Actor.player.posY >> 8) + Game.boxTop;
            final int halfWidth = Game.font.textWidth(Game.disassemble(this.stats[2])) >> 1;
            int textX;
            // Keeps the centred text from running past the left edge.
            if (screenX < halfWidth) {
                textX = halfWidth;
            }
            else {
                textX = screenX;
            }
            Game.font.setPalette((this.stats[1] >= 0) ? 4 : 1);
            // Zero and positive amounts get a '+'; negative ones already print with '-'.
            Game.font.drawString(new StringBuffer().append((this.stats[1] >= 0) ? "+" : "").append(this.stats[1]).toString(), textX, screenY - 70, 33);
            Game.font.drawString(Game.disassemble(this.stats[2]), textX, screenY - 85, 33);
        }
    }

    
    private void updateStunned() {
        final boolean isLastFrame = this.isLastFrame();
        this.nextFrame();
        switch (this.stats[0]) {
            case 1: {
                if (isLastFrame) {
                    this.setParam(0);
                    this.setAnimation(this.stats[1]);
                    break;
                }
                break;
            }
        }
    }

    
    private void drawBase(final Graphics graphics) {
        this.drawSelf(graphics);
    }

    
    private void updateAnimState() {
        // The text changes when the countdown is already zero and then resets to 60, so each text
        // lasts 61 updates.
        if (this.stats[10] > 0) {
            --this.stats[10];
        }
        else {
            // cycle through the three texts in stats[6], stats[7] and stats[8]
            if (this.stats[11] == this.stats[6]) {
                this.stats[11] = this.stats[7];
            }
            else if (this.stats[11] == this.stats[7]) {
                this.stats[11] = this.stats[8];
            }
            else {
                // Any value not matching stats[6] or stats[7] also restarts at stats[6].
                this.stats[11] = this.stats[6];
            }
            this.stats[10] = 60;
            Game.font.lineSpacing = 2;
            final short[] lines = Game.font.wrapText(Game.disassemble(this.stats[11]), 192);
            final short lineCount = lines[0];
            this.stats[12] = 0;
            for (int i = 0; i < lineCount; ++i) {
                if (lines[2 * i + 2] > this.stats[12]) {
                    this.stats[12] = lines[2 * i + 2];
                }
            }
            this.stats[13] = lineCount * Game.font.lineHeight() + (lineCount - 1) * Game.font.lineSpacing;
        }
        this.nextFrame();
        switch (this.stats[0]) {
            case 1: {
                if (this.stats[5] != -1) {
                    Game.addActor(new Actor((byte)13, new int[] { this.stats[5], 0, 100 }, 22, this.posX >> 8, (this.posY >> 8) + 1, ++Actor.bestDistance));
                    // Setting -1 makes the effect spawn only once.
                    this.stats[5] = -1;
                }
                // Checked after nextFrame here, unlike most update methods.
                if (this.isLastFrame()) {
                    this.kind = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (this.isLastFrame()) {
                    this.setParam(0);
                    this.setAnimation(this.stats[1]);
                    break;
                }
                break;
            }
        }
    }

    
    private void reduceHealth(final int amount) {
        this.stats[4] -= amount;
        // Every call that leaves stats[4] at or below zero calls onEnemyDefeated, including calls
        // after the first.
        if (this.stats[4] <= 0) {
            this.setParam(1);
            this.setAnimation(this.stats[2]);
            Game.refreshHud();
        }
        else if (this.stats[3] != -1) {
            this.setParam(2);
            this.setAnimation(this.stats[3]);
        }
    }
}
