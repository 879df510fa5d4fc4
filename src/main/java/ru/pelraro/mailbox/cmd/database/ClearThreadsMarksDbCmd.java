/*
 * Clears selected change bits on the thread representations with the given ids and returns the
 * number of rows updated. The new value is computed in SQL by one UPDATE statement, not by loading
 * rows. createUpdateBuilder sets the columns to change and is the hook subclasses extend.
 * updateMarks adds the id filter afterwards, so every added column applies to the same rows.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ClearThreadsMarksDbCmd extends BaseThreadsDbCmd<ClearThreadsMarksDbCmd.ThreadsMarksParams> {


    public ClearThreadsMarksDbCmd(Context context, ThreadsMarksParams params) {
        super(context, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(final Dao<MailThreadRepresentation, Integer> dao) throws SQLException{
      final int updated = updateMarks(dao);
      return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(updated);
    }

    private int updateMarks(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        final UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = createUpdateBuilder(dao);
        // The ids come from the HashSet in the params, so duplicate ids have no effect.
        updateBuilder.where().in("_id", getParams().ids);
        return updateBuilder.update();
    }

    protected UpdateBuilder<MailThreadRepresentation, Integer> createUpdateBuilder(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        final UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = dao.updateBuilder();
        // The mask is inverted so the SQL AND keeps every bit except those in the bitmask. For
        // example, if getValue returns 5 (binary 101), changes becomes ~5 = -6. A stored value of
        // 7 (binary 111) then becomes 7 & -6 = 2 (binary 010).
        final int changes = ~getParams().bitmask.getValue();
        updateBuilder.updateColumnExpression("changes", String.format("%s & %d", updateBuilder.escapeColumnName("changes"), changes));
        return updateBuilder;
    }

    public static class ThreadsMarksParams {
        private final Collection<Integer> ids;
        private final ChangesBitmask bitmask;

        public ThreadsMarksParams(Collection<Integer> ids, ChangesBitmask changesBitmask) {
            // Copies ids into a HashSet. Duplicates collapse, and equality ignores order, so [1,2]
            // and [2,1,1] give equal params.
            this.ids = new HashSet<>(ids);
            this.bitmask = changesBitmask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ThreadsMarksParams params = (ThreadsMarksParams) o;

            if (!ids.equals(params.ids)) return false;
            return bitmask.equals(params.bitmask);

        }

        @Override
        public int hashCode() {
            int result = ids.hashCode();
            result = 31 * result + bitmask.hashCode();
            return result;
        }
    }
}
