/*
 * The widget of one track node: it turns keys, taps and swipes into actions for the controller,
 * and draws the node's arrows beside the box the screen gives it. The four arrow Commands are
 * shared by all widgets. An action is {0, command id} for a command or {1, node} to go to another
 * node; the first command of a node that has an action goes to the screen's listener instead.
 */
import javax.microedition.lcdui.Graphics;

public final class Drawing {
   static Command leftCommand;
   static Command rightCommand;
   static Command upCommand;
   static Command downCommand;
   /**
    * Value of the node's option; for a language node, the language index.
    */
   int code;
   /**
    * Commands shown on the soft keys while the node is current; the fire key sends the first.
    */
   int[] commands;
   int action;
   MenuHandler listener;
   private int node;
   private int count;
   private boolean vertical;
   /**
    * Box last drawn, where taps are looked for.
    */
   private int left;
   private int top;
   private int width;
   private int height;
   private boolean pressed;
   private int pressX;
   private int pressY;
   /**
    * Action of the last tap or swipe, returned by the next actionFor.
    */
   private int[] armed;

   Drawing(int node, int count, boolean vertical, int[] commands, int action) {
      this.node = node;
      this.count = count;
      this.vertical = vertical;
      this.commands = commands;
      this.action = action;
   }

   /**
    * Takes the fonts in the order the loader builds them: title, text, label; widgets write no
    * text.
    */
   static void link(Font2 title, Font2 text, Font2 label) {
   }

   /**
    * Fills with a gradient from c1 to c2, across for mode 0 and 2, down for 1 and 3; modes 2 and 3
    * go back to c1 at the far edge.
    */
   static void fill(Graphics g, int x, int y, int w, int h, int c1, int c2, int mode) {
      int size = (mode & 1) != 0 ? h : w;

      for(int i = 0; i < size; ++i) {
         int step = (mode & 2) != 0 ? 256 - Math.abs(512 * i / size - 256) : 256 * i / size;
         int color = 0;

         for(int shift = 0; shift < 24; shift += 8) {
            int from = c1 >> shift & 255;
            color |= from + ((c2 >> shift & 255) - from) * step / 256 << shift;
         }

         g.setColor(color);
         if((mode & 1) != 0) {
            g.fillRect(x, y + i, w, 1);
         } else {
            g.fillRect(x + i, y, 1, h);
         }
      }
   }

   final int[] actionFor(int key) {
      int[] action = this.armed;
      this.armed = null;

      for(int i = 0; action == null && i < this.commands.length; ++i) {
         // Key 53 ('5', fire) sends the first command.
         if(key == this.commands[i] || key == 53 && i == 0) {
            action = new int[]{0, this.commands[i]};
         }
      }

      if(action != null && action[0] == 0 && action[1] == this.commands[0] && this.action != 0) {
         this.listener.handle(this.action, this.code);
         return null;
      }

      return action;
   }

   /**
    * Remembers the press for onDrag and tells whether it fell in the box.
    */
   final boolean contains(int x, int y) {
      this.pressX = x;
      this.pressY = y;
      this.pressed = x >= this.left && x < this.left + this.width && y >= this.top && y < this.top + this.height;
      return this.pressed;
   }

   /**
    * On release (flags 1) after a press in the box: a swipe of more than 20 pixels goes to the
    * neighbour it brings in, a tap on the first or last quarter to the previous or next node, and
    * a tap in the middle sends the fire command.
    */
   final void onDrag(int x, int y, int flags) {
      if(this.pressed && flags == 1) {
         this.pressed = false;
         int moved = this.vertical ? y - this.pressY : x - this.pressX;
         int quarter = this.vertical ? (this.pressY - this.top) * 4 / this.height : (this.pressX - this.left) * 4 / this.width;
         int step = moved > 20 ? -1 : (moved < -20 ? 1 : (quarter == 0 ? -1 : (quarter == 3 ? 1 : 0)));
         if(step == 0) {
            if(this.commands.length > 0) {
               this.armed = new int[]{0, this.commands[0]};
            }
         } else if(this.node + step >= 0 && this.node + step < this.count) {
            this.armed = new int[]{1, this.node + step};
         }
      }
   }

   /**
    * Draws the arrows toward the neighbours beside the box, advanced by the last frame time.
    */
   final void draw(Graphics g, int x, int y, int w, int h) {
      this.left = x;
      this.top = y;
      this.width = w;
      this.height = h;
      int time = GameMidlet.getInstance().getPreviousFrameTime();
      Command before = this.vertical ? upCommand : leftCommand;
      Command after = this.vertical ? downCommand : rightCommand;
      before.advance(time);
      after.advance(time);
      if(this.node > 0) {
         if(this.vertical) {
            before.draw(g, x + (w >> 1), y - 10);
         } else {
            before.draw(g, x - 10, y + (h >> 1));
         }
      }

      if(this.node < this.count - 1) {
         if(this.vertical) {
            after.draw(g, x + (w >> 1), y + h + 10);
         } else {
            after.draw(g, x + w + 10, y + (h >> 1));
         }
      }
   }
}
