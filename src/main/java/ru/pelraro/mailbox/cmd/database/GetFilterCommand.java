/*
 * Loads one mail filter by id, limited to the account carried in the FilterKey, on the DATABASE
 * pool. The response carries the filter with a count of 1 when it is found, or null with 0
 * otherwise.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;

import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

@ExecutionPool(pool = "DATABASE")
public class GetFilterCommand extends CommandStatusUtils<FilterKey<String>, Filter, Integer> {

    public GetFilterCommand(Context context, FilterKey<String> params) {
        super(context, Filter.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
        QueryBuilder<Filter, Integer> filterBuilder = dao.queryBuilder();
        // Both conditions must hold, so an id that exists only under another account is treated as
        // not found.
        filterBuilder.where().eq("account", getParams().getAccount()).and()
                 .eq("_id", getParams().getId());
        // queryForFirst returns null when no row matches, which selects the empty response below.
        Filter filter = filterBuilder.queryForFirst();
        if (filter != null) {
            return new AsyncDbHandler.CommonResponse<>(filter, 1);
        } else {
            return new AsyncDbHandler.CommonResponse<>(null, 0);
        }
    }

}
