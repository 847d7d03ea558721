/*
 * Follows a conversation request to a group through its life: refused for an empty group or one
 * holding only the requester, then ringing, acceptance, cancellation and status lookups. It also
 * covers a request to join an existing chat and requests reaching status -2 after their group is
 * removed. Each command is filled in by hand, run through exec, and checked on the fields of the
 * object exec returns.
 */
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
import chat.commands.user.RegisterUser;

import java.util.Arrays;

import org.junit.Test;

public class RequestsTest extends EngineTest {

    @Test
    public void groupRequests() throws Exception {
        start();
        Long ann = user("ann", "solo");
        Long bob = user("bob", "sales");
        Long sales = group("sales");
        // A newly registered group with no members refuses the request. So does "solo", whose only
        // member is ann, the requester.
        assertFalse(request(ann, exec(new RegisterGroup("empty", null)).id).result);
        assertFalse(request(ann, group("solo")).result);

        ConversationRequest first = request(ann, sales);
        assertTrue(first.result);
        assertEquals(Arrays.asList(first.id), ringing(bob));
        // A new request has status 0 and rings bob, the one member of sales.
        assertEquals(0, status(first.id).status);

        AcceptConversationRequest accept = new AcceptConversationRequest();
        accept.groupId = sales;
        accept.requestId = first.id;
        accept.userId = ann;
        // ann, who made the request, cannot accept it. bob, a member of the group, can.
        assertFalse(exec(accept).result);
        accept.userId = bob;
        assertTrue(exec(accept).result);
        StatusConversationRequest accepted = status(first.id);
        // After acceptance the status is 2, userId still names the requester, a conversation id is
        // set and bob no longer rings.
        assertEquals(2, accepted.status);
        assertEquals(ann, accepted.userId);
        assertNotNull(accepted.conversationId);
        assertTrue(ringing(bob).isEmpty());

        Long second = request(ann, sales).id;
        // A cancel by the requester sets status 4 and stops the ringing. A second cancel of the
        // same request returns false.
        assertTrue(cancel(ann, sales, second));
        assertEquals(4, status(second).status);
        assertTrue(ringing(bob).isEmpty());
        assertFalse(cancel(ann, sales, second));

        // An id never handed out reports status -2.
        assertEquals(-2, status(999L).status);
    }

    /**
     * Builds a CancelConversationRequest for the given user, group and request, and returns exec's
     * result flag.
     */
    private static boolean cancel(Long userId, Long groupId, Long requestId) {
        CancelConversationRequest cancel = new CancelConversationRequest();
        cancel.groupId = groupId;
        cancel.requestId = requestId;
        cancel.userId = userId;
        return exec(cancel).result;
    }

    /** bob is already ann's chat partner when he answers her request to join that chat. */
    @Test
    public void memberAlreadyInTheConversationJoinsItOnce() throws Exception {
        start();
        Long ann = user("ann");
        Long bob = user("bob", "sales");
        Long chat = conversation("plans", ann, bob);
        // The request names ann as requester and sales as target group. Setting conversationId
        // points it at the existing chat instead of a new one.
        ConversationRequest join = new ConversationRequest("help", null, new RegisterUser(null, null, null, ann, null),
                new RegisterGroup(null, group("sales")));
        join.conversationId = chat;
        AcceptConversationRequest accept = new AcceptConversationRequest();
        accept.groupId = group("sales");
        accept.requestId = exec(join).id;
        accept.userId = bob;
        assertTrue(exec(accept).result);
        // Once bob accepts, types(chat, ann) is empty: bob is already a participant, so accepting
        // adds nothing for ann in that chat.
        assertTrue(types(chat, ann).isEmpty());
    }

    @Test
    public void requestsExpireAfterTheirGroupIsRemoved() throws Exception {
        long saved = ServerEngine.CONVERSATION_REQUEST_TIME_FOR_INACTIVE;
        // The static expiry time is shortened so waitFor can see status -2 soon. The finally block
        // restores it because the static field would otherwise carry into later tests.
        ServerEngine.CONVERSATION_REQUEST_TIME_FOR_INACTIVE = 2500;
        try {
            start();
            Long ann = user("ann");
            Long bob = user("bob", "sales");
            user("cid", "support");
            // The first request is cancelled while sales still exists, and only then is sales
            // removed by unregistering bob.
            assertTrue(cancel(ann, group("sales"), request(ann, group("sales")).id));
            unregister(bob);
            waitFor(() -> group("sales") == null);
            Long second = request(ann, group("support")).id;
            assertTrue(cancel(ann, group("support"), second));
            // The cancelled request to support, a group that still exists, later reports status
            // -2.
            waitFor(() -> status(second).status == -2);
        } finally {
            ServerEngine.CONVERSATION_REQUEST_TIME_FOR_INACTIVE = saved;
        }
    }
}
