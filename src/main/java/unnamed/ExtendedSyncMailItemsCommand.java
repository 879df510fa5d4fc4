/*
 * Sync command variant that uses a CheckNewEmailsWithUpdater as its loading step and can rebuild
 * an equivalent copy of itself through duplicate and copy.
 */
package unnamed;

import android.content.Context;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;

public class ExtendedSyncMailItemsCommand extends MailsLoadCommand {

    public ExtendedSyncMailItemsCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    public ExtendedSyncMailItemsCommand(Context context,
                                        LoadMailsParams params,
                                        RequestInitiator initiator,
                                        @Nullable LoadCallback cache) {
        super(context, params, initiator, cache);
    }

    @Override
    public MailsLoaderCommand createSyncCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
        // Each call builds a new loader from the arguments it is given, and nothing is stored on
        // the instance.
        return new CheckNewEmailsWithUpdater(context, params, initiator);
    }

    public SyncMailItemsCommand duplicate() {
        // Rebuilds the command from this one's context, params, initiator and sync cache, casting
        // the params to the raw LoadMailsParams type to fit the four-argument constructor.
        return new ExtendedSyncMailItemsCommand(getContext(), (LoadMailsParams) getParams(), getRequestInitiator(), getSyncCache());
    }

    @Override
    public Object copy() {
        // Copying delegates to duplicate, so both produce a fresh command built the same way.
        return duplicate();
    }
}
