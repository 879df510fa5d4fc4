/*
 * Template for commands that change messages. Subclasses apply their row changes in buildResult
 * and return a ChangeBatch. request then passes that batch to the thread and mail update,
 * recomputes the account's unread count and updates folders, all for the current account login and
 * in that order. An SQLException from any step is printed and returned inside the response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.ChangeBatch;
import unnamed.MailboxContextParams;

@ExecutionPool(pool = "DATABASE")
abstract public class UpdateMailMessageBase<P extends MailboxContextParams> extends BaseThreadsAndMailsDbCmd<P, MailMessage, Integer> {

    protected UpdateMailMessageBase(Context context, P params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        try {
            ChangeBatch result = buildResult(dao);

            // The login taken from the mailbox context's profile identifies the account for all
            // three follow-up updates.
            final String account = getParams().getMailboxContext().getProfile().getLogin();
            updateThreadsAndMails(result, account);
            updateAccountUnreadCount(account);
            updateFolders(result, account);

            return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(result, getUndoInfo());
        } catch (SQLException e) {
            e.printStackTrace();
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

    /**
     * Runs first, before any follow-up update, and must both write the message rows and describe
     * what changed.
     */
    abstract protected ChangeBatch buildResult(Dao<MailMessage, Integer> dao) throws SQLException;

}
