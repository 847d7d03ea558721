/*
 * Carries only the id returned earlier by RegisterUser.
 */
package chat.commands.user;

import chat.commands.IServerCommand;

/**
 * Unregisters user id.
 */
public class UnregisterUser implements IServerCommand {
    public Long id;
}
