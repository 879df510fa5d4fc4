/*
 * Data access for mail threads keyed by string id; refresh reloads the given ids with
 * queryIgnoreCacheByIds and passes the result to the base notifyUpdated.
 */
package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.MailThread;

public class MailThreadsDao extends UpdatableObjectsDao<MailThread, String> {

    public MailThreadsDao(ConnectionSource connectionSource, Class<MailThread> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void refresh(List<String> ids) throws SQLException {
        List<MailThread> mailThreads = queryIgnoreCacheByIds(ids);
        super.notifyUpdated(mailThreads);
    }
}
