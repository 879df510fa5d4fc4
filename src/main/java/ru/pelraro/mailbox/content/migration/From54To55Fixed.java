/*
 * Performs the same rebuild of mail_message_content as From54To55 and holds the attachment
 * repointing that both classes call. updateAttachments walks every row of one attachment table and
 * passes its stored content id to getNewMessageContentId. That method reads the server `_id` of
 * the row in the old table and hands it, with the old id, to getMessageContentRowId, which finds
 * the matching row in mail_message_content_copy. Rows that resolve are updated to the new id and
 * the rest are deleted. Both tables must exist while this runs, so it has to come between the
 * INSERT into the copy and the DROP of the old table.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = From54To55Fixed.LOG_TAG)
public class From54To55Fixed implements Migration {

    protected static final String LOG_TAG = "From54To55Fixed";

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        //Add 'account' field to mail_message_content
        db.execSQL("CREATE TABLE IF NOT EXISTS `mail_message_content_copy` (`to_list` VARCHAR , `account` VARCHAR , `attachlinks_duedate` VARCHAR , `attachlinks_group_id` VARCHAR , `copy` VARCHAR , `from` VARCHAR , `from_full` VARCHAR , `to` VARCHAR , `subject_re` VARCHAR , `subject_fwd` VARCHAR , `subject` VARCHAR , `let_body_html` VARCHAR , `let_body_plain` VARCHAR , `_id` VARCHAR , `next_id` VARCHAR , `prev_id` VARCHAR , `quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , `resent_from` VARCHAR , `resent_to` VARCHAR , `reply_all_cc` VARCHAR , `reply_all_to` VARCHAR , `reply_to` VARCHAR , `hasHtml` INTEGER , `date_full` BIGINT , `is_replied` SMALLINT , `is_forwarded` SMALLINT , `is_flagged` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_unreaded` SMALLINT , UNIQUE (`account`,`_id`) ) ");
        logCount(db, "mail_message_content");
        // Each copied row gets a fresh autoincrement `id`. Content rows with no mail_message of
        // the same id are not copied, so their attachments are deleted later.
        db.execSQL("INSERT INTO mail_message_content_copy (to_list, attachlinks_duedate, attachlinks_group_id, copy, 'from', from_full, 'to', subject_re, subject_fwd, subject, let_body_html, let_body_plain, _id, next_id, prev_id, quote_string, resent_comment, resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, reply_to, hasHtml, date_full, is_replied, is_forwarded, is_flagged, is_unreaded,account) SELECT mail_message_content.to_list,          mail_message_content.attachlinks_duedate,   mail_message_content.attachlinks_group_id,  mail_message_content.copy, mail_message_content.`from`,           mail_message_content.from_full,            mail_message_content.`to`,                   mail_message_content.subject_re, mail_message_content.subject_fwd,      mail_message_content.subject,               mail_message_content.let_body_html,         mail_message_content.let_body_plain,mail_message_content._id,              mail_message_content.next_id,               mail_message_content.prev_id,               mail_message_content.quote_string,     mail_message_content.resent_comment,   mail_message_content.resent_date,           mail_message_content.resent_from,           mail_message_content.resent_to,mail_message_content.reply_all_cc,     mail_message_content.reply_all_to,          mail_message_content.reply_to,              mail_message_content.hasHtml, mail_message_content.date_full,        mail_message_content.is_replied,            mail_message_content.is_forwarded,          mail_message_content.is_flagged, mail_message_content.is_unreaded,      mail_message.account FROM mail_message_content INNER JOIN mail_message ON mail_message_content.id = mail_message.id;");
        logCount(db, "mail_message_content_copy");
        // The third argument is the column in each table that holds the content row's id; it
        // differs per table.
        updateAttachments(db, "mais_attachments", "mMessageContent_id");
        updateAttachments(db, "mais_attachlinks", "messageContent_id");
        updateAttachments(db, "mails_cloud_attachments", "messageContent");
        db.execSQL("DROP TABLE mail_message_content;");
        db.execSQL("ALTER TABLE mail_message_content_copy RENAME TO mail_message_content;");
    }

    /**
     * Resolves each attachment row in turn. Example: a row with `_id` a1 and content column 7,
     * where old content row 7 has `_id` m42 and message 7 has account u@x, is set to the id of the
     * copy row (m42, u@x), say 3. If either lookup finds nothing, the row is deleted.
     */
    static void updateAttachments(SQLiteDatabase db, String table, String mMessageContentRow) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * from " + table, null);
            if (cursor.moveToFirst()) {
                do {
                    // getColumnIndex returns -1 for a missing column, which makes getString throw,
                    // so each table passed in must have an `_id` column and the named content
                    // column.
                    String rowId = cursor.getString(cursor.getColumnIndex("_id"));

                    String messageContentRowId = cursor.getString(cursor.getColumnIndex(mMessageContentRow));
                    int newContentId = getNewMessageContentId(db,messageContentRowId);
                    // -1 comes from either lookup failing, for instance when the content row was
                    // skipped by the INNER JOIN and so has no copy.
                    if(newContentId == -1) {
                        db.execSQL("DELETE FROM "+table+" WHERE _id = ?",new String[]{rowId});
                    } else {
                        // Table and column names are concatenated since only values can be bound;
                        // the new id is bound as a string.
                        db.execSQL("UPDATE "+table+" SET "+mMessageContentRow+" = ? WHERE _id = ?",new String[]{String.valueOf(newContentId), rowId});
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the old mail_message_content by its autoincrement id, so it only works before that
     * table is dropped. A null old_id becomes the string "null" through String.valueOf, matches no
     * row and yields -1.
     */
    private static int getNewMessageContentId(SQLiteDatabase db, String old_id) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * from mail_message_content WHERE mail_message_content.id = ?", new String[]{String.valueOf(old_id)});
            if(cursor.moveToFirst()) {
                String _id = cursor.getString(cursor.getColumnIndex("_id"));
                // Looks up the copy by `_id` and by the account of the old row's message.
                return getMessageContentRowId(db, _id, old_id);
            } else {
                return -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the new autoincrement `id` for a server `_id` in the copy table, limited to the
     * account of the message with the old content id, or -1 when none matches.
     */
    private static int getMessageContentRowId(SQLiteDatabase db, String _id, String old_id) {
        Cursor cursor = null;
        try {
            // `IS` makes a NULL account in the copy match a NULL account on the message, which `=`
            // would not. Filtering on mail_message.id = old_id relies on a content row and its
            // message sharing the same id, as in the INSERT join. UNIQUE (`account`,`_id`) leaves
            // at most one match for a non-null account; with NULL accounts several rows can match,
            // and moveToFirst takes the first.
            cursor = db.rawQuery("SELECT mail_message_content_copy.id from mail_message_content_copy INNER JOIN mail_message ON mail_message_content_copy.account IS mail_message.account WHERE mail_message.id = ? AND mail_message_content_copy._id = ?", new String[]{String.valueOf(old_id), String.valueOf(_id)});
            if(cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("id"));
            } else {
                return -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts the rows of the table, moves to the single result row, and closes the cursor in
     * finally.
     */
    private void logCount(SQLiteDatabase db, String table) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT count(*) FROM " + table + ";", null);
            cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
