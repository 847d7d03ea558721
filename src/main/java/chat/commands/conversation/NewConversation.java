/*
 * Carries the two user ids for a new conversation, and the reply fills in conversationId and
 * result.
 */
package chat.commands.conversation;

import chat.commands.IServerCommand;

/**
 * Starts (or reuses) the conversation between two users.
 */
public class NewConversation implements IServerCommand {
    public Long idFrom;
    public Long idTo;
    public String title;
    public Long conversationId;
    /**
     * False when idFrom equals idTo, as ConversationTest shows, and conversationId then stays
     * null.
     */
    public boolean result;

    public NewConversation(String title, Long conversationId) {
        this.title = title;
        this.conversationId = conversationId;
    }
}
