/*
 * Adds a to_full text column to mail_message and deletes every message stored in folders 500000
 * and 500001.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From33To34", logLevel = Level.V)
public class From33To34 implements Migration {
	@Override
	public void migrate(SQLiteDatabase database) throws SQLException {
		database.execSQL("ALTER TABLE 'mail_message' ADD COLUMN to_full VARCHAR;");

		// Removes only rows of mail_message; this step leaves mail_message_content alone.
		database.execSQL("DELETE FROM 'mail_message' WHERE mFolder = 500000;");
		database.execSQL("DELETE FROM 'mail_message' WHERE mFolder = 500001;");
	}
}
