/*
 * Handles one remote command: reads two string extras, looks up the account by login and, if it is
 * found, switches its transport and saves it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.pelraro.mailapp.service.RemoteCommandService;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Switches an account to another transport on an outside request: extra "account" names the
 * login, extra "transport" the transport (HTTP or IMAP). An unknown account is left alone.
 */
public class ChangeTransportExecutor implements RemoteCommandService.RemoteCommandExecutor {

    private static final long serialVersionUID = 1L;

    static final String EXTRA_ACCOUNT = "account";
    static final String EXTRA_TRANSPORT = "transport";

    @Override
    public void execute(Context context, Intent remoteIntent) {
        String login = remoteIntent.getStringExtra(EXTRA_ACCOUNT);
        String transport = remoteIntent.getStringExtra(EXTRA_TRANSPORT);
        // Missing or empty extras end the call with no change.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(transport)) {
            return;
        }
        CommonDataManager dataManager = CommonDataManager.from(context);
        MailboxProfile account = dataManager.getAccount(login);
        if (account != null) {
            // valueOf needs the exact enum constant name, e.g. "IMAP"; any other value throws
            // IllegalArgumentException. switchTransport returns the profile to use from here on,
            // so the variable is replaced.
            account = account.switchTransport(MailboxProfile.TransportType.valueOf(transport));
            dataManager.submitRequest(new SwitchTransportGroupCommand(context, account));
            // The switch command gets the new profile first, then the data manager stores that
            // profile as the account.
            dataManager.setAccount(account);
        }
    }
}
