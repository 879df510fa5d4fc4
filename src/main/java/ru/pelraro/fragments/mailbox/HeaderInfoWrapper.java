/*
 * Wraps another HeaderInfo and forwards every accessor and setter to it, so changes to the flag
 * and new state land on the wrapped object. Parcelling writes only the wrapped instance as a
 * nested Parcelable, and the Parcel constructor reads it back, so the two must stay in step.
 * CREATOR is the entry point the framework uses to rebuild the wrapper from a Parcel.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class HeaderInfoWrapper<T extends Parcelable> extends MailViewFragment.HeaderInfo<T> {
    private static final long serialVersionUID = 9167858362537254519L;
    public static final Parcelable.Creator<HeaderInfoWrapper<? extends Parcelable>> CREATOR = new Parcelable.Creator<HeaderInfoWrapper<? extends Parcelable>>() {
        public HeaderInfoWrapper<? extends Parcelable> createFromParcel(Parcel in) {
            return new HeaderInfoWrapper<>(in);
        }

        public HeaderInfoWrapper<? extends Parcelable>[] newArray(int size) {
            // A raw array is created because Java cannot create arrays of a parameterized type.
            return new HeaderInfoWrapper[size];
        }
    };
    private final MailViewFragment.HeaderInfo<T> mWrapped;

    public HeaderInfoWrapper(MailViewFragment.HeaderInfo<T> wrapped) {
        mWrapped = wrapped;
    }

    protected HeaderInfoWrapper(Parcel in) {
        // Reads back the single value written by writeToParcel, using HeaderInfo's class loader to
        // load its concrete class.
        ClassLoader classLoader = MailViewFragment.HeaderInfo.class.getClassLoader();
        mWrapped = in.readParcelable(classLoader);
    }

    @Override
    public String getMailMessageId() {
        return mWrapped.getMailMessageId();
    }

    @Override
    public String getSubject() {
        return mWrapped.getSubject();
    }

    @Override
    public String getFrom() {
        return mWrapped.getFrom();
    }

    @Override
    public String getTo() {
        return mWrapped.getTo();
    }

    @Override
    public String getCc() {
        return mWrapped.getCc();
    }

    @Override
    public String getDate(Context context) {
        return mWrapped.getDate(context);
    }

    @Override
    public Date getDate() {
        return mWrapped.getDate();
    }

    @Override
    public boolean hasAttachments() {
        return mWrapped.hasAttachments();
    }

    @Override
    public boolean isFlagged() {
        return mWrapped.isFlagged();
    }

    @Override
    public void setFlagged(boolean isFlagged) {
        mWrapped.setFlagged(isFlagged);
    }

    @Override
    public boolean isNew() {
        return mWrapped.isNew();
    }

    @Override
    public void setIsNew(boolean isNew) {
        mWrapped.setIsNew(isNew);
    }

    @Override
    public long getFolderId() {
        return mWrapped.getFolderId();
    }

    @Override
    public String getAccountName() {
        return mWrapped.getAccountName();
    }

    @Override
    public String getThreadId() {
        return mWrapped.getThreadId();
    }

    public MailViewFragment.HeaderInfo<T> getWrapped() {
        return mWrapped;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the wrapped object is written, since the wrapper holds no other state.
        dest.writeParcelable(mWrapped, flags);
    }
}
