package chat.commands.conversation.request;

import chat.commands.IServerCommand;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;

/**
 * Asks a group for a conversation; also how a ringing request is shown to a group member.
 */
public class ConversationRequest implements IServerCommand {
    public String title;
    public Long id;
    public RegisterUser user;
    public RegisterGroup group;
    public Long conversationId;
    public boolean transfer;
    public boolean forceNewConversation;
    public boolean result;

    public ConversationRequest(String title, Long id, RegisterUser byUser, RegisterGroup forGroup) {
        this.title = title;
        this.id = id;
        this.user = byUser;
        this.group = forGroup;
    }
}
