/*
 * Rebuilds send_message_persist_parameters with a new generated_param_id column filled from the
 * old unique_message_id, then renames the rebuilt table into place. Only the PARAM_LIST columns
 * and unique_message_id are copied.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From127To128 implements Migration {

    private static final String PARAM_LIST = "`id`, `bcc`, `bundle_message_id`, `cc`, `state`, `from`, `has_inline_attaches`, `account`, " +
            "`message_body_html`, `message_body_plain`, `send_message_reason`, `send_message_type`, `sending_mode_message_id`, `subject`, `to`";

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // There is no IF NOT EXISTS, so a temp table left behind by an earlier attempt makes this
        // statement throw.
        db.execSQL("CREATE TABLE `send_message_persist_parameters_temp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `generated_param_id` VARCHAR , `bcc` VARCHAR , " +
                "`bundle_message_id` VARCHAR , `cc` VARCHAR , `state` VARCHAR , " +
                "`from` VARCHAR , `has_inline_attaches` SMALLINT , `account` VARCHAR , " +
                "`message_body_html` VARCHAR , `message_body_plain` VARCHAR , `send_message_reason` VARCHAR , " +
                "`send_message_type` VARCHAR , `sending_mode_message_id` VARCHAR , `subject` VARCHAR , `to` VARCHAR)");
        // The same PARAM_LIST names both the target and the source columns, so values line up by
        // position; unique_message_id goes last into generated_param_id, and id values are kept.
        db.execSQL("INSERT INTO `send_message_persist_parameters_temp` (" + PARAM_LIST + ", `generated_param_id`) " +
                "SELECT " + PARAM_LIST + ", `unique_message_id`" + " FROM send_message_persist_parameters;");
        db.execSQL("DROP TABLE send_message_persist_parameters;");
        db.execSQL("ALTER TABLE send_message_persist_parameters_temp RENAME TO send_message_persist_parameters;");
    }
}
