/*
 * Marks a message as one read from inside a thread by adding a thread id to the wrapped header;
 * getThreadId returns that stored id. The id is parcelled after the base fields and read back in
 * the same order by the parcel constructor. Opening the header sends the wrapper itself to the
 * thread-message reader.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import tormail.mail.ru.R;

public class ThreadMailHeaderInfo<T extends Parcelable> extends HeaderInfoWrapper<T> {

    private static final long serialVersionUID = -9066600834444874147L;
    private final String mThreadId;

    public ThreadMailHeaderInfo(MailViewFragment.HeaderInfo<T> wrapped, String threadId) {
        super(wrapped);
        mThreadId = threadId;
    }

    protected ThreadMailHeaderInfo(Parcel in) {
        super(in);
        mThreadId = in.readString();
    }

    @Override
    public String getThreadId() {
        return mThreadId;
    }

    @Override
    public Intent getViewActivityIntent(Context context) {
        // The thread reader receives this header, so the thread id given at construction is kept
        // in the intent.
        Intent intent = new Intent(context.getString(R.string.action_read_thread_message));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Unlike SearchHeaderInfo, which passes the wrapped header, this passes the wrapper itself
        // under extra_mail_header_info.
        intent.putExtra("extra_mail_header_info", (Parcelable) this);
        return intent;
    }

    @Override
    public boolean supportMailViewTabletLandscape() {
        // Always true, whereas ThreadHeaderInfo allows tablet landscape only for threads of one
        // message.
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, matching the constructor, which reads the thread id after the base fields.
        dest.writeString(mThreadId);
    }

    public static final Creator<ThreadMailHeaderInfo<? extends Parcelable>> CREATOR = new Creator<ThreadMailHeaderInfo<? extends Parcelable>>() {
        @Override
        public ThreadMailHeaderInfo<? extends Parcelable> createFromParcel(Parcel parcel) {
            return new ThreadMailHeaderInfo<>(parcel);
        }

        @Override
        public ThreadMailHeaderInfo<? extends Parcelable>[] newArray(int size) {
            return new ThreadMailHeaderInfo[size];
        }
    };

}
