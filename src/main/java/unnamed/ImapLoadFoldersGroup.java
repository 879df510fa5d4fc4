/*
 * Loads the folder list of the mailbox's account. After the inherited login, onStoreConnected
 * queues ImapLoadFoldersCommand with the provider settings, the profile login and the DEFAULT
 * request strategy.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import ru.pelraro.mailbox.cmd.imap.ImapLoadFoldersCommand;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapLoadFoldersGroup extends ImapCommandGroup {

    private final String login;
    private final ImapLoadFoldersCommand.RequestStrategy strategy;

    public ImapLoadFoldersGroup(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        this.login = mailboxContext.getProfile().getLogin();
        // The strategy is fixed; no constructor takes another value.
        strategy = ImapLoadFoldersCommand.RequestStrategy.DEFAULT;
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);

        addCommand(new ImapLoadFoldersCommand(getContext(), getProviderInfo(), login, store, strategy));
    }
}
