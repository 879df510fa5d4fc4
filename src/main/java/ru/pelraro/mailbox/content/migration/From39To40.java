/*
 * Clears the reply and forward plain-text body columns in every mail_message_content row, leaving
 * all other columns and rows as they were.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From39To40")
public class From39To40 implements Migration {

	@Override
	public void migrate(final SQLiteDatabase db) throws SQLException {
		db.execSQL("UPDATE 'mail_message_content' SET let_body_re_plain = NULL, let_body_fwd_plain = null;");
	}
}
