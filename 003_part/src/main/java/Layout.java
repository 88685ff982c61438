/**
 * Layout, speed and timing constants, scaled by {@link Config#scaleShift}.
 * Values multiplied by 16 are kept in 4-bit fixed point.
 */
public interface Layout {
  /**
   * These four gaps come from Util.scale instead of a shift. Several later constants (cellGap,
   * enemyCount, playerRef, orbitGap) reuse them.
   */
  public static final int smallGap = Util.scale( 10);
  public static final int mediumGap = Util.scale( 15);
  public static final int largeGap = Util.scale( 30);
  public static final int hugeGap = Util.scale( 45);

  /**
   * Interface fields are implicitly public static final and are computed once, when Layout is
   * initialised. The trailing * 1 / 1 leaves each value unchanged. Example: with scaleShift 1,
   * baseWidth is 160 << 1 = 320.
   */
  public static final int baseWidth = (160 << Config.scaleShift) * 1 / 1;
  /**
   * In 4-bit fixed point: 16 * 160 = 2560 at scaleShift 0.
   */
  public static final int paddedBaseWidth = 16 * baseWidth;
  /**
   * Always twice paddedBaseWidth: 16 * 320 = 5120 at scaleShift 0.
   */
  public static final int doubleBaseWidth = 16 * (baseWidth << 1);

  /**
   * These three units hold the same value, 4 << scaleShift.
   */
  public static final int tinyUnit = (4 << Config.scaleShift) * 1 / 1;
  public static final int spacerUnit = (4 << Config.scaleShift) * 1 / 1;
  public static final int iconUnit = (4 << Config.scaleShift) * 1 / 1;

  /**
   * 80 scaled units in fixed point, e.g. 16 * 80 = 1280 at scaleShift 0.
   */
  public static final int panelWidth = 16 * (80 << Config.scaleShift) * 1 / 1;

  /**
   * Worked in long and then narrowed to int. At scaleShift 1 this gives 400, and extraLongDelayMs
   * gives 4000.
   */
  public static final int shortDelayMs = (int) ((200L << Config.scaleShift) * 1L / 1L);
  public static final int longDelayMs = (int) ((1000L << Config.scaleShift) * 1L / 1L);
  public static final int mediumDelayMs = (int) ((400L << Config.scaleShift) * 1L / 1L);
  public static final int extraLongDelayMs = (int) ((2000L << Config.scaleShift) * 1L / 1L);

  public static final int indentSmall = (40 << Config.scaleShift) * 1 / 1;
  /**
   * Left-shifting a negative int keeps its sign: -40 << 1 = -80.
   */
  public static final int indentNegative = (-40 << Config.scaleShift) * 1 / 1;

  public static final int rowWidth = (160 << Config.scaleShift) * 1 / 1;
  public static final int rowHeight = (60 << Config.scaleShift) * 1 / 1;
  public static final int rowHeightTall = (90 << Config.scaleShift) * 1 / 1;
  /**
   * Numerically the same as rowHeight.
   */
  public static final int rowHeightAlt = (60 << Config.scaleShift) * 1 / 1;
  public static final int scrollStep = 16 * (8 << Config.scaleShift) * 1 / 1;
  /**
   * Same value as rowWidth.
   */
  public static final int columnWidth = rowWidth;

  public static final int dialogWidth = (80 << Config.scaleShift) * 1 / 1;
  public static final int dialogHeight = (260 << Config.scaleShift) * 1 / 1;

  public static final int listHeight = (240 << Config.scaleShift) * 1 / 1;
  public static final int listScrollStep = 16 * (8 << Config.scaleShift) * 1 / 1;
  /**
   * Multiplies before dividing, so no half is lost: 160 * 3 / 2 = 240 at scaleShift 0 and 480 at
   * scaleShift 1.
   */
  public static final int wideColumnWidth = rowWidth * 3 / 2;

  public static final int itemHeight = (30 << Config.scaleShift) * 1 / 1;
  public static final int itemSpacing = (24 << Config.scaleShift) * 1 / 1;
  public static final int itemPadding = (11 << Config.scaleShift) * 1 / 1;
  public static final int cellGap = mediumGap;

  public static final int footerHeight = (40 << Config.scaleShift) * 1 / 1;
  public static final int smallHeight = (20 << Config.scaleShift) * 1 / 1;
  public static final int negativeOffset = (-14 << Config.scaleShift) * 1 / 1;

  public static final int headerHeight = (60 << Config.scaleShift) * 1 / 1;
  /**
   * Y values written as baseWidth + n are offset by baseWidth. At scaleShift 0 this one is 160 +
   * 60 = 220.
   */
  public static final int headerY = baseWidth + (60 << Config.scaleShift) * 1 / 1;

  public static final int lowerPanelY = (280 << Config.scaleShift) * 1 / 1;
  public static final int lowerPanelHeight = (30 << Config.scaleShift) * 1 / 1;
  /**
   * 160 + 280 = 440 at scaleShift 0; titleY reuses this value.
   */
  public static final int bottomY = baseWidth + (280 << Config.scaleShift) * 1 / 1;
  public static final int upperPanelY = baseWidth + (250 << Config.scaleShift) * 1 / 1;

  public static final int slideSpeed = 16 * (40 << Config.scaleShift) * 1 / 1;
  public static final int slideSpeedSlow = 16 * (20 << Config.scaleShift) * 1 / 1;
  public static final int menuY = baseWidth + (250 << Config.scaleShift) * 1 / 1;

  public static final int frameWidth = (160 << Config.scaleShift) * 1 / 1;
  public static final int frameHeight = (100 << Config.scaleShift) * 1 / 1;
  /**
   * Same value as bottomY.
   */
  public static final int titleY = bottomY;

  public static final int portraitWidth = (60 << Config.scaleShift) * 1 / 1;
  public static final int infoWidth = (140 << Config.scaleShift) * 1 / 1;
  public static final int infoPadding = (10 << Config.scaleShift) * 1 / 1;
  public static final int panelHeight = (160 << Config.scaleShift) * 1 / 1;
  public static final int menuWidth = (160 << Config.scaleShift) * 1 / 1;
  public static final int menuHeight = (130 << Config.scaleShift) * 1 / 1;

  public static final int cardWidth = 16 * (60 << Config.scaleShift) * 1 / 1;
  /**
   * Config.fractionStep is added after the shift but before the fixed-point multiply. At
   * scaleShift 0 the value is 16 * (6 + fractionStep).
   */
  public static final int gravityStep = 16 * ((6 << Config.scaleShift) + Config.fractionStep) * 1 / 1;
  public static final int cardSpacing = (20 << Config.scaleShift) * 1 / 1;

  /**
   * Equals 16 << scaleShift, one scaled unit in fixed point.
   */
  public static final int cursorWidth = 16 * (1 << Config.scaleShift) * 1 / 1;

  public static final int labelY = baseWidth + (40 << Config.scaleShift) * 1 / 1;
  public static final int pixelWidth = 16 * (12 << Config.scaleShift) * 1 / 1;

  public static final int hintMargin = (100 << Config.scaleShift) * 1 / 1;
  public static final int hintY = baseWidth + (220 << Config.scaleShift) * 1 / 1;
  public static final int hintHeight = (60 << Config.scaleShift) * 1 / 1;

  public static final int progressY = baseWidth + (90 << Config.scaleShift) * 1 / 1;
  public static final int progressWidth = (80 << Config.scaleShift) * 1 / 1;

  public static final int toastY = baseWidth + (80 << Config.scaleShift) * 1 / 1;
  public static final int toastWidth = (100 << Config.scaleShift) * 1 / 1;
  public static final int toastHeight = (100 << Config.scaleShift) * 1 / 1;
  public static final int toastMargin = (100 << Config.scaleShift) * 1 / 1;

  public static final int arrowSize = (20 << Config.scaleShift) * 1 / 1;
  public static final int arrowSpeed = 16 * (20 << Config.scaleShift) * 1 / 1;
  public static final int bounceSpeed = 16 * (20 << Config.scaleShift) * 1 / 1;
  public static final int fallSpeed = 16 * (40 << Config.scaleShift) * 1 / 1;
  public static final int fallHeight = (30 << Config.scaleShift) * 1 / 1;
  public static final int riseSpeed = 16 * (15 << Config.scaleShift) * 1 / 1;

  public static final int keyHeight = (60 << Config.scaleShift) * 1 / 1;
  public static final int keyWidthLarge = (80 << Config.scaleShift) * 1 / 1;

  public static final int boardUnit = 16 * (30 << Config.scaleShift) * 1 / 1;
  /**
   * 16 * (30 << scaleShift) divides exactly by 30, giving 16 << scaleShift. For example, 960 / 30
   * = 32 at scaleShift 1.
   */
  public static final int boardUnitStep = boardUnit / 30;
  public static final int boardSpeed = 16 * (60 << Config.scaleShift) * 1 / 1;
  public static final int boardHeight = (60 << Config.scaleShift) * 1 / 1;
  public static final int boardWidth = (80 << Config.scaleShift) * 1 / 1;

  /**
   * Same form as the others, without the no-op * 1 / 1.
   */
  public static final int shiftedSize = 30 << Config.scaleShift;
  public static final int tileWidth = (120 << Config.scaleShift) * 1 / 1;

  public static final int enemySpeed = 16 * (40 << Config.scaleShift) * 1 / 1;
  /**
   * An eighth of enemySpeed: 640 / 8 = 80 at scaleShift 0.
   */
  public static final int enemyAcceleration = enemySpeed / 8;
  public static final int enemyRange = (80 << Config.scaleShift) * 1 / 1;
  public static final int playerSpeed = 16 * (40 << Config.scaleShift) * 1 / 1;
  public static final int playerAcceleration = playerSpeed / 8;
  public static final int playerRange = (180 << Config.scaleShift) * 1 / 1;
  /**
   * Integer division truncates: 640 / 3 = 213 at scaleShift 0.
   */
  public static final int enemySlowSpeed = enemySpeed / 3;
  public static final int enemyWidth = (30 << Config.scaleShift) * 1 / 1;
  public static final int enemyHeight = (60 << Config.scaleShift) * 1 / 1;
  public static final int enemySpawnGap = (90 << Config.scaleShift) * 1 / 1;

  public static final int footerY = baseWidth + (240 << Config.scaleShift) * 1 / 1;
  public static final int footerWidth = (180 << Config.scaleShift) * 1 / 1;
  public static final int footerTextWidth = (80 << Config.scaleShift) * 1 / 1;
  /**
   * Same value as footerY, 160 + 240 = 400 at scaleShift 0.
   */
  public static final int groundY = footerY;
  public static final int dropSpeed = 16 * (60 << Config.scaleShift) * 1 / 1;

  public static final int statusWidth = (160 << Config.scaleShift) * 1 / 1;
  public static final int statusUnit = 16 * (40 << Config.scaleShift) * 1 / 1;

  public static final int arenaWidth = (300 << Config.scaleShift) * 1 / 1;
  public static final int arenaHeight = (300 << Config.scaleShift) * 1 / 1;
  /**
   * 256 << scaleShift, e.g. 512 at scaleShift 1.
   */
  public static final int angleRange = 256 << Config.scaleShift;

  public static final int shotWidth = (40 << Config.scaleShift) * 1 / 1;
  /**
   * Doubles shotWidth: 80 at scaleShift 0.
   */
  public static final int shotWidthDouble = shotWidth << 1;
  public static final int shotRange = (60 << Config.scaleShift) * 1 / 1;

  /**
   * 160 + 480 = 640 at scaleShift 0.
   */
  public static final int offscreenY = baseWidth + (480 << Config.scaleShift) * 1 / 1;
  public static final int spawnY = baseWidth + (200 << Config.scaleShift) * 1 / 1;
  public static final int stageYLower = baseWidth + (260 << Config.scaleShift) * 1 / 1;
  public static final int stageWidth = (300 << Config.scaleShift) * 1 / 1;
  public static final int stepSmall = 8 << Config.scaleShift;
  public static final int stepLarge = 15 << Config.scaleShift;

  public static final int bulletWidth = (40 << Config.scaleShift) * 1 / 1;
  public static final int bulletRange = (100 << Config.scaleShift) * 1 / 1;
  public static final int bulletY = baseWidth + (100 << Config.scaleShift) * 1 / 1;
  public static final int bulletMaxY = baseWidth + (200 << Config.scaleShift) * 1 / 1;
  public static final int bulletHeight = (20 << Config.scaleShift) * 1 / 1;

  public static final int wallWidth = (100 << Config.scaleShift) * 1 / 1;
  public static final int wallLength = (380 << Config.scaleShift) * 1 / 1;
  public static final int wallGap = (200 << Config.scaleShift) * 1 / 1;

  /**
   * Takes the Util.scale(30) value of largeGap, so it changes with that scaling.
   */
  public static final int enemyCount = largeGap;

  public static final int wallSpeed = 16 * (40 << Config.scaleShift) * 1 / 1;
  /**
   * Truncating division: 380 / 15 = 25 at scaleShift 0 and 760 / 15 = 50 at scaleShift 1.
   */
  public static final int wallSegment = wallLength / 15;

  public static final int shieldWidth = (300 << Config.scaleShift) * 1 / 1;

  public static final int wallHeight = (50 << Config.scaleShift) * 1 / 1;

  public static final int shieldRange = (100 << Config.scaleShift) * 1 / 1;
  public static final int shieldLength = (380 << Config.scaleShift) * 1 / 1;
  public static final int shieldThickness = (40 << Config.scaleShift) * 1 / 1;
  public static final int shieldPadding = (10 << Config.scaleShift) * 1 / 1;

  public static final int beamLength = (500 << Config.scaleShift) * 1 / 1;
  public static final int beamRange = (300 << Config.scaleShift) * 1 / 1;
  public static final int beamWidth = (20 << Config.scaleShift) * 1 / 1;
  public static final int beamSpeed = 16 * (5 << Config.scaleShift) * 1 / 1;
  public static final int beamMaxSpeed = 16 * (40 << Config.scaleShift) * 1 / 1;

  public static final int orbitRadius = (200 << Config.scaleShift) * 1 / 1;

  public static final int shieldHeight = (60 << Config.scaleShift) * 1 / 1;

  public static final int orbitWidth = (200 << Config.scaleShift) * 1 / 1;
  public static final int orbitHeight = (100 << Config.scaleShift) * 1 / 1;
  public static final int orbitRange = (100 << Config.scaleShift) * 1 / 1;
  public static final int orbitGap = hugeGap;
  public static final int orbitStep = (12 << Config.scaleShift) * 1 / 1;

  public static final int sparkWidth = (60 << Config.scaleShift) * 1 / 1;
  public static final int sparkSpeed = 16 * (20 << Config.scaleShift) * 1 / 1;
  public static final int sparkHeight = (60 << Config.scaleShift) * 1 / 1;
  /**
   * The minus is applied after the shift: -20 at scaleShift 0, -40 at scaleShift 1.
   */
  public static final int sparkRise = -(20 << Config.scaleShift);

  public static final int trailLength = (40 << Config.scaleShift) * 1 / 1;
  public static final int trailWidth = (40 << Config.scaleShift) * 1 / 1;

  /**
   * Same value as smallGap.
   */
  public static final int playerRef = smallGap;

  public static final int unitSize = (1 << Config.scaleShift) * 1 / 1;

  public static final int targetWidth = (40 << Config.scaleShift) * 1 / 1;
  /**
   * Unary minus binds before * 1 / 1, so this is -(60 << scaleShift): -60 at scaleShift 0.
   */
  public static final int targetRise = -(60 << Config.scaleShift) * 1 / 1;
  public static final int targetRange = (100 << Config.scaleShift) * 1 / 1;
  /**
   * Same value as targetRange.
   */
  public static final int targetReach = targetRange;

  public static final int comboWidth = (100 << Config.scaleShift) * 1 / 1;
  public static final int comboY = (260 << Config.scaleShift) * 1 / 1;
  public static final int comboHeight = (200 << Config.scaleShift) * 1 / 1;

  public static final int bonusWidth = (60 << Config.scaleShift) * 1 / 1;
  public static final int bonusHeight = (100 << Config.scaleShift) * 1 / 1;
  public static final int bonusRange = (300 << Config.scaleShift) * 1 / 1;
  public static final int bonusGap = (100 << Config.scaleShift) * 1 / 1;

  public static final int bossWidth = (300 << Config.scaleShift) * 1 / 1;
  public static final int bossHeight = 90 << Config.scaleShift;
  public static final int bossMargin = (50 << Config.scaleShift) * 1 / 1;
  public static final int bossRange = (120 << Config.scaleShift) * 1 / 1;
  public static final int bossReach = (120 << Config.scaleShift) * 1 / 1;
  public static final int bossOffset = (200 << Config.scaleShift) * 1 / 1;

  public static final int orbitYAlt = baseWidth + (300 << Config.scaleShift) * 1 / 1;

  public static final int spawnYAlt = (100 << Config.scaleShift) * 1 / 1;
  public static final int spawnRange = (200 << Config.scaleShift) * 1 / 1;
  public static final int spawnSpeed = 16 * (20 << Config.scaleShift) * 1 / 1;
  public static final int spawnGap = (100 << Config.scaleShift) * 1 / 1;
  public static final int spawnWidth = (300 << Config.scaleShift) * 1 / 1;
  public static final int spawnHeight = (100 << Config.scaleShift) * 1 / 1;

  public static final int hitWidth = (100 << Config.scaleShift) * 1 / 1;
  public static final int hitHeight = (100 << Config.scaleShift) * 1 / 1;
  public static final int hitRange = (150 << Config.scaleShift) * 1 / 1;
  public static final int hitMargin = (50 << Config.scaleShift) * 1 / 1;

  public static final int spawnPaddingAlt = (30 << Config.scaleShift) * 1 / 1;
  public static final int hitPadding = (30 << Config.scaleShift) * 1 / 1;

  public static final int blastRadius = (150 << Config.scaleShift) * 1 / 1;
  public static final int blastRange = (300 << Config.scaleShift) * 1 / 1;
  public static final int blastWidth = (100 << Config.scaleShift) * 1 / 1;
  public static final int blastHeight = (100 << Config.scaleShift) * 1 / 1;
  /**
   * Same form as the others, without the no-op * 1 / 1.
   */
  public static final int blastOffset = 80 << Config.scaleShift;

  public static final int limitWidth = (300 << Config.scaleShift) * 1 / 1;
  /**
   * Same value as limitWidth, so the limit area is square.
   */
  public static final int limitHeight = limitWidth;
}
