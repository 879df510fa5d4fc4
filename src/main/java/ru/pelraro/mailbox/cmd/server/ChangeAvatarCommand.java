/*
 * Uploads an avatar file as the raw request body and forwards each progress step to an optional
 * observer. The upload happens while the connection is prepared. The custom response delegate
 * turns a bad-request reply's error code into a DetailErrorCode carried by ERROR, and folder
 * access denial into FOLDER_ACCESS_DENIED.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;
import unnamed.ProgressObserver;
import unnamed.UrlPath;

/**
 * Uploads a new avatar image of the account's owner; the bytes sent are reported as progress.
 * A refused image gives ERROR carrying the reason ({"status": 400, "body": {"error": CODE}}).
 */
@LogConfig(logLevel = Level.D, logTag = "ChangeAvatarCommand")
@UrlPath(segments = {"api", "v1", "user", "avatar"})
public class ChangeAvatarCommand extends TextReplyCommand<ChangeAvatarCommand.Params> {

    // Names match the server's error strings exactly, since onBadRequest looks them up with
    // valueOf.
    public enum DetailErrorCode {
        AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED,
        PHOTO_TOO_SMALL,
        UNKNOWN_FORMAT;

        /**
         * Every code gives the same message, so the user sees one generic failure text.
         */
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
            // The path is compared through String.valueOf, so two null paths are equal, since both
            // become "null".
            return super.equals(o) && String.valueOf(mFilePath).equals(String.valueOf(((Params) o).mFilePath));
        }

        @Override
        public int hashCode() {
            // Uses the same String.valueOf form as equals, so equal Params always have equal hash
            // codes.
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

        /**
         * Returns the same value as getValue.
         */
        public long getProgress() {
            return mValue;
        }

        public long getMax() {
            return mMax;
        }
    }

    // May be null; onBodyProgress then does nothing.
    private final ProgressObserver<Progress> mProgressObserver;

    public ChangeAvatarCommand(Context context, Params params, ProgressObserver<Progress> progressObserver) {
        super(context, params);
        mProgressObserver = progressObserver;
    }

    @Override
    public void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        super.onPrepareConnection(connection);
        // The file's length is sent as the body length. A missing file gives length 0, and
        // FileInputStream throws FileNotFoundException, an IOException.
        File file = new File(getParams().getFilePath());
        try {
            writeBody(connection, "application/octet-stream", file.length(), new FileInputStream(file));
        } catch (IOException e) {
            // onPrepareConnection declares only BadSessionException, so the IOException goes
            // through rethrow with RuntimeException as its type argument.
            ChangeAvatarCommand.<RuntimeException>rethrow(e);
        }
    }

    @Override
    protected void onBodyProgress(long sent, long length) {
        if (mProgressObserver != null) {
            // A new Progress object is made for each update, so an observer may keep the ones it
            // receives.
            mProgressObserver.updateProgress(new Progress(sent, length));
        }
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
                // optString with a null fallback returns null when "error" is absent. Example:
                // {"body": {"error": "PHOTO_TOO_SMALL"}} gives ERROR(PHOTO_TOO_SMALL).
                JSONObject body = response.optJSONObject("body");
                String error = body != null ? body.optString("error", null) : null;
                try {
                    return new CommandStatus.ERROR<>(DetailErrorCode.valueOf(String.valueOf(error)));
                } catch (IllegalArgumentException e) {
                    // A missing error becomes the string "null", and that name, like any unknown
                    // code, makes valueOf throw, so the result is ERROR with no data.
                    return new CommandStatus.ERROR<DetailErrorCode>();
                }
            }
        };
    }
}
