/*
 * Rebuilds the five advertising tables in place while keeping their rows. Each existing table is
 * renamed with an _old suffix, and a fresh table is created under the original name from the
 * public CREATE statements. Rows are then copied across column by column, and the renamed tables
 * are dropped. migrate runs these four steps in that fixed order, and each step handles the same
 * five tables in turn. From85To86DropAds reuses the CREATE strings to build the same schema.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From84To85", logLevel = Level.D)
public class From84To85 implements Migration {

    /**
     * Schema for advertising_settings. The column order must match
     * getAdvertisingSettingsColumsList, because the copy step inserts values by position, not by
     * name.
     */
    public static final String CREATE_TABLE_ADVERTISING_SETTINGS
            = "CREATE TABLE IF NOT EXISTS `advertising_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
            ", `first` INTEGER " +
            ", `interval` INTEGER " +
            ", `bold_title` SMALLINT " +
            ", `min_letters_for_injection` INTEGER " +
            ", `allowed_folders` VARCHAR " +
            ", `banners_ttl` BIGINT " +
            ", `close_duration` BIGINT " +
            ", `prefetch_before` INTEGER " +
            ", `reload_enabled` SMALLINT " +
            ", `last_refresh` BIGINT " +
            ", `content` BIGINT " +
            " ) ";

    /**
     * Schema for advertising_banners, matched position by position by
     * getAdvertisingBannersColumnsList.
     */
    public static final String CREATE_TABLE_BANNERS_STATEMENT
            = "CREATE TABLE IF NOT EXISTS `advertising_banners` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
            ", `can_be_closed` SMALLINT " +
            ", `type` VARCHAR " +
            ", `close_timestamp` BIGINT" +
            ", `content` BIGINT " +
            ") ";

    /**
     * Schema for advertising_content, matched position by position by getContentColumnsList.
     */
    public static final String CREATE_TABLE_CONTENT_STATEMENT
            = "CREATE TABLE IF NOT EXISTS `advertising_content` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
            ",`settings` INTEGER " +
            ", `content_type` VARCHAR " +
            ") ";

    /**
     * Schema for advertising_banner_stat, matched position by position by
     * getStatisticsColumnsList.
     */
    public static final String CREATE_TABLE_BANNERS_STATS_STATEMENT
            = "CREATE TABLE IF NOT EXISTS `advertising_banner_stat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
            ", `url` VARCHAR " +
            ", `type` VARCHAR " +
            ", `provider_id` BIGINT" +
            ", `banner_id` BIGINT" +
            ", `content_id` BIGINT " +
            " ) ";


    /**
     * Schema for ads_mediation, matched position by position by getMediationsColumnsList, which
     * has all 15 names in this order.
     */
    public static final String CREATE_TABLE_BANNERS_MEDIATION_STATEMENT
            = "CREATE TABLE IF NOT EXISTS `ads_mediation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
            ", `content_bg_color` BIGINT " +
            ", `stroke_color` BIGINT " +
            ", `provider` VARCHAR " +
            ", `placement_id` VARCHAR " +
            ", `timeout` BIGINT " +
            ", `call_to_action` BIGINT " +
            ", `title` VARCHAR " +
            ", `description` VARCHAR " +
            ", `extern_id` VARCHAR " +
            ", `url_scheme` VARCHAR " +
            ", `rating` BIGINT " +
            ", `icon_url` VARCHAR " +
            ", `tracking_link` VARCHAR " +
            ", `banner_id` BIGINT " +
            ") ";

    /**
     * Suffix for the parked copy of each table, so advertising_content becomes
     * advertising_content_old. renameTable, getCopyDataStatement and removeOldTable all build
     * names with it and must agree.
     */
    private static final String OLD_POSTFIX = "_old";

    /**
     * Moves the current tables out of the way. This must run before createTable: every CREATE
     * statement uses IF NOT EXISTS and would do nothing while the original tables still exist.
     * Each rename throws if its source table is missing.
     */
    private void renameTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE `advertising_banners` RENAME TO `advertising_banners" + OLD_POSTFIX + "`");
        db.execSQL("ALTER TABLE `advertising_settings` RENAME TO `advertising_settings" + OLD_POSTFIX + "`");
        db.execSQL("ALTER TABLE `advertising_content` RENAME TO `advertising_content" + OLD_POSTFIX + "`");
        db.execSQL("ALTER TABLE `advertising_banner_stat` RENAME TO `advertising_banner_stat" + OLD_POSTFIX + "`");
        db.execSQL("ALTER TABLE `ads_mediation` RENAME TO `ads_mediation" + OLD_POSTFIX + "`");

    }

    private void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_BANNERS_STATEMENT);
        db.execSQL(CREATE_TABLE_ADVERTISING_SETTINGS);
        db.execSQL(CREATE_TABLE_CONTENT_STATEMENT);
        db.execSQL(CREATE_TABLE_BANNERS_STATS_STATEMENT);
        db.execSQL(CREATE_TABLE_BANNERS_MEDIATION_STATEMENT);
    }

    /**
     * Fills each new table from its _old copy. It runs after createTable, so the targets exist,
     * and before removeOldTable, because the old rows are gone once dropped.
     */
    private void copyData(SQLiteDatabase db) {
        db.execSQL(getCopyDataStatement("advertising_banners", getAdvertisingBannersColumnsList()));
        db.execSQL(getCopyDataStatement("advertising_settings", getAdvertisingSettingsColumsList()));
        db.execSQL(getCopyDataStatement("advertising_content", getContentColumnsList()));
        db.execSQL(getCopyDataStatement("advertising_banner_stat", getStatisticsColumnsList()));
        db.execSQL(getCopyDataStatement("ads_mediation", getMediationsColumnsList()));
    }

    private void removeOldTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE `advertising_banners" + OLD_POSTFIX + "`");
        db.execSQL("DROP TABLE `advertising_settings" + OLD_POSTFIX + "`");
        db.execSQL("DROP TABLE `advertising_content" + OLD_POSTFIX + "`");
        db.execSQL("DROP TABLE `advertising_banner_stat" + OLD_POSTFIX + "`");
        db.execSQL("DROP TABLE `ads_mediation" + OLD_POSTFIX + "`");
    }


    /**
     * Builds an INSERT ... SELECT that names columns only on the read side. For
     * advertising_content with [id, settings, content_type] the result is INSERT INTO
     * `advertising_content` SELECT `id`, `settings`, `content_type` FROM
     * `advertising_content_old`. Values land by position, so the list order must follow the new
     * table's columns. If an old table lacks a listed column, the statement fails. An empty list
     * would leave nothing between SELECT and FROM, but every caller here passes at least three
     * names.
     */
    private String getCopyDataStatement(String tableName, List<String> columnList) {
        StringBuilder result = new StringBuilder();
        result.append("INSERT INTO `").append(tableName).append("` SELECT ");
        for (int i = 0; i < columnList.size(); i++) {
            String column = columnList.get(i);
            result.append("`").append(column).append("`");
            // Adds a separator only between names, so no comma comes before FROM.
            if (i < columnList.size() - 1) {
                result.append(", ");
            }
        }
        result.append(" FROM `").append(tableName + OLD_POSTFIX).append("`");
        return result.toString();
    }

    private List<String> getAdvertisingBannersColumnsList() {
        return Arrays.asList("id", "can_be_closed", "type", "close_timestamp", "content");
    }

    private List<String> getAdvertisingSettingsColumsList() {
        return Arrays.asList("id", "first", "interval", "bold_title", "min_letters_for_injection",
                "allowed_folders", "banners_ttl", "close_duration", "prefetch_before",
                "reload_enabled", "last_refresh", "content");
    }

    private List<String> getContentColumnsList() {
        return Arrays.asList("id", "settings", "content_type");
    }

    private List<String> getStatisticsColumnsList() {
        return Arrays.asList("id", "url", "type", "provider_id", "banner_id", "content_id");
    }

    private List<String> getMediationsColumnsList() {
        return Arrays.asList("id", "content_bg_color", "stroke_color", "provider", "placement_id",
                "timeout", "call_to_action", "title", "description", "extern_id", "url_scheme",
                "rating", "icon_url", "tracking_link", "banner_id");
    }

    /**
     * The four steps run strictly in this order. If any statement fails, it throws and the
     * remaining steps are skipped.
     */
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        renameTable(db);
        createTable(db);
        copyData(db);
        removeOldTable(db);
    }
}
