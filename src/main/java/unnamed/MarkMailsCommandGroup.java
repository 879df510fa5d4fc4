/*
 * Sends the locally changed read and flag states of mails to the server and then clears the
 * matching change bits. The constructor queues a selection of mails changed on the read/unread or
 * flag/unflag bit. createCommand groups a chunk of mails by MarkOperation into one
 * MarkMessageCommand, and executeChunk then queues a ClearMessagesChangesFlagCommand for each
 * non-empty group.
 */
package unnamed;

import android.content.Context;

import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MarkMailsCmd", logLevel = Level.V)
public class MarkMailsCommandGroup extends MassMarkCommand<Boolean, CommandStatus<?>, MailMessage> {

    /**
     * Holds the grouping of the most recent chunk only; each createCommand call replaces it, and
     * executeChunk reads it right after the super call, which must have called createCommand or
     * the loop below fails on null.
     */
    private Map<MarkOperation, List<String>> operations = null;

    public MarkMailsCommandGroup(Context context, MailboxContext mailboxContext, boolean isNewMail) {
        super(context, mailboxContext, isNewMail);
        SelectChangedMailsCommand.Params params = new SelectChangedMailsCommand.Params(getMailboxContext(), ChangesBitmask.READ_UNREAD_CHANGES_BIT_INDEX, ChangesBitmask.FLAG_UNFLAG_BIT_INDEX);
        addCommand(new SelectChangedMailsCommand(getContext(), params));
    }

    @Override
    protected boolean isMarkCommand(CommandResult command) {
        // isAssignableFrom accepts MarkMessageCommand and any subclass of it.
        return MarkMessageCommand.class.isAssignableFrom(command.getClass());
    }

    @Override
    protected MarkMessageCommand createCommand(MailMessage... changedMails) {
        MarkMessageCommand.Params.Builder builder = MarkMessageCommand.Params.getBuilder();

        for (MailMessage mailMessage : changedMails) {
            builder.addMessage(mailMessage);
        }
        // The builder returns the message ids grouped by MarkOperation; this map is also used to
        // build the clear commands.
        operations = builder.build();
        return new MarkMessageCommand(getContext(), new MarkMessageCommand.Params(getMailboxContext(), operations));
    }

    @Override
    protected void executeChunk(MailMessage... changedMails) {
        super.executeChunk(changedMails);
        // create commands for clear changes.
        for (Map.Entry<MarkOperation, List<String>> entry : operations.entrySet()) {
            List<String> messageIds = entry.getValue();
            // Null or empty lists are skipped, so no clear command is queued without ids.
            if (messageIds != null && !messageIds.isEmpty()) {
                String[] selectionArgs = messageIds.toArray(new String[messageIds.size()]);
                ClearMessagesChangesFlagCommand.ChangesFlagParams changesParams =
                        new ClearMessagesChangesFlagCommand.ChangesFlagParams(getMailboxContext(),
                                entry.getKey().getBitIndex(), selectionArgs);
                addCommand(new ClearMessagesChangesFlagCommand(
                        getContext(), changesParams));
            }
        }
    }
}
