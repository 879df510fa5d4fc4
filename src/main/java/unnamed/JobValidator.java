package unnamed;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * Checks a job before it is scheduled.
 */
public interface JobValidator {

    /**
     * The problems found, or null when the job can be scheduled.
     */
    @Nullable
    List<String> validate(JobRequest job);
}
