package chat.commands.user;

import chat.commands.IServerCommand;

/**
 * Keeps a user active; false for an unknown user.
 */
public class UserStillActive implements IServerCommand {
    public Long userId;
    public boolean result;

    public UserStillActive(Long userId) {
        this.userId = userId;
    }
}
