import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames read from one pack entry: frames (rectangles of palette-indexed pixels with an
 * origin), animations (runs of frame slots, each naming a frame with flip flags, an offset and a
 * duration in ticks) and palettes. Each palette gives the sheet one set of images, built per frame
 * on request, so imageCount is the number of palettes. A sheet whose frames are glyphs is a font:
 * byteMap turns a text byte into its glyph frame.
 *
 * Entry layout, little-endian:
 * <pre>
 * u8  lineHeight, u8 spaceWidth, s8 charSpacing      font metrics, 0 for other sheets
 * u16 frameCount
 *     frameCount x { u16 w, u16 h, s16 offX, s16 offY, u8 boxCount, boxCount x s16 x1,y1,x2,y2 }
 * u16 animCount
 *     animCount x u16 slotCount                         slots of an animation follow each other
 *     totalSlots x { u8 frame, u8 flags, s16 offX, s16 offY, u8 duration }
 * image data: u8 paletteCount, u8 colourCount, paletteCount x colourCount x u32 ARGB,
 *             then w x h colour indexes of every frame in turn
 * </pre>
 * offX/offY place a frame's top-left corner relative to the point it is drawn at. Box i of a frame
 * is its bounds for mode i (0 body, 1 contact, 2 hit, 4 effect); a frame without boxes has its own
 * rectangle as boxes 0 and 1 and no others. Flag bits: 1 mirrors x, 2 mirrors y, 4 turns a
 * quarter clockwise after the mirrors. A slot's flag bits 6 and 7 are bits 8 and 9 of its frame.
 */
public final class SpriteSheet {
    /** Start offset and end offset (exclusive) of the next drawString in its text, -1 = all. */
    public static int spritePos = -1;
    public static int spriteLen = -1;
    /** Added to the y of every frame drawn. */
    public static int rowOffset;
    private static Graphics graphics;
    /** Shared ARGB buffer for building and turning images; clearCache frees it. */
    private static int[] rgbBuffer;
    // MIDP transforms for flag values 0-7 (mirror x, mirror y, quarter turn)
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};

    /** First slot of each animation. */
    public short[] animStarts;
    private short[] animLengths;
    /** Per slot: frame low bits, flags, offset in pixels, duration in ticks (0 = forever). */
    public byte[] frameImages;
    public byte[] frameFlags;
    public short[] frameOffsetX;
    public short[] frameOffsetY;
    private byte[] frameDurations;
    /** Per frame: {w, h, offX, offY}. */
    public short[][] frameRects;
    private short[][] frameBoxes;
    /** Palette-indexed pixels of each frame; null once every image is built (finishLoading). */
    public byte[][] images;
    private int[][] palettes;
    /** Built images per frame and palette; a frame with none built is null. */
    public Image[][] target;
    private boolean[] released;
    /** Number of palettes, each giving one set of images. */
    public int imageCount;
    /** Palette of the following draws; option, when not -1, is used instead. */
    public int paletteIndex;
    public byte option = -1;
    /** Flag bits toggled on every frame drawn. */
    public int flipFlags;
    /** 2 draws text with a one-pixel shadow in palette 3. */
    public int drawMode;
    /** Text byte to glyph frame, -1 where the font has none. */
    public byte[] byteMap;
    /** Extra pixels between two lines of text. */
    public int lineSpacing;
    private int lineHeight;
    private int spaceWidth;
    private int charSpacing;

    public static void initialize() {
        spritePos = -1;
        spriteLen = -1;
        rowOffset = 0;
        clearCache();
    }

    public static void clearCache() {
        rgbBuffer = null;
        System.gc();
    }

    /** Sets the Graphics that the draw calls without a Graphics argument use; a draw on a Graphics sets it too. */
    public static void prepareGraphics(Graphics g) {
        graphics = g;
    }

    /** Darkens the clip area of g by half. */
    public static void dimScreen(Graphics g) {
        int w = g.getClipWidth();
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = 0x80000000;
        }
        for (int y = g.getClipY(); y < g.getClipY() + g.getClipHeight(); y++) {
            drawRgb(g, row, 0, w, g.getClipX(), y, w, 1, true);
        }
    }

    /** Graphics.drawRGB cut to the clip first, as the host does not clip it. */
    public static void drawRgb(Graphics g, int[] argb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int right = Math.min(x + w, cx + g.getClipWidth());
        int bottom = Math.min(y + h, cy + g.getClipHeight());
        if (x < cx) {
            offset += cx - x;
            x = cx;
        }
        if (y < cy) {
            offset += (cy - y) * scan;
            y = cy;
        }
        if (right > x && bottom > y) {
            g.drawRGB(argb, offset, scan, x, y, right - x, bottom - y, alpha);
        }
    }

    /**
     * Stores in starts the offset where each line of text[from..to) begins, lines ending at each
     * separator byte, and returns the number of lines.
     */
    public static int splitLines(byte[] text, int from, int to, int separator, int[] starts) {
        int count = 0;
        int start = from;
        for (int i = from; i <= to; i++) {
            if (i == to || text[i] == separator) {
                if (count < starts.length) {
                    starts[count] = start;
                }
                count++;
                start = i + 1;
            }
        }
        return count;
    }

    /** Reads the sheet from data starting at offset. */
    public void load(byte[] data, int offset) {
        int p = offset;
        lineHeight = data[p++] & 255;
        spaceWidth = data[p++] & 255;
        charSpacing = data[p++];
        int frames = u16(data, p);
        p += 2;
        frameRects = new short[frames][];
        frameBoxes = new short[frames][];
        for (int f = 0; f < frames; f++) {
            frameRects[f] = new short[]{(short) u16(data, p), (short) u16(data, p + 2), (short) u16(data, p + 4), (short) u16(data, p + 6)};
            int boxes = data[p + 8] & 255;
            p += 9;
            frameBoxes[f] = new short[boxes * 4];
            for (int i = 0; i < boxes * 4; i++) {
                frameBoxes[f][i] = (short) u16(data, p);
                p += 2;
            }
        }
        int anims = u16(data, p);
        p += 2;
        animStarts = new short[anims];
        animLengths = new short[anims];
        int slots = 0;
        for (int a = 0; a < anims; a++) {
            animStarts[a] = (short) slots;
            animLengths[a] = (short) u16(data, p);
            slots += animLengths[a];
            p += 2;
        }
        frameImages = new byte[slots];
        frameFlags = new byte[slots];
        frameOffsetX = new short[slots];
        frameOffsetY = new short[slots];
        frameDurations = new byte[slots];
        for (int s = 0; s < slots; s++) {
            frameImages[s] = data[p];
            frameFlags[s] = data[p + 1];
            frameOffsetX[s] = (short) u16(data, p + 2);
            frameOffsetY[s] = (short) u16(data, p + 4);
            frameDurations[s] = data[p + 6];
            p += 7;
        }
        imageCount = data[p] & 255;
        palettes = new int[imageCount][];
        images = new byte[frames][];
        p = readImageData(data, p, palettes, images);
        target = new Image[frames][];
        released = new boolean[frames];
    }

    // Reads image data at p into palettes and pixels; returns the offset after it
    private int readImageData(byte[] data, int p, int[][] palettes, byte[][] pixels) {
        int count = data[p++] & 255;
        int colours = data[p++] & 255;
        for (int i = 0; i < count; i++) {
            palettes[i] = new int[colours];
            for (int c = 0; c < colours; c++) {
                palettes[i][c] = u16(data, p) & 0xFFFF | u16(data, p + 2) << 16;
                p += 4;
            }
        }
        for (int f = 0; f < frameRects.length; f++) {
            pixels[f] = new byte[frameRects[f][0] * frameRects[f][1]];
            System.arraycopy(data, p, pixels[f], 0, pixels[f].length);
            p += pixels[f].length;
        }
        return p;
    }

    private static int u16(byte[] data, int p) {
        return (short) (data[p] & 255 | (data[p + 1] & 255) << 8);
    }

    /**
     * Builds the images of frames firstFrame..lastFrame (-1 = the last) with the colours of
     * palette, into image set toSet (-1 = the palette's own). Released frames are skipped, and
     * nothing is built once the pixels are gone.
     */
    public void createImage(int palette, int firstFrame, int lastFrame, int toSet) {
        if (images == null || palette >= palettes.length) {
            return;
        }
        if (lastFrame < 0) {
            lastFrame = frameRects.length - 1;
        }
        for (int f = firstFrame; f <= lastFrame; f++) {
            buildImage(f, palettes[palette], images[f], toSet < 0 ? palette : toSet);
        }
    }

    private void buildImage(int frame, int[] colours, byte[] pixels, int set) {
        int w = frameRects[frame][0];
        int h = frameRects[frame][1];
        if (released[frame] || w == 0 || h == 0) {
            return;
        }
        if (rgbBuffer == null || rgbBuffer.length < w * h) {
            rgbBuffer = new int[w * h];
        }
        for (int i = 0; i < w * h; i++) {
            rgbBuffer[i] = colours[pixels[i] & 255];
        }
        if (target[frame] == null || target[frame].length <= set) {
            Image[] sets = new Image[Math.max(imageCount, set + 1)];
            if (target[frame] != null) {
                System.arraycopy(target[frame], 0, sets, 0, target[frame].length);
            }
            target[frame] = sets;
        }
        target[frame][set] = Image.createRGBImage(rgbBuffer, w, h, true);
    }

    /** Frees the pixels once every image they can give has been built. */
    public void finishLoading() {
        if (images == null) {
            return;
        }
        for (int f = 0; f < frameRects.length; f++) {
            for (int p = 0; p < imageCount && !released[f] && frameRects[f][0] * frameRects[f][1] > 0; p++) {
                if (target[f] == null || target[f][p] == null) {
                    return;
                }
            }
        }
        images = null;
    }

    /** Lets frame be built again after releaseImage. */
    public void keepImage(int frame) {
        released[frame] = false;
    }

    /** Drops the images of frame and keeps it from being built. */
    public void releaseImage(int frame) {
        released[frame] = true;
        target[frame] = null;
    }

    /**
     * Builds image set 'set' of every frame from data holding image data for one palette (the
     * image data layout of the sheet), so it works after the sheet's own pixels are freed.
     */
    public void setImageData(int set, byte[] data) {
        int[][] colours = new int[1][];
        byte[][] pixels = new byte[frameRects.length][];
        readImageData(data, 0, colours, pixels);
        if (set >= imageCount) {
            imageCount = set + 1;
        }
        for (int f = 0; f < frameRects.length; f++) {
            buildImage(f, colours[0], pixels[f], set);
        }
    }

    public void setPalette(int palette) {
        paletteIndex = palette;
    }

    // The image of frame in the palette of the next draw, built now if the pixels are still there
    private Image imageOf(int frame) {
        int set = option >= 0 ? option : paletteIndex;
        if (set >= imageCount) {
            set = 0;
        }
        if ((target[frame] == null || target[frame].length <= set || target[frame][set] == null) && images != null && set < palettes.length) {
            buildImage(frame, palettes[set], images[frame], set);
        }
        if (target[frame] == null || target[frame].length <= set) {
            return null;
        }
        return target[frame][set];
    }

    // Box {x1, y1, x2, y2} relative to the origin after the flag bits 1, 2 and 4
    private static void transformBox(int[] box, int flags) {
        int t;
        if ((flags & 1) != 0) {
            t = box[0];
            box[0] = -box[2];
            box[2] = -t;
        }
        if ((flags & 2) != 0) {
            t = box[1];
            box[1] = -box[3];
            box[3] = -t;
        }
        if ((flags & 4) != 0) {
            t = box[0];
            box[0] = -box[3];
            box[3] = box[2];
            box[2] = -box[1];
            box[1] = t;
        }
    }

    private int[] frameBox(int frame, int flags) {
        short[] r = frameRects[frame];
        int[] box = {r[2], r[3], r[2] + r[0], r[3] + r[1]};
        transformBox(box, flags);
        return box;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        graphics = g;
        flags ^= flipFlags;
        Image image = imageOf(frame);
        if (image == null) {
            return;
        }
        int[] box = frameBox(frame, flags);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[flags & 7], x + box[0], y + box[1] + rowOffset, Graphics.TOP | Graphics.LEFT);
    }

    /** drawFrame on the Graphics set by prepareGraphics. */
    public void drawFrame(int frame, int x, int y, int flags) {
        drawFrame(graphics, frame, x, y, flags);
    }

    /** Draws slot 'frame' of animation anim: its frame, moved by its offset (mirrored with flags). */
    public void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        int slot = animStarts[anim] + frame;
        int dx = (flags & 1) != 0 ? -frameOffsetX[slot] : frameOffsetX[slot];
        int dy = (flags & 2) != 0 ? -frameOffsetY[slot] : frameOffsetY[slot];
        drawFrame(g, getFrameIndex(anim, frame), x + dx, y + dy, flags ^ frameFlags[slot] & 15);
    }

    public void drawAnimFrame(int anim, int frame, int x, int y, int flags) {
        drawAnimFrame(graphics, anim, frame, x, y, flags);
    }

    /** Draws the first slot of anim, for a pose that does not animate. */
    public void drawAnim(Graphics g, int anim, int x, int y, int flags) {
        drawAnimFrame(g, anim, 0, x, y, flags);
    }

    /** Draws anim on the prepared Graphics at the slot its durations give for the current time. */
    public void drawOverlay(int anim, int x, int y, int flags) {
        int total = 0;
        for (int i = 0; i < animLengths[anim]; i++) {
            total += Math.max(1, frameDurations[animStarts[anim] + i] & 255);
        }
        // one tick per 62 ms, the game's frame time
        int tick = (int) (System.currentTimeMillis() / 62 % total);
        int frame = 0;
        while (tick >= Math.max(1, frameDurations[animStarts[anim] + frame] & 255)) {
            tick -= Math.max(1, frameDurations[animStarts[anim] + frame] & 255);
            frame++;
        }
        drawAnimFrame(graphics, anim, frame, x, y, flags);
    }

    /**
     * Draws frame on the prepared Graphics, placed at (x, y) and then turned by angle degrees
     * clockwise about the point (pivotX, pivotY).
     */
    public void drawRotated(int frame, int pivotX, int pivotY, int x, int y, int angle, int flags) {
        Image image = imageOf(frame);
        if (image == null) {
            return;
        }
        flags ^= flipFlags;
        int w = image.getWidth();
        int h = image.getHeight();
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] box = frameBox(frame, flags & 3);
        double rad = Math.toRadians(angle);
        int sin = (int) (Math.sin(rad) * 256);
        int cos = (int) (Math.cos(rad) * 256);
        // the turned frame fits in a square of its diagonal around its centre
        int cx = x + (box[0] + box[2]) / 2;
        int cy = y + (box[1] + box[3]) / 2;
        int px = pivotX + ((cx - pivotX) * cos - (cy - pivotY) * sin >> 8);
        int py = pivotY + ((cx - pivotX) * sin + (cy - pivotY) * cos >> 8);
        int r = (int) Math.sqrt(w * w + h * h) / 2 + 1;
        int size = 2 * r;
        if (rgbBuffer == null || rgbBuffer.length < size * size) {
            rgbBuffer = new int[size * size];
        }
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                // back from the turned square to the frame's pixel
                int dx = i - r;
                int dy = j - r;
                int sx = (dx * cos + dy * sin >> 8) + w / 2;
                int sy = (-dx * sin + dy * cos >> 8) + h / 2;
                if ((flags & 1) != 0) {
                    sx = w - 1 - sx;
                }
                if ((flags & 2) != 0) {
                    sy = h - 1 - sy;
                }
                rgbBuffer[j * size + i] = sx >= 0 && sy >= 0 && sx < w && sy < h ? src[sy * w + sx] : 0;
            }
        }
        // an image, as the host's drawRGB writes the square's transparent corners over what is there
        graphics.drawImage(Image.createRGBImage(rgbBuffer, size, size, true), px - r, py - r + rowOffset, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws frame on the prepared Graphics turned by angle degrees about its own centre at (x, y). */
    public void drawRotated(int frame, int angle, int x, int y, int flags) {
        int[] box = frameBox(frame, flags ^ flipFlags);
        drawRotated(frame, x + (box[0] + box[2]) / 2, y + (box[1] + box[3]) / 2, x, y, angle, flags);
    }

    public int getFrameWidth(int frame, int flags) {
        int[] box = frameBox(frame, flags);
        return box[2] - box[0];
    }

    public int getFrameCount(int anim) {
        return animLengths[anim];
    }

    /** Ticks that slot 'frame' of anim lasts; 0 holds it. */
    public int getFrameDuration(int anim, int frame) {
        return frameDurations[animStarts[anim] + frame] & 255;
    }

    /** The frame that slot 'frame' of anim shows. */
    public int getFrameIndex(int anim, int frame) {
        int slot = animStarts[anim] + frame;
        return frameImages[slot] & 255 | (frameFlags[slot] & 192) << 2;
    }

    /** New array with box 'mode' of image after the flag bits of transform, relative to its origin. */
    public int[] getBounds(int image, int transform, int mode) {
        short[] boxes = frameBoxes[image];
        int[] box;
        if (boxes.length == 0) {
            box = mode <= 1 ? frameBox(image, 0) : new int[4];
        } else if (mode * 4 < boxes.length) {
            box = new int[]{boxes[mode * 4], boxes[mode * 4 + 1], boxes[mode * 4 + 2], boxes[mode * 4 + 3]};
        } else {
            box = new int[4];
        }
        transformBox(box, transform);
        return box;
    }

    /** Stores in out the box {left, top, right, bottom} of frame drawn at (x, y) with flags. */
    public void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        int[] box = frameBox(frame, flags);
        out[0] = x + box[0];
        out[1] = y + box[1];
        out[2] = x + box[2];
        out[3] = y + box[3];
    }

    /** Box of slot 'frame' of anim drawn at (x, y), as drawAnimFrame places it. */
    public void getBounds(int[] out, int anim, int frame, int x, int y, int flags) {
        int slot = animStarts[anim] + frame;
        int dx = (flags & 1) != 0 ? -frameOffsetX[slot] : frameOffsetX[slot];
        int dy = (flags & 2) != 0 ? -frameOffsetY[slot] : frameOffsetY[slot];
        getFrameBounds(out, getFrameIndex(anim, frame), x + dx, y + dy, flags ^ frameFlags[slot] & 15);
    }

    /** Box holding every slot of anim drawn at (x, y). */
    public void getAnimBounds(int[] out, int anim, int x, int y, int flags) {
        int[] box = new int[4];
        for (int i = 0; i < animLengths[anim]; i++) {
            getBounds(box, anim, i, x, y, flags);
            if (i == 0 || box[0] < out[0]) {
                out[0] = box[0];
            }
            if (i == 0 || box[1] < out[1]) {
                out[1] = box[1];
            }
            if (i == 0 || box[2] > out[2]) {
                out[2] = box[2];
            }
            if (i == 0 || box[3] > out[3]) {
                out[3] = box[3];
            }
        }
    }

    // ---- text: a font sheet's frames are its glyphs ----

    public int lineHeight() {
        return lineHeight;
    }

    // Pixels that text[i] moves the pen; a byte 1 moves it by the byte after it, and a byte 0 (the
    // padding after the digits of Game.formatNumber) not at all
    private int advance(byte[] text, int i) {
        if (text[i] == 1) {
            return i + 1 < text.length ? text[i + 1] & 255 : 0;
        }
        int glyph = byteMap == null ? -1 : byteMap[text[i] & 255];
        if (glyph < 0) {
            return text[i] == 0 ? 0 : spaceWidth;
        }
        return frameRects[glyph & 255][0] + charSpacing;
    }

    private int width(byte[] text, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += advance(text, i);
            if (text[i] == 1) {
                i++;
            }
        }
        return w;
    }

    public int textWidth(byte[] text) {
        return width(text, 0, text.length);
    }

    /**
     * Breaks text into lines no wider than width, at spaces where it can and always at byte 10.
     * Returns {count, start of line 0, width of line 0, start of line 1, ...}.
     */
    public short[] wrapText(byte[] text, int width) {
        short[] lines = new short[1 + 2 * (text.length + 1)];
        int count = 0;
        int start = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == 10) {
                lines[1 + 2 * count] = (short) start;
                lines[2 + 2 * count++] = (short) width(text, start, i);
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            if (text[i] == 32) {
                space = i;
            }
            w += advance(text, i);
            if (w > width && i > start) {
                // break after the last space, or before this byte when the line has none
                int end = space > start ? space : i;
                lines[1 + 2 * count] = (short) start;
                lines[2 + 2 * count++] = (short) width(text, start, end);
                start = space > start ? space + 1 : i;
                space = -1;
                i = start - 1;
                w = 0;
            } else if (text[i] == 1) {
                i++;
            }
        }
        lines[0] = (short) count;
        short[] result = new short[1 + 2 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /** Draws lines firstLine..lastLine (-1 = the last) of text as wrapText laid them out. */
    public void drawText(Graphics g, byte[] text, short[] lines, int x, int y, int firstLine, int lastLine, int anchor) {
        graphics = g;
        if (lastLine < 0) {
            lastLine = lines[0] - 1;
        }
        int count = lastLine - firstLine + 1;
        int height = count * lineHeight + (count - 1) * lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        for (int line = firstLine; line <= lastLine; line++) {
            int start = lines[1 + 2 * line];
            int end = line + 1 < lines[0] ? lines[3 + 2 * line] : text.length;
            int w = lines[2 + 2 * line];
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= w;
            }
            for (int i = start; i < end && text[i] != 10; i++) {
                int glyph = byteMap == null || text[i] == 1 ? -1 : byteMap[text[i] & 255];
                if (glyph >= 0) {
                    if (drawMode == 2) {
                        int palette = paletteIndex;
                        paletteIndex = 3;
                        drawFrame(g, glyph & 255, lx + 1, y + 1, 0);
                        paletteIndex = palette;
                    }
                    drawFrame(g, glyph & 255, lx, y, 0);
                }
                lx += advance(text, i);
                if (text[i] == 1) {
                    i++;
                }
            }
            y += lineHeight + lineSpacing;
        }
    }

    public void drawText(byte[] text, short[] lines, int x, int y, int firstLine, int lastLine, int anchor) {
        drawText(graphics, text, lines, x, y, firstLine, lastLine, anchor);
    }

    /**
     * Draws text, or its part spritePos..spriteLen when those are set, with a new line at each
     * byte 10; the block of lines is placed by anchor.
     */
    public void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
        int from = spritePos < 0 ? 0 : spritePos;
        int to = spriteLen < 0 ? text.length : spriteLen;
        int[] starts = new int[splitLines(text, from, to, 10, new int[0])];
        splitLines(text, from, to, 10, starts);
        short[] lines = new short[1 + 2 * starts.length];
        lines[0] = (short) starts.length;
        for (int i = 0; i < starts.length; i++) {
            int end = i + 1 < starts.length ? starts[i + 1] - 1 : to;
            lines[1 + 2 * i] = (short) starts[i];
            lines[2 + 2 * i] = (short) width(text, starts[i], end);
        }
        if (to < text.length) {
            byte[] part = new byte[to];
            System.arraycopy(text, 0, part, 0, to);
            text = part;
        }
        drawText(g, text, lines, x, y, 0, -1, anchor);
    }

    public void drawString(byte[] text, int x, int y, int anchor) {
        drawString(graphics, text, x, y, anchor);
    }

    public void drawString(String text, int x, int y, int anchor) {
        drawString(graphics, text.getBytes(), x, y, anchor);
    }

    /** Builds, in the current palette, the glyph images that text needs before it is drawn. */
    public void prepareString(byte[] text) {
        for (int i = 0; byteMap != null && i < text.length; i++) {
            if (byteMap[text[i] & 255] >= 0) {
                imageOf(byteMap[text[i] & 255] & 255);
            }
        }
    }
}
