package chat.commands.broadcast;

import chat.commands.IServerCommand;
import chat.commands.conversation.NewMessage;

import java.util.Collection;

/**
 * Hands the user the broadcast messages received since the last call.
 */
public class ListBroadcastMessages implements IServerCommand {
    public Long userId;
    public Collection<NewMessage> messages;
}
