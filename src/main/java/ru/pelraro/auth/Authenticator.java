/*
 * Answers the platform account manager for the app's account type. Add, confirm and update
 * requests become a login intent that carries the response object back to the caller. getAuthToken
 * answers directly from stored data when it can, and otherwise also returns that login intent.
 * Static helpers work out a login's domain and its sign-in Type, and share a single e-mail Pattern
 * under several holder names.
 */
package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.EmailServiceResources.MailServiceResources;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.AccountManagerWrapper;

/**
 * The account authenticator of the app's account type. New accounts and expired credentials are
 * sent to the login screen (action "ru.pelraro.auth.LOGIN"); valid accounts get their stored
 * token, or their password when no token was issued.
 */
@LogConfig(logLevel = Level.D, logTag = "Authenticator")
public class Authenticator extends AbstractAccountAuthenticator {

    private static final Log LOG = Log.getLog(Authenticator.class);

    public static final String ACCOUNT_TYPE = "tormail.pelraro.ru";
    public static final String ACTION_LOGIN = "ru.pelraro.auth.LOGIN";

    private final Context mContext;

    public Authenticator(AuthenticationService context) {
        super(context);
        mContext = context;
    }

    /**
     * Which service a login belongs to, and so how it signs in.
     */
    public enum Type {
        DEFAULT, SMS, OAUTH, OUTLOOK_OAUTH, YAHOO_OAUTH, YANDEX_OAUTH;

        public static Type getDefaultType() {
            return DEFAULT;
        }

        public static Type getTypeByDomain(String domain) {
            // A null or empty domain gives DEFAULT without a lookup.
            if (TextUtils.isEmpty(domain)) {
                return getDefaultType();
            }
            // The domain is lower-cased and prefixed with '@' so it can go through the same lookup
            // as a full address. The checks run in this order and the first match decides;
            // anything unmatched is DEFAULT.
            MailServiceResources resources = MailServiceResources.fromAccount("@" + domain.toLowerCase(Locale.ENGLISH));
            if (resources.isOutlookDomain()) {
                return OUTLOOK_OAUTH;
            } else if (resources.isYahooDomain()) {
                return YAHOO_OAUTH;
            } else if (resources.isYandexDomain()) {
                return YANDEX_OAUTH;
            } else if (resources == MailServiceResources.GOOGLE) {
                return OAUTH;
            } else if (resources == MailServiceResources.MYCOM) {
                return SMS;
            }
            return getDefaultType();
        }
    }

    public enum ValidAccountTypes {
        MAIL_RU(ACCOUNT_TYPE),
        MY_COM("tormail.my.com");

        private final String mValue;

        ValidAccountTypes(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    private static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * Patterns, Validation and ValidationPatterns all expose the same compiled EMAIL_ADDRESS
     * object.
     */
    public static final class Patterns {
        public static final Pattern EMAIL = EMAIL_ADDRESS;

        private Patterns() {
        }
    }

    public static final class Validation {
        public static final Pattern EMAIL_PATTERN = EMAIL_ADDRESS;

        private Validation() {
        }
    }

    public static final class ValidationPatterns {
        public static final Pattern EMAIL = EMAIL_ADDRESS;

        private ValidationPatterns() {
        }
    }

    /**
     * Tells for analytics whether an account belongs to the app's own mail service.
     */
    public static class DomainResolver {
        /**
         * Once an address without a domain sets this flag, it stays set for this resolver, even
         * after later calls that succeed.
         */
        private boolean mSkip;

        public DomainResolver() {
        }

        public boolean resolve(String account) {
            // getDomain gives an empty string for null, for a login with no '@' and for one ending
            // in '@'. That case returns false and also flags logging to be skipped.
            String domain = getDomain(account);
            if (TextUtils.isEmpty(domain)) {
                mSkip = true;
                return false;
            }
            // Otherwise the result is true only when the domain maps to the DEFAULT type and
            // fromAccount does not return OTHER.
            return Type.getTypeByDomain(domain) == Type.DEFAULT
                    && MailServiceResources.fromAccount("@" + domain) != MailServiceResources.OTHER;
        }

        public boolean shouldSkipLogging() {
            return mSkip;
        }
    }

    /**
     * Reaches the application's lazily created wrapper, so the context's application must be a
     * MailApplication. The four methods below are aliases of this one.
     */
    public static AccountManagerWrapper getAccountManagerWrapper(Context context) {
        return ((MailApplication) context.getApplicationContext()).getAccountManagerWrapper();
    }

    public static AccountManagerWrapper getAccountManager(Context context) {
        return getAccountManagerWrapper(context);
    }

    public static AccountManagerWrapper getInstance(Context context) {
        return getAccountManagerWrapper(context);
    }

    public static AccountManagerWrapper from(Context context) {
        return getAccountManagerWrapper(context);
    }

    public static AccountManagerWrapper get(Context context) {
        return getAccountManagerWrapper(context);
    }

    /**
     * Ignores the context and always returns ACCOUNT_TYPE.
     */
    public static String getAccountType(Context context) {
        return ACCOUNT_TYPE;
    }

    /**
     * The type named in the options ("mailru_accountType") wins; otherwise the login's domain
     * decides.
     */
    public static Type getAccountType(String login, Bundle options) {
        // Matching is by exact enum constant name, so "OAUTH" selects OAUTH, while "oauth" or an
        // unknown name falls through to the login's domain.
        String type = options != null ? options.getString("mailru_accountType") : null;
        if (!TextUtils.isEmpty(type)) {
            for (Type value : Type.values()) {
                if (value.toString().equals(type)) {
                    return value;
                }
            }
        }
        return Type.getTypeByDomain(getDomain(login));
    }

    /**
     * The part after the last '@', lower case; empty when there is none.
     */
    public static String getDomain(String login) {
        String domain = extractDomain(login);
        return domain == null ? "" : domain.toLowerCase(Locale.ENGLISH);
    }

    public static String extractDomain(String login) {
        if (login == null) {
            return null;
        }
        int at = login.lastIndexOf('@');
        // Null when there is no '@' or when nothing follows the last one; the case is left as
        // given.
        return at < 0 || at == login.length() - 1 ? null : login.substring(at + 1);
    }

    /**
     * Sign-in screens are kept out of screenshots and the recent apps preview.
     */
    public static boolean allowScreenshots() {
        return false;
    }

    private Intent createLoginIntent(AccountAuthenticatorResponse response, Bundle options) {
        Intent intent = new Intent(ACTION_LOGIN);
        // Pinning the package keeps the login action from resolving to another app's activity.
        intent.setPackage(mContext.getPackageName());
        if (options != null) {
            intent.putExtras(options);
        }
        // Added after the options, so this key overrides any entry of the same name that came in
        // with them.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intent;
    }

    private Bundle createIntentResult(Intent intent) {
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Property editing is not offered; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        LOG.d("addAccount " + accountType);
        // Only these four known keys are passed on from the caller's options, and any others are
        // dropped.
        Bundle extras = new Bundle();
        if (options != null) {
            copyString(options, extras, "add_account_login");
            copyString(options, extras, "EMAIL_SERVICE_TYPE");
            copyString(options, extras, "mailru_accountType");
            if (options.containsKey("skip_service_chooser")) {
                // Copied only when present, so an absent value can still be told apart from false.
                extras.putBoolean("skip_service_chooser", options.getBoolean("skip_service_chooser"));
            }
        }
        return createIntentResult(createLoginIntent(response, extras));
    }

    private static void copyString(Bundle from, Bundle to, String key) {
        if (from.containsKey(key)) {
            to.putString(key, from.getString(key));
        }
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return createIntentResult(createReloginIntent(response, account, options));
    }

    private Intent createReloginIntent(AccountAuthenticatorResponse response, Account account, Bundle options) {
        Bundle extras = new Bundle();
        // The login screen opens with this account's name filled in and with the service chooser
        // skipped.
        extras.putString("add_account_login", account.name);
        AccountManagerWrapper accountManager = getAccountManagerWrapper(mContext);
        // The sign-in type comes from the options, or else from the account's stored "type" user
        // data, or else the name of DEFAULT.
        String type = options != null ? options.getString("mailru_accountType") : null;
        if (TextUtils.isEmpty(type)) {
            type = accountManager.getUserData(account, "type");
        }
        extras.putString("mailru_accountType", TextUtils.isEmpty(type) ? Type.getDefaultType().toString() : type);
        extras.putString("EMAIL_SERVICE_TYPE", MailServiceResources.fromAccount(account.name).getService());
        extras.putBoolean("skip_service_chooser", true);
        return createLoginIntent(response, extras);
    }

    /**
     * A valid account answers at once; one marked unauthorized, or without credentials, gets the
     * login screen.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        AccountManagerWrapper accountManager = getAccountManagerWrapper(mContext);
        // The unauthorized mark wins even when a token or password is stored.
        boolean unauthorized = "value_unauthorized".equals(accountManager.getUserData(account, "key_unauthorized"));
        // A stored token is preferred. With none, the account password is returned as the token:
        // no token and password "p" gives "p".
        String token = accountManager.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(token)) {
            token = accountManager.getPassword(account);
        }
        if (unauthorized || TextUtils.isEmpty(token)) {
            return createIntentResult(createReloginIntent(response, account, options));
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The label is the token type string itself.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        // Same flow as confirmCredentials: the login screen for this account.
        return createIntentResult(createReloginIntent(response, account, options));
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        Bundle result = new Bundle();
        // True only when no features are requested; asking for any feature gives false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }
}
