/*
 * Contract for filters that return a chat message with its vetoed words replaced.
 */
package chat.core.forbiddenWords;

public interface ForbiddenWordsFilter
{

	public abstract String filterMessage(String message);

}
