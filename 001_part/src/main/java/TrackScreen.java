/*
 * Contract for a menu screen whose items are addressed by integer index. The controller calls
 * indexAt to navigate, drawItem and drawItemStyled to draw a resting track, drawFrame during a
 * transition, scrollBy and setBounds for pointer input, and show and hide for keys 1 and 5; the
 * remaining methods build and query the items.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface TrackScreen {
   /**
    * Given the current index and a key code, returns the index the track then moves to.
    */
   int indexAt(int index, int key);

   void bindItem(int index, int id, Drawing item);

   boolean isVisible(int index);

   void moveTo(int x, int y);

   void drawItem(int index, Graphics g);

   void drawItemStyled(int index, Graphics g, Drawing item);

   void scrollBy(int index, int x, int y);

   void setBounds(int index, int x, int y, int flags);

   String getLabel(int index, int row, int column);

   boolean hasItemAt(int x, int y);

   int getItemType(int index);

   int getItemWidth(int index);

   int getItemHeight(int index);

   void setEnabled(boolean enabled);

   void setSize(int width, int height);

   void setOffset(int x, int y);

   void selectItem(int index);

   void setCursor(int index, int position);

   boolean isSelectable(int index);

   void show();

   void hide();

   void addItem(int index, Drawing item, int id);

   boolean isFocused(int index);

   void addItemRect(int index, Drawing item, int id, int width, int height);

   void addTextItem(int index, Drawing item, String text, Command icon, int id);

   void addImageItem(int index, Drawing item, String text, Image image, int id);

   void placeItem(Drawing item, int x, int y);

   void addLabeledItem(int index, Drawing item, int id, int value, String text, Command icon, Image[] images, int flags);

   void addComplexItem(int index, Drawing item, int id, String text, Command icon, Image[] images, String[] labels, Command secondIcon, Image[] secondImages, int flags);

   void addMenuItem(int index, Drawing item, int id, String text, Command icon, Image[] images, int value, int minimum, int maximum);

   void removeItem(Drawing item, int index);

   void attachItem(int index, Drawing item);

   /**
    * progress runs from 0 to 100 as computed by render; fromIndex and fromValue are -1 when the
    * track had no index before the transition.
    */
   void drawFrame(Graphics g, int progress, int fromIndex, int toIndex, int fromValue, int toValue);
}
