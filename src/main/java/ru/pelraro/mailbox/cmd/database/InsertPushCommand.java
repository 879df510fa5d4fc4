/*
 * Saves a new-mail push row with createOrUpdate on the DATABASE execution pool, under
 * SyncCacheController cache control.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.serverapi.request.SyncCacheController;
import ru.pelraro.util.push.NewMailPush;

import unnamed.CacheControl;
import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
@CacheControl(controller = SyncCacheController.class)
public class InsertPushCommand extends CommandStatusUtils<NewMailPush, NewMailPush, Integer> {

	public InsertPushCommand(Context context, NewMailPush params) {
		super(context, NewMailPush.class, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<NewMailPush, Integer> request(Dao<NewMailPush, Integer> push) throws SQLException {
	    // The changed-line count is read and discarded; the response always carries 1.
	    push.createOrUpdate(getParams()).getNumLinesChanged();
		return new AsyncDbHandler.CommonResponse<>(1);
	}
}
