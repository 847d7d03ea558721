package chat.commands.broadcast;

import chat.commands.IServerCommand;

import java.util.Collection;

/**
 * Sends a message to the given users and to the members of the given groups that accept
 * broadcasts.
 */
public class NewBroadcastMessage implements IServerCommand {
    public Long fromUserId;
    public String message;
    public boolean block;
    public Collection<Long> toUsers;
    public Collection<Long> toGroups;
    public boolean result;
}
