package chat.commands;

import java.util.List;

/**
 * Runs the contained commands in order and returns them filled in.
 */
public class Commands implements IServerCommand {
    public List<IServerCommand> commands;
}
