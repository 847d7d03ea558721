package chat.commands.group;

import chat.commands.IServerCommand;

/**
 * Registers a group; also how ListGroups shows one.
 */
public class RegisterGroup implements IServerCommand {
    public String name;
    public Long id;
    public int amountUsers;

    public RegisterGroup(String name, Long id) {
        this.name = name;
        this.id = id;
    }
}
