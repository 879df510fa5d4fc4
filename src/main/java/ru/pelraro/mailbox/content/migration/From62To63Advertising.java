/*
 * Creates the six advertising tables in a fixed order; migrate only runs the CREATE statements
 * held in the public constants. Each statement uses IF NOT EXISTS, so a table that already exists
 * is left as it is, including its columns. Every table has a text `_id` next to an autoincrement
 * integer `id` key. Links between tables are plain integer columns such as `content`, `settings`
 * and `banner_id`, with no foreign key constraint.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From62To63Advertising")
public class From62To63Advertising extends MigrationWithContext implements Migration {

    protected From62To63Advertising(Context context) {
        super(context);
    }

    /**
     * No table refers to another through a constraint, so this order is not needed for the
     * statements to succeed. An exception from any statement stops the ones after it.
     */
    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        database.execSQL(CREATE_TABLE_CONTENT_STATEMENT);
        database.execSQL(CREATE_TABLE_SETTINGS_STATEMENT);
        database.execSQL(CREATE_TABLE_STATS_STATEMENT);
        database.execSQL(CREATE_TABLE_BANNERS_STATEMENT);
        database.execSQL(CREATE_TABLE_BANNERS_STATS_STATEMENT);
        database.execSQL(CREATE_TABLE_URL_STATEMENT);
    }

    /**
     * `statistics` and `settings` are integer columns named after the statistic and settings
     * tables; the schema does not check that they point at real rows.
     */
    public static final String CREATE_TABLE_CONTENT_STATEMENT = "CREATE TABLE IF NOT EXISTS `advertising_content` (" +
            "`_id` VARCHAR , " +
            "`id` INTEGER PRIMARY KEY AUTOINCREMENT ," +
            "`statistics` INTEGER , " +
            "`settings` INTEGER " +
            ") ";
    /**
     * Per-content settings, tied back through `content`. `allowed_folders` is free text;
     * From63To64 later overwrites it with 'ALL' in every row.
     */
    public static final String CREATE_TABLE_SETTINGS_STATEMENT = "CREATE TABLE IF NOT EXISTS `advertising_settings` (" +
            "`_id` VARCHAR , " +
            "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
            "`first` INTEGER , " +
            "`interval` INTEGER , " +
            "`bold_title` SMALLINT , " +
            "`min_letters_for_injection` INTEGER , " +
            "`allowed_folders` VARCHAR , " +
            "`banners_ttl` BIGINT , " +
            "`close_duration` BIGINT , " +
            "`prefetch_before` INTEGER , " +
            "`reload_enabled` SMALLINT , " +
            "`last_refresh` BIGINT , " +
            "`content` BIGINT  " +
            ") ";
    /**
     * The three failure columns are VARCHAR, not integers. `content` ties each row back to a
     * content row.
     */
    public static final String CREATE_TABLE_STATS_STATEMENT = "CREATE TABLE IF NOT EXISTS `advertising_statistic` (" +
            "`_id` VARCHAR , " +
            "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
            "`inject_fail` VARCHAR , " +
            "`request_timeout_fail` VARCHAR , " +
            "`external_provider_error` VARCHAR , " +
            "`content` BIGINT  " +
            ") ";
    /**
     * One row per banner, tied to a content row through `content`. Later steps add
     * close_timestamp, placement_id and two colour columns to this table with ALTER TABLE.
     */
    public static final String CREATE_TABLE_BANNERS_STATEMENT = "CREATE TABLE IF NOT EXISTS `advertising_banners` (" +
            "`_id` VARCHAR , " +
            "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
            "`can_be_closed` SMALLINT , " +
            "`call_to_action` VARCHAR , " +
            "`mediation` VARCHAR , " +
            "`title` VARCHAR , " +
            "`description` VARCHAR , " +
            "`extern_id` VARCHAR , " +
            "`url_scheme` VARCHAR , " +
            "`rating` BIGINT , " +
            "`icon_url` VARCHAR , " +
            "`type` VARCHAR , " +
            "`tracking_link` VARCHAR , " +
            "`invisible` SMALLINT , " +
            "`content` BIGINT  " +
            ") ";
    /**
     * Tracking entries for a banner, linked by `banner_id`; each row holds a `url` and a `type`.
     */
    public static final String CREATE_TABLE_BANNERS_STATS_STATEMENT = "CREATE TABLE IF NOT EXISTS `advertising_banner_stat` (" +
            "`_id` VARCHAR , " +
            "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
            "`url` VARCHAR , " +
            "`type` VARCHAR , " +
            "`banner_id` BIGINT  " +
            ") ";
    /**
     * The table is named plain `advertising` and holds a url with an attempt_count and an
     * action_message.
     */
    public static final String CREATE_TABLE_URL_STATEMENT = "CREATE TABLE IF NOT EXISTS `advertising` (" +
            "`_id` VARCHAR , " +
            "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
            "`url` VARCHAR , " +
            "`attempt_count` INTEGER , " +
            "`action_message` VARCHAR  " +
            ") ";
}
