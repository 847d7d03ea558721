/*
 * Holds one chat entry: the sender, either text or an event type code, a creation time in epoch
 * milliseconds, and the ids of those who have seen it. Every constructor stamps the current time
 * and copies the sender's name once. toText renders the line users read, and falls back on a fixed
 * phrase for join and leave events that carry no text. The package-private seen-by methods let
 * code in chat.core track which ids the entry reached.
 */
package chat.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class Message {

    /**
     * Type codes: 0 is the default, kept by the constructors that take no type; 1 to 3 are user
     * events, and 1001 to 1010 cover file transfers, a new conversation and commands.
     */
    public final static int TYPE_NA = 0;
    public final static int TYPE_NEW_USER = 1;
    public final static int TYPE_EXIT_USER = 2;
    public final static int TYPE_WARN_INACTIVITY = 3;
    public final static int TYPE_NEW_FILE_TRANFER = 1001;
    public final static int TYPE_ACCEPT_FILE_TRANFER = 1002;
    public final static int TYPE_CANCEL_FILE_TRANFER = 1003;
    public final static int TYPE_COMPLET_FILE_TRANFER = 1004;
    public final static int TYPE_SENDING_FILE_TRANFER = 1005;
    public final static int TYPE_ERROR_FILE_TRANFER = 1006;
    public final static int TYPE_NEW_CONVERSATION_STARTED = 1007;
    public final static int TYPE_COMMAND = 1008;
    public final static int TYPE_ACCEPT_COMMAND = 1009;
    public final static int TYPE_CANCEL_COMMAND = 1010;

    /**
     * SimpleDateFormat is not thread-safe, so toText locks this shared instance while formatting.
     */
    private final static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static String SEPARATOR = " - ";

    private long time;
    private User fromUser;
    /**
     * Copied from fromUser at construction and never updated, so setFromUser leaves toText and
     * toString showing the original name.
     */
    private String userName;
    private String message;
    private boolean blockMessage = false;
    private int type = TYPE_NA;
    public Long extraId;
    /**
     * A list, not a set: marking the same id twice stores it twice.
     */
    private Collection<Long> seenBy;

    /**
     * fromUser must be non-null here and in every constructor except (User, int), since each reads
     * its name at once.
     */
    public Message(User fromUser, String message) {
        this.fromUser = fromUser;
        this.message = message;
        seenBy = new ArrayList<>();
        time = System.currentTimeMillis();
        userName = this.fromUser.getName();
    }

    public Message(User fromUser, String message, boolean blockMessage) {
        this.fromUser = fromUser;
        this.message = message;
        this.blockMessage = blockMessage;
        seenBy = new ArrayList<>();
        time = System.currentTimeMillis();
        userName = this.fromUser.getName();
    }

    /**
     * Event constructor: message stays null, so toText uses the type's fixed phrase; a null sender
     * is accepted and leaves userName null.
     */
    public Message(User fromUser, int type) {
        this.fromUser = fromUser;
        this.type = type;
        this.seenBy = new ArrayList<>();
        time = System.currentTimeMillis();
        if (this.fromUser != null) {
            userName = this.fromUser.getName();
        }
    }

    public Message(User fromUser, String message, int type) {
        this.fromUser = fromUser;
        this.type = type;
        this.message = message;
        seenBy = new ArrayList<>();
        time = System.currentTimeMillis();
        userName = this.fromUser.getName();
    }
    public Message(User fromUser, String message, int type, Long extraId) {
        this.fromUser = fromUser;
        this.message = message;
        seenBy = new ArrayList<>();
        this.type = type;
        this.extraId = extraId;
        time = System.currentTimeMillis();
        userName = this.fromUser.getName();
    }

    @Override
    public String toString() {
        // Uses the raw millisecond timestamp, unlike toText; a null message prints as "null".
        return userName + " (" + time + ") -> " + message;
    }

    void markAsSeenBy(Long id) {
        seenBy.add(id);
    }

    boolean wasSeenBy(Long id) {
        return seenBy.contains(id);
    }

    /**
     * Collection.remove drops only one occurrence: after two markAsSeenBy(5L) calls and one
     * removeAsSeenBy(5L), wasSeenBy(5L) is still true.
     */
    void removeAsSeenBy(Long id) {
        seenBy.remove(id);
    }

    /**
     * Builds "<yyyy-MM-dd HH:mm:ss> - <userName> - <text>"; for userName u1 and text hi the part
     * after the date is " - u1 - hi".
     */
    public String toText() {
        StringBuilder buffer = new StringBuilder();
        synchronized (DATE_FORMATTER) {
            buffer.append(DATE_FORMATTER.format(new Date(time)));
        }
        buffer.append(SEPARATOR);
        buffer.append(userName);
        buffer.append(SEPARATOR);

        if (message != null) {
            buffer.append(message);
        } else {
            // With no text, only join and leave events get a phrase; any other type ends the line
            // right after the second separator.
            switch (type) {
                case TYPE_NEW_USER: {
                    buffer.append("<<-- Added to conversation -->>");
                    break;
                }
                case TYPE_EXIT_USER: {
                    buffer.append("<<-- No longer part of conversation -->>");
                    break;
                }
            }
        }
        return buffer.toString();
    }

    public User getFromUser() {
        return fromUser;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    public String getUserName() {
        return userName;
    }

    public int getType() {
        return type;
    }

    public Long getExtraId() {
        return extraId;
    }

    public boolean isBlockMessage() {
        return blockMessage;
    }

}
