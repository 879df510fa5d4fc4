/*
 * Stand-in for the Facebook SDK (share, AppInviteDialog), written from the app's callers. It
 * reaches no Facebook app or service, so it can never show the invitation dialog.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
        // nothing here can show the dialog (canShow() is false)
    }
}
