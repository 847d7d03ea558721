package chat.commands.conversation.request;

import chat.commands.IServerCommand;

import java.util.Collection;

/**
 * Returns the requests ringing for a user, as the ring strategy chooses them.
 */
public class ListConversationsRequests implements IServerCommand {
    public Long userId;
    public Collection<ConversationRequest> requests;
}
