/*
 * Runs a database check for mail filters that match the given parameters for the current login,
 * and exposes the filter names it returns. The public constructor passes a null mail id; the
 * protected one lets subclasses supply one.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.database.CheckFilterExisting;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class FilterExistenceCommand extends BaseMailboxCommand{

	/**
	 * Null until the check finishes with an OK status; stays null if the check fails.
	 */
	private List<String> existingFilters;

	public FilterExistenceCommand(
			Context context,
			MailboxContext mailboxContext,
			FilterParameters parameters) {
		this(context, mailboxContext, parameters, null);
	}

	protected FilterExistenceCommand(Context context, MailboxContext mailboxContext, FilterParameters parameters, String aMailId) {
		super(context, mailboxContext);
		addCommand(new CheckFilterExisting(context, new CheckFilterExisting.CheckFilterParams(mailboxContext.getProfile().getLogin(), parameters, aMailId)));
	}

	public List<String> getExistingFilterNames() {
		return existingFilters;
	}

	@Override
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
		T r = super.onExecuteCommand(cmd);
		// The cast assumes that an OK result of CheckFilterExisting is a CommonResponse whose
		// object is a list of filter names.
		if (cmd instanceof CheckFilterExisting && CommandStatusUtils.statusOK(r)) {
			existingFilters = (List<String>) ((AsyncDbHandler.CommonResponse) r).getObj();
		}
		return r;
	}
}
