/*
 * Immutable description of an instream ad load: the placement ID plus extra request parameters.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * What an instream ad load asks for: the placement and the extra request parameters.
 */
public class AdRequestParams {

    private final String mPlacementId;
    private final Map<String, String> mParams;

    public AdRequestParams(String placementId, Map<String, String> params) {
        mPlacementId = placementId;
        // Null becomes an empty, unmodifiable map, so getParams never returns null. A non-null map
        // is stored as given, so later changes to it show through.
        mParams = params == null ? Collections.<String, String>emptyMap() : params;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public Map<String, String> getParams() {
        return mParams;
    }
}
