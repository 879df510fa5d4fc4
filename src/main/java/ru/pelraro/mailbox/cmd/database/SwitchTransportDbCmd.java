/*
 * Clears profile data through ClearProfileDataCommand and then writes the given profile back with
 * an update.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SwitchTransportDbCmd extends ClearProfileDataCommand {

    public SwitchTransportDbCmd(Context context, MailboxProfile mailboxProfile) {
        super(context, mailboxProfile);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> profileDao) throws SQLException {
        AsyncDbHandler.CommonResponse<MailboxProfile, String> commonResponse = super.request(profileDao);
        // The update runs only after the parent step returned a non-null, non-failed response, and
        // the count becomes the parent's count plus the updated rows, so 5 plus 1 gives 6.
        // Otherwise the parent's response is returned unchanged.
        if (commonResponse != null && !commonResponse.isFailed()) {
            return new AsyncDbHandler.CommonResponse<>(commonResponse.getCount() + profileDao.update(getParams()));
        }
        return commonResponse;
    }
}
