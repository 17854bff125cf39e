/*
 * Runs the avatar editing screen, with tab 0 for the face and background and tabs 1 to 3 for hair,
 * shirt and bottom. Keys change the shared Avatar singleton directly. The starting values are kept
 * so Back on tab 0 can restore them, and OK on the other tabs saves the profile only when
 * something changed. Image reloads run on background threads, and busy makes keys and commands do
 * nothing while one is running. Leaving drops the panel, runs System.gc and loads the next screen
 * four seconds later on another thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SettingsForm extends CommandScreen
{
    private Avatar avatar;
    private AvatarPanel avatarView;
    public int tab;
    private boolean avatarReloadNeeded = true;
    private boolean faceReloadNeeded = true;
    /**
     * These are captured once at construction and compared against the Avatar's current values.
     */
    private final int originalFace;
    private final int originalHair;
    private final int originalShirt;
    private final int originalBottom;
    public boolean busy;

    public SettingsForm(MainCanvas parent)
    {
        super(parent); 
        avatar = Avatar.getInstance();
        originalFace = avatar.faceItem;
        originalHair = avatar.hairItem;
        originalShirt = avatar.shirtItem;
        originalBottom = avatar.bottomItem;
        // With tab still 0, this neither triggers a reload nor, as avatarView is null until
        // onShow, loads an icon.
        setTab(0);
    }
    
    public void onShow()
    {
        // Each showing builds a new panel, as leaveFor sets it to null.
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
                    // Because leaveFor returns false, the switch happens only through this delayed
                    // call.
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
        // Registers this screen with the manager under id 3.
        ScreenManager.getInstance().registerScreen(this, 3);
    }

    public Painter getPainter()
    {
        return avatarView;
    }

    public void setTab(int tabIndex)
    {
        // Only a move from tab 0 to another tab reloads images. Moves among tabs 1 to 3, or back
        // to 0, do not.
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
        // busy is set before the thread starts, so keys pressed right after are ignored. A full
        // reload takes priority and leaves faceReloadNeeded set, and only a face change afterwards
        // clears it.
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
        if (busy) {
            return;
        }
        
        int oldFace;
        switch (tab)
        {
            case 0:
                // face & bg
                // change face and background
                int face = getFace();
                oldFace = face;
                // Faces form a 2x2 grid, with 0 and 1 on top and 2 and 3 below. From 2, UP gives
                // 0, and from 0, RIGHT gives 1. A move off the grid leaves the face unchanged.
                switch (aKey) {
                    case Canvas.UP:
                        if (face == 2 || face == 3) {
                            face = face - 2;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (face == 0 || face == 2) {
                            face = face + 1;
                        }
                        break;
                    case Canvas.LEFT:
                        if (face == 1 || face == 3) {
                            face = face - 1;
                        }
                        break;
                    case Canvas.DOWN:
                        if (face == 0 || face == 1) {
                            face = face + 2;
                        }
                        break;
                    case Canvas.FIRE:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 12);
                        break;
                }
                // Crossing the isGuyFace boundary needs a full image reload. Any other change
                // needs only a face reload.
                if (ImageLoader.isGuyFace(face) && !ImageLoader.isGuyFace(oldFace) ||
                    !ImageLoader.isGuyFace(face) && ImageLoader.isGuyFace(oldFace)) {
                    // These flags only mark work to do. The reload itself happens when setTab
                    // leaves tab 0.
                    avatarReloadNeeded = true;
                }
                if (face != oldFace) {
                    faceReloadNeeded = true;
                    avatar.faceItem = face;
                }
                break;
            case 1:
                // hair
                int hair = getHair();
                // UP and DOWN step through five hair options with wraparound. From 0, UP gives -1,
                // which becomes 4.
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
                // The value is written back even when only LEFT or RIGHT was pressed.
                avatar.hairItem = hair;
                break;
            case 2:
                // shirt
                int shirt = getShirt();
                // Same five-way cycle as hair. Here RIGHT sends 14 and LEFT sends 12.
                switch (aKey) {
                    case Canvas.UP:
                        shirt = shirt - 1;
                        break;
                    case Canvas.RIGHT:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 14);
                        break;
                    case Canvas.DOWN:
                        shirt = shirt + 1;
                        break;
                    case Canvas.LEFT:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 12);
                        break;
                }
                if (shirt<0) {
                    shirt = 4;
                }    
                if (shirt>=5) {
                    shirt = 0;
                }
                avatar.shirtItem = shirt;
                break;
            case 3:
                // Same five-way cycle. RIGHT sends 12 and LEFT sends 13.
                int bottom = getBottom();
                switch (aKey) {
                    case Canvas.UP:
                        bottom = bottom - 1;
                        break;
                    case Canvas.RIGHT:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 12);
                        break;
                    case Canvas.DOWN:
                        bottom = bottom + 1;
                        break;
                    case Canvas.LEFT:
                        ScreenManager.getInstance().
                                handleScreenCommand(this, 13);
                        break;
                }
                if (bottom<0) {
                    bottom = 4;
                }    
                if (bottom>=5) {
                    bottom = 0;
                }
                avatar.bottomItem = bottom;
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

    /**
     * The getters read the shared Avatar, so edits stay there even when no save follows.
     */
    public int getFace()
    {
        return avatar.faceItem;
    }

    public int getHair()
    {
        return avatar.hairItem;
    }

    public int getShirt()
    {
        return avatar.shirtItem;
    }

    public int getBottom()
    {
        return avatar.bottomItem;
    }

    public void onCommand(Command aCommand, Displayable aDisplayable)
    {
        // Commands are dropped, not queued, while a reload is running.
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
                avatar.faceItem = originalFace;
                avatar.hairItem = originalHair;
                avatar.shirtItem = originalShirt;
                avatar.bottomItem = originalBottom;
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
                    AvatarStore.saveProfile(avatar);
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
