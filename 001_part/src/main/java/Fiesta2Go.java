/*
 * The MIDlet the host starts: hands the framework's calls to DCFiesta2Go's own hooks, one tick per
 * 40 ms frame. A key press (mapped to its keypad digit) or a soft key's command id is kept for the
 * next update, which passes it to tick once; commands from the framework go to handleKey, and the
 * strips beside the game area get the tiled background.
 */
import javax.microedition.lcdui.Graphics;

public final class Fiesta2Go extends DCFiesta2Go {
   private int key;
   private long frameStart;

   /**
    * DCFiesta2Go draws for the 240-wide game area that its own canvas gave it.
    */
   public Fiesta2Go() {
      GameView.viewWidth = 240;
   }

   /**
    * tick counts frames (a loading step, a slide step), and the loop runs as fast as it can, so
    * each frame is held to 40 ms.
    */
   public final void update(int frameTime) {
      long wait = this.frameStart + 40 - System.currentTimeMillis();
      if(wait > 0) {
         try {
            Thread.sleep(wait);
         } catch (InterruptedException e) {
            ;
         }
      }

      this.frameStart = System.currentTimeMillis();
      this.tick(this.key);
      this.key = 0;
   }

   public final void paint(Graphics g) {
      this.render(g);
   }

   /**
    * Type 0 is a press, 3 a soft key's command; releases and repeats are not kept.
    */
   public final void handleKey(int key, int type) {
      if(type == 0) {
         this.key = GameView.mapGameAction(key);
      } else if(type == 3) {
         this.key = key;
      }
   }

   /**
    * Type 0 is a press; drags (2) and the release (1) go on as pointerDragged's flags.
    */
   public final void handlePointer(int x, int y, int type) {
      if(type == 0) {
         this.pointerPressed(x, y);
      } else {
         this.pointerDragged(x, y, type);
      }
   }

   public final void handleCommand(int command) {
      this.handleKey(command);
   }

   public final String[][] getLabels() {
      return null;
   }

   public final String formatInt(int value) {
      return value + "";
   }

   public final void renderBorder(Graphics g, int width, int height, int side) {
      this.drawTiledBackground(g, width, height, side);
   }
}
