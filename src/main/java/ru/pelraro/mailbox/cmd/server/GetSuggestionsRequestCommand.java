/*
 * Sends the typed text as GET parameter q and maps each entry of body.suggestions to a
 * ShareTarget. Errors go through the base processor. Order and titles come from the server, and a
 * malformed entry fails the whole list instead of being skipped.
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
import unnamed.ShareTarget;
import unnamed.UrlPath;

/**
 * Asks for the addresses that match what was typed, to share or invite to: GET q; body
 * "suggestions" = [{title, order}].
 */
@UrlPath(segments = {"api", "v1", "suggestions"})
public class GetSuggestionsRequestCommand extends ServerCommandBase<GetSuggestionsRequestCommand.Params, GetSuggestionsRequestCommand.SuggestionsResult> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * A GET field, so it goes into the query string, not the form body; a null query is left
         * out unless marked required.
         */
        @Param(method = HttpMethod.GET, name = "q")
        private final String mQuery;

        public Params(MailboxContext mailboxContext, String query) {
            super(mailboxContext);
            mQuery = query;
        }
    }

    public static class SuggestionsResult {

        private final List<ShareTarget> mSuggestions;

        public SuggestionsResult(List<ShareTarget> suggestions) {
            mSuggestions = suggestions;
        }

        public List<ShareTarget> getSuggestions() {
            return mSuggestions;
        }
    }

    public GetSuggestionsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected SuggestionsResult onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            JSONArray array = new JSONObject(response.getText()).getJSONObject("body").getJSONArray("suggestions");
            // Sized to the array, since exactly one target is added per entry.
            List<ShareTarget> suggestions = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                ShareTarget target = new ShareTarget();
                // getString throws on an entry without a title, so one bad entry fails the command
                // through the catch below.
                target.setTitle(json.getString("title"));
                // An entry without "order" takes its position, e.g. the third entry gets 2, so an
                // order-less list keeps the server's sequence.
                target.setOrder(json.optInt("order", i));
                suggestions.add(target);
            }
            return new SuggestionsResult(suggestions);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
