/*
 * Discards all advertising data by dropping the five advertising tables and recreating them empty
 * from the schema strings in From84To85. The drops must come first, because those CREATE
 * statements use IF NOT EXISTS and would leave existing tables untouched.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From85To86DropAds", logLevel = Level.D)
public class From85To86DropAds implements Migration {

    /**
     * DROP TABLE here has no IF EXISTS, so each of the five tables must be present or the
     * migration throws.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE `advertising_banners`");
        db.execSQL("DROP TABLE `advertising_settings`");
        db.execSQL("DROP TABLE `advertising_content`");
        db.execSQL("DROP TABLE `advertising_banner_stat`");
        db.execSQL("DROP TABLE `ads_mediation`");
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL(From84To85.CREATE_TABLE_BANNERS_STATEMENT);
        db.execSQL(From84To85.CREATE_TABLE_ADVERTISING_SETTINGS);
        db.execSQL(From84To85.CREATE_TABLE_CONTENT_STATEMENT);
        db.execSQL(From84To85.CREATE_TABLE_BANNERS_STATS_STATEMENT);
        db.execSQL(From84To85.CREATE_TABLE_BANNERS_MEDIATION_STATEMENT);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        dropTables(db);
        createTables(db);
    }
}
