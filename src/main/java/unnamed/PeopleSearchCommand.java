/*
 * Runs a people search in two server steps: it fetches a search session id, then uses that id to
 * request people suggestions. onExecuteCommand queues the second request only after the first
 * succeeds. When the second succeeds, it stores a copy of the suggestions and gives each one a
 * lower-cased search key. If either step fails, people stays null.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.GetSearchSessionIdCommand;
import ru.pelraro.mailbox.cmd.server.SearchPeopleCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class PeopleSearchCommand extends BaseMailboxCommand
{
	public PeopleSearchCommand(Context context, MailboxContext mailboxContext)
	{
		super(context, mailboxContext);
		addCommand(new GetSearchSessionIdCommand(context, new GetSearchSessionIdCommand.Params(mailboxContext)));
	}

	/**
	 * Null until the search step succeeds. The list is a new ArrayList, but its elements are the
	 * same suggestion objects the result returned.
	 */
	private List<Suggestion> people;

	public List<Suggestion> getPeople()
	{
		return people;
	}

	@Override
	@SuppressWarnings("unchecked")
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(CommandResult<?, T> command)
	{
		T status = super.onExecuteCommand(command);
		if (command instanceof GetSearchSessionIdCommand && StatusUtils.statusOK(status))
		{
			GetSearchSessionIdCommand.Result searchSessionIdResult = ((GetSearchSessionIdCommand) command).getOkData((CommandStatus) status);
			addCommand(new SearchPeopleCommand(mContext, new SearchPeopleCommand.Params(getMailboxContext(), searchSessionIdResult.getSessionId())));
		}
		else if (command instanceof SearchPeopleCommand && StatusUtils.statusOK(status))
		{
			SearchPeopleCommand.Result peopleSearchResult = ((SearchPeopleCommand) command).getOkData((CommandStatus) status);
			people = new ArrayList<>(peopleSearchResult.getSuggestions());
			updateSearchKeys();
		}
		return status;
	}

	private void updateSearchKeys()
	{
		for (Suggestion suggestion : people)
		{
			suggestion.setSearchKey(buildKey(suggestion.getEmail(), suggestion.getName()));
		}
	}

	/**
	 * Joins email, name and their StringConverter forms, then lower-cases the whole string; for
	 * example "A@x" and "Bob" start the key with "a@xbob". The email must not be null, because the
	 * StringBuilder constructor rejects null.
	 */
	private String buildKey(String email, String nameUTF8)
	{
		StringBuilder builder = new StringBuilder(email).append(nameUTF8);
		builder.append(StringConverter.getInstance().convert(email));
		builder.append(StringConverter.getInstance().convert(nameUTF8));
		return builder.toString().toLowerCase();
	}
}
