/*
 * ORMLite row for one mail account, keyed by login, with password, list position, session,
 * authenticator type, transport and a settings-synced flag. The transport type picks which
 * Transport implementation the account talks through. Deletion and authorization status are not
 * stored here; the static helpers read them from the account manager's user data for an Account
 * built from the login and a fixed account type. Profiles sort by order number, then by login, and
 * compare equal by login alone.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.impl.HttpTransportComposite;

import unnamed.AccountManagerWrapper;
import unnamed.ImapTransport;

/**
 * One mail account. The login is the row key; the type and transport are kept both here and in
 * the account manager's user data.
 */
@DatabaseTable(tableName = MailboxProfile.TABLE_NAME)
public class MailboxProfile implements Serializable, Comparable<MailboxProfile>, Identifier<String> {

    public static final String TABLE_NAME = "accounts";
    /**
     * The login is the primary key and is stored in the column named _id.
     */
    public static final String COL_NAME_LOGIN = "_id";
    public static final String COL_NAME_PASSWORD = "password";
    public static final String COL_NAME_ORDER_NUMBER = "order_number";
    public static final String COL_NAME_ACTIVE_SESSION = "active_session";
    public static final String COL_NAME_TYPE = "type";
    public static final String COL_NAME_TRANSPORT_TYPE = "transport_type";
    public static final String COL_NAME_SETTINGS_SYNCED = "settings_synced";

    public static final TransportType DEFAULT_TRANSPORT_TYPE = TransportType.HTTP;

    private static final long serialVersionUID = -3047315843530151532L;

    private static final String ACCOUNT_TYPE = "tormail.pelraro.ru";
    private static final Uri CONTENT_URI = Uri.parse("content://tormail.mail.ru.content/account");

    @DatabaseField(columnName = COL_NAME_LOGIN, id = true)
    private String mLogin;

    @DatabaseField(columnName = COL_NAME_PASSWORD)
    private String mPassword;

    @DatabaseField(columnName = COL_NAME_ORDER_NUMBER)
    private int mOrderNumber;

    @DatabaseField(columnName = COL_NAME_ACTIVE_SESSION)
    private String mActiveSession;

    @DatabaseField(columnName = COL_NAME_TYPE)
    private Authenticator.Type mType;

    /**
     * HTTP unless set otherwise; a row read with a null column still reports HTTP through
     * getTransportType.
     */
    @DatabaseField(columnName = COL_NAME_TRANSPORT_TYPE)
    private TransportType mTransportType = DEFAULT_TRANSPORT_TYPE;

    @DatabaseField(columnName = COL_NAME_SETTINGS_SYNCED)
    private boolean mSettingsSynced;

    /**
     * Neither a database column nor serialized, so it is false for every profile loaded from the
     * database or deserialized.
     */
    private transient boolean mRefreshed;

    public enum TransportType {
        /**
         * Each call builds a new transport; the constant caches nothing.
         */
        HTTP {
            @Override
            public Transport createTransport() {
                return new HttpTransportComposite();
            }
        },
        IMAP {
            @Override
            public Transport createTransport() {
                return new ImapTransport();
            }
        };

        public abstract Transport createTransport();
    }

    /**
     * No-argument constructor for ORMLite; it leaves the type null and the transport at HTTP.
     */
    MailboxProfile() {
    }

    public MailboxProfile(String login) {
        this(login, null);
    }

    /**
     * The authenticator type starts at the default type; the transport keeps its field default.
     */
    public MailboxProfile(String login, String password) {
        mLogin = login;
        mPassword = password;
        mType = Authenticator.Type.getDefaultType();
    }

    public static Uri getContentUri() {
        return CONTENT_URI;
    }

    public static Uri getContentUri(String login) {
        return Uri.withAppendedPath(CONTENT_URI, login);
    }

    public static String getAccountDeletingStatus(AccountManagerWrapper accountManager, String login) {
        return accountManager.getUserData(new Account(login, ACCOUNT_TYPE), "account_key_deleted");
    }

    /**
     * Both a finished delete mark and a failed delete mark count: either account is on its way out.
     */
    public static boolean isAccountDeleted(AccountManagerWrapper accountManager, String login) {
        // Any non-null value under the delete key counts, whatever it holds.
        return getAccountDeletingStatus(accountManager, login) != null;
    }

    public static boolean isUnauthorized(String login, AccountManagerWrapper accountManager) {
        // True only for that exact value; a missing key or any other value gives false.
        return "value_unauthorized".equals(
                accountManager.getUserData(new Account(login, ACCOUNT_TYPE), "key_unauthorized"));
    }

    public boolean isValid(AccountManagerWrapper accountManager) {
        return !TextUtils.isEmpty(mLogin) && !isAccountDeleted(accountManager, mLogin);
    }

    /**
     * A copy of this profile that talks through the given transport.
     */
    public MailboxProfile switchTransport(TransportType transportType) {
        // The original is left unchanged, and the copy still equals it because equality rests on
        // the login alone. The type the constructor sets is overwritten right after.
        MailboxProfile profile = new MailboxProfile(mLogin, mPassword);
        profile.mOrderNumber = mOrderNumber;
        profile.mActiveSession = mActiveSession;
        profile.mType = mType;
        profile.mSettingsSynced = mSettingsSynced;
        // The transient refreshed flag is carried over as well.
        profile.mRefreshed = mRefreshed;
        profile.mTransportType = transportType;
        return profile;
    }

    public String getLogin() {
        return mLogin;
    }

    @Override
    public String getId() {
        return mLogin;
    }

    @Override
    public void setId(String id) {
        mLogin = id;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void clearPassword() {
        mPassword = null;
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        mOrderNumber = orderNumber;
    }

    public Authenticator.Type getType() {
        return mType;
    }

    public void setType(Authenticator.Type type) {
        mType = type;
    }

    public TransportType getTransportType() {
        return mTransportType == null ? DEFAULT_TRANSPORT_TYPE : mTransportType;
    }

    public boolean isSettingsSynced() {
        return mSettingsSynced;
    }

    public void setRefreshed() {
        mRefreshed = true;
    }

    public boolean isRefreshed() {
        return mRefreshed;
    }

    @Override
    public int compareTo(MailboxProfile another) {
        // Compares instead of subtracting, so values near the int limits cannot overflow into the
        // wrong sign; order 1 sorts before order 2 whatever the logins.
        if (mOrderNumber != another.mOrderNumber) {
            return mOrderNumber < another.mOrderNumber ? -1 : 1;
        }
        // Ties fall to the login: a null login sorts first, otherwise natural String order, so "a"
        // comes before "b".
        if (mLogin == null) {
            return another.mLogin == null ? 0 : -1;
        }
        return another.mLogin == null ? 1 : mLogin.compareTo(another.mLogin);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // profile.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MailboxProfile that = (MailboxProfile) o;
        // Only the login counts; password, session and transport are ignored, and hashCode hashes
        // the same field.
        return mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null;
    }

    @Override
    public int hashCode() {
        return mLogin != null ? mLogin.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "MailboxProfile{login=" + mLogin + ", transport=" + mTransportType + "}";
    }
}
