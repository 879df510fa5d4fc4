/*
 * Resets session storage: it empties sessions, adds six text columns to it and clears
 * active_session on every account.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From29to30", logLevel = Level.V)
public class From29To30 implements Migration {

	@Override
	public void migrate(SQLiteDatabase database) throws SQLException {
		// The rows are removed before the columns are added, so no surviving session ever has NULL
		// in the new columns.
		database.execSQL("DELETE FROM 'sessions';");
		database.execSQL("ALTER TABLE 'sessions' ADD COLUMN signBounceMsg VARCHAR;");
		database.execSQL("ALTER TABLE 'sessions' ADD COLUMN signMoveMsg VARCHAR;");
		database.execSQL("ALTER TABLE 'sessions' ADD COLUMN signSentMsg VARCHAR;");
		database.execSQL("ALTER TABLE 'sessions' ADD COLUMN tokenBounceMsg VARCHAR;");
		database.execSQL("ALTER TABLE 'sessions' ADD COLUMN tokenMoveMsg VARCHAR;");
		database.execSQL("ALTER TABLE 'sessions' ADD COLUMN tokenSentMsg VARCHAR;");
		// Runs in the same migration that empties sessions, so no account keeps an active_session
		// value from the cleared table.
		database.execSQL("UPDATE 'accounts' SET active_session = NULL;");
	}

}
