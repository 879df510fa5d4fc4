/*
 * Job that starts SendMailService on job start and reports the job as already finished; a stop
 * request asks for no reschedule.
 */
package ru.pelraro.mailapp.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import ru.pelraro.mailapp.service.sendmessage.SendMailService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SendMailServiceScheduler extends JobService {
	@Override
	public boolean onStartJob(JobParameters job) {
		getApplicationContext().startService(new Intent(getApplicationContext(), SendMailService.class));
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		return false;
	}
}
