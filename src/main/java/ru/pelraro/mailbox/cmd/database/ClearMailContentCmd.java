/*
 * Wipes the mail content database by asking the SqliteHelper from MailContentProvider to clear its
 * tables, running in the DATABASE pool; the given DAO and the Void params are unused.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class ClearMailContentCmd extends CommandStatusUtils<Void, MailboxProfile, Integer> {

	public ClearMailContentCmd(Context context, Void params) {
		super(context, MailboxProfile.class, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailboxProfile, Integer> request(Dao<MailboxProfile, Integer> dao) throws SQLException {
		// The helper must be a SqliteHelper, because the cast throws otherwise.
		SqliteHelper dataBaseHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(getContext(), "tormail.mail.ru.content");
		dataBaseHelper.clearTables();
		// Always returns 1, which is a fixed value rather than a count of cleared rows.
		return new AsyncDbHandler.CommonResponse<MailboxProfile, Integer>(1);
	}
}
