/*
 * Cancels a request that went unanswered: it is marked cancelled, the server engine tears down its
 * conversation requests, the stored cancel text is added as a new message for the requesting user,
 * and the request is logged as unattended with the hang-up reason. updateParameter replaces the
 * text used by later cancels.
 */
package chat.core.noAnswer;

import chat.core.Conversation;
import chat.core.Message;
import chat.core.SaveEngine;
import chat.core.ServerEngine;

public class HangUpNoAnswerAction implements NoAnswerAction {

    private String cancelMessage;

    public HangUpNoAnswerAction(String message) {
        cancelMessage = message;
    }

    @Override
    public void execute(Conversation.Request request) {
        request.setCurrentStatus(Conversation.Request.STATUS_CANCEL);
        ServerEngine.getInstance().destroyConversationRequests(request);
        request.getByUser().add(new Message(request.getByUser(), cancelMessage, true));
        ServerEngine.getInstance().logUnattendedRequest(request,
                SaveEngine.UnattendedRequestReason.HANG_UP_NO_ANSWER);
    }

    @Override
    public void updateParameter(String param) {
        this.cancelMessage = param;
    }
}
