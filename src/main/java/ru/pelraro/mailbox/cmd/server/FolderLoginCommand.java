/*
 * Sends a protected folder's id and password, and on success stores the folder login in the
 * MailboxContext. onPostExecuteRequest turns the reply into the token string. onExecute then takes
 * that string from the OK status and attaches it to the login it has just stored. Any other status
 * leaves the context untouched.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.FolderLogin;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Unlocks a password-protected folder for the account's session. A wrong password gives
 * FOLDER_ACCESS_DENIED; on success the folder login (with the token the server may hand back) is
 * kept in the mailbox context, so the folder counts as open.
 */
@LogConfig(logLevel = Level.D, logTag = "FolderLoginCommand")
@UrlPath(segments = {"api", "v1", "folders", "login"})
public class FolderLoginCommand extends ServerCommandBase<FolderLoginCommand.Params, String> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * transient and without a Param annotation, so it is never sent; it is kept only so
         * onExecute can store the same login after success.
         */
        private final transient FolderLogin mFolderLogin;

        @Param(method = HttpMethod.POST, name = "folder")
        private final long mFolderId;

        @Param(method = HttpMethod.POST, name = "password")
        private final String mPassword;

        public Params(MailboxContext mailboxContext, FolderLogin folderLogin) {
            super(mailboxContext);
            mFolderLogin = folderLogin;
            mFolderId = folderLogin.getFolderId();
            mPassword = folderLogin.getPassword();
        }

        public FolderLogin getFolderLogin() {
            return mFolderLogin;
        }
    }

    public FolderLoginCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    public CommandStatus<?> onExecute() {
        // The request runs first, and the context changes only afterwards, so a failed or denied
        // login never leaves a stored password behind.
        CommandStatus<?> status = super.onExecute();
        if (status instanceof CommandStatus.OK) {
            FolderLogin login = getParams().getFolderLogin();
            MailboxContext mailboxContext = getParams().getMailboxContext();
            // Must come before getFolderLogin on the next line, which reads back the entry stored
            // here to set its token.
            mailboxContext.addFolderLogin(login.getFolderId(), login.getPassword());
            // The cast holds because onPostExecuteRequest below is the source of the OK data and
            // returns a String.
            mailboxContext.getFolderLogin(login.getFolderId()).setToken((String) ((CommandStatus.OK<?>) status).getData());
        }
        return status;
    }

    /**
     * The token of the reply's body, empty when the server gives none.
     */
    @Override
    protected String onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            // optString gives an empty string when the body has no "token", so an empty token, not
            // null, is stored in that case. A missing "body" throws and fails the command.
            return new JSONObject(response.getText()).getJSONObject("body").optString("token");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
