/*
 * Pushes locally changed read/unread and flag/unflag states to the IMAP server and then clears
 * those change bits in the database. SelectChangedMailsCommand runs first; when it finds nothing,
 * the queue is cleared and the group ends with OK before any login. Otherwise, once the store is
 * connected, one ImapMarkMailsCommand is queued per changed message, followed by
 * ClearMessagesChangesFlagCommand for the collected ids. The response of that final command sets
 * the group's result.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.imap.ImapMarkMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

@SuppressWarnings("unchecked")
public class ImapMarkMailsGroup extends ImapCommandGroup {

    /**
     * Ids of the changed messages, later passed to the clear-flags command; set together with
     * messages from the same query result.
     */
    private List<String> uids;
    private List<MailMessage> messages;
    private final Context context;
    private final MailboxContext mailboxContext;

    public ImapMarkMailsGroup(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        final SelectChangedMailsCommand.Params params =
                new SelectChangedMailsCommand.Params(mailboxContext, ChangesBitmask.READ_UNREAD_CHANGES_BIT_INDEX, ChangesBitmask.FLAG_UNFLAG_BIT_INDEX);
        // Added at the front so the changed messages are known before onStoreConnected iterates
        // over them.
        addCommandAtFront(new SelectChangedMailsCommand(context, params));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        final T result = super.onExecuteCommand(command);
        if (command instanceof SelectChangedMailsCommand) {
            AsyncDbHandler.CommonResponse<MailMessage, Integer> response =
                    (AsyncDbHandler.CommonResponse<MailMessage, Integer>) result;
            // A null response, or a successful one with no object, is treated as an error without
            // detail; a failed one carries its error.
            if (response == null || (!response.isFailed() && response.getObj() == null)) {
                finishWithStatus(new CommandStatus.ERROR<>());
            } else {
                if (response.isFailed()) {
                    finishWithStatus(new CommandStatus.ERROR<>(response.getError()));
                } else {
                    SelectChangedMailsCommand.ChangedMessages changed = (SelectChangedMailsCommand.ChangedMessages) response.getObj();
                    uids = changed.getMessageIds();
                    messages = changed.getMessages();
                    if (uids == null || messages == null) {
                        finishWithStatus(new CommandStatus.ERROR<>());
                    } else {
                        // Either list being empty ends the group successfully, so neither the
                        // login nor the mark and clear commands run.
                        if (uids.isEmpty() || messages.isEmpty()) {
                            removeAllCommands();
                            setResult(new CommandStatus.OK<>());
                        }
                    }
                }
            }
        } else if (command instanceof ClearMessagesChangesFlagCommand) {
            AsyncDbHandler.CommonResponse<MailMessage, Integer> response = (AsyncDbHandler.CommonResponse<MailMessage, Integer>) result;
            if (response == null) {
                setResult(new CommandStatus.ERROR<>());
            } else if (response.isFailed()) {
                setResult(new CommandStatus.ERROR<>(response.getError()));
            } else {
                setResult(new CommandStatus.OK<>());
            }
        }
        return result;
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);
        for (MailMessage message : messages) {
            addCommand(new ImapMarkMailsCommand(message, store));
        }
        // Queued after every mark command, so in queue order the change bits are cleared only
        // after the server updates.
        addClearFlagsCommand();
    }

    private void addClearFlagsCommand() {
        final int[] flags = new int[]{ChangesBitmask.READ_UNREAD_CHANGES_BIT_INDEX, ChangesBitmask.FLAG_UNFLAG_BIT_INDEX};
        ClearMessagesChangesFlagCommand.ChangesFlagParams params =
                new ClearMessagesChangesFlagCommand.ChangesFlagParams(mailboxContext, flags, uids.toArray(new String[uids.size()]));
        addCommand(new ClearMessagesChangesFlagCommand(context, params));
    }
}
