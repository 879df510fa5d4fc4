/*
 * Applies a click on a single push filter item. It finds the stored row by the params item id and
 * type, adding the account for folders. It then writes the requested state to that row and records
 * an ITEM_CLICK action. The response counts the updated and created rows, or is 0 when no row
 * matches.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterAction;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;

public class MarkPushFilterItemDbCommand extends MarkPushFilterDbCommand<PushFilterEntity> {

    public MarkPushFilterItemDbCommand(Context context, MarkParams params) {
        super(context, params, PushFilterEntity.class);
    }

    private PushFilterEntity findItem(Dao<PushFilterEntity, Integer> dao) throws SQLException {
        // The params filter is cast to PushFilterItem, so any other PushFilter type makes this
        // throw ClassCastException.
        PushFilterItem filter = (PushFilterItem) getParams().getFilter();
        Where<PushFilterEntity, Integer> where = dao.queryBuilder().where();
        where.eq("id", filter.getItemId()).and().eq("item_type", filter.getFilterType()).queryForFirst();
        // Folder item ids are matched together with the account, while other types match on id and
        // type only.
        if (filter.getFilterType().equals(PushFilter.Type.FOLDER)) {
            where.and().eq("account", filter.getAccount());
        }
        return where.queryForFirst();
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterEntity, Integer> request(Dao<PushFilterEntity, Integer> dao) throws SQLException {
        PushFilterEntity entity = findItem(dao);
        int result = 0;
        if (entity != null) {
            result += updateState(dao, entity);
            // The action is built from the entity loaded before the update, so it records the
            // state from before the click.
            result += createAction(entity, PushFilterAction.Type.ITEM_CLICK);
        }
        return new AsyncDbHandler.CommonResponse<>(result);
    }
}
