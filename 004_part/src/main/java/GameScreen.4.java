/*
 * Holds the state of a game's menu and results screens and turns each frame's key state into list
 * movement, chosen results and screen changes. handleInput compares this frame's direction and
 * action values (cameraY, dir_y, lastAction) with the previous frame's (lastCameraY, lastDirY,
 * prevAction), so a press counts only on its first frame. It then branches on listType to move
 * selectedIndex or topIndex, run the scroller arrays, the map pan or the results animation, and
 * returns true once drawParticles holds a result for the caller. drawList and drawSelection draw
 * the highlighted row from the same selectedIndex, topIndex, rect_y, rect_height and column
 * arrays, so sections and buffer must be filled for the current list before either runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  public static DCRappel callback;
  public Graphics graphics;
  public static int screenWidth;
  public static int screenHeight;
  public static int counter;
  public int lastAction;
  public int dir_y;
  public int cameraY;
  public int cameraX;
  public int index_0;
  public int prevAction;
  public int lastDirY;
  public int lastCameraY;
  /**
   * Set elsewhere; handleInput acts on it once per request and then clears it.
   */
  private boolean exitRequested = false;
  public static int frameTick = 0;
  private boolean active = true;
  public Image background;
  public byte saveVersion;
  public int selectedTrack;
  public int stage = 0;
  public int score = 0;
  public boolean addingCoins = false;
  /**
   * One-element buffer whose only slot gets the final count divided by ten before it is passed to
   * submitScore.
   */
  public static int[] nameBuffer = new int[1];
  /**
   * Bit mask indexed by stage: advancing a stage sets its bit, and drawSelection draws a lock icon
   * for any row whose bit is clear.
   */
  public short unlockedStages = 1;
  public byte unlockedOptions = 0;
  public byte boostLevel = 0;
  public short unlockedChars = 0;
  /**
   * Eleven entries; handleInput counts an entry as complete only when it equals 3.
   */
  public byte[] ember = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * The first ten flags are counted for the full-collection check, and flag 9 also decides whether
   * stage 10 can be reached.
   */
  public boolean[] upgradesPurchased = { false, false, false, false, false, false, false, false, false, false, false };
  public boolean allCharsShown = false;
  public boolean allEmbersShown = false;
  public boolean allUpgradesShown = false;
  public int animationIndex = 0;
  public int baseY;
  public int depth;
  public int frameDelay = 55;
  public int frameCount = 0;
  public Image mapImage;
  public int mapX;
  public int mapTargetX;
  public int mapY;
  public int mapTargetY;
  public static int currentMenu;
  public static boolean frameDirty;
  public byte[] data;
  public byte[] iconData;
  public Image arrowImage;
  public Image numSprite_img;
  public Image iconImage;
  public String sections[][];
  public int buffer[][];
  public int topIndex;
  public int selectedIndex;
  public int drawParticles;
  public int rect_height;
  public int[] this_columnXPos;
  public int[] this_colmarg;
  public boolean loop_mode;
  public boolean needRedraw = false;
  public boolean scrollChanged = false;
  public int mapOffsetY;
  public int backgroundTop;
  public int backgroundHeight;
  public int listType;
  public int drawX;
  public int rect_y;
  public int drawWidth;
  public int listHeight;
  public int drawIndex;
  public int entryKind;
  public int entryFlag;
  /**
   * Slot 3 is the horizontal offset used when the text is drawn, and slot 1 holds the text width;
   * both are reset whenever the selection changes.
   */
  public int[] titleScroller = new int[5];
  public int[] footerScroller = new int[5];
  public int repeatX = 0;
  public int repeatY = 0;
  public int imgy = 0;
  public int imgx = 0;
  public boolean headerDrawn = true;
  public int num;
  public int start_x = 0;
  public int hspeed = 0;
  public int pulseState = 0;
  public boolean bonusPending = false;
  public int selectionMode;
  public int lastX;
  public int bestX;
  public int drawY;
  public int currentanim;
  public boolean animating = false;
  public boolean difficulty = false;
  public boolean blinkA;
  public boolean blinkB;
  public boolean blinkC;
  public int anim_y;
  public int lastDrawY;
  public int pendingState;
  public int xPosition;
  public int softLabelLeft;
  public int fadeColor = 0xc03f00;
  public int clipX;
  public int clipY;
  public int clipWidth;
  public int clipHeight;
  public boolean audioMode;
  public int lastKey;
  /**
   * Two ints per list entry, an x and then a y, scaled onto mapImage in case 5.
   */
  public static final int[] mapPoints;
  public static int overlayState;
  public boolean muted = false;

  /**
   * Returns true only after drawParticles has been set to the chosen entry's result; any other
   * return leaves the caller on the same list.
   */
  private boolean handleInput() {
    int type = cameraY;
    int type2 = lastCameraY;
    int type3 = dir_y;
    int type4 = lastDirY;
    // For these cameraX values all direction input is dropped for this frame; only the local
    // copies are zeroed, so the fields keep their values.
    if (cameraX == 7 || cameraX == 9 || cameraX == 1 || cameraX == 3) {
      type = 0;
      type3 = 0;
      type2 = 0;
      type4 = 0;
    }
    // a held direction counts as a new press again after six frames
    if (type == 0)
      repeatX = 0;
    else if (type == type2) {
      repeatX++;
      // repeatX is pulled back to 6 after passing it, so once a key has been held for six frames
      // every further frame counts as a press. Frames 1 to 6 give repeatX 1 to 6; frame 7 makes it
      // 7, clears type2 and returns it to 6, and the same repeats on frame 8.
      if (repeatX > 6) {
        type2 = 0;
        repeatX--;
      }
    }
    if (type3 == 0)
      repeatY = 0;
    else if (type3 == type4) {
      repeatY++;
      // Same repeat rule for the vertical axis, using repeatY and type4.
      if (repeatY > 6) {
        type4 = 0;
        repeatY--;
      }
    }
    frameDirty = false;
    if (exitRequested) {
      clearEvents();
      // Pending events are cleared before the exit event is posted, and the flag is reset so the
      // event is posted only once.
      postEvent(65549, -1);
      exitRequested = false;
    }
    switch (listType) {
      case 0:
      case 13:
        frameTick = 0;
        break;
      case 1:
      case 9:
        needRedraw = false;
        // Up and down move selectedIndex with no wrap, keeping it between 0 and sections.length -
        // 1. On menu 15 the language is applied as soon as the cursor moves.
        if (type > 0 && type2 == 0 && selectedIndex < sections.length - 1) {
          selectedIndex++;
          needRedraw = true;
          if (currentMenu == 15) {
            GameView.setLanguage(selectedIndex);
          }
        } else if (type < 0 && type2 == 0 && selectedIndex > 0) {
          selectedIndex--;
          needRedraw = true;
          if (currentMenu == 15)
            GameView.setLanguage(selectedIndex);
        }
        // Restarts the title scroller for the new row: its width slot gets the new text's width
        // and its offset slot returns to 0.
        if (needRedraw) {
          titleScroller[1] = stringWidth(sections[selectedIndex][0]);
          titleScroller[3] = 0;
          titleScroller[2] = -1;
          titleScroller[4] = 25;
        }
        // OR-ing keeps a redraw already requested by a move, and scroller motion alone also
        // requests one.
        needRedraw |= animateOffsets(titleScroller, false);

        // Keeps the selected row inside a window of drawIndex rows. With drawIndex 5,
        // selectedIndex 7 and topIndex 2, the test 2 < 3 moves topIndex to 3, showing rows 3 to 7.
        if (topIndex > selectedIndex)
          topIndex = selectedIndex;
        else if (topIndex < (selectedIndex - drawIndex) + 1)
          topIndex = (selectedIndex - drawIndex) + 1;
        // Left and right cycle the row's option value and wrap it. With 3 options, 2 + 1 gives 3,
        // which becomes 0; 0 - 1 gives -1, which becomes 2. Rows with a single option ignore the
        // keys.
        if (type3 != 0 && type4 == 0 && sections[selectedIndex].length > 1) {
          buffer[selectedIndex][2] += type3;
          if (buffer[selectedIndex][2] < 0)
            buffer[selectedIndex][2] = sections[selectedIndex].length - 1;
          else if (buffer[selectedIndex][2] == sections[selectedIndex].length)
            buffer[selectedIndex][2] = 0;
          drawParticles = buffer[selectedIndex][1];
          needRedraw = true;
          return true;
        }
        // The action key always steps the option forward by one with the same wrap. On menu 15 the
        // row index is also stored in saveVersion before resources are reloaded.
        if (lastAction > 0 && prevAction == 0) {
          buffer[selectedIndex][2]++;
          if (buffer[selectedIndex][2] < 0)
            buffer[selectedIndex][2] = sections[selectedIndex].length - 1;
          else if (buffer[selectedIndex][2] == sections[selectedIndex].length)
            buffer[selectedIndex][2] = 0;
          drawParticles = buffer[selectedIndex][1];
          needRedraw = true;

          if (currentMenu == 15)
            saveVersion = (byte)selectedIndex;
          DCRappel.loadResources();
          return true;
        }
        // A negative action press reports entryKind, which serves as the back result for every
        // list type here.
        if (lastAction < 0 && prevAction == 0)
        {
          drawParticles = entryKind;
          return true;
        }
        // Bits 8 to 15 of the row's first buffer word choose the second soft label; 0 falls back
        // to 2.
        int alignment = ((buffer[selectedIndex][0] >> 8) & 0xFF);
        setLabels(softLabelLeft, alignment > 0 ? alignment : 2);
        stepCursor();
        break;
      case 2:
        if (lastAction > 0 && prevAction == 0) {
          drawParticles = entryFlag;
          return true;
        }
        if (lastAction < 0 && prevAction == 0) {
          drawParticles = entryKind;
          return true;
        }
        // A list that only scrolls: topIndex stays between 0 and sections.length - drawIndex, and
        // selectedIndex is left unchanged.
        if (type < 0 && type2 == 0 && topIndex > 0) {
          topIndex--;
          needRedraw = true;
        }
        if (type > 0 && type2 == 0 && (topIndex < sections.length - drawIndex)) {

          topIndex++;
          needRedraw = true;
        }
        break;
      case 3:
        needRedraw = false;

        // The selection can change only while no slide (hspeed) or pending pulse is running. Menu
        // 22 wraps at both ends, while other menus stop at the first and last entries.
        if (hspeed == 0 && pulseState == 0) {
          if (currentMenu == 22) {
            if (type3 > 0 && type4 == 0) {
              selectedIndex++;
              if (selectedIndex == sections.length)
                selectedIndex = 0;
              needRedraw = true;
            } else if (type3 < 0 && type4 == 0) {
              selectedIndex--;
              if (selectedIndex < 0)
                selectedIndex = sections.length - 1;

              needRedraw = true;
            }

          } else if (type3 > 0 && type4 == 0 && selectedIndex < sections.length - 1) {
            selectedIndex++;
            needRedraw = true;
          } else if (type3 < 0 && type4 == 0 && selectedIndex > 0) {
            selectedIndex--;
            needRedraw = true;
          }
          if (needRedraw) {
            paintLayer(2);
            titleScroller[1] = stringWidth(sections[selectedIndex][0]);
            titleScroller[3] = 0;
            titleScroller[2] = -1;
            titleScroller[4] = 25;
            // The new text starts beside the column and slides towards offset 0. For example, with
            // type3 = 1, column x 20 and width 100, start_x is 120 and hspeed is -15, so it
            // arrives after 8 frames.
            int stringWidth = stringWidth(wrap(sections[selectedIndex][0], this_colmarg[1])[0]);
            if (type3 > 0)
              start_x = this_columnXPos[1] + this_colmarg[1];
            else
              start_x = this_columnXPos[1] - stringWidth;
            hspeed = -type3 * 15;
          }
        } else {
          start_x += hspeed;
          // The slide snaps to exactly 0 and stops as soon as a step reaches or passes it.
          if ((hspeed < 0 && start_x <= 0) || (hspeed > 0 && start_x >= 0)) {
            start_x = 0;
            hspeed = 0;
          }
          needRedraw = true;
        }
        if (lastAction > 0 && prevAction == 0 && currentMenu == 18)
        {
          // Row 2 stays locked until all ten low bits of unlockedChars are set (1023). Until then
          // the press shows a message and is not reported.
          if(currentMenu == 18 && selectedIndex == 2 && unlockedChars < 1023) {
            showMessage(getLine(80, 0), splitLines(79), 3, 0);
            pendingState = 1;
            return false;
          }
          drawParticles = buffer[selectedIndex][1];
          // Mode 2 picks two entries. The first press, while lastX is -1, stores lastX; the second
          // stores bestX. Each returns false and leaves the countdown below to report the result
          // later.
          if(selectionMode == 2)
          {
            if(lastX == -1)
            {
              lastX = selectedIndex;
              pulseState = 2;
            }
            else
            {
              bestX = selectedIndex;
              pulseState = 6;
            }
            return false;
          }
          // An option whose bit is clear in unlockedOptions reports a fixed result in place of its
          // own, except in mode 3.
          if ((unlockedOptions & (1 << selectedIndex)) == 0
                  && selectionMode != 3)
            drawParticles = 327681;
          return true;
        }
        // pulseState drops by one per frame, and the frame it reaches 0 returns true with the
        // stored drawParticles. A value of 2 reports two frames later.
        if(pulseState > 0) {
          pulseState--;
          if(pulseState <= 0) {
            return true;
          }
        }
        if (lastAction < 0 && prevAction == 0) {
          // On menu 18, back changes the screen directly instead of reporting a result.
          if (currentMenu == 18) {
            setScreen(7, 0);
            return false;
          }
          drawParticles = entryKind;
          return true;
        }

        needRedraw = true;
        animateOffsets(titleScroller, true);
        break;
      case 5:
        if (lastAction > 0 && prevAction == 0) {
          drawParticles = entryFlag;
          return true;
        }
        if (lastAction < 0 && prevAction == 0) {
          drawParticles = entryKind;
          return true;
        }
        needRedraw = false;
        // In loop_mode the arrows scroll the visible window only; otherwise they move the
        // selection itself.
        if (loop_mode) {
          if (type < 0 && type2 == 0 && topIndex > 0) {
            topIndex--;
            needRedraw = true;
          } else if (type > 0 && type2 == 0 && topIndex < sections.length - drawIndex) {
            topIndex++;
            needRedraw = true;
          }
        } else {
          if (type > 0 && type2 == 0 && selectedIndex < sections.length - 1) {
            selectedIndex++;
            needRedraw = true;
          } else if (type < 0 && type2 == 0 && selectedIndex > 0) {
            selectedIndex--;
            needRedraw = true;
          }
        }

        if (needRedraw) {
          paintLayer(2);
          titleScroller[1] = stringWidth(sections[selectedIndex][0]) + 2;
          titleScroller[3] = 0;
          titleScroller[2] = -1;
          titleScroller[4] = 25;
        }
        scrollChanged |= animateOffsets(titleScroller, false);
        scrollChanged |= animateOffsets(footerScroller, true);

        needRedraw = true;

        // The entry's point is scaled from a 335-wide space to the map width and centred on the
        // screen, then clamped so the map always covers the screen. Map 670 wide, screen 240,
        // point x 100: -(100*670/335) + 120 = -80, which lies inside the range -430 to 0.
        mapTargetX = -(mapPoints[(selectedIndex << 1)] * mapImage.getWidth() / 335) + (screenWidth >> 1);
        if(mapTargetX > 0)
          mapTargetX = 0;
        else if(mapTargetX < -mapImage.getWidth() + screenWidth)
          mapTargetX = -mapImage.getWidth() + screenWidth;

        // the map view eases towards its target, at least one pixel per frame
        if(mapX != mapTargetX)
        {
          int step;
          // The step is a sixteenth of the gap, so a gap of 40 moves 2 pixels. A right shift
          // rounds down, so negative gaps of -1 to -15 already step by -1, while positive gaps
          // below 16 give 0 and fall through to the single-pixel move.
          if((step = (mapTargetX - mapX) >> 4) == 0)
          {
            if (mapX < mapTargetX)
              mapX++;
            else if (mapX > mapTargetX)
              mapX--;
          }

          mapX += step;
        }

        mapTargetY = mapPoints[(selectedIndex << 1) + 1] * mapImage.getHeight() / 150 + mapOffsetY;
        if(mapTargetY < rect_y)
          mapTargetY = mapOffsetY;
        else
          mapTargetY = rect_y - mapTargetY;

        // The vertical view eases towards its target by the same rule as the horizontal one.
        if(mapY != mapTargetY)
        {
          int step;
          if((step = (mapTargetY - mapY) >> 4) == 0)
          {
            if (mapY < mapTargetY)
              mapY++;
            else if (mapY > mapTargetY)
              mapY--;
          }
          mapY += step;
        }
        stepCursor();
        break;
      case 6:
        // Any new action press picks the audio mode by its sign, sets the volume from lastKey and
        // moves on to state 1.
        if (lastAction != 0 && prevAction == 0) {
          audioMode = lastAction > 0;
          GameView.setVolume(scale(lastKey + 1, 3, 5));

          pushScreen(false);
          fadeColor = 0x4a0021;
          DCRappel.setNextState(1);
        }
        break;
      case 7:

        if(!"MIDP2TouchScreenCanvas_KE850".startsWith("MIDP1"))
          setLabels(0, 20);

        needRedraw = true;

        // Slides the panel up 10 pixels per frame until it reaches 0.
        anim_y -= 10;
        if(anim_y < 0)
          anim_y = 0;

          // The results run in phases counted by currentanim: a blink up to 30, a count-up of
          // drawY towards num, a second blink up to 60, an optional message, and then a wait for
          // the key that moves on. A new action press skips the rest of the current phase.
          currentanim++;
          if(currentanim < 31) {
            blinkC = ((currentanim % 8) >> 2) == 1;
            // An already purchased stage ends the first phase at once; the check below then fixes
            // currentanim at 30 and finishes the animation.
            if(upgradesPurchased[stage])
            {
              currentanim = 31;

              blinkB = true;
              blinkC = true;
            }
            if(currentanim < 30 && !(lastAction != 0 && prevAction == 0)) break;
            currentanim = 30;

            blinkB = true;
            blinkC = true;
            finishAnimation();
            break;
          }

          if(drawY < num)
          {
            // The count rises 17 per frame and is clamped at num, so num 100 shows 17, 34, 51, 68,
            // 85 and then 100. Reaching num puts currentanim back to 31 so the next phase counts
            // from there.
            drawY += 17;

            if(drawY >= num) {
              drawY = num;
              currentanim = 31;
            }
            if(drawY > lastDrawY)
              lastDrawY = drawY;

            if(!(lastAction != 0 && prevAction == 0)) break;
            drawY = num;

            if(lastDrawY < num)
              lastDrawY = num;
            currentanim = 31;
            blinkB = true;
            blinkC = true;
            break;
          }

          if(currentanim < 61)
          {
            blinkA = ((currentanim % 8) >> 2) == 1;
            if(lastDrawY >= num) {
              blinkB = ((currentanim % 8) >> 2) == 1;
            }
            // At frame 60, or on a press, the final count is shown. Unless muted or already
            // selected, num / 10 is submitted, so a count of 250 submits 25.
            if(currentanim == 60 || (lastAction != 0 && prevAction == 0))
            {
              drawY = num;
              currentanim = 60;
              finishAnimation();
              blinkA = true;
              blinkB = true;
              if(!muted) {
                if (!callback.wasSelected) {
                  nameBuffer[0] = (num) / 10;
                  DCRappel.menuScreen.submitScore(-1, nameBuffer, null);
                }
              }
            }
            break;
          }

          if(animating)
          {
            showMessageWithImage(getLine(62, 0), splitLines(91), iconImage, iconData, 21, false);
            pendingState = 1;
            animating = false;
            break;
          }

          if(difficulty)
            setLabels(19, 4);
          else
            setLabels(12, 4);

        // Advancing sets bonusPending before the stage is wrapped, so reaching 10 marks the bonus
        // even if stage 10 is then refused. Stage 10 is reachable only when upgrade 9 was bought,
        // and 11 or more wraps to 0. The new stage's bit is saved before screens change.
        if (lastAction != 0 && prevAction == 0) {
          drawY = 0;
          int previousStage = stage;
          stage++;

          if (stage == 10 && (boostLevel & (1 << selectedTrack)) == 0)
            bonusPending = true;

          if (stage >= 11) stage = 0;
          else if (stage == 10 && !upgradesPurchased[stage - 1])
            stage = 0;

          unlockedStages |= (1 << stage);
          saveState();
          clearEvents();
          postEvent(65549, 0);
          releaseImages();
          pushScreen(false);
          loadResources(true);
          if (lastAction > 0) {
            if(bonusPending)
            {
              setScreen(6, 0);
              break;
            }
            // Counts the bought upgrades among the first ten and the embers at 3. When a full set
            // is reached that has not been shown yet, its flag is set and screen 28 shows it once;
            // after that, play goes on to screen 19.
            int counter = 0;
            for (int i = 0; i < 10; i++) {
              if (upgradesPurchased[i])
                counter++;
            }
            int counter2 = 0;
            for (int i = 0; i < 11; i++) {
              if (ember[i] == 3)
                counter2++;
            }
            if (!((unlockedChars == 1023 && !allCharsShown) ||
                    (counter2 == 11 && !allEmbersShown) ||
                    (counter == 10 && !allUpgradesShown) ) ) {
              setScreen(19, 0);
              break;
            }
            allEmbersShown = counter2 == 11;
            allUpgradesShown = counter == 10;
            allCharsShown = unlockedChars == 1023;
            setScreen(28, 0);
            break;
          }
          // With difficulty set, a back press restores the previous stage but keeps the unlock bit
          // already saved for the next one.
          if (difficulty) {
            stage = previousStage;
            overlayState = 40;
            break;
          }
          setScreen(21, 0);
        }
        break;
      case 8:
        if (lastAction > 0 && prevAction == 0) {
          // While a bonus is pending, a fixed result replaces this list's own one.
          if(bonusPending)
            drawParticles = 393217;
          else
            drawParticles = entryFlag;
          return true;
        }
        needRedraw |= animateOffsets(titleScroller, false);
        if (lastAction < 0 && prevAction == 0) {
          drawParticles = entryKind;
          return true;
        }
        if (type < 0 && type2 == 0 && topIndex > 0) {
          topIndex--;
          needRedraw = true;
        } else if (type > 0 && type2 == 0 && topIndex < sections.length - drawIndex) {
          topIndex++;
          needRedraw = true;
        }
        break;
      case 10:
        needRedraw = true;

        // The panel grows 7 pixels per frame and stops at half the background height. Only a
        // positive action press leaves this screen.
        anim_y += 7;
        if(anim_y > (backgroundHeight >> 1))
        {
          anim_y = (backgroundHeight >> 1);
        }

        if (lastAction != 0 && prevAction == 0) {
          if (lastAction > 0) {
            clearEvents();
            postEvent(65549, 0);
            releaseImages();

            pushScreen(false);
            loadResources(true);
            setScreen(19, 0);
          }
        }
        break;
      case 12:
        // topIndex acts as a vertical offset of zero or less here. Down lowers it while the page
        // bottom is still below the screen, and up raises it until it is back at 0.
        if (type > 0 && type2 == 0 && !(rect_y + listHeight + topIndex <= screenHeight)) {
          topIndex--;
          needRedraw = true;
        }
        if (type < 0 && type2 == 0 && !(topIndex >= 0)) {
          topIndex++;
          needRedraw = true;
        }
        if (lastAction > 0 && prevAction == 0) {
          drawParticles = 1245185;
          needRedraw = true;
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Draws the arrows above and below the row at y i with height j, each only when there is an
   * entry before or after it. List 9 draws them on white, list 5 draws no background, and the
   * others use a gradient from k and l. The clip is reset at the start and end so later drawing is
   * not cut.
   */
  private void drawList(Image img, int i, int j, int k, int l, boolean flag) {
    if (sections == null) {
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (selectedIndex > 0) {
      setClipBounds(drawX, i, drawWidth, j);
      if (listType == 9)
        fillRectColor(0xff_ff_ff, clipX, clipY - imgy - glyphHeight(data, 1), glyphWidth(data, 1) + 5, glyphHeight(data, 1));
      else if(listType != 5) drawGradientRect(clipX, i - imgy - glyphHeight(data, 1),
              glyphWidth(data, 1), glyphHeight(data, 1), k, l, 37049, 21664);
      drawGlyphSprite(img, 0, -imgx - glyphHeight(data, 1), 1, 0, data);
      if (flag)
        drawIndicator(clipX, i - imgy - glyphHeight(data, 1), glyphWidth(data, 1),
                clipHeight, 0, 0);
    }
    if (selectedIndex < sections.length - 1) {
      setClipBounds(drawX, i + j, drawWidth, j);
      if (listType == 9)
        fillRectColor(0xff_ff_ff, clipX, clipY, glyphWidth(data, 0), glyphHeight(data, 0) + 6);
      else if(listType != 5) drawGradientRect(clipX, clipY, glyphWidth(data,
              0), glyphHeight(data, 0) + 6, k, l, 37049, 21664);
      drawGlyphSprite(img, 0, imgx, 0, 0, data);
      if (flag) {
        drawIndicator(clipX, clipY, glyphWidth(data, 0), clipHeight, 1, 0);
      }
    }
    // The top byte of the row's first buffer word picks an icon frame. Because >> keeps the sign,
    // a word with its top bit set gives a negative index and no icon is drawn.
    int iconIndex = (buffer[selectedIndex][0]) >> 24;
    if (iconIndex > 0) {
      setClipBounds(drawX, i, drawWidth, j);
      drawGlyphSprite(numSprite_img, 0, 0, iconIndex, 8, data);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawSelection() {
    // y of the selected row within the window: with rect_y 40, rect_height 20, selectedIndex 5 and
    // topIndex 3, it is 80.
    int rowY = rect_y + rect_height * (selectedIndex - topIndex);
    drawGradientRect(this_columnXPos[1], rect_y + (selectedIndex - topIndex) * rect_height, this_colmarg[1], listHeight, rect_y + (selectedIndex - topIndex) * rect_height, listHeight, 0xffbe07, 0xfff600);
    drawList(arrowImage, rect_y + (selectedIndex - topIndex) * rect_height, rect_height, backgroundTop, screenHeight - backgroundTop, true);

    paintLayer(2);
    setClipBounds(this_columnXPos[1], rowY, this_colmarg[1], rect_height);
    // The title is drawn shifted by the title scroller's offset slot, inside the clip of column 1.
    drawString(sections[selectedIndex][0], titleScroller[3], 0, xPosition, 28680);
    drawIndicator(clipX, clipY, clipWidth, clipHeight, 4, 0);

    // A stage whose bit is clear shows a lock icon in column 0 instead of its value in column 3.
    if ((unlockedStages & (1 << selectedIndex)) == 0) {
      setClipBounds(this_columnXPos[0], rowY, this_colmarg[0], rect_height);
      drawGlyphSprite(iconImage, 0, 0, 3, 8, iconData);
    } else {
      setClipBounds(this_columnXPos[3], rowY, this_colmarg[3], rect_height);
      drawString(sections[selectedIndex][1], -1, 0, xPosition, 9);
    }
    // In mode 2 the footer is not drawn.
    if(selectionMode == 2) return;
    paintLayer(2);

    // The footer background is painted only once, until headerDrawn is set again; the divider line
    // and the score text are redrawn every time.
    if(headerDrawn)
    {
      headerDrawn = false;
      drawGradientRect(0, screenHeight - rect_height + 3, screenWidth, rect_height, backgroundTop, backgroundHeight, 37049, 21664);
    }
    fillRectColor(0x4a595c, 0, screenHeight - rect_height + 4, screenWidth, 1);
    setClipBounds(0, screenHeight - rect_height + 3, screenWidth, rect_height);
    // The score label scrolls by the footer scroller's offset slot inside the footer clip.
    drawString(getLine(75, 0) + " " + score, footerScroller[3], 0, xPosition, 4104);
  }

}
