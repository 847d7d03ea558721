package chat.commands.conversation;

import chat.commands.IServerCommand;

import java.util.Collection;

/**
 * Returns the messages of a conversation the user has not seen yet.
 */
public class GetConversationMessages implements IServerCommand {
    public Long conversationId;
    public Long userId;
    public Collection<NewMessage> messages;
}
