/*
 * Describes one table's entity class, name and columns. It builds parameterized insert,
 * insert-or-replace and update statements from them, caching each on first request. Select
 * statements are built per call with values inlined as quoted literals. Equality uses class, table
 * name and columns but not column groups, which lets SqlTableRegistry merge the groups of equal
 * tables.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlTableInfo<T> {
    private final Class<T> entityClass;
    private final List<String[]> columnGroups;
    private final String tableName;
    private final String[] columns;
    private String updateSql;
    private String insertSql;
    private String replaceSql;

    public SqlTableInfo(Class<T> entityClass, String tableName, String[] columns, List<String[]> columnGroups) {
        this.entityClass = entityClass;
        this.columnGroups = columnGroups;
        this.tableName = tableName;
        // The columns array is copied, so later changes to the caller's array do not alter built
        // SQL. columnGroups is kept as the same list and is modified through getColumnGroups.
        this.columns = Arrays.copyOf(columns, columns.length);
    }

    /**
     * Linear search that returns the first exact match, or -1 when absent; a null entry in columns
     * throws NullPointerException.
     */
    public int indexOfColumn(String key) {
        for(int i = 0; i < columns.length; ++i) {
            if (columns[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public Class<T> getEntityClass() {
        return entityClass;
    }

    public String getInsertOrReplaceSql() {
        // Built once and then reused; isEmpty treats null as not yet built.
        if (TextUtils.isEmpty(replaceSql)) {
            replaceSql = buildInsertSql(tableName, columns, true);
        }
        return replaceSql;
    }

    public String getInsertSql() {
        if (TextUtils.isEmpty(insertSql)) {
            insertSql = buildInsertSql(tableName, columns, false);
        }
        return insertSql;
    }

    /**
     * The first pkColumnName builds and caches the string, which every later call then returns
     * whatever name it passes.
     */
    public String getUpdateSql(String pkColumnName) {
        if (TextUtils.isEmpty(updateSql)) {
            updateSql = buildUpdateSql(tableName, columns, pkColumnName);
        }
        return updateSql;
    }

    public List<String[]> getColumnGroups() {
       return columnGroups;
    }

    private String buildUpdateSql(String tableName, String[] columns, String pkColumnName) {
        // A pkColumnName that is not among columns gives -1 here, and columns[-1] below then
        // throws ArrayIndexOutOfBoundsException.
        int keyIndex = indexOfColumn(pkColumnName);
        StringBuilder builder = new StringBuilder();
        builder.append("update ");
        builder.append(tableName);
        builder.append(" set ");

        // For columns id, name, age and key id, this yields update T set `name` = ?, `age` = ?
        // where `id` = ?, so the key's value must be bound last.
        int counter = 0;
        for (String column : columns) {
            if (!column.equals(pkColumnName)) {
                if (counter > 0) {
                    builder.append(", ");
                }
                builder.append("`");
                builder.append(column);
                builder.append("`");
                builder.append(" = ?");
                ++counter;
            }
        }
        builder.append(" where ");
        builder.append("`");
        builder.append(columns[keyIndex]);
        builder.append("`");
        builder.append(" = ?");
        return builder.toString();
    }

    private String buildInsertSql(String tableName, String[] columns, boolean insertOrReplace) {
        StringBuilder builder = new StringBuilder();
        // For columns a and b, this yields insert into T (`a`, `b`)  values  ( ?, ?), with one
        // placeholder per column in column order.
        builder.append("insert ");
        if (insertOrReplace) {
            builder.append(" or replace ");
        }
        builder.append("into ");
        builder.append(tableName);
        builder.append(" (");
        StringBuilder vals = new StringBuilder();
        for (int i = 0; i < columns.length; ++i) {
            if (i > 0) {
                builder.append(", ");
                vals.append(", ");
            }
            builder.append("`");
            builder.append(columns[i]);
            builder.append("`");
            vals.append("?");
        }
        builder.append(") ");
        builder.append(" values ");
        builder.append(" ( ");
        builder.append(vals.toString());
        builder.append(")");
        return builder.toString();
    }

    public String buildSelectSql(String retColumn, HashMap<String, String> params) {
        StringBuilder builder = new StringBuilder();
        builder.append("select ");
        builder.append(retColumn);
        builder.append(" from ");
        builder.append(tableName);
        // Keys and retColumn are inserted unquoted; with an empty map, the statement ends in a
        // bare where.
        builder.append(" where ");
        boolean first = true;
        // Conditions follow HashMap iteration order, which is unspecified.
        for (Map.Entry<String, String> paramEntry : params.entrySet()) {
            if (!first) {
                builder.append(" AND ");
            }
            builder.append(paramEntry.getKey());
            builder.append(" = '");
            // quotes inside the value are doubled so it stays one SQL literal
            String value = paramEntry.getValue();
            // A null value is appended as the text null, so it is compared against the literal
            // 'null', not SQL NULL.
            builder.append(value != null ? value.replace("'", "''") : null);
            builder.append("'");
            first = false;
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SqlTableInfo<?> that = (SqlTableInfo<?>) o;

        if (!entityClass.equals(that.entityClass)) return false;
        if (!tableName.equals(that.tableName)) return false;
        return Arrays.equals(columns, that.columns);

    }

    @Override
    public int hashCode() {
        int result = entityClass.hashCode();
        result = 31 * result + tableName.hashCode();
        result = 31 * result + Arrays.hashCode(columns);
        return result;
    }
}
