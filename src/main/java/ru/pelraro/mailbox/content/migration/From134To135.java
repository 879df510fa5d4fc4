/*
 * Runs three statements in a fixed order on mail_message_content and mail_message. The delete
 * pairs content rows with their messages on both _id and account, and the following update zeroes
 * has_content for that same folder, so the flag no longer claims content that was just removed.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Adds the blind_copy column and drops the stored content of messages in folder 500001.
 */
public class From134To135 implements Migration {

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		// Existing rows receive the empty string through the column default, not NULL.
		db.execSQL("ALTER TABLE mail_message_content ADD COLUMN blind_copy VARCHAR default '';");
		db.execSQL("DELETE FROM `mail_message_content` WHERE EXISTS (SELECT * FROM `mail_message` WHERE `mFolder` = 500001"
				+ " AND mail_message._id = mail_message_content._id AND mail_message.account = mail_message_content.account)");
		db.execSQL("UPDATE `mail_message` SET `has_content` = 0 WHERE `mFolder` = 500001");
	}
}
