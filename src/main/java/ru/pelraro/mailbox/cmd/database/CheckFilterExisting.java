/*
 * Finds which sender addresses from the given filter parameters already appear as "from"
 * conditions in the account's saved filters. request loads the account's filters once and then,
 * for each address, scans them until one matches. The response is a list of the matching addresses
 * in the order getFroms gives them, so an address that repeats there appears once per occurrence.
 * A filter whose id equals excludedFilterId never counts as a match.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class CheckFilterExisting extends CommandStatusUtils<CheckFilterExisting.CheckFilterParams, Filter, Integer> {

	public static class CheckFilterParams {
		private final FilterParameters filterParameters;
		private final String account;
		@Nullable
		private final String excludedFilterId;

		public CheckFilterParams(String account, FilterParameters filterParameters, @Nullable String excludedFilterId) {
			this.filterParameters = filterParameters;
			this.account = account;
			this.excludedFilterId = excludedFilterId;
		}
	}

	public CheckFilterExisting(Context context, CheckFilterParams params) {
		super(context, Filter.class, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
		List<String> matches = new ArrayList<>();
		List<Filter> rules = dao.queryBuilder().where().eq("account", getParams().account).query();
		for (String email : getParams().filterParameters.getFroms()) {
			for (Filter rule : rules) {
				if (hasMatchingFrom(email, rule)) {
					matches.add(email);
					// Stops at the first matching filter, so each address occurrence is added only
					// once.
					break;
				}
			}
		}

		// The list is passed as an Object, so the response holds a List<String> of addresses
		// rather than Filter rows.
		return new AsyncDbHandler.CommonResponse<Filter, Integer>((Object) matches);
	}

	private boolean hasMatchingFrom(String email, Filter rule) {
		for (FilterCondition condition : rule.getFrom()) {
			// The address comparison is exact and case-sensitive, and conditions where isFrom is
			// false are skipped even if their value matches.
			if (condition.isFrom()
					&& email.equals(condition.getValue())
					&& (getParams().excludedFilterId == null
					|| !getParams().excludedFilterId.equals(rule.getId()))) {

				return true;
			}
		}
		return false;
	}
}
