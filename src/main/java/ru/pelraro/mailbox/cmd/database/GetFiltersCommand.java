/*
 * Loads every filter stored for one account and wraps the whole list in a response. The account is
 * passed as a plain string, and an account with no filters yields an empty list.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class GetFiltersCommand extends CommandStatusUtils<String, Filter, Integer> {

    public GetFiltersCommand(Context context, String account) {
        super(context, Filter.class, account);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
        QueryBuilder<Filter, Integer> filterBuilder = dao.queryBuilder();
        filterBuilder.where().eq("account", getParams()).query();
        // The builder keeps the account condition set on it above, so this query returns only rows
        // of that account.
        List<Filter> filters = filterBuilder.query();
        return new AsyncDbHandler.CommonResponse<>(filters);
    }

}
