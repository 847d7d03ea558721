/*
 * Checks what the engine does when a group request goes unanswered. With the default action and a
 * zero wait, the configured message is broadcast to the requester and each request is written as
 * one line to a CSV log. With TRANSFERGROUP, the request is moved to the members of another group.
 * Options are set before start(). A later message change is pushed with updateNoAnswerParams
 * before the next request is made.
 */
package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chat.core.ServerEngine.NoAnswerActionType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

public class NoAnswerTest extends EngineTest {

    @Test
    public void hangUpTellsTheRequesterAndLogsTheRequest() throws Exception {
        File log = folder.newFolder("log");
        // A zero no-answer time lets the action fire without the test waiting out a delay.
        options.noAnswerTime = 0;
        options.noAnswerActionMessage = "nobody answered";
        options.doUnattendedRequestLog = true;
        options.unattendedRequestLogPath = log.getPath();
        start();
        Long ann = user("ann");
        user("bob", "sales");
        request(ann, group("sales"));
        waitFor(() -> broadcasts(ann).contains("nobody answered"));

        options.noAnswerActionMessage = "try later";
        // updateNoAnswerParams makes the engine pick up the changed message, so the second request
        // gets "try later".
        ServerEngine.getInstance().updateNoAnswerParams();
        request(ann, group("sales"));
        waitFor(() -> broadcasts(ann).contains("try later"));

        // Both unanswered requests land in one CSV file, one line each. The first line ends with
        // the quoted requester, group and "Forced hangup".
        try (Stream<Path> files = Files.walk(log.toPath())) {
            List<Path> csv = files.filter(path -> path.toString().endsWith(".csv")).collect(Collectors.toList());
            assertEquals(1, csv.size());
            List<String> lines = Files.readAllLines(csv.get(0));
            assertEquals(2, lines.size());
            assertTrue(lines.get(0).endsWith(",\"ann\",\"sales\",\"Forced hangup\""));
        }
    }

    @Test
    public void transferGroupMovesTheRequest() throws Exception {
        options.noAnswerActionType = NoAnswerActionType.TRANSFERGROUP;
        // 2500 ms leaves time to register everyone, file both requests and remove marketing before
        // either request is acted on.
        options.noAnswerTime = 2500;
        options.noAnswerActionGroup = "support";
        start();
        Long ann = user("ann");
        Long bob = user("bob", "sales");
        Long cid = user("cid", "support");
        Long dan = user("dan", "marketing");
        Long id = request(ann, group("sales")).id;
        // marketing is left empty and removed before its request moves
        Long other = request(ann, group("marketing")).id;
        // dan is marketing's only member, so unregistering him removes the group while its request
        // is still open.
        unregister(dan);
        waitFor(() -> group("marketing") == null);
        // cid ends up ringing for both requests, including the one from the removed group. Sets
        // are compared because the order of the list is not fixed.
        waitFor(() -> new HashSet<>(ringing(cid)).equals(new HashSet<>(Arrays.asList(id, other))));
        assertEquals(group("support"), status(id).groupId);
        assertTrue(ringing(bob).isEmpty());
    }
}
