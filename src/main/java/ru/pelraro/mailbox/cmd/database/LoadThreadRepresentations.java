/*
 * Loads a page of thread representations for one folder, newest "last" value first, keeping only
 * representations whose thread belongs to the account in the params. The account filter is applied
 * through a subquery on the thread table rather than a direct condition. The response carries the
 * list and its size.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import unnamed.CommandStatusUtils;

public class LoadThreadRepresentations extends CommandStatusUtils<LoadMailsParams<Long>, MailThreadRepresentation, Integer> {
    public LoadThreadRepresentations(Context context, LoadMailsParams<Long> params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao)
            throws SQLException {
        // Uses a raw Dao from the inherited getDao. The subquery selects only the "id" column,
        // because ORMLite's in() with a subquery needs exactly one selected column.
        Dao threadDao = getDao(MailThread.class);
        QueryBuilder subquery = threadDao.queryBuilder();
        subquery.selectColumns("id").where().eq("account", getParams().getAccount());
        QueryBuilder<MailThreadRepresentation, Integer> queryBuilder = dao.queryBuilder();
        // Limit and offset apply to the filtered result. For example, limit 50 with offset 50
        // gives the second fifty by "last".
        queryBuilder
                .orderBy("last", false)
                .limit(Long.valueOf(getParams().getLimit()))
                .offset(Long.valueOf(getParams().getOffset()))
                .where()
                .eq("folder_id", getParams().getContainerId())
                .and()
                .in("mail_thread", subquery);
        List<MailThreadRepresentation> loaded = dao.query(queryBuilder.prepare());
        return new AsyncDbHandler.CommonResponse<>(loaded, loaded.size(), null);
    }
}
