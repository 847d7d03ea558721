package chat.commands;

import java.io.Serializable;

/**
 * A command sent by a client over the command port; CommandEngine executes it and the same
 * object, filled in, goes back to the client.
 */
public interface IServerCommand extends Serializable {

    /**
     * @return the text CommandEngine logs for this command.
     */
    public default String getInfo() {
        return getClass().getName();
    }
}
