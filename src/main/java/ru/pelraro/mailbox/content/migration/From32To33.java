/*
 * Adds a has_content column to mail_message, runs two updates on it that test content, and then
 * empties content on every row.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "32To33 migration", logLevel = Level.V)
public class From32To33 implements Migration {

	@Override
	public void migrate(SQLiteDatabase database) throws SQLException {
		database.execSQL("ALTER TABLE 'mail_message' add column has_content BOOLEAN;");
		database.execSQL("UPDATE 'mail_message' SET has_content = 'TRUE' WHERE content <> NULL;");
		database.execSQL("UPDATE 'mail_message' SET has_content = 'FALSE' WHERE content = NULL;");
		// Runs last, so both has_content updates still see each row's original content.
		database.execSQL("UPDATE 'mail_message' SET content = NULL;");
	}
}
