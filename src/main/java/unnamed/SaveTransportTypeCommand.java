/*
 * Stores the profile's transport type as user data on the system account for its login, then
 * returns an empty result.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;

class SaveTransportTypeCommand extends CommandResult
{
	private final Context context;

	@Override
	protected Object onExecute()
	{
		return saveTransportType();
	}

	public SaveTransportTypeCommand(Context context, MailboxProfile profile)
	{
		super(profile);
		this.context = context;
	}

	protected EmptyResult saveTransportType()
	{
		final MailboxProfile profile = (MailboxProfile) getParams();
		// The type is stored by its enum name, so renaming a constant changes the stored value;
		// getTransportType must not return null.
		Authenticator.from(context)
				.setUserData(new Account(profile.getLogin(), "tormail.pelraro.ru"), "transport_type", profile.getTransportType().name());

		return new EmptyResult();
	}
}
