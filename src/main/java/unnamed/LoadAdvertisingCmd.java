/*
 * A server command whose only work is reading the reply. It takes body.ads from the JSON, hands
 * each entry to one shared AdvertisingParser and collects the parsed contents. It then reports
 * every error the parser gathered, using this command's context.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.parser.AdvertisingParser;
import ru.pelraro.mailbox.content.AdvertisingContent;

/**
 * Loads the ad configuration: body "ads" = the ad contents (banners of a location, an
 * interstitial) as AdvertisingParser reads them. A content with no banners is left out (no ads
 * there); the parser's errors are reported.
 */
@UrlPath(segments = {"api", "v1", "ads"})
public class LoadAdvertisingCmd extends ServerCommandBase<Object, Collection<AdvertisingContent>> {

    public LoadAdvertisingCmd(Context context) {
        // The second argument is null; the request path comes from the UrlPath annotation on the
        // class.
        super(context, null);
    }

    @Override
    protected Collection<AdvertisingContent> onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        AdvertisingParser parser = new AdvertisingParser();
        Collection<AdvertisingContent> contents = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(response.getText()).getJSONObject("body").getJSONArray("ads");
            for (int i = 0; i < array.length(); i++) {
                // The try covers a single entry, so an entry without banners is skipped and the
                // loop goes on with the next one.
                try {
                    contents.add(parser.parseContent(array.getJSONObject(i)));
                } catch (AdvertisingParser.NoBannersException e) {
                    // no ads for this location
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing body or ads key fails the whole command with a
            // PostExecuteException. In that case no parser errors are reported.
            throw new NetworkCommand.PostExecuteException(e);
        }
        // Runs only after the whole array is parsed, because the one parser collects errors across
        // all entries.
        for (AdReporter error : parser.getErrors()) {
            error.report(getContext());
        }
        return contents;
    }
}
