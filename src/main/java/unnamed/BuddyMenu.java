/*
 * Runs the app's numbered canvas menus and its LCDUI forms and lists, all keyed by one screenId
 * field. showMenu puts a string menu on the shared canvas, where key presses move selectedIndex
 * and the select key queues an action; matchesPending must confirm it before update passes it to
 * dispatchMenu. showScreen instead builds a Form, List or TextBox in buildScreen with the canvas
 * as its command listener, and onCommand handles those commands by screenId. Both paths save the
 * main menu cursor when leaving screen 0 and release the old commands first. update also offers a
 * birthday greeting for today's buddies, and help pages are cached once per language.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import mybuddy.MainMIDlet;

/**
 * A screen controller registered under id 2 whose screenId selects both what is drawn and how
 * input is handled. Menu ids and form ids share one number space: 0, 1, 2, 3, 5, 7 and 28 are
 * canvas menus from buildMenu, while 4, 6, 8 to 18, 20 to 27 and 29 are screens from buildScreen.
 */
public final class BuddyMenu extends CommandScreen {
    /**
     * Painter for the menu, created in onShow and set to null in leaveFor; getPainter returns null
     * between the two.
     */
    private Painter menuScreen;
    /**
     * Id of the menu or screen now shown. showScreen sets it before calling buildScreen, and the
     * help page cases there read it, so that order matters.
     */
    public int screenId;
    /**
     * Labels of the current canvas menu, replaced by each showMenu call.
     */
    public String[] menuItems;
    /**
     * Row count of menuItems, the bound used for cursor wrapping in onKeyPressed.
     */
    private int menuCount;
    /**
     * Highlighted row of the canvas menu, reset to 0 by showMenu except on menu 0.
     */
    public int selectedIndex;
    /**
     * Main menu cursor, stored whenever a screen or menu is left from id 0 and put back when
     * showMenu(0) runs.
     */
    private int savedIndex;
    private MainMIDlet midlet;
    /**
     * Help pages indexed from 0, with the about page at 0. Built once by the help list screen and
     * set to null on a language change so they are rebuilt in the new language.
     */
    private Screen[] cachedScreens;
    /**
     * The Displayable last handed to the midlet by showScreen or showMenu; tickers are attached to
     * it and the help back path casts it to List.
     */
    private Displayable currentDisplayable = null;
    /**
     * Buddy row being edited or removed; the edit form writes its entry back to this index.
     */
    private int editIndex;
    /**
     * Today's birthday buddies, fetched on the first update call and then reused.
     */
    private Vector buddies;
    /**
     * Latest birthday prompt created by update.
     */
    private OptionPane pendingDialog;
    /**
     * Phone number carried into the message form of screen 6, set from the number box of screen 9
     * or the buddy list of screen 10.
     */
    public String draftNumber = "";
    /**
     * Set by queueAction and cleared when matchesPending accepts the row.
     */
    private boolean actionPending = false;
    /**
     * Set by matchesPending and consumed by the next update, which then dispatches the stored
     * action.
     */
    private boolean actionConfirmed = false;
    /**
     * Menu id stored by queueAction; dispatchMenu receives it as the menu.
     */
    private int pendingAction;
    /**
     * Row stored by queueAction; matchesPending compares its argument against it.
     */
    private int pendingArg;

    /**
     * Hands the midlet's canvas to the superclass and keeps the midlet for display switches,
     * settings and quitting.
     */
    public BuddyMenu(MainMIDlet midlet) {
        super(midlet.canvas);
        this.midlet = midlet;
    }

    /**
     * Registers this controller in the ScreenManager under id 2.
     */
    public final void initScreen() {
        ScreenManager.getInstance().registerScreen(this, 2);
    }

    /**
     * A new MainMenuScreen painter is created on every show and is returned by getPainter.
     */
    public final void onShow() {
        menuScreen = new MainMenuScreen(this);
    }

    /**
     * Always lets the canvas switch at once, and drops the current painter so the next onShow
     * creates a fresh one.
     */
    public final boolean leaveFor(ScreenController controller) {
        this.menuScreen = null;
        return true;
    }

    public final void onPause() {
    }

    /**
     * Shows an LCDUI screen for the id. The main menu cursor is saved only when leaving menu 0,
     * before screenId changes. Commands of the previous menu are released first, then screenId is
     * set before buildScreen runs because the help page cases read it.
     */
    public final void showScreen(int id) {
        if(this.screenId == 0) {
            this.savedIndex = this.selectedIndex;
        }

        this.releaseCommands();
        this.screenId = id;
        // The built screen is recorded as currentDisplayable so later tickers attach to it.
        this.midlet.setDisplayable(this.currentDisplayable = this.buildScreen(id));
    }

    /**
     * Shows a canvas menu: labels come from buildMenu, which also sets the soft commands, and the
     * cursor starts at row 0. Menu 0 instead gets back savedIndex; for example, leaving the main
     * menu from row 4 and returning later highlights row 4 again.
     */
    public final void showMenu(int id) {
        if(this.screenId == 0) {
            this.savedIndex = this.selectedIndex;
        }

        this.releaseCommands();
        this.screenId = id;
        this.menuItems = this.buildMenu(id);
        this.menuCount = this.menuItems.length;
        this.selectedIndex = 0;
        if(this.screenId == 0) {
            this.selectedIndex = this.savedIndex;
        }

        // Menus are drawn on the shared canvas, so it becomes the current displayable.
        this.midlet.setDisplayable(this.currentDisplayable = this.midlet.canvas);
    }

    public final Painter getPainter() {
        return this.menuScreen;
    }

    /**
     * Runs a confirmed action first, clearing both flags before the dispatch so it runs exactly
     * once, then checks for birthday greetings.
     */
    public final void update() {
        if(this.actionConfirmed) {
            this.actionPending = false;
            this.actionConfirmed = false;
            this.dispatchMenu(this.pendingAction, this.pendingArg);
        }

        // Fetched once; later calls reuse the same vector.
        if(this.buddies == null) {
            this.buddies = BuddyList.getBuddiesForToday();
        }

        // While today's list is non-empty and no alert pane is up, each call builds a new
        // two-option prompt for the first buddy, with its display name put in place of $NICKNAME$
        // in string 10.
        if(this.buddies.size() > 0 && !MainCanvas.hasAlertPane()) {
            String message = TextUtil.replaceAll(Localization.getString(10), "$NICKNAME$", ((BuddyEntry)this.buddies.elementAt(0)).getDisplayName());
            String[] options = new String[]{Localization.getString(87), Localization.getString(26)};
            this.pendingDialog = new OptionPane(message, options);
            // The listener keeps a reference to this menu so it can reach the midlet through
            // getMidlet.
            this.pendingDialog.listener = new ResultListener() {
                private final BuddyMenu outer;

                {
                    this.outer = BuddyMenu.this;
                }

                public final void onResult(OptionPane pane, int choice) {
                    // The list is fetched again here rather than read from the buddies field.
                    Vector todays = BuddyList.getBuddiesForToday();
                    // The answer is matched by its text against option 87, the first of the two
                    // options, not by its index.
                    if(pane.getSelectedText().equals(Localization.getString(87))) {
                        BuddyEntry birthdayBuddy = (BuddyEntry)todays.elementAt(0);
                        // An ecard controller is created on the canvas with the current screen
                        // passed in, addressed to the first birthday buddy's id, and then
                        // ScreenManager screen 6 is shown.
                        EcardController ecard = new EcardController(BuddyMenu.getMidlet(this.outer).canvas, ScreenManager.getInstance().getCurrentScreen());
                        ecard.recipient = birthdayBuddy.buddyId;
                        ScreenManager.getInstance().showScreen(ScreenManager.getInstance().getScreenById(6));
                    }

                    // The first entry of the fetched list is dropped whichever option was picked.
                    todays.removeElementAt(0);
                }
            };
        }

    }

    /**
     * FIRE queues the highlighted row, and UP and DOWN move the cursor. Moving past either end
     * wraps around. For example, with 6 rows, moving up from row 0 lands on row 5.
     */
    public final void onKeyPressed(int key) {
        // The action is the menu id and the argument the row, taken before wrapping is applied.
        if(key == Canvas.FIRE) {
            this.queueAction(this.screenId, this.selectedIndex);
        } else if(key == Canvas.UP) {
            --this.selectedIndex;
        } else if(key == Canvas.DOWN) {
            ++this.selectedIndex;
        }

        if(this.selectedIndex >= this.menuCount) {
            this.selectedIndex = 0;
        } else if(this.selectedIndex < 0) {
            this.selectedIndex = this.menuCount - 1;
        }

        // On screen 7, only while row 1 is highlighted, LEFT and RIGHT step the interval down and
        // up. These reach dispatchMenu at once through queueAction.
        if(this.screenId == 7 && this.selectedIndex == 1) {
            if(key == Canvas.LEFT) {
                this.queueAction(this.screenId, -10);
            } else if(key == Canvas.RIGHT) {
                this.queueAction(this.screenId, -11);
            }
        }
    }

    public final void onNumberKeyPressed(int key) {
    }

    public final void onNumberKeyReleased(int key) {
    }

    /**
     * Builds a fresh Form, List or TextBox for a screen id, adds its commands and makes the canvas
     * its command listener. The item order of each form is fixed because onCommand reads the
     * fields back by position.
     */
    public final Screen buildScreen(int id) {
        Object screen = null;
        switch(id) {
            case 4:
            case 29:
                // Profile form filled from the Avatar. Items 0 to 2 are text fields, item 3 a
                // plain label, item 4 the birth date and item 5 the phone number; onCommand reads
                // the same positions.
                Avatar avatar = Avatar.getInstance();
                screen = new Form(Localization.getString(82));
                ((Form)screen).append(new TextField(Localization.getString(84), avatar.getUserName(), 10, TextField.ANY));
                ((Form)screen).append(new TextField(Localization.getString(74), avatar.getFirstName(), 20, TextField.ANY));
                ((Form)screen).append(new TextField(Localization.getString(55), avatar.getLastName(), 20, TextField.ANY));
                ((Form)screen).append(Localization.getString(9));
                DateField birthField;
                (birthField = new DateField((String)null, DateField.DATE)).setDate(avatar.getBirthDate());
                ((Form)screen).append(birthField);
                ((Form)screen).append(new TextField(Localization.getString(79), avatar.getPhoneNumber(), 20, TextField.PHONENUMBER));
                ((Screen)screen).addCommand(this.cmdOk);
                // Screen 29 gets only OK and no Back command.
                if(id != 29) {
                    ((Screen)screen).addCommand(this.cmdBack);
                }
                break;
            case 6:
                screen = new Form(Localization.getString(114));
                // The number field is prefilled from draftNumber; onCommand reads it as item 0 and
                // the status text as item 1.
                TextField phoneField = new TextField(Localization.getString(79), this.draftNumber, 20, TextField.PHONENUMBER);
                ((Form)screen).append(phoneField);
                TextField messageField = new TextField(Localization.getString(77), "", 16, TextField.ANY);
                ((Form)screen).append(messageField);
                ((Form)screen).append(Localization.getString(104));
                // Moves focus to the message field, the one that starts empty.
                Display.getDisplay(MainMIDlet.getInstance()).setCurrentItem(messageField);
                ((Screen)screen).addCommand(this.cmdSendText);
                ((Screen)screen).addCommand(this.cmdBack);
                break;
            // Single number field, read back as item 0 by the cmdSend handler.
            case 8:
                screen = new Form("");
                ((Form)screen).append(new TextField(Localization.getString(79), "", 20, TextField.PHONENUMBER));
                ((Screen)screen).addCommand(this.cmdBack);
                ((Screen)screen).addCommand(this.cmdSend);
                break;
            // Number box prefilled with draftNumber; its OK stores the edited text back into
            // draftNumber.
            case 9:
                ((Screen)(screen = new TextBox(Localization.getString(63), this.draftNumber, 20, TextField.PHONENUMBER))).addCommand(this.cmdOk);
                ((Screen)screen).addCommand(this.cmdBack);
                break;
            case 10:
                screen = new List(Localization.getString(22), Choice.IMPLICIT);
                Vector buddyVector;
                // With no buddies a placeholder row is shown, and OK is only added when there are
                // real rows.
                if((buddyVector = BuddyList.getBuddies()).size() == 0) {
                    ((List)screen).append(Localization.getString(86), null);
                } else {
                    // Rows follow the order of BuddyList.getBuddies, so a row index is also the
                    // vector index used by onCommand.
                    int count = buddyVector.size();

                    for(int i = 0; i < count; ++i) {
                        BuddyEntry buddy = (BuddyEntry)buddyVector.elementAt(i);
                        ((List)screen).append(buddy.getDisplayName(), null);
                    }

                    ((Screen)screen).addCommand(this.cmdOk);
                }

                ((Screen)screen).addCommand(this.cmdBack);
                break;
            case 11:
                Vector allBuddies;
                // An empty list offers only Back and Add; a non-empty one offers Edit, MainMenu,
                // Add and Remove, with MainMenu in place of Back.
                if((allBuddies = BuddyList.getBuddies()).size() == 0) {
                    ((List)(screen = new List(Localization.getString(22), Choice.IMPLICIT))).append(Localization.getString(86), null);
                    ((Screen)screen).addCommand(this.cmdBack);
                    ((Screen)screen).addCommand(this.cmdAdd);
                } else {
                    screen = new List(Localization.getString(22), Choice.IMPLICIT);
                    Enumeration entries = allBuddies.elements();

                    while(entries.hasMoreElements()) {
                        BuddyEntry buddy = (BuddyEntry)entries.nextElement();
                        ((List)screen).append(buddy.getDisplayName(), null);
                    }

                    ((Screen)screen).addCommand(this.cmdEdit);
                    ((Screen)screen).addCommand(this.cmdMainMenu);
                    ((Screen)screen).addCommand(this.cmdAdd);
                    ((Screen)screen).addCommand(this.cmdRemove);
                }
                break;
            case 12:
                // The buddy index is read from the list still on display, so this case must be
                // built while the screen 11 list is current, as the edit handler does.
                this.editIndex = ((List)Display.getDisplay(MainMIDlet.getInstance()).getCurrent()).getSelectedIndex();
                BuddyEntry edited = (BuddyEntry)BuddyList.getBuddies().elementAt(this.editIndex);
                screen = new Form(Localization.getString(43));
                ((Form)screen).append(new TextField(Localization.getString(84), edited.nickname, 20, TextField.ANY));
                ((Form)screen).append(new TextField(Localization.getString(74), edited.firstName, 20, TextField.ANY));
                ((Form)screen).append(new TextField(Localization.getString(55), edited.lastName, 20, TextField.ANY));
                ((Form)screen).append(Localization.getString(9));
                DateField editDate = new DateField((String)null, DateField.DATE);
                // The date field is only set when the entry has a birth date.
                if(edited.birthDate != null) {
                    editDate.setDate(edited.birthDate);
                }
                ((Form)screen).append(editDate);
                ((Form)screen).append(new TextField(Localization.getString(79), edited.buddyId, 20, TextField.PHONENUMBER));
                ((Screen)screen).addCommand(this.cmdOk);
                ((Screen)screen).addCommand(this.cmdBack);
                break;
            case 13:
                // Empty buddy form with the same item layout as the edit form, so the add handler
                // reads the same positions.
                screen = new Form(Localization.getString(2));
                ((Form)screen).append(new TextField(Localization.getString(84), "", 20, TextField.ANY));
                ((Form)screen).append(new TextField(Localization.getString(74), "", 20, TextField.ANY));
                ((Form)screen).append(new TextField(Localization.getString(55), "", 20, TextField.ANY));
                ((Form)screen).append(Localization.getString(9));
                ((Form)screen).append(new DateField((String)null, DateField.DATE));
                ((Form)screen).append(new TextField(Localization.getString(79), "", 20, TextField.PHONENUMBER));
                ((Screen)screen).addCommand(this.cmdOk);
                ((Screen)screen).addCommand(this.cmdBack);
                break;
            case 14:
                // Help topic list; onCommand maps row n to pages 15 to 18 and 20 to 27 in turn.
                String[] titles = Localization.getHelpTitles();
                screen = new List(Localization.getString(65), Choice.IMPLICIT);

                for(int i = 0; i < titles.length; ++i) {
                    ((List)screen).append(titles[i], null);
                }

                ((Screen)screen).addCommand(this.cmdOpen);
                ((Screen)screen).addCommand(this.cmdBack);
                if(this.cachedScreens == null) {
                    int sectionCount = Localization.getHelpSectionCount();
                    this.cachedScreens = new Screen[sectionCount];

                    for(int section = 0; section < sectionCount; ++section) {
                        String[] lines;
                        if(section == 0) {
                            lines = Localization.getAboutInfo();
                        } else {
                            lines = Localization.getHelpSection(section);
                        }

                        this.cachedScreens[section] = new Form(lines[0]);

                        for(int line = 1; line < lines.length; ++line) {
                            ((Form)this.cachedScreens[section]).append(lines[line] + "\n");
                        }

                        // Cached pages carry their own Back command.
                        this.cachedScreens[section].addCommand(this.cmdBack);
                    }
                }
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // Maps the page id to its cache slot, skipping id 19: 15 to 18 give 0 to 3 and 20
                // to 27 give 4 to 11, so screen 22 uses slot 6. It tests this.screenId, which
                // showScreen has already set to id.
                int cacheIndex = -1;
                if(this.screenId == 15) {
                    cacheIndex = 0;
                } else if(this.screenId == 16) {
                    cacheIndex = 1;
                } else if(this.screenId == 17) {
                    cacheIndex = 2;
                } else if(this.screenId == 18) {
                    cacheIndex = 3;
                } else if(this.screenId == 20) {
                    cacheIndex = 4;
                } else if(this.screenId == 21) {
                    cacheIndex = 5;
                } else if(this.screenId == 22) {
                    cacheIndex = 6;
                } else if(this.screenId == 23) {
                    cacheIndex = 7;
                } else if(this.screenId == 24) {
                    cacheIndex = 8;
                } else if(this.screenId == 25) {
                    cacheIndex = 9;
                } else if(this.screenId == 26) {
                    cacheIndex = 10;
                } else if(this.screenId == 27) {
                    cacheIndex = 11;
                }

                // help pages come from the cache built by the help list when present
                if(this.cachedScreens != null && this.cachedScreens[cacheIndex] != null) {
                    screen = this.cachedScreens[cacheIndex];
                } else {
                    String[] lines;
                    int line;
                    // Without a cache entry the page is built here. The about page takes its title
                    // from string 0 instead of its first line, while other pages use the first
                    // line of their section as the title.
                    if(this.screenId == 15) {
                        lines = Localization.getAboutInfo();
                        screen = new Form(Localization.getString(0));

                        for(line = 1; line < lines.length; ++line) {
                            ((Form)screen).append(lines[line] + "\n");
                        }
                    } else {
                        lines = Localization.getHelpSection(cacheIndex);
                        screen = new Form(lines[0]);

                        for(line = 1; line < lines.length; ++line) {
                            ((Form)screen).append(lines[line] + "\n");
                        }
                    }

                    ((Screen)screen).addCommand(this.cmdBack);
                }
                break;
            default:
                break;
        }

        ((Screen)screen).setCommandListener(this.midlet.canvas);
        return (Screen)screen;
    }

    /**
     * Returns the labels for a canvas menu and sets its soft commands as a side effect. Ids 4, 6
     * and any id without a case return null. The main menu's seven rows match rows 0 to 6 in
     * dispatchMenu.
     */
    public final String[] buildMenu(int id) {
        String[] items = null;
        switch(id) {
            case 0:
                items = new String[]{Localization.getString(113), Localization.getString(114), Localization.getString(100), Localization.getString(80), Localization.getString(82), Localization.getString(22), Localization.getString(65)};
                this.setCommand(this.cmdQuit);
                this.setCommand(this.cmdSettings);
                break;
            case 1:
                items = new String[]{Localization.getString(114), Localization.getString(113)};
                this.setCommand(this.cmdBack);
                break;
            case 2:
                // Sound and vibration labels show the current state, so the menu is rebuilt after
                // each toggle to refresh them.
                items = new String[]{Localization.getString(72), Localization.getString(this.midlet.soundOn?109:108), Localization.getString(this.midlet.vibraOn?118:117)};
                this.setCommand(this.cmdBack);
                break;
            case 3:
                items = new String[]{Localization.getString(48), Localization.getString(30), Localization.getString(29), Localization.getString(73)};
                this.setCommand(this.cmdBack);
                break;
            case 4:
            case 6:
            default:
                break;
            case 5:
                items = new String[]{Localization.getString(63), Localization.getString(22)};
                this.setCommand(this.cmdBack);
                break;
            case 7:
                // The interval label is chosen from the chat model's value; only 0, 5, 10, 20, 30
                // and 60 have labels, and any other value leaves the suffix empty.
                String intervalText = ""; int interval;
                if((interval = (((ChatModel)ScreenManager.getInstance().getScreenById(4)).getBtInterval())) == 0) {
                    intervalText = Localization.getString(4);
                } else if(interval == 5) {
                    intervalText = Localization.getString(69);
                } else if(interval == 10) {
                    intervalText = Localization.getString(66);
                } else if(interval == 20) {
                    intervalText = Localization.getString(67);
                } else if(interval == 30) {
                    intervalText = Localization.getString(68);
                } else if(interval == 60) {
                    intervalText = Localization.getString(70);
                }

                // Row 1 joins string 89 with the interval label; an interval of 10, for instance,
                // gives string 89 followed by string 66. This is the row that LEFT and RIGHT
                // adjust.
                items = new String[]{Localization.getString(15), Localization.getString(89) + intervalText, Localization.getString(123)};
                this.setCommand(this.cmdBack);
                break;
            // Submenu opened from row 2 of menu 7; its two rows start a chat in states 2 and 3.
            case 28:
                items = new String[]{Localization.getString(14), Localization.getString(17)};
                this.setCommand(this.cmdBack);
        }

        return items;
    }

    /**
     * Handles commands from the built screens and the soft commands of canvas menus, chosen first
     * by screenId and then by command identity. A command with no matching branch does nothing.
     */
    public final void onCommand(Command command, Displayable displayable) {
        ScreenManager manager = ScreenManager.getInstance();
        String text;
        Form form;
        switch(this.screenId) {
            case 0:
                // Quit asks for confirmation first; only the first option, choice 0, quits the
                // midlet.
                if(command == this.cmdQuit) {
                    OptionPane confirm;
                    (confirm = new OptionPane(Localization.getString(31), new String[]{Localization.getString(87), Localization.getString(26)})).listener = new ResultListener() {
                        private final BuddyMenu outer;

                        {
                            this.outer = BuddyMenu.this;
                        }

                        public final void onResult(OptionPane pane, int choice) {
                            if(choice == 0) {
                                BuddyMenu.getMidlet(this.outer).quit();
                            }

                        }
                    };
                    return;
                }

                if(command == this.cmdSettings) {
                    manager.handleScreenCommand(this, 6);
                    return;
                }
                break;
            case 1:
                if(command == this.cmdBack) {
                    manager.handleScreenCommand(this, 30);
                    return;
                }
                break;
            case 2:
                if(command == this.cmdBack) {
                    manager.handleScreenCommand(this, 7);
                    // Settings are saved on leaving the settings menu, after the screen switch is
                    // requested.
                    this.midlet.saveSettings();
                    return;
                }
                break;
            case 3:
                if(command == this.cmdBack) {
                    manager.handleScreenCommand(this, 6);
                    return;
                }
                break;
            case 4:
            case 29:
                if(command == this.cmdOk) {
                    Date birthDate;
                    // Fields are read by position: 0 user name, 1 first name, 2 last name, 4 birth
                    // date, 5 phone; item 3 is the label. text holds the first name here.
                    String userName = ((TextField)(form = (Form)displayable).get(0)).getString();
                    text = ((TextField)form.get(1)).getString();
                    String lastName = ((TextField)form.get(2)).getString();
                    birthDate = ((DateField)form.get(4)).getDate();
                    String phone = ((TextField)form.get(5)).getString();
                    // A missing user name or phone keeps the form open with a ticker on it; the
                    // name is checked first, so with both empty only its message appears.
                    if(userName == null || userName.length() == 0) {
                        this.showTicker(new Ticker(Localization.getString(92)));
                        return;
                    }

                    if(phone == null || phone.length() == 0) {
                        this.showTicker(new Ticker(Localization.getString(91)));
                        return;
                    }

                    // The profile is updated in memory, then saved through AvatarStore, and only
                    // then does the menu move on.
                    Avatar.getInstance().setProfile(userName, text, lastName, birthDate, phone);
                    AvatarStore.saveProfile(Avatar.getInstance());
                    manager.handleScreenCommand(this, 7);
                    return;
                }

                // Back checks the stored profile, not the form, so it only leaves once a profile
                // with a name and phone has been saved.
                if(command == this.cmdBack) {
                    text = Avatar.getInstance().getUserName();
                    String phone = Avatar.getInstance().getPhoneNumber();
                    if(text == null || text.length() == 0) {
                        this.showTicker(new Ticker(Localization.getString(92)));
                        return;
                    }

                    if(phone == null || phone.length() == 0) {
                        this.showTicker(new Ticker(Localization.getString(91)));
                        return;
                    }

                    manager.handleScreenCommand(this, 7);
                    return;
                }
                break;
            case 5:
                if(command == this.cmdBack) {
                    manager.handleScreenCommand(this, 30);
                    return;
                }
                break;
            case 6:
            case 7:
            case 8:
                if(command == this.cmdBack) {
                    // Back from screen 6 goes through the ScreenManager, while screens 7 and 8
                    // return to the main menu.
                    if(this.screenId == 6) {
                        manager.handleScreenCommand(this, 3);
                        return;
                    } else {
                        this.showMenu(0);
                        return;
                    }
                } else {
                    if(command == this.cmdSendText) {
                        form = (Form)displayable;
                        text = ((TextField)form.get(0)).getString();
                        String status = ((TextField)form.get(1)).getString();
                        // Only a non-empty number starts a chat: the chat model of screen 4 gets
                        // mode 1, the number and the status text. An empty number leaves the form
                        // as it is.
                        if(text.length() > 0) {
                            ChatModel chat;
                            (chat = (ChatModel)ScreenManager.getInstance().getScreenById(4)).setChatMode(1);
                            chat.peerNumber = text;
                            chat.setStatusText(status);
                            // The canvas is shown first, so a failed invitation's message is drawn
                            // on it.
                            this.midlet.setDisplayable(this.midlet.canvas);
                            manager.handleScreenCommand(this, 15);
                            return;
                        }
                    } else if(command == this.cmdSend) {
                        form = (Form)displayable;
                        text = ((TextField)form.get(0)).getString();
                        // For a non-empty number the switch to 17 is requested, the canvas is
                        // shown and the chat model set to mode 3. An empty number does nothing.
                        if(text.length() > 0) {
                            manager.handleScreenCommand(this, 17);
                            this.midlet.setDisplayable(this.midlet.canvas);

                            ChatModel chat;
                            (chat = (ChatModel)ScreenManager.getInstance().getScreenById(4)).setChatMode(3);
                            return;
                        }
                    }
                }
                break;
            case 9:
                if(command == this.cmdBack) {
                    this.showMenu(5);
                    return;
                }

                if(command == this.cmdOk) {
                    // The typed number becomes draftNumber, which the screen 6 form prefills from.
                    this.draftNumber = ((TextBox)displayable).getString();
                    manager.handleScreenCommand(this, 18);
                    return;
                }
                break;
            case 10:
                if(command == this.cmdBack) {
                    this.showMenu(5);
                    return;
                }

                // The placeholder row of an empty list picks nothing.
                if((command == List.SELECT_COMMAND || command == this.cmdOk) && BuddyList.getBuddies().size() > 0) {
                    // The selected buddy's id is stored as draftNumber, the same field the number
                    // box of screen 9 fills.
                    this.draftNumber = ((BuddyEntry)BuddyList.getBuddies().elementAt(((List)displayable).getSelectedIndex())).buddyId;
                    manager.handleScreenCommand(this, 18);
                    return;
                }
                break;
            case 11:
                // The select key and cmdEdit both open the edit screen for the highlighted
                // buddy. An empty list or no selection does nothing.
                if(command == List.SELECT_COMMAND || command == this.cmdEdit) {
                    if(BuddyList.getBuddies().size() > 0) {
                        this.editIndex = ((List)displayable).getSelectedIndex();
                        if(this.editIndex >= 0) {
                            this.showScreen(12);
                        }
                    }
                } else if(command == this.cmdAdd) {
                    // Adding is refused with a ticker when BuddyList reports full.
                    if(BuddyList.isFull()) {
                        this.showTicker(new Ticker(Localization.getString(23)));
                    } else {
                        this.showScreen(13);
                    }
                } else if(command == this.cmdRemove) {
                    // Remove takes the highlighted row, deletes that buddy and rebuilds the list;
                    // with nothing selected it does nothing.
                    this.editIndex = ((List)displayable).getSelectedIndex();
                    if(this.editIndex >= 0) {
                        BuddyList.remove(this.editIndex);
                        this.showScreen(11);
                    }
                } else if(command == this.cmdBack || command == this.cmdMainMenu) {
                    manager.handleScreenCommand(this, 7);
                }
                break;
            case 12:
                if(command == this.cmdOk) {
                    try {
                        String userName = ((TextField)(form = (Form)displayable).get(0)).getString();
                        String firstName = ((TextField)form.get(1)).getString();
                        String lastName = ((TextField)form.get(2)).getString();
                        Date birthDate = ((DateField)form.get(4)).getDate();
                        text = ((TextField)form.get(5)).getString();
                        // The entry is replaced only when both the user name and phone are
                        // non-empty; otherwise a ticker names the first missing one and the form
                        // stays open.
                        if(userName.length() > 0 && text.length() > 0) {
                            BuddyEntry updated = new BuddyEntry(userName, firstName, lastName, birthDate, text);
                            BuddyList.set(this.editIndex, updated);
                            this.showScreen(11);
                        } else if(userName.length() == 0) {
                            displayable.setTicker(new Ticker(Localization.getString(92)));
                        } else if(text.length() == 0) {
                            displayable.setTicker(new Ticker(Localization.getString(91)));
                        }

                        return;
                    } catch (Exception error) {
                        Log.error("Edit Buddy", error);
                        this.showScreen(11);
                        return;
                    }
                }

                if(command == this.cmdBack) {
                    this.showScreen(11);
                    return;
                }
                break;
            case 13:
                if(command == this.cmdOk) {
                    try {
                        String userName = ((TextField)(form = (Form)displayable).get(0)).getString();
                        String firstName = ((TextField)form.get(1)).getString();
                        String lastName = ((TextField)form.get(2)).getString();
                        Date birthDate = ((DateField)form.get(4)).getDate();
                        text = ((TextField)form.get(5)).getString();
                        // Same checks as editing, but the new entry is appended to BuddyList
                        // instead of replacing one.
                        if(userName.length() > 0 && text.length() > 0) {
                            BuddyList.add(new BuddyEntry(userName, firstName, lastName, birthDate, text));
                            this.showScreen(11);
                        } else if(userName.length() == 0) {
                            displayable.setTicker(new Ticker(Localization.getString(92)));
                        } else if(text.length() == 0) {
                            displayable.setTicker(new Ticker(Localization.getString(91)));
                        }

                        return;
                    } catch (Exception error) {
                        Log.error("Add Buddy", error);
                        this.showScreen(11);
                        return;
                    }
                }

                if(command == this.cmdBack) {
                    this.showScreen(11);
                    return;
                }
                break;
            case 14:
                // Only the select key or cmdOpen opens a page. Rows 0 to 11 map to screens 15 to
                // 18 and 20 to 27.
                if(command != List.SELECT_COMMAND && command != this.cmdOpen) {
                    if(command == this.cmdBack) {
                        this.showMenu(0);
                        return;
                    }
                    break;
                }

                int selected;
                // Row to page: rows 0 to 3 open 15 to 18 and rows 4 to 11 open 20 to 27; row 5,
                // for example, opens 21.
                if((selected = ((List)displayable).getSelectedIndex()) == 0) {
                    this.showScreen(15);
                    return;
                }

                if(selected == 1) {
                    this.showScreen(16);
                    return;
                }

                if(selected == 2) {
                    this.showScreen(17);
                    return;
                }

                if(selected == 3) {
                    this.showScreen(18);
                    return;
                }

                if(selected == 4) {
                    this.showScreen(20);
                    return;
                }

                if(selected == 5) {
                    this.showScreen(21);
                    return;
                }

                if(selected == 6) {
                    this.showScreen(22);
                    return;
                }

                if(selected == 7) {
                    this.showScreen(23);
                    return;
                }

                if(selected == 8) {
                    this.showScreen(24);
                    return;
                }

                if(selected == 9) {
                    this.showScreen(25);
                    return;
                }

                if(selected == 10) {
                    this.showScreen(26);
                    return;
                }

                if(selected == 11) {
                    this.showScreen(27);
                    return;
                }
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                if(command == this.cmdBack) {
                    // The page id is kept before showScreen(14) replaces screenId, then mapped
                    // back to its row so the rebuilt list highlights the page just read; leaving
                    // screen 20 selects row 4.
                    int previousScreen = this.screenId;
                    this.showScreen(14);
                    int index = 0;
                    if(previousScreen == 15) {
                        index = 0;
                    } else if(previousScreen == 16) {
                        index = 1;
                    } else if(previousScreen == 17) {
                        index = 2;
                    } else if(previousScreen == 18) {
                        index = 3;
                    } else if(previousScreen == 20) {
                        index = 4;
                    } else if(previousScreen == 21) {
                        index = 5;
                    } else if(previousScreen == 22) {
                        index = 6;
                    } else if(previousScreen == 23) {
                        index = 7;
                    } else if(previousScreen == 24) {
                        index = 8;
                    } else if(previousScreen == 25) {
                        index = 9;
                    } else if(previousScreen == 26) {
                        index = 10;
                    } else if(previousScreen == 27) {
                        index = 11;
                    }

                    ((List)this.currentDisplayable).setSelectedIndex(index, true);
                }
                break;
            case 28:
                if(command == this.cmdBack) {
                    this.showMenu(7);
                    return;
                }
        }

    }

    /**
     * Called by menu 7 row 0 and menu 28 rows 0 and 1 with states 1, 2 and 3. Sets the state on
     * the chat model of screen 4, switches it to mode 2 and makes it the display's screen, then
     * saves its settings and sets chat mode 2.
     */
    private void startBluetoothChat(int state) {
        ChatModel chat;
        (chat = (ChatModel)ScreenManager.getInstance().getScreenById(4)).connectionState = state;
        chat.setMode(2);
        this.display.setScreen(chat);
        ChatModel settings;
        (settings = (ChatModel)ScreenManager.getInstance().getScreenById(4)).saveSettings();
        settings.setChatMode(2);
    }

    /**
     * Rows are not run when the select key is pressed. They are stored as a pending action, which
     * must be confirmed by matchesPending and is then run by the next update. On screen 7, row
     * 1 and the interval steps -10 and -11 skip this and run at once, so the interval label
     * updates with no confirmation round-trip.
     */
    public final void queueAction(int action, int arg) {
        if(action == 7 && (arg == 1 || arg == -10 || arg == -11)) {
            this.dispatchMenu(action, arg);
        } else {
            this.pendingAction = action;
            this.pendingArg = arg;
            this.actionPending = true;
            this.actionConfirmed = false;
        }
    }

    /**
     * Confirms the pending action only if arg equals the stored row. A mismatch leaves it pending.
     * A match clears the pending flag and sets the confirmed flag, which update consumes
     * exactly once.
     */
    public final boolean matchesPending(int arg) {
        if(this.actionPending && arg == this.pendingArg) {
            this.actionPending = false;
            this.actionConfirmed = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Carries out a menu row: menu is the screenId that was current when the row was queued and
     * item is the row, or -10 and -11 for the interval steps. Rows without a case do nothing.
     */
    public final void dispatchMenu(int menu, int item) {
        ScreenManager manager = ScreenManager.getInstance();
        switch(menu) {
            case 0:
                // Each main menu row is its own case: row 1 opens the SMS chat lobby and row 6
                // (help) opens screen 14.
                switch(item) {
                    case 0:
                        // Row 0 rejoins a running chat through command 22, or opens menu 7 when no
                        // chat is active.
                        Log.info("session active: " + ChatModel.chatActive);
                        if(ChatModel.chatActive) {
                            manager.handleScreenCommand(this, 22);
                        } else {
                            this.showMenu(7);
                        }
                        break;
                    case 1:
                        manager.handleScreenCommand(this, 30);
                        break;
                    default:
                        break;
                    case 2:
                        manager.handleScreenCommand(this, 26);
                        break;
                    case 3:
                        manager.handleScreenCommand(this, 10);
                        break;
                    case 4:
                        manager.handleScreenCommand(this, 9);
                        break;
                    case 5:
                        manager.handleScreenCommand(this, 23);
                        break;
                    case 6:
                        this.showScreen(14);
                }
                break;
            case 1:
                switch(item) {
                    case 0:
                        manager.handleScreenCommand(this, 3);
                        break;
                    case 1:
                        manager.handleScreenCommand(this, 4);
                }
                break;
            case 2:
                switch(item) {
                    case 0:
                        this.showMenu(3);
                        // The language menu opens on the current language. Indices above 1 are
                        // shifted down by one, so language index 3 highlights row 2, while 0 and 1
                        // stay as they are.
                        this.selectedIndex = Localization.languageIndex;
                        if(this.selectedIndex > 1) {
                            --this.selectedIndex;
                        }

                        System.out.println("currLang = " + Localization.languageIndex);
                        System.out.println("selectedIndex = " + this.selectedIndex);
                        break;
                    case 1:
                        // After a toggle the menu is rebuilt so the label shows the new state, and
                        // the cursor is put back on the same row, since showMenu resets it to 0.
                        this.midlet.toggleSound();
                        this.showMenu(2);
                        this.selectedIndex = item;
                        break;
                    case 2:
                        this.midlet.toggleVibra();
                        this.showMenu(2);
                        this.selectedIndex = item;
                }
                break;
            case 3:
                // The help cache is dropped before the language changes so the pages are rebuilt
                // in the new language; the menu is then rebuilt with the cursor on the chosen row.
                this.cachedScreens = null;
                this.midlet.setLanguage(item);
                this.showMenu(3);
                this.selectedIndex = item;
                break;
            case 4:
            case 6:
            default:
                break;
            case 5:
                switch(item) {
                    case 0:
                        manager.handleScreenCommand(this, 19);
                        break;
                    case 1:
                        manager.handleScreenCommand(this, 20);
                }
                break;
            case 7:
                switch(item) {
                    // The interval steps change the chat model's value, rebuild the menu so row 1
                    // shows the new label, and keep the cursor on row 1.
                    case -11:
                        ((ChatModel)ScreenManager.getInstance().getScreenById(4)).increaseInterval();
                        this.showMenu(7);
                        this.selectedIndex = 1;
                        break;
                    case -10:
                        ((ChatModel)ScreenManager.getInstance().getScreenById(4)).decreaseInterval();
                        this.showMenu(7);
                        this.selectedIndex = 1;
                        break;
                    case 0:
                        this.startBluetoothChat(1);
                        break;
                    // Row 1 has no action of its own; FIRE on it is dispatched at once and ends
                    // here.
                    case 1:
                    default:
                        break;
                    case 2:
                        this.showMenu(28);
                }
                break;
            case 28:
                // Rows 0 and 1 start the chat in states 2 and 3.
                switch(item) {
                    case 0:
                        this.startBluetoothChat(2);
                        break;
                    case 1:
                        this.startBluetoothChat(3);
                }
        }

    }

    public final void navigate(ScreenController controller, int arg) {
    }

    public final void showMessage(String message) {
        this.showTicker(new Ticker(message));
    }

    /**
     * The ticker goes on whatever showScreen or showMenu set last, so on a canvas menu it attaches
     * to the canvas itself.
     */
    public final void showTicker(Ticker ticker) {
        this.currentDisplayable.setTicker(ticker);
    }

    /**
     * Static accessor the anonymous result listeners use to reach the midlet.
     */
    public static final MainMIDlet getMidlet(BuddyMenu menu) {
        return menu.midlet;
    }
}
