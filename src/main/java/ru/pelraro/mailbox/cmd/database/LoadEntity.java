/*
 * Base for commands that load one entity by a FilterKey. Subclasses build the query and supply a
 * fallback, and request returns the first row found, or createDefault() when the query returns
 * nothing.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;

import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

public abstract class LoadEntity<ID extends Comparable<ID>, P> extends CommandStatusUtils<FilterKey<ID>, P, Integer> {

	public LoadEntity(Context context, Class<P> persister, FilterKey<ID> Filter) {
		super(context, persister, Filter);
	}

    @Override
    public AsyncDbHandler.CommonResponse<P, Integer> request(Dao<P, Integer> dao) throws SQLException {
		// Rows beyond the first are ignored.
		List<P> list = dao.query(buildQuery(dao).prepare());
		P entity = list.size() == 0 ? createDefault() : list.get(0);
        return new AsyncDbHandler.CommonResponse<>(entity);
    }

	protected abstract QueryBuilder<P, Integer> buildQuery(Dao<P, Integer> dao) throws SQLException;

	protected abstract P createDefault();
}
