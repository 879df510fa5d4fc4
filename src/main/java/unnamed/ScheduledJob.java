/*
 * Holds one immutable job description that only the nested Builder can create. The Builder
 * collects the fields, fills in defaults and has a JobValidator check the finished job before
 * handing it out. The service is kept as a class name string, so getService and getServiceClass
 * return the same name.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import com.firebase.jobdispatcher.JobService;

/**
 * A job built with {@link Builder} for the job dispatcher: which job service runs it, under which
 * tag, when, whether it repeats, how it is retried and with which extras.
 */
public final class ScheduledJob implements JobRequest {

    private final String mTag;
    private final String mService;
    private final JobTrigger mTrigger;
    private final boolean mRecurring;
    private final RetryPolicy mRetryPolicy;
    private final Bundle mExtras;

    private ScheduledJob(String tag, String service, JobTrigger trigger, boolean recurring,
                         RetryPolicy retryPolicy, Bundle extras) {
        mTag = tag;
        mService = service;
        mTrigger = trigger;
        mRecurring = recurring;
        mRetryPolicy = retryPolicy;
        mExtras = extras;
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
    public String getServiceClass() {
        return mService;
    }

    @Override
    public JobTrigger getTrigger() {
        return mTrigger;
    }

    @Override
    public boolean isRecurring() {
        return mRecurring;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    /**
     * An equal job with its own copy of the extras, for a second dispatcher.
     */
    public ScheduledJob copy() {
        // The trigger and retry policy objects are shared with this job; only the extras bundle is
        // new.
        return new ScheduledJob(mTag, mService, mTrigger, mRecurring, mRetryPolicy, new Bundle(mExtras));
    }

    /**
     * Builds a job; {@link #build()} checks it with the validator of the dispatcher's driver.
     */
    public static final class Builder {
        private final JobValidator mValidator;
        private String mTag;
        private String mService;
        /**
         * Defaults are run now, not recurring, exponential retry and empty extras, so a job given
         * only a tag and a service is complete.
         */
        private JobTrigger mTrigger = JobTrigger.NOW;
        private boolean mRecurring;
        private RetryPolicy mRetryPolicy = RetryPolicy.EXPONENTIAL;
        private Bundle mExtras = new Bundle();

        public Builder(JobValidator validator) {
            mValidator = validator;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            // Keeps the class name, not the class; null clears it, and the validator then judges a
            // job without a service.
            mService = service == null ? null : service.getName();
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            mTrigger = trigger;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            mRecurring = recurring;
            return this;
        }

        public Builder setRetryStrategy(RetryPolicy retryPolicy) {
            mRetryPolicy = retryPolicy;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            // Null becomes an empty bundle, so getExtras never returns null and copy() can always
            // copy it.
            mExtras = extras == null ? new Bundle() : extras;
            return this;
        }

        /**
         * @throws IllegalArgumentException when the validator finds the job wrong
         */
        public ScheduledJob build() {
            ScheduledJob job = new ScheduledJob(mTag, mService, mTrigger, mRecurring, mRetryPolicy, mExtras);
            // The job is checked after it is made. A null list means the validator found nothing
            // wrong; any list, even an empty one, fails the build. For example, errors "a" and "b"
            // give the message "a; b".
            List<String> errors = mValidator.validate(job);
            if (errors != null) {
                throw new IllegalArgumentException(TextUtils.join("; ", errors));
            }
            return job;
        }
    }
}
