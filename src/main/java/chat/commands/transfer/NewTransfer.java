package chat.commands.transfer;

import chat.commands.IServerCommand;

/**
 * Offers a file in a conversation; returns the transfer id for the transfer port.
 */
public class NewTransfer implements IServerCommand {
    public Long userId;
    public Long conversationId;
    public String fileName;
    public Long transferId;
}
