/*
 * Clears letter_date to NULL in every mail_message row, since the UPDATE has no WHERE clause.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class From131To132 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("UPDATE `mail_message` SET `letter_date`=NULL;");
    }
}
