/*
 * Holds one page of search results: a read-only view of the messages, the server's total count and
 * the search container used to continue. getItems and getContainers adapt it to the LoadedChunk
 * interface, and getContainers returns a single-element list.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchResultChunk implements LoadedChunk<MailMessage, MailboxSearch>
{
	private final List<MailMessage> messages;
	private final int serverItemsCount;
	private final MailboxSearch search;

	@SuppressWarnings("unchecked")
	@Override
	public Collection getItems()
	{
		return getMessages();
	}

	public SearchResultChunk(List<MailMessage> messages, int serverItemsCount, MailboxSearch container)
	{
		// This is an unmodifiable view, not a copy, so later changes to the caller's list show
		// through.
		this.messages = Collections.unmodifiableList(messages);
		this.serverItemsCount = serverItemsCount;
		search = container;
	}

	public int getServerItemsCount()
	{
		return serverItemsCount;
	}

	public List<MailMessage> getMessages()
	{
		return messages;
	}

	@Override
	public Collection<MailboxSearch> getContainers()
	{
		return Collections.singletonList(search);
	}
}
