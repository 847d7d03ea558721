/*
 * Covers registration and presence. A visible user appears in ListUsers with their status, groups
 * named at registration are listed, and status changes and unregistering show up in later
 * listings. UserStillActive, IsUserStillActive and Reconnect answer false for an unknown id. The
 * last test shortens the static inactivity time to watch an idle user become inactive.
 */
package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chat.commands.group.ListGroups;
import chat.commands.user.IsUserStillActive;
import chat.commands.user.ListUsers;
import chat.commands.user.Reconnect;
import chat.commands.user.RegisterUser;
import chat.commands.user.UserStatus;
import chat.commands.user.UserStillActive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UsersTest extends EngineTest {

    private static List<RegisterUser> listUsers() {
        return new ArrayList<>(exec(new ListUsers()).users);
    }

    private static boolean isActive(Long id) {
        IsUserStillActive command = new IsUserStillActive();
        command.userId = id;
        return exec(command).result;
    }

    @Test
    public void registerChangeStatusListAndUnregister() throws Exception {
        start();
        RegisterUser ann = new RegisterUser("ann", "Ann", "test", null, "en");
        ann.visible = true;
        ann.groupsNames = Arrays.asList("sales");
        ann.status = new UserStatus(2, "busy");
        ann = exec(ann);
        assertTrue(ann.status.result);
        // ghost is not made visible, and the listing that follows holds only ann.
        exec(new RegisterUser("ghost", "Ghost", "test", null, "en"));

        List<RegisterUser> users = listUsers();
        assertEquals(1, users.size());
        assertEquals(ann.id, users.get(0).id);
        assertEquals(2, users.get(0).status.status);
        assertEquals("busy", users.get(0).status.message);
        ListGroups groups = new ListGroups();
        groups.userId = ann.id;
        assertEquals("sales", exec(groups).groups.iterator().next().name);

        // A status change with a null message is listed with "" as the message.
        UserStatus status = new UserStatus(3, null);
        status.id = ann.id;
        assertTrue(exec(status).result);
        assertEquals("", listUsers().get(0).status.message);

        // After unregistering, ann is gone from the list and no longer reported active.
        unregister(ann.id);
        assertTrue(listUsers().isEmpty());
        assertFalse(isActive(ann.id));
    }

    @Test
    public void activityChecksAnswerFalseForAnUnknownId() throws Exception {
        start();
        Long ann = user("ann");
        assertTrue(exec(new UserStillActive(ann)).result);
        // The same id that was never issued is refused by all three checks: UserStillActive,
        // IsUserStillActive and Reconnect.
        assertFalse(exec(new UserStillActive(999L)).result);
        assertTrue(isActive(ann));
        assertFalse(isActive(999L));
        Reconnect reconnect = new Reconnect();
        reconnect.id = ann;
        assertTrue(exec(reconnect).result);
        reconnect.id = 999L;
        assertFalse(exec(reconnect).result);
    }

    @Test
    public void userNotKeptActiveIsUnregistered() throws Exception {
        long saved = ServerEngine.USER_TIME_FOR_INACTIVE;
        // 1500 ms lets waitFor see ann turn inactive soon. The finally block restores the static
        // field, which later tests would otherwise inherit.
        ServerEngine.USER_TIME_FOR_INACTIVE = 1500;
        try {
            start();
            Long ann = user("ann");
            assertTrue(isActive(ann));
            waitFor(() -> !isActive(ann));
        } finally {
            ServerEngine.USER_TIME_FOR_INACTIVE = saved;
        }
    }
}
