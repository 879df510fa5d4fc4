/*
 * Counts the thread representations with a nonzero changes value whose mail_thread is among the
 * threads selected by buildAccountThreadQuery for the params key. The count is returned in the
 * response as an int.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class CountLocalChangedThreadsDbCmd extends BaseThreadsDbCmd<CountLocalChangedThreadsDbCmd.ChangedThreadsParams> {

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(final Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        final QueryBuilder<MailThreadRepresentation, Integer> queryBuilder = dao.queryBuilder();

        // ne("changes", 0) counts rows with any change bit set. Rows with 0 are not counted.
        long countOf = queryBuilder.where().ne("changes", 0)
                .and().in("mail_thread", buildAccountThreadQuery(getParams().key))
                .countOf();

        // The long count is cast to int because the response's count argument is taken as an int
        // here.
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>((int) countOf);
    }

    protected CountLocalChangedThreadsDbCmd(Context context, ChangedThreadsParams params) {
        super(context, params);
    }

    /**
     * Holds only the key, which defines equality. The key must not be null, because equals and
     * hashCode call methods on it.
     */
    public static class ChangedThreadsParams {
        private String key;

        public ChangedThreadsParams(String key) {
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChangedThreadsParams params = (ChangedThreadsParams) o;

            return key.equals(params.key);

        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}
