package chat.commands.conversation.request;

import chat.commands.IServerCommand;

/**
 * A group member cancels a request.
 */
public class CancelConversationRequest implements IServerCommand {
    public Long groupId;
    public Long requestId;
    public Long userId;
    public boolean result;
}
