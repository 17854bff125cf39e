package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import mybuddy.MainMIDlet;

/**
 * The chat session: the members and their avatars, and the chat protocol spoken through the Mode
 * that carries it (SMS or Bluetooth). Every message starts with its tag and the name of the user
 * who sent it; members are known by that name.
 */
public final class ActionSender {
	private static final int JOIN = 1;
	private static final int DECLINE = 2;
	private static final int BUSY = 3;
	private static final int LEAVE = 4;
	private static final int SAY = 5;
	private static final int ACTIONS = 6;
	private static final int BACKGROUND = 7;
	/** Read by MainMIDlet.onMessage. */
	private static final int INVITE = 8;
	private static final int BUDDY_REQUEST = 9;
	private static final int BUDDY_ACCEPT = 10;
	private static final int BUDDY_REJECT = 11;

	/** Member address to the member's Avatar, whose currentText is the member's name. */
	public Hashtable members = new Hashtable();
	public String background;
	public int backgroundType;
	public String peerAddress;

	private final String userName;
	private final Avatar avatar;
	private final ChatModel model;
	private final Mode mode;

	private ActionSender(String userName, Avatar avatar, ChatModel model, Mode mode) {
		this.userName = userName;
		this.avatar = avatar;
		this.model = model;
		this.mode = mode;
	}

	/**
	 * Makes a session on mode for the local user; the mode is not entered yet.
	 */
	public static final ActionSender create(String userName, Avatar avatar, ChatModel model, Mode mode) {
		ActionSender session = new ActionSender(userName, avatar, model, mode);
		mode.setSession(session);
		avatar.setActionSender(session);
		return session;
	}

	public final void start() throws Exception {
		mode.enter();
	}

	public final void stop() throws Exception {
		mode.exit();
	}

	public final void startDiscovery() throws Exception {
		start();
	}

	/**
	 * Starts the session and invites address; the model learns whether the invitation went out.
	 */
	public final void invite(String address, String text) throws Exception {
		start();
		peerAddress = address;
		SmsMessage msg = message(INVITE, address);
		msg.addArg(text);
		avatar.writeTo(msg);
		model.setTimeoutEnabled(send(msg));
	}

	/**
	 * Accepts an invitation: the inviter becomes a member and gets this user's avatar.
	 */
	public final void join(String nick, String address, Avatar inviter) {
		inviter.currentText = nick;
		members.put(address, inviter);
		onSlaveAdded(address);
	}

	public final void leave() {
		send(message(LEAVE, null));
	}

	public final void sendPublicMessage(String text) {
		SmsMessage msg = message(SAY, null);
		msg.addArg(text);
		send(msg);
	}

	/**
	 * Sends a Vector of Action; true if it went out.
	 */
	public final boolean sendActions(Vector actions) {
		SmsMessage msg = message(ACTIONS, null);
		msg.addArg(actions.size());
		for (Enumeration e = actions.elements(); e.hasMoreElements();) {
			Action action = (Action) e.nextElement();
			msg.addArg(action.actionId);
			msg.addArg(action.type);
			msg.addArg((int) action.timestamp);
			msg.addArg(action.subType);
		}
		return send(msg);
	}

	public final void sendBackgroundChange(int type, String location) {
		SmsMessage msg = message(BACKGROUND, null);
		msg.addArg(type);
		msg.addArg(location);
		send(msg);
	}

	public final void sendBuddyRequest(String buddyName, String firstName, String lastName, String phone, Date birthDate) {
		send(buddyMessage(BUDDY_REQUEST, buddyName, firstName, lastName, phone, birthDate));
	}

	public final void sendBuddyAccept(String buddyName, String firstName, String lastName, String phone, Date birthDate) {
		send(buddyMessage(BUDDY_ACCEPT, buddyName, firstName, lastName, phone, birthDate));
	}

	public final void sendBuddyReject(String buddyName) {
		send(message(BUDDY_REJECT, addressOf(buddyName)));
	}

	/** The user declined the invitation from address. */
	public final void sendDecline(String address) {
		send(message(DECLINE, address));
	}

	/** Declined without asking: this user is busy in another chat. */
	public final void sendRefusal(String address) {
		send(message(BUSY, address));
	}

	/**
	 * The member with that name, or null.
	 */
	public final Avatar getMember(String name) {
		String address = addressOf(name);
		return address == null ? null : (Avatar) members.get(address);
	}

	private String addressOf(String name) {
		for (Enumeration e = members.keys(); e.hasMoreElements();) {
			String address = (String) e.nextElement();
			if (((Avatar) members.get(address)).currentText.equals(name)) {
				return address;
			}
		}
		return null;
	}

	private SmsMessage buddyMessage(int tag, String buddyName, String firstName, String lastName, String phone, Date birthDate) {
		SmsMessage msg = message(tag, addressOf(buddyName));
		msg.addArg(firstName);
		msg.addArg(lastName);
		msg.addArg(phone);
		msg.addArg((birthDate == null ? "" : String.valueOf(birthDate.getTime())));
		return msg;
	}

	/**
	 * A message with the tag and this user's name; with an address it goes there alone.
	 */
	private SmsMessage message(int tag, String address) {
		SmsMessage msg = SmsMessage.obtain();
		msg.type = address == null ? SmsMessage.TYPE_PLAIN : SmsMessage.TYPE_PRIVATE;
		msg.setRecipient(address);
		msg.addArg(tag);
		msg.addArg(userName);
		return msg;
	}

	/**
	 * Private messages go to their recipient, the others to every member. True if it went out.
	 */
	private boolean send(SmsMessage msg) {
		try {
			String name = mode.getName();
			if (name != null) {
				msg.sender = name;
			}
			if (msg.recipient == null) {
				mode.dispatch(msg);
			} else {
				mode.process(msg);
			}
			return true;
		} catch (Exception e) {
			Log.error("Cannot send chat message", e);
			return false;
		} finally {
			msg.release();
		}
	}

	/**
	 * Handles a message that arrived for this session.
	 */
	public final void handleMessage(SmsMessage msg) {
		try {
			int tag = msg.nextInt();
			if (tag == INVITE) {
				msg.rewind();
				MainMIDlet.getInstance().onMessage(msg);
				return;
			}
			String name = msg.nextToken();
			switch (tag) {
			case JOIN:
				Avatar member = Avatar.readFrom(msg);
				member.currentText = name;
				members.put(msg.sender, member);
				model.onPeerJoined(name, member);
				break;
			case DECLINE:
				model.onPeerRefused(name, msg.sender);
				break;
			case BUSY:
				model.onPeerBusy(name, msg.sender);
				break;
			case LEAVE:
				String address = addressOf(name);
				if (address != null) {
					members.remove(address);
					model.onPeerLeft(name);
				}
				break;
			case SAY:
				model.onChatMessage(name, msg.nextToken());
				break;
			case ACTIONS:
				Vector actions = new Vector();
				for (int i = msg.nextInt(); i > 0; i--) {
					actions.addElement(new Action(msg.nextInt(), msg.nextInt(), msg.nextInt(), msg.nextInt()));
				}
				model.onChatAction(name, actions);
				break;
			case BACKGROUND:
				model.onBackgroundChanged(msg.nextInt(), msg.nextToken());
				break;
			case BUDDY_REQUEST:
				model.onBuddyRequest(name, msg.nextToken(), msg.nextToken(), msg.nextToken(), readDate(msg));
				break;
			case BUDDY_ACCEPT:
				model.onBuddyAccepted(name, msg.nextToken(), msg.nextToken(), msg.nextToken(), readDate(msg));
				break;
			case BUDDY_REJECT:
				model.onBuddyRejected(name);
				break;
			default:
				model.onChatError(tag, msg.category);
			}
		} catch (Exception e) {
			Log.error("Cannot handle chat message", e);
		}
	}

	private static Date readDate(SmsMessage msg) {
		String time = msg.nextToken();
		return time.length() == 0 ? null : new Date(Long.parseLong(time));
	}

	/**
	 * Bluetooth master: a slave connected; greet it with this user's avatar. Joining a chat sends
	 * the same greeting.
	 */
	public final void onSlaveAdded(String address) {
		SmsMessage msg = message(JOIN, address);
		avatar.writeTo(msg);
		send(msg);
	}

	/**
	 * Bluetooth slave: connected to the master at address; join it.
	 */
	public final void onConnected(String address) {
		onSlaveAdded(address);
	}

	/**
	 * The link to address closed: that member left.
	 */
	public final void onConnectionClosed(String address) {
		Avatar member = (Avatar) members.remove(address);
		if (member != null) {
			model.onPeerLeft(member.currentText);
		}
	}
}
