/*
 * Callback from the account list to its host, once for each account picked.
 */
package unnamed;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The screen that hosts the account list and switches to the account picked there.
 */
public interface ActionModeHost {
    void onAccountSelected(MailboxProfile account);
}
