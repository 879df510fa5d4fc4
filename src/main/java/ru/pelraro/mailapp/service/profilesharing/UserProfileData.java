/*
 * Holds one account's profile in two forms: an ORMLite row of the profile_data table and a
 * Parcelable for passing between processes. Only the annotated fields are stored; avatar, country
 * and avatar URL exist only in the object and the parcel. The parcel constructor reads the fields
 * in exactly the order writeToParcel writes them, and copy duplicates every field, the id
 * included.
 */
package ru.pelraro.mailapp.service.profilesharing;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The stored profile of one account, as other apps of the maker receive it through
 * ProfileSharingService. The avatar URL is built when the profile is shared and not stored.
 */
@DatabaseTable(tableName = UserProfileData.TABLE_NAME)
public class UserProfileData implements Parcelable {
    public static final String TABLE_NAME = "profile_data";

    /**
     * The database generates this id on insert, so a new profile has null until it is saved.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mId;

    @DatabaseField(columnName = "email")
    private String mEmail;

    @DatabaseField(columnName = "name")
    private String mFirstName;

    @DatabaseField(columnName = "surname")
    private String mLastName;

    @DatabaseField(columnName = "phone")
    private String mPhone;

    @DatabaseField(columnName = "birthdate")
    private long mBirthDate;

    @DatabaseField(columnName = "is_phone_verified")
    private boolean mPhoneVerified;

    /**
     * These fields have no DatabaseField annotation, so they are null on an object read from the
     * table.
     */
    private String mAvatar;
    private String mCountry;
    private String mAvatarUrl;

    /**
     * ORMLite creates row objects through this no-argument constructor.
     */
    UserProfileData() {
    }

    public UserProfileData(String firstName, String lastName, String email, String phone, String avatar,
                           String country) {
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mPhone = phone;
        mAvatar = avatar;
        mCountry = country;
    }

    protected UserProfileData(Parcel in) {
        // writeValue and readValue carry the Integer together with a null value, which a plain int
        // could not.
        mId = (Integer) in.readValue(Integer.class.getClassLoader());
        mEmail = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mPhone = in.readString();
        mBirthDate = in.readLong();
        // The boolean travels as a byte: 1 means true and anything else means false.
        mPhoneVerified = in.readByte() != 0;
        mAvatar = in.readString();
        mCountry = in.readString();
        mAvatarUrl = in.readString();
    }

    public static final Creator<UserProfileData> CREATOR = new Creator<UserProfileData>() {
        @Override
        public UserProfileData createFromParcel(Parcel in) {
            return new UserProfileData(in);
        }

        @Override
        public UserProfileData[] newArray(int size) {
            return new UserProfileData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field, so a new field goes at the
        // same position in both.
        dest.writeValue(mId);
        dest.writeString(mEmail);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mPhone);
        dest.writeLong(mBirthDate);
        dest.writeByte((byte) (mPhoneVerified ? 1 : 0));
        dest.writeString(mAvatar);
        dest.writeString(mCountry);
        dest.writeString(mAvatarUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public UserProfileData copy() {
        UserProfileData copy = new UserProfileData(mFirstName, mLastName, mEmail, mPhone, mAvatar, mCountry);
        // Id, birth date, verification flag and avatar URL are not constructor parameters, so they
        // are set after construction.
        copy.mId = mId;
        copy.mBirthDate = mBirthDate;
        copy.mPhoneVerified = mPhoneVerified;
        copy.mAvatarUrl = mAvatarUrl;
        return copy;
    }

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }
}
