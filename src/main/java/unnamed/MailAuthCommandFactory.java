/*
 * Supplies the account login command for the command configuration. Only createCommand is
 * implemented; every network and session hook throws RuntimeException.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public class MailAuthCommandFactory implements CommandConfig.Factory {

    @Override
    public CommandResult<?, CommandStatus<?>> createCommand(final Context context, final String login) {
        // The Account is built from the login and a fixed account type string so the adapter can
        // look up its authenticator type.
        Account account = new Account(login, "tormail.pelraro.ru");
        // The application id depends on the authenticator type: the DEFAULT type selects the first
        // id and any other type selects the second. It is then combined with the fixed client id
        // by AppIdUtils.buildAppId and passed to AccountLoginCommand with the login.
        Authenticator.Type type = new AccountAuthenticatorAdapter(context).getAccountType(account);
        String appId = Authenticator.Type.DEFAULT == type ? "ru.pelraro" : "ru.pelraro.oauth2.direct_access";
        String clientId = "ru.pelraro.mailapp";
        final String realAppId = AppIdUtils.buildAppId(clientId, appId);
        return new AccountLoginCommand(context, new AccountLoginCommand.AccountLoginParams(login, realAppId));
    }

    @Override
    public NetworkCommand.ResponseDelegate createNetworkParams(final NetworkCommand networkCommand) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public NetworkResult createNetworkCommand(final NetworkCommand.HttpResponse httpResponse, final NetworkCommand.ResponseDelegate responseDelegate) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public CommandConfig.StatusResult createNetworkStatus(final NetworkCommand networkCommand) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public SessionFactory createSessionFactory(final Context context) {
        throw new RuntimeException("Not supported");
    }

}
