package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

public class MailUtils {

    private MailUtils() {
    }

    /**
     * The first address of the text; an empty one when the text holds none.
     */
    public static ParsedAddress parseAddress(String address) {
        ParsedAddress[] addresses = AddressListParser.parse(address == null ? "" : address);
        return addresses.length > 0 ? addresses[0] : new ParsedAddress("", "", "");
    }

    /**
     * The name, or the e-mail address when there is no name.
     */
    public static String getDisplayName(ParsedAddress address) {
        return TextUtils.isEmpty(address.getName()) ? address.getEmail() : address.getName();
    }

    /**
     * The string under the key; the default when it is missing or null.
     */
    public static String getStringOrDefault(JSONObject json, String key, String defaultValue) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }
}
