/*
 * Paints the chat screens for a ChatModel and picks the layout from chatModel.mode on every draw.
 * Modes 0 and 5 show the local avatar with its speech bubble. Modes 1 to 3 show it with a wrapped
 * status line and animated dots. Mode 4 shows each member's avatar and the local avatar with their
 * bubbles, plus the emoticon grid when screenState is 2. Any other mode paints nothing. Every
 * speech bubble goes through drawBubbleText, which translates the Graphics to a clamped anchor,
 * draws the bubble art and clipped lines, then translates back.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatScreen extends BaseRenderer
{
  public ChatModel chatModel;

  /**
   * Sprite region as x, y, width and height in ImageDrawer.miscImage, drawn at each soft key
   * position when the mode is not 2.
   */
  private static final int[] tailIconBounds = new int[] { 53, 7, 15, 9 };

  /**
   * Top-left of the bubble image relative to the bubble anchor; buttonPositions is added to it to
   * place the icon inside the bubble.
   */
  private static final int[] arrowOffset = new int[] { -22, -49 };
  private static final int[][] buttonPositions = { { 57, 56 }, { 89, 56 } };
  private static final int[][] buttonIconBounds = { {83, 0, 17, 20}, { 100, 0, 17, 20 } };

  /**
   * Text clip as x, y, width and height relative to the anchor. The width of 100 is also the wrap
   * width in drawStatus, and lines below the 53-pixel height are clipped away.
   */
  private static final int[] textArea = {-20, -48, 100, 53};
  /**
   * Lowest and highest allowed anchor x: an anchor at 12 is moved to 27, and one at 120 is moved
   * to 89.
   */
  private static final int[] textClipX = {27, 89};
  private static final int[] tailPosition = {72, 4};

  public static final int[] emoticonPanelOrigin = { 62, 116 };
  /**
   * The first emoticon cell's x and y, then the highlight's width and height; cellSize is the step
   * between cells in a five-column grid.
   */
  private static final int[] selectionBounds = { 6, 65, 32, 32 };
  private static final int[] cellSize = { 33, 33 };
  private static final int[] emoticonsPosition = { 0, 57 };
  private static final int[] keyboardIconPosition = { 7, 66 };

  public static int shadowColor = 0;
  public static int textColor = 16777215;

  private Image bubbleImage;
  private Image emoticonImage;

  /**
   * Shared by every instance and advanced once per drawStatus call, cycling from 0 to 8. Dividing
   * by 3 picks the dots, so frames 0-2 show one dot, frames 3-5 two and frames 6-8 three.
   */
  private static int dotsFrame = 0;
  private static String[] statusDots = new String[] {
      ".", "..", "..."};

  public ChatScreen(ChatModel model)
  {
    this.chatModel = model;
    this.leftLabelPos = new int[] {6, 192};
    this.rightLabelPos = new int[] {153, 192};

    // If the emoticon panel fails to load, the error is only printed and emoticonImage stays null.
    try
    {
      emoticonImage = ImageLoader.loadImage("/mybuddy_emoticon_panel.png");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void draw(Graphics g)
  {
    int mode = chatModel.mode;

    if ((mode == 0) || (mode == 5))
    {
      drawBackground(g);
      drawButtons(g, chatModel);
      Avatar helpAvatar = Avatar.getInstance();
      // In this layout the avatar is painted at a fixed 12,52, but its bubble follows the avatar's
      // own posX and posY.
      helpAvatar.paintDefault(g, 12, 52);

      if (helpAvatar.textLines != null)
      {
        drawBubble(g, helpAvatar.textLines, helpAvatar.posX, helpAvatar.posY);
      }
    }
    else
    {
      if ((mode != 1) && (mode != 2) && (mode != 3))
      {
        if (mode == 4)
        {
          drawBackground(g);
          drawButtons(g, chatModel);
          Enumeration enumFriends = this.chatModel.getMembers();

          // Any exception while painting members is swallowed here, so the local avatar and the
          // emoticon panel are still drawn.
          if (enumFriends != null)
          try
          {
            while (enumFriends.hasMoreElements())
            {
              Avatar friendAvatar = (Avatar)enumFriends.nextElement();
              friendAvatar.paintDefault(g, friendAvatar.posX, friendAvatar.posY);

              if (friendAvatar.textLines != null)
              {
                // Members pass their queued-text flag so the tail marker can appear; the local
                // avatar goes through drawBubble, which never draws it.
                drawBubbleText(g, friendAvatar.textLines, friendAvatar.posX, friendAvatar.posY, friendAvatar.hasQueuedText());
              }
            }
          }
          catch (Exception e) {}

          Avatar meAvatar = Avatar.getInstance();
          meAvatar.paintDefault(g, meAvatar.posX, meAvatar.posY);

          if (meAvatar.textLines != null) {
            drawBubble(g, meAvatar.textLines, meAvatar.posX, meAvatar.posY);
          }

          if (chatModel.screenState == 2)
            drawEmoticonPanel(g);
        }
      }
      else
      {
        drawBackground(g);
        drawButtons(g, chatModel);
        Avatar avatar = Avatar.getInstance();
        avatar.paint(g, "", 12, 52);
        // The status bubble is drawn first at 12,52; the avatar's own text bubble, if it has one,
        // is drawn at the same spot afterwards and covers it.
        drawStatus(g, mode);

        if (avatar.textLines != null)
        {
          drawBubble(g, avatar.textLines, 12, 52);
        }
      }
    }
  }

  private void drawLines(Graphics g, String[] lines)
  {
    drawBubble(g, lines, 12, 52);
  }

  /**
   * Draw the status to the single-[1:1] player screen
   */
  public final void drawStatus(Graphics graphics, int mode)
  {
    // Stays empty in mode 2 when connectionState is not 1, 2 or 3, which leaves only the dots
    // line.
    String status = "";

    if (mode == 1)
    {
      status = Localization.getString(60);
    }
    else
    {
      if (mode == 2)
      {
        switch (chatModel.connectionState)
        {
          case 1:
          {
            status = Localization.getString(16);
            break;
          }
          case 2:
          {
            status = Localization.getString(59);
            break;
          }
          case 3:
          {
            status = Localization.getString(18);
            break;
          }
        }
      }
      else if (mode == 3)
      {
        status = Localization.getString(61);
      }
    }

    String dots = Localization.getString(93) + statusDots[(dotsFrame / 3)];
    dotsFrame += 1;
    dotsFrame %= 9;

    Vector statusVec = new Vector();
    // Both strings are wrapped into one vector at the text area width, with the status lines first
    // and the dots last.
    TextUtil.wrapText(status, statusVec, textArea[2], Fonts.boldFont);
    TextUtil.wrapText(dots, statusVec, textArea[2], Fonts.boldFont);
    String[] statusLine = new String[statusVec.size()];

    for(int i = 0; i < statusLine.length; i++)
    {
      statusLine[i] = (String)statusVec.elementAt(i);
    }

    // Draw it onto the chat UI
    drawLines(graphics, statusLine);
  }

  public static final void drawBackground(Graphics graphics)
  {
    if (ImageLoader.getBackground() != null)
    {
      BaseRenderer.drawBackground(graphics);
    }
    else
    {
      ImageDrawer.resetClip(graphics);
      graphics.setColor(3355443);
      graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
    }
  }

  public final void drawBubble(Graphics graphics, String[] lines, int x, int y)
  {
    drawBubbleText(graphics, lines, x, y, false);
  }

  public final void drawBubbleText(Graphics graphics, String[] lines, int x, int y, boolean queued)
  {
    // Set up the bubble font
    graphics.setFont(Fonts.boldFont);
    ImageDrawer.resetClip(graphics);

    int spacing = graphics.getFont().getHeight() - 3;

    // Set the default bubble text colour
    graphics.setColor(4473924);

    // Keep the bubble within its horizontal bounds
    if (x < textClipX[0])
      x = textClipX[0];
    else if (x > textClipX[1])
      x = textClipX[1];

    int baseX = x;
    int baseY = y;
    // From here on, bubble coordinates are relative to the clamped anchor. The translate is undone
    // after the catch, so an exception while drawing cannot leave the Graphics shifted.
    graphics.translate(baseX, baseY);

    try
    {
      if (bubbleImage == null)
        bubbleImage = ImageLoader.loadImage("/mybuddy_chat_bubble.png");

      // Draw the background (speech bubble)
      graphics.drawImage(bubbleImage, arrowOffset[0], arrowOffset[1], Graphics.TOP | Graphics.LEFT);
      // Icon from miscImage placed inside the bubble at arrowOffset plus buttonPositions[0], which
      // is 35,7 relative to the anchor.
      ImageDrawer.drawSpriteRegion(graphics, ImageDrawer.miscImage, arrowOffset[0] + buttonPositions[0][0],
                                   arrowOffset[1] + buttonPositions[0][1],
                                   buttonIconBounds[0][0], buttonIconBounds[0][1],
                                   buttonIconBounds[0][2], buttonIconBounds[0][3]);

      // Draw the chat text
      graphics.setClip(textArea[0], textArea[1], textArea[2], textArea[3]);

      int textY = textArea[1];

      for (String line : lines)
      {
        graphics.drawString(line, textArea[0], textY, Graphics.TOP | Graphics.LEFT);
        textY += spacing;
      }

      // If there is queued text waiting to be scrolled
      // to the current UI let's draw the tail in
      if (queued)
      {
        // The clip is reset so the marker can draw outside the text area. Rows of 7, 5, 3 and 1
        // pixels make a downward triangle: with tailPosition 72,4 they run from x 71-77 at y 3
        // down to x 74 at y 6.
        ImageDrawer.resetClip(graphics);
        graphics.setColor(0);
        int pX = tailPosition[0];
        int pY = tailPosition[1];
        graphics.fillRect(pX - 1, pY - 1, 7, 1);
        graphics.fillRect(pX + 0, pY + 0, 5, 1);
        graphics.fillRect(pX + 1, pY + 1, 3, 1);
        graphics.fillRect(pX + 2, pY + 2, 1, 1);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    graphics.translate(-baseX, -baseY);
  }

  public final void drawEmoticonPanel(Graphics graphics)
  {
    int index = this.chatModel.listCursor;

    ImageDrawer.resetClip(graphics);
    graphics.drawImage(this.emoticonImage, emoticonsPosition[0], emoticonsPosition[1], Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(ImageLoader.getEmoticonIcons(), keyboardIconPosition[0], keyboardIconPosition[1], Graphics.TOP | Graphics.LEFT);

    // The cursor maps onto a five-column grid. Index 7 is column 2, row 1, so the box starts at
    // 6+66=72, 65+33=98.
    int selectedX = selectionBounds[0] + index % 5 * cellSize[0];
    int selectedY = selectionBounds[1] + index / 5 * cellSize[1];

    graphics.setColor(16737196);
    // Two rectangles, the second inset by one pixel, give a two-pixel highlight border inside the
    // 32 by 32 cell.
    graphics.drawRect(selectedX, selectedY, selectionBounds[2] - 1, selectionBounds[3] - 1);
    graphics.drawRect(selectedX + 1, selectedY + 1, selectionBounds[2] - 3, selectionBounds[3] - 3);
  }

  public final void drawButtons(Graphics graphics, ChatModel chatModel)
  {
    // Nothing to draw while an alert is shown
    if (MainCanvas.hasAlertPane())
      return;

    Command rightLabel = chatModel.rightCommand;
    Command leftLabel = chatModel.leftCommand;

    // Mode 2 draws the command labels as text in the bottom corners. A command the display accepts
    // is drawn once in selectedColor. Otherwise the label is drawn in textColor one pixel down and
    // to the right, then in shadowColor at the base position.
    if (chatModel.mode == 2)
    {
      ImageDrawer.resetClip(graphics);

      if (leftLabel != null)
      {
        if (chatModel.isLeftCommandVisible())
        {
          graphics.setColor(selectedColor);
          graphics.drawString(leftLabel.getLabel(), 4, MainCanvas.height - 3 + 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
          graphics.setColor(textColor);
          graphics.drawString(leftLabel.getLabel(), 4, MainCanvas.height - 3 + 1, Graphics.BOTTOM | Graphics.LEFT);

          graphics.setColor(shadowColor);
          graphics.drawString(leftLabel.getLabel(), 3, MainCanvas.height - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
      }

      if (rightLabel != null)
      {
        if (chatModel.isRightCommandVisible())
        {
          graphics.setColor(selectedColor);
          graphics.drawString(rightLabel.getLabel(), MainCanvas.width - 3 + 1, MainCanvas.height - 3 + 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else
        {
          graphics.setColor(textColor);
          graphics.drawString(rightLabel.getLabel(), MainCanvas.width - 3 + 1, MainCanvas.height - 3 + 1, Graphics.BOTTOM | Graphics.RIGHT);

          graphics.setColor(shadowColor);
          graphics.drawString(rightLabel.getLabel(), MainCanvas.width - 3, MainCanvas.height - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
    }
    else
    {
      // Other modes draw the same miscImage icon on each side whose command is set, whatever its
      // label.
      if (leftLabel != null)
      {
        chatModel.isLeftCommandVisible();
        ImageDrawer.drawSpriteRegion(graphics, ImageDrawer.miscImage, this.leftLabelPos[0],
                                     this.leftLabelPos[1], tailIconBounds[0],
                                     tailIconBounds[1], tailIconBounds[2],
                                     tailIconBounds[3]);
      }

      if (rightLabel != null)
      {
        chatModel.isRightCommandVisible();
        ImageDrawer.drawSpriteRegion(graphics, ImageDrawer.miscImage, this.rightLabelPos[0],
                                     this.rightLabelPos[1], tailIconBounds[0],
                                     tailIconBounds[1], tailIconBounds[2],
                                     tailIconBounds[3]);
      }
    }
  }
}
