package chat.commands.engine;

import chat.commands.IServerCommand;

/**
 * Tells whether the server saves and indexes chats.
 */
public class Options implements IServerCommand {
    public boolean saveingChats;
    public boolean indexingChats;
}
