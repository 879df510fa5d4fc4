/*
 * Replaces the stored push filter items with a new list, one filter type at a time, and keeps the
 * on/off state of items that were already stored. request first runs the inherited request on the
 * action table. initFilterStates then makes sure group state rows exist and caches their states in
 * stateByType. Next, each type's group of incoming items is rewritten by replaceItemsOfType.
 * computeItemState reads stateByType, so initFilterStates has to run before any items are written.
 * The returned count adds the inherited action count to every row created or deleted here.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

import unnamed.PushFilterGrouper;

public class SaveNewPushFilterItemsDbCommand extends RollbackPushFiltersDbCommand<List<PushFilterEntity>> {

    /**
     * Group on/off state per filter type, filled by initFilterStates and read by computeItemState.
     */
    private final Map<PushFilter.Type, Boolean> stateByType = new HashMap<>();

    public SaveNewPushFilterItemsDbCommand(Context context, List<PushFilterEntity> pushFilters) {
        super(context, pushFilters);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Integer> request(Dao<PushFilterActionEntity,
            Integer> dao) throws SQLException {
        int actions = super.request(dao).getCount();
        int entries = initFilterStates();

        PushFilterGrouper grouper = new PushFilterGrouper(getParams());
        Map<PushFilter.Type, List<PushFilterEntity>> groups = grouper.groupByType();
        for(Map.Entry<PushFilter.Type, List<PushFilterEntity>> entry : groups.entrySet()) {
            entries += replaceItemsOfType(entry.getKey(), entry.getValue());
        }
        return new AsyncDbHandler.CommonResponse<>(actions + entries);
    }

    private int initFilterStates() throws SQLException {
        int entries = 0;
        Dao<PushGroupFilterEntity, Integer> groupFilterDao = getDao(PushGroupFilterEntity.class);
        List<PushGroupFilterEntity> filters = groupFilterDao.queryForAll();
        // An empty group table is seeded with one disabled row per Type value. Otherwise the
        // stored rows are only read, so a type without a row gets no entry.
        if(CollectionUtils.isEmpty(filters)) {
            for(PushFilter.Type type : PushFilter.Type.values()) {
                entries += groupFilterDao.create(new PushGroupFilterEntity(type, false));
                stateByType.put(type, false);
            }
        } else {
            for(PushGroupFilterEntity groupFilter : filters) {
                stateByType.put(groupFilter.getFilterType(), groupFilter.getState());
            }
        }
        return entries;
    }

    private int replaceItemsOfType(PushFilter.Type type, List<PushFilterEntity> items) throws SQLException {
        int entries = 0;
        Dao<PushFilterEntity, Integer> itemDao = getDao(PushFilterEntity.class);
        // Stored rows are read before the delete so their states can still be copied onto the
        // re-created items.
        List<PushFilterEntity> storedItems = itemDao.queryBuilder().where().eq("item_type", type).query();
        DeleteBuilder<PushFilterEntity, Integer> deleteBuilder = itemDao.deleteBuilder();
        deleteBuilder.where().eq("item_type", type);
        entries += deleteBuilder.delete();
        for(PushFilterEntity item : items) {
            PushFilterEntity newItem = new PushFilterEntity(item);
            // A stored item counts as the same one when item id and account match, and its state
            // then wins over the computed default.
            PushFilterEntity storedItem = IterableUtils.find(storedItems, new ItemKeyPredicate(newItem));
            if(storedItem == null) {
                newItem.setState(computeItemState(newItem));
            } else {
                newItem.setState(storedItem.getState());
            }
            entries += itemDao.create(newItem);
        }
        return entries;
    }

    private boolean computeItemState(PushFilterEntity item) {
        boolean result = true;
        PushFilter.Type type = item.getFilterType();
        if (!type.equals(PushFilter.Type.FOLDER)) {
            return result;
        }
        Boolean groupState = stateByType.get(type);
        // Only FOLDER items depend on the group. With the folder group on, only item id 0 is
        // enabled, so id 0 gives true and id 5 gives false. With it off, or for any other type,
        // the result is true.
        if (groupState) {
            return item.getItemId().equals(Long.valueOf(0L));
        }
        return result;
    }

    static class ItemKeyPredicate implements Predicate {

        private final PushFilterEntity entity;

        public ItemKeyPredicate(PushFilterEntity entity) {
            this.entity = entity;
        }

        @Override
        public boolean evaluate(Object object) {
            return matches((PushFilterEntity)object);
        }

        public boolean matches(PushFilterEntity object) {
            String account = entity.getAccount();
            // A null account on the new item matches only a stored item whose account is also
            // null.
            return object.getItemId().equals(entity.getItemId()) &&
                    ((account != null) ? account.equals(object.getAccount()) : object.getAccount() == null);
        }
    }
}
