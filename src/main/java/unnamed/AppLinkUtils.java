package unnamed;

import android.content.Intent;
import android.os.Bundle;

/**
 * Class that simplifies working with the custom URLs from other apps.
 */
public final class AppLinkUtils {
    /**
     * Extra key under which the app link data bundle is stored.
     */
    private static final String APPLINK_DATA_KEY = "al_applink_data";

    /**
     * Returns a {@link Bundle} containing the app link data passed in {@code intent}.
     *
     * @param intent an {@link Intent} that triggers the application
     *
     * @return the app link data bundle, or null if the intent has none
     */
    public static Bundle getAppLinkData(Intent intent) {
        return intent.getBundleExtra(APPLINK_DATA_KEY);
    }
}
