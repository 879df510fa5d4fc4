/*
 * Carries local moves of messages to one target folder over to the server. The constructor queues
 * a database select for messages whose move bit is set and whose local folder is the target.
 * createCommand builds the transport's move command for given ids, and clearChanges queues a
 * command that clears the move bit for given ids. equals and hashCode add the target folder to the
 * base comparison.
 */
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

public class MoveMessageToFolder extends MailboxRequest<CommandResult<?, ? extends CommandStatus<?>>> {
    /**
     * Used both in the select filter, by its id, and in the server move command, so one request
     * covers exactly one destination.
     */
    private final MailBoxFolder targetFolder;

    public MoveMessageToFolder(Context context, MailboxContext mailboxContext, MailBoxFolder targetFolder, boolean updateServer) {
        super(context, mailboxContext, updateServer);
        this.targetFolder = targetFolder;

        // The filter must match clearChanges; the target folder id limits the selection to messages
        // already moved into it locally.
        SelectMoveMailsCommand.Params selectParams = new SelectMoveMailsCommand.Params(getMailboxContext(), ChangesBitmask.MOVE_BIT_INDEX, this.targetFolder.getId());

        addCommand(new SelectMoveMailsCommand(getContext(), selectParams));
    }

    @Override
    protected void clearChanges(String[] ids) {
        ClearMessagesChangesFlagCommand.ChangesFlagParams clearParams = new ClearMessagesChangesFlagCommand.ChangesFlagParams(getMailboxContext(), ChangesBitmask.MOVE_BIT_INDEX, ids);
        addCommand(new ClearMessagesChangesFlagCommand(getContext(), clearParams));
    }

    @Override
    protected CommandResult<?, ? extends CommandStatus<?>> createCommand(String... ids) {
        return getMailboxContext().getTransport().createMoveCommand(getContext(), getMailboxContext(), this.targetFolder, ids);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two moves with equal base state but different target folders stay unequal because of the
        // comparison below.
        if (!super.equals(o)) return false;

        final MoveMessageToFolder that = (MoveMessageToFolder) o;

        return targetFolder.equals(that.targetFolder);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + targetFolder.hashCode();
        return result;
    }

    /**
     * Narrows the base changed-mail select by folder; its constructor takes the nested Params
     * below, so the cast in addFolderCondition holds.
     */
    static class SelectMoveMailsCommand extends SelectChangedMailsCommand {

        public SelectMoveMailsCommand(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected void addFolderCondition(Where<MailMessage, Integer> select) throws SQLException {
            select.and()
                    .eq("mFolder", ((Params) this.getParams()).mFolder);
        }


        public static class Params extends SelectChangedMailsCommand.Params {

            private final long mFolder;

            public Params(MailboxContext context, int filter, long folderId) {
                super(context, filter);
                mFolder = folderId;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                // Accepts any Params instance, subclasses included, unlike the getClass test in
                // the enclosing request's equals.
                if (!(o instanceof Params)) return false;
                if (!super.equals(o)) return false;

                final Params params = (Params) o;

                return mFolder == params.mFolder;
            }

            @Override
            public int hashCode() {
                int result = super.hashCode();
                // Folds the 64-bit id into 32 bits by XOR of the high and low halves; for folder
                // id 5 the high half is 0 and the term is 5.
                result = 31 * result + (int) (mFolder ^ (mFolder >>> 32));
                return result;
            }
        }
    }
}
