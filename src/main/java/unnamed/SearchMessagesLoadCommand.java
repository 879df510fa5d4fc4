/*
 * Loads search results page by page and then merges them into the database. The constructor queues
 * the first request. Each successful page goes to handleChunk, which tags the messages with a
 * MailboxSearch holding the server total and collects them. It then either requests the next page
 * using the continuation container or queues a merge of everything collected from the original
 * offset. A failed load sets the command's result to the failure status.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeSearchMessages;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchMessagesLoadCommand extends MailsLoaderCommand<MailMessage, MailboxSearch, MailboxSearch>
{
	/**
	 * Passed to each search request together with the number of items collected so far.
	 */
	private int loadedCount;
	private final LoadMailsParams<MailboxSearch> params;
	/**
	 * Captured once so that the final merge uses the original offset even after continuation
	 * pages.
	 */
	private final int offset;
	private final int limit;

	public SearchMessagesLoadCommand(Context context, LoadMailsParams<MailboxSearch> params, int loadedCount, RequestInitiator callFrom)
	{
		super(context, params, callFrom);

		this.loadedCount = loadedCount;
		this.params = params;

		offset = params.getOffset();
		limit = params.getLimit();

		// Construction already queues the first page request.
		run();
	}

	@Override
	public void run()
	{
		addCommand(createLoadCommand(params));
	}

	@Override
	protected List<CommandResult> createCommands(Collection<Long> ids, Collection<String> messageIds)
	{
		// No follow-up commands are created per id; the merge queued in handleChunk is the only
		// follow-up.
		return new ArrayList<>();
	}

	@Override
	boolean accepts(List<MailMessage> mails, MailboxSearch continuationsParam, int limit)
	{
		// Another page is loaded only when the last page was full (100, the page size used in
		// createLoadCommand) and the collected total is below the limit. For example, 100 messages
		// with 150 collected and a limit of 200 continues, while 40 messages stops.
		return mails.size() > 0 && getItems().size() < limit && mails.size() == 100;
	}

	@Override
	long getSyncTimestamp()
	{
		return params.getContainerId().getServerItemsCount();
	}

	@Override
	CommandResult<?, ?> createLoadCommand(LoadMailsParams<MailboxSearch> params, RequestInitiator callFrom)
	{
		int start = params.getOffset();

		// The page size of 100 is fixed here and must match the full-page check in accepts.
		return params.getMailboxContext().getTransport().createSearchCommand(mContext, params.getMailboxContext(),
				start,
				100,
				getItems().size(), loadedCount,
				params.getContainerId());
	}

	@Override
	MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailMessage>, MailMessage, Integer> createMergeCommand(List<MailMessage> mails, int serverItemsCount)
	{
		return new MergeSearchMessages(mContext, new MergeMailItems.MergeMailItemsParams<>(mails, params, serverItemsCount));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <V> V onExecuteCommand(CommandResult<?, V> command)
	{
		V status = super.onExecuteCommand(command);
		if (isLoadSuccess(command, status))
		{
			// The cast assumes a successful load status wraps a LoadedChunk.
			handleChunk((LoadedChunk) ((CommandStatus.OK) status).getData());
		}
		else if (isLoadFailure(command, status))
		{
			setResult(status);
		}
		return status;
	}

	@SuppressWarnings("unchecked")
	void handleChunk(LoadedChunk<MailMessage, MailboxSearch> chunk)
	{
		SearchResultChunk searchResultChunks = (SearchResultChunk) chunk;

		final MailboxSearch search = new MailboxSearch(params.getContainerId());
		search.setServerItemsCount(searchResultChunks.getServerItemsCount());

		// Each page replaces the loaded items with a single search that carries the latest server
		// total.
		setLoadedItems(Collections.singletonList(search));

		// Takes the first container as the continuation point; SearchResultChunk supplies exactly
		// one.
		MailboxSearch continuationsParam = searchResultChunks.getContainers().iterator().next();
		final List<MailMessage> mails = new ArrayList<>(chunk.getItems());

		attachSearch(mails, search);
		addItems(mails);
		// Loads the next page while a full page came back and the limit is not reached
		if (accepts(mails, continuationsParam, limit))
		{
			addCommand(createLoadCommand(new LoadMailsParams<>(getMailboxContext(), continuationsParam, params.getOffset(), params.getLimit())));
		}
		else
		{
			addCommand(prepareMerge(getItems(), offset));
		}
	}

	private void attachSearch(List<MailMessage> mails, MailboxSearch search)
	{
		for (MailMessage message : mails)
		{
			message.setMailboxSearch(search);
		}
	}
}
