/*
 * Interstitial ad activity that finishes itself whenever the lifecycle tracker reports it stopped;
 * resume is ignored.
 */
package ru.pelraro.fragments.mailbox;

import com.facebook.ads.InterstitialAdActivity;

import unnamed.ActivityLifecycleTracker;

public class FbInterstitial extends InterstitialAdActivity implements ActivityLifecycleTracker.LifecycleAware {

    @Override
    public void onLifecycleResumed() {

    }

    @Override
    public void onLifecycleStopped() {
        if(!isFinishing()) {
            finish();
        }
    }
}
