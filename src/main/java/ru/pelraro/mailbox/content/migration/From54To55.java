/*
 * Rebuilds the mail_message_content table so that each row carries the `account` of its joined
 * mail_message row and is unique per (`account`, `_id`), then points the three attachment tables
 * at the rebuilt rows. The steps run in a fixed order: create the copy, fill it, repoint
 * attachments through From54To55Fixed.updateAttachments while the old table still exists, drop the
 * old table, and rename the copy into its place. logCount runs a row count on each table before
 * and after the copy.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = From54To55.LOG_TAG)
public class From54To55 extends MigrationWithContext implements Migration {

    protected static final String LOG_TAG = "From54To55";

    /**
     * The context is handed on to MigrationWithContext; migrate works on the database it is given.
     */
    public From54To55(Context context) {
        super(context);

    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        //Add 'account' field to mail_message_content
        db.execSQL("CREATE TABLE IF NOT EXISTS `mail_message_content_copy` (`to_list` VARCHAR , `account` VARCHAR , `attachlinks_duedate` VARCHAR , `attachlinks_group_id` VARCHAR , `copy` VARCHAR , `from` VARCHAR , `from_full` VARCHAR , `to` VARCHAR , `subject_re` VARCHAR , `subject_fwd` VARCHAR , `subject` VARCHAR , `let_body_html` VARCHAR , `let_body_plain` VARCHAR , `_id` VARCHAR , `next_id` VARCHAR , `prev_id` VARCHAR , `quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , `resent_from` VARCHAR , `resent_to` VARCHAR , `reply_all_cc` VARCHAR , `reply_all_to` VARCHAR , `reply_to` VARCHAR , `hasHtml` INTEGER , `date_full` BIGINT , `is_replied` SMALLINT , `is_forwarded` SMALLINT , `is_flagged` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_unreaded` SMALLINT , UNIQUE (`account`,`_id`) ) ");
        logCount(db, "mail_message_content");
        // `id` is left out of the column list, so every copied row gets a new autoincrement id;
        // for example, old content id 7 may become 1, which is why attachments need repointing.
        // The INNER JOIN takes `account` from the mail_message row with the same id and skips
        // content rows that have no such message. `from` and `to` are quoted because they are SQL
        // keywords.
        db.execSQL("INSERT INTO mail_message_content_copy (to_list, attachlinks_duedate, attachlinks_group_id, copy, 'from', from_full, 'to', subject_re, subject_fwd, subject, let_body_html, let_body_plain, _id, next_id, prev_id, quote_string, resent_comment, resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, reply_to, hasHtml, date_full, is_replied, is_forwarded, is_flagged, is_unreaded,account) SELECT mail_message_content.to_list,          mail_message_content.attachlinks_duedate,   mail_message_content.attachlinks_group_id,  mail_message_content.copy, mail_message_content.`from`,           mail_message_content.from_full,            mail_message_content.`to`,                   mail_message_content.subject_re, mail_message_content.subject_fwd,      mail_message_content.subject,               mail_message_content.let_body_html,         mail_message_content.let_body_plain,mail_message_content._id,              mail_message_content.next_id,               mail_message_content.prev_id,               mail_message_content.quote_string,     mail_message_content.resent_comment,   mail_message_content.resent_date,           mail_message_content.resent_from,           mail_message_content.resent_to,mail_message_content.reply_all_cc,     mail_message_content.reply_all_to,          mail_message_content.reply_to,              mail_message_content.hasHtml, mail_message_content.date_full,        mail_message_content.is_replied,            mail_message_content.is_forwarded,          mail_message_content.is_flagged, mail_message_content.is_unreaded,      mail_message.account FROM mail_message_content INNER JOIN mail_message ON mail_message_content.id = mail_message.id;");
        logCount(db, "mail_message_content_copy");
        // Attachment rows name their content row by its old `id`, so they are repointed to the new
        // one while both tables exist, as From54To55Fixed does; the column differs per table.
        From54To55Fixed.updateAttachments(db, "mais_attachments", "mMessageContent_id");
        From54To55Fixed.updateAttachments(db, "mais_attachlinks", "messageContent_id");
        From54To55Fixed.updateAttachments(db, "mails_cloud_attachments", "messageContent");
        // The old table can only be dropped once updateAttachments is done, since its lookups read
        // the old rows by their old id.
        db.execSQL("DROP TABLE mail_message_content;");
        db.execSQL("ALTER TABLE mail_message_content_copy RENAME TO mail_message_content;");
    }

    private void logCount(SQLiteDatabase db, String table) {
        Cursor cursor = null;
        try {
            // The table name is concatenated because SQLite binds only values, not identifiers, to
            // ? placeholders.
            cursor = db.rawQuery("SELECT count(*) FROM " + table + ";", null);
            cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
