package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;

/**
 * Creates tables for attachment info, persisted send-message parameters and removed attached-file
 * indexes, then clears the attachments folder through AttachmentHelper. Each CREATE uses IF NOT
 * EXISTS, so tables that are already present are left as they are and do not make the migration
 * fail.
 */
public class From111To112 extends MigrationWithContext implements Migration {

    /**
     * No foreign key is declared on send_params_id, so SQLite checks no link between this table
     * and any other.
     */
    private static final String CREATE_ATTACH_INFO_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS `attach_persist_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `category` VARCHAR , `cid` VARCHAR , `file_id` VARCHAR , `file_path` VARCHAR , `full_name` VARCHAR , `has_thumbnail` SMALLINT , `is_local` SMALLINT , `scale_factor` SMALLINT , `part_id` VARCHAR , `send_params_id` BIGINT , `size` BIGINT , `scaled_size` BIGINT , `source_type` VARCHAR , `type` VARCHAR , `uri` VARCHAR)";

    private static final String CREATE_SEND_MESSAGE_PERSIST_PARAMS_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS `send_message_persist_parameters` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `bcc` VARCHAR , `bundle_message_id` VARCHAR , `captcha` VARCHAR , `cc` VARCHAR , `state` VARCHAR , `from` VARCHAR , `func_filed_value` VARCHAR , `has_inline_attaches` SMALLINT , `is_html` VARCHAR , `account` VARCHAR , `message_body_html` VARCHAR , `message_body_plain` VARCHAR , `send_message_reason` VARCHAR , `send_message_type` VARCHAR , `sending_mode_message_id` VARCHAR , `subject` VARCHAR , `to` VARCHAR , `unique_message_id` VARCHAR)";

    /**
     * The column named index is an SQL keyword, so it must stay quoted with backticks here and in
     * any query that uses it.
     */
    private static final String CREATE_REMOVED_ATTACHED_FILE_INDEXES_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS `removed_attached_file_indexes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `index` INTEGER , `send_params_id` BIGINT)";

    protected From111To112(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_ATTACH_INFO_TABLE_STATEMENT);
        db.execSQL(CREATE_SEND_MESSAGE_PERSIST_PARAMS_TABLE_STATEMENT);
        db.execSQL(CREATE_REMOVED_ATTACHED_FILE_INDEXES_TABLE_STATEMENT);
        // Clearing runs after all three tables exist, so a storage failure cannot leave the schema
        // half-made; the catch lets the migration finish without external storage.
        try {
            AttachmentHelper.clearAttachmentsFolder(getContext(), "");
        } catch (ExternalStorageUnavailableException e) {
            //No need to delete old attach if there is no available external storage
        }
    }
}
