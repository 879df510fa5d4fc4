/*
 * Base open helper that sets a delete-mode rollback journal and secure_delete on each connection.
 * When a writable database is opened, it runs VACUUM at most once per period per database path.
 * The last vacuum time is kept in the "vacuum_log" preferences under the URI-encoded path. The
 * first open only records the current time.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SecureOrmLiteSqliteOpenHelper")
public abstract class SecureOrmLiteSqliteOpenHelper extends CachedDaoSqliteOpenHelper {

	private static final String PREFS_NAME = "vacuum_log";
	/**
	 * 24 hours, that is 86,400,000 ms.
	 */
	private static final long VACUUM_PERIOD_MS = 24 * 60 * 60 * 1000;
	private final SharedPreferences mSharedPreferences;

	public SecureOrmLiteSqliteOpenHelper(Context context, String databaseName,
										 SQLiteDatabase.CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);

		mSharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		setPragma(db, "journal_mode", "delete");
		setPragma(db, "secure_delete", "true");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		checkVacuum(db);
	}

	private void setPragma(SQLiteDatabase db, final String pragma, final String value) {
		final String query = String.format("PRAGMA %s = %s", pragma, value);
		try {
			runRawQuery(db, query);
		} catch (SQLiteException e) {
			String.format("Pragma %s cannot be set to %s for %s due to exception",
					pragma, value, db.getPath());
		}
	}

	private void checkVacuum(SQLiteDatabase db) {
		// Read-only databases are skipped, because VACUUM rewrites the file.
		if (!db.isReadOnly() && isItTimeToPerformVacuum(db)) {
			performVacuum(db);
		}
	}

	private void performVacuum(SQLiteDatabase db) {
		final String dbName = db.getPath();
		final long start = System.currentTimeMillis();
		try {
			runRawQuery(db, "VACUUM");
		} catch (SQLiteException e) {
			return;
		} finally {
			// Runs even when VACUUM throws, so a failed attempt waits a full period instead of
			// being retried on every open.
			markVacuumAsDone(db);
		}
	}

	private boolean isItTimeToPerformVacuum(SQLiteDatabase db) {
		final long lastVacuum = mSharedPreferences.getLong(getEncodedDbName(db), 0L);
		// A missing key reads as 0. For example, a first open at time T only records T, and the
		// first vacuum happens on the first open at or after T plus 86,400,000 ms.
		if (lastVacuum == 0L) {
			markVacuumAsDone(db);
			return false;
		}

		return System.currentTimeMillis() - lastVacuum >= VACUUM_PERIOD_MS;
	}

	private void markVacuumAsDone(SQLiteDatabase db) {
		mSharedPreferences.edit().putLong(getEncodedDbName(db), System.currentTimeMillis()).apply();
	}

	private String getEncodedDbName(SQLiteDatabase db) {
		// Uri.encode turns the path's slashes into escapes, so the full path can serve as a single
		// preferences key.
		return Uri.encode(db.getPath());
	}

	private void runRawQuery(SQLiteDatabase db, final String query) {
		// Moving the cursor makes the statement actually execute, and the cursor is closed even if
		// that step throws.
		Cursor cursor = db.rawQuery(query, null);
		try {
			cursor.moveToFirst();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
