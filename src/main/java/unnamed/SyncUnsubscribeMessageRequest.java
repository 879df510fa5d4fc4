/*
 * Syncs locally flagged unsubscribe actions. The constructor queues a select from spam of messages
 * changed with the unsubscribe bit. createRequestCommand has the mailbox's transport build the
 * unsubscribe command for the given ids. clearChangesFlag queues clearing of that bit for the
 * given ids. The needClearFlag argument is handed to the base class.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand.ChangesFlagParams;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncUnsubscribeMessageRequest", logLevel = Level.D)
public class SyncUnsubscribeMessageRequest extends SyncMessagesRequestBase<CommandResult<?, ? extends CommandStatus<?>>>
{
    public SyncUnsubscribeMessageRequest(Context context, MailboxContext mailboxContext, boolean needClearFlag)
    {
        super(context, mailboxContext, needClearFlag);
        // Selects changed messages with the unsubscribe bit from spam; the same bit is cleared in
        // clearChangesFlag so the two stay in step.
        addCommand(new MarkSpamRequest.SelectChangedMailsCommandFromSpam(getContext(), new SelectChangedMailsCommand.Params(getMailboxContext(), ChangesBitmask.UNSUBSCRIBE_BIT_INDEX)));

    }

    @Override
    protected void clearChangesFlag(String[] objectsId)
    {
        // One database command covers all the given ids at once.
        ChangesFlagParams commandParam = new ChangesFlagParams(getMailboxContext(), ChangesBitmask.UNSUBSCRIBE_BIT_INDEX, objectsId);
        addCommand(new ClearMessagesChangesFlagCommand(getContext(), commandParam));

    }

    @Override
    protected CommandResult<?, ? extends CommandStatus<?>> createRequestCommand(String... arg)
    {
        // The transport of the mailbox context decides which concrete command is built; the ids
        // are passed through as varargs.
        return getMailboxContext().getTransport().createUnsubscribeCommand(getContext(), getMailboxContext(), arg);
    }

}
