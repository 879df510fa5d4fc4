/*
 * Immutable value carrying a login, a confirmed flag, an avatar bitmap and title, subtitle and
 * message texts, passed between components as a Parcelable. Instances come only from Builder,
 * either fresh via builder() or pre-filled from an existing instance via toBuilder(). A copy with
 * one field changed is therefore toBuilder().setX(...).build(). writeToParcel and the Parcel
 * constructor must handle the six fields in the same order, and CREATOR relies on that order to
 * rebuild an instance.
 */
package ru.pelraro.auth;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "DoregistrationParameter")
public class DoregistrationParameter implements Parcelable {

    private static final Log LOG = Log.getLog(DoregistrationParameter.class);

    private final String login;

    private final boolean confirmed;

    private final Bitmap avatar;

    private final String title;

    private final String subtitle;

    private final String message;

    private DoregistrationParameter(String login, boolean confirmed, Bitmap avatar, String title, String subtitle, String message) {
        this.login = login;
        this.confirmed = confirmed;
        this.avatar = avatar;
        this.title = title;
        this.subtitle = subtitle;
        this.message = message;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a mismatch would shift
     * every following value.
     */
    private DoregistrationParameter(Parcel source) {
        login = source.readString();
        confirmed = fromByte(source.readByte());
        // A null loader means the default class loader is used, which is enough for the
        // framework's Bitmap.
        avatar = source.readParcelable(null);
        title = source.readString();
        subtitle = source.readString();
        message = source.readString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public String getLogin() {
        return login;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(login);
        dest.writeByte(toByte(confirmed));
        // The avatar is written as a nested parcelable, so a null avatar is written and read back
        // as null.
        dest.writeParcelable(avatar, 0);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(message);
    }

    /**
     * The boolean is stored as a byte: true as 1, false as 0.
     */
    private byte toByte(boolean bool) {
        return bool ? (byte) 1 : (byte) 0;
    }

    /**
     * Only 1 reads as true; any other byte, such as 0, reads as false.
     */
    private boolean fromByte(byte b) {
        return b == 1;
    }

    public static final Creator<DoregistrationParameter> CREATOR = new Creator<DoregistrationParameter>() {
        @Override
        public DoregistrationParameter createFromParcel(Parcel source) {
            return new DoregistrationParameter(source);
        }

        @Override
        public DoregistrationParameter[] newArray(int size) {
            return new DoregistrationParameter[size];
        }
    };

    public static class Builder {
        private String login;

        private boolean confirmed;

        private Bitmap avatar;

        private String title;

        private String subtitle;

        private String message;

        /**
         * Copies all six fields; the avatar Bitmap reference is shared, not duplicated.
         */
        private Builder(DoregistrationParameter doregistrationParameter) {
            this.login = doregistrationParameter.login;
            this.confirmed = doregistrationParameter.confirmed;
            this.avatar = doregistrationParameter.avatar;
            this.title = doregistrationParameter.getTitle();
            this.subtitle = doregistrationParameter.getSubtitle();
            this.message = doregistrationParameter.message;
        }

        private Builder() {
        }

        public Builder setLogin(String login) {
            this.login = login;
            return this;
        }

        public Builder setConfirmed(boolean confirmed) {
            this.confirmed = confirmed;
            return this;
        }

        public Builder setAvatar(Bitmap avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Unset fields keep their defaults: null for references and false for confirmed.
         */
        public DoregistrationParameter build() {
            return new DoregistrationParameter(login, confirmed, avatar, title, subtitle, message);
        }
    }
}
