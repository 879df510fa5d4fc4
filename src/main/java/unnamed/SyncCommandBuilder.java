/*
 * Base factory for mail sync commands, bound to one Context and one RequestInitiator that it
 * passes into the commands it builds. The string, search and id loaders run prepareParams on their
 * params before construction; createMailboxCommand does not. Subclasses supply the Long-keyed and
 * mailbox loaders, param preparation, and withInitiator for a builder with another initiator.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncCommandBuilder", logLevel = Level.D)
public abstract class SyncCommandBuilder {
	private final Context context;
	private final RequestInitiator requestInitiator;

	public static SyncCommandBuilder from(Context context) {
		// Returns the builder registered with the Locator for this context rather than a new one.
		return Locator.from(context).locate(SyncCommandBuilder.class);
	}

	public SyncCommandBuilder(Context context, RequestInitiator requestInitiator) {
		this.requestInitiator = requestInitiator;
		this.context = context;
	}

	public RequestInitiator getRequestInitiator() {
		return requestInitiator;
	}

	public abstract SyncCommandBuilder withInitiator(RequestInitiator requestInitiator);

	protected Context getContext() {
		return context;
	}

	public abstract StandardSyncMailItemsCommand createLoader(
			LoadMailsParams<Long> params);

	public SyncMessagesCommand createStringLoader(LoadMailsParams<String> params) {
		prepareParams(params);
		return new SyncMessagesCommand(getContext(), params, getRequestInitiator());
	}

	public SyncLoadMailsCommand createSearchLoader(LoadMailsParams<MailboxSearch> params) {
		prepareParams(params);
		return new SyncLoadMailsCommand(getContext(), params, getRequestInitiator());
	}

	public SyncThreadsCommand createIdLoader(LoadMailsParams<Long> params) {
		prepareParams(params);
		return new SyncThreadsCommand(getContext(), params, getRequestInitiator());
	}

	public SyncFoldersCommand2 createMailboxCommand(MailboxContext context) {
		return new SyncFoldersCommand2(getContext(), context);
	}

	public abstract ExtendedSyncMailItemsCommand createMailboxLoader(
			MailboxContext context);

	/**
	 * Called with params of any key type, so implementations receive them raw.
	 */
	public abstract void prepareParams(LoadMailsParams params);
}
