/*
 * Base for painters: it draws the current screen's two soft-key labels and, through static
 * helpers, the animated loading screen and the screen background. Subclasses set leftLabelPos and
 * rightLabelPos before drawSoftKeys runs. The static colours come from setColors and are shared by
 * every renderer, so setColors should run before drawBackground. The shared animFrame advances
 * once per drawLoadingScreen call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseRenderer implements Painter
{
	
	public int idleColor = 0x445F7D;
	public int selectedColor = 0xFFFFFF;
	
	/**
	 * Each array holds an {x, y} anchor point; a null array or null command throws inside
	 * drawSoftKeys and only that label is skipped.
	 */
	public int[] leftLabelPos;
	public int[] rightLabelPos;
	
	/**
	 * Cycles 0 to 8, so animFrame / 3 picks a dots index from 0 to 2 and each dot count stays for
	 * three frames.
	 */
	public static int animFrame = 0;
	public static String[] loadingDots = { ".", "..", "..." };
	
	public static int bgColor;
	public static int fgColor;
	
	private final static int[] bgImagePos = new int[] { 0, 68 };
	
	public final void drawSoftKeys(Graphics g, CommandScreen ct)
	{
		// An open alert pane hides both labels.
		if(MainCanvas.hasAlertPane()) {
			return;
		}
		
		ImageDrawer.resetClip(g);
		g.setFont(Fonts.smallFont);
		
		try
		{
			g.setColor(ct.isLeftCommandVisible() ? selectedColor : idleColor);
			g.drawString(ct.leftCommand.getLabel(), leftLabelPos[0], leftLabelPos[1], Graphics.LEFT | Graphics.BOTTOM);
			
		}
		catch (Exception e)
		{}
		
		try
		{
			g.setColor(ct.isRightCommandVisible() ? selectedColor : idleColor);
			g.drawString(ct.rightCommand.getLabel(), rightLabelPos[0], rightLabelPos[1], Graphics.RIGHT | Graphics.BOTTOM);
		
		}
		catch (Exception e)
		{}
	}
	
	public final static void drawLoadingScreen(final Graphics g)
	{
		ImageDrawer.resetClip(g);
		g.setColor(0x81C5FF);
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		g.setColor(0x445F7D);
		
		final String s = Localization.getString(93);
		final int height = g.getFont().getHeight();
		g.drawString(s, MainCanvas.width / 2, MainCanvas.height / 2 - height / 2, Graphics.HCENTER | Graphics.TOP);
		
		final int w2 = g.getFont().stringWidth(s);
		
		// This x is the left edge of the centred text above, so the dots extend rightwards without
		// moving the text; frame 5 gives 5 / 3 = 1, two dots.
		g.drawString(s + loadingDots[animFrame / 3], MainCanvas.width / 2 - w2 / 2, MainCanvas.height / 2 - height / 2, Graphics.TOP | Graphics.LEFT);
		
		animFrame++;
		animFrame = animFrame % 9;
	}
	
	public final static void setColors(int bgColor, int fgColor)
	{
		BaseRenderer.bgColor = bgColor;
		BaseRenderer.fgColor = fgColor;
	}
	
	public static void drawBackground(Graphics g)
	{
		// Odd heights round up, for example 205 gives 103, so the two fills reach at least the
		// bottom row.
		int center = MainCanvas.height / 2;
		if (MainCanvas.height % 2 == 1)
			center++;
		
		// When the background is ready, the image is drawn at a fixed offset over a two-colour
		// split; otherwise the image is tiled from the top-left corner in steps of its own width
		// and height.
		if (ImageLoader.isBackgroundReady())
		{
			g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
			// the upper part will be bgColor, the rest fgColor
			g.setColor(bgColor);
			g.fillRect(0, 0, MainCanvas.width, center);
			g.setColor(fgColor);
			g.fillRect(0, center, MainCanvas.width, center);
			g.drawImage(ImageLoader.getBackground(), bgImagePos[0], bgImagePos[1], Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// tile the background image over the whole screen
			g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
			final int w = ImageLoader.getBackground().getWidth();
			final int h = ImageLoader.getBackground().getHeight();
			for (int i = 0; i < MainCanvas.width; i += w)
				for (int ii = 0; ii < MainCanvas.height; ii += h)
					g.drawImage(ImageLoader.getBackground(), i, ii, Graphics.TOP | Graphics.LEFT);
		}
	}

}
