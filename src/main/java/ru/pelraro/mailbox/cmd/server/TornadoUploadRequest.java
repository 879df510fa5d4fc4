package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.attachments.TornadoAttachmentsUploader;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AuthErrorInfo;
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

        private final transient MailAttacheEntry mEntry;

        @Param(method = HttpMethod.GET, name = "name", useGetter = true, getterName = "getFileName")
        private final String mFileName;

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

        private static final int BUFFER_SIZE = 8 * 1024;

        private final TornadoAttachmentsUploader mUploader;

        UploadFile(Context context, Params params, TornadoAttachmentsUploader uploader) {
            super(context, params);
            mUploader = uploader;
        }

        @Override
        public AuthErrorInfo getNoAuthInfo() {
            return new AuthErrorInfo(getParams().getLogin(), getAuthInfo(), null);
        }

        /**
         * The file itself is the body.
         */
        @Override
        public void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
            super.onPrepareConnection(connection);
            try {
                sendFile(connection);
            } catch (IOException e) {
                UploadFile.<RuntimeException>rethrow(e);
            }
        }

        private void sendFile(HttpURLConnection connection) throws IOException {
            MailAttacheEntry entry = getParams().getEntry();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", entry.getContentType());
            connection.setChunkedStreamingMode(BUFFER_SIZE);
            InputStream in = entry.getInputStreamBlocking(getContext());
            OutputStream out = connection.getOutputStream();
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long sent = 0;
                int read;
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sent += read;
                    if (mUploader != null) {
                        mUploader.updateProgress(Float.valueOf(sent));
                    }
                }
                out.flush();
            } finally {
                in.close();
                out.close();
            }
        }

        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void rethrow(Throwable e) throws E {
            throw (E) e;
        }

        @Override
        protected UploadResult onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
            try {
                return new UploadResult(new JSONObject(response.getText()).getJSONObject("body").getString("file_id"));
            } catch (JSONException e) {
                throw new PostExecuteException(e);
            }
        }
    }
}
