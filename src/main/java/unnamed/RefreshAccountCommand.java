/*
 * Runs a database command on the profile table. request looks the profile up by login, marks it
 * refreshed when found, and always notifies the profile's content URI, found or not. The response
 * carries the profile and a count of 1 or 0.
 */
package unnamed;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Re-reads an account after the server changed its data (name, avatar) and tells the account's
 * observers that it changed.
 */
public class RefreshAccountCommand extends CommandStatusUtils<RefreshAccountCommand.RefreshParams, MailboxProfile, String> {

    public static class RefreshParams {

        private final String mLogin;

        public RefreshParams(String login) {
            mLogin = login;
        }

        public String getLogin() {
            return mLogin;
        }

        /**
         * Equality depends on the login alone, and two null logins are equal, so two commands for
         * the same account have equal parameters.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RefreshParams that = (RefreshParams) o;
            return mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null;
        }

        @Override
        public int hashCode() {
            return mLogin != null ? mLogin.hashCode() : 0;
        }
    }

    public RefreshAccountCommand(Context context, RefreshParams params) {
        super(context, MailboxProfile.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        MailboxProfile profile = dao.queryForId(getParams().getLogin());
        if (profile != null) {
            profile.setRefreshed();
        }
        // Observers are told even for an unknown login, so a listener on that URI may reload and
        // find no profile.
        getContext().getContentResolver().notifyChange(MailboxProfile.getContentUri(getParams().getLogin()), null);
        // e.g. a known login gives the profile with count 1, and an unknown login gives a null
        // profile with count 0.
        return new AsyncDbHandler.CommonResponse<>(profile, profile != null ? 1 : 0);
    }
}
