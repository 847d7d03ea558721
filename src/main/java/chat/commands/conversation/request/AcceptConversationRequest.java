package chat.commands.conversation.request;

import chat.commands.IServerCommand;

/**
 * A group member accepts a request.
 */
public class AcceptConversationRequest implements IServerCommand {
    public Long groupId;
    public Long requestId;
    public Long userId;
    public boolean result;
}
