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
  public short animId2;
  public short attackCooldown;
  public byte facing2;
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
  public static Actor player2;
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
  public static int ammo3;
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
  public static int chargeLevel2;
  public static Actor spawnedActor;
  public static int commandTarget;
  public static int lives;
  public static boolean debugMode;
  public static int cooldown2;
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
  public static int ammo2;
  public static final int[] dropX;
  public static final int[] slotAnimIds;
  public static boolean pendingJump;
  public static boolean invincible;
  public static int counterW2;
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

  static {
    int[] powersOfTwo = {2, 4, 8, 16, 32, 64, 128, 256, 512};
    debugMode = false;
    cooldown2 = 0;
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
      this.facing2 = (byte)data[3];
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
      this.stats[0] = data[1] + Game.idOffset;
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
      this.facing2 = (byte)data[3];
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
      // As in the other id-carrying kinds, the stored id is shifted by Game.idOffset.
      this.stats[0] = data[2] + Game.idOffset;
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
      this.stats[11] = data[6] + Game.idOffset;
      this.stats[12] = data[7] + Game.idOffset;
      this.stats[13] = data[8] + Game.idOffset;
      this.stats[14] = data[9] + Game.idOffset;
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
      this.stats[3] = data[3] + Game.idOffset;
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
      // Building a kind 13 actor whose stats[1] is 0, 11 or 12 also calls Game.enemyLeader(4).
      if(this.stats[1] == 0 || this.stats[1] == 11 || this.stats[1] == 12) {
        Game.enemyLeader(4);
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
      this.stats[8] = data[8] + Game.idOffset;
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
      this.facing2 = (byte)data[3];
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
      this.facing2 = (byte)data[4];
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
      this.facing2 = (byte)data[5];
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
      // Building a kind 29 actor sets the global Game.eventTimer to 30 as a side effect.
      Game.eventTimer = 30;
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

  private int[] getCollisionBox() {
    return this.computeCorners(this.posX >> 8, this.posY >> 8, 4);
  }

  // Box of the current frame placed at (x, y), raised by the kind's own height value
  private int[] computeCorners(int x, int y, int mode) {
    // The frame slot is the animation's first slot plus the current frame, so animId and frame
    // must already be valid for this sprite sheet before any box is asked for.
    int frameSlot = Game.spriteSheets[this.spriteIndex].animStarts[this.animId] + this.frame;
    int image = Game.spriteSheets[this.spriteIndex].frameImages[frameSlot] & 255;
    // The image index has ten bits. The low eight come from frameImages and bits 6 and 7 of
    // frameFlags (mask 192) move up to bits 8 and 9. For example, image byte 5 with flag byte 0x40
    // gives 5 | 256 = 261.
    image |= (Game.spriteSheets[this.spriteIndex].frameFlags[frameSlot] & 192) << 2;
    // & binds tighter than ^, so only the frame's low four flag bits toggle the actor's flags, and
    // the actor's higher flag bits pass through unchanged to getBounds.
    int transform = this.flags ^ Game.spriteSheets[this.spriteIndex].frameFlags[frameSlot] & 15;
    int[] box = Game.spriteSheets[this.spriteIndex].getBounds(image, transform, mode);
    int dx = 0;
    int dy = 0;
    // While flag bit 17 (131072) is set, the frame's drawing offset is ignored and the box sits
    // directly at (x, y).
    if((this.flags & 131072) == 0) {
      // Flag bits 0 and 1 negate the frame offset on X and on Y, so a flipped actor gets a
      // mirrored box.
      dx = (this.flags & 1) != 0?-Game.spriteSheets[this.spriteIndex].frameOffsetX[frameSlot]:Game.spriteSheets[this.spriteIndex].frameOffsetX[frameSlot];
      dy = (this.flags & 2) != 0?-Game.spriteSheets[this.spriteIndex].frameOffsetY[frameSlot]:Game.spriteSheets[this.spriteIndex].frameOffsetY[frameSlot];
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
}
