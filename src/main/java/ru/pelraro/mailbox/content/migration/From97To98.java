/*
 * Replaces the advertising tables with empty ones. Every table in mOld is dropped, then every
 * table in mNew is created from its column definitions, so rows stored in those tables are
 * discarded rather than copied. The instance initializer fills both collections before migrate can
 * run. HashSet and HashMap give no fixed iteration order, but all drops finish before any create.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Migration for alter advertising tables
 */
class From97To98 implements Migration {

    /**
     * Each of these six tables is also in mNew, so every dropped table is created again.
     */
    private final Set<String> mOld = new HashSet<>();
    /**
     * Maps each table name to the column definitions between the parentheses of its CREATE
     * statement.
     */
    private final Map<String, String> mNew;

    {
        mOld.add("advertising_content");
        mOld.add("advertising_settings");
        mOld.add("advertising_banners");
        mOld.add("advertising_banner_stat");
        mOld.add("ads_mediation");
        mOld.add("advertising");

        mNew = new HashMap<>();
        mNew.put("advertising_content", "`id` INTEGER PRIMARY KEY AUTOINCREMENT , `settings` BIGINT , `location` VARCHAR");
        // interstitial is not in mOld, so it is never dropped, and CREATE IF NOT EXISTS leaves an
        // existing one as it is.
        mNew.put("interstitial", "`id` INTEGER PRIMARY KEY AUTOINCREMENT , `location` VARCHAR, `timeout` BIGINT");
        mNew.put("advertising_settings", "`id` INTEGER PRIMARY KEY AUTOINCREMENT , `allowed_folders` VARCHAR , `banners_ttl` BIGINT"
            + " , `content` BIGINT , `close_duration` BIGINT , `first` INTEGER , `reload_enabled` SMALLINT , `interval` INTEGER "
            + ", `last_refresh` BIGINT , `min_letters_for_injection` INTEGER , `bold_title` SMALLINT , `prefetch_before` INTEGER");
        mNew.put("advertising_banners", "`id` INTEGER PRIMARY KEY AUTOINCREMENT , `type` VARCHAR , `content` BIGINT "
            + ", `can_be_closed` SMALLINT , `close_timestamp` BIGINT");
        mNew.put("advertising_banner_stat", "`id` INTEGER PRIMARY KEY AUTOINCREMENT , `type` VARCHAR , `provider_id` BIGINT "
            + ", `banner_id` BIGINT , `content_id` BIGINT , `interstitial_id` BIGINT , `url` VARCHAR");
        mNew.put("ads_mediation", "`id` INTEGER PRIMARY KEY AUTOINCREMENT , `banner_id` BIGINT , `content_bg_color` INTEGER"
            + " , `call_to_action` INTEGER , `timeout` INTEGER , `description` VARCHAR , `extern_id` VARCHAR , `icon_url` VARCHAR"
            + " , `interstitial_id` BIGINT , `placement_id` VARCHAR , `provider` VARCHAR , `rating` DOUBLE PRECISION , `stroke_color` INTEGER"
            + " , `title` VARCHAR , `tracking_link` VARCHAR , `url_scheme` VARCHAR");
        mNew.put("advertising", "`id` INTEGER PRIMARY KEY AUTOINCREMENT , `action_message` VARCHAR , `attempt_count` INTEGER , `url` VARCHAR");
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        for (String table : mOld) {
            // With IF EXISTS, the drop still succeeds when the table is absent.
            db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
        for (String table : mNew.keySet()) {
            // The stored definitions hold only columns, and the surrounding parentheses are added
            // here.
            db.execSQL("CREATE TABLE IF NOT EXISTS `" + table + "` (" + mNew.get(table) + " )");
        }
    }
}
