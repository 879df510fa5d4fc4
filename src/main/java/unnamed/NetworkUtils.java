/*
 * Two stateless helpers. One reports whether the device has an active network that is connected or
 * still connecting. The other fetches the Google Play advertising ID and returns null on any
 * handled failure.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import ru.pelraro.util.log.Log;

public abstract class NetworkUtils {

    private static final Log log = Log.getLog(NetworkUtils.class);

    public static final boolean isNetworkAvailable(Context ctx) {

        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean result = false;

        if (connectivityManager != null) {

            NetworkInfo activeNetworkInfo = connectivityManager
                    .getActiveNetworkInfo();

            // A network that is still connecting counts as available; a missing manager or no
            // active network gives false.
            result = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }

        return result;
    }

	public static String getAdvertisingId(Context context) {
		AdvertisingIdClient.Info idInfo = null;
		String advertId = null;
		// Only IOException and the two Play services exceptions are caught and printed; the ID
		// then stays null, as it does when no info comes back, and any other exception propagates.
		try {
			idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (idInfo != null) advertId = idInfo.getId();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		}
		return advertId;
	}
}
