/*
 * Drives a permission request on a host screen: denied-access callbacks are queued, one request is
 * launched at a time while the host is on top, and its result either retries or cancels access.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

public class PermissionAccessProcessor extends AccessProcessor<PermissionAccessProcessor.Host> {

    public interface Host {
        void startRequestPermissions(List<Permission> permissions);

        boolean isActivityOnTop();
    }

    private static final long serialVersionUID = -8199946011891590240L;
    private boolean mWaitingPermission;

    public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> permissions) {
        addAccessCallback(accessCallBack);
        // While a request is pending, later callbacks only join the queue and wait for that
        // result.
        if (!mWaitingPermission) {
            boolean stateGoodEnoughForProblemResolve = isStateGoodEnoughForProblemResolve();
            if (stateGoodEnoughForProblemResolve) {
                mWaitingPermission = true;
                getHost().startRequestPermissions(permissions);
            } else {
                // Without a suitable screen, access is retried right away instead of prompting.
                retryAccess();
            }
        }
    }

    @Override
    protected boolean isStateGoodEnoughForProblemResolve() {
        return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityOnTop();
    }

    public void onPermissionGrantedResult(boolean isGranted) {
        mWaitingPermission = false;
        if (isGranted) {
            retryAccess();
        } else {
            cancelAccess();
        }
    }
}
