/*
 * The track of the race being run. Only one track is loaded at a time, so the track lives in
 * static fields, and each object on it is one Screen instance in tiles. GameScreen loads
 * trackData: byte 0 is the lane count, byte 1 the lane width in pixels, then one row of lane cells
 * for every 16 pixels of track. A cell of 0 has no ground, so a car on it falls; any other value
 * is ground, and the kinds listed below also put an object there. buildMap copies the cells into
 * current and places the lanes right of GameScreen's tile strip, and buildObjects gathers the
 * objects in map order. advance counts the fixed steps that Car.stepAll then runs, scrollTo and
 * update follow the camera, and drawLayer draws layer 1 (ground and objects, behind the cars) or
 * layer 0 (overhead objects and debris, in front of everything but the HUD).
 */
import javax.microedition.lcdui.Image;

public final class Screen {
    // Object kinds: 2 to 4 crash a car, 6 and 7 are worth 10 and 50 points, 8 is a split gate, 9
    // the finish line, 12 the track's collectible, 13 an overhead object drawn over the cars, 14
    // a boost pad and 15 a slow patch. 14 and 15 are the kinds the HUD shows an icon for.
    static final int COIN = 6;
    static final int BONUS = 7;
    static final int GATE = 8;
    static final int FINISH = 9;
    static final int COLLECTIBLE = 12;
    static final int OVERHEAD = 13;
    static final int PAD = 14;
    static final int PATCH = 15;

    static GameScreen game;

    public static byte[] trackData;

    /**
     * The cells of the map, current[row][lane]; null while no track is loaded.
     */
    public static byte[][] current;

    /**
     * The x of the middle of each lane.
     */
    public static int[] laneOffsets;

    public static Screen[] tiles;

    /**
     * Three sheets with their 6-byte frame tables: 0 the objects, kind k at frames k * 10 to
     * k * 10 + 9, 1 the ground, 2 the overhead objects.
     */
    public static Image[] images;

    public static byte[][] glyphData;

    /**
     * Set while the intro pan shows the track; layer 0 is left out until it ends, so the pan shows
     * the whole layout.
     */
    public static boolean introRunning;

    static int lanes;
    static int laneWidth;
    static int left;
    static int rows;
    static int finishY;
    static int scrollY;
    static int tick;
    static int steps;

    // tiles[first] to tiles[last - 1] reach into the view
    static int first;
    static int last;

    public int kind;
    int x;
    int y;

    private Screen(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    /**
     * Called before a race is loaded; also reads the three sheets, which release drops.
     */
    public static void attach(GameScreen screen) {
        game = screen;
        images = new Image[3];
        glyphData = new byte[3][];
        for (int i = 0; i < 3; i++) {
            images[i] = GameView.loadImage(GameScreen.menuImageIds[i]);
            glyphData[i] = GameView.loadAsset(GameScreen.bonusImageIds[i]);
        }
    }

    /**
     * With 4 lanes of 32 pixels and a 32-pixel tile strip on a 214-pixel screen, the lanes start
     * at x 59 and their middles are 75, 107, 139 and 171. Both cars are then put on the start row,
     * the player left of the middle and the rival beside it.
     */
    public static void buildMap() {
        lanes = trackData[0];
        laneWidth = trackData[1] & 0xFF;
        rows = (trackData.length - 2) / lanes;
        current = new byte[rows][lanes];
        for (int r = 0; r < rows; r++) {
            System.arraycopy(trackData, 2 + r * lanes, current[r], 0, lanes);
        }
        int strip = game.tileSetColumns * 16;
        left = strip + ((GameScreen.screenWidth - strip - lanes * laneWidth) >> 1);
        laneOffsets = new int[lanes];
        for (int i = 0; i < lanes; i++) {
            laneOffsets[i] = left + i * laneWidth + (laneWidth >> 1);
        }
        int lane = (lanes - 1) >> 1;
        GameScreen.playerCar.place(lane);
        game.rival.place(lane + 1 < lanes ? lane + 1 : lane);
        scrollY = game.viewY;
        tick = 0;
        steps = 0;
    }

    /**
     * Cells are read row by row, so tiles ends up sorted by y. The finish is the middle of the
     * first finish-line row, or of the second last row if the map has none.
     */
    public static void buildObjects() {
        int n = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < lanes; c++) {
                if (isObject(current[r][c])) {
                    n++;
                }
            }
        }
        tiles = new Screen[n];
        finishY = (rows - 2) * 16 + 8;
        boolean finishFound = false;
        n = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < lanes; c++) {
                int k = current[r][c];
                if (isObject(k)) {
                    tiles[n++] = new Screen(k, left + c * laneWidth, r * 16);
                    if (k == FINISH && !finishFound) {
                        finishY = r * 16 + 8;
                        finishFound = true;
                    }
                }
            }
        }
        first = 0;
        last = 0;
    }

    private static boolean isObject(int k) {
        return k >= 2 && k <= 4 || k >= COIN && k <= FINISH || k >= COLLECTIBLE && k <= PATCH;
    }

    /**
     * True when the cells of the lane from row on for count rows all have ground and nothing that
     * crashes a car. Rows outside the map count as clear.
     */
    static boolean clear(int lane, int row, int count) {
        for (int r = row; r < row + count; r++) {
            if (r >= 0 && r < rows) {
                int k = current[r][lane];
                if (k == 0 || k >= 2 && k <= 4) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The race moves in steps of 125 time units; racing is false during the pan and the countdown,
     * when the track shows but the cars stand.
     */
    public static void advance(int count, boolean racing) {
        tick += count;
        steps = racing ? count : 0;
    }

    public static void scrollTo(int y) {
        scrollY = y;
    }

    /**
     * Moves first and last to the objects that reach into the view. Since tiles are in map order,
     * both move only as far as the camera did since the last frame, up or down.
     */
    public static void update() {
        int top = scrollY - 32;
        int bottom = scrollY + GameScreen.screenHeight;
        while (first > 0 && tiles[first - 1].y >= top) {
            first--;
        }
        while (first < tiles.length && tiles[first].y < top) {
            first++;
        }
        if (last < first) {
            last = first;
        }
        while (last > first && tiles[last - 1].y >= bottom) {
            last--;
        }
        while (last < tiles.length && tiles[last].y < bottom) {
            last++;
        }
    }

    /**
     * Layer 1 draws the ground of the rows in view, in a checker of frames 0 and 1 so the road
     * shows its movement, and every object but the overhead ones; cells without ground leave the
     * sky behind them visible. Layer 0 draws the overhead objects and the debris sprites. Coins
     * and bonuses cycle through four frames, one every two steps. Picked-up objects have kind 0.
     */
    public static void drawLayer(int layer) {
        if (layer == 1) {
            for (int r = scrollY >> 4; r < rows && r * 16 - scrollY < GameScreen.screenHeight; r++) {
                for (int c = 0; c < lanes; c++) {
                    if (current[r][c] != 0) {
                        game.drawByteSprite(images[1], left + c * laneWidth, r * 16 - scrollY, (r + c) & 1, glyphData[1]);
                    }
                }
            }
        }
        for (int i = first; i < last; i++) {
            Screen t = tiles[i];
            if (t.kind == 0) {
                continue;
            }
            if (t.kind == OVERHEAD) {
                if (layer == 0 && !introRunning) {
                    game.drawByteSprite(images[2], t.x, t.y - scrollY, 0, glyphData[2]);
                }
            } else if (layer == 1) {
                int frame = t.kind * 10;
                if (t.kind == COIN || t.kind == BONUS) {
                    frame += (tick >> 1) & 3;
                }
                game.drawByteSprite(images[0], t.x, t.y - scrollY, frame, glyphData[0]);
            }
        }
        if (layer == 0) {
            game.drawSprites();
        }
    }

    public static void release() {
        current = null;
        tiles = null;
        laneOffsets = null;
        trackData = null;
        images = null;
        glyphData = null;
    }
}
