/*
 * Wraps a single UploadFile step in a BaseMailboxCommand; the constructor adds that step. The step
 * streams the attachment's bytes as the request body to api/v1/upload, with the file name as a GET
 * param. While the body is written, bytes-sent counts go to the TornadoAttachmentsUploader. When
 * the reply arrives, its body.file_id becomes an UploadResult. getAttachEntry lets callers match a
 * finished request to its attachment.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.attachments.TornadoAttachmentsUploader;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.BaseMailboxCommand;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Uploads one attachment to the newer mail API ahead of sending; the server hands back the id
 * under which the message names the file. Progress (bytes sent) goes to the uploader.
 */
@LogConfig(logLevel = Level.D, logTag = "TornadoUploadRequest")
public class TornadoUploadRequest extends BaseMailboxCommand {

    private final Params mParams;

    public static class Params extends ServerCommandEmailParams {

        /**
         * Transient, so it is dropped by serialization; the file name is copied out in the
         * constructor so the name param keeps its value.
         */
        private final transient MailAttacheEntry mEntry;

        @Param(method = HttpMethod.GET, name = "name", useGetter = true, getterName = "getFileName")
        private final String mFileName;

        /**
         * entry must not be null, because its full name is read here.
         */
        public Params(MailboxContext mailboxContext, String login, MailAttacheEntry entry) {
            super(mailboxContext);
            mEntry = entry;
            mFileName = entry.getFullName();
        }

        public MailAttacheEntry getEntry() {
            return mEntry;
        }

        public String getFileName() {
            return mFileName;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when the base params match and both hold equal entries or both hold none.
            // hashCode mixes in the entry the same way, so the two stay consistent.
            return super.equals(o) && (mEntry != null ? mEntry.equals(((Params) o).mEntry) : ((Params) o).mEntry == null);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mEntry != null ? mEntry.hashCode() : 0);
        }
    }

    public static class UploadResult {

        private final String mFileId;

        public UploadResult(String fileId) {
            mFileId = fileId;
        }

        public String getFileId() {
            return mFileId;
        }
    }

    public TornadoUploadRequest(Context context, Params params, TornadoAttachmentsUploader uploader) {
        super(context, params.getMailboxContext());
        mParams = params;
        addCommand(new UploadFile(context, params, uploader));
    }

    public MailAttacheEntry getAttachEntry() {
        return mParams.getEntry();
    }

    @UrlPath(segments = {"api", "v1", "upload"})
    static class UploadFile extends ServerCommandBase<Params, UploadResult> {

        private final TornadoAttachmentsUploader mUploader;

        UploadFile(Context context, Params params, TornadoAttachmentsUploader uploader) {
            super(context, params);
            mUploader = uploader;
        }

        /**
         * The file itself is the body.
         */
        @Override
        public void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
            super.onPrepareConnection(connection);
            MailAttacheEntry entry = getParams().getEntry();
            try {
                // The stream comes from the blocking getter, so preparing the connection waits
                // until the file's content can be opened.
                writeBody(connection, entry.getContentType(), -1, entry.getInputStreamBlocking(getContext()));
            } catch (IOException e) {
                // The IOException is passed on through rethrow typed as RuntimeException, so it
                // needs no throws clause beyond BadSessionException.
                UploadFile.<RuntimeException>rethrow(e);
            }
        }

        @Override
        protected void onBodyProgress(long sent, long length) {
            if (mUploader != null) {
                // Only the bytes sent are reported, boxed as a Float; the total length is ignored,
                // and with no uploader nothing is reported.
                mUploader.updateProgress(Float.valueOf(sent));
            }
        }

        @Override
        protected UploadResult onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
            try {
                // Expects {"body":{"file_id":...}}. A missing body object or file_id raises
                // JSONException, which becomes a PostExecuteException.
                return new UploadResult(new JSONObject(response.getText()).getJSONObject("body").getString("file_id"));
            } catch (JSONException e) {
                throw new PostExecuteException(e);
            }
        }
    }
}
