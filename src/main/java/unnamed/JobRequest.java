/*
 * Extends JobParams, so a scheduler reads the tag, extras, retry policy and trigger from one
 * object.
 */
package unnamed;

/**
 * A job handed to a {@link JobScheduler}: its params plus the trigger that says when it runs.
 */
public interface JobRequest extends JobParams {

    /**
     * Class name of the job service; the same value as {@link #getService()}.
     */
    String getServiceClass();

    JobTrigger getTrigger();
}
