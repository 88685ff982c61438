/*
 * Draws and drives an end-of-stage result screen on a MIDP Canvas, and holds the static state it
 * shares with the rest of the game. drawResultScreen is called repeatedly as a step machine keyed
 * on gridO. It draws into backBuffer through backGraphics and then copies the buffer onto the
 * Graphics it was given. Each tally line slides in by lowering hudOffset 20 pixels per call, and
 * when the line lands its points are added to inputDelay. updateInput2 reads inputMask to either
 * fast-forward the tally (isDone with hudTargetOffset 5) or leave the screen through setState.
 * resetRoundScore clears the round tally, while saveProgress and restoreProgress copy the scored
 * counters to and from a matching set of snapshot fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method here is static, so the result screen's progress persists between calls
 * and is shared with any other code that reads these fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Sprite sheets indexed by number; the result screen draws sheet 41 as its backdrop with
     * palette 1.
     */
    public static SpriteSheet[] sprites;
    public static int frameCounter;
    /**
     * Half of the 320-pixel height that this screen clips and fills to.
     */
    public static int centerY = 160;
    public static int linkIndex;
    /**
     * Text sheet used for every label and number on the result screen; palette 0 is used for tally
     * lines and palette 1 for header and total rows.
     */
    public static SpriteSheet font;
    public static String versionString = "x.x.x";
    /**
     * Off-screen image that the result screen composes into through backGraphics before copying it
     * onto the real Graphics.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static short[] charWidths;
    public static int bulletCount;
    public static Actor player;
    public static int stateTimer;
    public static int difficulty;
    /**
     * Per-difficulty multiplier for gridA, indexed by difficulty in the tally step that uses text
     * 371.
     */
    public static final int[] ammoCosts;
    /**
     * Per-difficulty multiplier for agilityStat; bonusTableC, bonusTableD and bonusTableE play the
     * same role for gridC, gridD and gridE.
     */
    public static final int[] bonusTableB;
    public static final int[] bonusTableC;
    public static final int[] bonusTableD;
    public static final int[] bonusTableE;
    /**
     * Points indexed as [difficulty][column], where the column is bonusLevel2 capped at 5.
     */
    public static final int[][] bonusMatrix;
    public static int bonusCount2;
    public static int currentLevel;
    /**
     * Stage id compared against column 3 of levelTable rows when the result screen lists them, and
     * tested for zero to choose soft-key positions and exit handling.
     */
    public static int lastStage;
    public static int ammoCount;
    public static int animFrame;
    public static int lastHealth;
    public static int centerX;
    public static int bitmapOffset;
    /**
     * Rows read as [0] = text id passed to getSpriteData and [3] = the stage the row belongs to.
     */
    public static final int[][] levelTable;
    /**
     * Parallel to levelTable: 0 means that row has not been listed yet, 1 means it already has, so
     * each row appears on a result screen only once.
     */
    public static byte[] counters;
    public static byte audioChannel;
    /**
     * Key bitmask tested by updateInput2; bits in 0x408000, 16416 and 8454144 select its actions.
     */
    public static int inputMask;
    /**
     * Stage time in milliseconds, converted to minutes and seconds for the time line and its
     * bonus.
     */
    public static int elapsedMillis;
    /**
     * Snapshot of elapsedMillis taken by saveProgress.
     */
    public static int bonus;
    /**
     * Chooses which state the result screen leaves to: 100 when set, 10 otherwise.
     */
    public static boolean exitRequested;
    /**
     * Running points for the current result screen; each landed tally line adds to it, it sets the
     * rank, and it is then added to totalScore.
     */
    public static int inputDelay;
    /**
     * One-shot flag set by resetRoundScore; the next pass through the result screen's tail calls
     * syncRecords(true) and clears it.
     */
    public static boolean inputAccepted;
    public static int totalScore;
    /**
     * Snapshot of totalScore, paired with it by saveProgress and restoreProgress.
     */
    public static int savedTotal;
    /**
     * gridA, agilityStat, gridC, gridD, gridE and gridG are the counts that the tally multiplies
     * by a per-difficulty table (or by 200 for gridG).
     */
    public static short gridA;
    public static short agilityStat;
    public static short gridC;
    public static short gridD;
    public static short gridE;
    /**
     * Column index into bonusMatrix; any value above 4 is read as column 5.
     */
    public static short bonusLevel2;
    public static short gridG;
    public static short gridH;
    /**
     * gridH through gridM hold saveProgress's copies of gridA, agilityStat, gridC, gridD, gridE
     * and gridG, in that order.
     */
    public static short gridI;
    public static short gridJ;
    public static short gridK;
    public static short gridL;
    public static short gridM;
    /**
     * Flat points added unchanged by the tally step that uses text 377.
     */
    public static short bonusScore2;
    /**
     * Result-screen step: -1 lists table rows, 0 to 15 are tally steps, and values of 20 or more
     * skip the step machine and only redraw the buffer and soft keys.
     */
    public static short gridO;
    /**
     * Current x of the sliding label; lowered by 20 each call until it reaches its resting x.
     */
    public static int hudOffset;
    /**
     * Baseline y for the next tally line; each landed line moves it down 15 pixels.
     */
    public static int footerY;
    /**
     * Vertical shift applied to the tally block; set to 26 once any levelTable row is listed.
     */
    public static int hudTimer;
    /**
     * When set, a finished step advances gridO and runs straight into the next step within the
     * same call.
     */
    public static boolean isDone;
    /**
     * Starting x that hudOffset is reset to before each slide; setting it to 5 makes every later
     * slide land on its first call.
     */
    public static int hudTargetOffset;

    // Stage result screen: each step slides in one more line of the tally,
    // moving on to the next step once isDone is set.
    private static void drawResultScreen(Graphics graphics) {
        // Only steps below 20 go through the step machine; otherwise only the redraw at the end
        // runs.
        if (gridO < 20) {
            SpriteSheet.prepareGraphics(backGraphics);
            // The labels let the switch enter the chain of steps partway through. Case k breaks
            // out of one block, and execution resumes right after that block's closing brace,
            // where step k's code is written; every later step follows in source order. A step
            // that ends with isDone set increments gridO and runs on into the next step in the
            // same call. break done skips all later steps and goes to the code after this block.
            // Sliding steps that have not landed return early and skip that code entirely.
            done: {
                block2: {
                    block3: {
                        block4: {
                            block5: {
                                block6: {
                                    block7: {
                                        block8: {
                                            block9: {
                                                block10: {
                                                    block11: {
                                                        block12: {
                                                            block13: {
                                                                block14: {
                                                                    block15: {
                                                                        block16: {
                                                                            // Entry map: -1 lists table rows, 0 draws the title
                                                                            // band, 1 redraws the header, 2 the time bonus, 3 a
                                                                            // label only, 4 to 8 the multiplied counts, 9 the
                                                                            // bonusMatrix entry, 10 bonusScore2, 11 gridG times
                                                                            // 200, 12 a plain copy, 13 the round total, 14 the
                                                                            // grand total and rank, 15 the reset; any other
                                                                            // value does nothing here.
                                                                            switch (gridO) {
                                                                                case -1:
                                                                                    {
                                                                                        // Clears the whole 240 by 320 buffer to black before
                                                                                        // drawing the backdrop.
                                                                                        backGraphics.setClip(0, 0, 240, 320);
                                                                                        backGraphics.setColor(0);
                                                                                        backGraphics.fillRect(0, 0, 240, 320);
                                                                                        sprites[41].setPalette(1);
                                                                                        sprites[41].draw(backGraphics, 0, 120, 160, 0);
                                                                                        footerY = 12;
                                                                                        font.setPalette(0);
                                                                                        // Nonzero until the first matching row is drawn, so
                                                                                        // the header band and text 382 appear once, above
                                                                                        // the first row only.
                                                                                        int firstRow = 1;
                                                                                        // Lists every row for lastStage that has not been
                                                                                        // shown before. If none match, nothing is drawn
                                                                                        // below the backdrop, and hudTimer keeps its
                                                                                        // previous value.
                                                                                        for (int idx = 0; idx < levelTable.length; idx++) {
                                                                                            if (counters[idx] == 0 && levelTable[idx][3] == lastStage) {
                                                                                                counters[idx] = 1;
                                                                                                if (firstRow != 0) {
                                                        drawGradient(backGraphics, footerY - 12 + 1, 21, -3004672, -181746, 16777215);
                                                        drawGradient(backGraphics, footerY + 12, 45, -847151431, -843467302, 16777215);
                                                                                                    font.setPalette(1);
                                                                                                    font.drawBytes(getSpriteData(382), 120, footerY, 3);
                                                                                                    // The header uses 22 pixels of height and each row
                                                                                                    // 15, so three rows leave footerY at 12 + 22 + 45 =
                                                                                                    // 79.
                                                                                                    footerY += 22;
                                                                                                    firstRow = 0;
                                                                                                }
                                                                                                font.setPalette(0);
                                                                                                font.drawBytes(getSpriteData(levelTable[idx][0]), 120, footerY, 1);
                                                                                                footerY += 15;
                                                                                                // Pushes the later tally steps down 26 pixels,
                                                                                                // because their y positions all add hudTimer.
                                                                                                hudTimer = 26;
                                                                                            }
                                                                                        }
                                                                                        if (isDone) {
                                                                                            // Here the step advances and the plain break leaves
                                                                                            // the switch into step 0's code; without isDone,
                                                                                            // break done ends this call's steps.
                                                                                            gridO++;
                                                                                            break;
                                                                                        }
                                                                                        break done;
                                                                                    }
                                                                                case 0: 
                                                                            break;
                                                                                case 1: 
                                                                            break block16;
                                                                                case 2: 
                                                                            break block15;
                                                                                case 3: 
                                                                            break block14;
                                                                                case 4: 
                                                                            break block13;
                                                                                case 5: 
                                                                            break block12;
                                                                                case 6: 
                                                                            break block11;
                                                                                case 7: 
                                                                            break block10;
                                                                                case 8: 
                                                                            break block9;
                                                                                case 9: 
                                                                            break block8;
                                                                                case 10: 
                                                                            break block7;
                                                                                case 11: 
                                                                            break block6;
                                                                                case 12: 
                                                                            break block5;
                                                                                case 13: 
                                                                            break block4;
                                                                                case 14: 
                                                                            break block3;
                                                                                case 15: 
                                                                            break block2;
                                                                                default: 
                                                                                    break done;
                                                                            }
                                                                            // The first tally line sits 79 pixels below the top
                                                                            // plus hudTimer, for example at 105 when rows were
                                                                            // listed and hudTimer is 26.
                                                                            footerY = 79 + hudTimer;
                                                                            backGraphics.setClip(0, 0, 240, 320);
                                                                            drawGradient(backGraphics, 47 + hudTimer + 1, 21, -3004672, -181746, 16777215);
                                                                            drawGradient(backGraphics, 71 + hudTimer, 200, -847151431, -843467302, 16777215);
                                                                            font.setPalette(0);
                                                                            font.drawBytes(GameCanvas.getSpriteData(367), 120, 59 + hudTimer, 3);
                                                                            // Arms the slide for the next tally line by putting
                                                                            // the label back at its starting x.
                                                                            hudOffset = hudTargetOffset;
                                                                            if (!isDone) {
                                                                                break done;
                                                                            }
                                                                            gridO++;
                                                                        }
                                                                        drawHeader(backGraphics);
                                                                        font.setPalette(0);
                                                                        if (!isDone) {
                                                                            break done;
                                                                        }
                                                                        gridO++;
                                                                    }
                                                                    drawHeader(backGraphics);
                                                                    // Slide: with a starting offset of 65, the label is
                                                                    // drawn at 45, then at 25, and on the third call the
                                                                    // offset is 5, which is not above 5, so the line
                                                                    // lands at x 5 and its points are added.
                                                                    hudOffset -= 20;
                                                                    byte[] label = GameCanvas.getSpriteData(369);
                                                                    // Splits the time into minutes and zero-padded
                                                                    // seconds; for example 125000 ms is 125 s, shown as
                                                                    // "2" ":" "05".
                                                                    int seconds = elapsedMillis / 1000;
                                                                    String minutesText = new StringBuffer().append("").append(seconds / 60).toString();
                                                                    String secondsPad = "";
                                                                    int secs;
                                                                    if ((secs = seconds % 60) < 10) {
                                                                        secondsPad = new StringBuffer().append(secondsPad).append("0").toString();
                                                                    }
                                                                    String timeText = new StringBuffer().append(secondsPad).append(secs).toString();
                                                                    // Runs under 240 seconds earn 1000 points, longer
                                                                    // runs earn 500; the 125 s example earns 1000.
                                                                    int bonusPoints = elapsedMillis / 1000 < 240 ? 1000 : 500;
                                                                    // While the label is still sliding, only the label
                                                                    // and time are drawn and the method returns before
                                                                    // any points are added, so the bonus is counted only
                                                                    // on the call where the line lands.
                                                                    if (hudOffset > 5) {
                                                                        font.drawBytes(label, hudOffset, footerY, 2);
                                                                        font.drawString(":", hudOffset + 70, footerY, 3);
                                                                        font.drawString(minutesText, hudOffset + 67, footerY, 10);
                                                                        font.drawString(timeText, hudOffset + 73, footerY, 6);
                                                                        SpriteSheet.prepareGraphics(graphics);
                                                                        // Clip height 300 keeps the bottom 20 rows of the
                                                                        // screen out of this copy while a line slides.
                                                                        graphics.setClip(0, 0, 240, 300);
                                                                        graphics.drawImage(backBuffer, 0, 0, 0);
                                                                        return;
                                                                    }
                                                                    font.drawBytes(label, 5, footerY, 2);
                                                                    font.drawString(":", 75, footerY, 3);
                                                                    font.drawString(minutesText, 72, footerY, 10);
                                                                    font.drawString(timeText, 78, footerY, 6);
                                                                    // Added only on the landing call; afterwards the
                                                                    // step is left through break done or advanced
                                                                    // through isDone, so it does not add again.
                                                                    inputDelay += bonusPoints;
                                                                    font.drawString(new StringBuffer().append("").append(formatNumber(bonusPoints)).toString(), 235, footerY, 10);
                                                                    footerY += 15;
                                                                    hudOffset = hudTargetOffset;
                                                                    if (!isDone) {
                                                                        break done;
                                                                    }
                                                                    gridO++;
                                                                }
                                                                drawHeader(backGraphics);
                                                                hudOffset -= 20;
                                                                // This step slides in a label only and adds no
                                                                // points.
                                                                byte[] label = GameCanvas.getSpriteData(370);
                                                                if (hudOffset > 5) {
                                                                    font.drawBytes(label, hudOffset, footerY, 2);
                                                                    SpriteSheet.prepareGraphics(graphics);
                                                                    graphics.setClip(0, 0, 240, 300);
                                                                    graphics.drawImage(backBuffer, 0, 0, 0);
                                                                    return;
                                                                }
                                                                font.drawBytes(label, 5, footerY, 2);
                                                                footerY += 15;
                                                                hudOffset = hudTargetOffset;
                                                                if (!isDone) {
                                                                    break done;
                                                                }
                                                                gridO++;
                                                            }
                                                            drawHeader(backGraphics);
                                                            hudOffset -= 20;
                                                            byte[] label = GameCanvas.getSpriteData(371);
                                                            // Multiplied lines rest at x 10, five pixels in from
                                                            // the other lines, so their slide stops at 10
                                                            // instead of 5.
                                                            if (hudOffset > 10) {
                                                                font.drawBytes(label, hudOffset, footerY, 2);
                                                                SpriteSheet.prepareGraphics(graphics);
                                                                graphics.setClip(0, 0, 240, 300);
                                                                graphics.drawImage(backBuffer, 0, 0, 0);
                                                                return;
                                                            }
                                                            font.drawBytes(label, 10, footerY, 2);
                                                            // The product is cast to short, so only its low 16
                                                            // bits are kept before it is added to the round
                                                            // tally.
                                                            short points = (short)(gridA * ammoCosts[difficulty]);
                                                            inputDelay += points;
                                                            // Shows the count and its multiplier as "count X
                                                            // multiplier" rather than the product.
                                                            font.drawString(new StringBuffer().append("").append(formatNumber(gridA)).append(" X ").append(ammoCosts[difficulty]).toString(), 235, footerY, 10);
                                                            footerY += 15;
                                                            hudOffset = hudTargetOffset;
                                                            if (!isDone) {
                                                                break done;
                                                            }
                                                            gridO++;
                                                        }
                                                        drawHeader(backGraphics);
                                                        hudOffset -= 20;
                                                        byte[] label = GameCanvas.getSpriteData(372);
                                                        if (hudOffset > 10) {
                                                            font.drawBytes(label, hudOffset, footerY, 2);
                                                            SpriteSheet.prepareGraphics(graphics);
                                                            graphics.setClip(0, 0, 240, 300);
                                                            graphics.drawImage(backBuffer, 0, 0, 0);
                                                            return;
                                                        }
                                                        font.drawBytes(label, 10, footerY, 2);
                                                        // Same pattern as the gridA line, using agilityStat
                                                        // and bonusTableB; the gridD, gridC and gridE steps
                                                        // below use bonusTableD, bonusTableC and
                                                        // bonusTableE.
                                                        short points = (short)(agilityStat * bonusTableB[difficulty]);
                                                        inputDelay += points;
                                                        font.drawString(new StringBuffer().append("").append(formatNumber(agilityStat)).append(" X ").append(bonusTableB[difficulty]).toString(), 235, footerY, 10);
                                                        footerY += 15;
                                                        hudOffset = hudTargetOffset;
                                                        if (!isDone) {
                                                            break done;
                                                        }
                                                        gridO++;
                                                    }
                                                    drawHeader(backGraphics);
                                                    hudOffset -= 20;
                                                    byte[] label = GameCanvas.getSpriteData(373);
                                                    if (hudOffset > 10) {
                                                        font.drawBytes(label, hudOffset, footerY, 2);
                                                        SpriteSheet.prepareGraphics(graphics);
                                                        graphics.setClip(0, 0, 240, 300);
                                                        graphics.drawImage(backBuffer, 0, 0, 0);
                                                        return;
                                                    }
                                                    font.drawBytes(label, 10, footerY, 2);
                                                    short points = (short)(gridD * bonusTableD[difficulty]);
                                                    inputDelay += points;
                                                    font.drawString(new StringBuffer().append("").append(formatNumber(gridD)).append(" X ").append(bonusTableD[difficulty]).toString(), 235, footerY, 10);
                                                    footerY += 15;
                                                    hudOffset = hudTargetOffset;
                                                    if (!isDone) {
                                                        break done;
                                                    }
                                                    gridO++;
                                                }
                                                drawHeader(backGraphics);
                                                hudOffset -= 20;
                                                byte[] label = GameCanvas.getSpriteData(374);
                                                if (hudOffset > 10) {
                                                    font.drawBytes(label, hudOffset, footerY, 2);
                                                    SpriteSheet.prepareGraphics(graphics);
                                                    graphics.setClip(0, 0, 240, 300);
                                                    graphics.drawImage(backBuffer, 0, 0, 0);
                                                    return;
                                                }
                                                font.drawBytes(label, 10, footerY, 2);
                                                short points = (short)(gridC * bonusTableC[difficulty]);
                                                inputDelay += points;
                                                font.drawString(new StringBuffer().append("").append(formatNumber(gridC)).append(" X ").append(bonusTableC[difficulty]).toString(), 235, footerY, 10);
                                                footerY += 15;
                                                hudOffset = hudTargetOffset;
                                                if (!isDone) {
                                                    break done;
                                                }
                                                gridO++;
                                            }
                                            drawHeader(backGraphics);
                                            hudOffset -= 20;
                                            byte[] label = GameCanvas.getSpriteData(375);
                                            if (hudOffset > 5) {
                                                font.drawBytes(label, hudOffset, footerY, 2);
                                                SpriteSheet.prepareGraphics(graphics);
                                                graphics.setClip(0, 0, 240, 300);
                                                graphics.drawImage(backBuffer, 0, 0, 0);
                                                return;
                                            }
                                            font.drawBytes(label, 5, footerY, 2);
                                            short points = (short)(gridE * bonusTableE[difficulty]);
                                            inputDelay += points;
                                            font.drawString(new StringBuffer().append("").append(formatNumber(gridE)).append(" X ").append(bonusTableE[difficulty]).toString(), 235, footerY, 10);
                                            footerY += 15;
                                            hudOffset = hudTargetOffset;
                                            if (!isDone) {
                                                break done;
                                            }
                                            gridO++;
                                        }
                                        drawHeader(backGraphics);
                                        hudOffset -= 20;
                                        byte[] label = GameCanvas.getSpriteData(376);
                                        if (hudOffset > 5) {
                                            font.drawBytes(label, hudOffset, footerY, 2);
                                            SpriteSheet.prepareGraphics(graphics);
                                            graphics.setClip(0, 0, 240, 300);
                                            graphics.drawImage(backBuffer, 0, 0, 0);
                                            return;
                                        }
                                        font.drawBytes(label, 5, footerY, 2);
                                        // Column is bonusLevel2 for 0 to 4 and 5 for anything
                                        // above, so for example bonusLevel2 = 7 reads
                                        // bonusMatrix[difficulty][5].
                                        inputDelay += bonusMatrix[difficulty][bonusLevel2 > 4 ? (short) 5 : bonusLevel2];
                                        font.drawString(new StringBuffer().append("").append(formatNumber(bonusMatrix[difficulty][bonusLevel2 > 4 ? (short) 5 : bonusLevel2])).toString(), 235, footerY, 10);
                                        footerY += 15;
                                        hudOffset = hudTargetOffset;
                                        if (!isDone) {
                                            break done;
                                        }
                                        gridO++;
                                    }
                                    drawHeader(backGraphics);
                                    hudOffset -= 20;
                                    byte[] label = GameCanvas.getSpriteData(377);
                                    if (hudOffset > 5) {
                                        font.drawBytes(label, hudOffset, footerY, 2);
                                        SpriteSheet.prepareGraphics(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backBuffer, 0, 0, 0);
                                        return;
                                    }
                                    font.drawBytes(label, 5, footerY, 2);
                                    // bonusScore2 is added as is, with no multiplier or difficulty
                                    // lookup.
                                    short bonusScore = bonusScore2;
                                    inputDelay += bonusScore;
                                    font.drawString(new StringBuffer().append("").append(formatNumber(bonusScore)).toString(), 235, footerY, 10);
                                    footerY += 15;
                                    hudOffset = hudTargetOffset;
                                    if (!isDone) {
                                        break done;
                                    }
                                    gridO++;
                                }
                                drawHeader(backGraphics);
                                hudOffset -= 20;
                                byte[] label = GameCanvas.getSpriteData(378);
                                if (hudOffset > 5) {
                                    font.drawBytes(label, hudOffset, footerY, 2);
                                    SpriteSheet.prepareGraphics(graphics);
                                    graphics.setClip(0, 0, 240, 300);
                                    graphics.drawImage(backBuffer, 0, 0, 0);
                                    return;
                                }
                                font.drawBytes(label, 5, footerY, 2);
                                // Kept as an int with no short cast, and shown as "gridG X 200".
                                int points = gridG * 200;
                                inputDelay += points;
                                font.drawString(new StringBuffer().append("").append(gridG).append(" X ").append(200).toString(), 235, footerY, 10);
                                footerY += 15;
                                hudOffset = hudTargetOffset;
                                if (!isDone) {
                                    break done;
                                }
                                gridO++;
                            }
                            // Step 12 only copies the buffer as it stands; nothing is added to the
                            // tally.
                            graphics.drawImage(backBuffer, 0, 0, 0);
                            hudOffset = hudTargetOffset;
                            if (!isDone) {
                                break done;
                            }
                            gridO++;
                        }
                        drawHeader(backGraphics);
                        hudOffset -= 20;
                        font.setPalette(0);
                        if (hudOffset > 5) {
                            font.drawBytes(GameCanvas.getSpriteData(379), hudOffset, footerY, 2);
                            SpriteSheet.prepareGraphics(graphics);
                            graphics.setClip(0, 0, 240, 300);
                            graphics.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        font.drawBytes(GameCanvas.getSpriteData(379), 5, footerY, 2);
                        // Shows the round tally, and on the same landing call adds it into the
                        // running totalScore.
                        font.drawString(new StringBuffer().append("").append(formatNumber(inputDelay)).toString(), 235, footerY, 10);
                        totalScore += inputDelay;
                        footerY += 15;
                        hudOffset = hudTargetOffset;
                        if (!isDone) {
                            break done;
                        }
                        gridO++;
                    }
                    backGraphics.setColor(12874550);
                    backGraphics.setClip(0, 0, 240, 320);
                    font.setPalette(1);
                    // Grand total and rank rows sit at fixed y 249 and 265, shifted by hudTimer,
                    // and do not slide.
                    font.drawBytes(GameCanvas.getSpriteData(381), 5, 264 + hudTimer + 1, 2);
                    font.drawString(new StringBuffer().append("").append(formatNumber(totalScore)).toString(), 235, 264 + hudTimer + 1, 10);
                    font.drawBytes(GameCanvas.getSpriteData(380), 5, 249 + hudTimer, 2);
                    SpriteSheet target;
                    String rank;
                    // Rank from the round tally: above 1800 is A, above 1000 is B, anything else
                    // is C; for example 1500 gives B.
                    if (inputDelay > 1800) {
                        target = font;
                        rank = "A";
                    } else if (inputDelay > 1000) {
                        target = font;
                        rank = "B";
                    } else {
                        target = font;
                        rank = "C";
                    }
                    target.drawString(rank, 235, 249 + hudTimer, 10);
                    if (!isDone) {
                        break done;
                    }
                    gridO++;
                }
                // Final step: stores currentLevel as a byte in audioChannel, clears objects and
                // stats, reinitialises and saves records before the tail below runs.
                audioChannel = (byte) currentLevel;
                clearObjects();
                resetStats();
                init();
                syncRecords(true);
            }
            // Runs after every exit from the step chain that did not return early, including each
            // break done.
            gridO++;
            SpriteSheet.prepareGraphics(graphics);
            // Consumes the flag set by resetRoundScore so records are saved once per armed screen.
            if (inputAccepted) {
                syncRecords(true);
                inputAccepted = false;
            }
        }
        // Full-height copy of the buffer, reached whenever no slide returned early, including
        // every call once gridO is 20 or more.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backBuffer, 0, 0, 0);
        Graphics softKeyGraphics;
        int x;
        int y;
        // Soft-key position depends only on whether the tally has reached step 15 and on
        // lastStage: before step 15 it is always (63, 66); afterwards it is (66, 64) for stage 0
        // and (62, 64) otherwise.
        if (lastStage == 0) {
            if (gridO < 15) {
                softKeyGraphics = graphics;
                x = 63;
                y = 66;
            } else {
                softKeyGraphics = graphics;
                x = 66;
                y = 64;
            }
        } else if (gridO < 15) {
            softKeyGraphics = graphics;
            x = 63;
            y = 66;
        } else {
            softKeyGraphics = graphics;
            x = 62;
            y = 64;
        }
        drawSoftKeys(softKeyGraphics, x, y);
    }

    // Key handling for the result screen: skips the tally while it runs, leaves it once it is shown.
    private static void updateInput2() {
        // Once the tally has reached step 15 on a nonzero stage, these keys leave for state 100 or
        // 10 depending on exitRequested.
        if ((inputMask & 0x408000) != 0 && lastStage != 0 && gridO >= 15) {
            setState(exitRequested ? 100 : 10);
        }
        // Before step 15 these keys skip ahead. A resting x of 5 makes every later slide land on
        // its first call, and isDone makes each step run into the next, so the whole tally
        // completes on the next drawResultScreen call.
        if (gridO < 15) {
            if ((inputMask & 16416) != 0 || (inputMask & 0x408000) != 0) {
                hudTargetOffset = 5;
                isDone = true;
                return;
            }
        } else if ((inputMask & 16416) != 0 || (inputMask & 8454144) != 0) {
            resetStats();
            stopPlayer();
            setState(12);
        }
    }

    /**
     * Starts a new round tally at zero and arms a one-time syncRecords call in drawResultScreen's
     * tail.
     */
    private static void resetRoundScore() {
        inputDelay = 0;
        if (inputDelay < 0) {
            inputDelay = 0;
        }
        inputAccepted = true;
    }

    /**
     * Copies the total, time and scored counters into their snapshot fields; bonusLevel2 and
     * bonusScore2 are not included.
     */
    private static void saveProgress() {
        savedTotal = totalScore;
        bonus = elapsedMillis;
        gridH = gridA;
        gridI = agilityStat;
        gridJ = gridC;
        gridK = gridD;
        gridL = gridE;
        gridM = gridG;
    }

    /**
     * Exact inverse of saveProgress, putting every snapshot field back into the field it was
     * copied from.
     */
    private static void restoreProgress() {
        totalScore = savedTotal;
        elapsedMillis = bonus;
        gridA = gridH;
        agilityStat = gridI;
        gridC = gridJ;
        gridD = gridK;
        gridE = gridL;
        gridG = gridM;
    }
}
