/*
 * Runs sign-in attempts one at a time for this screen. authenticate routes each attempt by type,
 * and startServerCheck runs one AsyncTask after cancelling the previous one. Each task ends in
 * handleAuthResult, which sends a bundle with a token to onAuthSucceeded and anything else to
 * onAuthFailed. PasswordLoginTask does the account bookkeeping and the login command off the main
 * thread. SmsLoginTask first asks for a code, then reuses that bookkeeping with the login and
 * token that the code check returns.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.Message;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ExpandedTornadoResponseProcessor;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Signs in with a login and a password. Own-service accounts sign in over HTTP: the account is
 * put into the AccountManager with its password, and the login command checks it on the server.
 * A refused password removes an account that was added only for the attempt. A phone (SMS)
 * sign-in gets a code sent, and the code signs in the account of the phone the same way. OAuth
 * sign-ins hand over to their screens.
 */
@LogConfig(logLevel = Level.D, logTag = "PasswordLoginFragment")
public abstract class PasswordLoginFragment extends AbstractLoginFragment {

    private static final Log LOG = Log.getLog(PasswordLoginFragment.class);

    /**
     * Account type of every account these tasks add, look up or remove; it also goes into the
     * result.
     */
    private static final String ACCOUNT_TYPE = "tormail.pelraro.ru";

    private String mLogin;
    private String mPassword;
    /**
     * The latest started task. startServerCheck sets it and a result clears it, so at most one
     * check counts at a time.
     */
    private AsyncTask<?, ?, ?> mRunningTask;

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public void authenticate(String login, String password, Authenticator.Type type, Bundle extra) {
        mLogin = login;
        mPassword = password;
        // A copy, so the account name put in below never changes the caller's bundle.
        Bundle data = extra == null ? new Bundle() : new Bundle(extra);
        if (login != null) {
            data.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        }
        switch (type) {
            case OAUTH:
                getMessageHandler().onMessageHandle(new Message(Message.Id.START_GOOGLE_AUTH, data));
                break;
            case OUTLOOK_OAUTH:
                getMessageHandler().onMessageHandle(new Message(Message.Id.START_OUTLOOK_AUTH, data));
                break;
            case YAHOO_OAUTH:
                getMessageHandler().onMessageHandle(new Message(Message.Id.START_YAHOO_AUTH, data));
                break;
            case YANDEX_OAUTH:
                getMessageHandler().onMessageHandle(new Message(Message.Id.START_YANDEX_AUTH, data));
                break;
            case SMS:
                onSmsLogin(data);
                break;
            default:
                // Every type without its own case above goes to the password check. The task keeps
                // the application context, which stays valid if the screen goes away first.
                startServerCheck(new PasswordLoginTask(getContext().getApplicationContext(), login, password, type));
        }
    }

    /**
     * Phone sign-in: without a code the mail service sends one to the phone, or calls it; the code
     * then signs in the account of the phone.
     */
    protected void onSmsLogin(Bundle data) {
        // mPassword carries the SMS code here. Null asks for a code to be sent, or for a call when
        // request_call is true; a value checks that code.
        startServerCheck(new SmsLoginTask(getContext().getApplicationContext(), data.getString("sms_phone"), mPassword,
                data.getBoolean("request_call")));
    }

    public void startServerCheck(AsyncTask<String, ?, Bundle> task) {
        if (mRunningTask != null) {
            // cancel(false) does not interrupt work already running, but a cancelled AsyncTask
            // never reaches onPostExecute, so the older result is never delivered.
            mRunningTask.cancel(false);
        }
        mRunningTask = task;
        // On the default serial executor, a new task starts only after an older task's background
        // work ends.
        task.execute();
    }

    public AuthCallback getAuthCallback() {
        return new ResultCallback();
    }

    /**
     * A result with a token is a signed-in account; anything else is a failure for the screen to
     * explain.
     */
    protected void handleAuthResult(Bundle result) {
        // Cleared first, so a late result frees the slot even when the screen is gone.
        mRunningTask = null;
        // A fragment that is no longer attached drops the result without calling either handler.
        if (!isAdded()) {
            return;
        }
        if (result != null && result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            onAuthSucceeded(result);
        } else {
            // A null result reaches onAuthFailed as an empty bundle, so that handler never
            // receives null.
            onAuthFailed(result == null ? new Bundle() : result);
        }
    }

    private class ResultCallback implements AuthCallback {
        @Override
        public void onAuthResult(Bundle result) {
            handleAuthResult(result);
        }
    }

    /**
     * Runs the sign-in against the mail service off the main thread.
     */
    private class PasswordLoginTask extends AsyncTask<String, Void, Bundle> {
        private final Context mContext;
        /**
         * Not final: SmsLoginTask sets login and password from the code check's reply before
         * running this task's work.
         */
        private String mTaskLogin;
        private String mTaskPassword;
        private final Authenticator.Type mType;

        PasswordLoginTask(Context context, String login, String password, Authenticator.Type type) {
            mContext = context;
            mTaskLogin = login;
            mTaskPassword = password;
            mType = type;
        }

        @Override
        protected Bundle doInBackground(String... params) {
            AccountManagerWrapper am = Authenticator.getAccountManagerWrapper(mContext);
            Account account = new Account(mTaskLogin, ACCOUNT_TYPE);
            boolean existed = false;
            for (Account known : am.getAccountsByType(ACCOUNT_TYPE)) {
                existed |= known.name.equals(mTaskLogin);
            }
            // The old password and both user-data values are saved first, so a failed attempt can
            // put them back.
            String oldPassword = existed ? am.getPassword(account) : null;
            String oldMark = existed ? am.getUserData(account, "key_unauthorized") : null;
            String oldType = existed ? am.getUserData(account, "type") : null;
            if (existed) {
                am.setPassword(account, mTaskPassword);
                am.setUserData(account, "type", mType.toString());
                // A marked account gets no token for the login command of a type other than DEFAULT.
                am.setUserData(account, "key_unauthorized", null);
            } else {
                Bundle userData = new Bundle();
                userData.putString("type", mType.toString());
                // A new account is always created as an HTTP-transport account.
                userData.putString("transport_type", MailboxProfile.TransportType.HTTP.toString());
                am.addAccountExplicitly(account, mTaskPassword, userData);
            }
            // Runs synchronously on this background thread, and the returned status decides
            // everything below.
            Object status = new MailAuthCommandFactory().createCommand(mContext, mTaskLogin).execute();
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, mTaskLogin);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
            result.putString(AccountManager.KEY_PASSWORD, mTaskPassword);
            result.putString("mailru_accountType", mType.toString());
            if (CommandStatusUtils.statusOK(status)) {
                Object session = ((CommandStatus<?>) status).getData();
                // The session string of the OK status becomes the token; when the status carries
                // no string, the password is used as the token.
                result.putString(AccountManager.KEY_AUTHTOKEN, session instanceof String ? (String) session : mTaskPassword);
                result.putString("extra_transport", MailboxProfile.TransportType.HTTP.toString());
                return result;
            }
            // The attempt's credentials must not stay behind.
            if (existed) {
                // An existing account gets its earlier password, mark and type back, even where
                // those were null.
                am.setPassword(account, oldPassword);
                am.setUserData(account, "key_unauthorized", oldMark);
                am.setUserData(account, "type", oldType);
            } else {
                // At once and waited for: a removal through the account lock would wait for the
                // open sign-in and then remove the account of a later attempt.
                try {
                    am.removeAccount(account, null, null, null, null, null).getResult();
                } catch (Exception e) {
                    LOG.d("removal failed: " + e);
                }
                // Runs after the removal whether it worked or failed, since the exception above is
                // only logged.
                am.reset();
            }
            // Failures map as follows. A switch to IMAP carries that code plus any non-empty
            // settings string. A refused password gives bad authentication with invalid_login. Any
            // other status is treated as a network error.
            if (status instanceof MailCommandStatus.SWITCH_TO_IMAP) {
                result.putInt("error_reason_code", AccountLoginCommand.STATUS_SWITCH_TO_IMAP);
                Object settings = ((CommandStatus<?>) status).getData();
                if (settings instanceof String && !TextUtils.isEmpty((String) settings)) {
                    result.putString("imap_settings", (String) settings);
                }
            } else if (status instanceof CommandStatus.NO_AUTH) {
                result.putInt("error_reason_code", AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                result.putInt("errorMessage", R.string.invalid_login);
            } else {
                LOG.d("sign in failed: " + status);
                result.putInt("error_reason_code", AccountManager.ERROR_CODE_NETWORK_ERROR);
                result.putInt("errorMessage", R.string.network_error);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            handleAuthResult(result);
        }
    }

    /**
     * Asks the mail service for a code, or checks the code; the login and token of a right code
     * sign the account in as a password sign-in does.
     */
    private class SmsLoginTask extends PasswordLoginTask {
        private final String mPhone;
        private final String mCode;
        private final boolean mCall;

        SmsLoginTask(Context context, String phone, String code, boolean call) {
            // Login and password start as null and are filled from the reply before the parent's
            // work runs.
            super(context, null, null, Authenticator.Type.SMS);
            mPhone = phone;
            mCode = code;
            mCall = call;
        }

        @Override
        protected Bundle doInBackground(String... params) {
            Object status = new SmsLoginCommand(super.mContext, new SmsLoginCommand.Params(mPhone, mCode, mCall)).execute();
            if (!CommandStatusUtils.statusOK(status)) {
                LOG.d("sms sign in failed: " + status);
                // a code the service refused, or a phone it has no account for
                boolean refused = status instanceof CommandStatus
                        && ((CommandStatus<?>) status).getData() instanceof ExpandedTornadoResponseProcessor.ResponseError;
                Bundle error = new Bundle();
                // The key is errorCode, not error_reason_code; onPostExecute uses it to tell a
                // failed code request apart.
                error.putInt("errorCode", refused ? AccountManager.ERROR_CODE_BAD_REQUEST : AccountManager.ERROR_CODE_NETWORK_ERROR);
                error.putInt("errorMessage", refused ? R.string.unable_to_complete_request : R.string.sms_auth_error_no_network);
                return error;
            }
            JSONObject body = (JSONObject) ((CommandStatus<?>) status).getData();
            // No code means this was a request for one. The reply's code length, wait in seconds
            // and normalized phone go back, with 0 or empty where a field is missing.
            if (mCode == null) {
                Bundle sent = new Bundle();
                sent.putInt("sms_code_size", body.optInt("code_length"));
                sent.putInt("sms_code_wait", body.optInt("wait_seconds"));
                sent.putString("normalized_phone", body.optString("phone"));
                return sent;
            }
            super.mTaskLogin = body.optString("login");
            super.mTaskPassword = body.optString("token");
            // The parent then adds or updates the account and runs the login command with these
            // values, as for a password sign-in.
            Bundle result = super.doInBackground(params);
            // The phone the account signed in with goes with the result, for the account to keep.
            result.putString("sms_phone", mPhone);
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // A code check ends like a password sign-in, in handleAuthResult.
            if (mCode != null) {
                super.onPostExecute(result);
                return;
            }
            // A code request ends here instead: the task slot is cleared and the screen gets a
            // send success or failure message with the bundle.
            mRunningTask = null;
            getMessageHandler().onMessageHandle(new Message(result.containsKey("errorCode")
                    ? Message.Id.ON_SMS_CODE_SEND_FAIL : Message.Id.ON_SMS_CODE_SEND_SUCCESS, result));
        }
    }
}
