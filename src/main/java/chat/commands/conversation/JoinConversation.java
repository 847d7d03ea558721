package chat.commands.conversation;

import chat.commands.IServerCommand;

/**
 * Adds a user to a conversation.
 */
public class JoinConversation implements IServerCommand {
    public Long conversationId;
    public Long userId;
    public Long invitedBy;
    public boolean transfer;
    public boolean result;
}
