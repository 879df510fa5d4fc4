/*
 * Requests one link group's attachments with a GET parameter and turns the reply's "links" array
 * into AttachLink objects in the server's order.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Loads the link attachments (files kept on the server and sent as links) of a message's link
 * group: body {"links": [{"id", "name", "size", "static", "download_link", "content_type",
 * "due_date"}]}.
 */
@LogConfig(logLevel = Level.D, logTag = "AttachLinkLoadCommand")
@UrlPath(segments = {"api", "v1", "messages", "links"})
public class AttachLinkLoadCommand extends ServerCommandBase<AttachLinkLoadCommand.Params, AttachLinkLoadCommand.LoadResult> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * Sent as the GET query parameter named "group".
         */
        @Param(method = HttpMethod.GET, name = "group")
        private final String mGroupId;

        public Params(MailboxContext mailboxContext, String groupId) {
            super(mailboxContext);
            mGroupId = groupId;
        }
    }

    public static class LoadResult {

        private final List<AttachLink> mLinks;

        public LoadResult(List<AttachLink> links) {
            mLinks = links;
        }

        public List<AttachLink> getLinks() {
            return mLinks;
        }
    }

    public AttachLinkLoadCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected LoadResult onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            // A missing "body" or "links" throws JSONException, and the whole load fails with
            // PostExecuteException.
            JSONArray array = new JSONObject(response.getText()).getJSONObject("body").getJSONArray("links");
            // Sized to the array length, so the list never needs to grow.
            List<AttachLink> links = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // id, name and download_link are required: a missing one fails the whole load, not
                // just that entry. size defaults to 0 and static to "".
                AttachLink link = new AttachLink(json.getLong("id"), json.getString("name"), json.optLong("size"),
                        json.optString("static"), json.getString("download_link"));
                // A missing content_type or due_date becomes "" through optString, never null.
                link.setContentType(json.optString("content_type"));
                link.setDueDate(json.optString("due_date"));
                links.add(link);
            }
            // An empty "links" array gives an empty list, not an error.
            return new LoadResult(links);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
