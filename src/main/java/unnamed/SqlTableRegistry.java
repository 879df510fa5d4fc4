/*
 * Collects table descriptions without duplicates. Adding a table equal to a registered one
 * prepends its column groups to that entry instead of storing a second copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class SqlTableRegistry {
    private final List<SqlTableInfo<?>> tables;

    public SqlTableRegistry() {
        tables = new ArrayList<>();
    }

    public void addTable(SqlTableInfo<?> tableInfo) {
        if (!mergeTable(tableInfo)) {
            tables.add(tableInfo);
        }
    }

    private boolean mergeTable(SqlTableInfo<?> tableInfo) {
        for(SqlTableInfo<?> cur : tables) {
            if (cur.equals(tableInfo)) {
                // The registered entry's group list must be mutable; an immutable one throws
                // UnsupportedOperationException.
                cur.getColumnGroups().addAll(0, tableInfo.getColumnGroups());
                return true;
            }
        }
        return false;
    }

    public List<SqlTableInfo<?>> getTables() {
        return tables;
    }
}
