/*
 * Counts the stored messages whose mFolder equals the filter key's id and whose account equals its
 * account. It runs on the DATABASE pool and returns the count inside the response.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

@ExecutionPool(pool = "DATABASE")
public class MessagesCountInFolderCommand extends CommandStatusUtils<FilterKey, MailMessage, Integer> {

    public MessagesCountInFolderCommand(Context context, FilterKey params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        final QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
        // ORMLite's countOf needs a prepared query marked as a count, so the flag must be set
        // before prepare.
        queryBuilder.setCountOf(true);
        final Where<MailMessage, Integer> where = queryBuilder.where();
        where.eq("mFolder", getParams().getId()).and().eq("account", getParams().getAccount());
        // The long count is narrowed to int for the response.
        int count = (int) dao.countOf(queryBuilder.prepare());
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(count);
    }
}
