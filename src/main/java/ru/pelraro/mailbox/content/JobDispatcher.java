package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.PackageRequests;
import unnamed.PlayServicesDriver;
import unnamed.ScheduledJob;

/**
 * Every job is sent to both dispatchers, so it runs whichever driver is available.
 */
@LogConfig(logLevel = Level.D, logTag = "JobDispatcher")
/**
 * The dispatcher is to schedule tasks with 2 different drivers: with direct intent creation
 * and using gcm network manager. It depends on availability of play services
 * in the device.
 */
public class JobDispatcher {
    /**
     * Minimum versionCode of the Play services package needed to prefer its driver.
     */
    private static final int MIN_SUPPORTED_VERSION_OF_PLAY_SERVICES = 9452000;

    private final FirebaseJobDispatcher mWithDirectDriverDispatcher;
    private final FirebaseJobDispatcher mWithGooglePlayDriverDispatcher;
    private final FirebaseJobDispatcher mMasterJobDispatcher;
    private final FirebaseJobDispatcher mSlaveJobDispatcher;

    /**
     * Creates an instance of the dispatcher
     * @param context Context
     */
    public JobDispatcher(Context context) {
        mWithDirectDriverDispatcher = createWithDirectIntentDriverDispatcher(context);
        mWithGooglePlayDriverDispatcher = createWithGooglePlayDriverDispatcher(context);
        // Play services at or above the minimum version become the master; otherwise the direct
        // intent driver leads. Both are always created.
        if (isNeedUsingGcmNetworkManagerScheduler(context)) {
            mMasterJobDispatcher = getWithGooglePlayDriverDispatcher();
            mSlaveJobDispatcher = getWithDirectDriverDispatcher();
        } else {
            mMasterJobDispatcher = getWithDirectDriverDispatcher();
            mSlaveJobDispatcher = getWithGooglePlayDriverDispatcher();
        }
    }

    /**
     * Return a new builder to facilitate construction of a {@link ScheduledJob} object.
     * @return the builder
     */
    public ScheduledJob.Builder newJobBuilder(){
        // Builders come from the master dispatcher only.
        return mMasterJobDispatcher.b();
    }

    @NonNull
    protected FirebaseJobDispatcher createWithDirectIntentDriverDispatcher(Context context) {
        return new FirebaseJobDispatcher(new DirectIntentDriver(
                context));
    }

    @NonNull
    private FirebaseJobDispatcher getWithDirectDriverDispatcher() {
        return mWithDirectDriverDispatcher;
    }

    @NonNull
    private FirebaseJobDispatcher createWithGooglePlayDriverDispatcher(Context context) {
        return new FirebaseJobDispatcher(new PlayServicesDriver(context));
    }

    @NonNull
    private FirebaseJobDispatcher getWithGooglePlayDriverDispatcher() {
        return mWithGooglePlayDriverDispatcher;
    }

    protected boolean isNeedUsingGcmNetworkManagerScheduler(Context context) {
        return  playServicesOk(context);
    }

    private boolean playServicesOk(Context context) {
        // A missing package yields null and counts as unsupported.
        PackageInfo packageInfo = PackageRequests.create(context).getPackageInfo("com.google.android.gms", 0).returnOnError(null).get();
        return packageInfo != null && packageInfo.versionCode >= MIN_SUPPORTED_VERSION_OF_PLAY_SERVICES;
    }

    /**
     * Schedules the job with the master dispatcher and a copy of it with the slave dispatcher.
     *
     * @param job the job created with {@link #newJobBuilder()}
     * @see ScheduledJob.Builder
     */
    public void schedule(ScheduledJob job) {
        mMasterJobDispatcher.a(job);
        // The slave gets a copy so that the two dispatchers never share one job instance.
        mSlaveJobDispatcher.a(job.copy());
    }

    /**
     * Schedules the job with the direct intent driver and a copy of it with the play services driver.
     *
     * @param job the job created with {@link #newJobBuilder()}
     * @see ScheduledJob.Builder
     */
    public void scheduleUsingDirectIntent(ScheduledJob job) {
        getWithDirectDriverDispatcher().a(job);
        getWithGooglePlayDriverDispatcher().a(job.copy());
    }

    /**
     * Cancels on both dispatchers because schedule registers the tag on both.
     */
    public void cancelTask(final String tag) {
        mMasterJobDispatcher.a(tag);
        mSlaveJobDispatcher.a(tag);
    }

    public void cancelAllTasks(){
        mMasterJobDispatcher.a();
        mSlaveJobDispatcher.a();
    }
}
