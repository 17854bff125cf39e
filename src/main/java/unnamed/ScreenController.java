package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Central interface for controllers that are interested in controlling user input
 * to the canvas, like game actions and the number keys pressed and released.
 * Furthermore they specify the Canvas as a view for the controller.
 */
public interface ScreenController {
	/**
	 * Called by the canvas on every frame.
	 */
	public void update();
	/**
	 * The Painter returned here is the view this controller draws on.
	 */
	public Painter getPainter();
	/**
	 * gameAction is the Canvas game action of the pressed key (UP, DOWN, LEFT, RIGHT or FIRE).
	 */
	public void onKeyPressed(int gameAction);
	/**
	 * keyCode is passed on as reported by the canvas key events: the digits, star and pound.
	 */
	public void onNumberKeyPressed(int keyCode);
	public void onNumberKeyReleased(int keyCode);
	public void onCommand(Command command, Displayable displayable);
	/**
	 * Called before this controller is shown.
	 */
	public void onShow();
	/**
	 * Called when the canvas leaves this controller for next; true lets it show next at once.
	 */
	public boolean leaveFor(ScreenController next);
	public void onPause();
}
