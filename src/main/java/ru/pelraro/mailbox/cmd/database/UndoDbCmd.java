/*
 * Writes back rows saved in a SqlTableRegistry and returns how many rows were changed. Tables are
 * handled from last to first. For each row an update by id is tried first, then an insert. If the
 * insert fails, the cached object that conflicts on the unique-combo columns is evicted and an
 * insert-or-replace runs. When the saved columns include the id column, the restored ids are
 * refreshed in the UpdatableObjectsDao afterwards. Each table uses the DAO that getDao returns for
 * its entity class.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.impl.UpdatableObjectsDao;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;
import unnamed.SqlTableInfo;
import unnamed.SqlTableRegistry;

@LogConfig(logLevel = Level.V, logTag = "UndoDbCmd")
@ExecutionPool(pool = "DATABASE")
public class UndoDbCmd<T, ID> extends CommandStatusUtils<SqlTableRegistry, T, ID> {

    public UndoDbCmd(Context context, Class<T> clazz, SqlTableRegistry tableRegistry) {
        super(context, clazz, tableRegistry);
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException {
        int restoredRows = 0;
        // The iterator starts past the last element, so hasPrevious walks the tables from last to
        // first.
        ListIterator iterator = getParams().getTables().listIterator(getParams().getTables().size());
        while (iterator.hasPrevious()) {
            SqlTableInfo tableInfo = (SqlTableInfo) iterator.previous();
            Dao<?, ?> restoreDao = getDao(tableInfo.getEntityClass());
            String idColumnName = ((BaseDaoImpl<?, ?>) restoreDao).getTableInfo().getIdField().getColumnName();
            // A negative index means the saved rows lack the id column, which skips both the
            // update attempt and the cache refresh.
            int idIndex = tableInfo.indexOfColumn(idColumnName);
            for (String[] row : (List<String[]>) tableInfo.getColumnGroups()) {
                restoredRows += executeUndoRow(restoreDao, tableInfo, row, idIndex, idColumnName);
            }
            if (idIndex >= 0) refreshCachedRows(restoreDao, tableInfo.getColumnGroups(), idIndex);
        }
        return new AsyncDbHandler.CommonResponse<>(restoredRows);
    }

    private int executeUndoRow(final Dao<?, ?> dao, final SqlTableInfo<?> tableInfo, final String[] row, int idIndex, String idColumnName) throws SQLException {
        int result = 0;
        if (idIndex >= 0) {
            String sql = tableInfo.getUpdateSql(idColumnName);
            String[] sqlArgs = moveValueToEnd(row, idIndex);
            result = dao.executeRaw(sql, sqlArgs);
        }
        // Reached when there is no id column or the update matched no row, so the row is inserted
        // instead.
        if (result == 0 ) {
            String sql = tableInfo.getInsertSql();
            try {
                result = dao.executeRaw(sql, row);
            } catch (SQLException e) {
                // When the plain insert fails, the cached object for the conflicting row is
                // dropped first and the row is then written with insert-or-replace.
                evictCachedObject(tableInfo, row, idColumnName);
                result = dao.executeRaw(tableInfo.getInsertOrReplaceSql(), row);
            }
        }
        return result;
    }

    /**
     * Finds the id of the stored row that has the same unique-combo column values as the saved
     * row, and removes that id, converted to the id field's Java type, from the object cache.
     * Nothing happens when the DAO is not an UpdatableObjectsDao, has no object cache, or the
     * entity has no unique-combo fields. A failed lookup is ignored.
     */
    private void evictCachedObject(SqlTableInfo tableInfo, String[] values, String idColumnName) {
        BaseDaoImpl dao = (BaseDaoImpl) getDao(tableInfo.getEntityClass());
        if (dao instanceof UpdatableObjectsDao && dao.getObjectCache() != null) {
            FieldType[] fieldTypes = dao.getTableInfo().getFieldTypes();
            HashMap<String, String> conditions = new HashMap<>();
            for (FieldType fieldType : fieldTypes) {
                if (fieldType.isUniqueCombo()) {
                    conditions.put(fieldType.getColumnName(), values[tableInfo.indexOfColumn(fieldType.getColumnName())]);
                }
            }
            if (!conditions.isEmpty()) {
                String sql = tableInfo.buildSelectSql(idColumnName, conditions);
                try {
                    String id = ((String[]) dao.queryRaw(sql).getFirstResult())[0];
                    dao.getObjectCache().remove(tableInfo.getEntityClass(), dao.getTableInfo().getIdField().convertStringToJavaField(id, 0));
                } catch (SQLException e) {
                    // nothing to do here
                }
            }
        }
    }

    /**
     * Returns a copy of row with the value at index moved to the last slot and the other values
     * kept in order, so the id becomes the last argument of the update SQL built for the id
     * column. For {a, b, c} and index 0, the result is {b, c, a}.
     */
    private String[] moveValueToEnd(String[] row, int index) {
        String[] result = new String[row.length];
        int k =0;
        for (int i = 0; i < row.length; i++) {
            if (i != index) {
                result[k] = row[i];
                k++;
            }
        }
        result[row.length - 1] = row[index];
        return result;
    }

    /**
     * Collects the id value of every restored row and passes the list to
     * UpdatableObjectsDao.refresh, but only when the DAO has an object cache.
     */
    private void refreshCachedRows(Dao dao, List<String[]> ids, int idIndex) throws SQLException {
        if (dao instanceof UpdatableObjectsDao && dao.getObjectCache() != null) {
            List<String> idsList = new ArrayList<>();
            for (String[] id : ids) {
                idsList.add(id[idIndex]);
            }
            ((UpdatableObjectsDao) dao).refresh(idsList);
        }
    }
}
