/*
 * Collects every rule a JobRequest breaks as a message instead of stopping at the first. Tag and
 * service must be non-empty, and a recurring job is also checked for its trigger type and
 * interval.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A job needs a tag of at most 100 characters and a job service; a recurring job needs an interval
 * trigger with a positive interval.
 */
public class DefaultJobValidator implements JobValidator {

    private static final int MAX_TAG_LENGTH = 100;

    private final Context mContext;

    public DefaultJobValidator(Context context) {
        mContext = context;
    }

    @Override
    public List<String> validate(JobRequest job) {
        List<String> errors = new ArrayList<>();
        if (TextUtils.isEmpty(job.getTag())) {
            errors.add("Tag can't be empty");
        } else if (job.getTag().length() > MAX_TAG_LENGTH) {
            errors.add("Tag must be shorter than " + MAX_TAG_LENGTH);
        }
        if (TextUtils.isEmpty(job.getService())) {
            errors.add("Service can't be empty");
        }
        if (job.isRecurring()) {
            if (!(job.getTrigger() instanceof JobTrigger.IntervalTrigger)) {
                errors.add("A recurring job needs an interval trigger");
            } else if (((JobTrigger.IntervalTrigger) job.getTrigger()).getInterval() <= 0) {
                errors.add("The interval must be positive");
            }
        }
        // A valid job yields null rather than an empty list.
        return errors.isEmpty() ? null : errors;
    }
}
