/*
 * Reads every stored mailbox profile on the DATABASE pool. No parameter is needed, so null is
 * passed to the base. A subclass can call this request to reuse the full load.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class GetMailboxProfilesCommand extends CommandStatusUtils<Void, MailboxProfile, String> {

    public GetMailboxProfilesCommand(Context context) {
        super(context, MailboxProfile.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        // The query has no filter, so an empty table gives an empty list.
        return new AsyncDbHandler.CommonResponse<>(dao.queryBuilder().query());
    }

}
