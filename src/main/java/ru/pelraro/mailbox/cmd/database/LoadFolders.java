/*
 * Lists the folders of one account, with the selector string used as the account value. request
 * first lets subclasses change the builder through prepareQuery, then opens the where clause and
 * adds the account condition. It then passes the Where through prepareWhere for further conditions
 * before running the query. The result is wrapped unmodifiable, so callers cannot alter the
 * returned list.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class LoadFolders extends CommandStatusUtils<String, MailBoxFolder, Integer> {

    public LoadFolders(Context context, String selector) {
        super(context, MailBoxFolder.class, selector);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao)
            throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
        // The hook runs before where() is opened, so ordering or limits a subclass sets are on the
        // same builder that gets queried.
        queryBuilder = prepareQuery(queryBuilder);
        Where<MailBoxFolder, Integer> where = queryBuilder.where();
        where.eq("account", getParams());
        return new AsyncDbHandler.CommonResponse<>(Collections.unmodifiableList(prepareWhere(where).query()));
    }

    protected QueryBuilder<MailBoxFolder, Integer> prepareQuery(QueryBuilder<MailBoxFolder, Integer> queryBuilder) {
        return queryBuilder;
    }

    /**
     * The account eq is already present, so conditions a subclass adds here need to be joined with
     * and() or or().
     */
    protected Where<MailBoxFolder, Integer> prepareWhere(Where<MailBoxFolder, Integer> where) throws SQLException {
        return where;
    }
}
