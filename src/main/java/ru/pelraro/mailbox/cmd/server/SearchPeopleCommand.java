/*
 * Fetches the people found by a search session and returns them as Suggestions. The session id
 * from Params is sent as "session_id" next to the inherited "email". The reply's "people" array is
 * read entry by entry into a list in reply order and wrapped in Result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.ServerCommandBase;
import unnamed.Suggestion;
import unnamed.UrlPath;

/**
 * Loads the people of a search session (GetSearchSessionIdCommand opens it): body
 * {"people": [{"name", "email"}]}.
 */
@UrlPath(segments = {"api", "v1", "people", "search"})
public class SearchPeopleCommand extends ServerCommandBase<SearchPeopleCommand.Params, SearchPeopleCommand.Result> {

    // The session id is required for the request, and together with the login it is all the server
    // receives.
    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.GET, name = "session_id")
        private final String mSessionId;

        public Params(MailboxContext mailboxContext, String sessionId) {
            super(mailboxContext);
            mSessionId = sessionId;
        }
    }

    // Holds the parsed people in the order the server listed them.
    public static class Result {

        private final List<Suggestion> mSuggestions;

        public Result(List<Suggestion> suggestions) {
            mSuggestions = suggestions;
        }

        public List<Suggestion> getSuggestions() {
            return mSuggestions;
        }
    }

    public SearchPeopleCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            JSONArray array = new JSONObject(response.getText()).getJSONObject("body").getJSONArray("people");
            List<Suggestion> people = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // The name is optional and becomes an empty string when absent, while a missing
                // email throws JSONException and fails the whole reply, not just that person.
                people.add(new Suggestion(json.optString("name"), json.getString("email")));
            }
            return new Result(people);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
