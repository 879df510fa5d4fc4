/*
 * Base for in-stream ads; the placement type is fixed as INSTREAM, and subclasses provide loading
 * and a loaded check.
 */
package unnamed;

import android.content.Context;

import com.facebook.ads.internal.server.AdPlacementType;

import java.util.Map;

public abstract class InstreamAdBase implements AdHolder {
    @Override
    public AdPlacementType getPlacementType() {
        return AdPlacementType.INSTREAM;
    }
    public abstract void load(Context context, AdRequestParams request, Map<String, Object> hints, AdLoadListener listener);

    public abstract boolean isLoaded();
}
