package chat.commands.user;

import chat.commands.IServerCommand;

/**
 * Tells whether a user is still registered.
 */
public class IsUserStillActive implements IServerCommand {
    public Long userId;
    public boolean result;
}
