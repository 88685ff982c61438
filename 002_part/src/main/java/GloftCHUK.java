/*
 * MIDlet entry point: construction records the instance and builds a GameCore, startApp starts it,
 * and destroyApp runs GameCore.cleanup before telling the platform it is destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class GloftCHUK
  extends MIDlet
{
  public static final long _id = -1L;
  public static GameCore game;
  public static Game canvas;
  private static GloftCHUK instance;
  
  public GloftCHUK()
  {
    // Until the platform constructs this MIDlet, getInstance returns null.
    instance = this;
    game = new GameCore();
  }
  
  public static GloftCHUK getInstance()
  {
    return instance;
  }
  
  public void destroyApp(boolean paramBoolean)
  {
    GameCore.cleanup();
    notifyDestroyed();
  }
  
  public void pauseApp() {}
  
  public void startApp()
  {
    // The platform may call startApp again after pauseApp, so game.start can run more than once.
    game.start();
  }
}
