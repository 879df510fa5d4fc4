/*
 * Loads every message of the current account whose changes column is not zero, and returns them
 * together with their count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.CommandStatusUtils;
import unnamed.MailboxContextParams;

public class SelectChangedMessagesCommand extends CommandStatusUtils<MailboxContextParams, MailMessage, Integer> {

	public SelectChangedMessagesCommand(Context context, MailboxContextParams param) {
		super(context, MailMessage.class, param);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
		// Any nonzero changes value qualifies, whatever its bits; the account is the profile login
		// of the mailbox context in the params.
		List<MailMessage> result = dao.queryBuilder().where().ne("changes", 0)
				.and().eq("account", getParams().getMailboxContext().getProfile().getLogin()).query();
		// The count is the list size, and the third argument is left null.
		return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(result, result.size(), null) ;
	}
}
