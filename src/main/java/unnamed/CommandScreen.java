/*
 * Base for screens that drive the two soft keys. initCommands builds the static commands and
 * option label arrays from Localization strings, and they stay null until it runs. Each instance
 * holds at most one left and one right command, each with an optional SubMenu listener. setCommand
 * fills a side, releaseCommand empties it and unregisters its listener from ScreenManager, and
 * bindListener attaches a listener to a command that is already set. The constructor calls
 * initScreen before it assigns display, so initScreen runs while display is still null.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public abstract class CommandScreen implements ScreenController
{
  // Standard commands available to all screens
  public static Command cmdOk;
  public static Command cmdOpen;
  public static Command cmdQuit;
  public static Command cmdAdd;
  public static Command cmdBack;
  public static Command cmdSettings;
  public static Command cmdSendText;
  public static Command cmdSend;
  public static Command cmdOptions;
  public static Command cmdEdit;
  public static Command cmdDelete;
  public static Command cmdCancel;
  public static Command cmdInvite;
  public static Command cmdExit;
  public static Command cmdMainMenu;
  public static Command cmdMenu;
  public static Command cmdRemove;
  public static Command cmdBuddies;

  // Standard options menus
  public static String[] chatLookOptions;
  public static String[] chatActionOptions;
  public static String[] ecardOptions;
  public static String[] lobbyOptions;
  public static String[] backgroundOptions;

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
    cmdOk = new Command(Localization.getString(87), Command.OK, 0);
    cmdOpen = new Command(Localization.getString(98), Command.OK, 0);
    // Side is chosen by command type, not by name. cmdQuit, cmdBack, cmdOptions, cmdEdit,
    // cmdCancel and cmdInvite are BACK, so setCommand puts them on the left key; the rest are OK
    // and go right.
    cmdQuit = new Command(Localization.getString(51), Command.BACK, 0);
    cmdBack = new Command(Localization.getString(7), Command.BACK, 0);
    cmdSettings = new Command(Localization.getString(102), Command.OK, 0);
    cmdSendText = new Command(Localization.getString(99), Command.OK, 0);
    cmdSend = new Command(Localization.getString(25),  Command.OK, 0);
    cmdOptions = new Command(Localization.getString(88), Command.BACK, 0);
    cmdEdit = new Command(Localization.getString(57), Command.BACK, 0);
    cmdCancel = new Command(Localization.getString(34), Command.BACK, 0);
    // Uses the same label string as cmdBack but has type OK, so it lands on the right key.
    cmdMenu = new Command(Localization.getString(7), Command.OK, 0);
    // Shares its label with cmdCancel but has type OK, so it goes right while cmdCancel goes left.
    cmdRemove = new Command(Localization.getString(34), Command.OK, 0);
    cmdDelete = new Command(Localization.getString(43), Command.OK, 0);
    cmdAdd = new Command(Localization.getString(126), Command.OK, 0);
    cmdInvite = new Command(Localization.getString(26), Command.BACK, 0);
    cmdExit = new Command(Localization.getString(110), Command.OK, 0);
    cmdMainMenu = new Command(Localization.getString(76), Command.OK, 0);
    cmdBuddies = new Command(Localization.getString(22), Command.OK, 0);

    chatLookOptions = new String[2];
    chatLookOptions[0] = Localization.getString(45);
    chatLookOptions[1] = Localization.getString(8);

    chatActionOptions = new String[3];
    chatActionOptions[0] = Localization.getString(62);
    chatActionOptions[1] = Localization.getString(2);
    chatActionOptions[2] = Localization.getString(46);

    ecardOptions = new String[4];
    ecardOptions[0] = Localization.getString(62);
    ecardOptions[1] = Localization.getString(8);
    ecardOptions[2] = Localization.getString(95);
    ecardOptions[3] = Localization.getString(100);

    lobbyOptions = new String[3];
    lobbyOptions[0] = Localization.getString(110);
    lobbyOptions[1] = Localization.getString(75);
    lobbyOptions[2] = Localization.getString(76);

    backgroundOptions = new String[2];
    backgroundOptions[0] = Localization.getString(94);
    backgroundOptions[1] = Localization.getString(97);
  }

  public CommandScreen(MainCanvas display)
  {
    initScreen();
    this.display = display;
  }

  /**
   * A new command replaces whatever held its side. The old one is released first, which drops its
   * listener and removes it from the display, and then the new one is added. Setting a second OK
   * command therefore evicts the first from the right key.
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

  public final void releaseCommand(Command cmd)
  {
    // Matching is by reference, and the command is removed from the display even when it matches
    // neither side.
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
   * A listener is kept only when cmd is the current left or right command; any other command
   * leaves both listeners unchanged. listener must not be null here. It is not registered with
   * ScreenManager by this method, though releaseCommand unregisters it later.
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

  public final boolean isLeftCommandVisible()
  {
    if (leftCommand == null)
      return false;

    // Visible means bound to this side and currently accepted by the display's acceptCommand.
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
  public abstract void onKeyPressed(int gameAction);
  public abstract void onCommand(Command c, Displayable s);
  public abstract Painter getPainter();
  public abstract void navigate(ScreenController s, int command);
}
