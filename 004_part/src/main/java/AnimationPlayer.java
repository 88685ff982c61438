/*
 * Plays one frame sequence of a TileMap and draws the current frame as positioned, optionally
 * flipped image regions. start picks a sequence and rewinds to frame 0 through advance, and each
 * advance call moves one frame, either looping or setting finished. paint, getPieceX and getPieceY
 * read the same per-piece records, shifted by offsetX and offsetY.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    public int offsetX;
    public int offsetY;
    public int sequence;
    public int frame;
    public int lastFrame;
    public boolean finished;
    public boolean looping;
    public TileMap data;
    public boolean visible = true;

    public AnimationPlayer() {
    }

    public AnimationPlayer(TileMap tiles) {
        setData(tiles);
    }

    private void setData(TileMap tiles) {
        data = tiles;
        start(0, false);
    }

    public final void start(int seq, boolean repeat) {
        finished = false;
        looping = repeat;
        sequence = seq;
        frame = -1;
        // The frame count sits one slot before the sequence's entry, so if sequenceIndex[seq] is
        // 10 and sequenceIndex[9] is 4, lastFrame is 3; frame starts at -1 so the advance below
        // lands on 0.
        lastFrame = data.sequenceIndex[data.sequenceIndex[seq] - 1] - 1;
        advance();
    }

    public final void advance() {
        // At the last frame a non-looping player keeps that frame and only sets finished.
        if (frame < lastFrame) {
            frame++;
        } else if (looping) {
            frame = 0;
        } else {
            finished = true;
        }
    }

    /**
     * Each piece record holds the piece index, x, y and flip bits at offsets 0 to 3, and these
     * getters read offsets 1 and 2.
     */
    public final int getPieceX(int piece) {
        return offsetX + data.stream[data.stream[data.stream[data.stream[sequence] + frame] + piece] + 1];
    }

    public final int getPieceY(int piece) {
        return offsetY + data.stream[data.stream[data.stream[data.stream[sequence] + frame] + piece] + 2];
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // frame data is stored as nested offsets into one short array
        int pieceCount = data.stream[data.stream[data.stream[sequence] + frame] - 1];
        int p = 0;
        while (p < pieceCount) {
            int pieceIndex = data.stream[data.stream[data.stream[data.stream[sequence] + frame] + p] + 0] + 0;
            int dx = data.stream[data.stream[data.stream[data.stream[sequence] + frame] + p] + 1];
            int dy = data.stream[data.stream[data.stream[data.stream[sequence] + frame] + p] + 2];
            int imgIdx = data.pieceRefs[pieceIndex][0];
            int regIdx = data.pieceRefs[pieceIndex][1];
            int srcX = data.atlas[data.atlas[data.atlas[imgIdx] + regIdx] + 2];
            int srcY = data.atlas[data.atlas[data.atlas[imgIdx] + regIdx] + 3];
            int srcW = data.atlas[data.atlas[data.atlas[imgIdx] + regIdx] + 4];
            int srcH = data.atlas[data.atlas[data.atlas[imgIdx] + regIdx] + 5];
            int x = dx + offsetX;
            int y = dy + offsetY;
            // Pieces lying wholly outside the screen are skipped.
            if (x < GameScreen.screenWidth && y < GameScreen.screenHeight && x + srcW > 0 && y + srcH > 0) {
                boolean flipX = (data.stream[data.stream[data.stream[data.stream[sequence] + frame] + p] + 3] & 1) != 0;
                boolean flipY = (data.stream[data.stream[data.stream[data.stream[sequence] + frame] + p] + 3] & 2) != 0;
                // The clip is reset to the full screen before narrowing it, or the previous
                // piece's clip would cut this one; the last piece's clip stays set on g
                // afterwards.
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.clipRect(x, y, srcW, srcH);
                // In MIDP Sprite transform terms, 2 mirrors horizontally and 1 flips vertically,
                // and both together give 3; anchor 20 is TOP|LEFT.
                g.drawRegion(data.images[imgIdx], srcX, srcY, srcW, srcH, (flipX ? 2 : 0) | (flipY ? 1 : 0), x, y, 20);
            }
            p++;
        }
    }
}
