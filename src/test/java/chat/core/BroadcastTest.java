/*
 * Checks broadcast delivery. One message goes to bob directly and to the sales group, reaching
 * users who accept broadcasts and skipping dan, who joined sales without accepting them; each user
 * gets it only once.
 */
package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chat.commands.broadcast.NewBroadcastMessage;
import chat.commands.user.RegisterUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BroadcastTest extends EngineTest {

    @Test
    public void broadcastReachesOnlyUsersAcceptingIt() throws Exception {
        start();
        Long ann = user("ann");
        Long bob = user("bob");
        Long cid = user("cid", "sales");
        // Built directly instead of through user(), so acceptsBroadcastMessages stays false.
        RegisterUser dan = new RegisterUser("dan", "dan", "test", null, "en");
        dan.groupsNames = Arrays.asList("sales");
        Long danId = exec(dan).id;

        NewBroadcastMessage broadcast = new NewBroadcastMessage();
        broadcast.fromUserId = ann;
        broadcast.message = "closing soon";
        broadcast.toUsers = new ArrayList<>(Arrays.asList(bob));
        broadcast.toGroups = Arrays.asList(group("sales"));
        assertTrue(exec(broadcast).result);

        assertEquals(Arrays.asList("closing soon"), broadcasts(bob));
        assertEquals(Arrays.asList("closing soon"), broadcasts(cid));
        assertEquals(Collections.emptyList(), broadcasts(danId));
        // The second read for bob is empty because the first read consumed the pending broadcast.
        assertEquals(Collections.emptyList(), broadcasts(bob));
    }
}
