/*
 * Carries a new status and message for user id, and result reports the outcome. It also serves as
 * RegisterUser.status.
 */
package chat.commands.user;

import chat.commands.IServerCommand;

/**
 * Changes the status of user id.
 */
public class UserStatus implements IServerCommand {
    public Long id;
    public int status;
    public String message;
    public boolean result;

    public UserStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
