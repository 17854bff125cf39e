package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import mybuddy.MainMIDlet;

public final class AlertSound {
	private static AlertSound instance = null;
	
	/**
	 * Gets the single instance of AlertSound.
	 * 
	 * @return single instance of AlertSound
	 */
	public final static AlertSound getInstance() {
		if (instance == null) instance = new AlertSound();
		return instance;
	}
	
	/** The player. */
	private Player player;
	
	/**
	 * Instantiates a new alert sound.
	 */
	private AlertSound() {
		try {
			// If the resource is missing or MIDI is unsupported, player stays null and playAlert
			// and stopAlert do nothing.
			player = Manager.createPlayer(this.getClass().getResourceAsStream("/alert.mid"), "audio/midi");
			player.setLoopCount(1);
			player.realize();
		} catch (Exception e) {
			player = null;
		}
	}
	
	/**
	 * Play alert sound.
	 */
	public final void playAlert() {
		// Checks MainMIDlet's soundOn flag, not Config.soundEnabled.
		if (!MainMIDlet.getInstance().soundOn) return;
		// Runs on its own thread so starting playback does not block the caller. Any running alert
		// is stopped first so it plays from the start.
		new Thread() {
			public final void run() {
				stopAlert();
				try {
					if (player != null) player.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Stop alert sound.
	 */
	public final void stopAlert() {
		if (this.player != null && this.player.getState() == Player.STARTED) {
			try {
				this.player.stop();
				// Deallocating returns the player to REALIZED; a later start prefetches it again.
				this.player.deallocate();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Vibrates, if the user's settings allow it.
	 */
	public final static void vibrate() {
		if (!MainMIDlet.getInstance().vibraOn) return;
		// Vibrates for 500 ms.
		Display.getDisplay(MainMIDlet.getInstance()).vibrate(500);
	}
}
