/*
 * Plays animations stored as short tables: each table in frames is one animation, holding
 * per-frame durations and offsets into lists of drawing primitives. setAnimation selects a table
 * and restarts it, advance spends elapsed time stepping frames and counting repeats, and draw or
 * drawClipped walk the current frame's primitives to draw lines, rectangles, boxes, point lists
 * and images from ImageLoader.images. The constructor calls ImageLoader.adjust on every table with
 * +1 and release repeats those calls with -1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Command {
   /**
    * In the selected table, words 0 and 1 are subtracted from the draw position, word 4 is the
    * frame count, and from word 5 on each frame has a pair: its start offset in the low 15 bits
    * and its duration.
    */
   short[][] frames;
   short[] animData;
   int frameIndex;
   /**
    * Offset of the current frame's data inside animData, cached from that frame's pair.
    */
   int frameStart;
   private int elapsed;
   private boolean looping;
   /**
    * repeatCount keeps the value given to setAnimation; remainingRepeats counts down at each wrap,
    * and a negative value never reaches 0, so repeats -1 plays forever.
    */
   private int repeatCount;
   private int remainingRepeats;

   /**
    * Starts on animation 0 with repeats -1 and no looping, so the first animation cycles until
    * setAnimation is called.
    */
   public Command(short[][] frames, boolean flag) {
      this.frames = frames;
      int i = frames.length;

      while(true) {
         --i;
         if(i < 0) {
            this.setAnimation(0, -1, false);
            return;
         }

         if(frames[i] != null) {
            ImageLoader.adjust(frames[i], 1);
         }
      }
   }

   public final void advance(int time) {
      this.elapsed += time;

      // Steps as many frames as the time covers: with durations of 100, advance(250) from elapsed
      // 0 steps two frames and leaves 50; with looping set, the leftover is dropped after each
      // step, so the same call steps one frame and leaves 0.
      for(short duration = this.animData[6 + (this.frameIndex << 1)]; this.elapsed >= duration; duration = this.animData[1 + (5 + (this.frameIndex << 1))]) {
         this.elapsed -= duration;
         if(this.looping) {
            this.elapsed = 0;
         }

         short frameCount = this.animData[4];
         ++this.frameIndex;
         // Wrapping past the last frame uses up one repeat; when none are left the animation holds
         // on its last frame, so repeats 2 plays the frames twice and then stays on frame count -
         // 1.
         if(this.frameIndex >= frameCount) {
            if(this.remainingRepeats > 0) {
               --this.remainingRepeats;
            }

            this.frameIndex = 0;
            if(this.remainingRepeats == 0) {
               this.frameIndex = frameCount - 1;
            }
         }

         this.frameStart = this.animData[5 + (this.frameIndex << 1)] & 32767;
      }

   }

   public final void draw(Graphics g, int x, int y) {
      x -= this.animData[0];
      y -= this.animData[1];
      // A frame starts with a count of five-word records that draw skips, followed by the number
      // of primitives.
      int pos = this.frameStart + this.animData[this.frameStart] * 5;
      ++pos;
      int count = this.animData[pos];

      while(true) {
         --count;
         if(count < 0) {
            return;
         }

         ++pos;
         short type;
         if((type = this.animData[pos]) != 1) {
            ++pos;
            // The colour is built from two words, high 16 bits first; the mask stops the low
            // word's sign from overwriting the high half.
            g.setColor(this.animData[pos] << 16 | this.animData[++pos] & '\uffff');
            if(type == 4) {
               ++pos;
               int x1 = x + this.animData[pos];
               ++pos;
               int y1 = y + this.animData[pos];
               ++pos;
               int x2 = x + this.animData[pos];
               ++pos;
               g.drawLine(x1, y1, x2, y + this.animData[pos]);
            } else if(type == 3) {
               ++pos;
               int left = x + this.animData[pos];
               ++pos;
               int top = y + this.animData[pos];
               ++pos;
               short width = this.animData[pos];
               ++pos;
               g.drawRect(left, top, width, this.animData[pos]);
            } else if(type == 2) {
               ++pos;
               int left = x + this.animData[pos];
               ++pos;
               int top = y + this.animData[pos];
               ++pos;
               short width = this.animData[pos];
               ++pos;
               g.fillRect(left, top, width, this.animData[pos]);
            } else if(type == 5) {
               ++pos;
               int left = x + this.animData[pos];
               ++pos;
               int top = y + this.animData[pos];
               ++pos;
               short width = this.animData[pos];
               ++pos;
               ImageLoader.drawBox(g, left, top, width, this.animData[pos]);
            } else {
               // Point list: a length followed by that many coordinate pairs
               ++pos;
               short length = this.animData[pos];
               ImageLoader.drawSub(g, x, y, this.animData, pos + 1, length);
               // Skips the coordinate words; the loop's next ++pos then reaches the following
               // primitive.
               pos += length << 1;
            }
         } else {
            ++pos;
            int left = this.animData[pos] + x;
            ++pos;
            int top = this.animData[pos] + y;
            ++pos;
            short id = this.animData[pos];
            // The low 11 bits index ImageLoader.images.
            Image image = (Image)ImageLoader.images.elementAt(id & 2047);
            // Bits from 13 up hold the mirror flags
            int flags;
            if((flags = id >>> 13) != 0) {
               // Maps to MIDP Sprite transforms: bit 1 gives TRANS_MIRROR (2), bit 2 gives
               // TRANS_MIRROR_ROT180 (1), and both together give 3, TRANS_ROT180.
               int transform = 0;
               if((flags & 1) != 0) {
                  transform = 2;
               }

               if((flags & 2) != 0) {
                  transform |= 1;
               }

               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, left, top, 20);
            } else {
               g.drawImage(image, left, top, 20);
            }
         }
      }
   }

   /**
    * Walks the frame like draw, but skips filled rectangles and images lying wholly outside
    * 0..clipWidth by 0..clipHeight, and null images; lines, outlines and boxes are always drawn,
    * and point lists are not drawn.
    */
   public final void drawClipped(Graphics g, int x, int y, int clipWidth, int clipHeight) {
      x -= this.animData[0];
      y -= this.animData[1];
      int pos = this.frameStart + this.animData[this.frameStart] * 5;
      ++pos;
      int count = this.animData[pos];

      while(true) {
         --count;
         if(count < 0) {
            return;
         }

         ++pos;
         short type;
         if((type = this.animData[pos]) != 1) {
            ++pos;
            g.setColor(this.animData[pos] << 16 | this.animData[++pos] & '\uffff');
            if(type == 4) {
               ++pos;
               int x1 = x + this.animData[pos];
               ++pos;
               int y1 = y + this.animData[pos];
               ++pos;
               int x2 = x + this.animData[pos];
               ++pos;
               g.drawLine(x1, y1, x2, y + this.animData[pos]);
            } else if(type == 3) {
               ++pos;
               int left = x + this.animData[pos];
               ++pos;
               int top = y + this.animData[pos];
               ++pos;
               short width = this.animData[pos];
               ++pos;
               g.drawRect(left, top, width, this.animData[pos]);
            } else if(type == 2) {
               ++pos;
               int left = x + this.animData[pos];
               ++pos;
               int top = y + this.animData[pos];
               ++pos;
               short width = this.animData[pos];
               ++pos;
               short height = this.animData[pos];
               // Only rectangles with no overlap are skipped: left 250 with clipWidth 240 is
               // skipped, while left -10 with width 20 still overlaps and is drawn.
               if(left < clipWidth && top < clipHeight && left + width > 0 && top + height > 0) {
                  g.fillRect(left, top, width, height);
               }
            } else if(type == 5) {
               ++pos;
               int left = x + this.animData[pos];
               ++pos;
               int top = y + this.animData[pos];
               ++pos;
               short width = this.animData[pos];
               ++pos;
               ImageLoader.drawBox(g, left, top, width, this.animData[pos]);
            } else {
               // Point-list primitives are passed over using their stored length.
               ++pos;
               pos += this.animData[pos] << 1;
            }
         } else {
            ++pos;
            int left = x + this.animData[pos];
            ++pos;
            int top = y + this.animData[pos];
            ++pos;
            short id = this.animData[pos];
            Image image;
            if((image = (Image)ImageLoader.images.elementAt(id & 2047)) != null && left < clipWidth && top < clipHeight && left + image.getWidth() > 0 && top + image.getHeight() > 0) {
               int flags = id >>> 13;
               int transform = 0;
               if(flags == 0) {
                  g.drawImage(image, left, top, 20);
               } else {
                  if((flags & 1) != 0) {
                     transform = 2;
                  }

                  if((flags & 2) != 0) {
                     transform |= 1;
                  }

                  g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, left, top, 20);
               }
            }
         }
      }
   }

   /**
    * Selects a table by index, stores its repeat settings and restarts it at frame 0 through
    * setFrame.
    */
   public final void setAnimation(int animation, int repeats, boolean looping) {
      this.animData = this.frames[animation];
      this.repeatCount = repeats;
      this.looping = looping;
      this.setFrame(0);
   }

   /**
    * Finds the selected table by reference; animData must have come from frames, or the search
    * runs past the end of the array.
    */
   public final int getAnimationIndex() {
      int index = 0;

      while(this.animData != this.frames[index]) {
         ++index;
      }

      return index;
   }

   /**
    * Also resets the repeat counter and elapsed time, so jumping to a frame restarts the repeat
    * count.
    */
   public final void setFrame(int frame) {
      this.frameIndex = frame;
      this.frameStart = this.animData[5 + (this.frameIndex << 1)] & 32767;
      this.remainingRepeats = this.repeatCount;
      this.elapsed = 0;
   }

   /**
    * True once every repeat has been used; never true for a negative repeat count.
    */
   public final boolean isFinished() {
      return this.remainingRepeats == 0;
   }

   /**
    * Repeats the constructor's adjust calls with -1, then calls ImageLoader.flush; the null check
    * makes a second call do nothing.
    */
   public final void release() {
      if(this.frames != null) {
         int i = this.frames.length;

         while(true) {
            --i;
            if(i < 0) {
               ImageLoader.flush();
               this.frames = null;
               return;
            }

            if(this.frames[i] != null) {
               ImageLoader.adjust(this.frames[i], -1);
            }
         }
      }
   }
}
