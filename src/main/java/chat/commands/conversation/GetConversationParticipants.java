/*
 * Request and reply in one object: the client sets conversationId, and the engine fills users with
 * one RegisterUser per member.
 */
package chat.commands.conversation;

import chat.commands.IServerCommand;
import chat.commands.user.RegisterUser;

import java.util.Collection;

/**
 * Returns the members of a conversation.
 */
public class GetConversationParticipants implements IServerCommand {
    public Long conversationId;
    public Collection<RegisterUser> users;
}
