/*
 * Runs the actions of the menu nodes and is the screen of the options track. As a screen it hands
 * every call to its delegate, a MenuScreen that takes its fonts from the main screen, except hide:
 * leaving the options track returns to the main menu and shows the main screen again. Actions:
 * 1 opens the options menu, 3 switches to the language given as the node's code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing.actionFor calls handle on its listener, the MenuHandler that MenuScreen.bindItem copied
 * into it, when the first command of a node with a nonzero action is sent; that command then goes
 * no further.
 */
public final class MenuHandler implements TrackScreen {
   /**
    * The main menu's screen.
    */
   MenuScreen screen;
   /**
    * Built with no fonts and no listener; MenuScreen.setScreen copies them in, and it has to run
    * before the options track draws labels or binds widgets, since bound widgets take the listener
    * held at that moment.
    */
   MenuScreen delegate;
   /**
    * Used only to switch menus and to reload the language.
    */
   private DCFiesta2Go midlet;

   public MenuHandler(DCFiesta2Go midlet) {
      this.midlet = midlet;
      this.delegate = new MenuScreen(midlet, null, null, null);
   }

   /**
    * code is the widget's code, for a language node the language index. For action 1 the menu
    * switches to 2 before the delegate shows, so the delegate's current node's commands go onto
    * the soft keys of the options menu; any other action does nothing.
    */
   final void handle(int action, int code) {
      if(action == 1) {
         this.midlet.switchMenu(2);
         this.delegate.show();
      } else if(action == 3) {
         this.midlet.reloadLevel(code);
      }
   }

   /**
    * Track.move(-3) ends here. The delegate's hide resets the soft keys first, then menu 1 comes
    * back, and the main screen's show runs last so its current node's commands are put back after
    * the reset rather than wiped by it.
    */
   public void hide() {
      this.delegate.hide();
      this.midlet.switchMenu(1);
      this.screen.show();
   }

   /**
    * Every method from here on passes straight to the delegate, so the options track moves, slides
    * and draws as a MenuScreen does; only hide above differs.
    */
   public int indexAt(int index, int key) {
      return this.delegate.indexAt(index, key);
   }

   public void bindItem(int index, int id, Drawing item) {
      this.delegate.bindItem(index, id, item);
   }

   public boolean isVisible(int index) {
      return this.delegate.isVisible(index);
   }

   public void moveTo(int x, int y) {
      this.delegate.moveTo(x, y);
   }

   public void drawItem(int index, Graphics g) {
      this.delegate.drawItem(index, g);
   }

   public void drawItemStyled(int index, Graphics g, Drawing item) {
      this.delegate.drawItemStyled(index, g, item);
   }

   public void scrollBy(int index, int x, int y) {
      this.delegate.scrollBy(index, x, y);
   }

   public void setBounds(int index, int x, int y, int flags) {
      this.delegate.setBounds(index, x, y, flags);
   }

   public String getLabel(int index, int row, int column) {
      return this.delegate.getLabel(index, row, column);
   }

   public boolean hasItemAt(int x, int y) {
      return this.delegate.hasItemAt(x, y);
   }

   public int getItemType(int index) {
      return this.delegate.getItemType(index);
   }

   public int getItemWidth(int index) {
      return this.delegate.getItemWidth(index);
   }

   public int getItemHeight(int index) {
      return this.delegate.getItemHeight(index);
   }

   public void setEnabled(boolean enabled) {
      this.delegate.setEnabled(enabled);
   }

   public void setSize(int width, int height) {
      this.delegate.setSize(width, height);
   }

   public void setOffset(int x, int y) {
      this.delegate.setOffset(x, y);
   }

   public void selectItem(int index) {
      this.delegate.selectItem(index);
   }

   public void setCursor(int index, int position) {
      this.delegate.setCursor(index, position);
   }

   public boolean isSelectable(int index) {
      return this.delegate.isSelectable(index);
   }

   /**
    * Unlike hide, this switches no menu; it only puts the delegate's current node's commands back
    * on the soft keys.
    */
   public void show() {
      this.delegate.show();
   }

   public void addItem(int index, Drawing item, int id) {
      this.delegate.addItem(index, item, id);
   }

   public boolean isFocused(int index) {
      return this.delegate.isFocused(index);
   }

   /**
    * width and height become the delegate's single box size, shared by every node of the track,
    * not just this index.
    */
   public void addItemRect(int index, Drawing item, int id, int width, int height) {
      this.delegate.addItemRect(index, item, id, width, height);
   }

   public void addTextItem(int index, Drawing item, String text, Command icon, int id) {
      this.delegate.addTextItem(index, item, text, icon, id);
   }

   public void addImageItem(int index, Drawing item, String text, Image image, int id) {
      this.delegate.addImageItem(index, item, text, image, id);
   }

   public void placeItem(Drawing item, int x, int y) {
      this.delegate.placeItem(item, x, y);
   }

   public void addLabeledItem(int index, Drawing item, int id, int value, String text, Command icon, Image[] images, int flags) {
      this.delegate.addLabeledItem(index, item, id, value, text, icon, images, flags);
   }

   public void addComplexItem(int index, Drawing item, int id, String text, Command icon, Image[] images, String[] labels, Command secondIcon, Image[] secondImages, int flags) {
      this.delegate.addComplexItem(index, item, id, text, icon, images, labels, secondIcon, secondImages, flags);
   }

   public void addMenuItem(int index, Drawing item, int id, String text, Command icon, Image[] images, int value, int minimum, int maximum) {
      this.delegate.addMenuItem(index, item, id, text, icon, images, value, minimum, maximum);
   }

   public void removeItem(Drawing item, int index) {
      this.delegate.removeItem(item, index);
   }

   public void attachItem(int index, Drawing item) {
      this.delegate.attachItem(index, item);
   }

   public void drawFrame(Graphics g, int progress, int fromIndex, int toIndex, int fromValue, int toValue) {
      this.delegate.drawFrame(g, progress, fromIndex, toIndex, fromValue, toValue);
   }
}
