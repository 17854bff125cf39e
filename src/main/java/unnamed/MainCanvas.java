package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.game.GameCanvas;

import mybuddy.MainMIDlet;

/**
 * Full-screen canvas that runs one loop thread. Key and command events from the UI thread are
 * queued and then handled on that loop thread.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener
{
	public static int width;
	public static int height;
	// translation offset for rendering
	private int offsetX, offsetY;
	
	// The main thread for animation and other grind
	private volatile Thread loopThread = null;
	// use double buffering game canvas to render graphics
	private Graphics graphics;
	// gimmick for native handling of commands
	private Command primaryCommand, secondaryCommand;

    public ScreenController currentScreen;
	
	// current painter and screen manager
	private Painter renderer;
	private ScreenManager screenManager;
	// reference to parent MIDlet for command callback
	private MainMIDlet midlet;
	// whether native commands were supported through addCommands
	private boolean nativeCommandsEnabled;
	// actual reference for alert option pane. static for global access.
	private static OptionPane alertPane;
	// synchronization objects and setting flags
	private Object renderLock = new Object();
	private boolean rendering = true;
	private boolean debugMemory = false;
	private long lastMemoryLog = -1;
	
	// pending commands to be handled in the main thread
	private Vector pendingCommands = new Vector();
	// pending keys to be handled in the main thread
	private Vector pendingKeys = new Vector();
	
	// press times and press durations of the number keys, * and #
	public long[] keyTimes =
		{
				0,0,0,0,0,0,0,0,0,0,0,0
		};
	
	/**
	 * Creates a new game canvas with double buffering
	 * 
	 * @param midlet Reference to MIDlet
	 */
	public MainCanvas(final MainMIDlet midlet)
	{
		// Passing false keeps key events flowing to keyPressed and keyReleased, which feed the
		// queues.
		super(false);
		// store reference to MIDlet
		this.midlet = midlet;
		
		setFullScreenMode(true);
		nativeCommandsEnabled = false;
		
		// retrieve Graphics object for rendering
		graphics = getGraphics();
		
		// calculate the dimensions of the game in pixels
		System.out.println("176x204");
		// The game area is fixed rather than read from getWidth/getHeight. It is static so
		// renderers can read it without a canvas reference.
		width = 176;
		height = 204;
		
		// initialize offset to zero
		offsetX = 0;
		offsetY = 0;
		
		// initialize screen manager with reference to this class
		screenManager = new ScreenManager(MainCanvas.this);
	}

	
	/**
	 * Sets the current screen.
	 * 
	 * @param screen
	 *            The screen to set as current screen
	 */
	public final void setScreen(ScreenController screen) {
		// reset rendering marker
		rendering = true;
		
		// Entering a SubMenu, or going back from a SubMenu to its parent, keeps loaded images and
		// skips onShow. The same applies to the very first screen.
		if (currentScreen == null || screen instanceof SubMenu || (currentScreen instanceof SubMenu && (currentScreen instanceof SubMenu && screen == ((SubMenu)currentScreen).parent))) {
			currentScreen = screen;
			// assigns the current canvas to the current screen
			synchronized (renderLock) {
				renderer = currentScreen.getPainter();
			}
			System.gc();
			return;
		}
		
		// if current screen is not null then unload all images
		System.out.println("unload : "+currentScreen);
		ImageLoader.unloadImages();

		// When this is false, render shows the loading screen until loadScreen sets it back to
		// true.
		rendering = currentScreen.leaveFor(screen); 
		// purposefully perform gc
		System.gc();
		
		if (rendering) {
			loadScreen(screen);
		}

	}
	
	public final void loadScreen(ScreenController screen) {
		System.out.println("load : "+currentScreen);
		// now set the current screen to the screen specified
		currentScreen = screen;
		// onShow runs before the renderer is swapped, so the screen can prepare its canvas before
		// the first draw.
		currentScreen.onShow();
		// assigns the current canvas to the current screen
		synchronized (renderLock) {
			renderer = currentScreen.getPainter();
		}
		System.gc();
		rendering = true;
	}
	

	/**
	 * Signals the canvas to exit to the main menu
	 */
	public final void exitToMenu()
	{
		midlet.setDisplayable(this);
	}
	
	/**
	 * Signals the canvas to set the displayable
	 * 
	 * @param d
	 */
	public final void showDisplayable(Displayable d)
	{
		midlet.setDisplayable(d);
		// Commands of d are routed to midlet.canvas, so they arrive through commandAction.
		d.setCommandListener(midlet.canvas);
	}
	
	/**
	 * Sets the alertOptionPane for all the screenControllers
	 */
	public static final void setAlertPane(OptionPane alertPane) {
		MainCanvas.alertPane = alertPane;
	}

	/**
	 * Returns whether an alertOptionPane is set
	 */
	public static final boolean hasAlertPane() {
		if(alertPane != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Renders the entire screen. Or the loading screen if rendering = false
	 */
	public final synchronized void render()
	{
		// clear clip and translation for every call to repaint
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		// The translation is applied after the full clear, so the clear always covers the whole
		// canvas. It is undone at the end so the next frame starts untranslated.
		graphics.translate(offsetX, offsetY);
				
		if (rendering == false) {
			BaseRenderer.drawLoadingScreen(graphics);
		} else {
			
			// allow the renderer and options pane to paint itself and catch runtime errors
			synchronized (renderLock) {
				try {
					if (renderer != null)
						renderer.draw(graphics);
				} catch (Exception e) {
					System.out.println("Error in drawing renderer " + renderer);
					e.printStackTrace();
				}
			}
			// The alert pane is drawn after the renderer so it appears on top. Errors are only
			// logged so the loop keeps running.
			try {
				if (alertPane != null) {
					alertPane.paint(graphics);
				}
			} catch (Exception e) {
				System.out.println("Error in drawing alertOptionPane " + alertPane);
				e.printStackTrace();
			}
		}
		graphics.translate(-offsetX, -offsetY);
	}
	
	/**
	 * Adds a command to this Canvas, acting as proxy. Commands of type Command.OK become the secondary command.
	 */
	public final void addCommand(Command c)
	{if (c.getCommandType() == Command.OK)
		secondaryCommand = c;
		
		else
			primaryCommand = c;
		
		// With native commands off, commands are only stored and fired from keyPressed.
		if (nativeCommandsEnabled)
			super.addCommand(c);
	}
	
	/**
	 * Removes a command from this Canvas, acting as proxy.
	 */
	public final void removeCommand(Command c)
	{
		if (c == null)
			return;
		
		// Only the slot holding this exact object is cleared.
		if (primaryCommand == c)
			primaryCommand = null;
		else if (secondaryCommand == c)
			secondaryCommand = null;
		
		if (nativeCommandsEnabled)
			super.removeCommand(c);
	}
	
	/**
	 * Acts as proxy for default keys.
	 */
	public final void keyPressed(int keyCode) {
		
		// getGameAction can throw for unmapped codes. 0 then matches no action.
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		
		//when alert is open. pass next, previous, or press
		if(alertPane != null) {
			// While an alert is open, only UP, DOWN and FIRE reach it and nothing is queued.
			if (action == GameCanvas.DOWN) {
				alertPane.next();
			} else if (action == GameCanvas.UP) {
				alertPane.previous();
			} else if (action == GameCanvas.FIRE) {
				alertPane.press();
			}
			return;
		}
		
		if (nativeCommandsEnabled == false)
		{
			// Key codes -21 and -22 fire the stored commands directly. Every other key is queued.
			if (keyCode == -21 && primaryCommand != null)
			{
				commandAction(primaryCommand, MainCanvas.this);
			} else if (keyCode == -22 && secondaryCommand != null) {
				commandAction(secondaryCommand, MainCanvas.this);
			} else {
				// Each event takes three consecutive elements: Boolean pressed, Integer key code,
				// Long timestamp. processInput reads them back in that order.
				pendingKeys.addElement(new Boolean(true));
				pendingKeys.addElement(new Integer(keyCode));
				pendingKeys.addElement(new Long(System.currentTimeMillis()));
			}
		} else {
			pendingKeys.addElement(new Boolean(true));
			pendingKeys.addElement(new Integer(keyCode));
			pendingKeys.addElement(new Long(System.currentTimeMillis()));
		}
	}
	
	/**
	 * Acts as proxy for default keys.
	 */
	public final void keyReleased(int keyCode) {
		
		//when alert is open. ignore all keyReleases
		if(alertPane != null) {
			// Releases are dropped while an alert is open, so keyTimes may still hold a press
			// timestamp instead of a duration.
			return;
		}
		
			pendingKeys.addElement(new Boolean(false));
			pendingKeys.addElement(new Integer(keyCode));
			pendingKeys.addElement(new Long(System.currentTimeMillis()));
	}
	
	/**
	 * Proxy for CommandListener. Commands of Screen displayables are handled in a separate thread, all other
	 * commands are queued and handled in the main thread
	 */
	public final void commandAction(final Command c, final Displayable d)
	{
		// Each Screen command gets its own thread and does not wait for the loop. Other commands
		// are queued with a pass counter of 0.
		if (d instanceof Screen)
		{
			// handle the command in a separate thread
			Thread thread = new Thread()
			{
				private final Command cmd = c;
				private final Displayable target = d;
				
				public final void run()
				{
					if (getScreen(MainCanvas.this) != null)
						getScreen(MainCanvas.this).onCommand(cmd, target);
				}
			};
			thread.start();
		}
		else
			pendingCommands.addElement(new Object[] { c, d, new Byte((byte) 0) });
	}

	public final void showNotify()
	{
	}
	
	/**
	 * Signals the canvas to stop animate and go to pause
	 */
	public final void hideNotify()
	{
		// if there is a current active screen, tell it to pause
		// But not if it is itself
		if (currentScreen != null && (Object) currentScreen != MainCanvas.this)
			currentScreen.onPause();	
	}

	/**
	 * Starts the main loop thread. Unless called for the first time, the current screen is resumed first
	 * 
	 * @param firstTime
	 *            Determines whether the method is called for the first time
	 */
	public final synchronized void start(boolean firstTime)
	{
		// Only restarts resume the current screen.
		if (firstTime == false)
		{
			if (screenManager != null)
				screenManager.resumeCurrentScreen();
		}
		// create main loop thread
		loopThread = new Thread(MainCanvas.this);
		// start loop 
		loopThread.start();
	}
	
	/**
	 * Stops the animation thread
	 */
	public final synchronized void stop()
	{
		// if there is a current active screen, tell it to pause
		// before we release its thread
		if (screenManager != null)
			screenManager.pauseCurrentScreen();
		// set null so thread terminates gracefully next time through loop
		loopThread = null;
	}
	
	private void logMemory() {
		if(System.currentTimeMillis() - lastMemoryLog >= 2000) {
			
			System.out.println("[free memory] " + Runtime.getRuntime().freeMemory());
		}
	}
	
	/**
	 * The main loop thread. The canvas is updated every 100ms
	 */
	public final void run()
	{
		// retrieve current thread object
		final Thread thread = Thread.currentThread();
		
		// at the end of loop, use this variable
		long delay = 0;

		// while working thread has not been nulled
		try
		{
			// so long as we are still the active thread do some drawing
			while (thread == loopThread)
			{
				// retrieve current time for timer update
				final long time = System.currentTimeMillis();
				
				if(debugMemory)
					logMemory();
				
				// only update and render if canvas is visible
				if (isShown())
				{
					// act on all pending commands
					processInput();

					// update current screen. Note : no update is done when a optionPane is visible
					if ((alertPane == null || currentScreen != null && (Object) currentScreen == this) && currentScreen != null)
					{
						// Called on every frame. It is skipped while an alert pane is set, unless
						// the current screen is this canvas.
						currentScreen.update();
					}
					
					// render the current state of the screen
					render();
					// push graphics to canvas
					flushGraphics();
				}
				
				// set delay depending on how long updating and rendering took
				delay = System.currentTimeMillis() - time;
				// if delay took less than 100ms then pause for remaining time
				if (delay < 100)
				{
					// Waiting on this uses the same monitor as render, start and stop. If the
					// work took 30 ms, it waits 70 ms, for a frame of about 100 ms.
					synchronized (this)
					{
						this.wait(100 - delay);
					}
				}
				else
				{
					// update and render took a while, so give other threads a chance to do stuff
					Thread.yield();
				}
			}
		}
		catch (InterruptedException eIntEx)
		{
			// if thread was bothered give up
			return;
		}
		catch (Exception e) {
			
			// Any exception or OutOfMemoryError ends the loop thread. It runs again only after
			// start starts a new one.
			Log.error("exception in main loop", e);
			e.printStackTrace();
		} catch (OutOfMemoryError o) {
			Log.info("Out Of Memory: "+Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory());
			o.printStackTrace();
		}
		
		return;
	}
	
	/**
	 * Accepts the given pending command at most twice
	 * 
	 * @param command
	 *            The actual command
	 * @return true the command should be handled, false if not
	 */
	public final boolean acceptCommand(final Command command)
	{
		// Shares the counter at objects[2] with processInput. Only the first queued entry for the
		// command is checked, and it is refused once its counter reaches 2.
		for (int i = 0, count = pendingCommands.size(); i < count; i++)
		{
			final Object[] objects = (Object[]) pendingCommands.elementAt(i);
			
			final Command cmd = (Command) objects[0];
			final byte amount = ((Byte) objects[2]).byteValue();
			
			if (command == cmd)
			{
				if (amount < 2)
				{
					objects[2] = new Byte((byte) (amount + 1));
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	/**
	 * Processes the pending commands and key events in the main thread. Stops as soon as the current screen
	 * changes.
	 */
	public final void processInput()
	{
		// Snapshot of the screen for this pass. Events are delivered to it even if currentScreen
		// changes during a handler.
		final ScreenController localScreen = currentScreen;
		final ScreenController initialScreen = currentScreen;

		// run through pending commands; a new command is handled from the next cycle on
		while (pendingCommands.size() > 0)
		{
			final Object[] objects = (Object[]) pendingCommands.elementAt(0);
			
			final Command c = (Command) objects[0];
			final Displayable d = (Displayable) objects[1];
			
			// The first pass only marks the head command and stops. Every queued command therefore
			// waits at least one loop tick, and later commands wait behind it.
			final byte index = ((Byte) objects[2]).byteValue();
			if (index == 0)
			{
				objects[2] = new Byte((byte) (index + 1));
				break;
			}		
			
			
			if (localScreen != null)
				localScreen.onCommand(c, d);
			
			pendingCommands.removeElementAt(0);
			// After a screen change, the remaining commands and all keys stay queued for the next
			// tick.
			if (currentScreen != initialScreen)
				return;
		}
		// run through pending key events; an event the key thread is still appending waits for
		// the next tick
		while (pendingKeys.size() >= 3) {
			Object pressed = pendingKeys.elementAt(0);
			Object o2 = pendingKeys.elementAt(1);
			Object o3 = pendingKeys.elementAt(2);
			
			boolean press = ((Boolean) pressed).booleanValue();
			int index = ((Integer) o2).intValue();
			long time = ((Long) o3).longValue();
			
			int action = 0;
			try {
				action = getGameAction(index);
			} catch (Exception e) {
			}
			
			// Only presses of the five directional and fire actions reach onKeyPressed. Their
			// releases are not forwarded as actions.
			if (press && (action == GameCanvas.LEFT || action == GameCanvas.DOWN || action == GameCanvas.RIGHT || action == GameCanvas.UP || action == GameCanvas.FIRE)) {
				
				if(localScreen != null)
					localScreen.onKeyPressed(action);
			}
			
			// Indexes 0 to 9 are the digits, 10 is star and 11 is pound. A press stores its
			// timestamp and a release replaces it with the hold time, for example pressed at 1000
			// and released at 1350 gives 350.
			if ((index == Canvas.KEY_NUM0) || (index == Canvas.KEY_NUM1) || (index == Canvas.KEY_NUM2) || (index == Canvas.KEY_NUM3) || (index == Canvas.KEY_NUM4) || (index == Canvas.KEY_NUM5) || (index == Canvas.KEY_NUM6) || (index == Canvas.KEY_NUM7) || (index == Canvas.KEY_NUM8) || (index == Canvas.KEY_NUM9) || (index == Canvas.KEY_STAR) || (index == Canvas.KEY_POUND)) {
				if (press) {
					
					if (index == Canvas.KEY_NUM0) {
						keyTimes[0] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_NUM1) {
						keyTimes[1] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_NUM2) {
						keyTimes[2] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_NUM3) {
						keyTimes[3] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_NUM4) {
						keyTimes[4] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_NUM5) {
						keyTimes[5] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_NUM6) {
						keyTimes[6] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_NUM7) {
						keyTimes[7] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_NUM8) {
						keyTimes[8] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_NUM9) {
						keyTimes[9] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_STAR) {
						keyTimes[10] = System.currentTimeMillis();
					} else if (index == Canvas.KEY_POUND) {
						keyTimes[11] = System.currentTimeMillis();
					}

					if (localScreen != null)
						localScreen.onNumberKeyPressed(index);
				} else {
					
					//key released. Find key time and evaluate it
					if (index == Canvas.KEY_NUM0) {
						keyTimes[0] = System.currentTimeMillis() - keyTimes[0];
					} else if (index == Canvas.KEY_NUM1) {
						keyTimes[1] = System.currentTimeMillis() - keyTimes[1];
					} else if (index == Canvas.KEY_NUM2) {
						keyTimes[2] = System.currentTimeMillis() - keyTimes[2];
					} else if (index == Canvas.KEY_NUM3) {
						keyTimes[3] = System.currentTimeMillis() - keyTimes[3];
					} else if (index == Canvas.KEY_NUM4) {
						keyTimes[4] = System.currentTimeMillis() - keyTimes[4];
					} else if (index == Canvas.KEY_NUM5) {
						keyTimes[5] = System.currentTimeMillis() - keyTimes[5];
					} else if (index == Canvas.KEY_NUM6) {
						keyTimes[6] = System.currentTimeMillis() - keyTimes[6];
					} else if (index == Canvas.KEY_NUM7) {
						keyTimes[7] = System.currentTimeMillis() - keyTimes[7];
					} else if (index == Canvas.KEY_NUM8) {
						keyTimes[8] = System.currentTimeMillis() - keyTimes[8];
					} else if (index == Canvas.KEY_NUM9) {
						keyTimes[9] = System.currentTimeMillis() - keyTimes[9];
					} else if (index == Canvas.KEY_STAR) {
						keyTimes[10] = System.currentTimeMillis() - keyTimes[10];
					} else if (index == Canvas.KEY_POUND) {
						keyTimes[11] = System.currentTimeMillis() - keyTimes[11];
					}


					if (localScreen != null)
						localScreen.onNumberKeyReleased(index);
				}
			}
			
			
			// Each removal hits index 0, because the head element is the earliest one equal to
			// itself.
			pendingKeys.removeElement(pressed);
			pendingKeys.removeElement(o2);
			pendingKeys.removeElement(o3);
			
			// Keys after a screen change stay queued for the next tick.
			if (currentScreen != initialScreen)
				break;
		}
	}
	
	/*
	 * Accessors for MainCanvas variables
	 */
	public final static ScreenController getScreen(MainCanvas c) {
		return c.currentScreen;
	}
	
}
