/*
 * Checks whether a supplied list of push filter entities differs from the stored rows. It answers
 * true as soon as one filter type differs, and false only when every type matches. The input is
 * grouped by type with PushFilterGrouper. For each PushFilter.Type value, the stored rows of that
 * type are loaded, and both lists are sorted with the same account-then-item-id order. The two
 * lists are then compared position by position on size, title and item id. Sorting both sides the
 * same way keeps the result independent of the order that rows come from the database or the
 * caller.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;

import unnamed.CommandStatusUtils;
import unnamed.PushFilterGrouper;

public class CheckDiffInPushFilterDbCommand extends CommandStatusUtils<List<PushFilterEntity>, PushFilterEntity, Integer> {

    public CheckDiffInPushFilterDbCommand(Context context, List<PushFilterEntity> params) {
        super(context, PushFilterEntity.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterEntity, Integer> request(Dao<PushFilterEntity, Integer> dao) throws SQLException {
        PushFilterGrouper grouper = new PushFilterGrouper(getParams());
        Map<PushFilter.Type, List<PushFilterEntity>> filterMap = grouper.groupByType();
        for (PushFilter.Type type : PushFilter.Type.values()) {
            QueryBuilder<PushFilterEntity, Integer> queryBuilder = dao.queryBuilder();
            // Only stored rows whose item_type column equals the current type are loaded.
            List<PushFilterEntity> cachedFilters = queryBuilder.where().eq("item_type", type).query();
            Collections.sort(cachedFilters, new AccountItemIdComparator());
            List<PushFilterEntity> listFilters = filterMap.get(type);
            // The list taken from the grouper's map is sorted in place, so that list is reordered.
            Collections.sort(listFilters, new AccountItemIdComparator());
            // The first type that differs ends the method, so later types are never queried.
            if (hasDifferences(listFilters, cachedFilters)) {
                return new AsyncDbHandler.CommonResponse<>(true);
            }
        }
        return new AsyncDbHandler.CommonResponse<>(false);
    }


    /**
     * Both lists must already be sorted the same way. A size mismatch is a difference at once.
     * Otherwise the items at each index must match on title and item id. For example, [a/1, a/2]
     * against [a/1, a/3] differs at index 1.
     */
    private boolean hasDifferences(List<? extends PushFilterItem> listFilters, List<? extends PushFilterItem> cachedFilters) {
        if (listFilters.size() != cachedFilters.size()) {
            return true;
        } else {
            for (int index = 0; index < listFilters.size(); ++index) {
                PushFilterItem filterItemInList = listFilters.get(index);
                PushFilterItem cachedFilter = cachedFilters.get(index);
                if (!filterItemInList.getTitle().equals(cachedFilter.getTitle()) || !filterItemInList.getItemId().equals(cachedFilter.getItemId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Orders by account, with a null account before any non-null one, then by item id when the
     * accounts tie. For example, (null, 5) sorts before ("a", 1). For ("a", 2) against ("a", 7),
     * the comparison gives 2 - 7 = -5.
     */
    static class AccountItemIdComparator implements Serializable, Comparator<PushFilterEntity> {
        private static final long serialVersionUID = -5358684592094670031L;

        private AccountItemIdComparator() {}

        @Override
        public int compare(PushFilterEntity lhs, PushFilterEntity rhs) {
            int result;
            if (lhs.getAccount() != null && rhs.getAccount() != null) {
                result = lhs.getAccount().compareTo(rhs.getAccount());
            } else if (lhs.getAccount() == null && rhs.getAccount() != null) {
                result = -1;
            } else if (lhs.getAccount() != null && rhs.getAccount() == null) {
                result = 1;
            } else {
                result = 0;
            }
            return result == 0 ? (int) (lhs.getItemId() - rhs.getItemId()) : result;
        }
    }
}
