/*
 * Builds mail sync commands whose load callback passes through a push-filter layer: each loader
 * gets a FilteredLoadCallback, wrapped by the current FilterAccessor when the holder has one.
 * withInitiator yields a new builder sharing the same holder, so a builder's initiator never
 * changes after construction.
 */
package unnamed;

import android.content.Context;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public class ContentSyncCommandBuilder extends SyncCommandBuilder {

	private final FilterListenerManager.FilterAccessorHolder filterAccessorProvider;

	public ContentSyncCommandBuilder(Context context, RequestInitiator requestInitiator,
			FilterListenerManager.FilterAccessorHolder filterAccessorProvider) {
		super(context, requestInitiator);
		this.filterAccessorProvider = filterAccessorProvider;
	}

	@Override
	public SyncCommandBuilder withInitiator(RequestInitiator requestInitiator) {
		// Returns a new builder rather than changing this one, so builders already handed out keep
		// their initiator.
		return new ContentSyncCommandBuilder(getContext(), requestInitiator, filterAccessorProvider);
	}

	@Override
	public StandardSyncMailItemsCommand createLoader(LoadMailsParams<Long> params) {
		prepareParams(params);
		LoadCallback<MailMessage> wrappedCallback = wrapWithFilter(params);
		return new StandardSyncMailItemsCommand(getContext(), params, getRequestInitiator(), wrappedCallback);
	}

	@Override
	public ExtendedSyncMailItemsCommand createMailboxLoader(MailboxContext context) {
		// Params are built here from the mailbox context's folder, then go through the same
		// preparation and filtering as createLoader.
		final LoadMailsParams<Long> params = new LoadMailsParams<>(context, context.getFolderId(), 0, 0);
		prepareParams(params);
		LoadCallback<MailMessage> wrappedCallback = wrapWithFilter(params);
		return new ExtendedSyncMailItemsCommand(getContext(), params, getRequestInitiator(), wrappedCallback);
	}

	// Without an accessor yet, a request to obtain it is submitted and the unfiltered callback is used.
	@Nullable
	private LoadCallback<MailMessage> wrapWithFilter(LoadMailsParams<Long> params) {
		// Created in both branches: it is the callback the accessor request later receives, or the
		// one the accessor wraps at once.
		FilteredLoadCallback filteredCallback = new FilteredLoadCallback(getContext(), getRequestInitiator(), params);
		LoadCallback wrappedCallback = filteredCallback;
		FilterAccessor filterAccessor = filterAccessorProvider.getAccessor();
		if (filterAccessor == null) {
			FilterAccessorRequest request = new FilterAccessorRequest(getContext(), filteredCallback, filterAccessorProvider);
			RequestArbitor.from(getContext()).submit(request);
		} else {
			// The callback returned by applyFilter replaces the plain one.
			wrappedCallback = filteredCallback.applyFilter(filterAccessor);
		}
		return wrappedCallback;
	}

	@Override
	public void prepareParams(LoadMailsParams params) {
	}
}
