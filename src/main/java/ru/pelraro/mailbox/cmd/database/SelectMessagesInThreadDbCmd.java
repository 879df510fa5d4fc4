/*
 * Lists the messages of one mail thread for an account, with is_new messages ahead of the rest and
 * newer _id values first, capped at the limit in Params.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectMessagesInThreadDbCmd extends BaseThreadsAndMailsDbCmd<SelectMessagesInThreadDbCmd.Params, MailMessage, String> {
    public SelectMessagesInThreadDbCmd(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        // Both orderings are descending: rows with is_new set sort before the others, and _id
        // breaks ties with the highest first.
        QueryBuilder<MailMessage, String> messagesQuery = dao.queryBuilder()
                .orderBy("is_new", false)
                .orderBy("_id", false)
                .limit((long) getParams().limit);
        addThreadFilter(messagesQuery.where());
        return new AsyncDbHandler.CommonResponse<>(messagesQuery.query());
    }

    /**
     * Protected so that a subclass can change which rows form the thread, while request keeps the
     * ordering and the limit.
     */
    protected void addThreadFilter(Where<MailMessage, String> where) throws SQLException {
        where.eq("account", getParams().account).and().eq("mail_thread_id", getParams().mailThreadId);
    }

    /**
     * Key for one thread listing. equals and hashCode use all three fields, so the same thread
     * with a different limit is a different key. Both strings must be non-null because equals and
     * hashCode call methods on them.
     */
    public static class Params {
        private final String account;
        private final String mailThreadId;
        private final int limit;

        public Params(String account, String mailThreadId, int limit) {
            this.account = account;
            this.mailThreadId = mailThreadId;
            this.limit = limit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Params params = (Params) o;
            return limit == params.limit && account.equals(params.account) && mailThreadId.equals(params.mailThreadId);
        }

        public String getAccount() {
            return account;
        }

        @Override
        public int hashCode() {
            int result = account.hashCode();
            result = 31 * result + mailThreadId.hashCode();
            result = 31 * result + limit;
            return result;
        }
    }
}
