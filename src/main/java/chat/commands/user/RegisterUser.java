/*
 * Sent with id null, and the returned object carries the id the engine assigned. Tests then
 * address the user by that id.
 */
package chat.commands.user;

import chat.commands.IServerCommand;

import java.util.Collection;

/**
 * Registers a user, joining (and creating) the named groups; also how users are listed.
 */
public class RegisterUser implements IServerCommand {
    public String name;
    public String displayName;
    public String clientName;
    public Long id;
    public String langIdent;
    /**
     * Tests set this so the user receives broadcasts; BroadcastTest shows a user registered
     * without it gets none.
     */
    public boolean acceptsBroadcastMessages;
    public boolean visible;
    public Collection<String> groupsNames;
    public UserStatus status;

    /**
     * groupsNames and status stay null, and both flags stay false.
     */
    public RegisterUser(String name, String displayName, String clientName, Long id, String langIdent) {
        this.name = name;
        this.displayName = displayName;
        this.clientName = clientName;
        this.id = id;
        this.langIdent = langIdent;
    }
}
