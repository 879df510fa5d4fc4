package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.BaseForeignCollection;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.mapped.MappedPreparedStmt;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FixedMappedPreparedStmt")
public class FixedMappedPreparedStmt<T, ID> extends MappedPreparedStmt<T, ID> {

    private Map<String, Integer> columnPositions = null;
    private Object parent = null;
    private Object parentId = null;

    public FixedMappedPreparedStmt(TableInfo<T, ID> tableInfo, String sql,
                                   FieldType[] argFieldTypes, FieldType[] resultFieldTypes,
                                   ArgumentHolder[] selectArgs, Long limit, StatementBuilder.StatementType statementType) {
        super(tableInfo, sql, argFieldTypes, resultFieldTypes, selectArgs, limit, statementType);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public T mapRow(DatabaseResults results) throws SQLException {
        Map<String, Integer> localColumnMap;
        // The column-position map is filled on the first row and kept for later rows, so name
        // lookups are reused.
        if (columnPositions == null) {
            localColumnMap = new HashMap<String, Integer>();
        } else {
            localColumnMap = columnPositions;
        }

        ObjectCache objectCache = results.getObjectCache();
        T result;

        // if we have an object-cache then we try to lookup the id in the results and then look it up the cache
        if (objectCache != null) {
            // When the cache already holds an object for this id, it is returned without reading
            // the other columns.
            Object id = idField.resultToJava(results, localColumnMap);
            result = objectCache.get(clazz, id);
            if (result != null) {
                return result;
            }
        }

        result = tableInfo.createObject();
        Object id = null;
        boolean foreignCollections = false;
        // This first pass only detects foreign collections; the values are read in the next loop.
        for (FieldType fieldType : resultsFieldTypes) {
            if (fieldType.isForeignCollection()) {
                foreignCollections = true;
            }
        }
        // run through the results and convert each string into its field
        for (FieldType fieldType : resultsFieldTypes) {
            if (fieldType.isForeignCollection()) {
                // skip the virtual field, we handle it below
                continue;
            }
            Object val = fieldType.resultToJava(results, localColumnMap);
            // a value equal to the parent's id is assigned the parent object itself
            if (val != null && parent != null && fieldType.getField().getType() == parent.getClass() && val.equals(parentId)) {
                fieldType.assignField(result, parent, true, objectCache);
            } else {
                fieldType.assignField(result, val, false, objectCache);
            }

            // lastly if this was the id field store it to use in the objectCache below
            if (fieldType == idField) {
                id = val;
            }
        }

        // now create any virtual collections on this object.
        if (foreignCollections) {
            // The object is cached before its collections are built, so lookups by this id during
            // that step find this instance.
            if (objectCache != null) {
                objectCache.put(clazz, id, result);
            }
            for (FieldType fieldType : resultsFieldTypes) {
                if (fieldType.isForeignCollection()) {
                    BaseForeignCollection col = fieldType.buildForeignCollection(result, id);
                    if (col != null) {
                        fieldType.assignField(result, col, false, objectCache);
                    }
                }
            }
        }
        if (objectCache != null && id != null) {
            if (foreignCollections) {
                // clear out the old non-foreign-collection original object and update the cache
                objectCache.remove(clazz, id);
            }
            // now update the cached entry with one that we know is fully loaded
            objectCache.put(clazz, id, result);
        }
        if (columnPositions == null) {
            columnPositions = localColumnMap;
        }
        return result;

    }

    @Override
    public void setParentInformation(Object parent, Object parentId) {
        // Stored for later mapRow calls, where matching fields receive this parent object.
        this.parent = parent;
        this.parentId = parentId;
    }
}
