/*
 * Draws a form item showing a bordered bar filled in proportion to value over maxValue, aligned to
 * the bottom of its content area. create fixes every size once, and setValue stores a new value
 * and asks for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class ProgressItem extends CustomItem implements ValueView
{
	private int minContentHeight;
	private int prefContentHeight;
	private int minContentWidth;
	private int prefContentWidth;
	private int barColor = 0x92EB00;
	private int borderColor = 0x666666;
	private int barWidth = 0;
	private int barHeight = 0;
	private int barX = 0;
	public int value = 0;
	private int maxValue = 0;


	private ProgressItem(String aLabel)
	{
		super(aLabel);
	}

	/**
	 * The minimum content width is aMaxValue + 2, not aMinWidth. The preferred and minimum heights
	 * both equal aBarHeight.
	 */
	public static ProgressItem create(String aLabel, int aValue, int aMaxValue, int aMinWidth,
	                                  int aMinHeight, int aWidth, int aBarHeight)
	{
		ProgressItem ret = new ProgressItem(aLabel);
		ret.prefContentWidth = aWidth;
		ret.barWidth = aWidth;
		ret.barHeight = aBarHeight;
		ret.barX = 0;
		ret.prefContentHeight = aBarHeight;
		ret.minContentWidth = aMaxValue + 2;
		ret.minContentHeight = aBarHeight;
		ret.value = aValue;
		ret.maxValue = aMaxValue;
		ret.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_TOP);
		return ret;
	}

	public void setValue(int aValue)
	{
		value = aValue;
		repaint();
	}

	public void paint(Graphics aGc, int w, int h)
	{
		// Bottom-aligning the bar leaves any extra height given by the form above it.
		int y = h - barHeight;
		// Integer division, so barWidth 100, value 30 and maxValue 60 give a fill of 50 px.
		int barw = (barWidth*value) / maxValue;
		aGc.setColor(borderColor);
		aGc.drawRect(barX, y, barWidth-1, barHeight-1);
		if (barw > 0)
		{
			aGc.setColor(barColor);
			// The fill sits one pixel inside the border on each side, hence barw - 2 and barHeight
			// - 2.
			aGc.fillRect(barX+1, y+1, barw-2, barHeight-2);
		}
	}

	public int getMinContentHeight()
	{
		return minContentHeight;
	}

	public int getMinContentWidth()
	{
		return minContentWidth;
	}

	public int getPrefContentHeight(int w)
	{
		return prefContentHeight;
	}

	public int getPrefContentWidth(int h)
	{
		return prefContentWidth;
	}

}
