package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.CommandResult;
import unnamed.MailboxRequest;

/**
 * Request that collects locally changed messages in the spam folder and sends them to the server
 * as spam, then clears their change flag.
 */
public class MarkSpamRequest extends MailboxRequest<CommandResult<?, ? extends CommandStatus<?>>> {
    public MarkSpamRequest(Context context, MailboxContext mailboxContext, boolean updateServer) {
        super(context, mailboxContext, updateServer);

        // This filter is shared with MarkNoSpamRequest; the folder condition is what separates the
        // two requests.
        SelectChangedMailsCommand.Params selectParams = new SelectChangedMailsCommand.Params(getMailboxContext(), ChangesBitmask.SPAM_NOSPAM_BIT_INDEX);

        addCommand(new SelectChangedMailsCommandFromSpam(getContext(), selectParams));
    }

    @Override
    protected CommandResult<?, ? extends CommandStatus<?>> createCommand(String... ids) {
        return getMailboxContext().getTransport().createMarkSpamCommand(getContext(), getMailboxContext(), ids);
    }

    @Override
    protected void clearChanges(String[] ids) {
        // Must use the same filter as the select step so exactly this change is cleared for the
        // ids.
        ClearMessagesChangesFlagCommand.ChangesFlagParams clearParams = new ClearMessagesChangesFlagCommand.ChangesFlagParams(getMailboxContext(), ChangesBitmask.SPAM_NOSPAM_BIT_INDEX, ids);
        addCommand(new ClearMessagesChangesFlagCommand(getContext(), clearParams));
    }

    public static class SelectChangedMailsCommandFromSpam extends SelectChangedMailsCommand {

        public SelectChangedMailsCommandFromSpam(Context context, Params params) {
            super(context, params);
        }

        /**
         * Restricts the selection to messages currently in the local spam folder, where spam-marked
         * messages are expected to sit.
         */
        @Override
        protected void addFolderCondition(Where<MailMessage, Integer> select) throws SQLException {
            select.and()
                    .eq("mFolder", MailBoxFolder.FOLDER_ID_SPAM);
        }
    }
}
