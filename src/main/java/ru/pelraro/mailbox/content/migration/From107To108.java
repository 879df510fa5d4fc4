/*
 * Adds three call-to-action columns to ads_mediation: a text title, an integer border color and a
 * boolean visibility flag, all NULL for existing rows.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From107To108 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE ads_mediation ADD COLUMN call_to_action_title TEXT;");
        db.execSQL("ALTER TABLE ads_mediation ADD COLUMN call_to_action_border_color INTEGER;");
        db.execSQL("ALTER TABLE ads_mediation ADD COLUMN call_to_action_visibility BOOLEAN;");
    }
}
