package chat.commands.engine;

import chat.commands.IServerCommand;

/**
 * A chat found by Search; sent back as a command with its file, it returns the chat's text.
 */
public class SearchResult implements IServerCommand {
    public String title;
    public long createdAt;
    public String file;
    public double fileSize;
    public String content;
}
