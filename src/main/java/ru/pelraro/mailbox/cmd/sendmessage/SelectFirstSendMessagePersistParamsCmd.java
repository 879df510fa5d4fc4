package ru.pelraro.mailbox.cmd.sendmessage;

import android.accounts.Account;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

import unnamed.AccountManagerWrapper;
import unnamed.CommandStatusUtils;

/**
 * Picks the oldest queued send-params row, by lowest id, that is neither being edited nor failed.
 * It is returned only if its account is still on the device.
 */
public class SelectFirstSendMessagePersistParamsCmd extends CommandStatusUtils<Void, SendMessagePersistParamsImpl, Long> {

    public SelectFirstSendMessagePersistParamsCmd(Context context) {
        super(context, SendMessagePersistParamsImpl.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        QueryBuilder<SendMessagePersistParamsImpl, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.orderBy("id", true);
        queryBuilder.where().notIn("state", SendMessageState.EDIT, SendMessageState.ERROR);
        SendMessagePersistParamsImpl result = queryBuilder.queryForFirst();
        // When the oldest row belongs to an inactive account, the count is 0 and no later row is
        // tried, so that row keeps the queue blocked until it is removed.
        if (result != null && isAccountActive(result.getLogin())) {
            return new AsyncDbHandler.CommonResponse<>(result, 1);
        }
        return new AsyncDbHandler.CommonResponse<>(0);
    }

    private boolean isAccountActive(String login) {
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(getContext());
        Account[] accounts = accountManager.getAccountsByType("tormail.pelraro.ru");
        for (Account onDeviceAccount : accounts) {
            // The account must be present under this account type and must not be marked deleted.
            if (onDeviceAccount.name.equals(login) && !MailboxProfile.isAccountDeleted(accountManager, login)) {
                return true;
            }
        }
        return false;
    }
}
