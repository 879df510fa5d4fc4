package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Like {@link MailboxRequest}: the changed messages that the subclass's select command finds are
 * sent with the request of {@link #createRequestCommand}; when it succeeds, {@link #clearChangesFlag}
 * drops the local change flags.
 */
public abstract class SyncMessagesRequestBase<C extends CommandResult<?, ? extends CommandStatus<?>>> extends BaseMailboxCommand {

    private C mRequest;

    private String[] mIds;

    protected SyncMessagesRequestBase(Context context, MailboxContext mailboxContext, boolean background) {
        super(context, mailboxContext, background);
        // a run that finds no changes has nothing to fail
        setResult(new CommandStatus.OK<>());
    }

    protected abstract C createRequestCommand(String... ids);

    protected abstract void clearChangesFlag(String[] ids);

    @Override
    public <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SelectChangedMailsCommand) {
            String[] ids = MailboxRequest.readChangedIds(result);
            if (ids != null && ids.length > 0) {
                mIds = ids;
                mRequest = createRequestCommand(ids);
                addCommand(mRequest);
            }
        } else if (command == mRequest && result instanceof CommandStatus.OK) {
            clearChangesFlag(mIds);
        }
        return result;
    }
}
