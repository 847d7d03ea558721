package chat.core;

import java.util.Collection;

/**
 * Contains the conversations to be returned and the total amount available.
 */
public class SearchResult
{
	/**
	 * The conversations.
	 */
	public Collection<Conversation> conversations;

	/**
	 * The total amount that can be returned.
	 */
	public Integer amount;
}
