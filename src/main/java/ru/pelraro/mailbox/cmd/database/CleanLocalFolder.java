/*
 * Deletes every local mail message in one folder for one account, with both taken from the
 * FilterKey params. The response carries the number of messages deleted.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.FilterKey;
import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class CleanLocalFolder extends CommandStatusUtils<FilterKey<Long>, MailMessage, Integer> {

	public CleanLocalFolder(Context context, FilterKey<Long> params) {
		super(context, MailMessage.class, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
		int result;
		try {
			// The matching messages are queried first and then deleted as a collection, so the
			// count is the number of rows removed from that list.
			result = dao.delete(dao.queryBuilder().where().eq("mFolder", getParams().getId())
					.and().eq("account", getParams().getAccount())
					.query());
		} catch (SQLException e) {
			// On an SQLException the stack trace is printed and the count becomes 0, the same
			// result as an empty folder.
			e.printStackTrace();
			result = 0;
		}
		return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(result);
	}
}
