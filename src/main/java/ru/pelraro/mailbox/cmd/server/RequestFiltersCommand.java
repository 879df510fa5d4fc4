/*
 * Fetches the account's filters and parses the reply body into Filter objects with their
 * conditions. Each filter gets the login from the params, its position in the array as its order
 * index, and a FilterCondition list whose items point back to the filter. A missing required key
 * or malformed JSON ends the whole parse with a PostExecuteException, so no partial list is ever
 * returned.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Loads the account's mail filters: body "filters" = [{id, move_to, mark_read, enabled,
 * conditions: [{name, value}]}].
 */
@UrlPath(segments = {"api", "v1", "filters"})
public class RequestFiltersCommand extends ServerCommandBase<RequestFiltersCommand.Params, List<Filter>> {

    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    public RequestFiltersCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected List<Filter> onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            JSONArray array = new JSONObject(response.getText()).getJSONObject("body").getJSONArray("filters");
            List<Filter> filters = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // The "id" key is required. move_to defaults to 0 and mark_read to false when
                // absent, while enabled defaults to true, so a filter without that key counts as
                // on.
                Filter filter = new Filter(getParams().getLogin(), json.getString("id"), json.optLong("move_to"), null,
                        json.optBoolean("mark_read"), json.optBoolean("enabled", true));
                // The array index becomes the order index, so the first filter gets 0.
                filter.setOrderIndex(i);
                JSONArray conditionsJson = json.optJSONArray("conditions");
                List<FilterCondition> conditions = new ArrayList<>();
                // A filter without conditions still gets an empty list rather than null.
                if (conditionsJson != null) {
                    for (int j = 0; j < conditionsJson.length(); j++) {
                        JSONObject condition = conditionsJson.getJSONObject(j);
                        conditions.add(new FilterCondition(condition.getString("name"), condition.getString("value"), filter));
                    }
                }
                filter.setConditions(conditions);
                filters.add(filter);
            }
            return filters;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
