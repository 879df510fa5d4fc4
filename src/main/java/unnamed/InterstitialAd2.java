/*
 * Base for interstitial ad holders: the placement type is fixed and final, while loading and
 * reporting the loaded state are left to subclasses.
 */
package unnamed;

import android.content.Context;

import com.facebook.ads.internal.server.AdPlacementType;

import java.util.Map;

public abstract class InterstitialAd2 implements AdHolder {
	@Override
	public final AdPlacementType getPlacementType() {
		return AdPlacementType.INTERSTITIAL;
	}

	public abstract void load(Context context, AdEventListener listener, Map<String, Object> extras, AdRequest request);

	public abstract boolean isLoaded();
}
