/*
 * Undoes recorded push filter changes by replaying the action log from newest to oldest and
 * writing each action's previous state back. It then empties the action table. ITEM_CLICK actions
 * restore rows in the item filter table, and every other action type restores the group filter
 * table. Walking newest first means the oldest action for a row is applied last, so the row ends
 * at its state from before its first recorded change. The params type is left open, and the
 * one-argument constructor passes null.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilterAction;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

import unnamed.CommandStatusUtils;

public class RollbackPushFiltersDbCommand<T> extends CommandStatusUtils<T, PushFilterActionEntity, Integer> {

    public RollbackPushFiltersDbCommand(Context context) {
        this(context, null);
    }

    public RollbackPushFiltersDbCommand(Context context, T params) {
        super(context, PushFilterActionEntity.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Integer> request(Dao<PushFilterActionEntity, Integer> dao) throws SQLException {
        int updated = 0;
        // Descending _id order matters. For example, take actions 3 and 7 on the same row, with
        // previous states true and false. Action 7 writes false, then action 3 writes true, so the
        // row ends at true, its earliest state.
        List<PushFilterActionEntity> actions = dao.queryBuilder().orderBy("_id", false).query();
        for (PushFilterAction action : actions) {
            if (action.getType().equals(PushFilterAction.Type.ITEM_CLICK)) {
                updated += restoreState(action, getDao(PushFilterEntity.class), "state");
            } else {
                updated += restoreState(action, getDao(PushGroupFilterEntity.class), "state");
            }
        }
        // The count returned by clearTable is added to the restored row count.
        updated += TableUtils.clearTable(dao.getConnectionSource(), PushFilterActionEntity.class);
        return new AsyncDbHandler.CommonResponse<>(updated);
    }

    /**
     * Writes the action's previous state to the given column of the row whose _id equals the
     * action's item id, and returns the number of rows changed.
     */
    private static <T> int restoreState(PushFilterAction action, Dao<T, Object> dao, String fieldName) throws SQLException {
        UpdateBuilder<T, Object> updateBuilder = dao.updateBuilder();
        Where<T, Object> where = updateBuilder.where();
        where.eq("_id", action.getItemId());
        updateBuilder.updateColumnValue(fieldName, action.getPreviousState());
        return updateBuilder.update();
    }
}
