/*
 * Replaces mail_message_content with an empty table that has a fixed column list and id as its
 * primary key, and deletes every row of mais_attachments. Nothing is copied across, so all stored
 * message content is discarded.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From42To43")
public class From42To43 implements Migration {
    
    @Override
    public void migrate(final SQLiteDatabase db) throws SQLException {
        // IF EXISTS lets the drop succeed when the table is absent. The drop must come first so
        // that the CREATE IF NOT EXISTS below builds the new layout instead of keeping the old
        // one.
        db.execSQL("DROP TABLE IF EXISTS mail_message_content;");
        db.execSQL("CREATE TABLE IF NOT EXISTS `mail_message_content`" +
                " (`to_list` VARCHAR " +
                ", `copy` VARCHAR " +
                ", `to` VARCHAR " +
                ", `from` VARCHAR " +
                ", `from_full` VARCHAR " +
                ", `subject_re` VARCHAR " +
                ", `subject_fwd` VARCHAR " +
                ", `subject` VARCHAR " +
                ", `let_body_html` VARCHAR " +
                ", `let_body_plain` VARCHAR " +
                ", `_id` VARCHAR " +
                ", `reply_to` VARCHAR " +
                ", `next_id` VARCHAR " +
                ", `prev_id` VARCHAR " +
                ", `quote_string` VARCHAR " +
                ", `resent_comment` VARCHAR " +
                ", `resent_date` VARCHAR " +
                ", `resent_from` VARCHAR " +
                ", `resent_to` VARCHAR " +
                ", `reply_all_cc` VARCHAR " +
                ", `reply_all_to` VARCHAR " +
                ", `date_full` BIGINT " +
                ", `is_replied` SMALLINT " +
                ", `is_forwarded` SMALLINT " +
                ", `is_flagged` SMALLINT " +
                ", `is_unreaded` SMALLINT " +
                ", `id` INTEGER " +
                ", `hasHtml` INTEGER " +
                ", PRIMARY KEY (`id`) " +
                ") ");
        // Attachment rows are cleared as well, because the content rows they belong to are gone.
        db.execSQL("DELETE FROM 'mais_attachments';");

    }
}
