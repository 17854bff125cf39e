package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Avatar editor with four tabs: 0 is the avatar as a 2x2 grid, 1 is hair, 2 is shirt and 3 is
 * bottom. The starting values are kept for cancel and for change detection.
 */
public final class SettingsForm extends CommandScreen
{
    private Avatar settings;
    private AvatarPanel avatarView;
    public int tab;
    private boolean avatarReloadNeeded = true;
    private boolean faceReloadNeeded = true;
    private final int originalFace;
    private final int originalHair;
    private final int originalShirt;
    private final int originalBottom;
    public boolean busy;

    public SettingsForm(MainCanvas parent)
    {
        super(parent); 
        settings = Avatar.getInstance();
        originalFace = settings.faceItem;
        originalHair = settings.hairItem;
        originalShirt = settings.shirtItem;
        originalBottom = settings.bottomItem;
        // tab is already 0 and avatarView is still null here, so this neither reloads images nor
        // loads an icon.
        setTab(0);
    }
    
    public void onShow()
    {
        // A fresh panel is created on every show and dropped when the screen is left.
        avatarView = new AvatarPanel(this);
    }

    public boolean leaveFor(ScreenController another)
    {
        // Dropping the panel before System.gc() lets its images be collected. getPainter returns
        // null until the next onShow.
        avatarView = null;
        ScreenManager.getInstance().unregisterScreen(this);
        System.gc();
        
        final ScreenController next = another;
        Thread t = new Thread() {
                public void run() {
                    // waiting 4 sec, to allow images release
                    try { Thread.sleep(4000); } catch (Exception e) { e.printStackTrace(); }
                    display.loadScreen(next);
                }
            };
        t.start();
        
        // don't allow device to switch immediatly
        // must wait for delayed screen loading
        return false;
    }

    public void onPause()
    {
    }
    
    public void initScreen()
    {
        ScreenManager.getInstance().registerScreen(this, 3);
    }

    public Painter getPainter()
    {
        return avatarView;
    }

    public void setTab(int tabIndex)
    {
        // Leaving tab 0 for another tab starts an avatar reload. tab is compared before it is
        // updated.
        if (tab == 0 && tabIndex != 0) {
            reloadAvatar();
        }
        
        if (avatarView!=null) {
            avatarView.loadIcon( ImageLoader.isGuyFace(getFace()) , tabIndex);
        }
        tab = tabIndex;
        display.repaint();
        setCommand(cmdOk);
        setCommand(cmdBack);
    }

    public final void reloadAvatar()
    {
        // busy blocks keys and commands until the background reload finishes. A full image reload
        // takes priority, and the face is reloaded only if no full reload is pending; each call
        // does at most one of the two.
        busy = true;
        Thread t = new Thread() {
                public void run() {
                    if (avatarReloadNeeded) {
                        System.out.println("reloadAvatarImages");
                        avatarView.loadImages(ImageLoader.isGuyFace(getFace()));
                        avatarReloadNeeded = false;
                    } else if (faceReloadNeeded) {
                        System.out.println("reloadAvatarFace");
                        avatarView.reloadFace(ImageLoader.isGuyFace(getFace()));
                        faceReloadNeeded = false;
                    }
                    busy = false;
                }
            };
        t.start();
    }
    
    public void update()
    {
    }

    public void onKeyPressed(int aKey)
    {
        // Input is ignored while a reload thread runs.
        if (busy) {
            return;
        }
        
        int temp;
        switch (tab)
        {
            case 0:
                // avatar & bg
                // change avatar and background
                int avatar = getFace();
                temp = avatar;
                switch (aKey) {
                    case Canvas.UP:
                        if (avatar == 2 || avatar == 3) {
                            avatar = avatar - 2;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (avatar == 0 || avatar == 2) {
                            avatar = avatar + 1;
                        }
                        break;
                    case Canvas.LEFT:
                        if (avatar == 1 || avatar == 3) {
                            avatar = avatar - 1;
                        }
                        break;
                    case Canvas.DOWN:
                        if (avatar == 0 || avatar == 1) {
                            avatar = avatar + 2;
                        }
                        break;
                    case Canvas.FIRE:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 12);
                        break;
                }
                // Crossing the isGuyFace boundary needs a full image reload. Any other change
                // needs only a face reload.
                if (ImageLoader.isGuyFace(avatar) && !ImageLoader.isGuyFace(temp) ||
                    !ImageLoader.isGuyFace(avatar) && ImageLoader.isGuyFace(temp)) {
                    avatarReloadNeeded = true;
                }
                if (avatar != temp) {
                    faceReloadNeeded = true;
                    settings.faceItem = avatar;
                }
                break;
            // Hair cycles through 0..4 and wraps, so DOWN from 4 gives 0. LEFT and RIGHT send
            // screen commands 14 and 13 instead.
            case 1:
                // hair
                int hair = getHair();
                switch (aKey) {
                    case Canvas.UP:
                        hair = hair - 1;
                        break;
                    case Canvas.RIGHT:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 13);
                        break;
                    case Canvas.DOWN:
                        hair = hair + 1;
                        break;
                    case Canvas.LEFT:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 14);
                        break;
                }
                if (hair<0) {
                    hair = 4;
                }    
                if (hair>=5) {
                    hair = 0;
                }
                settings.hairItem = hair;
                break;
            // Shirt cycles through 0..4 the same way. LEFT and RIGHT send commands 12 and 14.
            case 2:
                // shirt
                int color = getShirt();
                switch (aKey) {
                    case Canvas.UP:
                        color = color - 1;
                        break;
                    case Canvas.RIGHT:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 14);
                        break;
                    case Canvas.DOWN:
                        color = color + 1;
                        break;
                    case Canvas.LEFT:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 12);
                        break;
                }
                if (color<0) {
                    color = 4;
                }    
                if (color>=5) {
                    color = 0;
                }
                settings.shirtItem = color;
                break;
            // Bottom cycles through 0..4. LEFT and RIGHT send commands 13 and 12.
            case 3:
                int style = getBottom();
                switch (aKey) {
                    case Canvas.UP:
                        style = style - 1;
                        break;
                    case Canvas.RIGHT:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 12);
                        break;
                    case Canvas.DOWN:
                        style = style + 1;
                        break;
                    case Canvas.LEFT:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 13);
                        break;
                }
                if (style<0) {
                    style = 4;
                }    
                if (style>=5) {
                    style = 0;
                }
                settings.bottomItem = style;
                break;
        }
    }

    public void onNumberKeyPressed(int aKey)
    {
    }

    public void onNumberKeyReleased(int aKey)
    {
    }

    public void navigate(ScreenController aParent, int aPage)
    {
    }

    public int getFace()
    {
        return settings.faceItem;
    }

    public int getHair()
    {
        return settings.hairItem;
    }

    public int getShirt()
    {
        return settings.shirtItem;
    }

    public int getBottom()
    {
        return settings.bottomItem;
    }

    public void onCommand(Command aCommand, Displayable aDisplayable)
    {
        if (busy) {
            return;
        }
        
        // On tab 0, cmdBack restores all four starting values before command 7, and cmdOk sends
        // 12.
        if (tab == 0) {
            if (aCommand == cmdOk) {
                ScreenManager.getInstance().
                        handleScreenCommand(this, 12);
            } else if (aCommand == cmdBack) {
                settings.faceItem = originalFace;
                settings.hairItem = originalHair;
                settings.shirtItem = originalShirt;
                settings.bottomItem = originalBottom;
                ScreenManager.getInstance().
                        handleScreenCommand(this, 7);
            }
        } else {
            // On other tabs, cmdOk saves the profile only if one of the four values differs
            // from its start, then sends 7. cmdBack sends 11.
            if (aCommand == cmdOk) {
                if (originalFace != getFace()
                        || originalHair != getHair()
                        || originalBottom != getBottom()
                        || originalShirt != getShirt()) {
                    System.out.println("save to RMS...");
                    AvatarStore.saveProfile(settings);
                }
                ScreenManager.getInstance().
                        handleScreenCommand(this, 7);
            } else if (aCommand == cmdBack) {
                ScreenManager.getInstance().
                        handleScreenCommand(this, 11);
            }
        }
    }
}
