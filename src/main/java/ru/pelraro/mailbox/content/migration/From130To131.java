/*
 * For each filter type whose push_filter_group row has state 0, sets state true on every
 * push_filter_item row of that type, across all accounts.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From130To131 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        Cursor disabledFilterTypesCursor = db.query("push_filter_group", new String[]{"item_type"}, "state == 0", null, null, null, null);
        while (disabledFilterTypesCursor.moveToNext()) {
            String type = disabledFilterTypesCursor.getString(0);
            updateValues(db, type);
        }
        disabledFilterTypesCursor.close();
    }

    /**
     * Matches on item_type alone, so a type with no items updates nothing; push_filter_group is
     * unique on item_type, so each type is updated at most once.
     */
    public void updateValues(SQLiteDatabase db, String filterType) {
        ContentValues values = new ContentValues();
        values.put("state", true);
        db.update("push_filter_item", values, "`item_type` = ?", new String[]{filterType});
    }
}
