/*
 * Sends one attachment to the messages attach path, with the target message and the file name as
 * GET params. The name is read from the entry each time the param is built, not copied at
 * construction. On success, the returned file id is written into the entry and also returned as
 * the command's result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ProgressObserver;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Uploads one attachment into a message kept on the server (the draft being sent); the file is
 * the request body. The bytes sent so far go to the observer as a Float. Body {"file_id"}, which
 * the entry then holds.
 */
@LogConfig(logLevel = Level.D, logTag = "UploadAttachmentCmd")
@UrlPath(segments = {"api", "v1", "messages", "attach"})
public class UploadAttachmentCmd extends ServerCommandBase<UploadAttachmentCmd.Params, String> {


    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.GET, name = "message")
        private final String mMessageId;

        /**
         * The annotation sits on the transient entry, but the value sent comes from getFileName.
         */
        @Param(method = HttpMethod.GET, name = "name", useGetter = true, getterName = "getFileName")
        private final transient MailAttacheEntry mEntry;

        public Params(MailboxContext mailboxContext, String messageId, MailAttacheEntry entry) {
            super(mailboxContext);
            mMessageId = messageId;
            mEntry = entry;
        }

        public MailAttacheEntry getEntry() {
            return mEntry;
        }

        /**
         * Reads the entry's full name on every call; a null entry throws NullPointerException.
         */
        public String getFileName() {
            return mEntry.getFullName();
        }
    }

    private final ProgressObserver mProgressObserver;

    public UploadAttachmentCmd(Context context, Params params, ProgressObserver progressObserver) {
        super(context, params);
        mProgressObserver = progressObserver;
    }

    public MailAttacheEntry getAttachEntry() {
        return getParams().getEntry();
    }

    @Override
    public void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        super.onPrepareConnection(connection);
        MailAttacheEntry entry = getAttachEntry();
        try {
            writeBody(connection, entry.getContentType(), -1, entry.getInputStreamBlocking(getContext()));
        } catch (IOException e) {
            // The IOException goes on through rethrow typed as RuntimeException, so it needs no
            // throws clause beyond BadSessionException.
            UploadAttachmentCmd.<RuntimeException>rethrow(e);
        }
    }

    // The observer is a raw type, hence the unchecked suppression; only bytes sent are reported,
    // and the total is ignored.
    @SuppressWarnings("unchecked")
    @Override
    protected void onBodyProgress(long sent, long length) {
        if (mProgressObserver != null) {
            mProgressObserver.updateProgress(Float.valueOf(sent));
        }
    }

    @Override
    protected String onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            String fileId = new JSONObject(response.getText()).getJSONObject("body").getString("file_id");
            // Set only after the id is read, so a malformed reply leaves the entry's file id as it
            // was.
            getAttachEntry().setFileId(fileId);
            return fileId;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
