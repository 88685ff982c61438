/*
 * Draws text from a glyph image, falling back to a system Font in one colour for characters the
 * image does not hold. The data stream lists the image's glyphs: an unsigned short count, then per
 * glyph its char and its x, y, width and height in the image as unsigned bytes. A shadow colour of
 * -1 means no shadow; otherwise fallback text is outlined in it, one pixel each way.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font2 {
   private Image image;
   private Font font;
   private int color;
   private int shadow;
   private char[] chars;
   /**
    * Four values per glyph: x, y, width and height in the image.
    */
   private int[] boxes;
   private int lineHeight;

   public Font2(Image image, DataInputStream data, Font font, int color, int shadow) throws IOException {
      this.image = image;
      this.font = font;
      this.color = color;
      this.shadow = shadow;
      int count = data.readUnsignedShort();
      this.chars = new char[count];
      this.boxes = new int[count << 2];
      this.lineHeight = font.getHeight() + (shadow != -1 ? 2 : 0);

      for(int i = 0; i < count; ++i) {
         this.chars[i] = data.readChar();

         for(int j = 0; j < 4; ++j) {
            this.boxes[(i << 2) + j] = data.readUnsignedByte();
         }

         this.lineHeight = Math.max(this.lineHeight, this.boxes[(i << 2) + 3]);
      }

      data.close();
   }

   public final int getLineHeight() {
      return this.lineHeight;
   }

   public final int measureWidth(String text) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         width += this.charWidth(text.charAt(i));
      }

      return width;
   }

   /**
    * anchor takes the Graphics bits: HCENTER and RIGHT move x left by half or all of the width,
    * VCENTER and BOTTOM move y up by half or all of the line height.
    */
   public final void drawLabel(Graphics g, String text, int x, int y, int anchor) {
      if((anchor & Graphics.HCENTER) != 0) {
         x -= this.measureWidth(text) >> 1;
      } else if((anchor & Graphics.RIGHT) != 0) {
         x -= this.measureWidth(text);
      }

      if((anchor & Graphics.VCENTER) != 0) {
         y -= this.lineHeight >> 1;
      } else if((anchor & Graphics.BOTTOM) != 0) {
         y -= this.lineHeight;
      }

      g.setFont(this.font);

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         int glyph = this.glyphAt(c);
         if(glyph != -1) {
            g.drawRegion(this.image, this.boxes[glyph], this.boxes[glyph + 1], this.boxes[glyph + 2], this.boxes[glyph + 3], 0, x, y, 20);
         } else {
            // The outline takes one pixel on each side, inside the width charWidth reports.
            int left = this.shadow != -1 ? x + 1 : x;
            int top = this.shadow != -1 ? y + 1 : y;
            if(this.shadow != -1) {
               g.setColor(this.shadow);
               g.drawChar(c, left, top - 1, 20);
               g.drawChar(c, left - 1, top, 20);
               g.drawChar(c, left + 1, top, 20);
               g.drawChar(c, left, top + 1, 20);
            }

            g.setColor(this.color);
            g.drawChar(c, left, top, 20);
         }

         x += this.charWidth(c);
      }
   }

   private int charWidth(char c) {
      int glyph = this.glyphAt(c);
      return glyph != -1 ? this.boxes[glyph + 2] : this.font.charWidth(c) + (this.shadow != -1 ? 2 : 0);
   }

   /**
    * Offset of the glyph's box in boxes, or -1 when the image has no glyph for c.
    */
   private int glyphAt(char c) {
      for(int i = 0; i < this.chars.length; ++i) {
         if(this.chars[i] == c) {
            return i << 2;
         }
      }

      return -1;
   }
}
