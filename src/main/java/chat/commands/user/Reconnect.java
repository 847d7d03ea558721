package chat.commands.user;

import chat.commands.IServerCommand;

/**
 * Tells a returning client whether its user id is still registered.
 */
public class Reconnect implements IServerCommand {
    public Long id;
    public boolean result;
}
