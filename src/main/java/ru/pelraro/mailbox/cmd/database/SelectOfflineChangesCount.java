/*
 * Counts pending local changes for the current profile's account by adding up three counts. These
 * are messages whose changes value is above 0, thread representations with a nonzero changes value
 * whose thread belongs to the account, and all stored push filter actions. Any SQLException is
 * printed, and the result then becomes 0 instead of a partial sum.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;
import unnamed.MailboxContextParams;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logLevel = Level.V, logTag = "SelectChangedMailsCommand")
public class SelectOfflineChangesCount extends CommandStatusUtils<MailboxContextParams, MailMessage, Integer> {

    public SelectOfflineChangesCount(Context context, MailboxContextParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> result;
        try {
            String account = getParams().getMailboxContext().getProfile().getLogin();
            int count = countChangedMessages(dao, account);
            // For example, 3 changed messages, 2 changed thread representations and 1 push filter
            // action give 6.
            count += countChangedThreadRepresentations(account);
            count += countPushFilterActions();
            result = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(count);
        } catch (SQLException e) {
            e.printStackTrace();
            result = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0);
        }
        return result;
    }

    private int countChangedThreadRepresentations(String account) throws SQLException {
        // Filters by account indirectly: mail_thread must be one of the thread ids selected by
        // buildThreadIdQuery.
        return (int) getDao(MailThreadRepresentation.class).queryBuilder()
                .where().ne("changes", 0)
                .and()
                .in("mail_thread", buildThreadIdQuery(account))
                .countOf();
    }

    private QueryBuilder<MailThread, String> buildThreadIdQuery(String account) throws SQLException {
        QueryBuilder threadIdQuery = getDao(MailThread.class).queryBuilder();
        threadIdQuery.selectColumns("id").where().eq("account", account);
        return threadIdQuery;
    }

    private int countChangedMessages(Dao<MailMessage, Integer> dao, String account) throws SQLException {
        // setCountOf turns the prepared query into a count, so only the number of matching rows is
        // fetched.
        return (int) dao.countOf(dao.queryBuilder()
                .setCountOf(true)
                .where()
                .gt("changes", 0)
                .and()
                .eq("account", account)
                .prepare());
    }

    /**
     * Counts the whole push filter action table, with no account condition.
     */
    private int countPushFilterActions() throws SQLException {
        return (int) getDao(PushFilterActionEntity.class).countOf();
    }
}
