/*
 * Hands out requests only when a user polls, not when a request arrives, so the three hooks are
 * empty and all the work happens in getRequestsForUser. Under the object's lock it does three
 * things. It returns each request still ringing for the user within ringTime. It releases expired
 * rings back to waiting. It claims for the user at most one request that has no queued user, the
 * first met in group order, and marks it queued for him. The ring clock is the request's status
 * time, compared with the server engine's ringTime option.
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

public class RandomRoundRobinRingStrategyAlgorithm implements RingStrategyAlgorithm {

    public synchronized Collection<ConversationRequest> getRequestsForUser(User user) {
        Collection<ConversationRequest> res = new ArrayList<ConversationRequest>();
        Collection<Conversation.Request> resNew = new ArrayList<Conversation.Request>();

        // Set once a request with no queued user is taken, and never reset during the call, so any
        // further unqueued requests are left for other users' polls.
        boolean new_request_found = false;
        boolean all_request_queued = false;

        while (!all_request_queued) {
            int j = 0;
            for (Group group : user.getGroups()) {
                int i = 0;
                for (Conversation.Request request : group.getPendingRequests()) {
                    // i is raised before any skip, so it counts every request walked, whether or
                    // not it was skipped.
                    i++;
                    if (request.getByUser().getId().equals(user.getId())) {
                        continue;
                    }

                    // A ringing request whose ring time has passed is reset to waiting and
                    // unqueued. For example, with ringTime 30000 and status set 31000 ms ago, it
                    // has expired. The user it was ringing for skips it this pass; any other user
                    // may claim it.
                    if (request.getStatus() == Conversation.Request.STATUS_QUEUED) {
                        if (ServerEngine.getInstance().getOptions().ringTime != null &&
                                System.currentTimeMillis() - request.getStatusTime() >=
                                ServerEngine.getInstance().getOptions().ringTime) {
                            request.setCurrentStatus(Conversation.Request.STATUS_WAITING);
                            if (user.getId().equals(request.getQueuedFor())) {
                                request.setQueuedFor(null);
                                continue;
                            } else {
                                // The request, now waiting and unqueued, falls through and can
                                // become this user's one new claim.
                                request.setQueuedFor(null);
                            }
                        } else {
                            if (!user.getId().equals(request.getQueuedFor())) {
                                continue;
                            }
                        }
                    } else {
                        // A request that is not queued is a candidate only until the first new
                        // request has been found.
                        if (new_request_found) {
                            continue;
                        }
                    }

                    if (new_request_found && request.getQueuedFor() == null) {
                        continue;
                    } else {
                        if (request.getQueuedFor() == null) {
                            new_request_found = true;
                        }
                    }

                    // A status still queued at this point means the request rings for this user
                    // within time, so it is listed as it is; anything else is claimed after the
                    // walk.
                    if (request.getStatus() == Conversation.Request.STATUS_QUEUED) {
                        RegisterUser byUser = new RegisterUser(request.getByUser().getName(), request.getByUser().getDisplayName(), request.getByUser().getClientName(), request.getByUser().getId(), request.getByUser().getLangIdent());
                        byUser.status = new UserStatus(request.getByUser().getStatusCode(), request.getByUser().getStatusMessage());
                        RegisterGroup forGroup = new RegisterGroup(group.getName(), group.getId());
                        res.add(new ConversationRequest(request.getTitle(), request.getId(), byUser, forGroup));
                    } else {
                        resNew.add(request);
                    }
                }
                // Marks the group as fully walked. The outer loop ends only when every group's
                // pending list has as many entries as were walked; otherwise the walk repeats,
                // keeping the found flag and both result lists.
                if (i == group.getPendingRequests().size()) {
                    j++;
                }
            }
            if (j == user.getGroups().size()) {
                all_request_queued = true;
            }
        }

        // Claiming happens after the walk: each collected request is queued for this user, and its
        // group name is looked up from the engine by the request's group id.
        for (Conversation.Request request : resNew) {
            request.setCurrentStatus(Conversation.Request.STATUS_QUEUED);
            request.setQueuedFor(user.getId());
            RegisterUser byUser = new RegisterUser(request.getByUser().getName(), request.getByUser().getDisplayName(), request.getByUser().getClientName(), request.getByUser().getId(), request.getByUser().getLangIdent());
            byUser.status = new UserStatus(request.getByUser().getStatusCode(), request.getByUser().getStatusMessage());
            RegisterGroup forGroup = new RegisterGroup(ServerEngine.getInstance().getGroup(request.getGroupId()).getName(), request.getGroupId());
            res.add(new ConversationRequest(request.getTitle(), request.getId(), byUser, forGroup));
        }
        return res;
    }

    /**
     * Empty because queuing is decided only when users poll, so nothing is done on create, on
     * update or on login.
     */
    @Override
    public void setRequestData(Conversation.Request request) {}

    @Override
    public void updateRequestData(Conversation.Request request) {}

    @Override
    public void userLogin(User user) {}

}
