/*
 * Fixes the placement type to rewarded video through a final override; subclasses load with a
 * listener and extras, and report whether an ad is loaded.
 */
package unnamed;

import android.content.Context;

import com.facebook.ads.internal.server.AdPlacementType;

import java.util.Map;

/**
 * Base for rewarded video ads; the placement type is always REWARDED_VIDEO.
 */
public abstract class RewardedVideoAdapter implements AdHolder {
    @Override
    public final AdPlacementType getPlacementType() {
        return AdPlacementType.REWARDED_VIDEO;
    }

    public abstract void load(Context context, AdLoadListener listener, Map<String, Object> extras);

    public abstract boolean isLoaded();
}
