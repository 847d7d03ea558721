package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import chat.commands.conversation.request.AcceptConversationRequest;
import chat.commands.conversation.request.CancelConversationRequest;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.conversation.request.StatusConversationRequest;
import chat.commands.group.RegisterGroup;

import java.util.Arrays;

import org.junit.Test;

public class RequestsTest extends EngineTest {

    @Test
    public void groupRequests() throws Exception {
        start();
        Long ann = user("ann", "solo");
        Long bob = user("bob", "sales");
        Long sales = group("sales");
        assertFalse(request(ann, exec(new RegisterGroup("empty", null)).id).result);
        assertFalse(request(ann, group("solo")).result);

        ConversationRequest first = request(ann, sales);
        assertTrue(first.result);
        assertEquals(Arrays.asList(first.id), ringing(bob));
        assertEquals(0, status(first.id).status);

        AcceptConversationRequest accept = new AcceptConversationRequest();
        accept.groupId = sales;
        accept.requestId = first.id;
        accept.userId = ann;
        assertFalse(exec(accept).result);
        accept.userId = bob;
        assertTrue(exec(accept).result);
        StatusConversationRequest accepted = status(first.id);
        assertEquals(2, accepted.status);
        assertEquals(ann, accepted.userId);
        assertNotNull(accepted.conversationId);
        assertTrue(ringing(bob).isEmpty());

        Long second = request(ann, sales).id;
        CancelConversationRequest cancel = new CancelConversationRequest();
        cancel.groupId = sales;
        cancel.requestId = second;
        cancel.userId = ann;
        assertTrue(exec(cancel).result);
        assertEquals(4, status(second).status);
        assertTrue(ringing(bob).isEmpty());
        assertFalse(exec(cancel).result);

        assertEquals(-2, status(999L).status);
    }
}
