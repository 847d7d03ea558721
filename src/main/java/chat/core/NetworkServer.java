/*
 * Runs the server's network side: up to two listener threads, one per configured port, accept
 * connections and hand each socket to its own daemon thread. On the command port that thread reads
 * one serialized command through a class allow-list, runs it with CommandEngine.doExecute, writes
 * the result back and closes the socket. On the transfer port the socket and its streams go to
 * ServerEngine.transfer instead. start must come before shutdown, which closes both server sockets
 * and stops the ServerEngine, and synchronized counters track how many handler threads are
 * running.
 */
package chat.core;

import chat.commands.IServerCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NetworkServer {
    /* Aqui recibe los comandos: Escucha el puerto asignado a comandos,
        crea un hilo y lleva la comunicación al CommandEngine
     */
    private static class NetworkClientConnection extends Thread {

        /**
         * Besides the classes of chat.commands, the only classes a command is read with: the
         * values and collections that its fields hold.
         */
        private static final Set<String> COMMAND_VALUE_CLASSES = new HashSet<String>(Arrays.asList("java.lang.String",
                "java.lang.Number", "java.lang.Long", "java.lang.Integer", "java.util.Date", "java.util.ArrayList",
                "java.util.Arrays$ArrayList", "java.util.LinkedList", "java.util.HashSet"));

        private NetworkServer owner;
        private Socket connection;

        private NetworkClientConnection(NetworkServer owner, Socket connection) {
            this.owner = owner;
            this.connection = connection;
            this.setName("Chat-NetworkClientConnection");
            this.setContextClassLoader(null);
            // Daemon, so an open connection does not keep the JVM running once the other threads
            // end.
            this.setDaemon(true);
        }

        @Override
        public void run() {
            // Incremented before the try and decremented in finally, so the count stays paired
            // even when reading or running the command fails.
            owner.incrementCommandThreadsCount();
            try {

                // The ObjectInputStream constructor blocks until the client's stream header
                // arrives, so the client must open its output stream before waiting for the reply.
                ObjectInputStream ois = new ObjectInputStream(connection.getInputStream()) {
                    // Any other class, or array of one, is refused before an object of it is built.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Strips array markers so an object array is judged by its element type:
                        // "[[Lchat.commands.X;" becomes "chat.commands.X", while a primitive array
                        // such as "[I" keeps its name and is refused. resolveClass also runs for
                        // superclass descriptors, which is why java.lang.Number, the parent of
                        // Long and Integer, is in the set.
                        String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1");
                        if (!name.startsWith("chat.commands.") && !COMMAND_VALUE_CLASSES.contains(name)) {
                            throw new InvalidClassException(desc.getName(), "not a command class");
                        }
                        return super.resolveClass(desc);
                    }
                };
                ObjectOutputStream oos = new ObjectOutputStream(connection.getOutputStream());

                // A stream holding something other than an IServerCommand fails this cast; the
                // exception lands in the catch below and no reply is written.
                IServerCommand command = (IServerCommand) ois.readObject();


                IServerCommand result = CommandEngine.doExecute(command);


                oos.writeObject(result);

                // One command per connection: after the reply both streams close, and the finally
                // block closes the socket as well.
                ois.close();
                oos.close();
            } catch (Exception e) {
                System.out.println("Error opening connection comunication, processing command and returning result.");
                e.printStackTrace();
            } finally {
                try {

                    if (connection != null) {
                        connection.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                owner.decrementCommandThreadsCount();
            }
        }
    }

    /* Cuando recibe el comando para transferencia de archivos lleva aqui la comunicación
        y la envia al ServerEngine
    */
    private static class NetworkTransferConnection extends Thread {
        private NetworkServer owner;
        private Socket connection;

        private NetworkTransferConnection(NetworkServer owner, Socket connection) {
            this.owner = owner;
            this.connection = connection;
            this.setName("Chat-NetworkTransferConnection");
            this.setContextClassLoader(null);
            this.setDaemon(true);
        }

        @Override
        public void run() {
            // This thread does not close the socket itself; after transfer returns or throws, only
            // the transfer counter is updated here.
            owner.incrementTransferThreadsCount();
            try {
                InputStream input = connection.getInputStream();
                OutputStream out = connection.getOutputStream();

                ServerEngine.getInstance().transfer(connection, input, out);
            } catch (Exception e) {
                System.out.println("Error opening trasnfer comunication, processing command and returning result.");
                e.printStackTrace();
            } finally {
                owner.decrementTransferThreadsCount();
            }
        }
    }

    /* aqui basicamente acepta la conexion al puerto
         */
    private static class NetworkListener extends Thread {
        private NetworkServer owner;
        private int port;
        private volatile boolean active = false;
        private boolean commandListener = true;
        private ServerSocket socket = null;
        private Exception initException = null;

        /**
         * The constructor binds the port right away through init, so a busy port shows up through
         * initOk before the thread is started.
         */
        private NetworkListener(NetworkServer owner, int port, boolean commandListener) {
            this.owner = owner;
            this.port = port;
            this.commandListener = commandListener;
            this.setName("Chat-NetworkListener");
            this.setContextClassLoader(null);
            this.setDaemon(true);
            init();
        }

        /**
         * On failure socket stays null and the IOException is kept for startEngine to rethrow.
         */
        private void init() {
            try {
                this.socket = new ServerSocket(this.port);
                this.socket.setReuseAddress(true);
            } catch (IOException io) {
                initException = io;
            }
        }

        @Override
        public void run() {
            // active is volatile so that destroy, called from another thread, ends this loop; an
            // accept error while still active is logged and the loop keeps accepting.
            while (this.active) {
                try {
                    Socket socket = this.socket.accept();
                    socket.setReuseAddress(true);
                    Thread connection;
                    // commandListener picks the handler type; each accepted socket gets its own
                    // thread, so one slow client does not hold up accept.
                    if (commandListener) {
                        connection = new NetworkClientConnection(this.owner, socket);
                    } else {
                        connection = new NetworkTransferConnection(this.owner, socket);
                    }
                    connection.start();
                } catch (Exception e) {
                    if (this.active) {
                        System.out.println("Error acceptin connection");
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void start() {
            // active is set before the thread starts so the loop's first check passes.
            this.active = true;
            super.start();
        }

        @Override
        public void destroy() {
            // active is cleared before the socket is closed, so the exception this raises in the
            // blocked accept is taken as shutdown and not logged.
            this.active = false;
            try {
                this.socket.close();
            } catch (Exception e) {
                return;
            } finally {
                // socket is nulled even when close fails, so initOk reports false once the
                // listener is destroyed.
                this.socket = null;
            }
        }

        public boolean initOk() {
            return this.socket != null;
        }
    }

    private int portCommand;
    private int portTransfer;
    private NetworkListener listenerCommand;
    private NetworkListener listenerTransfer;
    private int commandThreadsCount;
    private int transferThreadsCount;

    private void startEngine() throws Exception {
        // The ports are written into the engine's options before any listener opens, so
        // getCurrentOptions reflects them; a port of -1 means that listener is not created.
        ServerEngine.getInstance().getOptions().portCommand = portCommand;
        ServerEngine.getInstance().getOptions().portTransfer = portTransfer;

        ServerEngine.getInstance().doLog("Starting to listen commands at port: " + portCommand);
        ServerEngine.getInstance().doLog("Starting to listen transfers at port: " + portTransfer);

        if (portCommand != -1) {
            listenerCommand = new NetworkListener(this, portCommand, true);
            if (!listenerCommand.initOk()) {
                // Rethrows the bind failure kept by init. If the transfer port fails after the
                // command listener has started, that listener keeps running until shutdown.
                throw listenerCommand.initException;
            } else {
                listenerCommand.start();
                ServerEngine.getInstance().doLog("Ready to accept connections");
            }
        }
        if (portTransfer != -1) {

            listenerTransfer = new NetworkListener(this, portTransfer, false);
            if (!listenerTransfer.initOk()) {
                throw listenerTransfer.initException;
            } else {
                listenerTransfer.start();
                ServerEngine.getInstance().doLog("Ready to accept file transfer");
            }
        }


    }

    public NetworkServer(int portCommand, int portTransfer) {
        this.portCommand = portCommand;
        this.portTransfer = portTransfer;
    }

    public void start() throws Exception {

        // The engine instance is obtained before startEngine writes the ports into its options.
        ServerEngine.getInstance();

        this.startEngine();
    }

    public void start(ServerEngine.Options options) throws Exception {
        ServerEngine.getInstance(options);
        this.startEngine();
    }

    public void shutdown() {
        // Each listener is destroyed and then dropped, so isActiveCommand and isActiveTransfer
        // return false afterward.
        if (listenerCommand != null) {
            listenerCommand.destroy();
        }
        listenerCommand = null;
        if (listenerTransfer != null) {
            listenerTransfer.destroy();
        }
        listenerTransfer = null;
        ServerEngine.getInstance().stop();
    }

    public ServerEngine.Options getCurrentOptions() {
        return ServerEngine.getInstance().getOptions();
    }

    /**
     * The counters are changed under this object's lock because many handler threads update them
     * concurrently.
     */
    public synchronized void decrementCommandThreadsCount() {
        this.commandThreadsCount--;
    }

    public synchronized void incrementCommandThreadsCount() {
        this.commandThreadsCount++;
    }

    public synchronized void decrementTransferThreadsCount() {
        this.transferThreadsCount--;
    }

    public synchronized void incrementTransferThreadsCount() {
        this.transferThreadsCount++;
    }

    public boolean isActiveCommand() {
        // True only while the listener thread is alive; false before start and after shutdown.
        return listenerCommand != null ? listenerCommand.isAlive() : false;
    }

    public boolean isActiveTransfer() {
        return listenerTransfer != null ? listenerTransfer.isAlive() : false;
    }

    public int getCommandThreadsCount() {
        return commandThreadsCount;
    }

    public int getTransferThreadsCount() {
        return transferThreadsCount;
    }
}
