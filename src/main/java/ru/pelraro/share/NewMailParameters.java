/*
 * Immutable snapshot of compose-screen input, made by Builder. Intent handlers fill one builder,
 * then build copies its values and turns the subject and body into strings. The object is both
 * Serializable and Parcelable. Its parcel form is just the serialized object, so every field,
 * including attachment entries and header info, goes through Java serialization.
 */
package ru.pelraro.share;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailAttacheEntry;

/**
 * What a compose screen starts with: recipients, subject, body and attachments taken from a share
 * or mailto intent, or the header of the message being replied to or forwarded.
 */
public class NewMailParameters implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    /**
     * Parcelled as its serialized form, so the subclass and every field come back as written.
     */
    public static final Creator<NewMailParameters> CREATOR = new Creator<NewMailParameters>() {
        @Override
        public NewMailParameters createFromParcel(Parcel source) {
            // The cast holds because writeToParcel writes this object whole as a single
            // serializable.
            return (NewMailParameters) source.readSerializable();
        }

        @Override
        public NewMailParameters[] newArray(int size) {
            return new NewMailParameters[size];
        }
    };

    private final String[] mTo;
    private final String[] mCc;
    private final String[] mBcc;
    private final String mSubject;
    private final String mBody;
    /**
     * The same list the builder holds, not a copy, so attachments the builder adds later also
     * appear here.
     */
    private final ArrayList<MailAttacheEntry> mAttachments;
    private final MailViewFragment.HeaderInfo<?> mHeaderInfo;
    private final SecurityException mParsingException;

    protected NewMailParameters(Builder builder) {
        // Recipient arrays are kept as given; null means the handlers set none.
        mTo = builder.mTo;
        mCc = builder.mCc;
        mBcc = builder.mBcc;
        // Null becomes an empty string; a styled CharSequence keeps only its text through
        // toString.
        mSubject = builder.mSubject == null ? "" : builder.mSubject.toString();
        mBody = builder.mBody == null ? "" : builder.mBody.toString();
        mAttachments = builder.mAttachments;
        mHeaderInfo = builder.mHeaderInfo;
        mParsingException = builder.mError;
    }

    public String[] getTo() {
        return mTo;
    }

    public String[] getCc() {
        return mCc;
    }

    public String[] getBcc() {
        return mBcc;
    }

    /**
     * Empty, not null, when nothing was given; the same for the body.
     */
    public String getSubject() {
        return mSubject;
    }

    public String getBody() {
        return mBody;
    }

    public ArrayList<MailAttacheEntry> getAttachments() {
        return mAttachments;
    }

    public MailViewFragment.HeaderInfo<?> getHeaderInfo() {
        return mHeaderInfo;
    }

    /**
     * Set when reading a shared stream was refused by its owner.
     */
    public SecurityException getParsingException() {
        return mParsingException;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Java serialization of the whole object is used in place of per-field parcelling.
        dest.writeSerializable(this);
    }

    /**
     * Shared by all handlers of one intent; each sets what it found. A null value leaves what an
     * earlier handler set.
     */
    public static class Builder {

        private String[] mTo;
        private String[] mCc;
        private String[] mBcc;
        private CharSequence mSubject;
        private CharSequence mBody;
        /**
         * Starts empty, so setAttachments can always append and build never sees a null list.
         */
        private ArrayList<MailAttacheEntry> mAttachments = new ArrayList<>();
        private MailViewFragment.HeaderInfo<?> mHeaderInfo;
        private SecurityException mError;

        public Builder() {
        }

        /**
         * A copy of another builder's values.
         */
        protected Builder(Builder other) {
            mTo = other.mTo;
            mCc = other.mCc;
            mBcc = other.mBcc;
            mSubject = other.mSubject;
            mBody = other.mBody;
            // The list is copied, so appending to the copy leaves the other builder's list alone;
            // the arrays and the header info are shared between the two builders.
            mAttachments = new ArrayList<>(other.mAttachments);
            mHeaderInfo = other.mHeaderInfo;
            mError = other.mError;
        }

        public Builder setTo(String[] to) {
            // Example: setTo(new String[]{"a"}) followed by setTo(null) still leaves {"a"}.
            if (to != null) {
                mTo = to;
            }
            return this;
        }

        public Builder setCc(String[] cc) {
            if (cc != null) {
                mCc = cc;
            }
            return this;
        }

        public Builder setBcc(String[] bcc) {
            if (bcc != null) {
                mBcc = bcc;
            }
            return this;
        }

        public Builder setSubject(CharSequence subject) {
            if (subject != null) {
                mSubject = subject;
            }
            return this;
        }

        public Builder setBody(CharSequence body) {
            if (body != null) {
                mBody = body;
            }
            return this;
        }

        public Builder setAttachments(ArrayList<MailAttacheEntry> attachments) {
            // Unlike the other setters this appends rather than replaces, so attachments from
            // several handlers add up; a null list throws NullPointerException from addAll.
            mAttachments.addAll(attachments);
            return this;
        }

        public Builder setHeaderInfo(MailViewFragment.HeaderInfo<?> headerInfo) {
            // Unlike the recipient, subject and body setters, null here clears an earlier value;
            // setError behaves the same way.
            mHeaderInfo = headerInfo;
            return this;
        }

        public Builder setError(SecurityException error) {
            mError = error;
            return this;
        }

        public NewMailParameters build() {
            // Each call returns a new object, but all of them share this builder's attachment
            // list.
            return new NewMailParameters(this);
        }
    }
}
