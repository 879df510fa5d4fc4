/*
 * Sends a new mail filter to the server and reads the new filter's id from the reply. The public
 * constructor takes Params built from a FilterParameters through FilterForm. The package-private
 * constructor accepts any ServerCommandEmailParams, which the base class's type parameter allows.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Adds a mail filter on the server; the reply's body has the new filter's "id".
 */
@UrlPath(segments = {"api", "v1", "filters", "add"})
public class AddFilterCommand extends ServerCommandBase<ServerCommandEmailParams, AddFilterCommand.Result> {

    // Adds no fields of its own; the form content comes entirely from FilterForm.
    public static class Params extends FilterForm {
        public Params(MailboxContext mailboxContext, FilterParameters filter) {
            super(mailboxContext, filter);
        }
    }

    public static class Result {

        private final String mId;

        public Result(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public AddFilterCommand(Context context, Params params) {
        super(context, params);
    }

    AddFilterCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            // Example: a reply {"body": {"id": "17"}} gives Result("17"). A missing body or id
            // throws JSONException, which is rethrown as PostExecuteException.
            return new Result(new JSONObject(response.getText()).getJSONObject("body").getString("id"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
