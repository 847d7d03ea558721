/*
 * Routes each new request to the group member, other than the requester, who has been handed the
 * fewest requests. The count is kept in the user's auxiliar id field. setRequestData picks the
 * user and raises his count. updateRequestData picks again only when nobody is queued or the
 * server engine no longer knows the queued user. userLogin resets the count to zero.
 * getRequestsForUser lists only the requests queued for the asking user, rebuilt as
 * ConversationRequest commands.
 */
package chat.core.ringStrategy;

import chat.commands.conversation.request.ConversationRequest;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;
import chat.commands.user.UserStatus;
import chat.core.Conversation;
import chat.core.Group;
import chat.core.ServerEngine;
import chat.core.User;

import java.util.ArrayList;
import java.util.Collection;

public class FewestCallsRingStrategyAlgorithm implements RingStrategyAlgorithm {

    @Override
    public Collection<ConversationRequest> getRequestsForUser(User user) {
        Collection<ConversationRequest> res = new ArrayList<ConversationRequest>();

        for (Group group : user.getGroups()) {
            for (Conversation.Request request : group.getPendingRequests()) {
                if (request.getByUser().getId().equals(user.getId())) {
                    continue;
                }

                // Only requests queued for this user are listed, so a request still waiting with
                // no queued user is not listed to anyone here.
                if (request.getQueuedFor() != null && request.getQueuedFor().equals(user.getId())) {
                    RegisterUser byUser = new RegisterUser(request.getByUser().getName(), request.getByUser()
                            .getDisplayName(), request.getByUser().getClientName(), request.getByUser().getId(), request.getByUser().getLangIdent());
                    byUser.status = new UserStatus(request.getByUser().getStatusCode(),request.getByUser().getStatusMessage());
                    RegisterGroup forGroup = new RegisterGroup(group.getName(), group.getId());
                    res.add(new ConversationRequest(request.getTitle(), request.getId(), byUser, forGroup));
                }
            }
        }
        return res;
    }

    @Override
    public void setRequestData(Conversation.Request request) {
        Long fewestCalls = null;
        User fewestCallsUser = null;
        Group group = ServerEngine.getInstance().getGroup(request.getGroupId());
        if (group != null) {
            Collection<User> users = group.getUsers();

            for (User user : users) {
                // The requester is passed over, so his own request never rings for him.
                if (user.getId().equals(request.getByUser().getId())) {
                    continue;
                }
                // A user never counted starts at zero and that zero is stored, so he wins over
                // anyone who has already been handed a call.
                Long calls = user.getAuxiliarId();
                if (calls == null) {
                    calls = 0L;
                    user.setAuxiliarId(calls);
                }

                // Strict less-than keeps the earlier user in group order on a tie: counts 2, 1, 1
                // pick the second user.
                if (fewestCalls == null || calls < fewestCalls) {
                    fewestCalls = calls;
                    fewestCallsUser = user;
                }
            }

            if (fewestCallsUser != null) {
                request.setQueuedFor(fewestCallsUser.getId());
                request.setCurrentStatus(Conversation.Request.STATUS_QUEUED);
                // Only the chosen user's count rises. If the requester is the only member, nothing
                // is queued and no count changes.
                fewestCallsUser.setAuxiliarId(fewestCalls + 1);
            }
        }
    }

    @Override
    public void updateRequestData(Conversation.Request request) {
        // A request stays with its queued user as long as the engine still finds him; how long it
        // has rung is not checked here.
        if (request.getQueuedFor() != null) {
            User user = ServerEngine.getInstance().getUser(request.getQueuedFor());
            if (user == null) {
                setRequestData(request);
            }
        } else {
            setRequestData(request);
        }
    }

    @Override
    public void userLogin(User user) {
        user.setAuxiliarId(Long.valueOf(0));
    }

}
