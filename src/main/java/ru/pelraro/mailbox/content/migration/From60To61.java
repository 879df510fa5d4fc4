/*
 * Rebuilds mail_message_content with a fixed column list, which removes every other column, such
 * as webview_width_port and webview_width_land added by From57To58. The rows are copied into a
 * temporary table declared with those columns, the old table is dropped, and the temporary one is
 * renamed in its place.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = From60To61.LOG_TAG)
public class From60To61 extends MigrationWithContext implements Migration {

    protected static final String LOG_TAG = "From60To61";

    protected From60To61(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        deleteUnusedColumndsFromTable(db, MailMessageContent.class);
    }

    private void deleteUnusedColumndsFromTable(SQLiteDatabase db, Class modelClass) throws SQLException {

        final String oldTable = "mail_message_content";
        final String tmpTable = oldTable + "_andmail_3670";

        //create table with only allowed column
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + tmpTable
                + "` (`to_list` VARCHAR , `account` VARCHAR , `attachlinks_duedate` VARCHAR , `attachlinks_group_id` VARCHAR , " +
                "`copy` VARCHAR , `from` VARCHAR , `from_full` VARCHAR , `to` VARCHAR , `subject_re` VARCHAR , `subject_fwd` VARCHAR " +
                ", `subject` VARCHAR , `let_body_html` VARCHAR , `let_body_plain` VARCHAR , `_id` VARCHAR , `reply_to` VARCHAR , `next_id` VARCHAR , " +
                "`prev_id` VARCHAR , `quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , `resent_from` VARCHAR , " +
                "`resent_to` VARCHAR , `reply_all_cc` VARCHAR , `reply_all_to` VARCHAR , `hasHtml` INTEGER , `date_full` BIGINT , " +
                "`is_replied` SMALLINT , `is_forwarded` SMALLINT , `is_flagged` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_unreaded` SMALLINT , " +
                "UNIQUE (`account`,`_id`) ) ");

        //insert data to new table
        final String fieldsList = fieldsList();

        StringBuilder insertBuilder = new StringBuilder();
        insertBuilder.append("INSERT INTO ").append(tmpTable).append(" (").append(fieldsList).append(") SELECT ")
                .append(fieldsList).append(" FROM ").append(oldTable);
        insertBuilder.append(";");
        // Fails if the old table lacks any listed column or holds duplicate (`account`,`_id`)
        // pairs.
        db.execSQL(insertBuilder.toString());

        //drop old table
        db.execSQL("DROP TABLE " + oldTable + ";");
        //rename new table
        db.execSQL("ALTER TABLE " + tmpTable + " RENAME TO " + oldTable + ";");
    }

    /**
     * Every name must exist in both tables; `from` and `to` are backquoted because they are SQL
     * keywords.
     */
    private String fieldsList() {
        return "`to_list`, `account`, `attachlinks_duedate`, `attachlinks_group_id`, `copy`, `from`, `from_full`, `to`, `subject_re`, `subject_fwd`, `subject`, `let_body_html`, `let_body_plain`, `_id`, `reply_to`, `next_id`, `prev_id`, `quote_string`, `resent_comment`, `resent_date`, `resent_from`, `resent_to`, `reply_all_cc`, `reply_all_to`, `hasHtml`, `date_full`, `is_replied`, `is_forwarded`, `is_flagged`, `id`, `is_unreaded`";
    }
}
