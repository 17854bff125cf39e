/*
 * Draws a popup list over its parent screen's picture, anchored to the right edge when its command
 * is of type OK and to the left otherwise. UP and DOWN move the selection with wraparound, and
 * FIRE marks the selected index as pressed. The next draw shows that item in the pressed color and
 * turns the press into an activation through isPressed. The following update then passes the index
 * to parent.navigate. The panel image is static and shared by every instance, and commands go to
 * the parent.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SubMenu implements ScreenController, Painter
{
    public final CommandScreen parent;
    public Command command;
    private String[] items;
    public int selected;
    private boolean pressed = false;
    private boolean activated = false;
    private int pressedIndex;
    /**
     * panelHeight stays 0 if the image never loads.
     */
    private static Image panelImage;
    private static int panelHeight;
    
    public static final void loadPanelImage()
    {
        // Once an image has loaded, this does nothing. A failed load leaves panelImage null, so
        // draw skips the background.
        if (panelImage != null) return;
        try {
            panelImage = ImageLoader.loadImage("/mybuddy_submenu_panel.png", false);
            panelHeight = panelImage.getHeight();
        } catch (Exception e) {
        }
    }
    
    public SubMenu(CommandScreen parent, String[] items)
    {
        // Registration, under id 5, happens before parent and items are set.
        register();
        this.parent = parent;
        this.items = items;
    }
    
    public void register()
    {
        ScreenManager.getInstance().registerScreen(this, 5);
    }
    
    /** ScreenController */
    public void onPause() { }
    public void onShow() { }
    public boolean leaveFor(ScreenController some)
    {
        return true;
    }
    public void update()
    {
        // Forwards the choice only if draw has already consumed the press through isPressed. FIRE
        // followed by update without a repaint navigates nowhere.
        if (activated) {
            pressed = false;
            activated = false;
            parent.navigate(this, pressedIndex);
        }
    }
    public Painter getPainter()
    {
        return this;
    }
    public void onKeyPressed(int aKey)
    {
        switch (aKey) {
            case Canvas.UP:
                selected--;
                // UP from the first item goes to the last.
                if (selected < 0)
                    selected = items.length - 1;
                break;
            case Canvas.DOWN:
                selected++;
                if (selected >= items.length)
                    selected = 0;
                break;
            case Canvas.FIRE:
                pressedIndex = selected;
                pressed = true;
                // Clearing activated drops an earlier press that has not yet reached update.
                activated = false;
                break;
        }
    }
    public boolean isPressed(int index)
    {
        // It is true once per press, for the pressed index only, so a second draw shows the item
        // in its normal color.
        if (pressed && index == pressedIndex) {
            pressed = false;
            activated = true;
            return true;
        }
        return false;
    }
    public void onNumberKeyPressed(int key) { }
    public void onNumberKeyReleased(int key) { }
    public void onCommand(Command aCommand, Displayable aDisplayable)
    {
        parent.onCommand(aCommand, aDisplayable);
    }

    /** Painter */
    public void draw(Graphics g)
    {
        // draw parent
        try {
            // A failure while drawing the parent is printed, and the menu is still drawn over it.
            parent.getPainter().draw(g);
        } catch (Exception e) { 
            e.printStackTrace(); 
        }
        ImageDrawer.resetClip(g);
        
        int itemsCount = items.length;
        final int itemHeight = 27;
        int spaceY = g.getFont().getHeight();
        // right side
        boolean right = (command.getCommandType() == Command.OK);
        int panelX, panelY, anchor, xText, yText;
        final int textLeft = 47;
        final int textRight = textLeft;
        
        panelX = MainCanvas.width;
        // The panel starts 5 px lower than a bottom-aligned image would.
        panelY = MainCanvas.height - panelHeight + 5;
        
        if (right) {
            anchor = Graphics.RIGHT|Graphics.TOP;
            // The panel rises one itemHeight for every two items beyond four. With 4 items it does
            // not rise, with 5 or 6 it rises 27 px, and with 7 or 8 it rises 54 px.
            for (int i = 4; i < itemsCount; i += 2) {
                panelY -= itemHeight;
            }
            xText = panelX - textRight;
            // This centers the text block between panelY and the screen bottom. With height 320,
            // panelY 250, font height 15 and 4 items, yText is 250 + (70 - 60) / 2 = 255.
            yText = panelY + (MainCanvas.height - panelY - spaceY*itemsCount) / 2;
        } else {
            anchor = Graphics.LEFT|Graphics.TOP;
            for (int i = 4; i < itemsCount; i += 2) {
                panelY -= itemHeight;
            }
            panelX = 0;
            xText = panelX + textLeft;
            yText = panelY + (MainCanvas.height - panelY - spaceY*itemsCount) / 2;
        }
        
        if (panelImage != null) {
            int y = MainCanvas.height - panelHeight;
            // The full image sits at the bottom. Then a 95x40 region of it is repeated every 27 px
            // upward, as long as y stays at or below panelY.
            g.drawImage(panelImage, panelX, y, anchor);
            y -= itemHeight;
            while (y >= panelY) {
                ImageDrawer.drawSpriteRegionAnchored(g, panelImage,
                        panelX, y, 0,0,95,40,anchor);
                y -= itemHeight;
            }
        }
        
        ImageDrawer.resetClip(g);

        for (int i = 0; i < itemsCount; i++) {
            // The pressed color takes priority over the selected color. Calling isPressed here
            // also consumes the press.
            if (isPressed(i)) {
                g.setColor(0xFFBBDD);
            } else if (i == selected) {
                g.setColor(0xFF63AC);
            } else {
                g.setColor(0x445F7D);
            }
            // With HCENTER, xText is the center of each line, 47 px in from the panel's anchored
            // edge.
            g.drawString(items[i], xText, yText, Graphics.HCENTER|Graphics.TOP);
            yText += spaceY;
        }
    }
    
}
