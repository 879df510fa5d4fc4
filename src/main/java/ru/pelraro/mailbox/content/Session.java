/*
 * Stores one session as an ORMLite row keyed by its cookie value. It holds three sign and token
 * string pairs and a foreign reference to the owning MailboxProfile, which is refreshed
 * automatically when the row is read. Static helpers build content URIs under an account login for
 * the whole session collection or for one cookie. Identity for equals and hashCode rests on the
 * cookie value alone.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "Cookie", logLevel = Level.W)
@DatabaseTable(tableName = Session.TABLE_NAME)
public class Session implements Serializable, Comparable<Session> {

    public static final String TABLE_NAME = "sessions";
    public static final String ACCOUNT_ID = "account_id";

    private static final long serialVersionUID = 820341031776343798L;

    private static final String CONTENT_URI_PATH = "session";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content" + '.' + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tormail.mail.ru.content" + '.' + TABLE_NAME;

    /**
     * The base URI to which getContentUri appends the login and session path segments.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://tormail.mail.ru.content/account");

    /**
     * Appends "login/session" to the base URI. withAppendedPath treats the text as already
     * encoded, so a slash inside login adds extra path segments.
     */
    public static Uri getContentUri(String login) {
        return Uri.withAppendedPath(CONTENT_URI, login + '/' + CONTENT_URI_PATH);
    }

    /**
     * Like the one-argument form but with the cookie as a further segment: login "a" and cookie
     * "c" give the base URI followed by /a/session/c.
     */
    public static Uri getContentUri(String login, String cookie) {
        return Uri.withAppendedPath(CONTENT_URI, login + '/' + CONTENT_URI_PATH + '/' + cookie);
    }

    /**
     * The cookie value is the primary key, and with id = true rather than generatedId the caller
     * must set it before the row is stored.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String cookieValue;

    @DatabaseField
    private String signSentMsg;

    @DatabaseField
    private String tokenSentMsg;

    @DatabaseField
    private String signMoveMsg;

    @DatabaseField
    private String tokenMoveMsg;

    @DatabaseField
    private String signBounceMsg;

    @DatabaseField
    private String tokenBounceMsg;

    /**
     * Stored as the profile's id in the account_id column; foreignAutoRefresh loads the full
     * profile when a session is queried.
     */
    @DatabaseField(columnName = ACCOUNT_ID, foreign = true,
            foreignAutoRefresh = true)
    private MailboxProfile profile;

    public void setProfile(MailboxProfile profile) {
        this.profile = profile;
    }

    public Session() {
    }

    public Session(MailboxProfile profile, String cookieValue) {
        this.profile = profile;
        this.cookieValue = cookieValue;
    }

    public String getCookieValue() {
        return cookieValue;
    }

    public void setCookieValue(String cookieValue) {
        this.cookieValue = cookieValue;
    }

    @Override
    public synchronized String toString() {
        return "Session [cookieValue=" + cookieValue + ", signSentMsg="
                + signSentMsg + ", tokenSentMsg=" + tokenSentMsg
                + ", signMoveMsg=" + signMoveMsg + ", tokenMoveMsg="
                + tokenMoveMsg + ", signBounceMsg=" + signBounceMsg
                + ", tokenBounceMsg=" + tokenBounceMsg + "]";
    }

    /**
     * Returns 0 for any pair, so a stable sort such as Collections.sort leaves sessions in their
     * original order.
     */
    @Override
    public int compareTo(Session another) {
        return 0;
    }

    /**
     * Hashes only cookieValue, matching equals; a null cookie contributes 0, giving 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cookieValue == null) ? 0 : cookieValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof rather than getClass, so a subclass instance with the same cookie counts
        // as equal.
        if (!(obj instanceof Session))
            return false;
        Session other = (Session) obj;
        if (cookieValue == null) {
            if (other.cookieValue != null)
                return false;
        } else if (!cookieValue.equals(other.cookieValue))
            return false;
        return true;
    }

}
