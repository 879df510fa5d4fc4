/*
 * Decides whether to prompt for one runtime permission by combining the system's grant state with
 * the app's own record of past requests.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;

/**
 * Нижеописанный класс читает из настроек получено ли разрешение, если нет, то в данном случаее рекомендует запросить его
 * */

public class PermissionChecker {

    private final Permission permission;
    private final MailApplication application;

    public PermissionChecker(Context context, Permission permission) {
        this.permission = permission;
        application = (MailApplication) context.getApplicationContext();
    }

    public MailApplication getApplication() {
        return application;
    }
    public boolean shouldRequestPermission(Activity activity) {
        // Prompt only when the permission is not granted and either the system advises a rationale
        // or the app has never asked.
        return !isPermissionGranted(activity) && isRationaleNeeded(activity);
    }

    public boolean isPermissionGranted(Context context) {
        // Below Android 6.0 permissions count as granted, so no request is ever suggested there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission.getName()) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isRationaleNeeded(Activity activity) {
        // On a first run nothing has been requested, so this is true even without a rationale.
        // After a refusal it follows the system's rationale flag.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getName()) || !getPermissionsHistory().wasRequested(permission);
    }

    private PermissionAccess.History getPermissionsHistory() {
        return getApplication().getPermissionsAccessHistory();
    }

}
