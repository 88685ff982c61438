/*
 * The sprite set of one car, held in the tables AnimationPlayer walks. ids is a row of
 * GameScreen.carSpriteIds: ids 0 to 3 hold sequenceIndex, stream, pieceRefs and atlas, all
 * big-endian shorts but pieceRefs, which is byte pairs, and the ids after them, up to a -1 or the
 * end of the row, are the PNG sheets. A variant of 0 or more recolours the
 * sheets: the last id of the row is then a colour table, byte n, n RGB triples to replace, then n
 * RGB triples for each variant.
 */
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * sequenceIndex[seq] is p, and sequenceIndex[p - 1] the frame count of sequence seq.
     */
    public short sequenceIndex[];

    /**
     * stream[seq] is the start of the sequence's frame list, whose entries are frame records f;
     * stream[f - 1] is the piece count and stream[f + k] the record r of piece k, holding piece
     * index, x, y and flip bits at r to r + 3.
     */
    public short stream[];

    /**
     * {sheet, region} for each piece.
     */
    public byte pieceRefs[][];

    /**
     * atlas[sheet] is the start of the sheet's region list, whose entries are region records;
     * a region record holds x, y, width and height at offsets 2 to 5.
     */
    public short atlas[];

    public Image images[];

    public TileMap(int ids[], int variant) {
        sequenceIndex = GameScreen.bytesToShorts(GameView.loadAsset(ids[0]));
        stream = GameScreen.bytesToShorts(GameView.loadAsset(ids[1]));
        byte refs[] = GameView.loadAsset(ids[2]);
        pieceRefs = new byte[refs.length >> 1][];
        for (int i = 0; i < pieceRefs.length; i++) {
            pieceRefs[i] = new byte[] { refs[i << 1], refs[(i << 1) + 1] };
        }
        atlas = GameScreen.bytesToShorts(GameView.loadAsset(ids[3]));
        int end = 4;
        while (end < ids.length && ids[end] != -1) {
            end++;
        }
        byte oldColors[][] = null;
        int newColors[] = null;
        if (variant >= 0) {
            end--;
            byte table[] = GameView.loadAsset(ids[end]);
            int n = table[0];
            oldColors = new byte[n][3];
            newColors = new int[n];
            int p = 1 + n * 3 * (variant + 1);
            for (int i = 0; i < n; i++) {
                System.arraycopy(table, 1 + i * 3, oldColors[i], 0, 3);
                newColors[i] = (table[p] & 0xFF) << 16 | (table[p + 1] & 0xFF) << 8 | table[p + 2] & 0xFF;
                p += 3;
            }
        }
        images = new Image[end - 4];
        for (int i = 0; i < images.length; i++) {
            if (variant < 0) {
                images[i] = GameView.loadImage(ids[4 + i]);
            } else {
                images[i] = GameScreen.instance.createRemappedImage(GameView.loadAsset(ids[4 + i]), oldColors, newColors);
            }
        }
    }

    public void free() {
        sequenceIndex = null;
        stream = null;
        pieceRefs = null;
        atlas = null;
        images = null;
    }
}
