/*
 * Turns a banner click URI into a click handler. Any JSON object in the "data" query parameter is
 * first flattened into the caller's extras map, and then the URI authority picks the handler
 * class. isSupported separately checks an action name against two of those names.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdActionFactory {
	private final static String LOG_TAG = AdActionFactory.class.getSimpleName();

	public static AdClickHandler create(Context context, String bannerPlaceId, Uri uri, Map<String, String> extras) {
		AdClickHandler action;
		String action_id = uri.getAuthority();

		String videoElement = uri.getQueryParameter("video_url");
		String data = uri.getQueryParameter("data");
		if (data != null && !TextUtils.isEmpty(data)) {
			try {
				JSONObject object = new JSONObject(uri.getQueryParameter("data"));
				Iterator<String> keys = object.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// This writes into the caller's map, so a JSON key overwrites an extra of the
					// same name. If parsing fails partway, the keys copied before the failure stay
					// in the map.
					extras.put(key, object.getString(key));
				}

			} catch (JSONException e) {
				// Malformed JSON is only logged, and a handler is still built with whatever extras
				// are already present.
				Log.w(LOG_TAG, "Unable to parse json data in AdActionFactory.", e);
			}
		}

		// A URI with no authority gives a null action_id, which is switched on as an empty string
		// and so gets the fallback handler.
		switch (action_id == null ? "" : action_id) {
		// add new banner action cases here
		case "open_link":
			action = new OpenLinkAction(context, bannerPlaceId, uri, extras);
			break;
		case "passthrough":
			action = new AdUriLoadTask(context, bannerPlaceId, uri, extras);
			break;
		case "store":
			// A store link that also carries a video_url parameter yields null instead of a
			// handler, so callers must accept null from create.
			if (videoElement != null) {
				action = null;
			} else {
				action = new StoreAdAction(context, bannerPlaceId, uri, extras);
			}
			break;
		default:
			action = new FallbackAdAction(context, bannerPlaceId, uri);
			break;
		}
		return action;
	}

	/**
	 * Matching ignores case, so "STORE" or "Open_Link" returns true here.
	 */
	public static boolean isSupported(String action) {
		return "store".equalsIgnoreCase(action) || "open_link".equalsIgnoreCase(action);
	}
}
