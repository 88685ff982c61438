/*
 * Drives the game's menu front end. tick first builds fonts, navigation arrows, the menu screen,
 * its handler and two menu tracks, one step per call, and then feeds key input to whichever Track
 * is current. render draws a progress bar while loading and while the first track slides in;
 * otherwise it asks the current Track's screen to draw a transition frame or the resting item.
 * Menu changes go into pending and are applied only at the start of the next tick, so current
 * changes nowhere else. Pointer and key callbacks are ignored while loading and are forwarded to
 * the current track's item and screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class DCFiesta2Go extends GameMidlet {
   private Track mainMenu;
   private Track optionsMenu;
   /**
    * Track that tick and render work on; it takes the value of pending only at the start of a
    * tick, so it stays null until the first tick after loading ends.
    */
   private Track current;
   /**
    * Track requested by switchMenu or by the end of loading.
    */
   private Track pending;
   /**
    * Set once all loading steps have run; loading is true only while those steps are in progress,
    * and both are false before the first tick.
    */
   private boolean initialized;
   private boolean loading;
   /**
    * stepCount is fixed at 10 and step counts completed loading steps; render turns their ratio
    * into the first half of the progress bar.
    */
   private int stepCount;
   private int step;
   /**
    * Starts at 0 and becomes -1 once the current track is not sliding; tick never sets it back, so
    * after that the progress bar is no longer drawn.
    */
   private int itemProgress;
   /**
    * Guards loadResources so the list is read once; reloadLevel clears it to force a reread.
    */
   private boolean resourcesLoaded;
   /**
    * Fonts built in loading step 1 and passed to MenuScreen in step 3.
    */
   private Font2 firstLabel;
   private Font2 secondLabel;
   private Font2 thirdLabel;
   /**
    * Loaded by the first drawTiledBackground call and kept afterwards.
    */
   private Image tileImage;
   private MenuScreen screen;
   private MenuHandler world;

   /**
    * Called once per frame with the current key. The first call only arms loading, each later call
    * runs one step until step reaches stepCount, and one more call finishes loading and selects
    * the main menu. After that every call runs menu navigation on the current track.
    */
   public final void tick(int key) {
      if(!this.initialized) {
         if(!this.loading) {
            this.stepCount = 10;
            this.step = 0;
            this.loading = true;
         } else {
            if(this.step < this.stepCount) {
               // Loading is spread over several ticks, one step per tick
               switch(this.step) {
               case 0:
                  ImageLoader.init();
                  break;
               case 1:
                  try {
                     // MIDP Font constants: proportional face (32), plain (0) or bold (1) style,
                     // small size (8) for the first two and medium size (0) for the third.
                     Font smallFont = Font.getFont(32, 0, 8);
                     Font smallBoldFont = Font.getFont(32, 1, 8);
                     Font mediumBoldFont = Font.getFont(32, 1, 0);
                     Image firstImage = GameView.loadImage(65545);
                     Image secondImage = GameView.loadImage(65543);
                     Image thirdImage = GameView.loadImage(65541);
                     // Each Font2 pairs a loaded image with its record stream and a system Font;
                     // the fields are assigned only after all three have been built.
                     Font2 first = new Font2(firstImage, GameView.openRecordStream(65546), smallFont, 0, -1);
                     Font2 second = new Font2(secondImage, GameView.openRecordStream(65544), smallBoldFont, 16777215, 0);
                     Font2 third = new Font2(thirdImage, GameView.openRecordStream(65542), mediumBoldFont, 16776960, 0);
                     Drawing.link(third, first, second);
                     this.firstLabel = first;
                     this.secondLabel = second;
                     this.thirdLabel = third;
                  } catch (IOException e) {
                     ;
                  }
                  break;
               case 2:
                  // Arrow commands go into Drawing's static fields, where other code reads them.
                  short[][] leftFrames = ImageLoader.loadTable(new int[]{393423, 393427, 393425}, false);
                  short[][] rightFrames = ImageLoader.loadTable(new int[]{393428, 393432, 393430}, false);
                  Command left = new Command(leftFrames, true);
                  Command right = new Command(rightFrames, true);
                  Drawing.leftCommand = left;
                  Drawing.rightCommand = right;
                  Command up = new Command(ImageLoader.loadTable(new int[]{393433, 393435}), true);
                  Command down = new Command(ImageLoader.loadTable(new int[]{393437, 393439}), true);
                  Drawing.upCommand = up;
                  Drawing.downCommand = down;
                  break;
               case 3:
                  // Needs the labels from step 1; the constructor takes them in the order third,
                  // first, second.
                  this.screen = new MenuScreen(this, this.thirdLabel, this.firstLabel, this.secondLabel);
                  break;
               case 4:
                  this.world = new MenuHandler(this);
                  break;
               case 5:
                  // Must follow steps 3 and 4 because it cross-links the screen and the handler;
                  // the main menu Track is bound to the screen.
                  this.screen.setListener(this.world);
                  this.world.screen = this.screen;
                  this.world.delegate.setScreen(this.screen);
                  this.mainMenu = new Track(65557, this.screen);
                  break;
               case 6:
                  // The options Track takes the handler itself as its second argument.
                  this.optionsMenu = new Track(65556, this.world);
                  break;
              
               // Step 7 matches no case, so that tick only advances the counter.
               case 8:
                  this.loadResources();
                  break;
              
               case 9:
                  // Calls ImageLoader.next once per entry reported by ImageLoader.count, all
                  // within this single tick.
                  for(int i = 0; i < ImageLoader.count(); ++i) {
                     ImageLoader.next();
                  }
               }

               ++this.step;
            } else {
               // Reached on the tick after step 9; enterMenu runs with pending set to the main
               // menu, but current switches only on the next tick.
               this.initialized = true;
               this.loading = false;
               this.pending = this.mainMenu;
               this.enterMenu();
            }
         }
      } else {
         // Requests a repaint on every tick except while the options track is current.
         if(this.current != this.optionsMenu) {
            GameMidlet.repaintPending = true;
         }

         // Menu switches requested by switchMenu take effect here, before the key is handled.
         if(this.pending != this.current) {
            this.current = this.pending;
         }

         if(this.current != null) {
            Track track = this.current;
            // A track with a selected entry is activated, and navigation is skipped for this tick.
            if(track.selected != -1) {
               track.activate();
            } else {
               // The screen maps the current index and key to a new index, and the track moves
               // there before the item's own action is checked.
               track.move(track.screen.indexAt(track.index, key));
               if(track.item != null) {
                  int[] action = track.item.actionFor(key);
                  // The item's code is recorded at the current index on every tick, whether or not
                  // the key triggers an action.
                  track.bytes[track.index] = (byte)track.item.code;
                  if(action != null) {
                     // action[0] 1 moves straight to action[1]; 0 looks action[1] up in the link
                     // pairs of the current index, so links {4,7,5,9} with action[1] 5 move to 9.
                     // Any other action[0] does nothing.
                     if(action[0] == 1) {
                        track.move(action[1]);
                     } else if(action[0] == 0) {
                        boolean linked = false;
                        short[] links;
                        // Pairs of (source, target) entries for the current index
                        if((links = track.links[track.index]) != null) {
                           // Each pass reads two entries, so the pair list must have even length;
                           // every matching pair calls move, in order.
                           int pos = 0;

                           while(pos < links.length) {
                              short source = links[pos++];
                              short target = links[pos++];
                              if(source == action[1]) {
                                 track.move(target);
                                 linked = true;
                              }
                           }
                        }

                        // With no matching link, an action target whose cached priority is 2 moves
                        // the track to -3.
                        if(!linked && GameView.getCachedPriority(action[1]) == 2) {
                           track.move(-3);
                        }
                     }
                  }
               }
            }

            // While not -1, this follows the sliding track's value as a percentage of total: value
            // 30 of total 60 gives 50, which render shows as 75% on the bar.
            if(this.itemProgress != -1) {
               Track active;
               this.itemProgress = (active = this.current).sliding?active.value * 100 / active.total:-1;
            }
         }
      }

   }

   /**
    * Reads a record list: a count byte, then ten bytes per record holding a kind byte, a
    * big-endian id, a big-endian image id and a flags byte. An image is loaded only if ImageLoader
    * does not already hold it, and every record goes to GameView.setCommands.
    */
   private void loadResources() {
      if(!this.resourcesLoaded) {
         byte[] data;
         // The count is a signed byte, so at most 127 records are read.
         int remaining = (data = GameView.loadAsset(393441))[0];

         for(int pos = 1; remaining > 0; --remaining) {
            byte kind = data[pos++];
            // Masking each byte with 255 stops sign extension from filling the high bits; bytes 0,
            // 0, 1, 2 give 258.
            int id = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
            int imageId = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
            byte flags = data[pos++];
            // An image id of -1, all four bytes 255, means the record has no image.
            if(imageId != -1 && ImageLoader.find(imageId, 0, 65536) == null) {
               GameView.loadImage(imageId);
            }

            GameView.setCommands(kind, id, flags);
         }

         this.resourcesLoaded = true;
      }
   }

   /**
    * Draws one of three views: the loading bar, the second half of the bar while the first track
    * slides in, or the current track's screen.
    */
   public final void render(Graphics g) {
      if(this.loading) {
         // Loading covers 0 to 50 percent: step 5 of 10 draws 25.
         drawProgressBar(g, 0, 0, this.step * 50 / this.stepCount, 0);
      } else if(this.current != null) {
        
         // itemProgress 0 to 100 maps to 50 to 100 percent, continuing the loading bar.
         if(this.itemProgress != -1) {
            drawProgressBar(g, 0, 0, 50 + this.itemProgress / 2, 0);
         } else {
            Track track;
            if((track = this.current).sliding) {
               // fromValue is -1 when the track has no current index; toValue is read at selected,
               // which must be a valid index while sliding.
               byte fromValue = track.index != -1?track.values[track.index]:-1;
               byte toValue = track.values[track.selected];
               // With range 40 and value 5 of total 10, span is 60; a wrapping track passes 60 +
               // 20 = 80 to drawFrame and a non-wrapping one passes 30.
               int span = 100 - track.range;
               if(track.wrap) {
                  track.screen.drawFrame(g, span + track.value * track.range / track.total, track.index, track.selected, fromValue, toValue);
               } else {
                  track.screen.drawFrame(g, track.value * span / track.total, track.index, track.selected, fromValue, toValue);
               }
            } else {
               // A resting track draws its current item and then, when it has one, the styled item
               // on top.
               track.screen.drawItem(track.index, g);
               if(track.item != null) {
                  track.screen.drawItemStyled(track.index, g, track.item);
               }

            }
         }
      }
   }

   /**
    * Presses are ignored while loading, with no current track or while the track slides; otherwise
    * they go first to the item and then to the screen.
    */
   public final void pointerPressed(int x, int y) {
      if(!this.loading) {
         if(this.current != null) {
            Track track = this.current;
            if(!track.sliding) {
               if(track.item != null) {
                  track.item.contains(x, y);
               }

               if(track.screen != null) {
                  track.screen.scrollBy(track.index, x, y);
               }

            }
         }
      }
   }

   /**
    * Gated like pointerPressed; the drag and its flags go to the item and then to the screen as
    * new bounds for the current index.
    */
   public final void pointerDragged(int x, int y, int flags) {
      if(!this.loading) {
         if(this.current != null) {
            Track track = this.current;
            if(!track.sliding) {
               if(track.item != null) {
                  track.item.onDrag(x, y, flags);
               }

               if(track.screen != null) {
                  track.screen.setBounds(track.index, x, y, flags);
               }

            }
         }
      }
   }

   /**
    * Key 1 shows and key 5 hides the current track's screen; other keys, and any key during
    * loading, are ignored.
    */
   public final void handleKey(int key) {
      if(!this.loading) {
         if(key == 1 && this.current != null) {
            this.current.screen.show();
         } else if(key == 5 && this.current != null) {
            this.current.screen.hide();
         }

      }
   }

   /**
    * Only records the request, which tick applies on its next call; values other than 1 and 2
    * leave pending unchanged.
    */
   public final void switchMenu(int menu) {
      switch(menu) {
      case 1:
         this.pending = this.mainMenu;
         break;
      case 2:
         this.pending = this.optionsMenu;
      }

   }

   /**
    * Sets the level index and rereads the resource list at once, even before loading has finished.
    */
   public final void reloadLevel(int level) {
      // The tracks exist only after loading steps 5 and 6, so show is called only once
      // initialization is complete.
      if(this.initialized) {
         this.mainMenu.show();
         this.optionsMenu.show();
      }

      GameView.setLanguage(level);
      this.resourcesLoaded = false;
      this.loadResources();
   }

   public static void drawProgressBar(Graphics g, int x, int y, int percent, int anchor) {
      int panelY;
      // Bar height is a twentieth of the panel top, at least 6 pixels; with panelY 300 it is 15,
      // and barY is (300 - 15) >> 1 = 142, centring the bar.
      int barHeight = Math.max((panelY = GameView.getBottomPanelY()) / 20, 6);
      int barY = panelY - barHeight >> 1;
      // The fill spans up to 206 pixels; 50 percent gives 103.
      int fillWidth = percent * 206 / 100;
      Drawing.fill(g, 0, 0, 240, GameView.getBottomPanelY(), 16777215, 16777215, 3);
      g.setColor(7540514);
      // Three nested rectangles: a 210-wide outline at x 15, a 208-wide inner area at x 16 and the
      // fill at x 17, each inset further vertically.
      g.fillRect(15, barY, 210, barHeight);
      g.setColor(16777215);
      g.fillRect(16, barY + 1, 208, barHeight - 3);
      g.setColor(16529236);
      g.fillRect(17, barY + 2, fillWidth, barHeight - 5);
   }

   /**
    * Covers the area with copies of one tile image, shifting the grid by offsets that depend on
    * mode; any mode other than 1, 2 or 3 leaves both offsets at 0.
    */
   public final void drawTiledBackground(Graphics g, int width, int height, int mode) {
      if(this.tileImage == null) {
         this.tileImage = GameView.loadImage(65538);
      }

      int offsetX = 0;
      int offsetY = 0;
      // Tile height is used for both axes, so the image is treated as square.
      int tileSize = this.tileImage.getHeight();
      if(mode == 1) {
         // Tile 32 and width 240 give 240 % 32 = 16 and (32 - 16) >> 1 = 8, so offsetX is -8; an
         // odd width - 240 moves one pixel further, so width 241 gives -7 and then -8.
         offsetX = -(tileSize - width % tileSize >> 1);
         if((width - 240 & 1) != 0) {
            --offsetX;
         }
      } else if(mode == 2) {
         offsetX = -(tileSize - (240 + (width << 1)) % tileSize >> 1);
      } else if(mode == 3) {
         int shift = 240 + (width << 1) - width;
         int extra = 0;
         // Java's % keeps the dividend's sign, so -shift % tileSize is zero or negative and moves
         // the grid further left.
         offsetX = -shift % tileSize - (tileSize - (240 + (width << 1)) % tileSize >> 1);
      }

      // Half the unused part of the last tile above the bottom panel: panelY 300 and tile 32 give
      // 300 % 32 = 12, then (32 - 12) >> 1 = 10.
      int marginY = tileSize - GameView.getBottomPanelY() % tileSize >> 1;
      if(mode != 2 && mode != 3) {
         if(mode == 1) {
            offsetY = -((GameView.getBottomPanelY() + marginY) % tileSize);
         }
      } else {
         offsetY = -marginY;
      }

      // Two extra tiles per axis cover the space that the negative offsets open at the right and
      // bottom edges.
      int limitX = width + (tileSize << 1);
      int limitY = height + (tileSize << 1);

      for(int col = 0; col < limitX; col += tileSize) {
         for(int row = 0; row < limitY; row += tileSize) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(this.tileImage, offsetX + col, offsetY + row, 20);
         }
      }

   }
}
