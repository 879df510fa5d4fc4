/*
 * Replaces the advertising schema. It drops five advertising tables, recreates them with new
 * layouts, and creates ads_mediation if it is absent. The CREATE statements are public string
 * constants, except the one for advertising_settings, which is built inline. Drops run before
 * creates, because every CREATE uses IF NOT EXISTS and would otherwise keep the old layout.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From83To84")
public class From83To84 implements Migration {

    /**
     * advertising_content keeps a string _id next to an autoincrement integer id key, plus integer
     * statistics and settings columns and a content_type string.
     */
    public static final String CREATE_TABLE_CONTENT_STATEMENT = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS `advertising_content` ")
            .append("(`_id` VARCHAR ")
            .append(", `id` INTEGER PRIMARY KEY AUTOINCREMENT ")
            .append(",`statistics` INTEGER ")
            .append(", `settings` INTEGER ")
            .append(", `content_type` VARCHAR ) ").toString();

    /**
     * advertising_banners has the same _id and id pair, a close flag, a close timestamp and BIGINT
     * columns for mediations_list, content and statistic.
     */
    public static final String CREATE_TABLE_BANNERS_STATEMENT = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS `advertising_banners` ")
            .append("(`_id` VARCHAR ")
            .append(", `id` INTEGER PRIMARY KEY AUTOINCREMENT ")
            .append(", `can_be_closed` SMALLINT ")
            .append(", `mediations_list` BIGINT ")
            .append(", `type` VARCHAR ")
            .append(", `close_timestamp` BIGINT")
            .append(", `content` BIGINT")
            .append(", `statistic` BIGINT ")
            .append(" ) ").toString();

    /**
     * ads_mediation is never dropped here, so if it already exists it keeps its old layout and
     * rows.
     */
    public static final String CREATE_TABLE_BANNERS_MEDIATION_STATEMENT = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS `ads_mediation` ")
            .append("(`_id` VARCHAR ")
            .append(", `id` INTEGER PRIMARY KEY AUTOINCREMENT ")
            .append(", `content_bg_color` BIGINT ")
            .append(", `stroke_color` BIGINT ")
            .append(", `provider` VARCHAR ")
            .append(", `placement_id` VARCHAR ")
            .append(", `timeout` BIGINT ")
            .append(", `call_to_action` BIGINT ")
            .append(", `title` VARCHAR ")
            .append(", `description` VARCHAR ")
            .append(", `extern_id` VARCHAR ")
            .append(", `url_scheme` VARCHAR ")
            .append(", `rating` BIGINT ")
            .append(", `icon_url` VARCHAR ")
            .append(", `tracking_link` VARCHAR ")
            .append(", `banner_id` BIGINT")
            .append(", `statistic` BIGINT ")
            .append(" ) ").toString();

    /**
     * advertising_banner_stat holds a url, a type and BIGINT provider, banner and content columns.
     */
    public static final String CREATE_TABLE_BANNERS_STATS_STATEMENT = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS `advertising_banner_stat` ")
            .append("(`_id` VARCHAR ")
            .append(", `id` INTEGER PRIMARY KEY AUTOINCREMENT ")
            .append(", `url` VARCHAR ")
            .append(", `type` VARCHAR ")
            .append(", `provider_id` BIGINT")
            .append(", `banner_id` BIGINT")
            .append(", `content_id` BIGINT ")
            .append(" ) ").toString();

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // DROP TABLE has no IF EXISTS, so each of these five tables must already exist; otherwise
        // execSQL throws and none of the later steps run.
        dropTableInternal(db,"advertising_content");
        dropTableInternal(db, "advertising_settings");
        dropTableInternal(db, "advertising_statistic");
        dropTableInternal(db, "advertising_banners");
        dropTableInternal(db, "advertising_banner_stat");

        createTableInternal(db, CREATE_TABLE_CONTENT_STATEMENT);
        // advertising_settings gains display, injection, lifetime and refresh columns, plus a
        // BIGINT content column.
        createTableInternal(db, new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS `advertising_settings` ")
                .append("(`_id` VARCHAR ")
                .append(", `id` INTEGER PRIMARY KEY AUTOINCREMENT ")
                .append(", `first` INTEGER ")
                .append(", `interval` INTEGER ")
                .append(", `bold_title` SMALLINT ")
                .append(", `min_letters_for_injection` INTEGER ")
                .append(", `allowed_folders` VARCHAR ")
                .append(", `banners_ttl` BIGINT ")
                .append(", `close_duration` BIGINT ")
                .append(", `prefetch_before` INTEGER ")
                .append(", `reload_enabled` SMALLINT ")
                .append(", `last_refresh` BIGINT ")
                .append(", `content` BIGINT ")
                .append(" ) ").toString());

        createTableInternal(db, CREATE_TABLE_BANNERS_STATEMENT);
        createTableInternal(db, CREATE_TABLE_BANNERS_MEDIATION_STATEMENT);
        createTableInternal(db, CREATE_TABLE_BANNERS_STATS_STATEMENT);
    }

    /**
     * The name is wrapped in backticks but not escaped; callers here pass only fixed names.
     */
    private void dropTableInternal(SQLiteDatabase db, String tableName) {
        db.execSQL(new StringBuilder()
                .append("DROP TABLE ")
                .append("`")
                .append(tableName)
                .append("`")
                .toString());
    }

    /**
     * Runs the given statement unchanged.
     */
    private void createTableInternal(SQLiteDatabase db, String statement) {
        db.execSQL(statement);
    }
}
