/*
 * Finishes a sign-in for an auth activity. onAuthSucceeded builds a MailboxProfile from the
 * AccountManager-style result bundle and updates an existing system account's credentials. It then
 * submits RefreshAccounts; when that completes, it writes the names and phone to the account's
 * user data, makes the account current and calls finishWithAccount. finishWithAccount keeps a
 * result bundle in mResult and sets the activity's result intent before calling onAccountAdded.
 * mResult is the only state, and it is what the Parcelable methods carry.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Locale;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AccountManagerWrapper;
import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;

/**
 * Stores a signed-in account: its profile in the database and its account in the AccountManager,
 * then makes it the current account and ends the sign-in with the account as the result.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseAuthDelegate")
public class BaseAuthDelegate<T extends BaseAuthActivity> extends AuthDelegate<T> {

    private static final Log LOG = Log.getLog(BaseAuthDelegate.class);

    private static final String ACCOUNT_TYPE = "tormail.pelraro.ru";

    private Bundle mResult;

    public BaseAuthDelegate() {
    }

    protected BaseAuthDelegate(Parcel in) {
        mResult = in.readBundle(BaseAuthDelegate.class.getClassLoader());
    }

    /**
     * Addresses of the app's own mail service.
     */
    public static boolean isInternalAccount(Context context, String email) {
        // A null or empty email gives false.
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        // Lowercasing with Locale.ENGLISH keeps the comparison the same whatever the device locale
        // is, for example with a Turkish default locale.
        String lower = email.toLowerCase(Locale.ENGLISH);
        for (int arrayId : new int[]{R.array.stable_domains, R.array.mutable_domains}) {
            for (String domain : context.getResources().getStringArray(arrayId)) {
                // This is a suffix match, so an entry matches any address that ends with it,
                // whether or not the entry starts with "@". The main domain is checked only after
                // both arrays, and always with "@" before it.
                if (lower.endsWith(domain.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        }
        return lower.endsWith("@" + context.getString(R.string.main_domain));
    }

    @Override
    public void switchToAccount(String email, T activity) {
        CommonDataManager dataManager = CommonDataManager.from(activity.getApplicationContext());
        MailboxProfile profile = dataManager.getAccount(email);
        // An unknown email still finishes, with that email and no token, and the current account
        // is left unchanged.
        if (profile != null) {
            dataManager.setAccount(profile);
        }
        finishWithAccount(activity, email, null);
    }

    @Override
    public void onAuthSucceeded(final T activity, final Bundle result) {
        final String login = result.getString(AccountManager.KEY_ACCOUNT_NAME);
        final Context context = activity.getApplicationContext();
        final MailboxProfile profile = createProfile(result);
        final AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context);
        final Account account = new Account(login, ACCOUNT_TYPE);
        // Only an existing system account with this login is updated here; for a new login the
        // loop does nothing.
        for (Account known : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (known.name.equals(login)) {
                // Signed in again: the account takes the new credentials and is usable again.
                accountManager.setPassword(account, result.getString(AccountManager.KEY_PASSWORD));
                accountManager.setUserData(account, "type", profile.getType().toString());
                accountManager.setUserData(account, "transport_type", profile.getTransportType().toString());
                // Clearing key_unauthorized removes the "value_unauthorized" mark that
                // ChooseAccountActivity.VisibilityController.isEnabled checks, so the account can
                // be chosen again.
                accountManager.setUserData(account, "key_unauthorized", null);
            }
        }
        final CommonDataManager dataManager = CommonDataManager.from(context);
        // Everything after this waits for the refresh to finish. The callback does not inspect
        // cmd, so it runs whatever the command's outcome.
        dataManager.submitRequest(new RefreshAccounts(context, Collections.singletonList(profile)),
                new CommandCompleteCallback() {
                    @Override
                    public void onCommandComplete(CommandResult cmd) {
                        // The names a registration gives; an account signed in without names gets empty ones,
                        // since the account screens join both names as stored.
                        for (String key : new String[]{"account_key_first_name", "account_key_last_name"}) {
                            // A name is written when the result has one, or as "" when none is
                            // stored yet. For example, a stored first name "Ann" with no first
                            // name in the result stays "Ann".
                            if (result.containsKey(key) || accountManager.getUserData(account, key) == null) {
                                accountManager.setUserData(account, key, result.getString(key, ""));
                            }
                        }
                        // The phone a phone sign-in used is the account's.
                        if (result.containsKey("sms_phone")) {
                            accountManager.setUserData(account, "phone_number", result.getString("sms_phone"));
                        }
                        MailboxProfile stored = dataManager.getAccount(login);
                        // The data manager's stored profile is used when it exists; otherwise the
                        // profile built from the bundle is.
                        dataManager.setAccount(stored != null ? stored : profile);
                        LOG.d("account stored: " + login);
                        finishWithAccount(activity, login, result.getString(AccountManager.KEY_AUTHTOKEN));
                    }
                });
    }

    private MailboxProfile createProfile(Bundle result) {
        MailboxProfile profile = new MailboxProfile(result.getString(AccountManager.KEY_ACCOUNT_NAME),
                result.getString(AccountManager.KEY_PASSWORD));
        // This first key is read before "type", and the default type is used when both are empty.
        // Authenticator.Type.valueOf throws IllegalArgumentException for a name that is not a
        // constant.
        String type = result.getString("mailru_accountType");
        if (TextUtils.isEmpty(type)) {
            type = result.getString("type");
        }
        profile.setType(TextUtils.isEmpty(type) ? Authenticator.Type.getDefaultType() : Authenticator.Type.valueOf(type));
        String transport = result.getString("extra_transport");
        // The transport is switched only when it is given and differs from the current one.
        // switchTransport returns the profile that is used from then on.
        if (!TextUtils.isEmpty(transport)
                && MailboxProfile.TransportType.valueOf(transport) != profile.getTransportType()) {
            profile = profile.switchTransport(MailboxProfile.TransportType.valueOf(transport));
        }
        return profile;
    }

    private void finishWithAccount(T activity, String login, String authToken) {
        Bundle accountResult = new Bundle();
        accountResult.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        accountResult.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        // switchToAccount passes null, so its result carries no token.
        if (authToken != null) {
            accountResult.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        }
        setResult(accountResult);
        activity.setResult(Activity.RESULT_OK, createResultIntent(activity, login));
        activity.onAccountAdded();
    }

    @NonNull
    protected Intent createResultIntent(T activity, String login) {
        Intent intent = activity.getAuthorizationIntentData();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, login);
        return intent;
    }

    @Override
    public Bundle getResult() {
        return mResult;
    }

    @Override
    public void setResult(Bundle extras) {
        mResult = extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only mResult is written, and the Parcel constructor reads it back as that single bundle.
        dest.writeBundle(mResult);
    }

    public static final Parcelable.Creator<BaseAuthDelegate> CREATOR = new Parcelable.Creator<BaseAuthDelegate>() {
        @Override
        public BaseAuthDelegate createFromParcel(Parcel in) {
            return new BaseAuthDelegate(in);
        }

        @Override
        public BaseAuthDelegate[] newArray(int size) {
            return new BaseAuthDelegate[size];
        }
    };
}
