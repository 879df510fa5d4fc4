/*
 * Value object naming a drawable by key, URL and screen size type. It can be sent as a Parcelable
 * or through Java serialization, and CREATOR is what Android uses to rebuild it from a Parcel.
 * equals and hashCode cover all three fields, with two nulls counting as equal.
 */
package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class DrawableResEntry implements Parcelable, Serializable, ResEntry {

    private static final long serialVersionUID = 2564681300543856846L;

    private String mKey;
    private String mDrawableUrl;
    private String mScreenSizeType;

    public static final Creator<DrawableResEntry> CREATOR = new Creator<DrawableResEntry>() {
        @Override
        public DrawableResEntry createFromParcel(Parcel source) {
            return new DrawableResEntry(source);
        }

        @Override
        public DrawableResEntry[] newArray(int size) {
            return new DrawableResEntry[size];
        }
    };

    public DrawableResEntry(String key, String drawableUrl, String screenSizeType) {
        this.mKey = key;
        this.mDrawableUrl = drawableUrl;
        this.mScreenSizeType = screenSizeType;
    }

    /**
     * Leaves all three fields null.
     */
    public DrawableResEntry() {
    }

    public String getDrawableUrl() {
        return mDrawableUrl;
    }

    public String getKey() {
        return mKey;
    }

    public String getScreenSizeType() {
        return mScreenSizeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor below; swapping any two lines would mix
        // up fields on read.
        dest.writeString(this.mKey);
        dest.writeString(this.mDrawableUrl);
        dest.writeString(this.mScreenSizeType);
    }

    private DrawableResEntry(Parcel in) {
        this.mKey = in.readString();
        this.mDrawableUrl = in.readString();
        this.mScreenSizeType = in.readString();
    }

    @Override
    public int getWeight() {
        // TextUtils.isEmpty treats null and "" alike. An entry with type null weighs 1, and one
        // with any non-empty type, such as "xhdpi", weighs 0.
        return TextUtils.isEmpty(getScreenSizeType()) ? 1 : 0;
    }

    @Override
    public String toString() {
        return "DrawableResEntry{" +
                "mKey='" + mKey + '\'' +
                ", mDrawableUrl='" + mDrawableUrl + '\'' +
                ", mScreenSizeType='" + mScreenSizeType + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof DrawableResEntry) {
            DrawableResEntry that = (DrawableResEntry) o;
            // Each clause holds when both fields are null or both are equal, so entries with null
            // URLs still match if their keys and types match.
            return !(mKey != null ? !mKey.equals(that.mKey) : that.mKey != null)
                    && !(mDrawableUrl != null ? !mDrawableUrl.equals(that.mDrawableUrl) : that.mDrawableUrl != null)
                    && !(mScreenSizeType != null ? !mScreenSizeType.equals(that.mScreenSizeType) : that.mScreenSizeType != null);

        }

        return false;

    }

    @Override
    public int hashCode() {
        // Null fields add 0, and each field is folded in with the usual factor 31, which keeps the
        // hash consistent with equals.
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mDrawableUrl != null ? mDrawableUrl.hashCode() : 0);
        result = 31 * result + (mScreenSizeType != null ? mScreenSizeType.hashCode() : 0);
        return result;
    }
}
