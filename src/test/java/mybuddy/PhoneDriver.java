package mybuddy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: one phone in its own JVM. Starts headless MicroEmulator with the app's JAD (as
 * phone.sh does) and takes commands on stdin, one a line, answering each with one line that
 * starts with "@@ ":
 * <pre>
 * press NAME...        press and release device buttons (SOFT1, SOFT2, SELECT, UP, 1, ...)
 * hold NAME / release NAME
 * command LABEL        the command with that label on the current Form, List or TextBox
 * command! LABEL       the same, as soon as that command shows (waits up to 10 s)
 * text INDEX TEXT      the TextField at Form item INDEX (or the TextBox, INDEX 0)
 * date INDEX Y-M-D     the DateField at Form item INDEX
 * select INDEX         the List's selected row
 * screen               what the phone shows
 * get PATH             a value in the app: midlet.field.field, or a class name then static fields;
 *                      "name()" and "name(text)" call methods, a number picks a Vector's element
 * pause / resume       the host pauses and resumes the MIDlet
 * </pre>
 */
public final class PhoneDriver {

	private static PrintStream out;

	public static void main(String[] args) throws Exception {
		out = System.out;
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
				"--device", "phone/device.xml", "--quit", args[0] });
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String answer;
			try {
				answer = run(line);
			} catch (Throwable t) {
				answer = "ERROR " + t;
			}
			out.println("@@ " + answer.replace("\n", "\\n"));
			out.flush();
		}
		System.exit(0);
	}

	private static String run(String line) throws Exception {
		String[] words = line.split(" ", 3);
		String verb = words[0];
		Displayable current = display().getCurrent();
		if (verb.equals("press")) {
			// the phone lets go of a text screen's input a moment after the canvas shows; a key
			// pressed in that gap takes the text path and fails
			for (int i = 0; current instanceof Canvas && textInput() != null && i < 10000; i++) {
				Thread.sleep(1);
			}
			for (String name : line.substring(6).split(" ")) {
				input().buttonPressed(button(name), '\0');
				Thread.sleep(60);
				input().buttonReleased(button(name), '\0');
				Thread.sleep(150);
			}
		} else if (verb.equals("hold")) {
			input().buttonPressed(button(words[1]), '\0');
		} else if (verb.equals("release")) {
			input().buttonReleased(button(words[1]), '\0');
		} else if (verb.equals("command") || verb.equals("command!")) {
			String label = line.substring(verb.length() + 1);
			Command command = findCommand(current, label);
			for (int i = 0; command == null && verb.equals("command!") && i < 10000; i++) {
				Thread.sleep(1);
				current = display().getCurrent();
				command = findCommand(current, label);
			}
			if (command == null) {
				return "ERROR no command " + label;
			}
			// a screen is shown before the app sets its listener; until then a command is lost
			for (int i = 0; listener(current) == null && i < 10000; i++) {
				Thread.sleep(1);
			}
			display().commandAction(command, current);
		} else if (verb.equals("text")) {
			String text = words.length > 2 ? words[2] : "";
			if (current instanceof TextBox) {
				((TextBox) current).setString(text);
			} else {
				((TextField) ((Form) current).get(Integer.parseInt(words[1]))).setString(text);
			}
		} else if (verb.equals("date")) {
			String[] ymd = words[2].split("-");
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			c.clear();
			c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
			((DateField) ((Form) current).get(Integer.parseInt(words[1]))).setDate(c.getTime());
		} else if (verb.equals("select")) {
			((List) current).setSelectedIndex(Integer.parseInt(words[1]), true);
		} else if (verb.equals("screen")) {
			return describe(current);
		} else if (verb.equals("get")) {
			return format(get(line.substring(4)));
		} else if (verb.equals("pause")) {
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		} else if (verb.equals("resume")) {
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
		} else {
			return "ERROR unknown " + verb;
		}
		return "OK";
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static Object textInput() throws Exception {
		Field f = org.microemu.device.InputMethod.class.getDeclaredField("inputMethodListener");
		f.setAccessible(true);
		return f.get(input());
	}

	private static J2SEButton button(String name) {
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton b = (J2SEButton) e.nextElement();
			if (b.getName().equals(name)) {
				return b;
			}
		}
		throw new IllegalArgumentException("no button " + name);
	}

	private static Command findCommand(Displayable d, String label) throws Exception {
		for (Object c : commands(d)) {
			if (((Command) c).getLabel().equals(label)) {
				return (Command) c;
			}
		}
		if (d instanceof List && label.equals("SELECT")) {
			return List.SELECT_COMMAND;
		}
		return null;
	}

	private static Object listener(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		return m.invoke(d);
	}

	private static Vector commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	/**
	 * The current screen in lines: its kind and title, the ticker, the items or rows, the
	 * commands.
	 */
	private static String describe(Displayable d) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(d == null ? "null" : d.getClass().getSimpleName());
		if (d instanceof Screen) {
			sb.append(" title=").append(d.getTitle());
			if (d.getTicker() != null) {
				sb.append("\nticker=").append(d.getTicker().getString());
			}
			if (d instanceof Form) {
				Form form = (Form) d;
				for (int i = 0; i < form.size(); i++) {
					sb.append("\nitem ").append(i).append(' ').append(item(form.get(i)));
				}
			} else if (d instanceof List) {
				List list = (List) d;
				for (int i = 0; i < list.size(); i++) {
					sb.append("\nrow ").append(i).append(list.getSelectedIndex() == i ? " * " : " ").append(list.getString(i));
				}
			} else if (d instanceof TextBox) {
				sb.append("\ntext=").append(((TextBox) d).getString());
			}
			for (Object c : commands(d)) {
				sb.append("\ncommand ").append(((Command) c).getLabel());
			}
		}
		return sb.toString();
	}

	private static String item(Item item) {
		if (item instanceof TextField) {
			return item.getLabel() + "=" + ((TextField) item).getString();
		} else if (item instanceof DateField) {
			return "date=" + ((DateField) item).getDate();
		} else if (item instanceof StringItem) {
			return "text=" + ((StringItem) item).getText();
		} else if (item instanceof ChoiceGroup) {
			ChoiceGroup group = (ChoiceGroup) item;
			StringBuffer sb = new StringBuffer(item.getLabel() + " choices=");
			for (int i = 0; i < group.size(); i++) {
				sb.append(i > 0 ? "|" : "").append(group.getString(i));
			}
			return sb.toString();
		}
		return item.getClass().getSimpleName() + " " + item.getLabel();
	}

	/**
	 * "midlet.a.b()" or "unnamed.ChatModel.chatActive": fields and no-arg methods along the path.
	 */
	private static Object get(String path) throws Exception {
		String[] parts = path.split("\\.");
		Object value;
		int i;
		if (parts[0].equals("midlet")) {
			value = MIDletBridge.getCurrentMIDlet();
			i = 1;
		} else {
			ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			value = loader.loadClass(parts[0] + "." + parts[1]);
			i = 2;
		}
		for (; i < parts.length && value != null; i++) {
			value = member(value, parts[i]);
		}
		return value;
	}

	private static Object member(Object target, String name) throws Exception {
		if (target.getClass().isArray() && name.equals("length")) {
			return Array.getLength(target);
		}
		if (target instanceof Vector && Character.isDigit(name.charAt(0))) {
			return ((Vector) target).elementAt(Integer.parseInt(name));
		}
		String argument = null;
		if (name.endsWith(")") && !name.endsWith("()")) {
			argument = name.substring(name.indexOf('(') + 1, name.length() - 1);
			name = name.substring(0, name.indexOf('(')) + "()";
		}
		boolean isStatic = target instanceof Class;
		Class type = isStatic ? (Class) target : target.getClass();
		for (Class c = type; c != null; c = c.getSuperclass()) {
			if (name.endsWith("()")) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name.substring(0, name.length() - 2))
							&& m.getParameterTypes().length == (argument == null ? 0 : 1)) {
						m.setAccessible(true);
						return argument == null ? m.invoke(isStatic ? null : target)
								: m.invoke(isStatic ? null : target, argument);
					}
				}
			} else {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(isStatic ? null : target);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}

	private static String format(Object value) {
		if (value == null) {
			return "null";
		}
		if (value.getClass().isArray()) {
			StringBuffer sb = new StringBuffer("[");
			for (int i = 0; i < Array.getLength(value); i++) {
				sb.append(i > 0 ? ", " : "").append(format(Array.get(value, i)));
			}
			return sb.append(']').toString();
		}
		if (value instanceof Command) {
			return ((Command) value).getLabel();
		}
		if (value instanceof Class) {
			return ((Class) value).getName();
		}
		if (value instanceof Vector) {
			return format(((Vector) value).toArray());
		}
		String s = String.valueOf(value);
		return s.startsWith(value.getClass().getName() + "@") ? value.getClass().getSimpleName() : s;
	}
}
