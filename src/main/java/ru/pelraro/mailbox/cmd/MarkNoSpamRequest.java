package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandResult;
import unnamed.MailboxRequest;

/**
 * Request that collects locally changed messages in folder 0 and sends them to the server as not
 * spam, then clears their change flag.
 */
@LogConfig(logTag = "MarkNoSpamRequest", logLevel = Level.D)
public class MarkNoSpamRequest extends MailboxRequest<CommandResult<?, ? extends CommandStatus<?>>> {
    public MarkNoSpamRequest(Context context, MailboxContext mailboxContext, boolean updateServer) {
        super(context, mailboxContext, updateServer);

        // The filter value must match the one passed to the clear command in clearChanges, or
        // the selected messages keep their change flag.
        SelectChangedMailsCommand.Params selectParams = new SelectChangedMailsCommand.Params(getMailboxContext(), ChangesBitmask.SPAM_NOSPAM_BIT_INDEX);

        // The select step is queued in the constructor, so it runs before any command added later
        // by clearChanges.
        addCommand(new SelectChangedMailsCommandFromNoSpam(getContext(), selectParams));
    }

    @Override
    protected CommandResult<?, ? extends CommandStatus<?>> createCommand(String... ids) {
        return getMailboxContext().getTransport().createMarkNoSpamCommand(getContext(), getMailboxContext(), ids);
    }

    @Override
    protected void clearChanges(String[] ids) {
        // Uses the same filter value as the select step, so only this kind of change is cleared
        // for the given ids.
        ClearMessagesChangesFlagCommand.ChangesFlagParams clearParams = new ClearMessagesChangesFlagCommand.ChangesFlagParams(getMailboxContext(), ChangesBitmask.SPAM_NOSPAM_BIT_INDEX, ids);
        addCommand(new ClearMessagesChangesFlagCommand(getContext(), clearParams));
    }

    static class SelectChangedMailsCommandFromNoSpam extends SelectChangedMailsCommand {

        public SelectChangedMailsCommandFromNoSpam(Context context, Params params) {
            super(context, params);
        }

        /**
         * Limits the selection to messages whose local folder is the inbox, where messages marked as not
         * spam are expected to sit.
         */
        @Override
        protected void addFolderCondition(Where<MailMessage, Integer> select) throws SQLException {
            select.and()
                    .eq("mFolder", MailBoxFolder.FOLDER_ID_INBOX);
        }

        /**
         * Only delegates to the base implementation; removing it changes nothing in behaviour.
         */
        @Override
        protected AsyncDbHandler.CommonResponse<MailMessage, Integer> onExecute() {
            return super.onExecute();
        }
    }
}
