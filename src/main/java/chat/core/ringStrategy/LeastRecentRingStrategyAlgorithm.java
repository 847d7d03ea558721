/*
 * Routes each new request to the group member, other than the requester, whose stored timestamp is
 * oldest, that is, the one handed a request least recently. The time is kept in the user's
 * auxiliar id field. setRequestData picks that user and stamps him with the current time.
 * userLogin stamps the login time, so a new arrival goes behind members who have waited longer.
 * updateRequestData picks again when nobody is queued, when the queued user is unknown, or when he
 * is no longer registered. getRequestsForUser lists only the requests queued for the asking user.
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

public class LeastRecentRingStrategyAlgorithm implements RingStrategyAlgorithm {

    public Collection<ConversationRequest> getRequestsForUser(User user) {
        Collection<ConversationRequest> res = new ArrayList<ConversationRequest>();

        for (Group group : user.getGroups()) {
            for (Conversation.Request request : group.getPendingRequests()) {
                if (request.getByUser().getId().equals(user.getId())) {
                    continue;
                }

                if (request.getQueuedFor() != null && request.getQueuedFor().equals(user.getId())) {
                    RegisterUser byUser = new RegisterUser(request.getByUser().getName(), request
                            .getByUser().getDisplayName(), request.getByUser().getClientName(), request.getByUser().getId(), request.getByUser().getLangIdent());
                    byUser.status = new UserStatus(request.getByUser().getStatusCode(),request.getByUser().getStatusMessage());
                    RegisterGroup forGroup = new RegisterGroup(group.getName(), group.getId());
                    res.add(new ConversationRequest(request.getTitle(), request.getId(),
                            byUser, forGroup));
                }
            }
        }
        return res;
    }

    public void setRequestData(Conversation.Request request) {
        Long leastRecentTimestamp = null;
        User leastRecentUser = null;
        Group group = ServerEngine.getInstance().getGroup(request.getGroupId());
        if (group != null) {
            Collection<User> users = group.getUsers();

            for (User user : users) {
                // The requester is passed over, so his own request never rings for him.
                if (user.getId().equals(request.getByUser().getId())) {
                    continue;
                }
                Long timestamp = user.getAuxiliarId();
                if (timestamp == null) {
                    // A user with no timestamp gets the current time, which places him after every
                    // member stamped earlier.
                    timestamp = System.currentTimeMillis();
                    user.setAuxiliarId(timestamp);
                }

                // Ties keep the earlier user in group order: timestamps 500, 300, 300 pick the
                // second user.
                if (leastRecentTimestamp == null || timestamp < leastRecentTimestamp) {
                    leastRecentTimestamp = timestamp;
                    leastRecentUser = user;
                }
            }

            if (leastRecentUser != null) {
                request.setQueuedFor(leastRecentUser.getId());
                request.setCurrentStatus(Conversation.Request.STATUS_QUEUED);
                // Stamping the chosen user with the current time moves him to the back of the line
                // for the next request.
                leastRecentUser.setAuxiliarId(System.currentTimeMillis());
            }
        }
    }

    public void updateRequestData(Conversation.Request request) {
        if (request.getQueuedFor() != null) {
            User user = ServerEngine.getInstance().getUser(request.getQueuedFor());
            if (user == null) {
                setRequestData(request);
            } else if (!user.isRegister()) {
                // An unregistered queued user is stamped with the current time before the new
                // pick, so other members win over him. If he is still listed in the group and is
                // its only member besides the requester, he is picked again.
                user.setAuxiliarId(System.currentTimeMillis());
                setRequestData(request);
            }
        } else {
            setRequestData(request);
        }
    }

    @Override
    public void userLogin(User user) {
        user.setAuxiliarId(System.currentTimeMillis());
    }

}
