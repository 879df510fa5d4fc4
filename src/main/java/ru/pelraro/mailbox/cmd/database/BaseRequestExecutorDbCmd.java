/*
 * Base for database commands that hand the actual query to a BaseDaoQuery executor. Each request
 * first gives the executor the DAO and the where clause built by the subclass's getWhere, and only
 * then runs it and returns its response, so subclasses only describe the filter.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;

import unnamed.BaseDaoQuery;
import unnamed.CommandStatusUtils;

public abstract class BaseRequestExecutorDbCmd<P, T, ID, B extends StatementBuilder<T, ID>> extends CommandStatusUtils<P, T, ID> {

	private final BaseDaoQuery<T, ID, B> executor;

	public BaseRequestExecutorDbCmd(Context context, Class<T> aClass, P params, BaseDaoQuery<T, ID, B> executor) {
		super(context, aClass, params);
		this.executor = executor;
	}

	@Override
	public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException {
		prepareRequest(dao);
		return executor.execute();
	}

	protected abstract Where<T, ID> getWhere() throws SQLException;

	protected void prepareRequest(Dao<T, ID> dao) throws SQLException {
		executor.setDao(dao);
		executor.setWhere(getWhere());
	}
}
