/*
 * Selects thread representations that meet two conditions. Their thread must be among those
 * matched by the inherited account thread query for the given thread ids. Their changes column
 * must also share a bit with the given bitmask. The params pair the thread id string with the
 * bitmask and serve as the command's equality key.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class SelectLocalChangedThreadsDbCmd extends BaseThreadsDbCmd<SelectLocalChangedThreadsDbCmd.ChangedThreadsParams> {

    public SelectLocalChangedThreadsDbCmd(Context context, ChangedThreadsParams params) {
        super(context, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        final int bitmaskValue = getParams().bitmask.getValue();
        // The raw comparison yields "changes & N <> 0". With a bitmask value of 6, changes 4 gives
        // 4 and matches, while changes 1 gives 0 and is left out.
        final List<MailThreadRepresentation> reprs = dao.queryBuilder().where()
                .in("mail_thread", buildAccountThreadQuery(getParams().threadIds))
                .and()
                .rawComparison("changes", String.format(" & %d <> ", bitmaskValue), 0)
                .query();
        return new AsyncDbHandler.CommonResponse<>(reprs);
    }

    public static class ChangedThreadsParams {
        private final String threadIds;
        private final ChangesBitmask bitmask;

        public ChangedThreadsParams(String threadIds, ChangesBitmask bitmask) {
            this.threadIds = threadIds;
            this.bitmask = bitmask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChangedThreadsParams that = (ChangedThreadsParams) o;

            return bitmask.equals(that.bitmask) && threadIds.equals(that.threadIds);

        }

        /**
         * The hash mixes the thread id hash with the raw bitmask value, for example 31 * h + 6 for
         * a value of 6. Both fields must be non-null, or equals and hashCode throw
         * NullPointerException.
         */
        @Override
        public int hashCode() {
            int result = threadIds.hashCode();
            result = 31 * result + bitmask.getValue();
            return result;
        }
    }
}
