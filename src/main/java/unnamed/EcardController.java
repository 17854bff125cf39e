/*
 * Runs an e-card editor on a canvas where up and down keys cycle an animation frame, with menus
 * that open screens for the message, a scene, a stored picture and the recipient, and a send step
 * with a progress bar. The state field records the active step: enterState returns to the canvas
 * with that step's commands, switchTo shows an LCDUI screen built by createScreen, and onCommand
 * dispatches on state. Sending runs an EcardSender on one thread while run() moves the bar on
 * another, and the onSend callbacks update the form. A background index of -1 marks a background
 * loaded from a local file path.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import mybuddy.MainMIDlet;

public final class EcardController extends CommandScreen implements MessageCallback, Runnable {
	private ScreenController previousScreen = null;

	public EcardPanel backgroundView = null;

	private SubMenu mainMenu = null;
	private SubMenu subMenu = null;

	public int state;

	private boolean sending;

	private Form form = null;
	private TextField textField;
	public String recipient;
	public String message;

	private String backgroundName;
	/**
	 * Index into ImageLoader's background paths, or -1 when backgroundName holds a local file path
	 * set by loadLocalBackground.
	 */
	private int backgroundIndex;

	/**
	 * Animation frame in the range 0 to 4, wrapped by onKeyPressed.
	 */
	public int animationFrame;
	private EcardSender sendTask = null;

	private Timer timer;

	/**
	 * The state values are only compared against each other, so their numeric order carries no
	 * meaning; kRecentImageSelection is 3 and kPreviewing is 4.
	 */
	public final static int kCardSelection = 0;
	public final static int kMessageComposing = 1;
	public final static int kSceneSelection = 2;
	public final static int kPreviewing = 4;
	public final static int kRecentImageSelection = 3;
	public final static int kRecipientSelection = 5;
	public final static int kBuddySelection = 6;

	public int cursor;

	public final static int cardWidth = MainCanvas.width;
	public final static int cardHeight = MainCanvas.height;
	private ProgressItem progressBar;
	/**
	 * Target value for the progress bar; updateProgress only ever raises it.
	 */
	private int progress;

	public EcardController(final MainCanvas display,
			ScreenController parent) {
		super(display);

		this.previousScreen = parent;

		// backgroundView is still null here, so these two calls only record the index and frame;
		// the view applies them once onShow creates it.
		loadBackground(0);
		showAnimation(0);
		enterState(kCardSelection);
	}

	public final void onShow() {
		// A new panel is made on every show, because leaveFor drops the previous one.
		backgroundView = new EcardPanel(this);
		try {
			// The background is reloaded only when ImageLoader's current background differs from
			// this screen's choice.
			if (backgroundIndex == -1) {
				if (!backgroundName.equals(ImageLoader.getBackgroundName())) {
					loadLocalBackground(backgroundName);
				}
			} else {
				if (!ImageLoader.getBackgroundPath(backgroundIndex).equals(
						ImageLoader.getBackgroundName())) {
					loadBackground(backgroundIndex);
				}
			}
		} catch (Exception ex) {
			Log.error("Error in performing background change", ex);
		}
		showAnimation(animationFrame);
	}

	public final boolean leaveFor(final ScreenController nextScreen) {
		// Dropping the panel and calling System.gc() before the next screen loads lets its images
		// be released.
		backgroundView = null;

		ScreenManager.getInstance().unregisterScreen(this);
		System.gc();

		new Thread() {
			private final ScreenController screen;

			{
				screen = nextScreen;
			}

			public final void run() {
				// A local background is replaced with background path 0 before the next screen
				// loads.
				if (getBackgroundIndex(EcardController.this) == -1) { // then unload the local background previously loaded
					ImageLoader.clearBackground();
					try {
						ImageLoader
								.setBackground(ImageLoader.getBackgroundPath(0));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Polls every 500 ms until ImageLoader has a background again, then waits a fixed
				// 4 s before loading the next screen.
				while (EcardController.this.isBusy()) {
					try {
						Thread.sleep(500);
					} catch (Exception ex) {
					}
				}
				try {
					Thread.sleep(4000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				getApp(EcardController.this).loadScreen(screen);
			}
		}.start();
		return false;
	}

	public final void onPause() {
	}

	public final void initScreen() {
		ScreenManager.getInstance().registerScreen(this, 6);
	}

	public final void update() {
	}

	private void enterState(final int state) {
		// Commands are cleared first; only card selection (Back, Menu) and previewing (Back) get
		// new ones, and every state returns the display to the canvas.
		releaseCommands();
		if (state == kCardSelection) {
			setCommand(cmdBack);
			setCommand(cmdMenu);
		} else if (state == kPreviewing) {
			setCommand(cmdBack);
			cursor = 0;
		}
		this.state = state;
		MainMIDlet.getInstance().setDisplayable(
				MainMIDlet.getInstance().canvas);
	}

	private void switchTo(final int state) {
		this.state = state;
		// Each switch builds a fresh screen, so lists show the current buddies and files.
		MainMIDlet.getInstance().setDisplayable(createScreen(state));
	}

	private Screen createScreen(final int screenType) {
		Screen screen = null;

		switch (screenType) {
		case kMessageComposing:
			// Holds at most 100 characters, preloaded with the current message.
			screen = new TextBox(Localization.getString(77), message, 100,
					TextField.ANY);

			screen.addCommand(cmdOk);
			screen.addCommand(cmdBack);
			break;
		case kSceneSelection:
			screen = new List(Localization.getString(94), List.IMPLICIT);

			String[] items = Localization.getSceneNames();
			for (int i = 0; i < items.length; i++) {
				((List) screen).append(items[i], null);
			}

			screen.addCommand(cmdOk);
			screen.addCommand(cmdBack);
			break;
		case kRecentImageSelection:
			screen = new List(Localization.getString(97), List.IMPLICIT);

			try {
				String root = "/c/mobile/picture/";

				// Keeps only names ending in .png or .jpg; if listing fails, the list stays empty
				// but still gets Ok and Cancel.
				Enumeration list = Log.listFiles(root, "*").elements();
				while (list.hasMoreElements()) {
					String filename = (String) list.nextElement();
					if (filename.endsWith(".png") || filename.endsWith(".jpg")) {
						((List) screen).append(filename, null);

					}
				}
			} catch (Exception ex) {
				Log.error("List User's Images", ex);
			}

			screen.addCommand(cmdOk);
			screen.addCommand(cmdCancel);
			break;
		case kBuddySelection:
			screen = new List(Localization.getString(22), List.IMPLICIT);

			Vector myFriends = BuddyList.getBuddies();
			List myList = (List) screen;

			if (myFriends.size() == 0) {
				myList.append(Localization.getString(86), null);
			} else {
				int size = myFriends.size();
				for (int i = 0; i < size; i++) {
					BuddyEntry entry = (BuddyEntry) myFriends.elementAt(i);
					myList.append(entry.getDisplayName(), null);
				}

				// cmdOk is added only when there are buddies; with none the list shows a single
				// placeholder entry.
				screen.addCommand(cmdOk);
			}

			screen.addCommand(cmdBack);
			break;
		case kRecipientSelection:
			// The form and field are kept in fields because onCommand reads the field and the send
			// callbacks change the form.
			form = new Form(Localization.getString(100));
			// Holds at most 20 characters.
			textField = new TextField(Localization.getString(79),
					recipient, 20, TextField.PHONENUMBER);

			form.append(textField);
			form.append(Localization.getString(39));

			screen = form;
			screen.addCommand(cmdOk);
			screen.addCommand(cmdBack);
			screen.addCommand(cmdBuddies);
			break;
		}

		// Every screen sends its commands to the MIDlet's canvas as listener.
		screen.setCommandListener(MainMIDlet.getInstance().canvas);
		return screen;
	}

	private void loadBackground(int index) {
		try {
			// The index is set before the path lookup, so if the lookup throws, the index changes
			// while the name keeps its old value.
			backgroundIndex = index;
			backgroundName = ImageLoader.getBackgroundPath(index);
			if (backgroundView != null) {
				backgroundView.setBackground(backgroundName);
			}
		} catch (Exception ex) {
			Log.error("Cannot retrieve background: #" + index, ex);
		}
	}

	private void loadLocalBackground(String path) {
		try {
			// The view loads first; if it throws, backgroundIndex and backgroundName keep their
			// previous values.
			if (backgroundView != null) {
				backgroundView.loadBackground(path);
			}
			backgroundIndex = -1;
			backgroundName = path;
		} catch (Exception ex) {
			Log.error("Cannot retrieve background from local: " + path, ex);
		}
	}

	private void showAnimation(int index) {
		try {
			animationFrame = index;
			if (backgroundView != null) {
				backgroundView.loadEcardImages();
			}
		} catch (Exception ex) {
			Log.error("Cannot retrieve animation", ex);
		}
	}

	public final Painter getPainter() {
		return backgroundView;
	}

	public final boolean isBusy() {
		// Busy whenever ImageLoader has no background, which blocks key, command and navigation
		// handling.
		if (ImageLoader.getBackground() == null) {
			return true;
		}
		return false;
	}

	public final void onKeyPressed(int keyCode) {
		if (isBusy()) {
			return;
		}

		switch (state) {
		case kCardSelection:
			switch (keyCode) {
			case Canvas.UP:
				// Five frames wrap both ways: UP from 0 goes to 4, and DOWN from 4 goes to 0.
				if (--animationFrame < 0) {
					animationFrame = 4;
				}
				showAnimation(animationFrame);
				break;
			case Canvas.DOWN:
				if (++animationFrame >= 5) {
					animationFrame = 0;
				}
				showAnimation(animationFrame);
				break;
			}

			break;
		}
	}

	public final void onNumberKeyPressed(int keyCode) {
	}

	public final void onNumberKeyReleased(int keyCode) {
	}

	public final void onCommand(Command inputCommand, Displayable screen) {
		if (isBusy()) {
			return;
		}

		switch (state) {

		case kCardSelection:
			if (inputCommand == cmdBack) {
				ScreenManager manager = ScreenManager
						.getInstance();
				// When the parent is a BuddyMenu, Back goes through the screen manager with
				// command 7 instead of showing the parent directly.
				if (previousScreen instanceof BuddyMenu) {
					ScreenManager.getInstance().handleScreenCommand(this, 7);
				} else {
					manager.showScreen(previousScreen);
				}
			} else if (inputCommand == cmdMenu) {
				ScreenManager manager = ScreenManager
						.getInstance();
				ScreenController currentScreen = manager
						.getCurrentScreen();
				// cmdMenu toggles the menu: from this screen it opens the options, and from
				// either menu it closes both.
				if (currentScreen == this) {
					mainMenu = new SubMenu(this, ecardOptions);
					bindListener(cmdMenu, mainMenu);
					manager.showScreen(mainMenu);
				} else if (currentScreen == mainMenu
						|| currentScreen == subMenu) {
					mainMenu = null;
					subMenu = null;
					manager.showScreen(this);
				}
			}
			break;
		case kMessageComposing:
			if (inputCommand == cmdOk) {
				message = ((TextBox) screen).getString();
				enterState(kCardSelection);
			} else if (inputCommand == cmdBack) {
				enterState(kCardSelection);
			}
			break;
		case kSceneSelection:
			if (inputCommand == List.SELECT_COMMAND
					|| inputCommand == cmdOk) {
				List list = (List) screen;
				int index = list.getSelectedIndex();
				// The selected list position is used directly as the background index.
				enterState(kCardSelection);
				loadBackground(index);
			} else if (inputCommand == cmdBack) {
				enterState(kCardSelection);
			}
			break;
		case kRecentImageSelection:
			if (inputCommand == List.SELECT_COMMAND
					|| inputCommand == cmdOk) {
				List list = (List) screen;
				String imageName = list.getString(list.getSelectedIndex());
				String rootPath = "/c/mobile/picture/";
				// The full path is the fixed picture folder plus the chosen file name, the same
				// folder createScreen listed.
				String filename = rootPath + imageName;
				enterState(kCardSelection);
				loadLocalBackground(filename);

			} else if (inputCommand == cmdCancel) {
				enterState(kCardSelection);
			}
			break;
		case kPreviewing:
			if (inputCommand == cmdBack) {
				try {
					// Any exception from cancel is ignored, so Back always returns to card
					// selection.
					timer.cancel();
				} catch (Exception ex) {
				}
				enterState(kCardSelection);
			}
			break;
		case kRecipientSelection:
			// the field is made uneditable once sending has started
			if (inputCommand == cmdOk
					&& (textField.getConstraints() & TextField.UNEDITABLE) == 0) {
				// An empty recipient does nothing; the form stays editable.
				if (textField.getString().length() > 0) {
					recipient = textField.getString();
					textField.setConstraints(textField.getConstraints()
							| TextField.UNEDITABLE);

					form.setTicker(new Ticker(Localization.getString(93)));
					form.removeCommand(cmdBuddies);
					form.removeCommand(cmdBack);
					form.removeCommand(cmdOk);
					// Bar width is capped at 150 px and centred: a width of 176 gives a bar of 150
					// at offset 13, and a width of 120 gives a bar of 120 at offset 0.
					int barWidth = 150;
					if (MainCanvas.width < 150) {
						barWidth = MainCanvas.width;
					}
					progressBar = ProgressItem.create(
							Localization.getString(41), 0, 100,
							MainCanvas.width, (MainCanvas.width - barWidth) / 2,
							barWidth, 12);

					form.append(progressBar);
					form.addCommand(cmdCancel);
					startSending();
				}
			} else if (inputCommand == cmdBuddies) {
				switchTo(kBuddySelection);
			} else if (inputCommand == cmdCancel) {
				// Cancel only asks the sender to abort; the form is reset when onSendCancelled is
				// called back.
				System.out.println("Sending: " + this.sending);
				if (sendTask != null) {
					sendTask.abort();
				}
			} else {
				// Any other command, cmdBack included, drops the form and field; createScreen
				// builds them again on the next visit.
				form = null;
				textField = null;
				enterState(kCardSelection);
			}
			break;

		case kBuddySelection:
			if (inputCommand == cmdBack) {
				// Back keeps any recipient already typed, because createScreen preloads the field
				// from recipient.
				switchTo(kRecipientSelection);
			} else if ((inputCommand == List.SELECT_COMMAND
					|| inputCommand == cmdOk) && BuddyList.getBuddies().size() > 0) {
				List list = (List) screen;

				// The list index is used on the buddy vector directly, so the list must still be
				// in the same order as BuddyList.getBuddies(). The placeholder row of an empty
				// list picks nothing.
				BuddyEntry entry = (BuddyEntry) BuddyList.getBuddies()
						.elementAt(list.getSelectedIndex());
				recipient = entry.buddyId;

				switchTo(kRecipientSelection);
			}
			break;
		}
	}

	/**
	 * direction is the item chosen in a SubMenu. In the main menu, 0 is message, 1 opens the
	 * background submenu, 2 is preview and 3 is recipient. In the background submenu, 0 is scenes
	 * and 1 is stored pictures.
	 */
	public final void navigate(ScreenController inputScreen, int direction) {
		if (isBusy()) {
			return;
		}
		if (inputScreen == mainMenu) {
			switch (direction) {
			case 0:
				ScreenManager.getInstance().showScreen(this);
				switchTo(kMessageComposing);
				break;
			case 1:
				subMenu = new SubMenu(this, backgroundOptions);
				bindListener(cmdMenu, subMenu);
				ScreenManager.getInstance().showScreen(subMenu);
				break;
			case 2:
				ScreenManager.getInstance().showScreen(this);
				enterState(kPreviewing);
				break;
			case 3:
				ScreenManager.getInstance().showScreen(this);
				switchTo(kRecipientSelection);
				break;
			}
		} else if (inputScreen == subMenu) {
			switch (direction) {
			case 0:
				switchTo(kSceneSelection);
				ScreenManager.getInstance().showScreen(this);
				break;
			case 1:
				switchTo(kRecentImageSelection);
				ScreenManager.getInstance().showScreen(this);
				break;
			}
		}
	}

	public final void updateProgress(int value) {
		// The target only rises: calls with 40 and then 30 leave it at 40.
		if (value > progress) {
			progress = value;
		}
		System.out.println("progress target: " + value);
	}

	/**
	 * Clearing the flag ends run's loop and removes the first form item that is this progressBar.
	 */
	private void setSending(boolean flag) {
		sending = flag;
		if (!sending) {
			for (int i = 0; i < form.size(); i++) {
				if (form.get(i) == progressBar) {
					form.delete(i);
					break;
				}
			}
		}
	}

	private void startSending() {
		// The flag is set before either thread starts, so run's loop does not exit at once. The
		// sender reports back through the MessageCallback methods.
		setSending(true);
		sendTask = new EcardSender(this, this, progressBar);
		Thread worker = new Thread(sendTask);
		worker.start();
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Runs while sending and moves the bar one step every 500 ms toward the target set by
	 * updateProgress, so going from 0 to a target of 95 takes about 47 s.
	 */
	public final void run() {
		while (sending) {
			if (progressBar.value < progress) {
				int value = progressBar.value;
				progressBar.setValue(value + 1);
			}
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}
		}
	}

	public final void onSendResult(MmsMessage message, boolean isSuccessful,
			String errorString) {
		Log.info("EcardControler.notifySent; successful=" + isSuccessful);
		// Any error text is appended straight after the localized result text.
		String text = (isSuccessful) ? Localization.getString(42)
				: Localization.getString(40);
		if (errorString != null) {
			text = text + errorString;
		}
		// On success sending is cleared without setSending so the bar stays on the form at
		// 100; on failure setSending(false) removes it.
		if (isSuccessful) {
			progressBar.setValue(100);
			sending = false;
		} else {
			setSending(false);
		}
		// The sender's frames are deleted while sendTask still refers to it; the field is cleared
		// afterwards.
		sendTask.deleteFrames();

		form.setTicker(new Ticker(text));
		form.removeCommand(cmdCancel);
		form.addCommand(cmdBack);
		sendTask = null;
	}

	public final void onSendCancelled() {
		// The form is not discarded here, only reset, before returning to the canvas.
		setSending(false);
		form.setTicker(null);
		form.removeCommand(cmdCancel);
		form.addCommand(cmdBack);
		sendTask = null;
		enterState(kCardSelection);
	}

	public final void onSendStalled() {
		// Cancel is removed and the target is raised to 95, so the bar keeps creeping toward 95
		// while run continues.
		form.removeCommand(cmdCancel);
		updateProgress(95);
	}

	/**
	 * The thread started in leaveFor reads the index and the display through these static
	 * accessors.
	 */
	public final static int getBackgroundIndex(EcardController app) {
		return app.backgroundIndex;
	}

	public final static MainCanvas getApp(EcardController app) {
		return app.display;
	}
}
