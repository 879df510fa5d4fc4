/*
 * Runs each dispatched job off the callback thread: onStartJob wraps the params in a ServiceTask
 * and submits it to the located RequestArbitor. The task then calls the subclass's runJob and
 * passes its result on to jobFinished.
 */
package ru.pelraro.sync;

import com.firebase.jobdispatcher.JobService;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

import unnamed.CommandResult;
import unnamed.JobParams;

public abstract class AbstractJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParams params) {
        Locator.from(this).locate(RequestArbitor.class).submit(new ServiceTask(params, this));
        // True tells the dispatcher the work goes on after this method returns; jobFinished in
        // ServiceTask ends it.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParams params) {
        // False means a stopped job does not ask to be rescheduled.
        return false;
    }


    protected abstract int runJob(JobParams jobParams);


    static class ServiceTask extends CommandResult {

        private AbstractJobService service;

        @Override
        protected Object onExecute() {
            return executeTask();
        }

        private ServiceTask(JobParams params, AbstractJobService service) {
            super(params);
            this.service = service;
        }

        protected Void executeTask() {
            int result = service.runJob((JobParams) getParams());
            // a result of 1 marks the job as failed and asks for a reschedule
            service.jobFinished((JobParams) getParams(), result == 1);
            return null;
        }
    }

}
