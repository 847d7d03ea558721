/*
 * Base class for engine tests. Each test first sets fields on options, then calls start to launch
 * a NetworkServer with them, and afterwards drives the engine in-process through exec instead of
 * sockets. The static helpers each build one command, run it, and extract the value the tests
 * compare. The After method shuts the server down after every test that started one.
 */
package chat.core;

import static org.junit.Assert.assertTrue;

import chat.commands.IServerCommand;
import chat.commands.broadcast.ListBroadcastMessages;
import chat.commands.conversation.GetConversationMessages;
import chat.commands.conversation.NewConversation;
import chat.commands.conversation.NewMessage;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.conversation.request.ListConversationsRequests;
import chat.commands.conversation.request.StatusConversationRequest;
import chat.commands.group.ListGroups;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;
import chat.commands.user.UnregisterUser;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the engine as NetworkServer does and runs commands through CommandEngine.doExecute.
 */
public abstract class EngineTest {

    /**
     * Gives each test fresh files and folders for word lists, settings, chats and index, which are
     * deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new instance comes with each test object; tests set fields before start, because start
     * hands this object to the server.
     */
    protected ServerEngine.Options options = new ServerEngine.Options();

    protected NetworkServer server;

    /**
     * Passes -1 for both ports; MainTest and EngineCommandsTest pass a real free port where they
     * need one.
     */
    protected void start() throws Exception {
        start(-1, -1);
    }

    protected void start(int portCommand, int portTransfer) throws Exception {
        // Overrides whatever the test set, so console logging stays off in every run.
        options.logToConsole = false;
        server = new NetworkServer(portCommand, portTransfer);
        server.start(options);
    }

    @After
    public void shutdown() {
        // Null when no server was started, as in filterRules of ForbiddenWordsTest and in
        // MainTest's first test.
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * The unchecked cast holds because the engine hands back the command it was given, filled in.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends IServerCommand> T exec(T command) {
        return (T) CommandEngine.doExecute(command);
    }

    /**
     * Registers a visible user who accepts broadcasts and joins the named groups. With no names,
     * groupsNames is an empty list. Returns the id the engine assigned.
     */
    protected static Long user(String name, String... groups) {
        RegisterUser register = new RegisterUser(name, name, "test", null, "en");
        register.visible = true;
        register.acceptsBroadcastMessages = true;
        register.groupsNames = Arrays.asList(groups);
        return exec(register).id;
    }

    protected static void unregister(Long userId) {
        UnregisterUser command = new UnregisterUser();
        command.id = userId;
        exec(command);
    }

    /**
     * Searches the full group list by name and returns null when none matches, which GroupsTest
     * waits for after an empty group is removed.
     */
    protected static Long group(String name) {
        for (RegisterGroup group : exec(new ListGroups()).groups) {
            if (group.name.equals(name)) {
                return group.id;
            }
        }
        return null;
    }

    /**
     * Returns the new conversation's id, or null when the engine refuses, as for a user with
     * itself.
     */
    protected static Long conversation(String title, Long from, Long to) {
        NewConversation command = new NewConversation(title, null);
        command.idFrom = from;
        command.idTo = to;
        return exec(command).conversationId;
    }

    /**
     * Sends a type 0 message with only the ids and text set, and returns whether the engine
     * accepted it.
     */
    protected static boolean say(Long conversationId, Long userId, String text) {
        return exec(new NewMessage(conversationId, text, userId, null, null, null, null, 0, null)).result;
    }

    /** The unseen messages of a conversation for a user; empty once the conversation is gone. */
    protected static List<NewMessage> messages(Long conversationId, Long userId) {
        GetConversationMessages command = new GetConversationMessages();
        command.conversationId = conversationId;
        command.userId = userId;
        exec(command);
        // Copies the result into a new list so callers can index it with get(0), and returns an
        // empty list when the engine left messages null.
        return command.messages == null ? new ArrayList<NewMessage>() : new ArrayList<>(command.messages);
    }

    /**
     * Reduces the unseen messages to their types; InactivityTest counts how many equal 3.
     */
    protected static List<Integer> types(Long conversationId, Long userId) {
        List<Integer> types = new ArrayList<>();
        for (NewMessage message : messages(conversationId, userId)) {
            types.add(message.type);
        }
        return types;
    }

    /**
     * Reading consumes the user's pending broadcasts, so a second call sees only later ones.
     */
    protected static List<String> broadcasts(Long userId) {
        ListBroadcastMessages command = new ListBroadcastMessages();
        command.userId = userId;
        List<String> texts = new ArrayList<>();
        for (NewMessage message : exec(command).messages) {
            texts.add(message.message);
        }
        return texts;
    }

    /**
     * The user and the group are given by id only, titled help, and the filled-in request comes
     * back.
     */
    protected static ConversationRequest request(Long userId, Long groupId) {
        return exec(new ConversationRequest("help", null, new RegisterUser(null, null, null, userId, null),
                new RegisterGroup(null, groupId)));
    }

    /** The ids of the requests ringing for a user. */
    protected static List<Long> ringing(Long userId) {
        // Uses the filled-in requests' ids, in the order the engine returns them.
        ListConversationsRequests command = new ListConversationsRequests();
        command.userId = userId;
        List<Long> ids = new ArrayList<>();
        for (ConversationRequest request : exec(command).requests) {
            ids.add(request.id);
        }
        return ids;
    }

    protected static StatusConversationRequest status(Long requestId) {
        StatusConversationRequest command = new StatusConversationRequest();
        command.requestId = requestId;
        return exec(command);
    }

    /** Polls a monitor's work for up to ten seconds; an exception counts as not yet. */
    protected static void waitFor(Callable<Boolean> condition) throws InterruptedException {
        // The deadline is fixed once, and each round sleeps 100 ms, so there are about a hundred
        // polls before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            // Fails with timed out only after a false or throwing poll past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Port 0 lets the system pick a free port; the socket is closed on return so the server can
     * bind that port.
     */
    protected static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
