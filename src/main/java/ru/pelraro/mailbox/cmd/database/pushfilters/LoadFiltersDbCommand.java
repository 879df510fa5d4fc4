/*
 * Loads the full push filter state into one FilterAccessor. For each filter type, it holds the
 * list of item filters and the group filter, together with the id of the newest recorded action.
 * Both maps receive an entry for every PushFilter.Type value. A type with no stored group row gets
 * a new PushGroupFilterEntity built with false. The only params handed to the superclass are this
 * class object, since the constructor takes nothing but a context.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

import unnamed.CommandStatusUtils;

public class LoadFiltersDbCommand extends CommandStatusUtils<Class<? extends LoadFiltersDbCommand>, PushFilterEntity, Integer> {
    public LoadFiltersDbCommand(Context context) {
        super(context, PushFilterEntity.class, LoadFiltersDbCommand.class);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterEntity, Integer> request(Dao<PushFilterEntity, Integer> dao) throws SQLException {
        Map<PushFilter.Type, PushFilter> groups = new HashMap<>();
        Map<PushFilter.Type, List<PushFilterItem>> filters = new HashMap<>();
        Dao<PushGroupFilterEntity, Object> groupDao = getDao(PushGroupFilterEntity.class);
        for (PushFilter.Type type : PushFilter.Type.values()) {
            putItemFilters(dao, type, filters);
            putGroupFilter(groupDao, type, groups);
        }
        return new AsyncDbHandler.CommonResponse<>(new FilterAccessor(filters, groups, getLastActionId()));
    }

    private Long getLastActionId() throws SQLException {
        Dao<PushFilterActionEntity, Integer> dao = getDao(PushFilterActionEntity.class);
        // Sorting _id descending and taking one row yields the highest action id. An empty action
        // table gives -1.
        PushFilterActionEntity last = dao.queryBuilder().orderBy("_id", false).limit(1L).queryForFirst();
        return last == null ? Long.valueOf(-1L) : last.getGeneratedId();
    }

    private void putItemFilters(Dao<PushFilterEntity, Integer> dao, PushFilter.Type type, Map<PushFilter.Type, List<PushFilterItem>> outputList) throws SQLException {
        List<PushFilterItem> list = queryItems(dao, type);
        outputList.put(type, list);
    }

    private void putGroupFilter(Dao<PushGroupFilterEntity, Object> groupDao, PushFilter.Type type, Map<PushFilter.Type, PushFilter> outputMap) throws SQLException {
        QueryBuilder<PushGroupFilterEntity, Object> queryBuilder = groupDao.queryBuilder();
        queryBuilder.where().eq("item_type", type);
        PushGroupFilterEntity query = queryBuilder.queryForFirst();
        // The fallback group entity is only put in the map and is not written to the database.
        outputMap.put(type, query == null ? new PushGroupFilterEntity(type, false) : query);
    }

    private List<PushFilterItem> queryItems(Dao<PushFilterEntity, Integer> dao, PushFilter.Type type) throws SQLException {
        List<PushFilterEntity> list = dao.queryBuilder().where().eq("item_type", type).query();
        // The rows are copied into a new list typed as PushFilterItem so that it fits the map's
        // value type.
        return new ArrayList<>(list);
    }
}
