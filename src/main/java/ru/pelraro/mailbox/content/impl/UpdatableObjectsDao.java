/*
 * Extends the ORMLite DAO so that, when its object cache is an UpdatableObjectsCache, rows written
 * through update or delete calls are pushed to that cache. Single-object updates merge the saved
 * object into the cached instance. Prepared updates and deletes first read the ids matched by the
 * builder's where clause, then run the statement, then reload or evict those rows. The where
 * clause comes from the wrapper builders, which record it on prepare(), and the DAO keeps only the
 * most recently created update and delete builder. Batch tasks keep cache notifications locked
 * until they finish.
 */
package ru.pelraro.mailbox.content.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.content.EntityMapper;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.cache.CacheObjectHolder;
import ru.pelraro.mailbox.content.cache.UpdatableObjectsCache;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UpdatableObjectsDao")
public class UpdatableObjectsDao<T extends Identifier<ID>, ID extends Comparable<ID>> extends BaseDaoImpl<T, ID> {
    /**
     * Last builders handed out by updateBuilder() and deleteBuilder(). update(PreparedUpdate) and
     * delete(PreparedDelete) read the where clause from these, so a prepared statement must come
     * from the latest builder of its kind and be prepared before it runs.
     */
    private DeleteBuilderWrapper<T, ID> mDeleteBuilder;
    private UpdateBuilderWrapper<T, ID> mUpdateBuilder;

    public UpdatableObjectsDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public UpdatableObjectsDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public UpdatableObjectsDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Locks cache notifications for the whole batch and unlocks them in finally, so the lock is
     * released even when the callable throws. Without an updatable cache nothing is locked.
     */
    @Override
    public <CT> CT callBatchTasks(Callable<CT> callable) throws SQLException {
        UpdatableObjectsCache updatableObjectCache = getUpdatableObjectCache();
        try {
            if(updatableObjectCache != null) {
                updatableObjectCache.lockNotification();
            }
            return super.callBatchTasks(callable);
        } finally {
            if(updatableObjectCache != null) {
                updatableObjectCache.unLockNotification();
            }
        }
    }

    /**
     * Notifies the cache only when at least one row changed. The saved object passes through
     * getActualObjects so that a different cached instance with the same id receives its fields.
     */
    @Override
    public int update(T data) throws SQLException {
        int updated = super.update(data);
        if (updated > 0) {
            notifyUpdated(getActualObjects(Collections.singletonList(data)));

        }
        return updated;
    }

    /**
     * Plain ORMLite update that leaves the updatable cache unnotified.
     */
    public int updateIgnoreCache(T data) throws SQLException {
        return super.update(data);
    }

    @Override
    public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
        return performUpdate(preparedUpdate);
    }

    /**
     * Rereads the given ids from the database, bypassing the cache, and pushes the fresh values
     * into cached instances and the cache.
     */
    public void refresh(List<ID> ids) throws SQLException {
        liftItemsFromDisc(ids);
    }

    /**
     * The ids are read before the update runs because the update may change the columns the where
     * clause tests, and the same rows could then no longer be found. After a successful update
     * those rows are reloaded from disc.
     */
    private int performUpdate(PreparedUpdate<T> preparedUpdate) throws SQLException {
        List<ID> ids = selectIdsUsingSameWhere(mUpdateBuilder.getPreparedWhere());
        int updated = super.update(preparedUpdate);
        if (updated > 0) {
            liftItemsFromDisc(ids);
        }
        return updated;
    }

    private void liftItemsFromDisc(List<ID> ids) throws SQLException {
        Collection<T> liftedContentItems = queryIgnoreCacheByIds(ids);
        notifyUpdated(getActualObjects(liftedContentItems));
    }

    /**
     * Loads full rows for the ids with an IN clause on the id column, without consulting or
     * filling the object cache.
     */
    public List<T> queryIgnoreCacheByIds(List<ID> ids) throws SQLException {
        PreparedQuery<T> query = queryBuilder().where().in(getIdColumnName(), ids).prepare();
        return queryIgnoreCache(query);
    }

    /**
     * Selects only the id column under the given where clause, so it matches exactly the rows the
     * pending update or delete will touch. extractId works on these partly filled objects because
     * only the id is needed.
     */
    @NonNull
    private List<ID> selectIdsUsingSameWhere(Where<T, ID> where) throws SQLException {
        QueryBuilder<T, ID> qb = new QueryBuilder<T, ID>(databaseType, tableInfo, this);
        qb.selectColumns(getIdColumnName());
        qb.setWhere(where);
        List<T> preparedUpdate = queryIgnoreCache(qb.prepare());
        List<ID> ids = new ArrayList<ID>();
        for(T data : preparedUpdate) {
            ids.add(extractId(data));
        }
        return ids;
    }

    /**
     * Passing a null object cache to the statement executor makes the query read straight from the
     * database, neither returning cached instances nor adding results to the cache.
     */
    private List<T> queryIgnoreCache(PreparedQuery<T> query) throws SQLException {
        return statementExecutor.query(connectionSource, query, null);
    }

    private String getIdColumnName() {
        return getTableInfo().getIdField().getColumnName();
    }

    @Override
    public QueryBuilder<T, ID> queryBuilder() {
        checkForInitialized();
        return new FixedQueryBuilder<T, ID>(databaseType, tableInfo, this);
    }

    @Override
    public UpdateBuilder<T, ID> updateBuilder() {
        checkForInitialized();
        mUpdateBuilder = new UpdateBuilderWrapper<T, ID>(databaseType, tableInfo, this);
        return mUpdateBuilder;
    }

    @Override
    public DeleteBuilder<T, ID> deleteBuilder() {
        checkForInitialized();
        mDeleteBuilder = new DeleteBuilderWrapper<T, ID>(databaseType, tableInfo, this);
        return mDeleteBuilder;
    }

    /**
     * Returns an empty list when the cache is not an UpdatableObjectsCache. Otherwise each item is
     * kept as is if nothing is cached for its id, if it already is the cached instance, or if it
     * is not an EntityMapper. In the remaining case its values are copied into the cached
     * instance, which is returned in its place so existing references see the change.
     */
    protected Collection<T> getActualObjects(Collection<T> liftedContentItems) throws SQLException {
        List<T> results = new ArrayList<T>();
        UpdatableObjectsCache updatableObjectCache = getUpdatableObjectCache();
        if(updatableObjectCache != null) {
            for(T data : liftedContentItems) {
                ID id = extractId(data);
                T cachedData = updatableObjectCache.get(getDataClass(), id);
                if(cachedData == null || cachedData == data || !(data instanceof EntityMapper)) {
                    results.add(data);
                } else {
                    ((EntityMapper<T>) cachedData).mapFrom(data, cachedData);
                    results.add(cachedData);
                }
            }
        }
        return results;
    }

    /**
     * Synchronized so concurrent writers hand their batches to the cache one at a time. Each item
     * is paired with its own id.
     */
    protected synchronized void notifyUpdated(Collection<T> items) throws SQLException {
        UpdatableObjectsCache updatableObjectCache = getUpdatableObjectCache();
        if (updatableObjectCache != null) {
            List<CacheObjectHolder<ID, T>> holders = new ArrayList<CacheObjectHolder<ID, T>>();
            for(T item : items) {
                holders.add(new CacheObjectHolder<ID, T>(extractId(item), item));
            }
            updatableObjectCache.update(getDataClass(), holders);
        }
    }

    /**
     * Null whenever the configured object cache is absent or of another type, which turns off
     * every notification in this class.
     */
    @Nullable
    protected UpdatableObjectsCache getUpdatableObjectCache() {
        ObjectCache objectCache = getObjectCache();
        return objectCache instanceof UpdatableObjectsCache ? (UpdatableObjectsCache) objectCache : null;
    }


    /**
     * The rows are read and merged with cached instances before deleting, since they cannot be
     * loaded afterwards. On success the hook receives these objects, and then their ids are
     * evicted from the cache.
     */
    @Override
    public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
        List<ID> ids = selectIdsUsingSameWhere(mDeleteBuilder.getPreparedWhere());
        Collection<T> itemsToBeDeleted = getActualObjects(queryIgnoreCacheByIds(ids));
        int delete = super.delete(preparedDelete);
        if (delete > 0) {
            notifyDeleted(itemsToBeDeleted);
            removeIdsFromCache(ids);
        }
        return delete;
    }

    private void removeIdsFromCache(List<ID> ids) {
        UpdatableObjectsCache updatableObjectCache = getUpdatableObjectCache();
        if(updatableObjectCache != null) {
            for(ID id : ids) {
                updatableObjectCache.remove(getDataClass(), id);
            }
        }
    }

    /**
     * Empty hook for subclasses, called after a delete removed at least one row and before the ids
     * leave the cache.
     */
    protected void notifyDeleted(Collection<T> items) {

    }

    /**
     * Records the builder's where clause when prepare() runs, so the DAO can reuse it to find the
     * affected ids. Before prepare() is called, getPreparedWhere returns null.
     */
    public static class UpdateBuilderWrapper<T extends Identifier<ID>, ID extends Comparable<ID>> extends UpdateBuilder<T, ID> {
        private Where<T, ID> mPreparedWhere;

        public UpdateBuilderWrapper(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
            super(databaseType, tableInfo, dao);
        }

        public Where<T, ID> getPreparedWhere() {
            return mPreparedWhere;
        }

        @Override
        public PreparedUpdate<T> prepare() throws SQLException {
            PreparedUpdate<T> prepare = super.prepare();
            mPreparedWhere = where;
            return prepare;
        }
    }

    /**
     * Same capture as the update wrapper, read by delete(PreparedDelete).
     */
    public static class DeleteBuilderWrapper<T extends Identifier<ID>, ID extends Comparable<ID>> extends DeleteBuilder<T, ID> {

        private Where<T, ID> mPreparedWhere;

        public DeleteBuilderWrapper(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
            super(databaseType, tableInfo, dao);
        }

        public Where<T, ID> getPreparedWhere() {
            return mPreparedWhere;
        }

        @Override
        public PreparedDelete<T> prepare() throws SQLException {
            PreparedDelete<T> prepare = super.prepare();
            mPreparedWhere = where;
            return prepare;
        }
    }
}
