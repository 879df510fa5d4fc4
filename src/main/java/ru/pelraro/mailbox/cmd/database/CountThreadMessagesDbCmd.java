/*
 * Counts the messages whose mail_thread_id equals the params key and whose account equals the
 * params account, returning the count as an int.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.AccountKeyParams;

public class CountThreadMessagesDbCmd extends BaseThreadsAndMailsDbCmd<AccountKeyParams<String>, MailMessage, String> {
    public CountThreadMessagesDbCmd(Context context, AccountKeyParams<String> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        // Both conditions must hold, so a thread id shared between accounts counts only the
        // messages of the requested account.
        long countOf = dao.queryBuilder().where().eq("mail_thread_id", getParams().getKey()).and().eq("account",
                getParams().getAccount()).countOf();
        return new AsyncDbHandler.CommonResponse<MailMessage, String>((int) countOf);
    }
}
