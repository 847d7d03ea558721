/*
 * Tests group registration and listing through the engine, and that a group nobody joins is later
 * removed by the engine on its own.
 */
package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import chat.commands.group.ListGroups;
import chat.commands.group.RegisterGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class GroupsTest extends EngineTest {

    /**
     * Encodes each group as name:amountUsers, so one set comparison checks both names and member
     * counts.
     */
    private static Set<String> names(ListGroups command) {
        Set<String> names = new HashSet<>();
        for (RegisterGroup group : exec(command).groups) {
            names.add(group.name + ":" + group.amountUsers);
        }
        return names;
    }

    @Test
    public void registerAndListGroups() throws Exception {
        start();
        assertNotNull(exec(new RegisterGroup("sales", null)).id);
        // An empty name gets no id.
        assertNull(exec(new RegisterGroup("", null)).id);
        Long ann = user("ann", "support");

        // sales was registered without users, and support was created by ann's registration, so
        // the full list has both, with counts 0 and 1.
        assertEquals(new HashSet<>(Arrays.asList("sales:0", "support:1")), names(new ListGroups()));
        ListGroups byUser = new ListGroups();
        byUser.userId = ann;
        // With userId set, only ann's group is listed.
        assertEquals(new HashSet<>(Arrays.asList("support:1")), names(byUser));
        ListGroups notEmpty = new ListGroups();
        notEmpty.avoidEmpty = true;
        // avoidEmpty drops sales, the group with no users.
        assertEquals(new HashSet<>(Arrays.asList("support:1")), names(notEmpty));
    }

    @Test
    public void emptyGroupIsRemoved() throws Exception {
        start();
        exec(new RegisterGroup("sales", null));
        // Removal happens in the background, so the test polls instead of checking once.
        waitFor(() -> group("sales") == null);
    }
}
