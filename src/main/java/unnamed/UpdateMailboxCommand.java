/*
 * The constructor builds one UpdateAccountSyncStatus subcommand that marks the given profiles'
 * logins with true, and it presets an OK result. prepareCommands sends the settings of all
 * accounts, not only those in the list.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.UpdateAccountSyncStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.push.SettingsUtil;

/**
 * Sends the settings of accounts whose folders changed (the push settings name the folders) and
 * marks those accounts as in step again.
 */
public class UpdateMailboxCommand extends BaseMailboxCommand {

    public UpdateMailboxCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
        super(context, mailboxContext);
        // Accounts are named by their login, and the list is sized up front; an empty profile list
        // gives an update with no ids.
        List<String> ids = new ArrayList<>(profiles.size());
        for (MailboxProfile profile : profiles) {
            ids.add(profile.getLogin());
        }
        addCommand(new UpdateAccountSyncStatus(context, new UpdateAccountSyncStatus.AccountSyncParams(ids, true)));
        // The result is set to OK in the constructor, before any step has run.
        setResult(new CommandStatus.OK<>());
    }

    @Override
    protected void prepareCommands() {
        // Uses the group's stored context and covers every account, whatever profiles were passed
        // in.
        SettingsUtil.sendSettingsAllAccounts(mContext);
    }
}
