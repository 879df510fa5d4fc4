/*
 * Loads a page of messages from one folder of one account, highest id first, with limit and offset
 * taken from the params. Before querying, it reads the folder row to get its stored last-message
 * id. When that id is present, only messages whose id is at or above it are kept. The response
 * carries the list and its size. After that, a use-case event is logged unless the context is a
 * DetachedContext.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AnalyticsLoggerProvider;
import unnamed.CommandStatusUtils;
import unnamed.DetachedContext;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logTag = "LoadMails", logLevel = Level.D)
public class LoadMails extends CommandStatusUtils<LoadMailsParams<Long>, MailMessage, Integer> {

    public LoadMails(Context context, LoadMailsParams<Long> selector) {
        super(context, MailMessage.class, selector);
    }

    @Override
    @UseCaseAnalytics
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao)
            throws SQLException {
        QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
        // Descending "_id" order puts the highest ids on the page with offset 0. For example,
        // limit 20 with offset 40 returns the third group of twenty.
        queryBuilder
                .orderBy("_id", false)
                .limit(Long.valueOf(getParams().getLimit()))
                .offset(Long.valueOf(getParams().getOffset()));
        // A missing folder row yields null, which leaves the lower bound off the query.
        String lastMessageDbId = findLastMessageId();
        Where<MailMessage, Integer> where = queryBuilder
                .where()
                .eq("mFolder", getParams().getContainerId())
                .and()
                .eq("account", getParams().getAccount());
        // The bound is added to the same Where as the folder and account conditions, joined by
        // and().
        if (lastMessageDbId != null) {
            where.and().ge("_id", lastMessageDbId);
        }
        List<MailMessage> loadedMessages = dao.query(queryBuilder.prepare());
        // The response carries the loaded messages and their count.
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response =
                new AsyncDbHandler.CommonResponse<>(loadedMessages, loadedMessages.size(), null);
        // Logging runs only after the query has succeeded, because an SQLException leaves the
        // method before this point.
        if (!(getContext() instanceof DetachedContext)) {
            AnalyticsLoggerProvider
                    .getAnalyticsLogger(getContext())
                    .logUseCase(MailListUseCase.LOADMAILS_ONCOMPLETE, String.valueOf(""));
        }
        return response;
    }

    private String findLastMessageId() throws SQLException {
        List<MailBoxFolder> folders =
                getDao(MailBoxFolder.class)
                        .queryBuilder()
                        .where()
                        .eq("_id", getParams().getContainerId())
                        .and()
                        .eq("account", getParams().getAccount())
                        .query();
        // Guards both a null list and an empty one. If several rows match, only the first row's
        // last-message id is used.
        return folders != null && folders.size() != 0 ? folders.get(0).getLastMessageId() : null;
    }

}
