/*
 * Immutable set of values for a send notification, filled through the fluent Builder. Each setter
 * stores one value and returns the builder, and build copies them all into a new
 * NotificationParams. defaults gives the object with every flag false, both progress numbers 0,
 * and the builder and error message null.
 */
package unnamed;

import android.support.v4.app.NotificationCompat;

/**
 * What a send notification shows besides the message: draft or mail, the upload progress (with
 * the builder to reuse while it runs), and for errors the message and how retry works.
 */
public final class NotificationParams {

    private final boolean mDraft;
    private final int mProgress;
    private final int mProgressMax;
    /**
     * The same NotificationCompat.Builder instance the caller set, kept by reference, so later
     * changes made to it show through here.
     */
    private final NotificationCompat.Builder mBuilder;
    private final CharSequence mErrorMessage;
    private final boolean mAccessError;
    private final boolean mRetryDisabled;
    private final boolean mRetryOnClick;

    private NotificationParams(Builder builder) {
        mDraft = builder.mDraft;
        mProgress = builder.mProgress;
        mProgressMax = builder.mProgressMax;
        // Values are copied field by field, so changing the Builder after build leaves this object
        // as it was.
        mBuilder = builder.mBuilder;
        mErrorMessage = builder.mErrorMessage;
        mAccessError = builder.mAccessError;
        mRetryDisabled = builder.mRetryDisabled;
        mRetryOnClick = builder.mRetryOnClick;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as builder().build(), with a new object on each call.
     */
    public static NotificationParams defaults() {
        return builder().build();
    }

    public boolean isDraft() {
        return mDraft;
    }

    public int getProgress() {
        return mProgress;
    }

    public int getProgressMax() {
        return mProgressMax;
    }

    public NotificationCompat.Builder getBuilder() {
        return mBuilder;
    }

    public CharSequence getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isAccessError() {
        return mAccessError;
    }

    public boolean isRetryDisabled() {
        return mRetryDisabled;
    }

    public boolean isRetryOnClick() {
        return mRetryOnClick;
    }

    /**
     * One Builder can build several objects. Each build takes a snapshot of the values set so far,
     * and values never set stay at Java's defaults.
     */
    public static final class Builder {
        private boolean mDraft;
        private int mProgress;
        private int mProgressMax;
        private NotificationCompat.Builder mBuilder;
        private CharSequence mErrorMessage;
        private boolean mAccessError;
        private boolean mRetryDisabled;
        private boolean mRetryOnClick;

        private Builder() {
        }

        public Builder setDraft(boolean draft) {
            mDraft = draft;
            return this;
        }

        /**
         * Stored as given; nothing here checks it against the maximum.
         */
        public Builder setProgress(int progress) {
            mProgress = progress;
            return this;
        }

        /**
         * Stores the progress maximum, which getProgressMax reads back.
         */
        public Builder setMax(int max) {
            mProgressMax = max;
            return this;
        }

        public Builder setBuilder(NotificationCompat.Builder builder) {
            mBuilder = builder;
            return this;
        }

        public Builder setErrorMessage(CharSequence errorMessage) {
            mErrorMessage = errorMessage;
            return this;
        }

        public Builder setAccessError(boolean accessError) {
            mAccessError = accessError;
            return this;
        }

        public Builder setRetryDisabled(boolean retryDisabled) {
            mRetryDisabled = retryDisabled;
            return this;
        }

        public Builder setRetryOnClick(boolean retryOnClick) {
            mRetryOnClick = retryOnClick;
            return this;
        }

        public NotificationParams build() {
            return new NotificationParams(this);
        }
    }
}
