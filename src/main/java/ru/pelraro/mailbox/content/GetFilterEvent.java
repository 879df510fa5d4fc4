/*
 * Loads one filter by id and account through a queued database command, then hands it to the
 * fragment or shows a toast when none is found. The event is itself the listener for its command,
 * so onComplete receives the result.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.widget.Toast;

import ru.pelraro.mailbox.cmd.database.GetFilterCommand;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

import tormail.mail.ru.R;

import unnamed.AbstractAccessFragment;
import unnamed.Command;
import unnamed.CommandFactory;
import unnamed.CommandResult;
import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

public class GetFilterEvent<T extends AbstractAccessFragment & GetFilterEvent.OnCompleteListener> extends FragmentAccessEvent<T> {

	public interface OnCompleteListener {

		void onQueryComplete(Filter filter);

	}

	private static final long serialVersionUID = 2705462689401343970L;

	/**
	 * Keeps the key's two strings rather than the key; access rebuilds a FilterKey from them on
	 * each call.
	 */
	private final String mId;
	private final String mAccount;

	public GetFilterEvent(T fragment, FilterKey<String> filterId) {
		super(fragment);
		mId = filterId.getId();
		mAccount = filterId.getAccount();
	}

	@Override
	public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {

		final FilterKey<String> filterId = new FilterKey<String>(mId, mAccount);
		Command command = CommandFactory.wrap(new GetFilterCommand(getAppContextOrThrow(), filterId));
		RequestArbitor.from(getAppContextOrThrow()).enqueue(command, this);
	}

	@Override
	public void onComplete(T fragment, CommandResult commandResult) {
		super.onComplete(fragment, commandResult);

		// Reacts only to a wrapped GetFilterCommand with OK status; any other result is left to
		// the base class.
		if (commandResult instanceof CommandFactory) {
			CommandFactory factory = (CommandFactory) commandResult;
			if (factory.getCommandClass().equals(GetFilterCommand.class) &&
					CommandStatusUtils.statusOK(commandResult.getResult())) {
				@SuppressWarnings("unchecked")
				AsyncDbHandler.CommonResponse<Filter, ?> response = (AsyncDbHandler.CommonResponse<Filter, ?>)commandResult.getResult();
				Filter filter = response.getItem();
				final Context context = getAppContext();
				// If no filter was found and no app context is available, the fragment still
				// receives the null filter through onQueryComplete.
				if (filter == null && context != null) {
					Toast.makeText(context, context.getString(R.string.unable_to_load_filter), Toast.LENGTH_LONG).show();
				} else {
					fragment.onQueryComplete(filter);
				}
			}
		}
	}
}
