/*
 * Deletes every row of mail_message_content and leaves the table's structure and all other tables
 * unchanged.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From28To29", logLevel = Level.D)
public class From28To29 implements Migration {

	@Override
	public void migrate(SQLiteDatabase database) throws SQLException {
		database.execSQL("DELETE FROM 'mail_message_content';");
	}

}
