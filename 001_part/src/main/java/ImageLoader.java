/*
 * Loads the short tables that Command plays and keeps the images their frames draw. An image
 * primitive names its image by the low 11 bits of its id, the entry of that image in resource
 * file 1, which is also its slot in images. loadTable either loads a table's images at once or
 * queues them for next; adjust counts how many live tables use each slot, and flush drops the
 * images no table uses any more.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
   /**
    * Indexed by slot; a slot whose image is not loaded holds null.
    */
   static Vector images;
   private static int[] uses;
   private static Vector queue;
   /**
    * Number of queued slots next has loaded so far.
    */
   private static int loaded;

   static void init() {
      images = new Vector();
      uses = new int[2048];
      queue = new Vector();
      loaded = 0;
   }

   static short[][] loadTable(int[] ids) {
      return loadTable(ids, true);
   }

   /**
    * Reads each resource as big-endian shorts. With now false the images the tables use are only
    * queued, and next loads them later.
    */
   static short[][] loadTable(int[] ids, boolean now) {
      short[][] tables = new short[ids.length][];

      for(int i = 0; i < ids.length; ++i) {
         byte[] data = GameView.loadAsset(ids[i]);
         short[] table = new short[data.length >> 1];

         for(int j = 0; j < table.length; ++j) {
            table[j] = (short)(data[j << 1] << 8 | data[(j << 1) + 1] & 255);
         }

         Vector slots = slots(table);

         for(int j = 0; j < slots.size(); ++j) {
            if(now) {
               load(((Integer)slots.elementAt(j)).intValue());
            } else {
               queue.addElement(slots.elementAt(j));
            }
         }

         tables[i] = table;
      }

      return tables;
   }

   static int count() {
      return queue.size();
   }

   /**
    * Loads the next queued image; after count calls every queued image is held.
    */
   static void next() {
      if(loaded < queue.size()) {
         load(((Integer)queue.elementAt(loaded++)).intValue());
      }
   }

   /**
    * The image loaded from resource id, found by its slot id - file counted from first, or null
    * when it is not held.
    */
   static Object find(int id, int first, int file) {
      int slot = id - file;
      return slot >= first && slot < images.size() ? images.elementAt(slot) : null;
   }

   static void adjust(short[] table, int delta) {
      Vector slots = slots(table);

      for(int i = 0; i < slots.size(); ++i) {
         uses[((Integer)slots.elementAt(i)).intValue()] += delta;
      }
   }

   static void flush() {
      for(int slot = 0; slot < images.size(); ++slot) {
         if(uses[slot] <= 0) {
            images.setElementAt(null, slot);
         }
      }
   }

   static void drawBox(Graphics g, int x, int y, int width, int height) {
      g.fillRoundRect(x, y, width, height, 8, 8);
   }

   /**
    * Fills the polygon of pairs points stored as x, y from data[off], moved by x and y; two
    * points draw a line.
    */
   static void drawSub(Graphics g, int x, int y, short[] data, int off, int pairs) {
      if(pairs == 2) {
         g.drawLine(x + data[off], y + data[off + 1], x + data[off + 2], y + data[off + 3]);
      }

      for(int i = 2; i < pairs; ++i) {
         g.fillTriangle(x + data[off], y + data[off + 1], x + data[off + (i << 1) - 2], y + data[off + (i << 1) - 1], x + data[off + (i << 1)], y + data[off + (i << 1) + 1]);
      }
   }

   private static void load(int slot) {
      if(images.size() <= slot) {
         images.setSize(slot + 1);
      }

      if(images.elementAt(slot) == null) {
         images.setElementAt(GameView.loadImage(65536 | slot), slot);
      }
   }

   /**
    * Walks every frame of a table the way Command.draw does and lists the slots of its image
    * primitives.
    */
   private static Vector slots(short[] table) {
      Vector slots = new Vector();

      for(int frame = 0; frame < table[4]; ++frame) {
         int pos = (table[5 + (frame << 1)] & 32767) + table[table[5 + (frame << 1)] & 32767] * 5 + 1;

         for(int count = table[pos]; count > 0; --count) {
            short type = table[++pos];
            if(type == 1) {
               pos += 3;
               slots.addElement(new Integer(table[pos] & 2047));
            } else if(type >= 2 && type <= 5) {
               pos += 6;
            } else {
               pos += 3;
               pos += table[pos] << 1;
            }
         }
      }

      return slots;
   }
}
