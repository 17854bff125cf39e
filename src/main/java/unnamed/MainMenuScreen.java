/*
 * Draws a BuddyMenu: a filled background, a menu panel built from slices of one image, the item
 * labels centred in a column, and the soft keys. On screen 7, when item 1 is selected, left and
 * right arrows appear beside it unless the chat screen's interval is at its minimum or maximum.
 * Nothing is drawn while the menu has no items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseRenderer
{
  /**
   * These statics are computed once, when the class loads, from MainCanvas.width,
   * MainCanvas.height and Fonts.largeFont, so those must be set before this class is first used.
   */
  private static final int[] clipRect = {0, 0, MainCanvas.width, MainCanvas.height};
  private static final int lineHeight = Fonts.largeFont.getHeight();
  private static final int[] panelOffset = { 10, 15, 20};
  private static final int centerX = MainCanvas.width / 2;
  /**
   * Centre of the first item line: 15 + 18 = 33 pixels from the top.
   */
  private static final int firstLineY = panelOffset[1] + 18;
  private static final int[] arrowLeftBounds = new int[] { 57, 0, 4, 7 };
  private static final int[] arrowRightBounds = new int[] { 53, 0, 4, 7 };

  private Image panelImage;
  private BuddyMenu model;

  public MainMenuScreen(BuddyMenu model)
  {
    this.model = model;
    leftLabelPos = new int[] {5, 200};
    rightLabelPos = new int[] {171, 200};

    try
    {
      // On failure panelImage stays null and the panel is skipped.
      panelImage = ImageLoader.loadImage("/mybuddy_menu_panel.png", false);
    }
    catch (Exception e)
    {
      // IO Error loading this panel
    }
  }

  public final void draw(Graphics g)
  {
    String[] items = model.menuItems;

    if (items == null)
    {
      return;
    }

    int currentMenuItem = model.selectedIndex;

    ImageDrawer.resetClip(g);
    g.setColor(8504831);
    g.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);

    // Render the panel into which we'll draw the menu items
    g.translate(panelOffset[0], panelOffset[1]);

    // Draw parts of the menu panel
    try
    {
      // The 45-pixel middle slice starting at x 11 is repeated at 45, 79 and 113, each copy
      // overlapping the one before by 11 pixels. The 15-pixel edge at 145 ends the panel 160
      // pixels from its offset.
      if (panelImage != null)
      {
        // Left hand side
        ImageDrawer.drawSpriteRegion(g, panelImage, 0, 0, 0, 0, 45, 163);
        // Centre segments so that it can be scaled to accomodate
        ImageDrawer.drawSpriteRegion(g, panelImage, 45, 0, 11,0, 45, 163);
        ImageDrawer.drawSpriteRegion(g, panelImage, 79, 0, 11,0, 45, 163);
        ImageDrawer.drawSpriteRegion(g, panelImage, 113, 0, 11,0, 45, 163);
        // Perimeter & shadow as at right hand edge
        ImageDrawer.drawSpriteRegion(g, panelImage, 145, 0, 45,0, 15, 163);
      }
    }
    catch (Exception e1)
    {
      // There was a problem drawing a segment
    }

    // Reset coordinates and clip
    g.translate(-panelOffset[0], -panelOffset[1]);
    ImageDrawer.resetClip(g);
    int s = items.length;

    // A pending match takes precedence over the selection highlight, and every other item uses the
    // small font.
    for (int i = 0; i < s; i++)
    {
      // Printing current selected menu item in Orange
      if (model.matchesPending(i))
      {
        g.setColor(16759773);
        g.setFont(Fonts.largeFont);
      }
      else
      {
        if (i == currentMenuItem)
        {
          g.setColor(16737196);
          g.setFont(Fonts.largeFont);
        }
        else
        {
          g.setColor(4480893);
          g.setFont(Fonts.smallFont);
        }
      }
      // Each label's top is moved up by half its own font's height, so its middle sits on
      // firstLineY + i * lineHeight whichever font it uses.
      g.drawString(items[i], centerX, firstLineY + (i * lineHeight) - (g.getFont().getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
    }

    if (model.screenId == 7)
    {
      if (currentMenuItem == 1)
      {
        // Screen 4 is read as a ChatModel to test the interval limits.
        ChatModel chat = (ChatModel)ScreenManager.getInstance().getScreenById(4);

        if(!chat.isMinInterval())
        {
          ImageDrawer.drawSpriteRegionAnchored(g, ImageDrawer.miscImage, 20, (firstLineY - 2) + (currentMenuItem * lineHeight),
                                               arrowLeftBounds[0], arrowLeftBounds[1], arrowLeftBounds[2],
                                               arrowLeftBounds[3], Graphics.TOP | Graphics.VCENTER);
        }

        if (!chat.isMaxInterval())
        {
          ImageDrawer.drawSpriteRegionAnchored(g, ImageDrawer.miscImage, 152, (firstLineY - 2) + (currentMenuItem * lineHeight),
                                               arrowRightBounds[0], arrowRightBounds[1], arrowRightBounds[2],
                                               arrowRightBounds[3], Graphics.TOP | Graphics.VCENTER);
        }
      }
    }

    drawSoftKeys(g, model);
  }
}
