package chat.commands.engine;

import chat.commands.IServerCommand;

/**
 * Tells whether the engine is active, its version and its transfer port.
 */
public class Status implements IServerCommand {
    public boolean active;
    public String version;
    public Integer portTransfer;
}
