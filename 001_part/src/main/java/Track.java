/*
 * One menu as a row of nodes read from a resource, shown one node at a time through a
 * TrackScreen. move starts a slide to another node, activate runs it one tick at a time and, on
 * arrival, makes that node current and has the screen select it. The data: a byte node count,
 * bytes total (ticks per slide), range and wrap (1 = true), then per node a byte value (slide
 * style handed to drawFrame), a byte action, a byte code, an int label string id, a byte count of
 * commands and those command ids (the first one is the fire command), and a byte count of links
 * followed by that many (command id, node) byte pairs.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Track {
   /**
    * Node being slid to, or the current node again after show; -1 while resting.
    */
   int selected = -1;
   int index = -1;
   TrackScreen screen;
   /**
    * Widget of the current node, null before the first arrival.
    */
   Drawing item;
   /**
    * Item code kept per node while another node is current.
    */
   byte[] bytes;
   short[][] links;
   boolean sliding;
   int value;
   int total;
   byte[] values;
   int range;
   boolean wrap;
   private int[] labels;
   private Drawing[] items;

   public Track(int resId, TrackScreen screen) {
      this.screen = screen;

      try {
         DataInputStream data = GameView.openRecordStream(resId);
         int count = data.readByte();
         this.total = data.readByte();
         this.range = data.readByte();
         this.wrap = data.readByte() == 1;
         this.bytes = new byte[count];
         this.links = new short[count][];
         this.values = new byte[count];
         this.labels = new int[count];
         this.items = new Drawing[count];

         for(int node = 0; node < count; ++node) {
            this.values[node] = data.readByte();
            byte action = data.readByte();
            this.bytes[node] = data.readByte();
            this.labels[node] = data.readInt();
            int[] commands = new int[data.readByte()];

            for(int i = 0; i < commands.length; ++i) {
               commands[i] = data.readByte();
            }

            this.links[node] = new short[data.readByte() << 1];

            for(int i = 0; i < this.links[node].length; ++i) {
               this.links[node][i] = data.readByte();
            }

            this.items[node] = new Drawing(node, count, this.values[node] == 1, commands, action);
         }

         data.close();
      } catch (IOException e) {
         ;
      }

      this.label();
   }

   /**
    * Runs one tick of the slide; on the last one the selected node becomes current, its texts are
    * read again and the screen selects it.
    */
   final void activate() {
      if(this.sliding && ++this.value < this.total) {
         return;
      }

      this.sliding = false;
      this.index = this.selected;
      this.selected = -1;
      this.label();
      this.item = this.items[this.index];
      this.item.code = this.bytes[this.index];
      this.screen.selectItem(this.index);
   }

   /**
    * -3 leaves the track through its screen's hide; a valid node other than the current one starts
    * a slide to it; anything else does nothing.
    */
   final void move(int node) {
      if(node == -3) {
         this.screen.hide();
      } else if(node != this.index && node >= 0 && node < this.items.length) {
         this.selected = node;
         this.value = 0;
         this.sliding = true;
      }
   }

   /**
    * Shows the current node again on the next tick, which reads its texts in the language then
    * set.
    */
   final void show() {
      if(!this.sliding) {
         this.selected = this.index;
      }
   }

   private void label() {
      for(int node = 0; node < this.items.length; ++node) {
         this.screen.addTextItem(node, this.items[node], GameView.readString(this.labels[node]), null, this.items[node].action);
      }
   }
}
