/*
 * Loads every stored new-mail push record, newest first, through the base database command.
 * createStatement builds an ORMLite query ordered by time descending, and executeStatement runs it
 * and wraps the list in a CommonResponse. No filter or limit is applied.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.push.NewMailPush;

public final class NewMailPushQueryCommand extends BaseDbCommand
{
	@Override
	protected AsyncDbHandler.CommonResponse executeStatement(StatementBuilder stmtBuilder) throws SQLException
	{
		// The cast holds because createStatement returns the builder from buildNewMailQuery.
		return queryNewMails((QueryBuilder<NewMailPush, String>) stmtBuilder);
	}

	@Override
	protected StatementBuilder createStatement()
	{
		return buildNewMailQuery();
	}

	protected QueryBuilder<NewMailPush, String> buildNewMailQuery()
	{
		final Dao<NewMailPush, String> dao = getDao();
		// The false flag sorts the time column in descending order.
		return dao.queryBuilder().orderBy("time", false);
	}

	protected AsyncDbHandler.CommonResponse<NewMailPush, String> queryNewMails(QueryBuilder<NewMailPush, String> builder) throws SQLException {
		final List<NewMailPush> pushes = getDao().query(builder.prepare());
		return new AsyncDbHandler.CommonResponse<>(pushes);
	}
}
