/*
 * Exposes an ad that can be shown and reports its placement type.
 */
package unnamed;

import com.facebook.ads.internal.server.AdPlacementType;

public interface AdHolder {
    void show();

    AdPlacementType getPlacementType();
}
