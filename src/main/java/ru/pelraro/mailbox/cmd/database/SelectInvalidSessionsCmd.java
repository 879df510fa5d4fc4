/*
 * Reads every row of the Session table on the database pool and returns them unfiltered.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Session;

import unnamed.CommandStatusUtils;

/**
 * Give me a call without any params, i'll give you list of all sessions
 */
@ExecutionPool(pool = "DATABASE")
public class SelectInvalidSessionsCmd extends CommandStatusUtils<Void, Session, String> {

	public SelectInvalidSessionsCmd(Context context) {
		// The parameter type is Void, so null is passed as the params.
		super(context, Session.class, null);
	}

	@Override
	public AsyncDbHandler.CommonResponse<Session, String> request(Dao<Session, String> dao) throws SQLException {
		// No condition is applied, so the result holds every stored session whatever its state,
		// all loaded into memory at once.
		return new AsyncDbHandler.CommonResponse<Session, String>(dao.queryForAll());
	}
}
