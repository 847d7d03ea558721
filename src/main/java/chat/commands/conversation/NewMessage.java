package chat.commands.conversation;

import chat.commands.IServerCommand;
import chat.commands.user.RegisterUser;

import java.nio.charset.StandardCharsets;

/**
 * A message in a conversation, a broadcast message, or the header of a file transfer.
 */
public class NewMessage implements IServerCommand {
    public RegisterUser user;
    public Long conversationId;
    public String message;
    public Integer type;
    public Long extraId;
    public boolean block;
    public boolean result;

    public NewMessage(Long conversationId, String message, Long userId, String name, String displayName,
            String clientName, String langIdent, Integer type, Long extraId) {
        this.conversationId = conversationId;
        this.message = message;
        this.user = new RegisterUser(name, displayName, clientName, userId, langIdent);
        this.type = type;
        this.extraId = extraId;
    }

    public NewMessage(String message, Long userId, String name, String displayName, String clientName,
            String langIdent, boolean block) {
        this(null, message, userId, name, displayName, clientName, langIdent, null, null);
        this.block = block;
    }

    /**
     * Reads a transfer header: UTF-8 text of five lines (type, user id, conversation id, transfer
     * id, "file name.size"), padded with zero bytes, which are ignored.
     */
    public NewMessage(byte[] header) {
        String[] lines = new String(header, StandardCharsets.UTF_8).replace("\0", "").split("\\R");
        this.type = Integer.valueOf(lines[0]);
        this.user = new RegisterUser(null, null, null, Long.valueOf(lines[1]), null);
        this.conversationId = Long.valueOf(lines[2]);
        this.extraId = Long.valueOf(lines[3]);
        this.message = lines[4];
    }
}
