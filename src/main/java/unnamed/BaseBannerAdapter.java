/*
 * Every banner adapter reports the BANNER placement through a final getter that no subclass can
 * override, and leaves loading (with a context, a listener and an extras map) and the loaded check
 * to subclasses.
 */
package unnamed;

import android.content.Context;

import com.facebook.ads.internal.server.AdPlacementType;

import java.util.Map;

/**
 * Base for banner ads; the placement type is always BANNER.
 */
public abstract class BaseBannerAdapter implements AdHolder {
    @Override
    public final AdPlacementType getPlacementType() {
        return AdPlacementType.BANNER;
    }

    public abstract void load(Context context, NativeAdListener listener, Map<String, Object> extras);

    public abstract boolean isLoaded();
}
