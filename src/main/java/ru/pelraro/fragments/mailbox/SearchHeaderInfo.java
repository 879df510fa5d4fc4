/*
 * A header wrapper that carries the search a message was opened from, so that opening it leads to
 * the search reading screen. The wrapped header, the MailboxSearch and a from-search-activity flag
 * travel together in an intent and in parcels. The parcel constructor must read the fields in the
 * same order writeToParcel writes them: base fields, then the search, then the flag byte.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mailbox.MailboxSearch;

import tormail.mail.ru.R;

public class SearchHeaderInfo<T extends Parcelable> extends HeaderInfoWrapper<T> {

    private static final long serialVersionUID = -1011097472456450217L;
    private final MailboxSearch mMailboxSearch;
    private boolean mFromSearchActivity;

    public SearchHeaderInfo(MailViewFragment.HeaderInfo<T> info, MailboxSearch mailboxSearch) {
        super(info);
        mMailboxSearch = mailboxSearch;
    }

    protected SearchHeaderInfo(Parcel in) {
        super(in);
        mMailboxSearch = in.readParcelable(MailboxSearch.class.getClassLoader());
        // Only a byte equal to 1 reads back as true.
        mFromSearchActivity = in.readByte() == 1;
    }

    public void setFromSearchActivity(boolean fromSearchActivity) {
        this.mFromSearchActivity = fromSearchActivity;
    }

    @Override
    public Intent getViewActivityIntent(Context context) {
        // The action string comes from resources, so the receiving activity is resolved by its
        // intent filter rather than named by class.
        Intent intent = new Intent(context.getString(R.string.action_read_search_message));
        intent.putExtra("extra_search", (Parcelable) mMailboxSearch);
        intent.putExtra("extra_from_search_activity", mFromSearchActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The wrapped header, not this wrapper, goes under extra_mail_header_info, so the receiver
        // gets the search and the header as separate extras.
        intent.putExtra("extra_mail_header_info", (Parcelable) getWrapped());
        return intent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mMailboxSearch, flags);
        dest.writeByte((byte) (mFromSearchActivity ? 1 : 0));
    }

    /**
     * The creator is typed with a wildcard, so unparcelled instances come back with an unknown
     * type argument.
     */
    public static final Creator<SearchHeaderInfo<? extends Parcelable>> CREATOR = new Creator<SearchHeaderInfo<? extends Parcelable>>() {
        @Override
        public SearchHeaderInfo<? extends Parcelable> createFromParcel(Parcel parcel) {
            return new SearchHeaderInfo<>(parcel);
        }

        @Override
        public SearchHeaderInfo<? extends Parcelable>[] newArray(int size) {
            return new SearchHeaderInfo[size];
        }
    };

}
