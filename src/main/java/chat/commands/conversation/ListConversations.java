package chat.commands.conversation;

import chat.commands.IServerCommand;

import java.util.Collection;

/**
 * Returns the conversations of a user.
 */
public class ListConversations implements IServerCommand {
    public Long userId;
    public Collection<NewConversation> conversations;
}
