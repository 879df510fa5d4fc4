/*
 * Posts the app-start report to the path given by the UrlPath annotation. onPostExecuteRequest
 * turns the response into the command's String result.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;

/**
 * Tells the server that the app started (the platform params say which app and device).
 */
@UrlPath(segments = {"api", "v1", "stat", "appstart"})
public class AppStartRequest extends ServerCommandBase<Object, String> {

    public AppStartRequest(Context context, Object params) {
        super(context, params);
    }

    // Gives back the response body as plain text, unparsed.
    @Override
    protected String onPostExecuteRequest(NetworkCommand.HttpResponse response) {
        return response.getText();
    }
}
