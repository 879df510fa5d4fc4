/*
 * Sets or clears the unread or flag marker on a given set of messages of one account and records
 * which threads and folders changed. buildResult saves an undo snapshot, reads the affected
 * messages into a ChangeBatch, and then runs two updates. Both updates use the same filter: the
 * given ids, the account, and a markable field that differs from the target value. The changes
 * column is updated before the markable field, because once the markable field holds the target
 * value the filter matches nothing.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ChangeBatch;
import unnamed.MailboxContextParams;

@LogConfig(logLevel = Level.V, logTag = "UpdateMailMessageFlag")
public class UpdateMailMessageFlag extends UpdateMailMessageBase<UpdateMailMessageFlag.Params>
{
	public UpdateMailMessageFlag(Context context, Params params)
	{
		super(context, params);
	}

	@Override
	protected ChangeBatch buildResult(Dao<MailMessage, Integer> dao) throws SQLException
	{
		ChangeBatch result = new ChangeBatch();
		QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
		applyFilter(queryBuilder);
		// The snapshot is taken before either update so that it holds the rows as they were.
		saveUndo("mail_message", MailMessage.class, queryBuilder);
		// Messages already at the target value are excluded by the filter, so the ChangeBatch only
		// records real transitions.
		List<MailMessage> messages = queryBuilder.query();
		for (MailMessage message : messages) {
			applyToResult(result, message);
		}
		updateChanges(dao);
		updateMarkableField(dao);

		return result;
	}

	private int updateMarkableField(Dao<MailMessage, Integer> dao) throws SQLException {
		final UpdateBuilder<MailMessage, Integer> updateBuilder = dao.updateBuilder();
		final String markableFieldName = getParams().operation.getMarkableFieldName(MailMessage.stub());
		applyFilter(updateBuilder);
		updateBuilder.updateColumnValue(markableFieldName, getParams().operation.getOperationResult());
		return updateBuilder.update();
	}

	private int updateChanges(Dao<MailMessage, Integer> dao) throws SQLException {
		UpdateBuilder<MailMessage, Integer> updateBuilder = dao.updateBuilder();
		applyFilter(updateBuilder);
		// updateColumnExpression writes a raw SQL expression, so the database computes the new
		// value for each row instead of binding one constant.
		updateBuilder.updateColumnExpression("changes", buildFlagSql("changes", getParams().operation.getBitIndex(), true));
		return updateBuilder.update();
	}

	private void applyFilter(StatementBuilder<MailMessage, Integer> builder) throws SQLException {
		String markableFieldName = getParams().operation.getMarkableFieldName(MailMessage.stub());
		// The same filter feeds the query and both updates so that they all touch the same rows.
		// The ne clause makes a repeated operation change nothing.
		builder.where().in("_id", getParams().mails).and().eq("account", getParams().getMailboxContext().getProfile().getLogin()).and()
				.ne(markableFieldName, getParams().operation.getOperationResult());
	}

	private void applyToResult(ChangeBatch result, MailMessage message) {
		// Only the four listed operations add entries to the batch; any other operation leaves it
		// empty, though both updates still run.
		switch (getParams().operation) {
			case UNREAD_UNSET:
				result.getUnreadChanges().markUnset(message.getMailThreadId(), message.getFolderId());
				break;
			case UNREAD_SET:
				result.getUnreadChanges().markSet(message.getMailThreadId(), message.getFolderId());
				break;
			case FLAG_UNSET:
				result.getFlagChanges().markUnset(message.getMailThreadId(), message.getFolderId());
				break;
			case FLAG_SET:
				result.getFlagChanges().markSet(message.getMailThreadId(), message.getFolderId());
				break;
			default:
				break;
		}
	}

	public static class Params extends MailboxContextParams
	{
		final MarkOperation operation;
		final String[] mails;

		public Params(MailboxContext mailboxContext, MarkOperation operation, String[] mails)
		{
			super(mailboxContext);
			this.operation = operation;
			// Copies the array, so later writes to the caller's array do not change these params
			// or their equality.
			this.mails = Arrays.copyOf(mails, mails.length);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			// Uses instanceof rather than a class comparison, so an instance of a subclass can
			// compare equal.
			if (!(o instanceof Params))
			{
				return false;
			}
			if (!super.equals(o))
			{
				return false;
			}

			Params params = (Params) o;

			if (!Arrays.equals(mails, params.mails))
			{
				return false;
			}
			//noinspection SimplifiableIfStatement
			if (operation != params.operation)
			{
				return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = super.hashCode();
			result = 31 * result + (operation != null ? operation.hashCode() : 0);
			// Arrays.hashCode hashes the array's contents, which is consistent with the
			// Arrays.equals check.
			result = 31 * result + (mails != null ? Arrays.hashCode(mails) : 0);
			return result;
		}
	}
}
