/*
 * A Parcelable value for one picker thumbnail: id, content URI, optional pixel dimensions, date
 * added, position index and a mutable selected flag. Equality and hashing use only the id, so
 * copies with different selection states compare equal. The parcel constructor reads fields back
 * in the exact order writeToParcel writes them.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.graphics.Point;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public class ThumbnailViewModel implements Parcelable {

    private long id;
    private Uri uri;
    /**
     * Null when the size is unknown; writeParcelable and readParcelable carry the null through a
     * parcel.
     */
    @Nullable
    private Point dimensions;
    private long dateAdded;
    private boolean selected;
    private int index;

    public ThumbnailViewModel(long id, Uri uri, @Nullable Point dimensions, long dateAdded, int index) {
        this.id = id;
        this.uri = uri;
        this.dimensions = dimensions;
        this.dateAdded = dateAdded;
        this.index = index;
    }

    public long getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    @Nullable
    public Point getDimensions() {
        return dimensions;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThumbnailViewModel that = (ThumbnailViewModel) o;

        // Only the id decides equality; the URI, dimensions and selected flag are ignored.
        return id == that.id;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, consistent with equals
        // using only the id.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, uri, dimensions, dateAdded, index, selected; the Parcel
        // constructor must read in this same order or fields get mixed up.
        dest.writeLong(this.id);
        dest.writeParcelable(this.uri, flags);
        dest.writeParcelable(this.dimensions, flags);
        dest.writeLong(this.dateAdded);
        dest.writeInt(this.index);
        // The flag is stored as one byte, and any nonzero byte reads back as true.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    protected ThumbnailViewModel(Parcel in) {
        this.id = in.readLong();
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.dimensions = in.readParcelable(Point.class.getClassLoader());
        this.dateAdded = in.readLong();
        this.index = in.readInt();
        this.selected = in.readByte() != 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Creator<ThumbnailViewModel> CREATOR = new Creator<ThumbnailViewModel>() {
        @Override
        public ThumbnailViewModel createFromParcel(Parcel in) {
            return new ThumbnailViewModel(in);
        }

        @Override
        public ThumbnailViewModel[] newArray(int size) {
            return new ThumbnailViewModel[size];
        }
    };
}
