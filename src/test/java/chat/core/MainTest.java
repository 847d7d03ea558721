/*
 * Tests the server over real sockets. Main starts a working server from a settings file, and the
 * command port deserializes only objects it accepts as commands. send opens one connection per
 * command, writes the command with Java serialization, and reads back the filled-in reply.
 */
package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import chat.commands.IServerCommand;
import chat.commands.user.ListUsers;
import chat.commands.user.RegisterUser;

import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MainTest extends EngineTest {

    /**
     * The command port of the current test; send connects here.
     */
    private int port;

    /** Set when the server builds a NotACommand. */
    private static volatile boolean built;

    /**
     * Its readObject sets built, so the test can tell whether the server deserialized one.
     */
    private static class NotACommand implements IServerCommand {
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            built = true;
        }
    }

    private IServerCommand send(IServerCommand command) throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            // Writes and flushes before opening the input stream, since ObjectInputStream's
            // constructor blocks until it reads the peer's stream header.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(command);
            out.flush();
            return (IServerCommand) new ObjectInputStream(socket.getInputStream()).readObject();
        }
    }

    private Long register(String name) throws Exception {
        RegisterUser user = new RegisterUser(name, name, "test", null, "en");
        user.visible = true;
        return ((RegisterUser) send(user)).id;
    }

    @Test
    public void mainStartsTheServerFromASettingsFile() throws Exception {
        port = freePort();
        File settings = folder.newFile("chat.properties");
        try (FileWriter out = new FileWriter(settings)) {
            // The keys name Options fields and cover the boolean, number and enum conversions in
            // Main.
            out.write("portCommand=" + port + "\nportTransfer=-1\nlogToConsole=false\n"
                    + "ringStrategy=ROUNDROBIN\nringTime=500\n");
        }
        // Main.main joins its own thread and never returns, so it runs on a daemon thread that
        // won't keep the JVM alive.
        Thread main = new Thread(() -> {
            try {
                Main.main(new String[] { settings.getPath() });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        main.setDaemon(true);
        main.start();
        try {
            // Polls until the command port answers, since the server comes up on another thread.
            waitFor(() -> send(new ListUsers()) != null);
            // The settings reached the engine's options through reflection, with the enum given by
            // name.
            assertEquals(ServerEngine.RingAlgorithmType.ROUNDROBIN, ServerEngine.getInstance().getOptions().ringStrategy);
            assertEquals(Integer.valueOf(500), ServerEngine.getInstance().getOptions().ringTime);

            Set<Long> ids = new HashSet<>();
            ids.add(register("ann"));
            ids.add(register("bob"));
            Set<Long> listed = new HashSet<>();
            for (RegisterUser user : ((ListUsers) send(new ListUsers())).users) {
                listed.add(user.id);
            }
            assertEquals(ids, listed);
        } finally {
            // No start() call set server here, so the After method won't stop this one; the engine
            // is stopped directly.
            ServerEngine.getInstance().stop();
        }
    }

    @Test
    public void commandPortBuildsNothingButCommands() throws Exception {
        port = freePort();
        start(port, -1);
        try {
            send(new NotACommand());
        } catch (EOFException e) {
            // the server closes the connection without an answer
        }
        // built still false means the server never ran NotACommand's readObject.
        assertFalse(built);
        // The port still serves real commands after rejecting one.
        assertNotNull(register("ann"));
    }
}
