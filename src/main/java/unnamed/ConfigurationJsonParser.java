/*
 * Turns the configuration JSON object into a MutableConfiguration. Lists, periods, the behavior
 * name and the bandwidth thresholds are written only when their key is present. The boolean flags
 * are written on every parse, from the JSON or from a fixed default. The strings, drawables and
 * plates arrays are read item by item. A required field that is missing or of the wrong type
 * throws JSONException and ends the whole parse.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.MutableConfiguration;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.StringResEntry;

/**
 * Reads the app's configuration bundle (as the server sends it and as it is kept on disk). A key
 * that is missing keeps the default of {@link MutableConfiguration}.
 */
public class ConfigurationJsonParser extends JsonParser<MutableConfiguration> {

    @Override
    public MutableConfiguration parse(JSONObject json) throws JSONException {
        MutableConfiguration configuration = new MutableConfiguration();
        // Each has() check leaves the MutableConfiguration default in place when a key is absent,
        // while a present key of the wrong type throws.
        if (json.has("account_manager_types")) {
            configuration.setAccountManagerTypesForSignInSuggests(readStrings(json.getJSONArray("account_manager_types")));
        }
        if (json.has("sign_in_suggest_domains")) {
            configuration.setDomainsForSignInSuggests(readStrings(json.getJSONArray("sign_in_suggest_domains")));
        }
        if (json.has("new_api")) {
            configuration.setNewApiConfig(readStrings(json.getJSONArray("new_api")));
        }
        if (json.has("local_pushes_fetch_period")) {
            // getInt also accepts numbers sent as doubles or numeric strings, truncating any
            // fraction.
            configuration.setLocalPushesFetchPeriodSeconds(json.getInt("local_pushes_fetch_period"));
        }
        if (json.has("connection_sampling_period")) {
            configuration.setConnectionSamplingPeriodSeconds(json.getInt("connection_sampling_period"));
        }
        if (json.has("behavior_name")) {
            configuration.setBehaviorName(json.getString("behavior_name"));
        }
        if (json.has("bandwidth")) {
            JSONObject bandwidth = json.getJSONObject("bandwidth");
            // Only the thresholds present in the object are set, and the rest keep the Builder's
            // defaults; the built thresholds are stored even when the object is empty.
            ConnectionThresholds.Builder builder = new ConnectionThresholds.Builder();
            if (bandwidth.has("poor")) {
                builder.setPoorThreshold(bandwidth.getInt("poor"));
            }
            if (bandwidth.has("moderate")) {
                builder.setModerateThreshold(bandwidth.getInt("moderate"));
            }
            if (bandwidth.has("good")) {
                builder.setGoodThreshold(bandwidth.getInt("good"));
            }
            configuration.setBandwidthConstants(builder.build());
        }
        if (json.has("strings")) {
            JSONArray array = json.getJSONArray("strings");
            List<StringResEntry> strings = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject s = array.getJSONObject(i);
                // key and value are required, and the four qualifiers become null when their key
                // is absent.
                strings.add(new StringResEntry(s.getString("key"), s.getString("value"), s.optString("lang", null),
                        s.optString("orientation", null), s.optString("width", null), s.optString("height", null)));
            }
            configuration.setStrings(strings);
        }
        if (json.has("drawables")) {
            JSONArray array = json.getJSONArray("drawables");
            List<DrawableResEntry> drawables = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject d = array.getJSONObject(i);
                // key and url are required; screen_size is optional.
                drawables.add(new DrawableResEntry(d.getString("key"), d.getString("url"), d.optString("screen_size", null)));
            }
            configuration.setDrawables(drawables);
        }
        if (json.has("plates")) {
            JSONArray array = json.getJSONArray("plates");
            List<Plate> plates = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // The array position is passed so that a plate without its own index is ordered by
                // where it appears.
                plates.add(readPlate(array.getJSONObject(i), i));
            }
            configuration.setPlates(plates);
        }
        // Unlike the keys above, these flags are set on every parse. A missing key turns the
        // feature off, except account_manager, which defaults to on.
        configuration.setSmartLockEnabled(json.optBoolean("smart_lock", false));
        configuration.setUnsubscribeEnabled(json.optBoolean("unsubscribe", false));
        configuration.setCheckFacebookInstalled(json.optBoolean("check_facebook_installed", false));
        configuration.setAllowedDisableAd(json.optBoolean("allowed_disable_ad", false));
        configuration.setMsgBodyAdBlockEnabled(json.optBoolean("msg_body_ad_block", false));
        configuration.setLightModeEnabled(json.optBoolean("light_mode", false));
        configuration.setAddContactFooterEnabled(json.optBoolean("add_contact_footer", false));
        configuration.setLibverifyEnabled(json.optBoolean("libverify", false));
        configuration.setAccountManagerEnabled(json.optBoolean("account_manager", true));
        configuration.setCounterBadgeEnabled(json.optBoolean("counter_badge", false));
        return configuration;
    }

    private static Plate readPlate(JSONObject json, int index) throws JSONException {
        Plate plate = new Plate();
        // type is the only required plate field. The id falls back to the type's string form, so
        // two plates of one type without ids get the same id.
        PlateType type = PlateType.create(json.getString("type"));
        plate.setTypeId(type);
        plate.setId(json.optString("id", type.toString()));
        // Example: the third plate in the array with no index gets index 2.
        plate.setIndex(json.optLong("index", index));
        // counter starts at 0 when absent, and the show limit at ServerConfig's default.
        plate.setCounter(json.optLong("counter", 0));
        plate.setShowTimesLimit(json.optInt("show_times_limit", ServerConfig.DEFAULT_SHOW_TIMES_LIMIT));
        // The optional text and URL fields are set only when present, leaving Plate's own values
        // otherwise.
        if (json.has("domains")) {
            plate.setDomains(json.getString("domains"));
        }
        if (json.has("summary")) {
            plate.setSummary(json.getString("summary"));
        }
        if (json.has("btn_text")) {
            plate.setBtnText(json.getString("btn_text"));
        }
        if (json.has("img_url")) {
            plate.setImgUrl(json.getString("img_url"));
        }
        if (json.has("tracking_url")) {
            plate.setTrackingUrl(json.getString("tracking_url"));
        }
        return plate;
    }

    private static List<String> readStrings(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Items keep the order of the JSON array, and a number item is read as its text.
            result.add(array.getString(i));
        }
        return result;
    }
}
