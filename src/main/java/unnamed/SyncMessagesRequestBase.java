/*
 * Maps MailboxRequest's two hooks onto abstract methods. createCommand forwards to
 * createRequestCommand and clearChanges to clearChangesFlag, with the ids passed through
 * unchanged. A subclass therefore implements only the two new methods, and the base decides when
 * each is called.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A {@link MailboxRequest} whose subclasses name its steps {@link #createRequestCommand} and
 * {@link #clearChangesFlag}.
 */
public abstract class SyncMessagesRequestBase<C extends CommandResult<?, ? extends CommandStatus<?>>> extends MailboxRequest<C> {

    protected SyncMessagesRequestBase(Context context, MailboxContext mailboxContext, boolean background) {
        super(context, mailboxContext, background);
    }

    /**
     * Builds the command sent for the given ids; its result type is a CommandStatus.
     */
    protected abstract C createRequestCommand(String... ids);

    /**
     * Called through clearChanges with the same ids.
     */
    protected abstract void clearChangesFlag(String[] ids);

    @Override
    protected C createCommand(String... ids) {
        return createRequestCommand(ids);
    }

    @Override
    protected void clearChanges(String[] ids) {
        clearChangesFlag(ids);
    }
}
