/*
 * Sends the send parameters to the messages form path and returns the reply body as raw text; an
 * auth failure is reported with the parameters' login.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

/**
 * Redirects a message through the legacy form API: the form is the send parameters' own
 * (GET ajaxmode, ajax_call; POST func_name, id, RedirectTo, ...), sent with the account's session.
 */
@UrlPath(segments = {"api", "v1", "messages", "form"})
public class RedirectMessageCmd extends ServerCommandBase<SendMailParameters, String> {

    public RedirectMessageCmd(Context context, SendMailParameters parameters) {
        super(context, parameters);
    }

    // Builds the auth error from the login in the parameters and the current auth info, with the
    // third argument left null.
    @Override
    public AuthErrorInfo getNoAuthInfo() {
        return new AuthErrorInfo(getParams().getLogin(), getAuthInfo(), null);
    }

    @Override
    protected String onPostExecuteRequest(NetworkCommand.HttpResponse response) {
        return response.getText();
    }
}
