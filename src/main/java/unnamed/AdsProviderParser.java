/*
 * Turns a JSON array of ad sources into AdsProvider objects, one element at a time. An element
 * that fails is skipped, and a reporter for its index is added to mConfigs instead, so the rest of
 * the array still loads. The caller reads getConfigs after parse to report the skipped positions.
 */
package unnamed;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AdsProvider;

/**
 * Reads the ad sources of a banner or an interstitial. A source that can't be read (unknown
 * provider, missing field) is left out, and a reporter for its position is kept in
 * {@link #getConfigs()}, so the caller can report it.
 */
public class AdsProviderParser {

    /**
     * Collects reporters across every parse call on this instance and is never cleared.
     */
    private final Collection<AdIdentity> mConfigs = new ArrayList<>();

    public List<AdsProvider> parse(JSONArray array) throws JSONException {
        List<AdsProvider> providers = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            try {
                // The list index follows only the sources that loaded, so it can differ from i
                // once something is skipped.
                providers.add(parseProvider(array.getJSONObject(i)));
            } catch (IllegalArgumentException e) {
                // a provider the app has no binder for
                mConfigs.add(new AdNoSourceReporter(i));
            } catch (JSONException e) {
                // Covers an element that is not an object, a missing provider field and a broken
                // statistic entry. The reporter keeps the position in the input array.
                mConfigs.add(new AdReceiveNoExtrasReporter(i));
            }
        }
        return providers;
    }

    public Collection<AdIdentity> getConfigs() {
        return mConfigs;
    }

    private static AdsProvider parseProvider(JSONObject json) throws JSONException {
        AdsProvider provider = new AdsProvider();
        // Upper-cased with Locale.US so the name matches the constant on any device locale. A name
        // with no matching constant throws IllegalArgumentException and lands in the first catch
        // of parse.
        provider.setProvider(AdsProvider.Type.valueOf(json.getString(AdsProvider.COL_NAME_PROVIDER).toUpperCase(Locale.US)));
        provider.setTitle(json.optString(AdsProvider.COL_NAME_TITLE, null));
        provider.setDescription(json.optString(AdsProvider.COL_NAME_DESCRIPTION, null));
        provider.setExternId(json.optString(AdsProvider.COL_NAME_EXTERN_ID, null));
        provider.setPlacementId(json.optString(AdsProvider.COL_NAME_PLACEMENT_ID, null));
        provider.setUrlScheme(json.optString(AdsProvider.COL_NAME_URL_SCHEME, null));
        provider.setTrackLink(json.optString(AdsProvider.COL_NAME_TRACK_LINK, null));
        provider.setIconUrl(json.optString(AdsProvider.COL_NAME_ICON_URL, null));
        provider.setRating(json.optDouble(AdsProvider.COL_NAME_RATING, 0));
        provider.setCtaTitle(json.optString(AdsProvider.COL_NAME_CTA_TITLE, null));
        provider.setCtaVisible(json.optBoolean(AdsProvider.COL_NAME_CTA_VISIBILITY, true));
        provider.setDelayTimeout(json.optInt(AdsProvider.COL_NAME_DELAY_TIMEOUT, 0));
        // Colors are read only when present. Color.parseColor throws IllegalArgumentException on a
        // string it can't read, so a bad color also skips the whole source.
        if (json.has(AdsProvider.COL_NAME_CONTENT_BG_COLOR)) {
            provider.setBgColor(Color.parseColor(json.getString(AdsProvider.COL_NAME_CONTENT_BG_COLOR)));
        }
        if (json.has(AdsProvider.COL_NAME_STROKE_COLOR)) {
            provider.setStrokeColor(Color.parseColor(json.getString(AdsProvider.COL_NAME_STROKE_COLOR)));
        }
        if (json.has(AdsProvider.COL_NAME_CTA_BORDER_COLOR)) {
            provider.setCtaBorderColor(Color.parseColor(json.getString(AdsProvider.COL_NAME_CTA_BORDER_COLOR)));
        }
        provider.setBannerType(readBannerType(json.optString(AdsProvider.COL_NAME_TYPE, null)));
        if (json.has(AdsProvider.COL_NAME_STATISTIC_COLLECTION)) {
            provider.setStatistic(new AdsStatisticParser().parse(json.getJSONArray(AdsProvider.COL_NAME_STATISTIC_COLLECTION)));
        }
        return provider;
    }

    private static AdsProvider.BannerType readBannerType(String type) {
        if (type == null) {
            // A source without a type is treated as a native banner.
            return AdsProvider.BannerType.NATIVE;
        }
        try {
            return AdsProvider.BannerType.valueOf(type.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            // An unrecognised type does not drop the source; it is kept with UNSUPPORTED_FORMAT.
            return AdsProvider.BannerType.UNSUPPORTED_FORMAT;
        }
    }
}
