package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From113To114 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // Existing rows get NULL.
        db.execSQL("ALTER TABLE config_plate ADD COLUMN show_times_limit INTEGER;");
    }
}
