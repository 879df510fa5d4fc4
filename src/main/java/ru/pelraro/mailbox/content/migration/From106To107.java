/*
 * Replaces NULL formatted_html_body and let_body_html values in mail_message_content with empty
 * strings and leaves non-null values as they are.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From106To107 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("UPDATE `mail_message_content` SET `formatted_html_body` =  '' WHERE formatted_html_body IS NULL;");
        db.execSQL("UPDATE `mail_message_content` SET `let_body_html` =  '' WHERE let_body_html IS NULL;");
    }
}
