/*
 * Opens a people-search session and returns its id wrapped in a Result; the request carries only
 * the account params.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Opens a people search session: body {"session_id": id}.
 */
@UrlPath(segments = {"api", "v1", "people", "session"})
public class GetSearchSessionIdCommand extends ServerCommandBase<GetSearchSessionIdCommand.Params, GetSearchSessionIdCommand.Result> {

    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    public static class Result {

        private final String mSessionId;

        public Result(String sessionId) {
            mSessionId = sessionId;
        }

        public String getSessionId() {
            return mSessionId;
        }
    }

    public GetSearchSessionIdCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            // getString is strict: a body without "session_id" throws JSONException, which fails
            // the command instead of returning a Result with no id.
            return new Result(new JSONObject(response.getText()).getJSONObject("body").getString("session_id"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
