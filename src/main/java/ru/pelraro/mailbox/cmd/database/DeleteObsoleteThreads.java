/*
 * Removes stale folder placements of one account's threads, then deletes the threads left with no
 * placement at all. It first builds a subquery of the account's thread ids. It uses that subquery
 * to delete the representation rows in the target folder whose last value is below the given
 * boundary. Finally it deletes the account's threads that meet the orphan condition. The order
 * matters: threads only become orphans once their representations are gone.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import unnamed.CommandStatusUtils;
import unnamed.ThreadMergeDelegate;

@ExecutionPool(pool = "DATABASE")
public class DeleteObsoleteThreads extends CommandStatusUtils<DeleteObsoleteThreads.Params, MailThread, Integer> {


    /**
     * A field initializer runs after the superclass constructor returns, so getDao is called after
     * the context and entity class have been passed up.
     */
    protected final Dao<MailThreadRepresentation, Integer> mailThreadRepresentationDao = getDao(MailThreadRepresentation.class);

    public DeleteObsoleteThreads(Context context, Params params) {
        super(context, MailThread.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThread, Integer> request(Dao<MailThread, Integer> dao) throws SQLException {
        QueryBuilder<MailThread, Integer> mailThreadFilteredQueryBuilder = dao.queryBuilder();
        // Only the id column is selected, because this builder serves as the right side of an in()
        // filter on representation rows.
        mailThreadFilteredQueryBuilder.selectColumns("id")
                .where().eq("account", getParams().getAccount());

        // remove the account's folder representations older than the last item, then the threads left without any
        DeleteBuilder<MailThreadRepresentation, Integer> representationDeleteBuilder = mailThreadRepresentationDao.deleteBuilder();

        // A representation is deleted only when all three hold: its thread belongs to the account,
        // it sits in the params' container folder, and its last value is below mLastItemId.
        representationDeleteBuilder.where()
                .in("mail_thread", mailThreadFilteredQueryBuilder)
                .and().eq("folder_id", getParams().getContainerId()).and()
                .lt("last", getParams().mLastItemId);

        mailThreadRepresentationDao.delete(representationDeleteBuilder.prepare());
        DeleteBuilder<MailThread, Integer> threadDeleteBuilder = dao.deleteBuilder();
        // The orphan condition comes from the thread merge code and is added as raw SQL. Limiting
        // it to the account keeps other accounts' threads untouched.
        threadDeleteBuilder.where().eq("account", getParams().getAccount()).and().raw(ThreadMergeDelegate.ORPHAN_CONDITION);

        int orphanThreads = dao.delete(threadDeleteBuilder.prepare());

        // The response counts only the deleted threads. The number of representation rows removed
        // before is not reported.
        return new AsyncDbHandler.CommonResponse<>(orphanThreads);
    }


    /**
     * Fixes the container id type to Long, since it is compared with folder_id.
     */
    public static class Params extends LoadMailsParams<Long> {

        private final String mLastItemId;

        public Params(LoadMailsParams<Long> params, String lastItemId) {
            super(params);
            mLastItemId = lastItemId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (mLastItemId != null ? !mLastItemId.equals(params.mLastItemId) : params.mLastItemId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mLastItemId != null ? mLastItemId.hashCode() : 0);
            return result;
        }
    }


}
