/*
 * Names the transfer to stop by user, conversation, transfer id and file name.
 */
package chat.commands.transfer;

import chat.commands.IServerCommand;

/**
 * Cancels a file transfer.
 */
public class CancelTransfer implements IServerCommand {
    public Long userId;
    public Long conversationId;
    public Long transferId;
    public String fileName;
}
