/*
 * Tests engine-level commands: a Commands batch runs its parts in order, and Status and Options
 * report the settings the server started with.
 */
package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chat.commands.Commands;
import chat.commands.IServerCommand;
import chat.commands.engine.Options;
import chat.commands.engine.Status;
import chat.commands.user.ListUsers;
import chat.commands.user.RegisterUser;

import java.util.Arrays;

import org.junit.Test;

public class EngineCommandsTest extends EngineTest {

    @Test
    public void commandsRunInOrder() throws Exception {
        start();
        RegisterUser ann = new RegisterUser("ann", "ann", "test", null, "en");
        ann.visible = true;
        ListUsers list = new ListUsers();
        Commands commands = new Commands();
        // ann comes before list, so list already sees ann with the assigned id. The assertion
        // reads the objects built here, so it relies on the batch filling them in place.
        commands.commands = Arrays.<IServerCommand>asList(ann, list);
        exec(commands);
        assertEquals(ann.id, list.users.iterator().next().id);
    }

    @Test
    public void statusAndOptions() throws Exception {
        // Saving and indexing are both switched on, each in its own temporary folder, so Options
        // must report both as true.
        options.saveChats = true;
        options.saveChatsAt = folder.newFolder("chats").getPath();
        options.indexChats = true;
        options.indexChatsAt = folder.newFolder("index").getPath();
        int port = freePort();
        // Status must echo this transfer port and ServerEngine.VERSION.
        start(-1, port);
        Status status = exec(new Status());
        assertTrue(status.active);
        assertEquals(ServerEngine.VERSION, status.version);
        assertEquals(Integer.valueOf(port), status.portTransfer);
        Options saving = exec(new Options());
        assertTrue(saving.saveingChats);
        assertTrue(saving.indexingChats);
    }
}
