/*
 * Holds static helpers and no state: a constant switch read through isFeatureEnabled, and a
 * wrapper around the Facebook SDK invite dialog.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

/**
 * Switches that depend on the build: this build offers the promo plates and shares invitations
 * through the Facebook app invite dialog.
 */
public class BuildFlags {

    private static final boolean FEATURE_ENABLED = true;

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private BuildFlags() {
    }

    /**
     * Always true here, since the constant is final and set in this class.
     */
    public static boolean isFeatureEnabled() {
        return FEATURE_ENABLED;
    }

    public static void shareFacebookInvite(FragmentActivity activity, AppInviteContent content) {
        // If the dialog can't be shown, the call does nothing and the caller gets no signal either
        // way.
        if (AppInviteDialog.canShow()) {
            AppInviteDialog.show(activity, content);
        }
    }
}
