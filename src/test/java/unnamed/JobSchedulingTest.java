/*
 * Checks the rules that scheduled jobs rest on. Jobs are built with ScheduledJob.Builder, whose
 * build() runs a DefaultJobValidator and throws IllegalArgumentException on a job the validator
 * refuses. The tests cover the defaults a built job gets, what copy() shares, which jobs are
 * refused, and that a dispatcher backed by PlayServicesDriver reports no available driver for both
 * scheduling and cancelling. SimpleJobParams is checked for its defaults and setters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.sync.PollLocalPushesService;

/**
 * The rules the scheduled jobs rest on: what a job built for the dispatcher holds, what the
 * validator refuses, and that the Play services driver never takes a job.
 */
@RunWith(RobolectricTestRunner.class)
public class JobSchedulingTest {

    /**
     * Each builder gets its own validator bound to the Robolectric application, so build() checks
     * every job.
     */
    private ScheduledJob.Builder builder() {
        return new ScheduledJob.Builder(new DefaultJobValidator(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void buildsARecurringJobWithItsInterval() {
        Bundle extras = new Bundle();
        extras.putString("key", "value");
        ScheduledJob job = builder()
                .setTag("tormail.mail.ru.local_pushes")
                .setService(PollLocalPushesService.class)
                .setTrigger(JobTrigger.interval(900))
                .setRecurring(true)
                .setExtras(extras)
                .build();
        assertEquals("tormail.mail.ru.local_pushes", job.getTag());
        assertEquals(PollLocalPushesService.class.getName(), job.getService());
        // The service is kept as a class name, and getServiceClass returns the same string as
        // getService.
        assertEquals(job.getService(), job.getServiceClass());
        assertTrue(job.isRecurring());
        assertEquals(900L, ((JobTrigger.IntervalTrigger) job.getTrigger()).getInterval());
        // No retry policy was set, so EXPONENTIAL is the default.
        assertEquals(RetryPolicy.EXPONENTIAL, job.getRetryPolicy());
        assertEquals("value", job.getExtras().getString("key"));
    }

    @Test
    public void copyHasTheSameJobAndItsOwnExtras() {
        ScheduledJob job = builder().setTag("tag").setService(PollLocalPushesService.class).build();
        ScheduledJob copy = job.copy();
        assertEquals(job.getTag(), copy.getTag());
        assertEquals(job.getService(), copy.getService());
        assertEquals(job.isRecurring(), copy.isRecurring());
        // The copy carries its own extras bundle, so changing one job's extras leaves the other
        // unchanged.
        assertNotSame(job.getExtras(), copy.getExtras());
    }

    @Test
    public void validatorRefusesAJobWithoutTagOrInterval() {
        // Only used at the end to validate a job directly, outside any builder.
        DefaultJobValidator validator = new DefaultJobValidator(RuntimeEnvironment.getApplication());
        try {
            // No tag: build() throws instead of returning a job.
            builder().setService(PollLocalPushesService.class).build();
            throw new AssertionError("a job without a tag was built");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            // A recurring job needs an interval trigger; setting setRecurring(true) without one is
            // refused.
            builder().setTag("tag").setService(PollLocalPushesService.class).setRecurring(true).build();
            throw new AssertionError("a recurring job without an interval was built");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        ScheduledJob once = builder().setTag("tag").setService(PollLocalPushesService.class).build();
        // A tagged one-off job with a service passes, and validate reports that by returning null.
        assertNull(validator.validate(once));
    }

    @Test
    public void playServicesDriverTakesNoJob() {
        PlayServicesDriver driver = new PlayServicesDriver(RuntimeEnvironment.getApplication());
        // The driver reports itself unavailable under Robolectric, which both dispatcher calls
        // below depend on.
        assertFalse(driver.isAvailable());
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);
        ScheduledJob job = dispatcher.b().setTag("tag").setService(PollLocalPushesService.class).build();
        assertEquals(FirebaseJobDispatcher.SCHEDULE_RESULT_NO_DRIVER_AVAILABLE, dispatcher.a(job));
        assertEquals(FirebaseJobDispatcher.CANCEL_RESULT_NO_DRIVER_AVAILABLE, dispatcher.a("tag"));
        // Even an unavailable driver still supplies a validator.
        assertNotNull(driver.getValidator());
    }

    @Test
    public void paramsRebuiltFromAnIntentDefaultToExponentialRetry() {
        // Built from a tag and a service name alone, the params start out with exponential retry
        // and not recurring.
        SimpleJobParams params = new SimpleJobParams("tag", PollLocalPushesService.class.getName());
        assertEquals(RetryPolicy.EXPONENTIAL, params.getRetryPolicy());
        assertFalse(params.isRecurring());
        params.setRetryPolicy(RetryPolicy.LINEAR);
        params.setRecurring(true);
        assertEquals(RetryPolicy.LINEAR, params.getRetryPolicy());
        assertTrue(params.isRecurring());
    }
}
