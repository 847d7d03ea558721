package chat.commands.conversation.request;

import chat.commands.IServerCommand;

/**
 * Returns the state of a request; status -2 for an unknown request.
 */
public class StatusConversationRequest implements IServerCommand {
    public Long requestId;
    public int status;
    public Long requested;
    public Long conversationId;
    public Long userId;
    public Long groupId;
    public Integer averageTime;
}
