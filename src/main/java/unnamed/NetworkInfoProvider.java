/*
 * One-method interface that hands out the current NetworkInfo, or null.
 */
package unnamed;

import android.net.NetworkInfo;
import android.support.annotation.Nullable;

/**
 * Source of the active network, replaceable in tests.
 */
public interface NetworkInfoProvider {
    @Nullable
    NetworkInfo getActiveNetworkInfo();
}
