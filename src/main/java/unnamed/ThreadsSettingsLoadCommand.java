/*
 * Reads the account's threads setting. The reply text is parsed as JSON, and body.threads becomes
 * the Boolean result.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;

/**
 * Asks the server whether the account shows its mail as threads: body {"threads": true|false}.
 */
@UrlPath(segments = {"api", "v1", "settings", "threads"})
public class ThreadsSettingsLoadCommand extends ServerCommandBase<ServerCommandEmailParams, Boolean> {

    public ThreadsSettingsLoadCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected Boolean onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        try {
            // A missing body or threads key, or a body that is not JSON, throws a JSONException.
            return new JSONObject(response.getText()).getJSONObject("body").getBoolean("threads");
        } catch (JSONException e) {
            // JSON errors become the command's post-execute failure.
            throw new NetworkCommand.PostExecuteException(e);
        }
    }
}
