/*
 * Holds one localized string resource value under a key, together with qualifiers for language,
 * orientation, width and height. It can be passed through a Parcel or through Java serialization.
 * mLang carries a combined code: characters 0–2 are returned as the language and characters 2–4 as
 * the country. getWeight returns 0 only when all five qualifiers are non-empty, and 1 otherwise.
 * equals, hashCode, toString and the parcel methods all cover the same seven fields in the same
 * order.
 */
package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class StringResEntry implements Parcelable, Serializable, ResEntry {

    public static final String TABLE_NAME = "string_entries";
    /**
     * Substring bounds into mLang: the half-open range [0,2) is the language and [2,4) is the
     * country, e.g. "ruRU" gives "ru" and "RU".
     */
    public static final int LANG_ISO_OFFSET_START = 0;
    public static final int LANG_ISO_OFFSET_END = 2;
    public static final int COUNTRY_ISO_OFFSET_START = 2;
    public static final int COUNTRY_ISO_OFFSET_END = 4;

    private static final long serialVersionUID = -6920723304753409590L;

    private String mKey;
    private String mValue;
    private String mLang;
    private String mCountry;
    private String mHeight;
    private String mWidth;
    private String mOrientation;

    public StringResEntry() {
    }

    public StringResEntry(String key, String value, String lang, String orientation, String width, String height) {
        mKey = key;
        mValue = value;
        mLang = lang;
        // This constructor leaves mCountry null because getCountry derives the country from mLang;
        // only the Parcel constructor can restore a stored mCountry.
        mCountry = null;
        mOrientation = orientation;
        mWidth = width;
        mHeight = height;
    }

    public String getLang() {
        // Expects a non-null mLang to have at least two characters; a shorter value makes
        // substring throw StringIndexOutOfBoundsException. For example, "enUS" returns "en".
        return mLang == null ? null : mLang.substring(LANG_ISO_OFFSET_START, LANG_ISO_OFFSET_END);
    }

    public void setLang(String lang) {
        mLang = lang;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getCountry() {
        // Returns null when mLang is shorter than four characters. For example, "enUS" returns "US",
        // while "en" returns null.
        return mLang == null || mLang.length() < COUNTRY_ISO_OFFSET_END ? null
                : mLang.substring(COUNTRY_ISO_OFFSET_START, COUNTRY_ISO_OFFSET_END);
    }

    public String getHeight() {
        return mHeight;
    }

    public void setHeight(String height) {
        mHeight = height;
    }

    public String getWidth() {
        return mWidth;
    }

    public void setWidth(String width) {
        mWidth = width;
    }

    public String getOrientation() {
        return mOrientation;
    }

    public void setOrientation(String orientation) {
        mOrientation = orientation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StringResEntry)) return false;

        StringResEntry that = (StringResEntry) o;

        // equals compares the raw mLang and mCountry fields, not getLang and getCountry, so "enUS"
        // and "enGB" are different entries even though both have the language "en".
        if (mKey != null ? !mKey.equals(that.mKey) : that.mKey != null) return false;
        if (mValue != null ? !mValue.equals(that.mValue) : that.mValue != null) return false;
        if (mLang != null ? !mLang.equals(that.mLang) : that.mLang != null) return false;
        if (mCountry != null ? !mCountry.equals(that.mCountry) : that.mCountry != null)
            return false;
        if (mHeight != null ? !mHeight.equals(that.mHeight) : that.mHeight != null) return false;
        if (mWidth != null ? !mWidth.equals(that.mWidth) : that.mWidth != null) return false;
        return !(mOrientation != null ? !mOrientation.equals(that.mOrientation) : that.mOrientation != null);

    }

    @Override
    public int hashCode() {
        // Folds the same seven fields as equals with the usual multiplier of 31, counting null as
        // 0, so equal entries always produce equal hashes.
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        result = 31 * result + (mLang != null ? mLang.hashCode() : 0);
        result = 31 * result + (mCountry != null ? mCountry.hashCode() : 0);
        result = 31 * result + (mHeight != null ? mHeight.hashCode() : 0);
        result = 31 * result + (mWidth != null ? mWidth.hashCode() : 0);
        result = 31 * result + (mOrientation != null ? mOrientation.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("StringResEntry{");
        sb.append("mKey='").append(mKey).append('\'');
        sb.append(", mValue='").append(mValue).append('\'');
        sb.append(", mLang='").append(mLang).append('\'');
        sb.append(", mCountry='").append(mCountry).append('\'');
        sb.append(", mHeight='").append(mHeight).append('\'');
        sb.append(", mWidth='").append(mWidth).append('\'');
        sb.append(", mOrientation='").append(mOrientation).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor; changing only one
        // of them shifts every field into the wrong slot.
        dest.writeString(this.mKey);
        dest.writeString(this.mValue);
        dest.writeString(this.mLang);
        dest.writeString(this.mCountry);
        dest.writeString(this.mHeight);
        dest.writeString(this.mWidth);
        dest.writeString(this.mOrientation);
    }

    protected StringResEntry(Parcel in) {
        this.mKey = in.readString();
        this.mValue = in.readString();
        this.mLang = in.readString();
        this.mCountry = in.readString();
        this.mHeight = in.readString();
        this.mWidth = in.readString();
        this.mOrientation = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild entries from a Parcel and to allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<StringResEntry> CREATOR = new Parcelable.Creator<StringResEntry>() {
        @Override
        public StringResEntry createFromParcel(Parcel source) {
            return new StringResEntry(source);
        }

        @Override
        public StringResEntry[] newArray(int size) {
            return new StringResEntry[size];
        }
    };

    @Override
    public int getWeight() {
        // A qualifier counts as missing when it is null or empty. Because language and country are
        // both read from mLang, "en" has no country and gives weight 1. "enUS" with orientation,
        // width and height all set gives 0.
        boolean isMissedParameters = TextUtils.isEmpty(getLang()) || TextUtils.isEmpty(getCountry())
                || TextUtils.isEmpty(getOrientation()) || TextUtils.isEmpty(getWidth())
                || TextUtils.isEmpty(getHeight());

        return isMissedParameters ? 1 : 0;
    }
}
