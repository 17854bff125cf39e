package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Base for screens that drive the two soft keys. Each side holds at most one command and an
 * optional SubMenu listener, and replacing a command also unregisters that side's listener.
 */
public abstract class CommandScreen implements ScreenController
{
  // Standard commands available to all screens
  public static Command cmdFirst;
  public static Command cmdSecond;
  public static Command cmdOk;
  public static Command cmdCancel;
  public static Command cmdYes;
  public static Command cmdNo;
  public static Command cmdRetry;
  public static Command cmdSend;
  public static Command cmdEdit;
  public static Command cmdDelete;
  public static Command cmdOpen;
  public static Command cmdHelp;
  public static Command cmdSettings;
  public static Command cmdExit;
  public static Command cmdSelect;
  public static Command cmdClose;
  public static Command cmdRefresh;
  public static Command cmdMenu;

  // Standard options menus
  public static String[] pauseOptions;
  public static String[] mainOptions;
  public static String[] chatOptions;
  public static String[] contactOptions;
  public static String[] confirmOptions;

  // INSTANCE
  // Commands currently bound to the left and right soft keys
  public Command  leftCommand;
  public Command  rightCommand;
  private SubMenu  leftListener;
  private SubMenu  rightListener;

  // Root MainCanvas display
  public MainCanvas display;


  // Statically define all available standard commands
  public static final void initCommands()
  {
    // Must run before any screen reads these fields, which stay null until then. Localization must
    // already be loaded, because each label is read once here and not refreshed later.
    cmdFirst = new Command(Localization.getString(87), Command.OK, 0);
    cmdSecond = new Command(Localization.getString(98), Command.OK, 0);
    // Side is chosen by command type, not by name. cmdOk, cmdYes, cmdEdit, cmdDelete, cmdHelp and
    // cmdSettings are BACK, so setCommand puts them on the left key; the rest are OK and go right.
    cmdOk = new Command(Localization.getString(51), Command.BACK, 0);
    cmdYes = new Command(Localization.getString(7), Command.BACK, 0);
    cmdNo = new Command(Localization.getString(102), Command.OK, 0);
    cmdRetry = new Command(Localization.getString(99), Command.OK, 0);
    cmdSend = new Command(Localization.getString(25),  Command.OK, 0);
    new Command(Localization.getString(37), Command.OK, 0);
    cmdEdit = new Command(Localization.getString(88), Command.BACK, 0);
    cmdDelete = new Command(Localization.getString(57), Command.BACK, 0);
    cmdHelp = new Command(Localization.getString(34), Command.BACK, 0);
    cmdClose = new Command(Localization.getString(7), Command.OK, 0);
    cmdRefresh = new Command(Localization.getString(34), Command.OK, 0);
    cmdOpen = new Command(Localization.getString(43), Command.OK, 0);
    cmdCancel = new Command(Localization.getString(126), Command.OK, 0);
    cmdSettings = new Command(Localization.getString(26), Command.BACK, 0);
    new Command(Localization.getString(124), Command.OK, 0);
    cmdExit = new Command(Localization.getString(110), Command.OK, 0);
    cmdSelect = new Command(Localization.getString(76), Command.OK, 0);
    cmdMenu = new Command(Localization.getString(22), Command.OK, 0);

    pauseOptions = new String[2];
    pauseOptions[0] = Localization.getString(45);
    pauseOptions[1] = Localization.getString(8);

    mainOptions = new String[3];
    mainOptions[0] = Localization.getString(62);
    mainOptions[1] = Localization.getString(2);
    mainOptions[2] = Localization.getString(46);

    chatOptions = new String[4];
    chatOptions[0] = Localization.getString(62);
    chatOptions[1] = Localization.getString(8);
    chatOptions[2] = Localization.getString(95);
    chatOptions[3] = Localization.getString(100);

    contactOptions = new String[3];
    contactOptions[0] = Localization.getString(110);
    contactOptions[1] = Localization.getString(75);
    contactOptions[2] = Localization.getString(76);

    confirmOptions = new String[2];
    confirmOptions[0] = Localization.getString(94);
    confirmOptions[1] = Localization.getString(97);
  }

  public CommandScreen(MainCanvas display)
  {
    // initScreen runs before display is assigned, so a subclass's initScreen must not touch
    // display.
    initScreen();
    this.display = display;
  }

  /**
   * OK-type commands take the right soft key and every other type takes the left. The command
   * already on that side is released first, which removes it from the display and unregisters its
   * listener.
   */
  public final void setCommand(Command cmd)
  {
    if (cmd.getCommandType() == Command.OK)
    {
      releaseCommand(rightCommand);
      rightCommand = cmd;
    }
    else
    {
      releaseCommand(leftCommand);
      leftCommand = cmd;
    }
    display.addCommand(cmd);
  }

  /**
   * Clears whichever side currently holds cmd. removeCommand is still called when cmd matches
   * neither side.
   */
  public final void releaseCommand(Command cmd)
  {
    if (leftCommand == cmd)
    {
      leftCommand = null;
      if (leftListener != null)
      {
        ScreenManager.getInstance().unregisterScreen(leftListener);
        leftListener = null;
      }
    }
    else if (rightCommand == cmd)
    {
      rightCommand = null;
      if (rightListener != null)
      {
        ScreenManager.getInstance().unregisterScreen(rightListener);
        rightListener = null;
      }
    }
    display.removeCommand(cmd);
  }

  public final void releaseCommands()
  {
    // unregister listeners as well
    releaseCommand(leftCommand);
    releaseCommand(rightCommand);
  }

  /**
   * Only binds if cmd is currently on one of the sides, so call it after setCommand; otherwise the
   * listener is ignored. The listener is given the side's command.
   */
  public final void bindListener(Command cmd, SubMenu listener)
  {
    if (cmd == leftCommand)
    {
      leftListener = listener;
      leftListener.command = leftCommand;
    }
    else if (cmd == rightCommand)
    {
      rightListener = listener;
      rightListener.command = rightCommand;
    }
  }

  /**
   * Reports true only when a command is set and the display accepts it.
   */
  public final boolean isLeftCommandVisible()
  {
    if (leftCommand == null)
      return false;

    return (display.acceptCommand(leftCommand));
  }

  public final boolean isRightCommandVisible()
  {
    if (rightCommand == null)
      return false;

    return (display.acceptCommand(rightCommand));
  }

  // ScreenController implementation
  public abstract void initScreen();
  public abstract void update();
  public abstract void onKeyPressed(int keyCode);
  public abstract void onCommand(Command c, Displayable s);
  public abstract Painter getCanvas();
  public abstract void navigate(ScreenController s, int command);
}
