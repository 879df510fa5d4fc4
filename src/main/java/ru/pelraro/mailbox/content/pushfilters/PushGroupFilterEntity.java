/*
 * Stores one on/off setting per push filter type as an ORMLite row in table push_filter_group. The
 * item type column is unique, so each type has at most one row. Instances are also parcelled
 * through CREATOR, which writes and reads the id, the type ordinal and the state in a fixed order.
 * Equality and hashing use only type and state, never the generated id, so an unsaved instance
 * with id -1 equals a stored row that holds the same values.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.RawId;

@DatabaseTable(tableName = PushGroupFilterEntity.TABLE_NAME)
public class PushGroupFilterEntity implements BaseColumns, Serializable, RawId<Long>, PushFilter {

    private static final long serialVersionUID = -7301280405338696448L;

    public static final Parcelable.Creator<PushGroupFilterEntity> CREATOR = new Parcelable.Creator<PushGroupFilterEntity>() {

        @Override
        public PushGroupFilterEntity createFromParcel(Parcel source) {
            return new PushGroupFilterEntity(source);
        }

        @Override
        public PushGroupFilterEntity[] newArray(int size) {
            return new PushGroupFilterEntity[size];
        }

    };

    public static final String TABLE_NAME = "push_filter_group";

    public static final String COL_NAME_ITEM_TYPE = "item_type";
    public static final String COL_NAME_STATE = "state";

    public static final Uri CONTENT_URI = Uri.parse("content://tormail.mail.ru.content");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tormail.mail.ru.content." + TABLE_NAME;

    /**
     * _ID comes from BaseColumns, and generatedId lets the database assign the value on insert;
     * the constructors use -1 for an instance not yet saved.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private long mId;

    /**
     * Because of the unique constraint, inserting a second row with the same type is rejected by
     * the database.
     */
    @DatabaseField(columnName = COL_NAME_ITEM_TYPE, unique = true)
    private PushFilter.Type mItemType;

    @DatabaseField(columnName = COL_NAME_STATE)
    private boolean mState;

    /**
     * ORMLite builds rows through a no-argument constructor, and the FOLDER and false defaults are
     * overwritten by the loaded column values.
     */
    public PushGroupFilterEntity() {
        this(-1, PushFilter.Type.FOLDER, false);
    }

    public PushGroupFilterEntity(long id, PushFilter.Type filterType, boolean state) {
        this.mId = id;
        this.mItemType = filterType;
        this.mState = state;
    }

    public PushGroupFilterEntity(PushFilter.Type filterType, boolean state) {
        this(-1, filterType, state);
    }

    @Override
    public Long getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(final Long rawId) {
        mId = rawId;
    }

    /**
     * getId and setId delegate to the generated-id accessors, so both interfaces read and write
     * the same mId.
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
    public Type getFilterType() {
        return mItemType;
    }

    @Override
    public boolean getState() {
        return mState;
    }

    /**
     * A group filter has no title of its own, so this returns null.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PushGroupFilterEntity that = (PushGroupFilterEntity) o;

        return mState == that.mState
                && mItemType == that.mItemType;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, with the state counted as 1 or 0, so
        // equal instances hash alike.
        int result = mItemType.hashCode();
        result = 31 * result + (mState ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "filterGroup [ id = " + mId + ", itemType = " + mItemType + ", state = " + mState + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mId);
        // The type travels as its enum ordinal, with -1 standing for null, so reordering the Type
        // constants changes how parcelled data is read back.
        dest.writeInt(this.mItemType == null ? -1 : this.mItemType.ordinal());
        dest.writeByte(mState ? (byte) 1 : (byte) 0);
    }

    /**
     * Must read the fields in exactly the order writeToParcel wrote them: long id, int ordinal,
     * then state byte.
     */
    protected PushGroupFilterEntity(Parcel in) {
        this.mId = in.readLong();
        int tmpMItemType = in.readInt();
        // -1 restores null, and any other value indexes Type.values().
        this.mItemType = tmpMItemType == -1 ? null : Type.values()[tmpMItemType];
        this.mState = (in.readByte() != 0);
    }

}
