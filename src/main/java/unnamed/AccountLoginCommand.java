/*
 * Logs an account in and keeps the session it gets back. The constructor asks the account
 * authenticator for the account's secret at once and stores it in the params, whose annotated
 * fields become the request. A reply treated as an error goes through the custom delegate, which
 * turns status 723 into SWITCH_TO_IMAP. A successful reply goes to onPostExecuteRequest, which
 * reads body.session, swaps it into the Session table for that login and returns it as the
 * command's result.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.net.HttpURLConnection;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Signs an account in to the mail service with the password (or token) the AccountManager holds
 * for it, and stores the session the server hands out; every later request of the account sends
 * it. A refused password gives NO_AUTH; status 723 (the account is to use IMAP) gives
 * SWITCH_TO_IMAP carrying the server's "imap_settings", if any.
 */
@LogConfig(logLevel = Level.D, logTag = "AccountLoginCommand")
@UrlPath(segments = {"api", "v1", "auth", "login"})
public class AccountLoginCommand extends ServerCommandBase<AccountLoginCommand.AccountLoginParams, String> {

    public static final int STATUS_SWITCH_TO_IMAP = 723;

    private static final String ACCOUNT_TYPE = "tormail.pelraro.ru";

    // Compared with the end of the app id by isOAuth, whose answer is the flag the constructor
    // passes to getToken.
    private static final String OAUTH_APP_ID_SUFFIX = "ru.pelraro.oauth2.direct_access";

    private static final Log LOG = Log.getLog(AccountLoginCommand.class);

    // Login and appid go in the GET query and Password in the POST body, where it is required.
    // mPassword is not final because it is known only once AccountLoginCommand's constructor has
    // asked the authenticator.
    public static class AccountLoginParams {

        @Param(method = HttpMethod.GET, name = "Login")
        private final String mLogin;

        @Param(method = HttpMethod.GET, name = "appid")
        private final String mAppId;

        @Param(method = HttpMethod.POST, name = "Password", required = true)
        private String mPassword;

        public AccountLoginParams(String login, String appId) {
            mLogin = login;
            mAppId = appId;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getAppId() {
            return mAppId;
        }

        /**
         * A null app id is never OAuth; otherwise only the suffix counts, so any app id ending in
         * OAUTH_APP_ID_SUFFIX qualifies.
         */
        boolean isOAuth() {
            return mAppId != null && mAppId.endsWith(OAUTH_APP_ID_SUFFIX);
        }

        void setPassword(String password) {
            mPassword = password;
        }

        /**
         * Equality and hash use only the login, so two params for one login with different app ids
         * or passwords count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AccountLoginParams that = (AccountLoginParams) o;
            return mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null;
        }

        @Override
        public int hashCode() {
            return mLogin != null ? mLogin.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "AccountLoginParams{login=" + mLogin + "}";
        }
    }

    public AccountLoginCommand(Context context, AccountLoginParams params) {
        // The secret is set only after super returns; it is looked up for an Account named by the
        // login under ACCOUNT_TYPE, and this thread waits for getToken to return.
        super(context, params);
        params.setPassword(new AccountAuthenticatorAdapter(context)
                .getToken(new Account(params.getLogin(), ACCOUNT_TYPE), params.isOAuth()));
    }

    @Override
    public AuthErrorInfo getNoAuthInfo() {
        return new AuthErrorInfo(getParams().getLogin(), getAuthInfo(), null);
    }

    @Override
    protected NetworkCommand<AccountLoginParams, String>.ResponseDelegate getCustomDelegate() {
        return new ResponseDelegate() {
            @Override
            public String getResponseStatusImpl(String text) {
                return BaseResponseProcessor.readEnvelopeStatus(text);
            }

            @Override
            public CommandStatus<?> onFolderAccessDenied() {
                return new CommandStatus.FOLDER_ACCESS_DENIED<>();
            }

            @Override
            public CommandStatus<?> onError(NetworkCommand.HttpResponse response) {
                // Only a 200 reply is parsed for the login envelope. Anything else, and a 200
                // whose status is not 723, takes the default handling; optInt gives 0 when
                // "status" is missing. Example:
                // {"status":723,"body":{"imap_settings":{"host":"h"}}} yields SWITCH_TO_IMAP
                // carrying {"host":"h"}, while a reply with no body or no imap_settings carries
                // null.
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject envelope = new JSONObject(response.getText());
                        if (envelope.optInt("status") == STATUS_SWITCH_TO_IMAP) {
                            JSONObject body = envelope.optJSONObject("body");
                            JSONObject imapSettings = body != null ? body.optJSONObject("imap_settings") : null;
                            return new MailCommandStatus.SWITCH_TO_IMAP<>(imapSettings != null ? imapSettings.toString() : null);
                        }
                    } catch (JSONException e) {
                        // Text that is not JSON is only logged, and the reply then takes the
                        // default error path.
                        LOG.w("bad login reply", e);
                    }
                }
                return super.onError(response);
            }
        };
    }

    /**
     * Stores the new session in place of any the account had.
     */
    @Override
    protected String onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        String cookie;
        try {
            // A reply with no body object or no session string fails the command with
            // PostExecuteException.
            cookie = new JSONObject(response.getText()).getJSONObject("body").getString("session");
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
        try {
            Dao<Session, String> dao = MailContentProvider.getSessionDao(getContext());
            // Deleting the login's old rows and writing the new one both happen under the
            // MpopCookieHelper class lock, so other code synchronized on that class never sees the
            // account between the two steps.
            synchronized (ru.pelraro.mailbox.content.impl.MpopCookieHelper.class) {
                DeleteBuilder<Session, String> delete = dao.deleteBuilder();
                delete.where().eq(Session.ACCOUNT_ID, getParams().getLogin());
                delete.delete();
                // createOrUpdate keys on the Session id, so a row with that id that outlived the
                // delete is updated, not duplicated.
                dao.createOrUpdate(new Session(new MailboxProfile(getParams().getLogin()), cookie));
            }
        } catch (SQLException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
        return cookie;
    }
}
