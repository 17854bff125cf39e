/*
 * Keeps a registry of screen controllers by numeric id and routes commands by switching the
 * canvas's current screen. Both the command handlers and the pause and resume hooks look
 * controllers up again by id, so each id used here must be registered before its command arrives.
 * The constructor stores itself as the shared instance, which getInstance returns as null until
 * one manager exists. handleMainCommand takes only a command number, while handleScreenCommand
 * also dispatches on the id of the screen that raised it.
 */
package unnamed;

import java.util.Hashtable;

public final class ScreenManager {

	private Hashtable screenById;
	/**
	 * Keyed by the controller's hashCode, so a lookup only works while that hash stays the same as
	 * when the controller was registered.
	 */
	private Hashtable idByScreen;	
	private MainCanvas navigator;
	private static ScreenManager instance;
	
	public static final ScreenManager getInstance() {
		return instance;
	}

	public ScreenManager(MainCanvas navigator) {
		instance = this;
		this.navigator = navigator;
		this.screenById = new Hashtable();
		this.idByScreen = new Hashtable();
	}
	
	/**
	 * Only the screen registered as id 4 has a resume hook; it is cast to ChatModel, and an
	 * exception from onResume is logged rather than thrown.
	 */
	public final void resumeCurrentScreen() {
		if (getCurrentScreen() != null && getScreenId(getCurrentScreen()) == 4) {
			ChatModel chatCtrl = (ChatModel) getCurrentScreen();
			try {
				chatCtrl.onResume();
			} catch (Exception e) {
				Log.error("cannot resume chatroom controller", e);
			}
		}
	}
	
	public final void pauseCurrentScreen() {
		if (getCurrentScreen() != null && getScreenId(getCurrentScreen()) == 4) {
			ChatModel chatCtrl = (ChatModel) getCurrentScreen();
			try {
				chatCtrl.onSuspend();
			} catch (Exception e) {
				Log.error("cannot pause chatroom controller", e);
			}
		}
	}

	public final ScreenController getCurrentScreen() {
		return this.navigator.currentScreen;
	}
	
	public final ScreenController getScreenById(int id) {
		return (ScreenController) this.screenById.get(new Integer(id));
	}
	
	/**
	 * An unregistered controller gives a null lookup whose intValue call throws, and the catch
	 * turns that into -1; a null controller takes the same path.
	 */
	private int getScreenId(ScreenController controller) {
		try {
			return ((Integer) this.idByScreen.get(new Integer(controller.hashCode()))).intValue();
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Registering a second controller under an existing id replaces it in screenById, but the
	 * first controller keeps its entry in idByScreen.
	 */
	public final void registerScreen(ScreenController controller, int screenId) {
		screenById.put(new Integer(screenId), controller);
		idByScreen.put(new Integer(controller.hashCode()), new Integer(screenId));
	}
	
	public final void unregisterScreen(ScreenController controller) {
		int screenId;
		if ((screenId = getScreenId(controller)) != -1) {
			screenById.remove(new Integer(screenId));
			idByScreen.remove(new Integer(controller.hashCode()));
		}
	}
	
	public final void showScreen(ScreenController screen) {
		this.navigator.setScreen(screen);
	}
	
	/**
	 * Commands 28 and 1 call exitToMenu first, then onShow before setScreen; command 9 skips
	 * exitToMenu and opens BuddyMenu screen 29 with a localized message.
	 */
	public final void handleMainCommand(int command) {
		if (command == 28) {
				 navigator.exitToMenu();
				getScreenById(6).onShow();
	             navigator.setScreen(getScreenById(6));
				return;
		} else if (command == 1) {
			navigator.exitToMenu();
			getScreenById(2).onShow();
			navigator.setScreen(getScreenById(2));
	        ((BuddyMenu) getScreenById(2)).showMenu(0);
	        return;
		} else if (command == 9) {
			BuddyMenu buddyMenu = (BuddyMenu) getScreenById(2);
			buddyMenu.onShow();
            navigator.setScreen(buddyMenu);
            buddyMenu.showMenu(0);
            buddyMenu.showScreen(29);
			buddyMenu.showMessage(Localization.getString(83));
			return;
		}
	}
	
	public final void handleScreenCommand(ScreenController screen, int command) {
		// Handled before the id switch, so command 29 works from any screen, even an unregistered
		// one; here exitToMenu runs after setScreen.
		if (command == 29) {
			ChatModel chatCtrl = (ChatModel) getScreenById(4);
			chatCtrl.setMode(4);
			navigator.setScreen(chatCtrl);
			navigator.exitToMenu();
			return;
		}

		// Unregistered screens give -1 and reach the default case, which ignores the command.
		switch (getScreenId(screen)) {
		// Same commands as handleMainCommand, but without exitToMenu or onShow, and command 9
		// opens BuddyMenu screen 4 instead of 29.
		case 1: {
			if (command == 28) {
				 navigator.setScreen(getScreenById(6));
				return;
			} else if (command == 1) {
				navigator.setScreen(getScreenById(2));
				((BuddyMenu) getScreenById(2)).showMenu(0);
				return;
			} else if (command == 9) {
				BuddyMenu buddyMenu = (BuddyMenu) getScreenById(2);
				navigator.setScreen(buddyMenu);
                buddyMenu.showMenu(0);
                buddyMenu.showScreen(4);
				buddyMenu.showMessage(Localization.getString(83));
				return;
			}
			break;
		}
		// Chat commands 30, 15 and 17 set chat mode 0, 1 or 3 before switching screens; only 30
		// also calls exitToMenu.
		case 2: {
			BuddyMenu buddyMenu = (BuddyMenu) screen;
			if (command == 2) {
				buddyMenu.showMenu(1);
			} else if (command == 3) {
				buddyMenu.showMenu(5);
			} else if (command == 19) {
				buddyMenu.showScreen(9);
			} else if (command == 20) {
				buddyMenu.showScreen(10);
			} else if (command == 18) {
				buddyMenu.showScreen(6);
			} else if (command == 4) {
				buddyMenu.showMenu(7);
			} else if (command == 5) {
				buddyMenu.showScreen(8);
			} else if (command == 6) {
				buddyMenu.showMenu(2);
			} else if (command == 7) {
				buddyMenu.showMenu(0);
			} else if (command == 8) {
				buddyMenu.showMenu(3);
			} else if (command == 9) {
				buddyMenu.showScreen(4);
			} else if (command == 10) {
                new SettingsForm(navigator);
				navigator.setScreen(getScreenById(3));
			} else if (command == 30) {
				ChatModel chatCtrl = (ChatModel) getScreenById(4);
				chatCtrl.setMode(0);
				navigator.setScreen(chatCtrl);
				navigator.exitToMenu();
			} else if (command == 15) {
				ChatModel chatCtrl = (ChatModel) getScreenById(4);
				chatCtrl.setMode(1);
				navigator.setScreen(chatCtrl);
			} else if (command == 17) {
				ChatModel chatCtrl = (ChatModel) getScreenById(4);
				chatCtrl.setMode(3);
				navigator.setScreen(chatCtrl);
			} else if (command == 22) {
				ChatModel chatCtrl = (ChatModel) getScreenById(4);
				chatCtrl.setStatusText(ChatModel.getStatusText(chatCtrl));
				navigator.setScreen(chatCtrl);
			} else if (command == 23) {
				buddyMenu.showScreen(11);
			} else if (command == 26) {
				EcardController ecardCtrl = new EcardController(navigator, screen);
				navigator.setScreen(ecardCtrl);
			}
			break;
		} 
		// Commands 11 to 14 select settings tabs 0 to 3 in that order.
		case 3: {
			SettingsForm settings = (SettingsForm) screen;
			if (command == 7) {
				navigator.setScreen(getScreenById(2));
				((BuddyMenu) getScreenById(2)).showMenu(0);
		    } else if (command == 11) {
				settings.setTab(0);
			} else if (command == 12) {
				settings.setTab(1);
			} else if (command == 13) {
				settings.setTab(2);
			} else if (command == 14) {
				settings.setTab(3);
			}				
			break;
		} 
		case 4: {
			ChatModel chatCtrl = (ChatModel) screen;
			if (command == 2) {
				navigator.setScreen(getScreenById(2));
				((BuddyMenu) getScreenById(2)).showMenu(5);
			} else if (command == 31) {
				navigator.setScreen(chatCtrl);
    			chatCtrl.showScreen(3);
			} else if (command == 7) {
				navigator.setScreen(getScreenById(2));
				((BuddyMenu) getScreenById(2)).showMenu(0);
			} else if (command == 21) {
				chatCtrl.showScreen(1);
			} else if (command == 18) {
				navigator.setScreen(getScreenById(2));
				((BuddyMenu) getScreenById(2)).showScreen(6);
			}
			break;
		} 
		case 6: {
			if (command == 7) {
				navigator.setScreen(getScreenById(2));
				((BuddyMenu) getScreenById(2)).showMenu(0);
			}
			break;
		} 	
		default:
		}	
	}

}
