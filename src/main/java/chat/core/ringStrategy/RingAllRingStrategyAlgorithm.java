/*
 * Rings every request for every member. Each user who asks gets all pending requests of all his
 * groups except his own, with no queuing, so the three hooks do nothing and no per-user state is
 * kept.
 */
package chat.core.ringStrategy;

import chat.commands.conversation.request.ConversationRequest;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;
import chat.commands.user.UserStatus;
import chat.core.Conversation;
import chat.core.Group;
import chat.core.User;

import java.util.ArrayList;
import java.util.Collection;

public class RingAllRingStrategyAlgorithm implements RingStrategyAlgorithm {

    public Collection<ConversationRequest> getRequestsForUser(User user) {
        Collection<ConversationRequest> res = new ArrayList<ConversationRequest>();

        for (Group group : user.getGroups()) {
            for (Conversation.Request request : group.getPendingRequests()) {
                if (request.getByUser().getId().equals(user.getId())) {
                    continue;
                }

                // The requester's name, status and language and the group's name and id are read
                // at call time into new command objects for the result.
                RegisterUser byUser = new RegisterUser(request.getByUser().getName(), request.getByUser().getDisplayName(), request.getByUser().getClientName(), request.getByUser().getId(), request.getByUser().getLangIdent());
                byUser.status = new UserStatus(request.getByUser().getStatusCode(),
                        request.getByUser().getStatusMessage());
                RegisterGroup forGroup = new RegisterGroup(group.getName(), group.getId());
                res.add(new ConversationRequest(request.getTitle(),
                        request.getId(), byUser, forGroup));
            }
        }
        return res;
    }

    /**
     * Empty because who rings does not depend on who was picked before.
     */
    public void updateRequestData(Conversation.Request request) {}

    @Override
    public void setRequestData(Conversation.Request request) {}

    @Override
    public void userLogin(User user) {}

}
