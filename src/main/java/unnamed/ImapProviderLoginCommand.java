/*
 * Logs in in two chained stages. It first reads the stored IMAP provider info for the login. If
 * that info exists, it runs ImapLoginCommand2 with those provider settings and reports that status
 * as its own result. Without stored provider info, the result is NO_AUTH for the login and no
 * login is attempted.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.imap.ImapCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ImapPersistProviderInfo;
import ru.pelraro.mailbox.content.SelectImapProviderCmd;

public class ImapProviderLoginCommand extends CallbackDispatcher {
    private final Context context;
    private final String login;
    private final AccountTokenProvider credentials;

    public ImapProviderLoginCommand(Context context, String login, AccountTokenProvider credentials) {
        this.context = context;
        this.login = login;
        this.credentials = credentials;
        // The login command is subscribed only inside this callback, so it cannot run before the
        // provider info is known.
        subscribe(SelectImapProviderCmd.createInstanceForLogin(context, this.login),
                new ResultCallback2<SelectImapProviderCmd, AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long>>() {
                    @Override
                    public void onResult(ControlPort controls, SelectImapProviderCmd cmd, AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long> result) {
                        if (result.getObj() != null) {
                            // The stored provider info is cast to ImapPersistProviderInfo and
                            // wrapped in ImapProviderSettings, from which the endpoints are later
                            // chosen.
                            subscribe(new ImapLoginCommand2(ImapProviderLoginCommand.this.context, ImapProviderLoginCommand.this.login, ImapProviderLoginCommand.this.credentials, new ImapProviderSettings((ImapPersistProviderInfo) result.getObj())),
                                    new ResultCallback2<ImapLoginCommand2, CommandStatus<ImapLoginParams>>() {
                                        @Override
                                        public void onResult(ControlPort controls, ImapLoginCommand2 cmd, CommandStatus<ImapLoginParams> loginStatus) {
                                            // Passes the login status on unchanged, whether it is
                                            // OK or NO_AUTH.
                                            setResult(loginStatus);
                                        }
                                    });
                        } else {
                            setResult(new CommandStatus.NO_AUTH<AuthErrorInfo>(new AuthErrorInfo(ImapProviderLoginCommand.this.login, ImapCommand.getCommandAnnotation(), null)));
                        }
                    }
                });
    }
}
