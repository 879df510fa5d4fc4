/*
 * Adds a type column to accounts and sets every existing account to 'DEFAULT'. The column has no
 * default, so rows inserted later get NULL unless a type is written.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From37To38", logLevel = Level.D)
public class From37To38 implements Migration {

	@Override
	public void migrate(SQLiteDatabase database) throws SQLException {
		database.execSQL("ALTER TABLE 'accounts' add column type VARCHAR;");
		database.execSQL("UPDATE 'accounts' SET type = 'DEFAULT';");

	}

}
