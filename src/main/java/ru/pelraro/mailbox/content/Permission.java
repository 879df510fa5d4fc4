/*
 * Enumerates the runtime permissions the app asks for, each paired with label and description
 * string resources. Grant checks use the platform permission APIs. Whether to ask combines the
 * platform rationale flag with a per-permission request history held by the application object,
 * and every request path records the permission in that history before asking.
 */
package ru.pelraro.mailbox.content;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public enum Permission {

    WRITE_EXTERNAL_STORAGE(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, R.string.permission_external_storage_description),
    READ_PHONE_STATE(android.Manifest.permission.READ_PHONE_STATE, R.string.permission_phone_state, R.string.permission_phone_state_description),
    READ_CONTACTS(android.Manifest.permission.READ_CONTACTS, R.string.permission_show_contacts, R.string.permission_contacts_description),
    /**
     * Shares label and description resources with READ_CONTACTS.
     */
    WRITE_CONTACTS(android.Manifest.permission.WRITE_CONTACTS, R.string.permission_show_contacts, R.string.permission_contacts_description),
    USE_FINGERPRINT(android.Manifest.permission.USE_FINGERPRINT, R.string.permission_use_fingerprint, R.string.permission_fingerprint_description),;

    private final String mPermissionName;
    @StringRes
    private final int mText;
    @StringRes
    private final int mDescription;

    Permission(String permissionName, int label, int description) {
        mPermissionName = permissionName;
        mText = label;
        mDescription = description;
    }

    @StringRes
    public int getPermissionLabel() {
        return mText;
    }

    @StringRes
    public int getDescription() {
        return mDescription;
    }

    public String getName() {
        return mPermissionName;
    }

    public boolean shouldBeRequested(Activity activity) {
        // True only for a denied permission whose rationale check passes, which includes any
        // permission never requested before.
        return !isGranted(activity) && shouldShowRationale(activity);
    }

    public boolean cannotBeRequested(Activity activity) {
        // True once the history records a request and the platform no longer reports a rationale
        // for it.
        return !shouldShowRationale(activity);
    }

    public boolean isGranted(Context context) {
        boolean result = false;
        int perValue;
        // From Android M the support library check is used; older releases check against the
        // calling process and user ids from Binder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            perValue = ContextCompat.checkSelfPermission(context, mPermissionName);
        } else {
            try {
                perValue = context.checkPermission(mPermissionName, Binder.getCallingPid(), Binder.getCallingUid());
            } catch (RuntimeException ignore) {
                // treat a failed check as not granted
                return result;
            }
        }
        result = perValue == PackageManager.PERMISSION_GRANTED;
        return result;
    }

    public boolean shouldShowRationale(Activity activity) {
        // Until the first recorded request this is always true; afterwards it follows the platform
        // rationale flag alone.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, mPermissionName) || !getAccessHistory(activity).wasRequested(this);
    }

    public void notifyRequested(Context context) {
        getAccessHistory(context).notifyRequested(this);
    }

    private PermissionAccess.History getAccessHistory(Context context) {
        // Requires the application context to be a MailApplication, otherwise the cast throws
        // ClassCastException.
        return ((MailApplication) context.getApplicationContext()).getPermissionsAccessHistory();
    }

    public void request(Activity activity, RequestCode requestCode) {
        if (!isGranted(activity)) {
            // The request is recorded before the dialog appears, so the history marks it requested
            // whatever the user answers.
            notifyRequested(activity);
            ActivityCompat.requestPermissions(activity, new String[]{getName()}, requestCode.id());
        }
    }

    public void request(Fragment fragment, RequestCode requestCode) {
        FragmentActivity activity = fragment.getActivity();
        if (!isGranted(activity)) {
            notifyRequested(activity);
            // Asking through the fragment delivers the result to the fragment's
            // onRequestPermissionsResult rather than the activity's.
            fragment.requestPermissions(new String[]{getName()}, requestCode.id());
        }
    }

    public static String[] permissionsToNames(Context context, List<Permission> permissions) {
        String[] result = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            Permission permission = permissions.get(i);
            // Converting also marks each permission as requested, so call this only when the
            // returned names are about to be requested.
            permission.notifyRequested(context);
            result[i] = permission.getName();
        }
        return result;
    }
}
