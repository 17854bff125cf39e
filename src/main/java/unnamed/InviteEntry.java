/*
 * Holds one invitation: a name, an address, bit flags and a time, which the four-argument
 * constructor sets to now. toString builds the multi-line label for the invite log list: name,
 * shortened address and formatted time, skipping an empty name or address but never the time.
 * ChatModel saves and restores entries through the static getters.
 */
package unnamed;

import java.util.Date;

/**
 * Stores a chatroom invitation's name, node address and timestamp.
 */
public final class InviteEntry {
    private final String name, address;

    public final int flags;

    private final Date time;

    public InviteEntry(ChatModel model, String name, String address, int flags) {
        this(model, name, address, flags, new Date());
    }

    public InviteEntry(ChatModel model, String name, String address, int flags,
            Date time) {
        this.name = name;
        this.address = address;
        this.flags = flags;
        this.time = time;
    }

    public final String toString() {
        StringBuffer sbuf = new StringBuffer();
        if (name != null && name.length() > 0) {
            sbuf.append(name);
        }

        if (address != null && address.length() > 0) {
            String simplifiedAddress = shortenAddress(address);
            sbuf.append("\n");
            sbuf.append(simplifiedAddress);
        }

        sbuf.append("\n");
        sbuf.append(DateUtil.format(time));
        return sbuf.toString();
    }

    /** Strips the "sms://" prefix and ":11001" port of an SMS address. */
    private String shortenAddress(String address) {
        if (address.startsWith("sms://") && address.endsWith(":11001")) {
            int begin = "sms://".length(), end = ":11001".length();
            return address.substring(begin, address.length() - end);
        }

        return address;
    }

    public static final String getAddress(InviteEntry entry) {
        return entry.address;
    }

    public static final String formatAddress(InviteEntry entry, String address) {
        // Applies the same shortening to any address; ChatModel uses it to fill the buddy menu's
        // draft number from a logged entry.
        return entry.shortenAddress(address);
    }

    public static final String getName(InviteEntry entry) {
        return entry.name;
    }

    public static final int getFlags(InviteEntry entry) {
        return entry.flags;
    }

    public static final Date getTime(InviteEntry entry) {
        return entry.time;
    }
}
