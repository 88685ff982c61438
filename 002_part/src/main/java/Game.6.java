/*
 * Renders a 240x320 MIDP canvas from shared static state. paintScreen picks what to draw from
 * screenState, then draws a cutscene on top when one is active. The map is held in an off-screen
 * buffer of 13x19 cells of 22 pixels (286x418) that wraps around in both directions. scrollTo
 * moves this window over the map and asks repaintRegion to redraw only the newly exposed strips;
 * repaintRegion draws tiles through drawTile and then draws cell objects over them through
 * drawTileBlock. drawOverlay and drawObjectiveHud paint the HUD straight onto the screen, and
 * dirtyFlags bits decide which bands are repainted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main game canvas: draws the map, the HUD and the game screens.
public final class Game extends Canvas implements Runnable {

   public static int currentMode;
   /**
    * Half of the 240-pixel screen width; centerY is half of the 320-pixel height. Some objective
    * screens draw helper at this point.
    */
   public static int centerX = 120;
   public static int centerY = 160;
   /**
    * Bit set read by drawOverlay: 2 repaints the top band (score and bitmap), 4 the bottom band
    * and 32 the health bar. paintScreen sets every bit when cursorState is nonzero.
    */
   public static int dirtyFlags;
   public static int cursorState;
   public static SpriteSheet[] sprites;
   public static SpriteSheet font;
   public static SpriteSheet overlay;
   public static SpriteSheet cursorSprite;
   /**
    * Graphics of the wrap-around tile buffer. repaintRegion, drawTileBlock and drawTile draw only
    * into it, with the clip kept inside 286x418.
    */
   public static Graphics backGraphics;
   public static int frameCounter;
   public static int previousMode;
   public static int[] keyCodes = {66, 35, 45, 12, 20, 0, 5, 58, 59};
   public static int nextMode;
   public static int modeTimer;
   public static int shakeTimer;
   public static int shakeY;
   public static int hudY;
   public static int hudBlink;
   public static int cutsceneTimer;
   public static int cutsceneCount;
   public static int cutscenePage;
   public static int cameraX;
   public static int shakeX;
   public static int cursorX;
   public static short[] sortedIndex;
   public static int cutsceneCounter;
   public static int dialogNoticeId;
   public static Actor player;
   public static int activeNoticeId;
   public static Actor activeEntity;
   public static long helperX;
   public static Actor activeDialog;
   public static Actor helper;
   public static long delayMs;
   public static boolean firing;
   public static Actor pendingEffect;
   public static int difficulty;
   public static int extraX;
   /**
    * Score weights indexed by difficulty, together with the bonusTable arrays; drawOverlay
    * multiplies each grid counter by its weight.
    */
   public static final int[] ammoCosts;
   public static final int[] bonusTableB;
   public static final int[] bonusTableC;
   public static final int[] bonusTableD;
   public static final int[] bonusTableE;
   public static int screenState;
   public static int currentLevel;
   public static int lastStage;
   public static int backgroundColor;
   public static int cutsceneIndex;
   public static int lastHealth;
   public static byte[] bitmapData;
   public static int bitmapOffset;
   /**
    * scrollTo sets lastTouchX and lastTouchY to the view position it last scrolled to.
    */
   public static int lastTouchX;
   public static int lastTouchY;
   /**
    * Map column at the left edge of the buffered window; mapCellB is the top row. A full redraw
    * pins both so the 13x19 window stays inside the map.
    */
   public static int mapCellA;
   public static int mapCellB;
   /**
    * Buffer column that holds map column mapCellA; barrierCount is the buffer row that holds
    * mapCellB. Scrolling wraps them into 0..12 and 0..18, so the buffer scrolls without copying
    * pixels.
    */
   public static int turretLevel;
   public static int barrierCount;
   /**
    * When true, the next scrollTo redraws the whole buffer instead of scrolling it, and then
    * clears the flag.
    */
   public static boolean barrierActive;
   public static final int[] difficultyTable;
   public static int frameClockMs;
   /**
    * Seconds allowed per level, indexed by currentLevel. A value of -1 means the level has no
    * timer, and drawObjectiveHud then shows the activeEntity objective instead.
    */
   public static final int[] levelTimeLimits;
   /**
    * One byte per map cell, row-major with mapWidth columns. mapArea bounds the index, and the
    * value 255 leaves a cell undrawn.
    */
   public static byte[] mapTiles;
   public static int mapWidth;
   public static int mapHeight;
   public static int mapArea;
   public static int lockCount;
   public static byte[] counters;
   public static Actor bossActor;
   public static Actor exitActor;
   public static Actor clickedItem;
   public static Actor bonusObject;
   public static byte[] objectKinds;
   public static short[] objectIds;
   public static short[] objectXs;
   public static short[] objectYs;
   public static boolean[] spriteUsed;
   /**
    * Number of entries in each layer list. layerThree holds the object indices of layer 2, which
    * drawTileBlock draws over the tiles, and spriteUsed marks the objects that are currently
    * listed.
    */
   public static int[] layerCounts;
   public static short[] layerThree;
   public static short gridA;
   public static short agilityStat;
   public static short gridC;
   public static short gridD;
   public static short gridE;
   public static short gridG;

   /**
    * Draws the HUD over the frame with a full-screen clip. Every call sets the top and bottom
    * dirty bits, and through bit 32 the health bar, so these are redrawn each frame. The gauge,
    * score, health, companion, one-shot effect bar, objective HUD, notices and dialog follow in
    * that order, each painting over the ones before it.
    */
   private static void drawOverlay(Graphics gfx) {
      dirtyFlags |= 6;
      gfx.setClip(0, 0, 240, 320);
      SpriteSheet.drawLayer(gfx);
      if ((Actor.mode == 39 && Actor.bossActive) || Actor.mode == 44 || Actor.mode == 56 || Actor.mode == 55) {
         // The gauge blinks while ammo2 counts down: it shows when ammo2 % 8 is below 4, so four
         // frames on and four off. Once ammo2 is negative the gauge stays visible and the
         // countdown stops.
         if (Actor.ammo2 < 0 || Actor.ammo2 % 8 < 4) {
            sprites[10].drawFrame(gfx, 84, 120, 115, 0);
            // Needle tip x comes from attackCount in units of 1/256. An attackCount of 8192 gives
            // 32, and 32*35/64 = 17, so the tip lands at 136; -8192 gives 102, to the left of 120.
            int lineEndAngle = 120 + (Actor.attackCount >> 8) * 35 / 64 - 1;
            // A black shadow is drawn first, with lines offset by up to two pixels, then four red
            // lines one pixel apart give the needle its thickness.
            gfx.setColor(0);
            gfx.drawLine(120, 132, lineEndAngle, 105);
            gfx.drawLine(122, 130, lineEndAngle, 105);
            gfx.setColor(16711680);
            gfx.drawLine(120, 130, lineEndAngle, 105);
            gfx.drawLine(120, 131, lineEndAngle, 105);
            gfx.drawLine(121, 130, lineEndAngle, 105);
            gfx.drawLine(121, 131, lineEndAngle, 105);
         }

         if (Actor.ammo2 >= 0) {
            --Actor.ammo2;
         }

         if (Actor.mode != 44 && Actor.mode != 56 && Actor.mode != 55) {
            // A magnitude below 8192 picks the weaker pose (39 or 41) and a larger one picks 40 or
            // 42. The sign picks the left side (x 62) or the right side (x 178), and zero draws no
            // pose.
            if (Math.abs(Actor.attackCount) < 8192) {
               if (Actor.attackCount > 0) {
                  helper.setAnimation(39);
                  helper.drawAt(gfx, 62, 105);
               }

               if (Actor.attackCount < 0) {
                  helper.setAnimation(41);
                  helper.drawAt(gfx, 178, 105);
               }
            } else {
               if (Actor.attackCount > 0) {
                  helper.setAnimation(40);
                  helper.drawAt(gfx, 62, 105);
               }

               if (Actor.attackCount < 0) {
                  helper.setAnimation(42);
                  helper.drawAt(gfx, 178, 105);
               }
            }
         } else {
            // Modes 44, 56 and 55 use one fixed pose: centered for mode 44, near the right edge
            // for the other two.
            helper.setAnimation(19);
            if (Actor.mode == 44) {
               helper.drawAt(gfx, 120, 85);
            } else {
               helper.drawAt(gfx, 210, 120);
            }
         }
      }

      if (delayMs > 0L) {
         helper.drawAt(gfx, 220, 230);
      }

      if ((dirtyFlags & 2) != 0) {
         // The score is hidden on level 3 and while an objective of type 1, 2, 3, 5 or 6 is
         // active; in those cases drawObjectiveHud shows a counter of its own.
         if (currentLevel != 3 && (activeEntity == null || activeEntity.stats[2] != 1 && activeEntity.stats[2] != 3 && activeEntity.stats[2] != 6 && activeEntity.stats[2] != 5 && activeEntity.stats[2] != 2)) {
            // Weighted sum of the grid counters. gridA, agilityStat, gridD, gridC and gridE take
            // their weights from the difficulty row, while gridG always counts 200; for example,
            // gridG of 3 alone adds 600.
            int score = gridA * ammoCosts[difficulty] + agilityStat * bonusTableB[difficulty] + gridD * bonusTableD[difficulty] + gridC * bonusTableC[difficulty] + gridE * bonusTableE[difficulty] + gridG * 200;
            font.setTone(0);
            // extraX is a highlight countdown: while it is positive, the score switches tone every
            // three frames, using tone 1 when extraX/3 is even.
            if (extraX > 0) {
               --extraX;
            }

            if (extraX > 0 && extraX / 3 % 2 == 0) {
               font.setTone(1);
            }

            font.drawText(formatScore(score) + "", 205, 20, 36);
            sprites[8].drawFrame(gfx, 13, 192, 30, 0);
            // Shows the active unit's remaining count and icon only for kind 14 with a positive
            // stats[3], and not on levels whose difficultyTable entry is 1.
            if (Actor.activeUnit != null && Actor.activeUnit.kind == 14 && Actor.activeUnit.stats[3] > 0 && difficultyTable[currentLevel] != 1) {
               sprites[25].drawFrame(gfx, sprites[25].frameOf(Actor.attackTable[Actor.activeUnit.stats[1]][0], 0), 202, 70, 0);
               font.setTone(1);
               font.drawText(Actor.activeUnit.stats[3] + "", 212, 50, 33);
            }
         }

         if (screenState != 110) {
            gfx.setColor(backgroundColor);
            gfx.fillRect(0, 0, 240, 0);
         }

         // The bitmap text blinks two frames on and two off, driven by bitmapOffset. When there is
         // no bitmap, bit 2 is cleared here.
         if (bitmapData != null) {
            if (bitmapOffset % 4 < 2) {
               overlay.setTone(4);
               overlay.drawBytes(bitmapData, 3, 5, 20);
            }
         } else {
            dirtyFlags &= -3;
         }
      }

      // After the bottom band is painted, bit 4 is cleared and bit 32 is set, so the health bar is
      // always repainted right after it.
      if ((dirtyFlags & 4) != 0) {
         if (screenState != 110) {
            gfx.setColor(backgroundColor);
            gfx.fillRect(0, 320, 240, 0);
         }

         if (isMenuKeyShown()) {
            sprites[8].drawFrame(gfx, 20, 12, 318, 0);
         }

         dirtyFlags &= -5;
         dirtyFlags |= 32;
      }

      if ((dirtyFlags & 32) != 0) {
         // Bit 32 stays set only when deaths differs from lastHealth on an even frame, and then
         // the new value is recorded. Otherwise the bit is cleared, but the bar below is still
         // drawn in this call.
         if (Actor.deaths != lastHealth && frameCounter % 2 == 0) {
            lastHealth = Actor.deaths;
         } else {
            dirtyFlags &= -33;
         }

         // The bar's base width of 80 grows by 12 for each of counters[0] and counters[5] that is
         // above 1, and the frame pair shifts by one each time to match. Fill =
         // barWidth*deaths/defaultDamage, for example 92*50/100 = 46 pixels. The highlight and
         // shadow lines are two pixels shorter than the fill.
         if (Actor.deaths > 0) {
            int barWidth = 80;
            int leftFrame = 1;
            int rightFrame = 4;
            if (counters[0] > 1) {
               barWidth += 12;
               ++leftFrame;
               ++rightFrame;
            }

            if (counters[5] > 1) {
               barWidth += 12;
               ++leftFrame;
               ++rightFrame;
            }

            sprites[8].drawFrame(gfx, leftFrame, 30, 7, 0);
            gfx.setColor(16753152);
            gfx.fillRect(33, 9, barWidth * Actor.deaths / Actor.defaultDamage - 2, 1);
            gfx.setColor(16711680);
            gfx.fillRect(32, 10, barWidth * Actor.deaths / Actor.defaultDamage, 8);
            gfx.setColor(11932160);
            gfx.fillRect(33, 18, barWidth * Actor.deaths / Actor.defaultDamage - 2, 1);
            sprites[8].drawFrame(gfx, rightFrame, 30, 7, 0);
            // The power bar is skipped in mode 30, during a type 9 objective, and while bossActor
            // has kind 0.
            if (Actor.mode != 30 && (activeEntity == null || activeEntity.stats[2] != 9) && (bossActor == null || bossActor.kind != 0)) {
               Actor.drawPowerBar(gfx, 30, 25, Actor.ammo3);
            }
         }
      }

      // The end check is made before the animation advances. Once the last frame has been reached,
      // the companion is switched to animation 0 before it is drawn.
      boolean lastFrame = Actor.companion.isLastFrame();
      Actor.companion.nextFrame();
      if (lastFrame) {
         Actor.companion.setAnimation(0);
      }

      Actor.companion.drawAt(gfx, 0, 35);
      sprites[9].setTone(0);
      // pendingEffect is one-shot: its bar is drawn for this frame only and the reference is then
      // cleared, so it must be set again every frame to stay on screen.
      if (pendingEffect != null) {
         if (pendingEffect.kind == 3 && pendingEffect.stats[1] == 3) {
            sprites[9].drawTile(6, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, pendingEffect.stats[5], pendingEffect.stats[22], 37107);
         }

         if (pendingEffect.kind == 25 && pendingEffect.stats[0] == 4) {
            sprites[9].drawTile(16, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, pendingEffect.stats[4], pendingEffect.stats[5], 37107);
         }

         pendingEffect = null;
      }

      drawObjectiveHud(gfx);
      // cursorX counts down notice 406. At 30 it restarts sound 25, and on reaching 0 it places an
      // object of kind Actor.kindCountE. In mode 57 the notice stays up even when cursorX is 0.
      // Otherwise shakeX counts down notice 405.
      if (Actor.mode != 57 && cursorX <= 0) {
         if (shakeX > 0) {
            drawNotice(gfx, 405);
            --shakeX;
         }
      } else {
         drawNotice(gfx, 406);
         if (cursorX == 30) {
            stopSound();
            playSound(25);
         }

         if (cursorX > 0) {
            --cursorX;
            if (cursorX == 0) {
               placeObject(Actor.kindCountE, 0, 0, 0);
            }
         }
      }

      // The dialog is drawn while stats[1] differs from stats[3] or while stats[4] is negative.
      if (activeDialog != null && (activeDialog.stats[1] != activeDialog.stats[3] || activeDialog.stats[4] < 0)) {
         drawDialog(gfx);
      }

   }

   /**
    * Draws the objective counters in the top-right corner. On level 3 this is a level-wide count
    * against lockCount. Then it draws either the level timer or the timer and counter for
    * activeEntity's objective type, plus a progress bar for types 7, 8, 9 and 11.
    */
   private static void drawObjectiveHud(Graphics gfx) {
      if (currentLevel == 3) {
         sprites[8].drawFrame(gfx, 9, 195, 42, 0);
         font.setTone(1);
         font.drawText(gridA + agilityStat + gridC + gridD + " / " + lockCount, 195, 22, 17);
         overlay.setTone(4);
         overlay.drawBytes(getSpriteData(541), 195, 9, 17);
      }

      if (levelTimeLimits[currentLevel] != -1) {
         sprites[8].drawFrame(gfx, 9, 195, 42, 0);
         font.setTone(1);
         long timeLeft;
         // Remaining seconds = limit minus elapsed whole seconds; for example, a limit of 60 with
         // frameClockMs 57500 gives 3. Above 5 the number is drawn steadily; at 5 or less it shows
         // on half of every 8 frames, over warning frame 18.
         if ((timeLeft = levelTimeLimits[currentLevel] - frameClockMs / 1000) > 5L || frameCounter % 8 < 4) {
            if (timeLeft < 6L) {
               sprites[8].drawFrame(gfx, 18, 195, 42, 0);
            }

            font.drawText("" + timeLeft, 195, 22, 17);
         }

         overlay.setTone(4);
         overlay.drawBytes(getSpriteData(539), 195, 9, 17);
      } else if (activeEntity != null) {
         // Types 3 and 6 draw the timer at x 165 and cameraX against the target stats[3] at x 207,
         // then draw helper at the screen center. Type 5 does the same without helper. A stats[1]
         // of -1 skips the timer.
         if (activeEntity.stats[2] == 3) {
            sprites[8].drawFrame(gfx, 9, 195, 42, 0);
            if (activeEntity.stats[1] != -1) {
               font.setTone(1);
               long timeLeft;
               if ((timeLeft = (long)activeEntity.stats[1] - helperX / 1000L) > 5L || frameCounter % 8 < 4) {
                  if (timeLeft < 6L) {
                     sprites[8].drawFrame(gfx, 18, 195, 42, 0);
                  }

                  font.drawText("" + timeLeft, 165, 22, 17);
               }

               overlay.setTone(4);
               overlay.drawBytes(getSpriteData(539), 165, 9, 17);
            }

            font.setTone(1);
            font.drawText(cameraX + " / " + activeEntity.stats[3], 207, 22, 17);
            overlay.setTone(4);
            overlay.drawBytes(getSpriteData(540), 207, 9, 17);
            helper.drawAt(gfx, centerX, centerY);
         }

         if (activeEntity.stats[2] == 6) {
            sprites[8].drawFrame(gfx, 9, 195, 42, 0);
            if (activeEntity.stats[1] != -1) {
               font.setTone(1);
               long timeLeft;
               if ((timeLeft = (long)activeEntity.stats[1] - helperX / 1000L) > 5L || frameCounter % 8 < 4) {
                  if (timeLeft < 6L) {
                     sprites[8].drawFrame(gfx, 18, 195, 42, 0);
                  }

                  font.drawText("" + timeLeft, 165, 22, 17);
               }

               overlay.setTone(4);
               overlay.drawBytes(getSpriteData(539), 165, 9, 17);
            }

            font.setTone(1);
            font.drawText(cameraX + " / " + activeEntity.stats[3], 207, 22, 17);
            overlay.setTone(4);
            overlay.drawBytes(getSpriteData(540), 207, 9, 17);
            helper.drawAt(gfx, centerX, centerY);
         }

         if (activeEntity.stats[2] == 5) {
            sprites[8].drawFrame(gfx, 9, 195, 42, 0);
            if (activeEntity.stats[1] != -1) {
               font.setTone(1);
               long timeLeft;
               if ((timeLeft = (long)activeEntity.stats[1] - helperX / 1000L) > 5L || frameCounter % 8 < 4) {
                  if (timeLeft < 6L) {
                     sprites[8].drawFrame(gfx, 18, 195, 42, 0);
                  }

                  font.drawText("" + timeLeft, 165, 22, 17);
               }

               overlay.setTone(4);
               overlay.drawBytes(getSpriteData(539), 165, 9, 17);
            }

            font.setTone(1);
            font.drawText(cameraX + " / " + activeEntity.stats[3], 207, 22, 17);
            overlay.setTone(4);
            overlay.drawBytes(getSpriteData(540), 207, 9, 17);
         }

         // Types 1 and 2 match type 5, except that the counter text has no spaces around the
         // slash.
         if (activeEntity.stats[2] == 1 || activeEntity.stats[2] == 2) {
            sprites[8].drawFrame(gfx, 9, 195, 42, 0);
            if (activeEntity.stats[1] != -1) {
               font.setTone(1);
               long timeLeft;
               if ((timeLeft = (long)activeEntity.stats[1] - helperX / 1000L) > 5L || frameCounter % 8 < 4) {
                  if (timeLeft < 6L) {
                     sprites[8].drawFrame(gfx, 18, 195, 42, 0);
                  }

                  font.drawText("" + timeLeft, 165, 22, 17);
               }

               overlay.setTone(4);
               overlay.drawBytes(getSpriteData(539), 165, 9, 17);
            }

            font.setTone(1);
            font.drawText(cameraX + "/" + activeEntity.stats[3], 207, 22, 17);
            overlay.setTone(4);
            overlay.drawBytes(getSpriteData(540), 207, 9, 17);
         }

         // These types show only the timer, at x 195, and only when stats[1] is not -1.
         if ((activeEntity.stats[2] == 0 || activeEntity.stats[2] == 4 || activeEntity.stats[2] == 7 || activeEntity.stats[2] == 8 || activeEntity.stats[2] == 9 || activeEntity.stats[2] == 10 || activeEntity.stats[2] == 11) && activeEntity.stats[1] != -1) {
            sprites[8].drawFrame(gfx, 9, 195, 42, 0);
            font.setTone(1);
            long timeLeft;
            if ((timeLeft = (long)activeEntity.stats[1] - helperX / 1000L) > 5L || frameCounter % 8 < 4) {
               if (timeLeft < 6L) {
                  sprites[8].drawFrame(gfx, 18, 195, 42, 0);
               }

               font.drawText("" + timeLeft, 195, 22, 17);
            }

            overlay.setTone(4);
            overlay.drawBytes(getSpriteData(539), 195, 9, 17);
         }

         // Each progress bar reads its current and maximum values from the actor tied to the
         // objective type: exitActor for type 7 (only when its kind is nonzero), bossActor for 9,
         // clickedItem for 8 and bonusObject for 11.
         if (activeEntity.stats[2] == 7 && exitActor.kind != 0) {
            sprites[9].drawTile(13, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, exitActor.stats[1], exitActor.stats[6], 37107);
         }

         if (activeEntity.stats[2] == 9) {
            sprites[9].drawTile(12, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, bossActor.stats[1], bossActor.stats[10], 37107);
         }

         if (activeEntity.stats[2] == 8) {
            sprites[9].drawTile(14, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, clickedItem.stats[1], clickedItem.stats[17], 37107);
         }

         if (activeEntity.stats[2] == 11) {
            sprites[9].drawTile(15, 140, 75, 0);
            Actor.drawBar(gfx, 172, 55, 60, 7, bonusObject.stats[4], bonusObject.stats[9], 37107);
         }

      }
   }

   /**
    * paintScreen calls this after the scene in screen states 0 and 111.
    */
   private static void refreshWeather() {
      updateWeather();
   }

   /**
    * Paints one frame for the current screenState; an unlisted state draws only the cutscene, if
    * any. A nonzero cursorState forces all dirty bits and a full tile-buffer redraw, and it is
    * reset at the end, so it acts for one frame only.
    */
   private static void paintScreen(Graphics gfx) {
      SpriteSheet.rowOffset = 0;
      if (cursorState != 0) {
         dirtyFlags = -1;
      }

      if (cursorState != 0) {
         barrierActive = true;
      }

      // In state 0, the world, HUD and scene are drawn before drawOverlay, so the HUD ends up on
      // top. State 11 draws the overlay first and the intro over it.
      switch(screenState) {
      case 0:
         drawWorld(gfx);
         drawHud(gfx);
         drawScene(gfx);
         refreshWeather();
         drawOverlay(gfx);
         renderEffects(gfx);
         break;
      case 1:
         drawTitle(gfx);
         break;
      case 11:
         drawOverlay(gfx);
         paintIntro(gfx);
         break;
      case 110:
         drawMenuScreen(gfx);
         renderEffects(gfx);
         break;
      case 111:
         drawPause(gfx);
         refreshWeather();
      }

      if (cutsceneIndex > 0) {
         drawCutscene(gfx);
      }

      cursorState = 0;
   }

   // Scrolls the tile buffer to the given pixel position, redrawing only the
   // newly exposed rows/columns unless a full redraw is needed.
   private static void scrollTo(int viewX, int viewY) {
      boolean fullRedraw;
      if (!(fullRedraw = barrierActive)) {
         int deltaX;
         int cells;
         // Horizontal step. deltaX is the view's offset from the buffer's left edge. The buffer is
         // 46 pixels wider than the 240-pixel view, so offsets from 0 to 46 need no scrolling.
         if ((deltaX = viewX - mapCellA * 22) < 0) {
            // Scrolling left moves by ceil(-deltaX/22) cells. With viewX 100 and mapCellA 6,
            // deltaX is -32 and cells is 2, so mapCellA becomes 4 and turretLevel moves back two
            // columns, wrapping below 0. A shift of 13 or more cells replaces the whole buffer.
            if ((cells = (-deltaX + 21) / 22) >= 13) {
               fullRedraw = true;
            } else {
               mapCellA -= cells;
               turretLevel -= cells;
               if (turretLevel < 0) {
                  turretLevel += 13;
               }

               // The exposed strip is the new columns at the left edge of the window, over the
               // full buffer height.
               repaintRegion(mapCellA, mapCellB, cells, 19);
            }
         } else if (deltaX > 46) {
            // Scrolling right: a deltaX of 70 gives (70-23)/22 = 2 cells, and the new columns
            // appear at the right end of the window.
            if ((cells = (deltaX - 23) / 22) >= 13) {
               fullRedraw = true;
            } else {
               mapCellA += cells;
               turretLevel += cells;
               if (turretLevel >= 13) {
                  turretLevel -= 13;
               }

               repaintRegion(mapCellA + 13 - cells, mapCellB, cells, 19);
            }
         }
      }

      // Vertical step, skipped when the horizontal step has already chosen a full redraw. The
      // buffer is 98 pixels taller than the 320-pixel view and holds 19 rows of 22.
      if (!fullRedraw) {
         int deltaY;
         int cells;
         if ((deltaY = viewY - mapCellB * 22) < 0) {
            if ((cells = (-deltaY + 21) / 22) >= 19) {
               fullRedraw = true;
            } else {
               mapCellB -= cells;
               barrierCount -= cells;
               if (barrierCount < 0) {
                  barrierCount += 19;
               }

               repaintRegion(mapCellA, mapCellB, 13, cells);
            }
         } else if (deltaY > 98) {
            // For example, a deltaY of 120 gives (120-67)/22 = 2 rows, added at the bottom.
            if ((cells = (deltaY - 67) / 22) >= 19) {
               fullRedraw = true;
            } else {
               mapCellB += cells;
               barrierCount += cells;
               if (barrierCount >= 19) {
                  barrierCount -= 19;
               }

               repaintRegion(mapCellA, mapCellB + 19 - cells, 13, cells);
            }
         }
      }

      // A full redraw starts the window at the view's cell. Near the right or bottom map edge the
      // window is pinned to the last 13 columns or 19 rows, and the overflow becomes the starting
      // wrap offset. For example, mapWidth 40 with viewX/22 of 30 pins mapCellA at 27 and sets
      // turretLevel to 3.
      if (fullRedraw) {
         mapCellA = viewX / 22;
         mapCellB = viewY / 22;
         turretLevel = 0;
         barrierCount = 0;
         if (mapCellA > mapWidth - 13) {
            turretLevel = mapCellA - (mapWidth - 13);
            mapCellA = mapWidth - 13;
         }

         if (mapCellB > mapHeight - 19) {
            barrierCount = mapCellB - (mapHeight - 19);
            mapCellB = mapHeight - 19;
         }

         repaintRegion(mapCellA, mapCellB, 13, 19);
      }

      // Resets the clip that drawTile and drawTileBlock narrowed, then records the position just
      // scrolled to.
      backGraphics.setClip(0, 0, 286, 418);
      barrierActive = false;
      lastTouchX = viewX;
      lastTouchY = viewY;
   }

   /**
    * Redraws a rectangle of map cells into the wrapped buffer. Unless firing is set, it first
    * rebuilds the layer-2 object list for the 4x4-cell blocks that cover the rectangle. The
    * rectangle is then clipped to the current window.
    */
   private static void repaintRegion(int cellX, int cellY, int width, int height) {
      if (!firing) {
         for (int i = 0; i < layerCounts[2]; ++i) {
            spriteUsed[layerThree[i]] = false;
         }

         layerCounts[2] = 0;
         // Block counts round up: a width of 13 gives (13+3)/4 = 4 blocks, and cellX/4 may start
         // one block before the rectangle.
         collectCellObjects(2, cellX / 4, cellY / 4, (width + 4 - 1) / 4, (height + 4 - 1) / 4);
      }

      int endX = cellX + width;
      int endY = cellY + height;
      if (cellX < mapCellA) {
         cellX = mapCellA;
      }

      if (endX > mapCellA + 13) {
         endX = mapCellA + 13;
      }

      if (cellY < mapCellB) {
         cellY = mapCellB;
      }

      if (endY > mapCellB + 19) {
         endY = mapCellB + 19;
      }

      if (cellX < endX && cellY < endY) {
         backGraphics.setClip(0, 0, 286, 418);
         SpriteSheet.drawLayer(backGraphics);
         int rowStart = cellY * mapWidth;
         // Buffer pixel position of the first cell: its offset from mapCellA, shifted by the wrap
         // origin, modulo the buffer size, times 22. For example, turretLevel 10 with cellX =
         // mapCellA + 4 gives column 1, which is x 22.
         int startPx = (cellX + (turretLevel - mapCellA)) % 13 * 22;
         int startPy = (cellY + (barrierCount - mapCellB)) % 19 * 22;
         // Single-column and single-row strips use simpler loops. Each loop moves the pixel
         // position back by 286 or 418 when it passes the buffer edge.
         if (width == 1) {
            int py = startPy;

            for (int row = cellY; row < endY; ++row) {
               if (py >= 418) {
                  py -= 418;
               }

               drawTile(cellX + rowStart, startPx, py);
               rowStart += mapWidth;
               py += 22;
            }
         } else if (height == 1) {
            int px = startPx;

            for (int col = cellX; col < endX; ++col) {
               if (px >= 286) {
                  px -= 286;
               }

               drawTile(col + rowStart, px, startPy);
               px += 22;
            }
         } else {
            int px = startPx;

            for (int col = cellX; col < endX; ++col) {
               if (px >= 286) {
                  px -= 286;
               }

               int index = rowStart;
               int py = startPy;

               for (int row = cellY; row < endY; ++row) {
                  if (py >= 418) {
                     py -= 418;
                  }

                  drawTile(col + index, px, py);
                  index += mapWidth;
                  py += 22;
               }

               px += 22;
            }
         }

         // Buffer cell ranges of the drawn rectangle, with exclusive ends; an end that is not
         // above its start means the rectangle wraps. For example, turretLevel 10 over five
         // columns from mapCellA gives 10 to 2, which is drawn as columns 10..12 and 0..1.
         int bufX0 = (cellX + turretLevel - mapCellA) % 13;
         int bufX1 = (endX - 1 + turretLevel - mapCellA) % 13 + 1;
         int bufY0 = (cellY + barrierCount - mapCellB) % 19;
         int bufY1 = (endY - 1 + barrierCount - mapCellB) % 19 + 1;
         int blockX;
         int blockY;
         int blockW;
         int blockH;
         // The buffer wraps around, so the region may be split into up to four blocks.
         if (bufX0 < bufX1) {
            if (bufY0 < bufY1) {
               blockX = bufX0;
               blockY = bufY0;
               blockW = bufX1 - bufX0;
               blockH = bufY1 - bufY0;
            } else {
               drawTileBlock(bufX0, bufY0, bufX1 - bufX0, 19 - bufY0);
               blockX = bufX0;
               blockY = 0;
               blockW = bufX1 - bufX0;
               blockH = bufY1;
            }
         } else if (bufY0 < bufY1) {
            drawTileBlock(bufX0, bufY0, 13 - bufX0, bufY1 - bufY0);
            blockX = 0;
            blockY = bufY0;
            blockW = bufX1;
            blockH = bufY1 - bufY0;
         } else {
            drawTileBlock(bufX0, bufY0, 13 - bufX0, 19 - bufY0);
            drawTileBlock(bufX0, 0, 13 - bufX0, bufY1);
            drawTileBlock(0, bufY0, bufX1, 19 - bufY0);
            blockX = 0;
            blockY = 0;
            blockW = bufX1;
            blockH = bufY1;
         }

         // Draws the last block here, or the only block when nothing wraps.
         drawTileBlock(blockX, blockY, blockW, blockH);
      }
   }

   /**
    * Draws the layer-2 objects over one unwrapped buffer block, clipped to it. Buffer columns
    * before turretLevel hold map columns one window width further on, so there the offset is
    * reduced by 13 cells; rows before barrierCount are reduced by 19 in the same way.
    */
   private static void drawTileBlock(int bufX, int bufY, int width, int height) {
      int offsetCellsX = turretLevel - mapCellA;
      if (bufX < turretLevel) {
         offsetCellsX -= 13;
      }

      int offsetCellsY = barrierCount - mapCellB;
      if (bufY < barrierCount) {
         offsetCellsY -= 19;
      }

      backGraphics.setClip(bufX * 22, bufY * 22, width * 22, height * 22);
      // The shifts cancel out, so this is offsetCellsX*22 pixels. It is added to each object's
      // stored coordinates.
      int offsetX = ((offsetCellsX * 22 << 8) - 0 >> 8) + 0;
      int offsetY = ((offsetCellsY * 22 << 8) - 0 >> 8) + 0;
      int count = layerCounts[2];

      for (int i = 0; i < count; ++i) {
         short index = layerThree[i];
         sprites[objectKinds[index]].drawTile(objectIds[index], offsetX + objectXs[index], offsetY + objectYs[index], 0);
      }

   }

   /**
    * Draws one map cell into the buffer at the given pixel position, clipped to its 22x22 cell.
    * Indices outside the map are ignored, and tile value 255 is not drawn, so that cell of the
    * buffer keeps what it already held.
    */
   private static void drawTile(int index, int px, int py) {
      if (index >= 0 && index < mapArea) {
         int tile;
         if ((tile = mapTiles[index] & 255) == 255) {
            return;
         }

         backGraphics.setClip(px, py, 22, 22);
         sprites[45].drawTile(tile, px, py, 0);
      }

   }
}
