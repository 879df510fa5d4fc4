/*
 * Loads the mailbox profiles whose settings_synced column equals the Boolean passed as params. It
 * then drops each profile whose login lacks the NOTIFICATIONS feature according to
 * CommonDataManager, and returns the remaining list.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.CommandStatusUtils;

public class SelectAccountWithSyncedStatus extends CommandStatusUtils<Boolean, MailboxProfile, String> {
    public SelectAccountWithSyncedStatus(Context context, @NonNull Boolean synced) {
        super(context, MailboxProfile.class, synced);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        List<MailboxProfile> list = dao.queryBuilder().where().eq("settings_synced", getParams()).query();
        filterSupportedAccounts(list);
        return new AsyncDbHandler.CommonResponse<>(list);
    }

    private void filterSupportedAccounts(List<MailboxProfile> list) {
        CommonDataManager dataManager = CommonDataManager.from(getContext());
        // Iterates over a copy so removing from list does not disturb the loop; list.remove drops
        // the first profile equal to the one checked.
        for (MailboxProfile profile : new ArrayList<>(list)) {
            if (!dataManager.isFeatureSupported(profile.getLogin(), MailFeature.NOTIFICATIONS)) {
                list.remove(profile);
            }
        }
    }
}
