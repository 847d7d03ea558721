/*
 * Checks that a quiet conversation gets exactly one message of type 3 and is then closed. The
 * times are short enough to finish within the ten seconds waitFor allows.
 */
package chat.core;

import static org.junit.Assert.assertEquals;

import chat.commands.conversation.ListConversations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class InactivityTest extends EngineTest {

    @Test
    public void quietConversationIsWarnedOnceThenClosed() throws Exception {
        options.conversationInactivityWarningTime = 1000;
        options.conversationInactivityTime = 3500;
        start();
        Long ann = user("ann");
        Long bob = user("bob");
        Long id = conversation("quiet", ann, bob);
        say(id, ann, "anyone?");
        ListConversations list = new ListConversations();
        list.userId = ann;
        List<Integer> seen = new ArrayList<>();
        // Each poll drains bob's unseen messages into seen, so no message is counted twice, and
        // stops once ann lists no conversations.
        waitFor(() -> {
            seen.addAll(types(id, bob));
            return exec(list).conversations.isEmpty();
        });
        assertEquals(1, Collections.frequency(seen, 3));
    }
}
