/*
 * Asks the server to copy attachments to cloud storage and reports which of the requested Attach
 * objects it saved. Params derives the POST fields from the attachments when it is constructed:
 * the message id comes from the first attachment, the part ids are joined by commas, and the
 * folder name is added. The attachments themselves are kept in a transient field, so
 * onPostExecuteRequest can match the reply's "saved" ids against them and return those Attach
 * objects with the destination.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Copies attachments of a message into a folder of the account's cloud storage. Body
 * {"saved": [attach ids], "destination": folder}; the result holds the attachments that were
 * saved.
 */
@LogConfig(logLevel = Level.D, logTag = "SaveAttachmentsToCloudCommand")
@UrlPath(segments = {"api", "v1", "cloud", "save"})
public class SaveAttachmentsToCloudCommand extends ServerCommandBase<SaveAttachmentsToCloudCommand.Params, SaveAttachmentsToCloudCommand.Result> {

    public static class Params extends ServerCommandEmailParams {

        private final transient Collection<Attach> mAttaches;

        @Param(method = HttpMethod.POST, name = "message", useGetter = true, getterName = "getMessageId")
        private final String mMessageId;

        @Param(method = HttpMethod.POST, name = "ids", useGetter = true, getterName = "getIds")
        private final String mIds;

        @Param(method = HttpMethod.POST, name = "folder")
        private final String mFolderName;

        public Params(MailboxContext mailboxContext, Collection<Attach> attaches, String folderName) {
            super(mailboxContext);
            mAttaches = attaches;
            // Only the first attachment's mail id is sent, so the attachments are expected to
            // share one message. With no attachments, the message id is null and ids is the empty
            // string.
            mMessageId = attaches.isEmpty() ? null : attaches.iterator().next().getMailId();
            List<String> ids = new ArrayList<>(attaches.size());
            for (Attach attach : attaches) {
                ids.add(attach.getPartId());
            }
            // For example, part ids 1.2 and 1.3 give "1.2,1.3".
            mIds = TextUtils.join(",", ids);
            mFolderName = folderName;
        }

        public Collection<Attach> getAttaches() {
            return mAttaches;
        }

        public String getMessageId() {
            return mMessageId;
        }

        public String getIds() {
            return mIds;
        }
    }

    public static class Result {

        private final List<Attach> mSavedAttachments;
        private final String mDestination;

        public Result(List<Attach> savedAttachments, String destination) {
            mSavedAttachments = savedAttachments;
            mDestination = destination;
        }

        public List<Attach> getSavedAttachments() {
            return mSavedAttachments;
        }

        public String getDestination() {
            return mDestination;
        }
    }

    public SaveAttachmentsToCloudCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            JSONArray array = body.getJSONArray("saved");
            Set<String> savedIds = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                savedIds.add(array.getString(i));
            }
            // The loop walks the requested attachments, not the reply. This keeps their order and
            // drops any returned id that was not asked for. A part id requested twice comes back
            // twice if it was saved.
            List<Attach> saved = new ArrayList<>();
            for (Attach attach : getParams().getAttaches()) {
                if (savedIds.contains(attach.getPartId())) {
                    saved.add(attach);
                }
            }
            // optString gives an empty string when "destination" is absent, while a missing
            // "saved" array fails the whole parse.
            return new Result(saved, body.optString("destination"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
