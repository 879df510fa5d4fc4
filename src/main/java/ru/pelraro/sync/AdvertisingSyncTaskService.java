/*
 * Job service that runs a SyncAdvertisingCommand on the application context inside runJob, then
 * always reports 0, so no reschedule is ever requested.
 */
package ru.pelraro.sync;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.JobParams;
import unnamed.SyncAdvertisingCommand;

@LogConfig(logLevel = Level.D, logTag = "AdvertisingSyncTaskService")
public class AdvertisingSyncTaskService extends AbstractJobService {

    @Override
    protected int runJob(JobParams jobParams) {
        SyncAdvertisingCommand command = new SyncAdvertisingCommand(getApplicationContext());
        command.execute();
        return 0;
    }
}
