package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;
import unnamed.AuthErrorInfo;
import unnamed.ProgressObserver;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Uploads a new avatar image of the account's owner; the bytes sent are reported as progress.
 * A refused image gives ERROR carrying the reason ({"status": 400, "body": {"error": CODE}}).
 */
@LogConfig(logLevel = Level.D, logTag = "ChangeAvatarCommand")
@UrlPath(segments = {"api", "v1", "user", "avatar"})
public class ChangeAvatarCommand extends ServerCommandBase<ChangeAvatarCommand.Params, String> {

    private static final int BUFFER_SIZE = 8 * 1024;

    public enum DetailErrorCode {
        AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED,
        PHOTO_TOO_SMALL,
        UNKNOWN_FORMAT;

        public int getResId() {
            return R.string.avatar_operation_fail;
        }
    }

    public static class Params extends ServerCommandEmailParams {

        private final String mFilePath;

        public Params(MailboxContext mailboxContext, String filePath) {
            super(mailboxContext);
            mFilePath = filePath;
        }

        public String getFilePath() {
            return mFilePath;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && String.valueOf(mFilePath).equals(String.valueOf(((Params) o).mFilePath));
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + String.valueOf(mFilePath).hashCode();
        }
    }

    /**
     * Bytes of the image sent so far, of all.
     */
    public static class Progress {

        private final long mValue;

        private final long mMax;

        public Progress(long value, long max) {
            mValue = value;
            mMax = max;
        }

        public long getValue() {
            return mValue;
        }

        public long getProgress() {
            return mValue;
        }

        public long getMax() {
            return mMax;
        }
    }

    private final ProgressObserver<Progress> mProgressObserver;

    public ChangeAvatarCommand(Context context, Params params, ProgressObserver<Progress> progressObserver) {
        super(context, params);
        mProgressObserver = progressObserver;
    }

    @Override
    public AuthErrorInfo getNoAuthInfo() {
        return new AuthErrorInfo(getParams().getLogin(), getAuthInfo(), null);
    }

    @Override
    public void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        super.onPrepareConnection(connection);
        try {
            sendImage(connection);
        } catch (IOException e) {
            ChangeAvatarCommand.<RuntimeException>rethrow(e);
        }
    }

    private void sendImage(HttpURLConnection connection) throws IOException {
        File file = new File(getParams().getFilePath());
        long max = file.length();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setFixedLengthStreamingMode((int) max);
        InputStream in = new FileInputStream(file);
        OutputStream out = connection.getOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            long sent = 0;
            int read;
            while (!isCancelled() && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                if (mProgressObserver != null) {
                    mProgressObserver.updateProgress(new Progress(sent, max));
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
    protected ResponseDelegate getCustomDelegate() {
        return new ResponseDelegate() {
            @Override
            public String getResponseStatusImpl(String text) {
                return unnamed.BaseResponseProcessor.readEnvelopeStatus(text);
            }

            @Override
            public CommandStatus<?> onFolderAccessDenied() {
                return new CommandStatus.FOLDER_ACCESS_DENIED<>();
            }

            @Override
            public CommandStatus<?> onBadRequest(JSONObject response) {
                JSONObject body = response.optJSONObject("body");
                String error = body != null ? body.optString("error", null) : null;
                try {
                    return new CommandStatus.ERROR<>(DetailErrorCode.valueOf(String.valueOf(error)));
                } catch (IllegalArgumentException e) {
                    return new CommandStatus.ERROR<DetailErrorCode>();
                }
            }
        };
    }

    @Override
    protected String onPostExecuteRequest(HttpResponse response) {
        return response.getText();
    }
}
