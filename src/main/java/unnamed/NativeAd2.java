/*
 * Ad holder base that fixes the placement type and leaves loading and the loaded check to
 * subclasses.
 */
package unnamed;

import android.content.Context;

import com.facebook.ads.internal.server.AdPlacementType;

import java.util.Map;

/**
 * Base for native ads; the placement type is always NATIVE.
 */
public abstract class NativeAd2 implements AdHolder {
    /**
     * Final, so no subclass can report another type.
     */
    @Override
    public final AdPlacementType getPlacementType() {
        return AdPlacementType.NATIVE;
    }

    public abstract void load(Context context, AdLoadListener listener, Map<String, Object> extras);

    public abstract boolean isLoaded();
}
