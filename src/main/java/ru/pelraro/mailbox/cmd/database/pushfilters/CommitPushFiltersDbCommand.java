/*
 * Deletes every recorded push filter action whose _id is less than or equal to the id passed as
 * params, and returns the number of deleted rows.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;

import unnamed.CommandStatusUtils;

public class CommitPushFiltersDbCommand extends CommandStatusUtils<Long, PushFilterActionEntity, Integer> {
    public CommitPushFiltersDbCommand(Context context, Long params) {
        super(context, PushFilterActionEntity.class, params);
    }

    private Long getMaxId() {
        return getParams();
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Integer> request(Dao<PushFilterActionEntity, Integer> dao)
            throws SQLException {
        DeleteBuilder<PushFilterActionEntity, Integer> builder = dao.deleteBuilder();
        // The bound is inclusive: with params 10, actions 1 to 10 are removed and action 11 stays.
        builder.where().le("_id", getMaxId());
        int deleted = builder.delete();
        return new AsyncDbHandler.CommonResponse<>(deleted);
    }
}
