/*
 * Database row and Parcelable form of one filter action: the item touched, whether it was a group
 * or item click, and the state before the click. The row id is generated by the database and is
 * not part of equality, so a saved and an unsaved action with the same content are equal.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.RawId;

@DatabaseTable(tableName = PushFilterActionEntity.TABLE_NAME)
public class PushFilterActionEntity implements Parcelable, BaseColumns, Serializable, RawId<Long>, PushFilterAction {

    /**
     * Generated by the database on insert; the constructors set -1 until then.
     */
    @DatabaseField(columnName = _ID, uniqueCombo = true, generatedId = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_ITEM_ID)
    private long mItemId;

    @DatabaseField(columnName = COL_NAME_ACTION_TYPE)
    private Type mType;

    @DatabaseField(columnName = COL_NAME_PREVIOUS_STATE)
    private boolean mPreviousState;

    private static final long serialVersionUID = 2084797404482491723L;

    public static final String TABLE_NAME = "filter_action";
    public static final String COL_NAME_ITEM_ID = "item_id";
    public static final String COL_NAME_ACTION_TYPE = "action_type";
    public static final String COL_NAME_PREVIOUS_STATE = "previous_state";

    /**
     * A blank action with item id -1, an item click and previous state off.
     */
    public PushFilterActionEntity() {
        this(-1L, -1L, Type.ITEM_CLICK, false);
    }

    public PushFilterActionEntity(long id, long itemId, Type type, boolean previousState) {
        mId = id;
        mItemId = itemId;
        mType = type;
        mPreviousState = previousState;
    }

    /**
     * The row id stays -1 until the row is saved.
     */
    public PushFilterActionEntity(long itemId, Type type, boolean previousState) {
        this(-1L, itemId, type, previousState);
    }

    @Override
    public Long getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(Long generatedId) {
        mId = generatedId;
    }

    @Override
    public boolean getPreviousState() {
        return mPreviousState;
    }

    @Override
    public long getItemId() {
        return mItemId;
    }

    @Override
    public Type getType() {
        return mType;
    }

    /**
     * Compares item id, previous state and type only, leaving out the row id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PushFilterActionEntity that = (PushFilterActionEntity) o;

        return mItemId == that.mItemId && mPreviousState == that.mPreviousState && mType == that.mType;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit item id into an int: for item id 5 the upper half is 0, so the result
        // starts at 5 before type and state are mixed in.
        int result = (int) (mItemId ^ (mItemId >>> 32));
        result = 31 * result + mType.hashCode();
        result = 31 * result + (mPreviousState ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("filterAction [ id = ").append(mId).append(", itemId = ").append(mItemId).append(", actionType = ").append(mType).append(", previousState = ").append(mPreviousState).append("]")
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is row id, item id, type ordinal, then state as one byte; the Parcel
        // constructor reads the same order.
        dest.writeLong(this.mId);
        dest.writeLong(this.mItemId);
        // A null type is written as -1 and restored as null.
        dest.writeInt(this.mType == null ? -1 : this.mType.ordinal());
        dest.writeByte(this.mPreviousState ? (byte) 1 : (byte) 0);
    }

    protected PushFilterActionEntity(Parcel in) {
        this.mId = in.readLong();
        this.mItemId = in.readLong();
        int tmpMType = in.readInt();
        this.mType = tmpMType == -1 ? null : Type.values()[tmpMType];
        // Any nonzero byte reads back as true, matching the 1 written for true.
        this.mPreviousState = in.readByte() != 0;
    }

    public static final Parcelable.Creator<PushFilterActionEntity> CREATOR = new Parcelable.Creator<PushFilterActionEntity>() {
        @Override
        public PushFilterActionEntity createFromParcel(Parcel source) {
            return new PushFilterActionEntity(source);
        }

        @Override
        public PushFilterActionEntity[] newArray(int size) {
            return new PushFilterActionEntity[size];
        }
    };
}
