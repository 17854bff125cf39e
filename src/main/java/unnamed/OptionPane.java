/*
 * Shows a modal message or choice pane, either as a Form over high-level screens or as a box
 * painted on the main canvas. Each new pane becomes the canvas alert pane if none is active;
 * otherwise it waits in a shared static queue, and dismiss promotes the next queued pane. next and
 * previous move the selection, while press and handleKey spread a press over two paints before the
 * pane closes. close restores the covered screen, reports to the listener and, with autoClose,
 * dismisses the pane; text-only panes can dismiss themselves after a timer delay.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;

import mybuddy.MainMIDlet;

public final class OptionPane {
    
	/**
	 * Holds the panes waiting behind the active one, in creation order, and also serves as the
	 * lock shared by the constructor and dismiss.
	 */
	private static Vector openPanes = new Vector();
	
	/**
	 * Box centre at (88, 94); with a size of 134 by 136, the box spans x 21 to 155 and y 26 to
	 * 162.
	 */
	private static final int[] buttonPos;
	private static final int[] size = new int[2];

	// optinal settings
	private String[] options;
	private int selected;

	public boolean autoClose;
	public boolean enabled;
	public ResultListener listener;
	
	// internal
	private Timer timer;
	/**
	 * When true and there are no options, paint adds a localized prompt line under the text.
	 */
	private boolean hasFallbackText;
	
	public ChoiceGroup choices;
	
	private Command okCommand = CommandScreen.cmdOk;
	/**
	 * The screen that was current when the pane was created; close switches back to it.
	 */
	private Displayable previous;

	// press callback...
	public boolean pendingSelect = false;
	public boolean confirmed = false;
	/**
	 * press records the selected index here, and handleKey only advances the press for this same
	 * index.
	 */
	public int pressedIndex;
	
	// used for displaying.
	private static final Font font;
	private static final int lineHeight;
	/**
	 * Wrapped text for the canvas path; it stays null when the pane is shown as a Form.
	 */
	private String[] lines;
	
	static {
		buttonPos = new int[] { 88, 94 };
		size[0] = 134;
		size[1] = 136;
		
		font = Font.getDefaultFont();
		lineHeight = font.getHeight();
	}
	
	public OptionPane(String text, String[] options) {
		this(text, null, options, 0);
	}

	public OptionPane(String text, String btnText, String[] options) {
		this(text, btnText, options, 0);
	}

	/**
	 * Text-only pane that dismisses itself after 3000 ms.
	 */
	public OptionPane(String text) {
		this(text, 3000);
	}

	/**
	 * Passes no options and a selection of -1. A duration of -1 means no timer, so the pane shows
	 * the fallback prompt line and stays until it is closed.
	 */
	public OptionPane(String text, int duration) {
		this(text, null, null, -1);

		// show automatically dismiss this.
		if (duration != -1) {
			timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					// A pane shown as a Form closes, giving back the screen it covered.
					if (lines == null) {
						close(-1);
					} else {
						dismiss();
					}
				}
			};
			// Runs once on the timer thread; dismiss cancels it if the pane goes away first.
			timer.schedule(task, duration);
		}

		// has text
		else {
			hasFallbackText = true;
		}
	}

	public OptionPane(String text, String btnText,
			String[] options, int selected) {
		synchronized (openPanes) {
			// Set here for choice panes; the duration constructor sets it to true for untimed text
			// panes.
			hasFallbackText = options != null;
			this.options = options;
			this.selected = selected;
			this.previous = MainMIDlet.getInstance().getCurrentDisplayable();

			autoClose = true;
			enabled = true;

			Displayable currScreen = MainMIDlet.getInstance()
					.getCurrentDisplayable();
			// If a high-level Screen is current, the pane builds a Form holding the choices or
			// text and an OK command; otherwise the text is wrapped to the box width for paint.
			if (currScreen instanceof Screen) {
				Form choiceScreen = new Form("");
				if(options != null) {
					if (btnText != null) {
						choices = new ChoiceGroup(
								text + "\n" + btnText, Choice.EXCLUSIVE,
								options, null);
					} else {
						choices = new ChoiceGroup(text, Choice.EXCLUSIVE,
								options, null);
					}
					// selected must be a valid option index here; the two- and three-argument
					// constructors pass 0.
					choices.setSelectedIndex(selected, true);
					choiceScreen.append(choices);
				}
				else {
					choiceScreen.append(text);
					if (btnText != null) {
						choiceScreen.append("\n");
						choiceScreen.append(btnText);
					}
				}

				choiceScreen.addCommand(okCommand);
				// The command confirms whatever the ChoiceGroup currently has selected.
				choiceScreen.setCommandListener(new CommandListener() {
					public void commandAction(Command cmd, Displayable d) {
						confirm();
					}
				});

				MainMIDlet.getInstance().setDisplayable(choiceScreen);
			} else {
				Vector wordsToDisplay = new Vector();

				// The text and the button text are wrapped together into one list of lines, 134
				// pixels wide in the default font.
				TextUtil.wrapText(text, wordsToDisplay, size[0], font);
				if (btnText != null) {
					TextUtil.wrapText(btnText, wordsToDisplay, size[0], font);
				}

				// store wrapped lines
				lines = new String[wordsToDisplay.size()];
				for (int i = 0; i < lines.length; i++) {
					lines[i] = (String) wordsToDisplay.elementAt(i);
				}
			}

			// This runs inside the lock, so two panes created at once cannot both become the alert
			// pane.
			if (!MainCanvas.hasAlertPane()) {
				MainCanvas.setAlertPane(this);
			} else {
				openPanes.addElement(this);
			}
		}
	}
	
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[OptionPane ");
		buf.append("[");
		for (int i = 0; lines != null && i < lines.length; i++) {
			buf.append(lines[i] + "|");
		}
		buf.append("]");
		
		if (options != null) {
			buf.append("[");
			for (int i=0;i<options.length;i++) {
				buf.append(options[i] + ",");
			}
			buf.append("]");
		}
		
		return buf.toString();
	}

	/**
	 * Form panes read the ChoiceGroup and canvas panes read selected; text-only panes have no
	 * selection.
	 */
	public final String getSelectedText() {
		if (options == null) {
			return "";
		} else if (choices != null) {
			return choices.getString(choices.getSelectedIndex());
		} else {
			return options[selected];
		}
	}

	public final int getSelectedIndex() {
		if (options == null) {
			return -1;
		} else if (choices != null) {
			return choices.getSelectedIndex();
		} else {
			return selected;
		}
	}

	/**
	 * Wraps around: with three options, next from 2 goes to 0, and previous from 0 goes to 2.
	 */
	public final void next() {
		if (!enabled)
			return;

		if (options != null) {
			selected++;
			if (selected >= options.length)
				selected = 0;
		}
	}

	public final void previous() {
		if (!enabled)
			return;

		if (options != null) {
			selected--;
			if (selected < 0)
				selected = options.length - 1;
		}
	}

	/**
	 * A choice pane does not close at once; the press is armed here and completed by handleKey
	 * during painting. A text pane closes straight away.
	 */
	public final void press() {
		if (!enabled)
			return;

		if (options != null) {
			pendingSelect = true;
			confirmed = false;
			pressedIndex = getSelectedIndex();
		} else {
			confirm();
		}
	}

	/**
	 * Called by paint for each option. The first call with the pressed index moves from pending to
	 * confirmed and returns true, so that option is drawn highlighted; the matching call in the
	 * next paint closes the pane with that index.
	 */
	public final boolean handleKey(int idx) {
		if (pendingSelect && idx == pressedIndex) {
			pendingSelect = false;
			confirmed = true;
			return true;
		} else if (confirmed && idx == pressedIndex) {
			pendingSelect = false;
			confirmed = false;
			close(pressedIndex);
			return false;
		} else {
			return false;
		}
	}

	public final void confirm() {
		close(getSelectedIndex());
	}

	/**
	 * A disabled pane ignores closing. Choice panes pass cmd to the listener, while text panes
	 * report 0: through dismiss when autoClose is set, or directly and only once otherwise, after
	 * which the listener is cleared.
	 */
	public final void close(int cmd) {
		if (!enabled)
			return;

		if (previous != null) {
			MainMIDlet.getInstance().setDisplayable(previous);
		}

		if (options != null && listener != null) {
			listener.onResult(this, cmd);
		}

		if (autoClose) {
			dismiss();
		} else if (options == null) {
			if (listener != null) {
				listener.onResult(this, 0);
				listener = null;
			}
		}
	}

	/**
	 * Synchronized with the constructor on openPanes so the active pane and the queue change
	 * together, also when called from the timer thread. Cancelling the timer keeps a timed dismiss
	 * from firing after a manual one. A pane still waiting in the queue only leaves the queue.
	 */
	public final void dismiss() {
		synchronized (openPanes) {

			if (timer != null) {
				timer.cancel();
			}

			// for text-style pane.
			if (options == null) {
				if (listener != null) {
					// notify listener.
					listener.onResult(this, 0);
				}
			}

			// dismiss this pane: a queued one leaves the queue, the current one makes way.
			if (!openPanes.removeElement(this)) {
				// removeElement failing means this pane was the active one, so the canvas slot is
				// cleared before the first queued pane is promoted.
				MainCanvas.setAlertPane(null);

				// show the next queued pane.
				if (openPanes.size() > 0) {
					OptionPane nextPane = (OptionPane) openPanes.elementAt(0);
					openPanes.removeElementAt(0);
					MainCanvas.setAlertPane(nextPane);
				}
			}

		}
	}

	/**
	 * Lines start at the box top, each drawn one lineHeight below the previous, followed by the
	 * options or the fallback prompt.
	 */
	public final void paint(Graphics g) {
		
		ImageDrawer.resetClip(g);
		g.setColor(0xFFB3D6);
		g.fillRect(buttonPos[0] - size[0] / 2, buttonPos[1] - size[1] / 2,
				size[0], size[1]);

		g.setColor(0x445F7D);
		int x = MainCanvas.width / 2;
		int y = buttonPos[1] - size[1] / 2;

		if (enabled) {
			for (int i = 0, n = lines.length; i < n; i++) {
				g.drawString(lines[i], x, y += lineHeight,
						Graphics.TOP | Graphics.HCENTER);
			}

			if (options != null) {
				for (int i = 0, n = options.length; i < n; i++) {
					// This call can close the pane on the second paint after a press; the pressed
					// option gets the light highlight colour for one paint.
					if (handleKey(i)) {
						g.setColor(0xFFBBDD);
					} else if (i == selected) {
						g.setColor(0xE73488);
					} else {
						g.setColor(0x445F7D);
					}
					g.drawString(options[i], x, y += lineHeight,
							Graphics.TOP | Graphics.HCENTER);
				}
			} else if (hasFallbackText) {
				g.setColor(0xE73488);
				g
						.drawString(Localization.getString(87),
								x, y += lineHeight, Graphics.TOP
										| Graphics.HCENTER);
			}
		} else {
			// A disabled pane shows only a single localized string near the box centre.
			g.drawString(
					Localization.getString(93), 
					buttonPos[0],
					buttonPos[1] - g.getFont().getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

}
