/*
 * Runs the main loop as a Runnable that reschedules itself with Display.callSerially, so every
 * frame runs on the UI thread. Each call does one-time setup, then any resume left by startApp,
 * then one frame: smoothed frame time, HUD tick, the subclass update, key flush and repaint.
 * pauseApp sets paused and destroyApp sets quitting, and either stops the rescheduling. The
 * running flag, changed only under a lock on this, keeps startApp from scheduling a second copy.
 * Subclasses receive lifecycle codes through handleCommand: 2 after setup, 0 on pause, 1 on resume
 * and 3 on shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base midlet that runs the main loop.
 *
 */
public abstract class GameMidlet extends MIDlet implements Runnable {



	/** The time at which the latest frame was started. */
	private long lastFrameTime;
	/** The index for the next frame time in the set of time values. */
	private int frameIndex;
	/** A set of recent frame times. */
	private int[] frameTimes;
	/** The sum of all values in {@link #frameTimes}. */
	private int frameTimeSum;
	/**
	 * Set after the first startApp; every later call is treated as a resume.
	 */
	private boolean started;

	private boolean initialized;
	/** Set to <code>true</code> when the midlet is being terminated. */
	public boolean quitting;

	/**
	 * True when destroyApp was unconditional; run then skips its own shutdown.
	 */
	private boolean forcedDestroy;
	/** Set to <code>true</code> when the midlet is paused. */
	private boolean paused;
	
	// set by startApp() on resume, handled on the next run
	private boolean resumePending;
	/** Set to <code>true</code> when the main loop is running. */
	private boolean running;

	/**
	 * Set in the constructor, so getInstance returns null until a subclass is constructed.
	 */
	private static GameMidlet instance;

	/** Thread joined on unconditional destruction. */
	private static Thread thread;

	/** If set to <code>true</code>, the HUD tick of the next frame is skipped. */
	private static boolean skipNextFrameTime;

	/** Set by a subclass when its next frame has changed; the loop repaints every frame anyway. */
	public static boolean repaintPending;


	
	/**
	 * Constructor
	 */
	public GameMidlet() {

		// Registers with GameView before the subclass constructor body runs.
		instance = this;
		GameView.setMidlet(this);
		GameView.setFullScreen(true);
	}

	/**
	 * Get the instance of the {@link GameMidlet} application.
	 * 
	 * @return the instance.
	 */
	public static GameMidlet getInstance() {

		return instance;
	}

	// from INTERFACE: Runnable
	public void run() {

		try {
			// Setup runs inside the first loop call. This way frameTimes exists before
			// computeFrameRate, and command 2 reaches the subclass once.
			if (!initialized) {
				this.frameTimes = new int[8];
				this.resetFrameTimes();
				//
				// [mandatory] initialize the main application data
				GameView.initData();
				this.handleCommand(2);
				//
				this.initialized = true;
			}

			// Resume work set by startApp. It sends command 1, clears keys, and only then clears
			// paused, so the frame below runs in this same call.
			if (this.resumePending) {
				this.handleCommand(1);
				GameView.flushKeys(1);
				//
				// signify that startApp() is done
				this.paused = false;
				this.resumePending = false;
				//
				GameView.repaintNow();
			}

			// if not paused, and not quitting
			if (!this.paused && !this.quitting) {
				final int nDT = this.computeFrameRate();
				// The HUD tick gets the raw time just measured by computeFrameRate;
				// requestFrameTimeSkip suppresses it for one frame.
				if (!skipNextFrameTime)
					GameView.getHud().tick(this.getPreviousFrameTime());
				skipNextFrameTime = false;

				// update
				this.update(nDT);
				
				// flush key presses
				GameView.flushKeys(2);
				
				// repaint
			    GameView.repaintNow();
			}

			// yield to other threads
			Thread.yield();

		} catch (Exception ex) {
			// an exception in one frame does not stop the loop
		}
		finally {

			// if not in the end of thread/app loop
			if (!this.quitting && !this.paused) {
				// force self restart, stopped by pause or destruction
				Display.getDisplay(this).callSerially(this);
			}

			// if terminating
			else {
				// Reached only when the loop is ending; otherwise the finally block reschedules
				// this Runnable. running is cleared under the lock startApp uses, so a later
				// startApp can schedule the loop again; a resume already left by startApp
				// reschedules the loop here instead.
				synchronized (this) {
					// now we allow quitting/destruction
					if (this.resumePending && !this.quitting)
						Display.getDisplay(this).callSerially(this);
					else
						this.running = false;
				}
			}
		}

		// if thread was terminated
		if (this.quitting && !this.forcedDestroy) {
			
			// graceful shutdown
			GameView.stopMusic();
			// Only a conditional destroy shuts down here; an unconditional one already sent
			// command 3 in destroyApp.
			GameView.releaseLoop();
			this.handleCommand(3);
			this.notifyDestroyed();
		}
	}



	// from INTERFACE: MIDLet
	public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {

	    GameView.stopMusic();
	    GameView.releaseLoop();
	    this.forcedDestroy = unconditional;
		this.quitting = true;

		if (unconditional){
			this.handleCommand(3);
			try {
				if( thread != null ) {
					thread.join();
					thread = null;
				}
			} catch (Exception ex) {
				//
			}
		}
	}

	// from INTERFACE: MIDLet
	public void pauseApp() {

		// Runs once per pause, sending command 0 and clearing keys. The next run sees paused and
		// stops rescheduling.
		if (!this.paused) {
		    GameView.stopLoop();
		    GameView.stopMusic();
			this.handleCommand(0);
			GameView.flushKeys(0);
			this.paused = true;
		}
	}

	// from INTERFACE: MIDLet
	public void startApp() throws MIDletStateChangeException {

		if (this.started) {
			// Resetting lastFrameTime keeps the paused interval out of the frame average.
			this.lastFrameTime = System.currentTimeMillis();
			this.resumePending = true;

			synchronized (this) {
				// [mandatory] if loop is not running
				if (this.paused && !this.running) {
					this.running = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
			return;
		}

		synchronized (this) {
			// [mandatory] if loop is not running
			if (!this.running) {
				this.running = true;
				Display.getDisplay(this).callSerially(this);
			}
		}
		this.started = true;
	}


	/**
	 * Event for handling rendering.
	 * @param graphics the graphics instance to which rendering is done.
	 */
	public abstract void paint(Graphics graphics);

	/**
	 * Event for handling state updates, called once per frame of the main loop.
	 * @param frameTime the smoothed frame time in milliseconds.
	 */
	public abstract void update(int frameTime);

	/**
	 * Raw key event.
	 * @param key the key code.
	 * @param eventType the type of the key event.
	 */
	public abstract void handleKey( int key, int eventType );
	
	/**
     * Raw pointer event (e.g. touch screen input). roughly corresponds to handleKey
     * @param x coordinate of pointer
     * @param y
     * @param eventType type of event
     */
	public abstract void handlePointer( int x, int y, int eventType );
	
    /**
     * Main command handler, raised on lifecycle changes such as start, pause, resume and exit.
     * @param command the command code
     */
 	public abstract void handleCommand( int command );

	/**
	 * Labels for current splash screens and menu options.
	 * @return the labels to show, can be submitted in several rows.
	 */
    public abstract String [][] getLabels();

	/**
	 * Convenience integer to text formatter.
	 * @param value the integer value to be formatted.
	 * @return the respective String value.
	 */
    public abstract String formatInt( int value );

	/**
	 * Creates the loading screen object to be used during resource loading.
	 * @return the loading screen object to be used.
	 */
	public LoadingScreen createLoader() {

	    return new LoadingScreen();
	}

	// sets all frame time elements to the default value
	public final void resetFrameTimes() {

		this.lastFrameTime = System.currentTimeMillis();
		
		this.frameIndex = 0;
		// Eight samples of 40 ms sum to 320, so the smoothed time starts at 40.
		for (int i = 0; i < 8; i++)
			this.frameTimes[i] = 40;

		this.frameTimeSum = 320;
	}

	// called by a subclass once its loading steps are over, so their long frames leave the average
	public final void enterMenu() {
		this.resetFrameTimes();
	}
	
	
	// computes frametime in order to have a smooth frame rate
	public final int computeFrameRate() {

		// compute frametime
		final long now = System.currentTimeMillis();
		final int elapsed = (int)(now - this.lastFrameTime);
		this.lastFrameTime = now;

		// cap values to limit the effect of highly invalid time values
		this.frameTimeSum -= java.lang.Math.min(this.frameTimes[this.frameIndex], 500);
		this.frameTimeSum += java.lang.Math.min(elapsed, 500);
		this.frameTimes[this.frameIndex] = elapsed;
		this.frameIndex = (this.frameIndex + 1) & 7;
		return this.frameTimeSum >> 3;
	}

	/**
	 * Get the previous frame time interval.
	 * 
	 * @return the previous frame time measured.
	 */
	public final int getPreviousFrameTime() {

		// Returns the slot just written, uncapped; with frameIndex 0 that is slot 7.
		int index = this.frameIndex - 1;
		if (index < 0)
			index = 7;
		return this.frameTimes[index];
	}


	/**
	 * Clear the <code>graphics</code> area to black.
	 * 
	 * @param g graphics object.
	 * @param width the width of the drawable area.
	 * @param height the height of the drawable area.
	 */
    public static void clearScreen(Graphics g, int width, int height) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
	}

	/**
	 * Paints a strip beside the game area: side 1 below it, 2 left, 3 right. Cleared to black
	 * unless a subclass draws its own border.
	 */
	public void renderBorder(Graphics g, int width, int height, int side) {
		clearScreen(g, width, height);
	}

	/**
	 * Show the <code>resource</code> object.
	 * 
	 * @param resource the resource that contains the UI.
	 */
	public static void showScreen( Displayable resource ) {
	    Display.getDisplay(instance).setCurrent(resource);
	}
	
	
	// requests the platform to open a link; exits if the platform asks for it
	public static boolean openLink(String link) {
	    boolean result = true;
        try {

            // platformRequest returning true means the request needs the midlet to exit, so it is
            // destroyed conditionally. false is returned only when an exception occurs.
            if (instance.platformRequest(link))
                instance.destroyApp(false);
        }
        catch (Exception e) {
            result = false;
        }
        return result;
	}

	// if set, the HUD tick of the next frame is skipped
	public static void requestFrameTimeSkip() {
	    skipNextFrameTime = true;
	}
}
