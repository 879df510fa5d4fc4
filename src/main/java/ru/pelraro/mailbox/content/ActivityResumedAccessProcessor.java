/*
 * Queues access callbacks while an activity is not resumed and retries them when the host reports
 * it resumed.
 */
package ru.pelraro.mailbox.content;

public class ActivityResumedAccessProcessor extends AccessProcessor<ActivityResumedAccessProcessor.Host> {

    public void onActivityNotResumed(AccessCallBack accessCallBack) {
        addAccessCallback(accessCallBack);
        // If the host is already resumed, retry now instead of waiting for onActivityResumed.
        if (getHost().isActivityResumed()) {
            retryAccess();
        }
    }

    public void onActivityResumed() {
        retryAccess();
    }

    @Override
    protected boolean isStateGoodEnoughForProblemResolve() {
        return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityResumed();
    }

    public interface Host {
        boolean isActivityResumed();
    }
}
