/*
 * The criteria and paging fields go in, and the same object comes back with resultTotal and result
 * filled.
 */
package chat.commands.engine;

import chat.commands.IServerCommand;

import java.util.Collection;
import java.util.Date;

/**
 * Searches the saved chats; pagedStart is 1-based.
 */
public class Search implements IServerCommand {
    public String searchTitle;
    public String searchMessages;
    public Date searchFrom;
    public Date searchTo;
    public String searchParticipant;
    public Integer pagedStart;
    public Integer pagedAmount;
    public int resultTotal;
    public Collection<SearchResult> result;
}
