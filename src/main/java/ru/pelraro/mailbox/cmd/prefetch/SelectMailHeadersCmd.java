/*
 * Base for header selections. A subclass adds its condition through applyFilter, and request ANDs
 * it with a subquery that picks the "id" values of the account's rows with the highest _id, up to
 * the limit. The result is an unmodifiable list. SQL and state errors are swallowed and give an
 * empty list.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;

@LogConfig(logLevel = Level.D, logTag = "SelectMailHeadersCmd")
@ExecutionPool(pool = "DATABASE")
public abstract class SelectMailHeadersCmd extends CommandStatusUtils<SelectMailHeadersCmd.SelectMailHeadersParams, MailMessage, Integer> {
    public SelectMailHeadersCmd(Context context, SelectMailHeadersParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        List<MailMessage> fromDb = new LinkedList<MailMessage>();
        try {
            final QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
            // For a limit of 20 this picks the 20 highest _id rows of the account. The filter is
            // applied afterwards, so the result can be shorter than the limit, or empty when none
            // of those rows match.
            final QueryBuilder<MailMessage, Integer> topQueryBuilder = dao.queryBuilder();
            topQueryBuilder.selectColumns("id")
                    .limit(getParams().getLimit())
                    .orderBy("_id", false)
                    .where()
                    .eq("account", getParams().getAccount());
            final Where<MailMessage, Integer> where = queryBuilder.where();
            // The subclass condition comes first, so and() can join the subquery onto it.
            applyFilter(where);
            where.and().in("id", topQueryBuilder);

            fromDb.addAll(queryBuilder.query());
        } catch (SQLException ignored) {
        } catch (IllegalStateException ignored) {
        }
        return new AsyncDbHandler.CommonResponse<>(Collections.unmodifiableList(fromDb));
    }

    /**
     * Must leave exactly one complete condition on the Where, because request appends and() right
     * after it.
     */
    protected abstract void applyFilter(Where<MailMessage, Integer> in) throws SQLException;

    public static class SelectMailHeadersParams {
        private final String account;
        private final Long limit;

        public SelectMailHeadersParams(String account, Long limit){
            this.account = account;
            this.limit = limit;
        }

        public String getAccount() {
            return account;
        }

        public Long getLimit() {
            return limit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses instanceof, so an instance of a subclass with the same account and limit counts
            // as equal. hashCode uses the same two fields.
            if (!(o instanceof SelectMailHeadersParams)) return false;

            SelectMailHeadersParams that = (SelectMailHeadersParams) o;

            if (account != null ? !account.equals(that.account) : that.account != null)
                return false;
            if (limit != null ? !limit.equals(that.limit) : that.limit != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = account != null ? account.hashCode() : 0;
            result = 31 * result + (limit != null ? limit.hashCode() : 0);
            return result;
        }
    }
}
