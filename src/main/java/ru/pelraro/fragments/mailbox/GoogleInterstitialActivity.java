/*
 * Full-screen ad activity that closes itself when the lifecycle tracker reports it stopped, unless
 * it is already finishing; resuming does nothing.
 */
package ru.pelraro.fragments.mailbox;

import com.google.android.gms.ads.AdActivity;

import unnamed.ActivityLifecycleTracker;

public class GoogleInterstitialActivity extends AdActivity implements ActivityLifecycleTracker.LifecycleAware {
    @Override
    public void onLifecycleResumed() {

    }

    @Override
    public void onLifecycleStopped() {
        if (!isFinishing()) {
            finish();
        }
    }

}
