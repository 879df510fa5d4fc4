/*
 * A static helper, run after the last sign-out, that clears the app's notifications.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * What is left to do once every account has been signed out.
 */
public class LogoutHelper {

    /**
     * Static-only; never instantiated.
     */
    private LogoutHelper() {
    }

    /**
     * No account is left, so no notification about one may stay on screen.
     */
    public static void onLogout(SplashScreenActivity activity) {
        NotificationManager manager = (NotificationManager) activity.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // cancelAll removes every notification this app has posted, not just those of one
            // account.
            manager.cancelAll();
        }
    }
}
