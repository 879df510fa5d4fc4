/*
 * Merges a chunk of filters for one account by supplying a `DbMergerDelegate` to the base merge.
 * The range the merger compares against is every stored filter of the account, ordered by `_id`.
 * Removal at either end deletes the account's filters below or above an item's id. Added filters
 * are written with `createOrUpdate`, along with the conditions from `getFrom`. SQL errors during
 * removal are printed and count as 0 removed, while an error while adding is rethrown as
 * `IllegalStateException`.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MergeFilters", logLevel = Level.I)
public class MergeFilters extends MergeChunkToDb<MergeChunkToDb.MergeChunkParams<Filter>, Filter, Integer> {

    public MergeFilters(Context context, MergeChunkParams<Filter> params) {
        super(context, Filter.class, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<Filter> createMergerDelegate(final Dao<Filter, Integer> dao) {
        return new DbMergerDelegate<Filter, Integer>(dao) {
            @Override
            public int removeTop(Filter topElement) {
                int result = 0;
                try {
                    if (topElement == null) {
                        result = deleteAll();
                    } else {
                        QueryBuilder<Filter, Integer> builder = getDao().queryBuilder();
                        List<Filter> filters = builder.orderBy("_id", true).where()
                                .eq("account", getParams().getAccount()).and()
                                .le("_id", topElement.getId()).and()
                                .ne("_id", topElement.getId()).query();
                        result = getDao().delete(filters);

                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The count is added to the delegate's running removed total even when an error
                // left it at 0.
                mRemoved += result;
                return result;
            }

            // Shared by both removal methods for the null case. Failure is logged and reported as
            // 0 deleted.
            private int deleteAll() {
                int result;
                try {
                    List<Filter> filters = getDao().queryForEq("account", getParams().getAccount());
                    result = getDao().delete(filters);
                } catch (SQLException e) {
                    e.printStackTrace();
                    result = 0;
                }
                return result;
            }

            @Override
            public int removeBottom(Filter bottomElement) {
                int result = 0;
                try {
                    if (bottomElement == null) {
                        result = deleteAll();
                    } else {
                        QueryBuilder<Filter, Integer> builder = getDao().queryBuilder();
                        List<Filter> filters = builder.orderBy("_id", true).where()
                                .eq("account", getParams().getAccount()).and()
                                .gt("_id", bottomElement.getId()).and()
                                .ne("_id", bottomElement.getId()).query();
                        result = getDao().delete(filters);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mRemoved += result;
                return result;
            }

            @Override
            public PreparedQuery<Filter> prepareCorrespondingRangeQuery(QueryBuilder<Filter, Integer> builder, Filter first, Filter lastItem, List<Filter> items) throws SQLException {
                // `first`, `lastItem` and `items` are ignored, so every chunk compares against all
                // of the account's filters.
                return builder.orderBy("_id", true).where()
                        .eq("account", getParams().getAccount()).prepare();
            }


            @Override
            public boolean hasElement(Filter filter) {
                return true;
            }

            @Override
            public void onElementChanged(Filter newInstance, Filter updatedInstance, int index) {
                // Copies the stored row's generated key onto the incoming filter before the base
                // handling runs, so the incoming filter carries the existing key.
                newInstance.setGeneratedId(updatedInstance.getGeneratedId());
                super.onElementChanged(newInstance, updatedInstance, index);
            }

            @Override
            public void mapFrom(Filter updatedInstance, Filter newInstance) {
                newInstance.setAccountName(updatedInstance.getAccountName());
                newInstance.setId(updatedInstance.getId());
                newInstance.setDestFolder(updatedInstance.getDestFolder());
                newInstance.setMarkRead(updatedInstance.isRead());
                newInstance.setEnabled(updatedInstance.isEnabled());
                newInstance.setDestFolderName(updatedInstance.getDestFolderName());
                newInstance.setConditions(updatedInstance.getConditions());
                newInstance.setOrderIndex(updatedInstance.getOrderIndex());
            }

            @Override
            public void onElementAdded(Filter filter, int numberOfElement) {
                try {
                    getDao().createOrUpdate(filter);
                    saveFilterConditions(filter);
                    mAdded++;
                } catch (SQLException e) {
                    throw new IllegalStateException("Can't update element", e);
                }
            }
        };
    }

    /**
     * Saves only the conditions returned by `getFrom`, each with its own `createOrUpdate`.
     */
    private void saveFilterConditions(Filter filter) throws SQLException {
        Dao<FilterCondition, Integer> conditionDao = getDao(FilterCondition.class);
        for (FilterCondition condition : filter.getFrom()) {
            conditionDao.createOrUpdate(condition);
        }
    }
}
