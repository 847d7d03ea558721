/*
 * Checks which group member each ring strategy rings. Round robin moves on to the next member
 * after the ring time. Least-recent and fewest-calls give two back-to-back requests to different
 * members in join order. With random, in this setup the member who lists first gets the request.
 * Each test sets options.ringStrategy before start(). Per-member limits changed at run time are
 * pushed with updateMaxConcurrentGroupConversationPerUser.
 */
package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chat.commands.conversation.request.AcceptConversationRequest;
import chat.commands.conversation.request.ConversationRequest;
import chat.core.ServerEngine.RingAlgorithmType;

import java.util.Arrays;

import org.junit.Test;

public class RingStrategyTest extends EngineTest {

    @Test
    public void roundRobinRotatesAfterRingTime() throws Exception {
        options.ringStrategy = RingAlgorithmType.ROUNDROBIN;
        // A 500 ms ring time keeps the move from bob to cid within what waitFor waits for.
        options.ringTime = 500;
        start();
        // ann is in the group she asks, and is passed over.
        Long ann = user("ann", "sales");
        Long bob = user("bob", "sales");
        Long cid = user("cid", "sales");
        Long id = request(ann, group("sales")).id;
        assertEquals(Arrays.asList(id), ringing(bob));
        assertTrue(ringing(cid).isEmpty());
        // After the ring time the request rings cid instead of bob.
        waitFor(() -> ringing(cid).equals(Arrays.asList(id)));
        assertTrue(ringing(bob).isEmpty());
    }

    @Test
    public void roundRobinLimitsConcurrentAndUnattendedChats() throws Exception {
        options.ringStrategy = RingAlgorithmType.ROUNDROBIN;
        // With one concurrent and one unattended chat allowed per member, bob's accepted chat
        // fills his only slot.
        options.maxConcurrentGroupChats = 1;
        options.maxUnattededGroupChats = 1;
        start();
        Long ann = user("ann");
        Long bob = user("bob", "sales");
        Long sales = group("sales");
        ConversationRequest first = request(ann, sales);
        AcceptConversationRequest accept = new AcceptConversationRequest();
        accept.groupId = sales;
        accept.requestId = first.id;
        accept.userId = bob;
        assertTrue(exec(accept).result);

        // The second request is kept without ringing bob. A third is refused outright, since one
        // unattended request is already waiting.
        Long second = request(ann, sales).id;
        assertTrue(ringing(bob).isEmpty());
        assertFalse(request(ann, sales).result);

        options.maxConcurrentGroupChats = 2;
        // Raising the concurrent limit to 2 and pushing it to the engine frees bob, who then rings
        // for the waiting second request.
        ServerEngine.getInstance().updateMaxConcurrentGroupConversationPerUser();
        assertEquals(Arrays.asList(second), ringing(bob));
    }

    /**
     * ann asks her own group and is passed over; bob joins before cid, so he rings for the first
     * request and cid for the second.
     */
    private void twoRequestsRingInTurn(RingAlgorithmType type) throws Exception {
        options.ringStrategy = type;
        start();
        Long ann = user("ann", "sales");
        // The 20 ms pauses give ann, bob and cid distinct registration times, so their join order
        // is unambiguous.
        Thread.sleep(20);
        Long bob = user("bob", "sales");
        Thread.sleep(20);
        Long cid = user("cid", "sales");
        Thread.sleep(20);
        Long first = request(ann, group("sales")).id;
        Long second = request(ann, group("sales")).id;
        assertEquals(Arrays.asList(first), ringing(bob));
        assertEquals(Arrays.asList(second), ringing(cid));
    }

    @Test
    public void leastRecent() throws Exception {
        twoRequestsRingInTurn(RingAlgorithmType.LEASTRECENT);
    }

    @Test
    public void fewestCalls() throws Exception {
        twoRequestsRingInTurn(RingAlgorithmType.FEWESTCALLS);
    }

    @Test
    public void randomQueuesForTheFirstMemberWhoLists() throws Exception {
        options.ringStrategy = RingAlgorithmType.RANDOM;
        start();
        Long ann = user("ann");
        Long bob = user("bob", "sales");
        Long cid = user("cid", "sales");
        // cid lists his ringing requests before bob does and gets the request. bob then sees
        // nothing, and cid's second listing still shows it, with status 5.
        Long id = request(ann, group("sales")).id;
        assertEquals(Arrays.asList(id), ringing(cid));
        assertTrue(ringing(bob).isEmpty());
        assertEquals(Arrays.asList(id), ringing(cid));
        assertEquals(5, status(id).status);
    }
}
