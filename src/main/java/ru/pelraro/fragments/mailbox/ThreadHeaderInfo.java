/*
 * Presents a mail thread as a single mail header, reading each field from the wrapped
 * MailThreadRepresentation. The message id is the thread's last message id, and the new state is
 * the representation's unread flag. How the thread opens depends on its actual message count: a
 * count of exactly one opens a reader that receives this header, and any other count opens the
 * thread view with the representation. The same one-message test decides tablet-landscape support.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Date;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

import tormail.mail.ru.R;

import unnamed.DateFormatter;

public class ThreadHeaderInfo extends MailViewFragment.HeaderInfo<MailThreadRepresentation> {

    private static final long serialVersionUID = -5885970447514775683L;

    public ThreadHeaderInfo(MailThreadRepresentation representation) {
        super(representation);
    }

    public ThreadHeaderInfo(Parcel parcel) {
        // The parcel holds just the representation, read back with its own class loader.
        super(parcel.readParcelable(MailThreadRepresentation.class.getClassLoader()));
    }

    @Override
    public String getMailMessageId() {
        // A thread is identified by the id of its last message.
        return getItem().getLastMessageId();
    }

    @Override
    public String getSubject() {
        return getItem().getSubject();
    }

    @Override
    public String getFrom() {
        return getItem().getFrom();
    }

    @Override
    public String getTo() {
        return getItem().getTo();
    }

    @Override
    public String getCc() {
        return getItem().getCC();
    }

    @Override
    public String getDate(Context context) {
        // Passes the representation's date as epoch milliseconds to the shared DateFormatter.
        return DateFormatter.getInstance().formatDate(getItem().getDate().getTime(), context);
    }

    @Override
    public Date getDate() {
        return getItem().getDate();
    }

    @Override
    public boolean hasAttachments() {
        return getItem().hasAttach();
    }

    @Override
    public boolean isFlagged() {
        return getItem().isFlagged();
    }

    @Override
    public void setFlagged(boolean flagged) {
        getItem().setFlagged(flagged);
    }

    @Override
    public boolean isNew() {
        // isNew and setIsNew read and write the unread flag, so marking a thread new marks it
        // unread.
        return getItem().isUnread();
    }

    @Override
    public void setIsNew(boolean value) {
        getItem().setUnread(value);
    }

    @Override
    public long getFolderId() {
        return getItem().getFolderId();
    }

    @Override
    public String getAccountName() {
        return getItem().getMailThread().getAccountName();
    }

    @Override
    public String getThreadId() {
        return getItem().getMailThread().getId();
    }

    @Override
    public Intent getViewActivityIntent(Context context) {
        // Example: a thread whose actual count is 1 gets the read-first-message intent; a count of
        // 3, or of 0, gets the thread-view intent.
        return hasOnlyOneMessage() ? getReadThreadActivityIntent(context) : getThreadMassagesActivityIntent(context);
    }

    @Override
    public boolean supportMailViewTabletLandscape() {
        return hasOnlyOneMessage();
    }

    public boolean hasOnlyOneMessage() {
        return getItem().getMailThread().getActualMessagesCount() == 1;
    }

    @NonNull
    public Intent getThreadMassagesActivityIntent(Context context) {
        // Holding the item in a Parcelable local makes putExtra use its Parcelable overload.
        final Parcelable parcelable = getItem();
        return new Intent(context.getString(R.string.action_view_thread))
                .putExtra("thread_representation", parcelable);
    }

    @NonNull
    public Intent getReadThreadActivityIntent(Context context) {
        // Puts this header itself in the intent, cast so that the Parcelable overload of putExtra
        // is chosen.
        return new Intent(context.getString(R.string.action_read_first_thread_message))
                .putExtra("extra_mail_header_info", (Parcelable) ThreadHeaderInfo.this);
    }

    @Override
    public boolean isComparableWithMailMessage() {
        return false;
    }

    public static final Creator<ThreadHeaderInfo> CREATOR = new Creator<ThreadHeaderInfo>() {
        @Override
        public ThreadHeaderInfo createFromParcel(Parcel parcel) {
            return new ThreadHeaderInfo(parcel);
        }

        @Override
        public ThreadHeaderInfo[] newArray(int size) {
            return new ThreadHeaderInfo[size];
        }
    };

}
