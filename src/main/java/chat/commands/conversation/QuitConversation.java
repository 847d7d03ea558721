package chat.commands.conversation;

import chat.commands.IServerCommand;

/**
 * Takes a user out of a conversation.
 */
public class QuitConversation implements IServerCommand {
    public Long conversationId;
    public Long userId;
}
