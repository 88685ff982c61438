import javax.microedition.lcdui.Graphics;

/*
 * A set of frame sequences held as ARGB pixels: frames[sequence][frame], each frame
 * widths[frame] x heights[frame]. This part ships no packed frame data, so loadFrame has nothing
 * to decode and a frame missing from frames is drawn as nothing.
 */
public class Animation {
    int sequence;
    int[][][] frames;
    int[] widths;
    int[] heights;

    public Animation() {
    }

    int frameWidth(int frame) {
        return widths[frame];
    }

    int frameHeight(int frame) {
        return heights[frame];
    }

    Object loadFrame(int frame) {
        return null;
    }

    /** Draws the frame plainly, alpha included. */
    void draw(Graphics g, int frame, int x, int y, int flip) {
        if (frame < 0 || frames == null || frames[sequence] == null || frames[sequence][frame] == null) {
            return;
        }
        g.drawRGB(frames[sequence][frame], 0, widths[frame], x, y, widths[frame], heights[frame], true);
    }
}
