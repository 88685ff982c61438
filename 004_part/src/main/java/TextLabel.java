/*
 * Measures and draws text in one of two ways, fixed at construction. When an image is given, it
 * goes through GameScreen.instance's own text renderer; otherwise it uses a platform Font with an
 * optional one-pixel outline. In the image-backed case every measure or draw first calls
 * paintLayer with the label's layer. Drawing then lends the Graphics to GameScreen, clips to the
 * current clip, and restores the clip afterwards. In the font case, shadowed text is drawn four
 * times offset in the shadow colour, then once in the text colour.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel {
    private Image img;
    private Font font;
    private int color;
    private int shadowColor;
    private boolean hasShadow;
    /**
     * Captured from GameScreen's fontHeight at construction; it shifts image-backed text for TOP
     * and BOTTOM anchors.
     */
    private int lineHeight;
    /**
     * Taken from the constructor's lineHeight argument and passed to paintLayer before every
     * image-backed measure or draw.
     */
    private int layer;

    public TextLabel(final Image image, final Font font, final int textColor, final int shadowColor, final int lineHeight) throws IOException {
        layer = lineHeight;
        // A non-null image returns early, so font, colours and hasShadow stay unset. paintLayer
        // runs first, so fontHeight is read for this layer.
        if (image != null) {
            GameScreen.instance.paintLayer(layer);
            this.lineHeight = GameScreen.instance.fontHeight;
            img = image;
            return;
        }
        this.font = font;
        color = textColor;
        this.shadowColor = shadowColor;
        // A shadow colour of 0xFFFFFFFF (-1) means no shadow.
        hasShadow = shadowColor != 0xFFFFFFFF;
    }

	public final int stringWidth(final String stringToDraw) {
	    if (img != null) {
	        GameScreen.instance.paintLayer(layer);
	        return GameScreen.instance.stringWidth(stringToDraw);
	    }
	    // The outline adds one pixel on each side, so shadowed text is 2 pixels wider; charWidth
	    // adds nothing.
	    return font.stringWidth(stringToDraw) + (hasShadow ? 2 : 0);
	}

	public final int charWidth(final char charToDraw) {
	    if (img != null) {
	        GameScreen.instance.paintLayer(layer);
	        return GameScreen.instance.stringWidth(new String(new char[] { charToDraw }));
	    }
	    return font.charWidth(charToDraw);
	}

    public final int shadowOffset() {
        if (img != null)
            return 0;
        if (hasShadow)
            return 2;
        return 0;
    }

    public final int height() {
        if (img != null) {
            GameScreen.instance.paintLayer(layer);
            return GameScreen.instance.fontHeight;
        }
        // For example, a 12-pixel font with a shadow reports 14.
        return font.getHeight() + (hasShadow ? 2 : 0);
    }

    public final void draw(final Graphics graphics, final String str, int x, int y, final int anchor) {

        if (img != null) {
            // Anchor bits are the Graphics constants. HCENTER (1) moves x left by half the width
            // and RIGHT (8) by all of it. BOTTOM (32) moves y up by lineHeight, and VCENTER (2)
            // draws nothing.
            if ((anchor & 0x1 ) != 0)
                x -= stringWidth(str) >> 1;
            else if ((anchor & 0x8) != 0)
                x -= stringWidth(str);

            if ((anchor & 0x20) != 0)
                y -= lineHeight;
            if ((anchor & 0x2) != 0)
                return;
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipW = graphics.getClipWidth();
            final int clipH = graphics.getClipHeight();
            GameScreen.instance.graphics = graphics;
            GameScreen.instance.paintLayer(layer);
            GameScreen.instance.setClipBounds(clipX, clipY, clipW, clipH);
            // Coordinates are made relative to the clip origin: with the clip at (10, 20), x 50
            // and y 60 are passed as 40 and 40.
            GameScreen.instance.drawString(str, x - clipX, y - clipY, 0xFFFFFF, 0x7000);
            GameScreen.instance.graphics = null;
            // The clip is restored, since GameScreen drew through the same Graphics.
            graphics.setClip(clipX, clipY, clipW, clipH);
            return;
        }
	    graphics.setFont(font);
	    final int oldColor = graphics.getColor();
	    if (hasShadow) {
	        // The anchor point moves one pixel inward, so the outline stays inside the width and
	        // height reported above.
	        if ((anchor & 0x4) != 0)
	            x++;
	        else if ((anchor & 0x8) != 0)
	            x--;
	        if ((anchor & 0x10) != 0)
	            y++;
	        else if ((anchor & 0x20) != 0)
	            y--;

	        graphics.setColor(shadowColor);

	        graphics.drawString(str, x, y - 1, anchor);		//Text order for Shadow
	        graphics.drawString(str, x - 1, y, anchor);
	        graphics.drawString(str, x + 1, y, anchor);
	        graphics.drawString(str, x, y + 1, anchor);
	    }
	    graphics.setColor(color);
	    graphics.drawString(str, x, y, anchor);


	    // Only the colour is restored; the font stays set on the Graphics.
	    graphics.setColor(oldColor);
	}

public final void draw(final Graphics graphics, final char chToDraw, int x, int y, final int anchor) {
    if (img != null) {
        if ((anchor & 0x1) != 0)
            x -= charWidth(chToDraw) >> 1;
        else if ((anchor & 0x8) != 0)
            x -= charWidth(chToDraw);
        // Unlike the string version, TOP also shifts y, down by lineHeight, and the call subtracts
        // fontHeight. While those two are equal, a TOP anchor passes y unchanged.
        if ((anchor & 0x10) != 0)
            y += lineHeight;
        else if ((anchor & 0x20) != 0)
            y -= lineHeight;
        if ((anchor & 0x2) != 0)
            return;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipW = graphics.getClipWidth();
        final int clipH = graphics.getClipHeight();
        GameScreen.instance.graphics = graphics;
        GameScreen.instance.paintLayer(layer);
        GameScreen.instance.setClipBounds(clipX, clipY, clipW, clipH);
        GameScreen.instance.drawString(new String(new char[] { chToDraw }), x - clipX, y - clipY - GameScreen.instance.fontHeight, 0, 0x6000);
        GameScreen.instance.graphics = null;
        graphics.setClip(clipX, clipY, clipW, clipH);
        return;
    }
    graphics.setFont(font);
    final int oldColor = graphics.getColor();
    if (hasShadow) {
        if ((anchor & 0x4) != 0)
            x++;
        else if ((anchor & 0x8) != 0)
            x--;
        if ((anchor & 0x10) != 0)
            y++;
        else if ((anchor & 0x20) != 0)
            y--;
        graphics.setColor(shadowColor);
        graphics.drawChar(chToDraw, x, y - 1, anchor);
        graphics.drawChar(chToDraw, x - 1, y, anchor);
        graphics.drawChar(chToDraw, x + 1, y, anchor);
        graphics.drawChar(chToDraw, x, y + 1, anchor);
    }
    graphics.setColor(color);
    graphics.drawChar(chToDraw, x, y, anchor);

    graphics.setColor(oldColor);
}
}
