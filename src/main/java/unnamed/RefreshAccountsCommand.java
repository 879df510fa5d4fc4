/*
 * Queues a database shrink followed by an account refresh. The account list is read while the
 * constructor runs, before the shrink executes, so the refresh works on that earlier snapshot.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class RefreshAccountsCommand extends Command
{
	public RefreshAccountsCommand(Context context, ShrinkDbCommand.ShrinkParams shrinkParams)
	{
		super();
		addCommand(new ShrinkDbCommand(context, shrinkParams));

		List<MailboxProfile> accounts = getAccountsFromDb(context);
		addCommand(new RefreshAccounts(context, accounts));
	}

	private List<MailboxProfile> getAccountsFromDb(Context context)
	{
		return CommonDataManager.from(context).getAccountsFromDB();
	}
}
