/*
 * Hands each new request in a group to the member after the one chosen last time in that group,
 * and hands it on again when its ring time runs out. getRequestsForUser lists only the requests
 * queued for the asking user. When a cap on concurrent conversations is set, it flags those beyond
 * his free slots as out of queue. Both the cap and the per-group memory carry over between calls;
 * sync_monitor guards only the cap.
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
import java.util.HashMap;

public class RoundRobinRingStrategyAlgorithm implements RingStrategyAlgorithm {

    /**
     * Maps a group id to the id of the user last handed a request in that group. A group missing
     * here starts from its first member other than the requester.
     */
    private HashMap<Long, Long> lastUserIdForGroup = new HashMap<Long, Long>();
    /**
     * Null means no cap: slots stay null, and every request queued for the user is unflagged and
     * listed.
     */
    private Integer maxConcurrentConversation = null;
    private Object sync_monitor = new Object();

    public Collection<ConversationRequest> getRequestsForUser(User user) {
        Collection<ConversationRequest> res = new ArrayList<ConversationRequest>();
        Integer availableRequestSlots = null;
        synchronized (sync_monitor) {
            if (maxConcurrentConversation != null) {
                // Free slots are the cap minus the user's current group conversations. For
                // example, a cap of 3 with 2 open leaves one slot, so the first queued request is
                // listed and the rest are flagged.
                availableRequestSlots = maxConcurrentConversation - user.getCantGroupConversations();
            }
        }

        for (Group group : user.getGroups()) {
            for (Conversation.Request request : group.getPendingRequests()) {
                // Only requests queued for this user are flagged or listed here.
                if (!user.getId().equals(request.getQueuedFor())) {
                    continue;
                }
                // Once slots reach zero, every remaining request queued for the user is flagged
                // out of queue.
                if (availableRequestSlots != null && availableRequestSlots <= 0) {
                    request.setOutOfQueue(true);
                    continue;
                }
                // The flag is cleared before the requester check, so a request queued for its own
                // requester is unflagged but neither listed nor counted against the slots.
                request.setOutOfQueue(false);
                if (request.getByUser().getId().equals(user.getId())) {
                    continue;
                }

                RegisterUser byUser = new RegisterUser(request.getByUser().getName(), request
                        .getByUser().getDisplayName(), request.getByUser().getClientName(), request.getByUser().getId(), request.getByUser().getLangIdent());
                byUser.status = new UserStatus(request.getByUser().getStatusCode(),request.getByUser().getStatusMessage());
                RegisterGroup forGroup = new RegisterGroup(group.getName(), group.getId());
                res.add(new ConversationRequest(request.getTitle(), request.getId(),
                        byUser, forGroup));
                if (availableRequestSlots != null) {
                    availableRequestSlots--;
                }
            }
        }
        return res;
    }

    public void setRequestData(Conversation.Request request) {
        User userForRequest = null;
        User defaultUser = null; // last user seen in the list
        boolean useNextUser = false;
        int iterations = 0;

        Long lastUserId = lastUserIdForGroup.get(request.getGroupId());
        Group group = ServerEngine.getInstance().getGroup(request.getGroupId());
        if (group != null) {
            // The list is walked at most twice. When the last user is at the end of the list, the
            // first pass only sets useNextUser and the second pass wraps round. With members A, B,
            // C and C last, pass one ends on C and pass two picks A.
            while (userForRequest == null && iterations < 2) {
                iterations++;
                Collection<User> users = group.getUsers();

                for (User user : users) {
                    // The requester is passed over, so his own request never rings for him.
                    boolean requester = user.getId().equals(request.getByUser().getId());
                    if ((lastUserId == null || useNextUser) && !requester) {
                        userForRequest = user;
                        break;
                    } else if (user.getId().equals(lastUserId)) {
                        // The last user marks the spot even when he is the requester; the member
                        // after him is then taken.
                        useNextUser = true;
                    }
                    if (!requester) {
                        defaultUser = user;
                    }
                }
            }

            // If the last user is no longer in the group, the last user in list order other than
            // the requester is used instead.
            if (userForRequest == null && defaultUser != null) {
                userForRequest = defaultUser;
            }

            if (userForRequest != null) {
                // Storing the chosen id makes the next request in this group go to the member
                // after him.
                lastUserIdForGroup.put(request.getGroupId(), userForRequest.getId());
                request.setQueuedFor(userForRequest.getId());
                request.setCurrentStatus(Conversation.Request.STATUS_QUEUED);
            }
        }
    }

    public void updateRequestData(Conversation.Request request) {
        // A queued request is handed on only once it has rung strictly longer than ringTime; a
        // null ringTime means it never moves. The new pick steps past the user last chosen in the
        // group, not necessarily past the one it rang for, and with a single other member it goes
        // back to him.
        if (request.getStatus() == Conversation.Request.STATUS_QUEUED
                && ServerEngine.getInstance().getOptions().ringTime != null
                && System.currentTimeMillis() - request.getStatusTime() > ServerEngine
                .getInstance().getOptions().ringTime) {
            setRequestData(request);
        }
    }

    /**
     * No per-user state is kept, so login needs no work.
     */
    @Override
    public void userLogin(User user) {
    }

    /**
     * Sets the cap read by getRequestsForUser, where null removes it; both sides hold sync_monitor
     * while touching it.
     */
    public void setMaxConcurrentConversation(Integer maxConcurrentConversation) {
        synchronized (sync_monitor) {
            this.maxConcurrentConversation = maxConcurrentConversation;
        }
    }

}
