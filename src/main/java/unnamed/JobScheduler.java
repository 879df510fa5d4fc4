/*
 * Cancelling works by tag, so a job's tag is what identifies it to the scheduler afterwards.
 */
package unnamed;

import android.support.annotation.NonNull;

/**
 * A driver that runs scheduled jobs. The int results are the dispatcher's result codes, 0 meaning
 * success.
 */
public interface JobScheduler {

    int schedule(@NonNull JobRequest job);

    int cancel(@NonNull String tag);

    int cancelAll();

    @NonNull
    JobValidator getValidator();

    boolean isAvailable();
}
