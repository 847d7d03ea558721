/*
 * Contract for what happens to a request nobody answered; updateParameter changes its setting.
 */
package chat.core.noAnswer;

import chat.core.Conversation;

public interface NoAnswerAction {
    public void execute(Conversation.Request request);
    public void updateParameter(String param);
}
