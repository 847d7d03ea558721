/*
 * Contract for choosing who is rung: set and update assign a request, userLogin prepares per-user
 * state, and getRequestsForUser lists what a user sees.
 */
package chat.core.ringStrategy;

import chat.commands.conversation.request.ConversationRequest;
import chat.core.Conversation;
import chat.core.User;

import java.util.Collection;

public interface RingStrategyAlgorithm {

    public Collection<ConversationRequest> getRequestsForUser(User user);

    public void setRequestData(Conversation.Request request);

    public void updateRequestData(Conversation.Request request);

    public void userLogin(User user);
}
