/*
 * Sent with users unset, and the engine fills them in.
 */
package chat.commands.user;

import chat.commands.IServerCommand;

import java.util.Collection;

/**
 * Returns the visible users.
 */
public class ListUsers implements IServerCommand {
    public Collection<RegisterUser> users;
}
