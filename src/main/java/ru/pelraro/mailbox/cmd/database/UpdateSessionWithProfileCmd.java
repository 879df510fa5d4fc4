/*
 * Stores a mailbox profile keyed by login while keeping the profiles' order numbers. request
 * updates an existing row in place with its stored order number, or inserts a new one placed after
 * the last profile. An SQLException is returned inside the response instead of being thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logLevel = Level.D, logTag = "UpdateSessionWithProfileCmd")
public class UpdateSessionWithProfileCmd extends CommandStatusUtils<MailboxProfile, MailboxProfile, String> {
    public UpdateSessionWithProfileCmd(Context context, MailboxProfile profile) {
        super(context, MailboxProfile.class, profile);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailboxProfile, String> onExecute() {
        // Only delegates to the base class.
        return super.onExecute();
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        try {
            List<MailboxProfile> mailboxProfiles = dao.queryForAll();
            // Sorting uses MailboxProfile's natural order, and the last element after the sort
            // supplies the base for a new order number.
            Collections.sort(mailboxProfiles);
            final MailboxProfile profile = dao.queryForId(getParams().getLogin());
            if (profile != null) {
                getParams().setOrderNumber(profile.getOrderNumber());
                dao.update(getParams());
            } else {
                if (mailboxProfiles.size() > 0) {
                    final int currentLastProfile = mailboxProfiles.get(mailboxProfiles.size() - 1).getOrderNumber();
                    getParams().setOrderNumber(currentLastProfile + 1);
                }
                dao.create(getParams());
            }
            return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(0);
        } catch (SQLException throwable) {
            return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(throwable);
        }
    }
}
