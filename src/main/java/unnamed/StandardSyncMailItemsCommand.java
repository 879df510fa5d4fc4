/*
 * Default sync command that runs in the SYNC pool and uses a plain CheckNewEmails as the loading
 * step. SyncMailItemsCommand's constructor requests that step through createSyncCommand.
 */
package unnamed;

import android.content.Context;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

@ExecutionPool(pool = "SYNC")
public class StandardSyncMailItemsCommand extends SyncMailItemsCommand {

    public StandardSyncMailItemsCommand(Context context, LoadMailsParams<Long> params) {
        // The initiator defaults to STANDARD, which toPriority maps to MEDIUM, and no load
        // callback is given.
        this(context, params, RequestInitiator.STANDARD, null);
    }

    public StandardSyncMailItemsCommand(Context context, LoadMailsParams params, RequestInitiator initiator, @Nullable LoadCallback cache) {
        super(context, params, initiator, cache);
    }

    @Override
    public MailsLoaderCommand createSyncCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
        // Delegates to createNetworkCommand, so overriding that method changes the loader used
        // here. It runs during the base constructor.
        return createNetworkCommand(context, params, initiator);
    }

    public CheckNewEmails createNetworkCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new CheckNewEmails(context, params, initiator);
    }

    public SyncMailItemsCommand duplicate() {
        // Rebuilds an equivalent command from this one's context, params, initiator and sync
        // cache.
        return new StandardSyncMailItemsCommand(getContext(), (LoadMailsParams) getParams(), getRequestInitiator(), getSyncCache());
    }

    @Override
    public Object copy() {
        return duplicate();
    }
}
