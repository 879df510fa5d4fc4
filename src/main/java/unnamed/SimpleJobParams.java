/*
 * Mutable holder for a job's tag, service, extras, recurrence and retry policy. Tag and service
 * are fixed when it is built; the rest are set afterwards.
 */
package unnamed;

import android.os.Bundle;

/**
 * Job params rebuilt from an intent: tag and service, with the extras, recurrence and retry policy
 * the intent carried. The retry policy defaults to exponential.
 */
public class SimpleJobParams implements JobParams {

    private final String mTag;
    private final String mService;
    /**
     * Starts as an empty bundle, so extras are non-null unless setExtras is given null.
     */
    private Bundle mExtras = new Bundle();
    /**
     * False until setRecurring says otherwise, so a job is one-shot by default.
     */
    private boolean mRecurring;
    private RetryPolicy mRetryPolicy = RetryPolicy.EXPONENTIAL;

    public SimpleJobParams(String tag, String service) {
        mTag = tag;
        mService = service;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public String getService() {
        return mService;
    }

    @Override
    public Bundle getExtras() {
        // Returns the held bundle itself, so changes made to it show in these params.
        return mExtras;
    }

    public void setExtras(Bundle extras) {
        mExtras = extras;
    }

    @Override
    public boolean isRecurring() {
        return mRecurring;
    }

    public void setRecurring(boolean recurring) {
        mRecurring = recurring;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }
}
