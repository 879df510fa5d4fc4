/*
 * Database row and Parcelable form of one per-item push filter, belonging to an account and a
 * filter type. The generated row id serves as getId, while the item's own id is stored separately
 * in the "id" column. Together, the item id, type and account form a unique combination, so each
 * account has at most one row per item and type. Equality and hashing cover every field except the
 * row id.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.RawId;

@DatabaseTable(tableName = PushFilterEntity.TABLE_NAME)
public class PushFilterEntity implements BaseColumns, RawId<Long>, PushFilterItem {

    /**
     * Never set by the constructors, so it stays 0 until setGeneratedId or the database fills it.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private long _id;

    /**
     * The item's own id, stored under the column name "id", which is separate from the generated
     * row id.
     */
    @DatabaseField(columnName = "id", uniqueCombo = true)
    private long mItemId;

    @DatabaseField(columnName = COL_NAME_ITEM_TYPE, uniqueCombo = true)
    private Type mType;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccountName;

    @DatabaseField(columnName = COL_NAME_STATE)
    private boolean mState;

    @DatabaseField(columnName = COL_NAME_TITLE)
    private String mFilterTitle;

    public static final String TABLE_NAME = "push_filter_item";
    public static final String COL_NAME_ITEM_TYPE = "item_type";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_STATE = "state";
    public static final String COL_NAME_TITLE = "title";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.push_filter_item";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tormail.mail.ru.content.push_filter_item";
    private static final long serialVersionUID = 1555694650847932266L;
    public static final Uri CONTENT_URI = Uri.parse("content://tormail.mail.ru.content");

    /**
     * A placeholder of item id -1, type SERVICE, no account and no title, with the state on.
     */
    public PushFilterEntity() {
        this(-1L, Type.SERVICE);
    }

    /**
     * Short constructors default the state to on and leave the account or title null.
     */
    public PushFilterEntity(long filterId, Type type) {
        this(filterId, type, null, true, null);
    }

    public PushFilterEntity(long filterId, Type type, String accountName, String filterTitle) {
        this(filterId, type, accountName, true, filterTitle);
    }

    public PushFilterEntity(long filterId, Type type, String accountName, boolean isTurnedOn) {
        this(filterId, type, accountName, isTurnedOn, null);
    }

    public PushFilterEntity(long filterId, Type type, String accountName, boolean isTurnedOn, String filterTitle) {
        mItemId = filterId;
        mType = type;
        mAccountName = accountName;
        mState = isTurnedOn;
        mFilterTitle = filterTitle;
    }

    /**
     * Copies all fields except the row id, so the copy starts with row id 0 and can be inserted as
     * a new row.
     */
    public PushFilterEntity(PushFilterEntity activeFilterEntity) {
        this(activeFilterEntity.mItemId, activeFilterEntity.mType, activeFilterEntity.mAccountName, activeFilterEntity.mState, activeFilterEntity.mFilterTitle);
    }

    @Override
    public Long getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId(Long generatedId) {
        _id = generatedId;
    }

    /**
     * getId and setId both go through the generated row id, so getId and getItemId differ.
     */
    @Override
    public Long getId() {
        return getGeneratedId();
    }

    @Override
    public void setId(Long id) {
        setGeneratedId(id);
    }

    @Override
    public String getAccount() {
        return mAccountName;
    }

    @Override
    public Type getFilterType() {
        return mType;
    }

    @Override
    public boolean getState() {
        return mState;
    }

    /**
     * Only changes this object; the database row is updated separately.
     */
    public void setState(boolean turnOn) {
        mState = turnOn;
    }

    @Override
    public String getTitle() {
        return mFilterTitle;
    }

    @Override
    public Long getItemId() {
        return mItemId;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("filter [ id = ").append(_id).append(", itemId = ").append(mItemId).append(", account = ").append(mAccountName).append(", filterType = ").append(mType).append(", state = ").append(mState).append(", title = ").append(mFilterTitle)
                .append("]").toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PushFilterEntity that = (PushFilterEntity) o;

        // Null-aware comparison of account and title: two nulls count as equal, and a null never
        // equals a non-null value.
        return mItemId == that.mItemId && mState == that.mState && !(mAccountName != null ? !mAccountName.equals(that.mAccountName) : that.mAccountName != null) && mType == that.mType && !(mFilterTitle != null ? !mFilterTitle.equals(that.mFilterTitle) : that
                .mFilterTitle != null);

    }

    @Override
    public int hashCode() {
        // Same 31-based mixing as equals, over item id, account, type, state and title; a null
        // account or title adds 0.
        int result = (int) (mItemId ^ (mItemId >>> 32));
        result = 31 * result + (mAccountName != null ? mAccountName.hashCode() : 0);
        result = 31 * result + mType.hashCode();
        result = 31 * result + (mState ? 1 : 0);
        result = 31 * result + (mFilterTitle != null ? mFilterTitle.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is row id, item id, account, type ordinal, state byte, then title; the
        // Parcel constructor must read the same order.
        dest.writeLong(this._id);
        dest.writeLong(this.mItemId);
        dest.writeString(this.mAccountName);
        dest.writeInt(this.mType == null ? -1 : this.mType.ordinal());
        dest.writeByte(this.mState ? (byte) 1 : (byte) 0);
        dest.writeString(this.mFilterTitle);
    }

    protected PushFilterEntity(Parcel in) {
        this._id = in.readLong();
        this.mItemId = in.readLong();
        this.mAccountName = in.readString();
        int tmpMType = in.readInt();
        // -1 restores a null type; any other value is used as an index into Type.values().
        this.mType = tmpMType == -1 ? null : Type.values()[tmpMType];
        this.mState = in.readByte() != 0;
        this.mFilterTitle = in.readString();
    }

    public static final Parcelable.Creator<PushFilterEntity> CREATOR = new Parcelable.Creator<PushFilterEntity>() {
        @Override
        public PushFilterEntity createFromParcel(Parcel source) {
            return new PushFilterEntity(source);
        }

        @Override
        public PushFilterEntity[] newArray(int size) {
            return new PushFilterEntity[size];
        }
    };
}
