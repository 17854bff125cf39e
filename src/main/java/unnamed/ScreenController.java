package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Central interface for controllers that are interested in controlling user input
 * to the canvas, like key pressed, key released and key repeated.
 * Furthermore they specify the Canvas as a view for the controller.
 */
public interface ScreenController {
	public void onDestroy();
	/**
	 * The Painter returned here is the view this controller draws on.
	 */
	public Painter getCanvas();
	/**
	 * keyCode is passed on as reported by the canvas key events.
	 */
	public void onKeyPressed(int keyCode);
	public void onKeyReleased(int keyCode);
	public void onKeyRepeated(int keyCode);
	public void onCommand(Command command, Displayable displayable);
	/**
	 * Called before this controller is shown.
	 */
	public void onShow();
	public boolean isSameScreen(ScreenController sController);
	public void onPause();
}
