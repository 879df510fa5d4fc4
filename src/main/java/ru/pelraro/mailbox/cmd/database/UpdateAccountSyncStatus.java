/*
 * Sets the settings_synced column to one boolean for every MailboxProfile row whose _id is in a
 * given collection, using a single SQL UPDATE built through ORMLite. The nested params object
 * carries both the ids and the flag. request reads them through getParams and returns the number
 * of affected rows wrapped in a CommonResponse.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Collection;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

import unnamed.CommandStatusUtils;

public class UpdateAccountSyncStatus extends CommandStatusUtils<UpdateAccountSyncStatus.AccountSyncParams, MailboxProfile, String> {

    public UpdateAccountSyncStatus(Context context, @NonNull AccountSyncParams params) {
        super(context, MailboxProfile.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        UpdateBuilder<MailboxProfile, String> updateBuilder = dao.updateBuilder();
        // Ids with no row in the table add nothing to the update.
        updateBuilder.updateColumnValue("settings_synced", getParams().getSynced()).where().in("_id", getParams().getIds());
        // update() returns the number of rows actually changed, so rowCount can be smaller than
        // the number of ids passed in.
        int rowCount = updateBuilder.update();
        return new AsyncDbHandler.CommonResponse<>(rowCount);
    }

    public static class AccountSyncParams {

        private final Collection<String> ids;
        private final boolean synced;

        public AccountSyncParams(@NonNull Collection<String> ids, boolean synced) {
            this.ids = ids;
            this.synced = synced;
        }

        @NonNull
        public Collection<String> getIds() {
            return ids;
        }

        public boolean getSynced() {
            return synced;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AccountSyncParams that = (AccountSyncParams) o;

            // Two params are equal only when the flags match and the id collections are equal by
            // their own equals; null ids on both sides count as equal.
            return synced == that.synced && !(ids != null ? !ids.equals(that.ids) : that.ids != null);

        }

        @Override
        public int hashCode() {
            int result = ids != null ? ids.hashCode() : 0;
            // Folds the flag in as 1 or 0 after the ids hash, matching the fields compared in
            // equals.
            result = 31 * result + (synced ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "mIds=" + ids +
                    ", mIsSynced=" + synced +
                    '}';
        }
    }
}
