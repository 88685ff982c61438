/**
 * Starts the game for GloftCHUK: the first start() creates the Game canvas, whose constructor puts
 * it on screen and starts its loop; a later start() (after a pause) only shows it again.
 */
public class GameCore {
  public void start() {
    if (GloftCHUK.canvas == null) {
      GloftCHUK.canvas = new Game();
    } else {
      GloftCHUK.canvas.refreshDisplay();
    }
  }

  /**
   * Exit clean-up: stops the sounds and writes the record store when a save is due.
   */
  public static void cleanup() {
    Game.resumeGame();
  }

  public void keyPressed(int keyCode) {
    GloftCHUK.canvas.keyPressed(keyCode);
  }

  public void keyReleased(int keyCode) {
    GloftCHUK.canvas.keyReleased(keyCode);
  }
}
