/*
 * Gives access to the MailViewFragment in use.
 */
package unnamed;

import ru.pelraro.fragments.mailbox.MailViewFragment;

public interface MailViewProvider {
	MailViewFragment getMailViewFragment();
}
