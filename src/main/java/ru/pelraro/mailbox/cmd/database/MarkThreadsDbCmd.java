/*
 * Marks mail threads through the operation chosen in the params. `request` does no database work
 * of its own. It asks the params' `MarkOperation` for a thread-representation mark command, built
 * from the context, the params and the mailbox context, and runs that command on the given DAO.
 * `MarkParams` holds the operation, the thread ids, the account and the folder id, and compares by
 * value. Subclasses such as `MarkUnFlagThreadsDbCmd` build on the DAO getters, the stored mailbox
 * context and `createThreadQuery`.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MarkThreadsDbCmd")
public class MarkThreadsDbCmd extends BaseThreadsDbCmd<MarkThreadsDbCmd.MarkParams> {

    private final MailboxContext mailboxContext;

    public MarkThreadsDbCmd(Context context, MarkParams params) {
        // Takes the mailbox context from the application object. This cast throws
        // `ClassCastException` if the application context is not a `MailApplication`.
        this(context, params, ((MailApplication) context.getApplicationContext()).getMailboxContext());
    }

    public MarkThreadsDbCmd(Context context, MarkParams params, MailboxContext mailboxContext) {
        super(context, params);
        this.mailboxContext = mailboxContext;
    }

    /**
     * Returns the mailbox context fixed at construction. Subclasses use it when they build their
     * folder access checker.
     */
    protected MailboxContext getCurrentMailboxContext() {
        return mailboxContext;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // The DAO is passed straight through to the operation's command, so the chosen
        // `MarkOperation` decides which rows change and what the response holds.
        return getParams().operation.getThreadRepresentationMarkCommand(getContext(), getParams(), mailboxContext).request(dao);
    }

    protected Dao<MailThreadRepresentation, Integer> getThreadRepresentationDao() {
        return getDao(MailThreadRepresentation.class);
    }

    protected Dao<MailMessage, Integer> getMessageDao() {
        return getDao(MailMessage.class);
    }

    /**
     * Combines a thread query over the params' account and thread ids with the params' folder id.
     */
    protected QueryBuilder<MailThreadRepresentation, Integer> createThreadQuery() throws SQLException {
        QueryBuilder<MailThread, String> threadQuery = buildThreadQueryForIds(getParams().getAccount(), getParams().getThreadIds());
        // the ids alone: callers use it as the subquery of an "in"
        return queryRepresentationsInIds(getParams().folderId, threadQuery).selectColumns("_id");
    }


    /**
     * Inputs shared by the mark commands. No field can be changed after construction, but the
     * thread id list is stored as given.
     */
    public static class MarkParams {

        private final long folderId;
        private final String account;
        private final MarkOperation operation;
        private final List<String> threadIds;

        public MarkParams(MarkOperation operation, List<String> threadIds, String account, long folderId) {
            this.operation = operation;
            this.threadIds = threadIds;
            this.account = account;
            this.folderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MarkParams that = (MarkParams) o;

            // The operation is compared with `==`, the other fields by value. A null `threadIds`
            // or `account` makes this throw `NullPointerException`, and so does `hashCode`.
            return operation == that.operation && threadIds.equals(that.threadIds) && account.equals(that.account) && folderId == that.folderId;

        }

        @Override
        public int hashCode() {
            int result = operation.hashCode();
            result = 31 * result + threadIds.hashCode();
            result = 31 * result + account.hashCode();
            // Folds the 64-bit folder id into an int by XOR-ing its high and low halves. For
            // example, folder id 5 has a zero high half and contributes 5.
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            return result;
        }

        public long getFolderId() {
            return folderId;
        }

        public String getAccount() {
            return account;
        }

        public MarkOperation getOperation() {
            return operation;
        }

        public List<String> getThreadIds() {
            return threadIds;
        }
    }

}
