/*
 * Draws a track's nodes: the tiled background, a box in the middle with the node's label, and the
 * node's widget around it. Moving between nodes slides the old box out and the new one in, across
 * or, for nodes of value 1, down. Keys 4 and 2 (left, up) go to the previous node and 6 and 8
 * (right, down) to the next. Selecting a node puts its commands on the soft keys; hide takes them
 * off. The listener receives the actions of the nodes' widgets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements TrackScreen {
   private DCFiesta2Go midlet;
   private Font2 titleFont;
   private Font2 textFont;
   private MenuHandler listener;
   private Drawing[] items = new Drawing[0];
   private String[] labels = new String[0];
   private int[] ids = new int[0];
   private Command[] icons = new Command[0];
   private Image[] images = new Image[0];
   /**
    * Node last selected, whose commands show and whose box takes the drag offset.
    */
   private int current = -1;
   private boolean enabled = true;
   private int width = GameView.getViewWidth();
   private int height = GameView.getBottomPanelY();
   private int boxX = 30;
   private int boxY = 70;
   private int boxWidth = GameView.getViewWidth() - 60;
   private int boxHeight = 60;
   private int offsetX;
   private int offsetY;
   private int pressX;
   private int pressY;

   /**
    * The fonts come in the loader's order: title for the labels, text for image captions; the
    * label font is the widgets'.
    */
   public MenuScreen(DCFiesta2Go midlet, Font2 title, Font2 text, Font2 label) {
      this.midlet = midlet;
      this.titleFont = title;
      this.textFont = text;
   }

   final void setListener(MenuHandler listener) {
      this.listener = listener;
   }

   /**
    * Takes the fonts and the listener of another screen, for a screen built without them.
    */
   final void setScreen(MenuScreen screen) {
      this.titleFont = screen.titleFont;
      this.textFont = screen.textFont;
      this.listener = screen.listener;
   }

   public int indexAt(int index, int key) {
      // A track enters at its first node.
      if(index == -1) {
         return 0;
      }

      int next = index;
      if(key == 54 || key == 56) {
         ++next;
      } else if(key == 52 || key == 50) {
         --next;
      }

      return next >= 0 && next < this.items.length && this.items[next] != null ? next : index;
   }

   public void bindItem(int index, int id, Drawing item) {
      if(index >= this.items.length) {
         Drawing[] items = new Drawing[index + 1];
         String[] labels = new String[index + 1];
         int[] ids = new int[index + 1];
         Command[] icons = new Command[index + 1];
         Image[] images = new Image[index + 1];
         System.arraycopy(this.items, 0, items, 0, this.items.length);
         System.arraycopy(this.labels, 0, labels, 0, this.labels.length);
         System.arraycopy(this.ids, 0, ids, 0, this.ids.length);
         System.arraycopy(this.icons, 0, icons, 0, this.icons.length);
         System.arraycopy(this.images, 0, images, 0, this.images.length);
         this.items = items;
         this.labels = labels;
         this.ids = ids;
         this.icons = icons;
         this.images = images;
      }

      this.items[index] = item;
      this.ids[index] = id;
      if(item != null) {
         item.listener = this.listener;
      }
   }

   public boolean isVisible(int index) {
      return index >= 0 && index < this.labels.length && this.labels[index] != null;
   }

   public void moveTo(int x, int y) {
      this.boxX = x;
      this.boxY = y;
   }

   public void drawItem(int index, Graphics g) {
      this.midlet.drawTiledBackground(g, this.width, this.height, 0);
      this.drawBox(index, g, this.offsetX, this.offsetY);
   }

   public void drawItemStyled(int index, Graphics g, Drawing item) {
      if(this.enabled) {
         item.draw(g, this.boxX + this.offsetX, this.boxY + this.offsetY, this.boxWidth, this.boxHeight);
      }
   }

   /**
    * A press on the current node: the point the box is dragged from.
    */
   public void scrollBy(int index, int x, int y) {
      this.pressX = x;
      this.pressY = y;
   }

   /**
    * While dragging (flags 2) the box follows the pointer; the release (flags 1) puts it back.
    */
   public void setBounds(int index, int x, int y, int flags) {
      if(flags == 2) {
         this.setOffset(x - this.pressX, y - this.pressY);
      } else if(flags == 1) {
         this.setOffset(0, 0);
      }
   }

   /**
    * Nodes hold one line in one column.
    */
   public String getLabel(int index, int row, int column) {
      return row == 0 && column == 0 && this.isVisible(index) ? this.labels[index] : null;
   }

   public boolean hasItemAt(int x, int y) {
      return x >= this.boxX && x < this.boxX + this.boxWidth && y >= this.boxY && y < this.boxY + this.boxHeight;
   }

   public int getItemType(int index) {
      return this.ids[index];
   }

   public int getItemWidth(int index) {
      return this.titleFont.measureWidth(this.labels[index]);
   }

   public int getItemHeight(int index) {
      return this.titleFont.getLineHeight();
   }

   /**
    * A disabled screen draws no widgets.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public void selectItem(int index) {
      this.current = index;
      this.setOffset(0, 0);
      this.show();
   }

   public void setCursor(int index, int position) {
      this.items[index].code = position;
   }

   public boolean isSelectable(int index) {
      return index >= 0 && index < this.items.length && this.items[index] != null;
   }

   /**
    * Puts the current node's commands on the soft keys, each by its priority.
    */
   public void show() {
      GameView.resetCommands();
      if(this.isSelectable(this.current)) {
         for(int i = 0; i < this.items[this.current].commands.length; ++i) {
            GameView.updateSoftKey(this.items[this.current].commands[i], 0);
         }
      }
   }

   public void hide() {
      GameView.resetCommands();
   }

   public void addItem(int index, Drawing item, int id) {
      this.bindItem(index, id, item);
   }

   public boolean isFocused(int index) {
      return index == this.current;
   }

   /**
    * The size is the box's, which all nodes share.
    */
   public void addItemRect(int index, Drawing item, int id, int width, int height) {
      this.bindItem(index, id, item);
      this.boxWidth = width;
      this.boxHeight = height;
   }

   public void addTextItem(int index, Drawing item, String text, Command icon, int id) {
      this.bindItem(index, id, item);
      this.labels[index] = text;
      this.icons[index] = icon;
   }

   public void addImageItem(int index, Drawing item, String text, Image image, int id) {
      this.addTextItem(index, item, text, null, id);
      this.images[index] = image;
   }

   /**
    * Placing the current node's widget moves the box.
    */
   public void placeItem(Drawing item, int x, int y) {
      if(this.isSelectable(this.current) && this.items[this.current] == item) {
         this.moveTo(x, y);
      }
   }

   /**
    * value becomes the widget's code; the first image is drawn with the label.
    */
   public void addLabeledItem(int index, Drawing item, int id, int value, String text, Command icon, Image[] images, int flags) {
      this.addTextItem(index, item, text, icon, id);
      this.images[index] = images != null && images.length > 0 ? images[0] : null;
      if(item != null) {
         item.code = value;
      }
   }

   public void addComplexItem(int index, Drawing item, int id, String text, Command icon, Image[] images, String[] labels, Command secondIcon, Image[] secondImages, int flags) {
      this.addLabeledItem(index, item, id, 0, text, icon, images, flags);
   }

   /**
    * value is kept within minimum and maximum.
    */
   public void addMenuItem(int index, Drawing item, int id, String text, Command icon, Image[] images, int value, int minimum, int maximum) {
      this.addLabeledItem(index, item, id, Math.max(minimum, Math.min(maximum, value)), text, icon, images, 0);
   }

   public void removeItem(Drawing item, int index) {
      if(this.isSelectable(index) && this.items[index] == item) {
         this.items[index] = null;
         this.labels[index] = null;
      }
   }

   public void attachItem(int index, Drawing item) {
      this.bindItem(index, this.ids.length > index ? this.ids[index] : 0, item);
   }

   /**
    * Slides the from box out and the to box in, across or (toValue 1) down, toward the side the
    * to node lies on; progress 50 shows each half way.
    */
   public void drawFrame(Graphics g, int progress, int fromIndex, int toIndex, int fromValue, int toValue) {
      this.midlet.drawTiledBackground(g, this.width, this.height, 0);
      int size = toValue == 1 ? this.height : this.width;
      int shift = (toIndex > fromIndex ? -1 : 1) * progress * size / 100;
      int enter = toIndex > fromIndex ? size : -size;
      if(toValue == 1) {
         this.drawBox(fromIndex, g, 0, shift);
         this.drawBox(toIndex, g, 0, enter + shift);
      } else {
         this.drawBox(fromIndex, g, shift, 0);
         this.drawBox(toIndex, g, enter + shift, 0);
      }
   }

   /**
    * The node's box at the given offset: a gradient panel with the icon, the image and the label;
    * an index with no node draws nothing.
    */
   private void drawBox(int index, Graphics g, int dx, int dy) {
      if(this.isVisible(index)) {
         int x = this.boxX + dx;
         int y = this.boxY + dy;
         Drawing.fill(g, x, y, this.boxWidth, this.boxHeight, 3355562, 1118515, 3);
         g.setColor(16777215);
         g.drawRect(x, y, this.boxWidth - 1, this.boxHeight - 1);
         if(this.icons[index] != null) {
            this.icons[index].draw(g, x + 4, y + 4);
         }

         if(this.images[index] != null) {
            g.drawImage(this.images[index], x + (this.boxWidth >> 1), y + 4, Graphics.HCENTER | Graphics.TOP);
            this.textFont.drawLabel(g, this.labels[index], x + (this.boxWidth >> 1), y + this.boxHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
         } else {
            this.titleFont.drawLabel(g, this.labels[index], x + (this.boxWidth >> 1), y + (this.boxHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
         }
      }
   }
}
