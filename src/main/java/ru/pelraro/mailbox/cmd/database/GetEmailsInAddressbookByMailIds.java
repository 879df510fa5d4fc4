/*
 * Collects the sender addresses of specific messages of one account, on the DATABASE pool.
 * collectEmails overrides the base hook: it gets the DAO and the message ids, loads the matching
 * messages and turns them into a set of sender emails.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.MailMessage;

@ExecutionPool(pool = "DATABASE")
public class GetEmailsInAddressbookByMailIds extends GetEmailsInAddressbookBase<GetEmailsInAddressbookBase.AddressbookParams> {

    public GetEmailsInAddressbookByMailIds(Context context, AddressbookParams params) {
        super(context, params);
    }

    @Override
    protected Set<String> collectEmails(Dao<MailMessage, Integer> dao, String... ids) throws SQLException {
        // A HashSet drops duplicates, so several messages from one sender yield a single address.
        Set<String> emails = new HashSet<>();
        QueryBuilder<MailMessage, Integer> mailQuery = dao.queryBuilder();
        // The account match on the params key keeps ids that belong to another account from being
        // picked up, and in() receives the ids as separate values.
        mailQuery.where().eq("account", getParams().getKey()).and().in("_id", (Object[])ids);
        List<MailMessage> messages = mailQuery.query();
        for (MailMessage message : messages) {
            emails.add(getSenderEmail(message));
        }
        return emails;
    }

}
