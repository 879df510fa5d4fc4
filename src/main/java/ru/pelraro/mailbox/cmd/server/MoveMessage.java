package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AuthErrorInfo;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Moves messages to a folder on the server (to the spam folder, marks them as spam).
 */
@LogConfig(logLevel = Level.D, logTag = "MoveMessage")
@UrlPath(segments = {"api", "v1", "messages", "move"})
public class MoveMessage extends ServerCommandBase<MoveMessage.Params, String> {

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.POST, name = "folder")
        protected final long mTargetFolderId;

        @Param(method = HttpMethod.POST, name = "ids", useGetter = true, getterName = "getIdsValue")
        protected final String[] mIdsToMove;

        public Params(MailboxContext mailboxContext, long targetFolderId, String... ids) {
            super(mailboxContext);
            mTargetFolderId = targetFolderId;
            mIdsToMove = ids;
        }

        public long getTargetFolderId() {
            return mTargetFolderId;
        }

        public String[] getIdsToMove() {
            return mIdsToMove;
        }

        String getIdsValue() {
            return TextUtils.join(",", mIdsToMove);
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params params = (Params) o;
            return mTargetFolderId == params.mTargetFolderId && Arrays.equals(mIdsToMove, params.mIdsToMove);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (int) (mTargetFolderId ^ (mTargetFolderId >>> 32));
            result = 31 * result + Arrays.hashCode(mIdsToMove);
            return result;
        }

        @Override
        public String toString() {
            return "MoveMessage.Params{folder=" + mTargetFolderId + "}";
        }
    }

    public MoveMessage(Context context, Params params) {
        super(context, params);
    }

    @Override
    public AuthErrorInfo getNoAuthInfo() {
        return new AuthErrorInfo(getParams().getLogin(), getAuthInfo(), null);
    }

    @Override
    protected String onPostExecuteRequest(HttpResponse response) {
        return response.getText();
    }
}
