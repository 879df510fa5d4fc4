/*
 * Persists one URL, together with an attempt count and an action message, as a row of the
 * advertising table. The ACTION_MESSAGE_ constants are fixed strings for the action message, and
 * equality and hashing depend on the URL alone.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = AdvertisingUrl.TABLE_NAME)
public class AdvertisingUrl implements BaseColumns, Serializable, Identifier<Long> {

    public static final String TABLE_NAME = "advertising";

    private static final long serialVersionUID = 7422019842447087724L;

    public static final String COL_NAME_URL = "url";

    public static final String COL_NAME_ATTEMPT_COUNT = "attempt_count";

    public static final String COL_NAME_ACTION_MESSAGE = "action_message";

    public static final String ACTION_MESSAGE_DELETE = "DELETE";
    public static final String ACTION_MESSAGE_CLICK = "CLICK";
    public static final String ACTION_MESSAGE_REQUEST_TIMEOUT = "REQUEST_TIMEOUT";
    public static final String ACTION_MESSAGE_EXTERNAL_PROVIDER_ERROR = "EXTERNAL_PROVIDER_ERROR";
    public static final String ACTION_MESSAGE_SCROLL = "SCROLL";
    public static final String ACTION_MESSAGE_INJECT_FAIL = "INJECT_FAIL";

    /**
     * ORMLite assigns this on insert because generatedId is set.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = COL_NAME_URL)
    private String mUrl;

    /**
     * Defaults to 0 for new instances; in this class only the setter changes it.
     */
    @DatabaseField(columnName = COL_NAME_ATTEMPT_COUNT)
    private int mAttemptCount;

    @DatabaseField(columnName = COL_NAME_ACTION_MESSAGE)
    private String mActionMessage;

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        this._id = id;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public int getAttemptCount() {
        return mAttemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        this.mAttemptCount = attemptCount;
    }

    public String getActionMessage() {
        return mActionMessage;
    }

    public void setActionMessage(String actionMessage) {
        mActionMessage = actionMessage;
    }

    @Override
    public String toString() {
        // Leaves out the action message.
        final StringBuilder sb = new StringBuilder("AdvertisingUrl{");
        sb.append("_id=").append(_id);
        sb.append(", mUrl='").append(mUrl).append('\'');
        sb.append(", mAttemptCount=").append(mAttemptCount);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check lets subclass instances compare equal.
        if (!(o instanceof AdvertisingUrl)) return false;

        AdvertisingUrl that = (AdvertisingUrl) o;

        // Null-safe URL comparison: two null URLs are equal, and a null against a non-null is not.
        // Id, attempt count and action message are ignored, so two rows with the same URL count as
        // one entry in a HashSet.
        return !(mUrl != null ? !mUrl.equals(that.mUrl) : that.mUrl != null);

    }

    @Override
    public int hashCode() {
        // Matches equals: a null URL hashes to 0.
        return mUrl != null ? mUrl.hashCode() : 0;
    }
}
