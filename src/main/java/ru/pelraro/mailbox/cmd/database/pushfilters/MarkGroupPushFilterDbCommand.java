/*
 * Applies a click on a group push filter. It writes the requested state to the group row, records
 * a GROUP_CLICK action, and then rewrites the states of the item filters of that type. Before each
 * bulk item update, an ITEM_CLICK action is created for every affected item, holding the state
 * that item has just before the change. The response count adds the group update, every created
 * action and every updated item row. If no group row exists for the filter's type, nothing is
 * written and the count is 0.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterAction;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

public class MarkGroupPushFilterDbCommand extends MarkPushFilterDbCommand<PushGroupFilterEntity> {
    public MarkGroupPushFilterDbCommand(Context context, MarkParams params) {
        super(context, params, PushGroupFilterEntity.class);
    }

    /**
     * Used when a folder group is switched on. It records each folder's current state, then sets
     * folder rows whose id column is 0 to true and all other folder rows to false.
     */
    private int markFolders() throws SQLException {
        Dao<PushFilterEntity, Integer> dao = getDao(PushFilterEntity.class);
        QueryBuilder<PushFilterEntity, Integer> queryBuilder = dao.queryBuilder();
        List<PushFilterEntity> list = queryBuilder.where().eq("item_type", PushFilter.Type.FOLDER).query();
        Dao<PushFilterActionEntity, Integer> actionDao = getDao(PushFilterActionEntity.class);
        int updated = 0;
        for (PushFilterEntity entity : list) {
            // The action is created from the row loaded before the updates below, so it keeps the
            // folder's earlier state.
            updated += actionDao.create(new PushFilterActionEntity(entity.getId(), PushFilterAction.Type.ITEM_CLICK, entity.getState()));
        }

        UpdateBuilder<PushFilterEntity, Integer> updateBuilder = dao.updateBuilder();
        updateBuilder.where().eq("item_type", PushFilter.Type.FOLDER)
                .and().eq("id", 0L);
        updateBuilder.updateColumnValue("state", true);
        updated += updateBuilder.update();

        UpdateBuilder<PushFilterEntity, Integer> updateInboxBuilder = dao.updateBuilder();
        updateInboxBuilder.where().eq("item_type", PushFilter.Type.FOLDER)
                .and().ne("id", 0L);
        updateInboxBuilder.updateColumnValue("state", false);
        updated += updateInboxBuilder.update();
        return updated;
    }

    /**
     * Uses the same record-then-update order as markFolders, but writes newState to every row of
     * the given type.
     */
    private int markItemsOfType(PushFilter.Type type, boolean newState) throws SQLException {
        Dao<PushFilterEntity, Integer> dao = getDao(PushFilterEntity.class);
        QueryBuilder<PushFilterEntity, Integer> queryBuilder = dao.queryBuilder();
        List<PushFilterEntity> list = queryBuilder.where().eq("item_type", type).query();
        Dao<PushFilterActionEntity, Integer> actionDao = getDao(PushFilterActionEntity.class);
        int updated = 0;
        for (PushFilterEntity entity : list) {
            updated += actionDao.create(new PushFilterActionEntity(entity.getId(), PushFilterAction.Type.ITEM_CLICK, entity.getState()));
        }
        UpdateBuilder<PushFilterEntity, Integer> builder = dao.updateBuilder();
        builder.where().eq("item_type", type);
        builder.updateColumnValue("state", newState);
        updated += builder.update();
        return updated;
    }

    private PushGroupFilterEntity loadGroupFilter(Dao<PushGroupFilterEntity, Integer> dao) throws SQLException {
        QueryBuilder<PushGroupFilterEntity, Integer> builder = dao.queryBuilder();
        // The group row is found by the filter type of the params filter, not by its id. The first
        // match is returned, or null if there is none.
        builder.where().eq("item_type", getParams().getFilter().getFilterType());
        return builder.queryForFirst();
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushGroupFilterEntity, Integer> request(Dao<PushGroupFilterEntity, Integer> dao) throws SQLException {
        int updated = 0;
        PushGroupFilterEntity entity = loadGroupFilter(dao);
        if (entity != null) {
            updated += updateState(dao, entity);
            updated += createAction(entity, PushFilterAction.Type.GROUP_CLICK);
            PushFilter.Type type = entity.getFilterType();
            // Only a folder group being switched on takes the folder path. Every other case,
            // including a group being switched off, sets all items of the type to true.
            if (getParams().getState() && type.equals(PushFilter.Type.FOLDER)) {
                updated += markFolders();
            } else {
                updated += markItemsOfType(type, true);
            }
        }
        return new AsyncDbHandler.CommonResponse<>(updated);
    }
}
