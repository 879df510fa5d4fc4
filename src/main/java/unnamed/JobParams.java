/*
 * A contract with getters only; JobRequest extends it with a trigger and a second service getter.
 */
package unnamed;

import android.os.Bundle;

/**
 * What a job service gets for one run of a job: the job's tag, the class name of the service that
 * runs it, its extras, whether it repeats and how a failed run is retried.
 */
public interface JobParams {

    String getTag();

    /**
     * Class name of the job service that runs the job.
     */
    String getService();

    Bundle getExtras();

    boolean isRecurring();

    /**
     * Used when a run of the job fails.
     */
    RetryPolicy getRetryPolicy();
}
