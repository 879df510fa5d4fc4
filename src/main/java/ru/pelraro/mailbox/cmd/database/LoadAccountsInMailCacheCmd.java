/*
 * Loads every stored MailboxProfile except those whose account is marked deleted. request collects
 * the names of accounts of the given type that MailboxProfile.isAccountDeleted reports as deleted.
 * It then queries the profiles whose _id is not among those names.
 */
package ru.pelraro.mailbox.cmd.database;

import android.accounts.Account;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

import unnamed.AccountManagerWrapper;
import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class LoadAccountsInMailCacheCmd extends CommandStatusUtils<Void, MailboxProfile, String> {

    private AccountManagerWrapper authenticator;

    public LoadAccountsInMailCacheCmd(Context context) {
        // Takes no params; the account manager wrapper is obtained from the application context.
        super(context, MailboxProfile.class, null);
        authenticator = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        List<String> deletedEmails = new ArrayList<>();
        for (Account account : authenticator.getAccountsByType("tormail.pelraro.ru")) {
            if (MailboxProfile.isAccountDeleted(authenticator, account.name)) {
                deletedEmails.add(account.name);
            }
        }
        QueryBuilder<MailboxProfile, String> forAllList = dao.queryBuilder();
        // Profile _id values are compared with account names, so only profiles whose id equals a
        // deleted account's name are excluded.
        forAllList.where().notIn("_id", deletedEmails);
        return new AsyncDbHandler.CommonResponse<>(forAllList.query());
    }
}
