/*
 * Reads an ad's statistic links from a JSON array into AdsStatistic objects with a URL and an
 * action type.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AdsStatistic;

/**
 * Reads the statistic links of an ad: [{"type": action, "url": link}]; an action the app does
 * not know is read as UNKNOWN.
 */
public class AdsStatisticParser {

    public Collection<AdsStatistic> parse(JSONArray array) throws JSONException {
        Collection<AdsStatistic> statistics = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            AdsStatistic statistic = new AdsStatistic();
            // A missing url throws JSONException and aborts the whole array. Under
            // AdsProviderParser, that skips the enclosing source.
            statistic.setUrl(json.getString("url"));
            // optString returns a string even when type is missing, so a missing type also ends up
            // as UNKNOWN in readType instead of failing.
            statistic.setActionType(readType(json.optString("type")));
            statistics.add(statistic);
        }
        return statistics;
    }

    private static AdsStatistic.ActionType readType(String type) {
        try {
            return AdsStatistic.ActionType.valueOf(type.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return AdsStatistic.ActionType.UNKNOWN;
        }
    }
}
