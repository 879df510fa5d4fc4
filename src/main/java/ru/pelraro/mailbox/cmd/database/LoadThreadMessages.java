/*
 * Loads a page of messages belonging to one thread, identified by the container id, in one
 * account, highest id first. Messages in the trash, spam, drafts or archive folders are excluded.
 * Paging comes from the params' limit and offset, and the response carries the list and its size.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.CommandStatusUtils;

public class LoadThreadMessages extends CommandStatusUtils<LoadMailsParams<String>, MailMessage, Integer> {

    public LoadThreadMessages(Context context, LoadMailsParams<String> selector) {
        super(context, MailMessage.class, selector);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao)
            throws SQLException {
        // Limit and offset apply after the folder exclusions. A page of limit N therefore holds up
        // to N messages from other folders. For example, offset 10 skips the ten highest-id
        // messages that remain.
        QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
        // messages from these folders are left out of the thread
        queryBuilder
                .orderBy("_id", false)
                .limit(Long.valueOf(getParams().getLimit()))
                .offset(Long.valueOf(getParams().getOffset()))
                .where()
                .eq("mail_thread_id", getParams().getContainerId())
                .and()
                .eq("account", getParams().getAccount())
                .and()
                .ne("mFolder", MailBoxFolder.FOLDER_ID_TRASH)
                .and()
                .ne("mFolder", MailBoxFolder.FOLDER_ID_SPAM)
                .and()
                .ne("mFolder", MailBoxFolder.FOLDER_ID_DRAFTS)
                .and()
                .ne("mFolder", MailBoxFolder.FOLDER_ID_ARCHIVE);
        List<MailMessage> loaded = dao.query(queryBuilder.prepare());
        // The size passed alongside the list is the count on this page only, not the thread's
        // total.
        return new AsyncDbHandler.CommonResponse<>(loaded, loaded.size(), null);
    }
}
