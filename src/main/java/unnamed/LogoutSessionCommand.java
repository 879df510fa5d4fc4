/*
 * Sends the logout request for the profile's login, then deletes the stored session rows of that
 * login. The base command's status is returned unchanged. The local delete runs after the request
 * whatever that status was. A database error there is logged rather than thrown.
 */
package unnamed;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Ends the account's session on the server. The stored session is dropped whatever the server
 * answers, so the account is signed out on this device in any case.
 */
@LogConfig(logLevel = Level.D, logTag = "LogoutSessionCommand")
@UrlPath(segments = {"api", "v1", "auth", "logout"})
public class LogoutSessionCommand extends ServerCommandBase<ServerCommandEmailParams, String> {

    private static final Log LOG = Log.getLog(LogoutSessionCommand.class);

    public LogoutSessionCommand(Context context, MailboxProfile profile) {
        // Only the login goes into the params; it identifies both the request and the session rows
        // to delete.
        super(context, new ServerCommandEmailParams(profile.getLogin()));
    }

    @Override
    public CommandStatus<?> onExecute() {
        // The network request runs first; its status is kept and returned after the local
        // clean-up.
        CommandStatus<?> status = super.onExecute();
        try {
            DeleteBuilder<Session, String> delete = MailContentProvider.getSessionDao(getContext()).deleteBuilder();
            // Every Session row whose ACCOUNT_ID equals the login is removed; no matching row is
            // not an error.
            delete.where().eq(Session.ACCOUNT_ID, getParams().getLogin());
            // The delete holds the MpopCookieHelper class lock, so it cannot overlap other code
            // synchronized on that class.
            synchronized (ru.pelraro.mailbox.content.impl.MpopCookieHelper.class) {
                delete.delete();
            }
        } catch (SQLException e) {
            // A failed delete is logged and the server status is still returned, so the caller
            // does not see the failure.
            LOG.e("Can't drop the session of " + getParams().getLogin(), e);
        }
        return status;
    }

    @Override
    protected String onPostExecuteRequest(NetworkCommand.HttpResponse response) {
        // The raw response text is the command's result value.
        return response.getText();
    }
}
