package chat.commands.group;

import chat.commands.IServerCommand;

import java.util.Collection;

/**
 * Returns all groups, or those of userId; avoidEmpty leaves out groups without users.
 */
public class ListGroups implements IServerCommand {
    public Long userId;
    public boolean avoidEmpty;
    public Collection<RegisterGroup> groups;
}
