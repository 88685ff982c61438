/*
 * Runs the application as a stage machine on top of GameMidlet's loop. Each update() first applies
 * a pending nextState through switchState, which does that stage's setup. It then lets
 * checkTransition finish a restart, runs the stage's work, and sleeps to pad the frame. Key,
 * pointer and paint calls are routed by the same state value to GameScreen, the HUD controller,
 * the menu client or StartMenu. setNextState and beginTransition only record a change, which takes
 * effect on the next update, and beginTransition always passes through STAGE_RESTART. Loading is
 * split over several updates by counters[1], which also drives the loading bar.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry point
 *
 */
public class DCRappel extends GameMidlet {
	/**
	 * Pending stage, where -1 means none. Only switchState applies it, at the start of the next
	 * update(), so a change requested during a frame takes effect on the following one.
	 */
	public static int nextState = -1;
	/**
	 * Starts at 0, so the first update() runs initGame without a switch. checkTransition can set
	 * it to -1, which no handler matches, for one frame.
	 */
	public static int state;
	// game states
	private static final int STAGE_INIT = 0;
	private static final int STAGE_RESPECT = 1;
	private static final int STAGE_GAME = 2;
	private static final int STAGE_MATCH = 3;
	private static final int STAGE_MENU = 4;
	private static final int STAGE_INFO = 5;
	private static final int STAGE_TRACKS = 7;
	/**
	 * No case in switchState, update or paint handles this stage; while in it, only
	 * checkTransition acts.
	 */
	private static final int STAGE_RESTART = 8;
	
	public static GameScreen game;
	private static int splashTime;
    private static Image[] splashImages;
    public static boolean ready=false;
    private static TextLabel plainLabel, boldLabel, highlightLabel;
	public static HybridScoreClient menuScreen;
	public static TrialController gameScreen;
	/**
	 * Any nonzero value ends the splash on the next updateSplash. A key press sets bit 16, and
	 * both resume and the end of the splash clear it.
	 */
	private static int retPoints;
	/**
	 * Target passed to beginTransition: 0 leads to a game restart, and -1 means it has been
	 * consumed.
	 */
	private static int transitionTarget;
	/**
	 * counters[1] is initGame's step and also the loading bar percentage. counters[6] is the stage
	 * entered when the HUD screen returns, where 8 means calling beginTransition(counters[7])
	 * instead.
	 */
	private static int[] counters = new int[9];
	/**
	 * Height of the top band, computed on the first split-background paint and kept afterwards.
	 */
	public int splitY = 0;
	public boolean wasSelected;
	/**
	 * One-shot flag: the next beginTransition skips posting its event, then clears this.
	 */
	private static boolean suppressEvent;

	public DCRappel() {
		DCRappel.game = new GameScreen(this);
	}

	public final LoadingScreen createLoader() {
		return new LoadingScreen();
	}

	public void startApp() throws MIDletStateChangeException {
		super.startApp();
		// Only these screen, mode and phase combinations react to a resume, and nothing is posted
		// while GameScreen is busy.
		if (GameScreen.stage == 40 || GameScreen.screenMode == 2 || GameScreen.currentScene == 1 || GameScreen.currentScene == 4) {
			if (GameScreen.gameOver)
				return;
			// && binds tighter than ||. Screen 40 with phase 20 skips this branch unless phase is
			// 1 or 4, and then falls through to the mode check below.
			if (GameScreen.stage == 40 && GameScreen.currentScene != 20 || GameScreen.currentScene == 1 || GameScreen.currentScene == 4) {
				DCRappel.game.startTrack(65549, -1);
				return;
			}
			if (GameScreen.screenMode == 2 && GameScreen.currentScene != 3)
				DCRappel.game.startTrack(65550, -1);
		}
	}

	public final void handleKey(final int nKey, final int nType) {
		switch (state) {
		
			case DCRappel.STAGE_RESPECT: {
				if (nType == 0)
					retPoints |=16; // any key press ends the splash screen
				updateSplash();
				break;
			}
				
			case DCRappel.STAGE_GAME: {
				if (nType == 0) {				//Keys are pressed...
					int mode = GameView.mapGameAction(nKey);     
					// Both switches run on the same press. Mapped codes 50, 52, 54 and 56 set
					// pendingGameAction -1, pendingKeyCode -1, pendingKeyCode 1 and
					// pendingGameAction 1, code 53 sets pendingKeyState 2, and any other code leaves
					// these fields unchanged.
					switch (mode) { // Game keys are these ones
						case 54: {
							game.pendingKeyCode= 1;
							break;
						}
						case 53: {
							game.pendingKeyState = 2;
							break;
						}
						case 52: {
							game.pendingKeyCode = -1;
							break;
						}
						case 56: {
							game.pendingGameAction = 1;
							break;
						}
						case 50: {
							game.pendingGameAction = -1;
							break;							
						}
					}
					// Raw keypad codes give pendingKeyRepeat: '1' to '9' give 1 to 9, '0' gives 10,
					// '*' gives 11 and '#' gives 12.
					switch (nKey) {
						case 51: {
							game.pendingKeyRepeat= 3;
							break;
						}
						case 50: {
							game.pendingKeyRepeat= 2;
							break;
						}
						case 49: {
							game.pendingKeyRepeat= 1;
							break;
						}
						case 35: {
							game.pendingKeyRepeat= 12;
							break;
						}
						case 48:{
							game.pendingKeyRepeat= 10;
							break;
						}
						case 42: {
							game.pendingKeyRepeat= 11;
							break;
						}
						case 52: {
							game.pendingKeyRepeat= 4;
							break;
						}
						case 53: {
							game.pendingKeyRepeat= 5;
							break;
						}
						case 54: {
							game.pendingKeyRepeat= 6;
							break;
						}
						case 55: {
							game.pendingKeyRepeat= 7;
							break;
						}
						case 56: {
							game.pendingKeyRepeat= 8;
							break;
						}
						case 57: {
							game.pendingKeyRepeat= 9;
							break;
						}
					}
				}

				if (nType == 1) { //Keymap is reset to 0
					// Any release clears all input, even if another key is still held.
					game.pendingKeyCode= game.pendingGameAction= game.pendingKeyRepeat= 0;
					game.pendingKeyState = 0;
				}

				if (nType == 3) {
					// While a dialog whose leftSoftKey label is 13, 14 or 15 is open, only key 1 is
					// accepted here.
					if (GameScreen.screenMode == 2 && nKey != 1 && (game.leftSoftKey == 15 || game.leftSoftKey == 13 || game.leftSoftKey == 14))
						return;
					
					if (nKey == 1)
						game.pendingKeyState = 1;
					else {
						game.pendingKeyState = -1;
					} 
				}
				break;
			}
			
			case DCRappel.STAGE_MATCH:
			case DCRappel.STAGE_TRACKS: {
				// In these stages key events are forwarded to the HUD controller's pointerPressed.
				// The init and restart stages ignore keys.
				gameScreen.pointerPressed(nKey, nType);
				break;
			}

			case DCRappel.STAGE_MENU: {				//This is for keyboard input
				menuScreen.keyEvent(nKey, nType);
				break;
			}

			case DCRappel.STAGE_INFO: {
				StartMenu.handleKey(nKey, nType);
				break;
			}
		}
	}

	public final void handlePointer(final int nX, final int nY, final int nType) {
		// The splash, init and restart stages ignore pointer input, so only a key press can cut
		// the splash short.
		switch (state) {
			
			case DCRappel.STAGE_GAME: {
				game.handleTouch(nX, nY, nType);
				break;
			}

			case DCRappel.STAGE_MATCH:
			case DCRappel.STAGE_TRACKS: {
				gameScreen.pointerDragged(nX, nY, nType);
				break;
			}
			case DCRappel.STAGE_MENU: {
				menuScreen.pointerEvent(nX, nY, nType);
				break;
			}

			case DCRappel.STAGE_INFO: {
				StartMenu.handlePointer(nX, nY, nType);
				break;
			}
		}
	}
	
	public final void handleCommand(final int nCommand) {
		// Command 3 skips the pause and resume handling; commands 2 and 3 otherwise do nothing
		// here.
		if (nCommand != 3) {
			// Pause
			if (nCommand == 0) {
				// Pause is ignored while one of these dialogs is open.
				if (GameScreen.screenMode == 2
						&& (game.leftSoftKey == 15 || game.leftSoftKey == 13 || game.leftSoftKey == 14))
					return;
				GameScreen.currentMusic = -1;
				if (GameScreen.screenMode == 0 && GameScreen.stage == 42)
					game.quitRequested = true;
			}
			// Resume
			else if (nCommand == 1) {
				// Clearing retPoints and every input field keeps keys held before the pause from
				// acting after it.
				retPoints = 0;
				game.pendingKeyCode = 0;
				game.pendingGameAction= game.pendingKeyState= game.pendingKeyRepeat= 0;
				if (state == DCRappel.STAGE_GAME && game != null)
					game.requestRepaint();
				if (state == DCRappel.STAGE_GAME)
					GameScreen.currentMusic = -1;
			}
		}
		if (nCommand == 5) 
		{
			if (GameScreen.stage == 42) {
				game.quitRequested = true;
			}
			// Opens the track screen. counters[6] = 8 with counters[7] = 0 makes its return call
			// beginTransition(0), which restarts the game.
			DCRappel.setNextState(STAGE_TRACKS);
			DCRappel.counters[6] = 8;			//And return back
			DCRappel.counters[7] = 0;

		}
	}

	/*
	 * Returns the labels of the splash screen(s).
	 */
	public final String[][] getLabels() {
		// One row with a single label.
		return (new String[][] { { GameView.readString(97) } });
	}

	public final String formatInt(int value) {
		return value + "";
	}

	public final void update(final int nDT) {

		// A pending stage is applied first, so checkTransition and the dispatch below see the new
		// stage in the same frame.
		if (DCRappel.nextState != -1)
			switchState();
		DCRappel.checkTransition();

		switch (state) {

			case DCRappel.STAGE_INIT: {		// Game Start
				initGame();
				break;
			}

			case DCRappel.STAGE_RESPECT: {		// Splash screen
				updateSplash();
				break;
			}

			case DCRappel.STAGE_GAME: {
				game.update();
				break;
			}

			case DCRappel.STAGE_MATCH:
			case DCRappel.STAGE_TRACKS: {
				final int nRet = gameScreen.update(nDT);
				if (nRet != 0) {
					wasSelected = nRet == 4;
					// Example: after command 5, counters[6] is 8 and counters[7] is 0, so any
					// nonzero result calls beginTransition(0). With counters[6] at 2, a result of
					// 3 does the same, and any other result enters counters[6] directly.
					if (nRet == 3 && DCRappel.counters[6] == 2)
						DCRappel.beginTransition(0);
					else if (DCRappel.counters[6] == 8)
						DCRappel.beginTransition(DCRappel.counters[7]);
					else
						DCRappel.setNextState(DCRappel.counters[6]);
				}
				break;
			}

			case DCRappel.STAGE_MENU: {
				final int nRet = menuScreen.update(nDT);
				if (nRet == 1)
					DCRappel.beginTransition(0);
				break;
			}

			case DCRappel.STAGE_INFO: {
				final int nRet = StartMenu.choose(nDT);
				if (nRet != 0) {
					if (nRet == 1) {
						// A result of 1 suppresses the event that beginTransition would otherwise
						// post.
						suppressEvent = true;
					}
					DCRappel.beginTransition(0);
				}
				break;
			}
		}

		// Pads the frame to about 50 ms using the smoothed frame time: nDT 35 sleeps 15 ms, and at
		// 50 or more there is no sleep.
		final int nSleepTime = (50  - nDT);
		if (nSleepTime > 0) {
			try {
				Thread.sleep(nSleepTime);
			} catch (Exception ex) {
				//
			}
		}
	}

	public static final void setNextState(final int newState) {
		DCRappel.nextState = newState;
	}

	public static final void beginTransition(final int nStat) {
		// The target is applied only after at least one update in STAGE_RESTART.
		DCRappel.nextState = STAGE_RESTART;
		transitionTarget = nStat;
		if (!suppressEvent)
			DCRappel.game.startTrack(65549, -1);
		suppressEvent = false;
	}

	private static final void checkTransition() {
		// Acts only in the update that applied STAGE_RESTART. For target 0 it requests STAGE_GAME
		// and sets state to -1, so the rest of this update and the next paint draw no stage; any
		// other target is only cleared.
		if (transitionTarget == -1 || state != STAGE_RESTART)
			return;

	    if (transitionTarget == 0) {
			transitionTarget = -1;
			DCRappel.setNextState(DCRappel.STAGE_GAME);
			GameScreen.redrawPending = true;
			state = -1;
		} else {
			transitionTarget = -1;
		}
	}

	private static final void switchState() {
		
		// Per-stage setup runs while state still holds the old value; STAGE_RESTART and other
		// values need no setup.
		switch (nextState) {

		case DCRappel.STAGE_INIT:
			// Resetting counters[1] restarts the loading steps from the beginning.
			DCRappel.counters[1] = 0;
			splashTime = 0;
			retPoints = 0;
			GameMidlet.getInstance().resetFrameTimes();
			GameView.resetCommands();
			break;

		case DCRappel.STAGE_RESPECT:
			splashTime = 0;
			retPoints = 0;
			GameMidlet.getInstance().resetFrameTimes();
			GameView.resetCommands();
			break;
		
		case DCRappel.STAGE_GAME:
			GameView.resetCommands();
			break;

		case DCRappel.STAGE_MATCH:
		case DCRappel.STAGE_TRACKS: {
				GameView.setCommands(6, 14, 3);
				GameView.stopLoop();
				GameView.resetCommands();
			break;
		}

		case DCRappel.STAGE_MENU:
			// init menu navigator
			menuScreen.start(0);
			break;

		case DCRappel.STAGE_INFO:
			DCRappel.showMainMenu();
			break;
	}

		// nextState is cleared only after setup, so any value written to it during setup is lost.
		state = nextState;
		nextState = -1;
	}

	private static final void updateSplash() {
		// Adds the raw last frame time, not the smoothed one. This also runs on every key press in
		// handleKey.
		splashTime += GameMidlet.getInstance().getPreviousFrameTime();
		if (splashTime >= 3000 || retPoints != 0) {
			splashImages[0] = null;						//After 3 seconds or a key press go to the game
			DCRappel.setNextState(DCRappel.STAGE_GAME); 
			retPoints = 0;
		}
	}

	private static final void initGame() { //Stage 0
		
	// Each update does one step and returns, so a frame with the progress bar is painted between
	// steps. The step values 0, 10, 25, 60, 70 and 100 double as the bar's percentage.
	if (DCRappel.counters[1] == 0) {
		GameScreen.loadTables();
		DCRappel.counters[1] = 10;
		return;
	}

	if (DCRappel.counters[1] == 10) {

		GameView.setVolume(3);
		GameView.setMusicMode(3);
		GameView.setVibration(true);

		DCRappel.loadSplashImage();
		DCRappel.loadResources();
		DCRappel.game.loadImages();

		final Font pixelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		final Font boldPixelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

		try {
			plainLabel = null;
			boldLabel = null;
			highlightLabel = null;
			final Image imgWhite = Image.createImage(1, 1);
			final Image imgBold = Image.createImage(1, 1);
			final Image imgYellow = Image.createImage(1, 1);
			// Non-null images make each TextLabel use its image-backed path, so only the last
			// argument, the layer, takes effect. The fields are cleared first, so a failure leaves
			// the remaining labels null.
			plainLabel = new TextLabel(imgWhite, pixelFont, 0xFFFFFF, -1, 2);
			boldLabel = new TextLabel(imgBold, boldPixelFont, 0xFFFFFF, 0, 2);
			highlightLabel = new TextLabel(imgYellow, boldPixelFont, 0xFFFF00, 0, 2);
			LoadingScreen.setFonts(highlightLabel, plainLabel, boldLabel);
			final TextLabel pixAlignLabel = new TextLabel(imgWhite, pixelFont, 0xFFFFFF, -1, 1);
			GameView.setOverlay(pixAlignLabel);
			}
			catch (IOException e) {}

		DCRappel.counters[1] = 25;
		return;
	}

		if (DCRappel.counters[1] == 25) {
			LoadingScreen.setLogo(GameView.loadImage(65555));
			// menuScreen and gameScreen are taken from GameView here. They must exist before any
			// menu, match or tracks stage dereferences them.
			DCRappel.loadMenus();
			DCRappel.counters[0] = 1;
			DCRappel.counters[1] = 60;
			return;
		}

		if (DCRappel.counters[1] == 60) {
			// An existing background is kept.
			if (DCRappel.game.background == null)
				DCRappel.game.background = GameView.loadImage(65563);
			DCRappel.counters[1] = 70;
			return;
		}
		if (DCRappel.counters[1] == 70) {
			DCRappel.counters[1] = 100;
			return;
		}
		// At 100 the bar is full, and the game stage follows on the next update.
		if (DCRappel.counters[1] == 100) 
		{
			DCRappel.setNextState(DCRappel.STAGE_GAME);
		}
	}

	private void drawSplitBackground(final Graphics graphics) {
		final int height = GameView.getViewHeight();
		// drawBar draws through game.graphics, so this Graphics is lent to it only for these two
		// calls.
		DCRappel.game.graphics = graphics;
		if (splitY == 0)
			splitY = DCRappel.game.fontHeight + 4;
		DCRappel.game.drawBar(0, splitY , 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
		// The bottom band starts at bottomTop and is filled with the game's backColor. The clip is
		// reset to the whole view before and after, so neither the fill nor the next screen is
		// limited by an earlier clip.
		final int bottomTop = height - GameView.getBottomBarHeight();
		DCRappel.game.drawBar(splitY, bottomTop - (DCRappel.game.fontHeight + 4), 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
		DCRappel.game.graphics = null;
		graphics.setClip(0, 0, GameView.getViewWidth(), GameView.getViewHeight());
		graphics.setColor(DCRappel.game.backColor);
		graphics.fillRect(0, bottomTop , GameView.getViewWidth(), GameView.getBottomBarHeight());  //Bottom Bar
		graphics.setClip(0, 0, GameView.getViewWidth(), GameView.getViewHeight());
	}

	public final void paint(Graphics g) {
		
		try {
			switch (state) {
				
			case DCRappel.STAGE_INIT: {
				g.setColor(0x00FFFFFF);
				g.fillRect(0, 0, GameView.getViewWidth(), GameView.getViewHeight());

				// The bar is three quarters of the view width and centred. For width 240,
				// fullWidth is 180 and left is 30, and at counters[1] 25 the orange fill is 45
				// pixels wide.
				final int fullWidth = (GameView.getViewWidth() - (GameView.getViewWidth() >> 2));
				final int left = (GameView.getViewWidth() - fullWidth) >> 1;
				final int top = GameView.getViewHeight() >> 1;
				final int filledWidth = (DCRappel.counters[1] * fullWidth) / 100;

				g.setColor(0x82827C);

				g.drawRect(left - 2, top - 2 , fullWidth + 3, 7);	//Loading bar
				g.fillRect(left, top , fullWidth, 4);
				g.setColor(0xFD6303);
				g.fillRect(left, top , filledWidth, 4);
				break;
			}

			case DCRappel.STAGE_GAME: {
				game.render(g);
				break;
			}

			case DCRappel.STAGE_MATCH: 
			case DCRappel.STAGE_TRACKS: {
				drawSplitBackground(g);
				gameScreen.paint(g);
				break;
			}

			case DCRappel.STAGE_MENU: {
				drawSplitBackground(g);
				menuScreen.paint(g);
				break;
			}

			case DCRappel.STAGE_INFO: {
				drawSplitBackground(g);
				StartMenu.paint(g);
				break;
			}

			case DCRappel.STAGE_RESPECT: {
				// This is the last case, so no break is needed.
				drawSplash(g);
			}
		}
			
		} catch (Exception ex) {
			//
		}
		// Exceptions from the stage painters are swallowed, so UI.paint always draws on top.
		UI.paint(g);
	}


	private static final void drawSplash(final Graphics graphics) {
		final int width = GameView.getViewWidth();
		final int height = GameView.getViewHeight();
		graphics.setColor(0x00FFFFFF);
		graphics.fillRect(0, 0, width, height);
		if (splashImages[0] != null) {
			// Anchor 3 is HCENTER | VCENTER, which centres the image. After the splash ends the
			// image is dropped, and only white is drawn.
			graphics.drawImage(splashImages[0], width >> 1, height >> 1 , 3);
		}
	}

	public static final void loadResources() {
		// Called during init step 10. switchState repeats the (6, 14, 3) entry when entering the
		// match or tracks stage.
		GameView.setCommands(1, 10, 0);
		GameView.setCommands(0, 11, 0);
		GameView.setCommands(2, 12, 0);
		GameView.setCommands(5, 13, 2);
		GameView.setCommands(6, 14, 3);
		GameView.setCommands(7, 15, 2);
		GameView.setCommands(9, 16, 2);
		GameView.setCommands(13, 17, 2);
		GameView.setCommands(3, 18, 1);
		GameView.setCommands(8, 19, 4);
		GameView.setCommands(11, 20, 2);
		GameView.setCommands(12, 21, 0);
	}

	// Load the one and only splash image
	private static final void loadSplashImage() {
		splashImages = new Image[1];
		splashImages[0] = GameView.loadImage(65554);
	}

	private static final void loadMenus() {
		menuScreen = GameView.newScene();
		gameScreen = GameView.getHud();
		GameView.resetCommands();
	}

	// --- MENU ACTIONS ---
	private static final void showMainMenu() {
		// Without data 5 nothing is shown, though the stage still becomes STAGE_INFO. The fourth
		// entry has no image.
		if (GameView.getString(5) != null) {
			final String[] Game_Menu = { GameView.readString(128), GameView.readString(129), GameView.readString(130),  GameView.readString(8) };
			final String[] side = { GameView.readString(131), GameView.readString(132), GameView.readString(133), GameView.readString(134) };

			StartMenu.show(Game_Menu, null, side, 

				new Image[] { GameView.loadImage(262154), GameView.loadImage(262155), GameView.loadImage(262156), null });
		}
	}

public static void hostitem(final int item) 
{
    // Same target as command 5, but taken only when the HUD accepts the item, and the game is not
    // paused.
    if (gameScreen.handleKey(item)) {
    	
    	DCRappel.setNextState(STAGE_TRACKS);
    	counters[6] = 8;
		counters[7] = 0;
    }
}
}
