/*
 * Exercises a direct conversation through the engine: creating it, delivering a message, listing
 * members and conversations, joining twice, quitting, and refusing a conversation with oneself.
 * The two private helpers wrap GetConversationParticipants and JoinConversation, and the rest
 * comes from EngineTest.
 */
package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import chat.commands.conversation.GetConversationParticipants;
import chat.commands.conversation.JoinConversation;
import chat.commands.conversation.ListConversations;
import chat.commands.conversation.NewConversation;
import chat.commands.conversation.NewMessage;
import chat.commands.conversation.QuitConversation;
import chat.commands.user.RegisterUser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ConversationTest extends EngineTest {

    /**
     * Collects ids into a set, so the order of members in the reply does not affect the
     * comparisons.
     */
    private static Set<Long> participants(Long conversationId) {
        GetConversationParticipants command = new GetConversationParticipants();
        command.conversationId = conversationId;
        Set<Long> ids = new HashSet<>();
        for (RegisterUser user : exec(command).users) {
            ids.add(user.id);
        }
        return ids;
    }

    /**
     * Returns the filled-in command so the caller can check result.
     */
    private static JoinConversation join(Long conversationId, Long userId) {
        JoinConversation command = new JoinConversation();
        command.conversationId = conversationId;
        command.userId = userId;
        return exec(command);
    }

    @Test
    public void directConversation() throws Exception {
        start();
        Long ann = user("ann");
        Long bob = user("bob");
        Long cid = user("cid");
        Long id = conversation("plans", ann, bob);

        assertTrue(say(id, ann, "hi bob"));
        // messages() returns only unseen messages, so this first read holds the message and the
        // next read is empty.
        NewMessage received = messages(id, bob).get(0);
        assertEquals("hi bob", received.message);
        assertEquals(ann, received.user.id);
        assertTrue(messages(id, bob).isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(ann, bob)), participants(id));

        ListConversations list = new ListConversations();
        list.userId = bob;
        // ListConversations reports each conversation as a NewConversation with only its id and
        // title needed here.
        NewConversation listed = exec(list).conversations.iterator().next();
        assertEquals(id, listed.conversationId);
        assertEquals("plans", listed.title);

        // The first join succeeds, and the second reports false because cid is already a member.
        assertTrue(join(id, cid).result);
        assertFalse(join(id, cid).result);
        assertEquals(new HashSet<>(Arrays.asList(ann, bob, cid)), participants(id));
        QuitConversation quit = new QuitConversation();
        quit.conversationId = id;
        quit.userId = cid;
        exec(quit);
        // After cid quits, only the two users who started the conversation remain.
        assertEquals(new HashSet<>(Arrays.asList(ann, bob)), participants(id));

        NewConversation self = new NewConversation("me", null);
        self.idFrom = ann;
        self.idTo = ann;
        // A conversation from ann to ann is refused, and the command's conversationId is left
        // null.
        assertFalse(exec(self).result);
        assertNull(self.conversationId);
    }
}
