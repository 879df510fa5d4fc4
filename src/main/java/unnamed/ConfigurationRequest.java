/*
 * A server command whose post-execute step reads the JSON reply, takes its body object and parses
 * it with ConfigurationJsonParser. It returns the parsed configuration together with the body
 * serialised back to text. Any JSON error, a missing body key included, is wrapped in a
 * PostExecuteException.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.content.Configuration;

/**
 * Downloads the app's configuration bundle: the envelope's body is the configuration; it is
 * handed back parsed and as raw text (which is kept on disk).
 */
@UrlPath(segments = {"api", "v1", "config"})
public class ConfigurationRequest<P> extends ServerCommandBase<P, ConfigurationRequest.Result> {

    public static class Result {

        private final Configuration mConfiguration;

        private final String mRawData;

        public Result(Configuration configuration, String rawData) {
            mConfiguration = configuration;
            mRawData = rawData;
        }

        public Configuration getConfiguration() {
            return mConfiguration;
        }

        public String getRawData() {
            return mRawData;
        }
    }

    public ConfigurationRequest(Context context, P params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            // The raw text is the body serialised again, not the reply as received, so it holds
            // only the configuration object without the envelope.
            return new Result(new ConfigurationJsonParser().parse(body), body.toString());
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }
}
