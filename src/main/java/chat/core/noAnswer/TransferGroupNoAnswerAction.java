package chat.core.noAnswer;

import chat.core.Conversation;
import chat.core.Group;
import chat.core.ServerEngine;

import java.util.Collection;

/**
 * Moves an unanswered request to the group whose name matches the configured one.
 */
public class TransferGroupNoAnswerAction implements NoAnswerAction {

    String groupName;

    public TransferGroupNoAnswerAction(String group) {
        this.groupName = group;
    }

    @Override
    public void execute(Conversation.Request request) {
        Collection<Group> groups = ServerEngine.getInstance().getGroups();
        // Groups are matched by name, not id. If no name matches, the request stays in its current
        // group.
        for (Group group : groups) {
            if (group.getName().equals(groupName)) {
                // The removal looks up the group by the request's old id, so it has to run before
                // setGroupId; a group already removed holds nothing to remove.
                Group current = ServerEngine.getInstance().getGroup(request.getGroupId());
                if (current != null) {
                    current.removeRequestForTimeout(request.getId());
                }
                request.setGroupId(group.getId());
                group.addConversationRequest(request);
            }
        }
    }

    @Override
    public void updateParameter(String param) {
        this.groupName = param;
    }
}
