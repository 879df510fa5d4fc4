/*
 * Stores a last-message id on one folder of the current account and records an undo snapshot
 * before writing. request looks up the folder by id and account login. It skips the write when the
 * folder is missing, or when forceSet is off and the stored id does not sort after the new one.
 * Otherwise it saves undo from the same query, sets the id and updates the row. An SQLException is
 * returned inside the response instead of being thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;
import unnamed.MailboxContextParams;

@LogConfig(logLevel = Level.D, logTag = "UpdateFolderLastMessageId")
public class UpdateFolderLastMessageId extends CommandStatusUtils<UpdateFolderLastMessageId.Params, MailBoxFolder, Integer>
{
	public UpdateFolderLastMessageId(Context context, Params data)
	{
		super(context, MailBoxFolder.class, data);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao)
	{
		try
		{
			QueryBuilder<MailBoxFolder, Integer> folderQuery = dao.queryBuilder();
			folderQuery.where().eq("_id", getParams().folderId).and().eq("account", getParams().getMailboxContext().getProfile().getLogin());
			MailBoxFolder folder = folderQuery.queryForFirst();
			if (folder == null)
			{
				// A missing folder is not an error: the response reports zero updated rows along
				// with the current undo info.
				return new AsyncDbHandler.CommonResponse<>(0, getUndoInfo());
			}

			// A null stored id always accepts the new value. Otherwise, without forceSet, the
			// write goes ahead only when the stored id compares greater than the new one: stored
			// "b" with new "a" is written, while stored "a" with new "b" is skipped.
			if (!getParams().getForceSet() && folder.getLastMessageId() != null && !isNewerMessageId(folder.getLastMessageId(), getParams().lastMessageId))
			{
				return new AsyncDbHandler.CommonResponse<>(0, getUndoInfo());
			}

			// The snapshot is taken before setLastMessageId and update so that it captures the
			// row's previous value. It reuses folderQuery, which selects exactly the row about to
			// change.
			saveUndo("folder", MailBoxFolder.class, folderQuery);
			folder.setLastMessageId(getParams().lastMessageId);
			int updateCount = dao.update(folder);

			return new AsyncDbHandler.CommonResponse<>(updateCount);
		}
		catch (SQLException e)
		{
			return new AsyncDbHandler.CommonResponse<>(e);
		}
	}

	private boolean isNewerMessageId(String currentLastMessageId, String newLastMessageId)
	{
		// String.compareTo orders ids by character, not by number, so "9" compares greater than
		// "10" because '9' is greater than '1'.
		return currentLastMessageId.compareTo(newLastMessageId) > 0;
	}

	public static class Params extends MailboxContextParams
	{
		final long folderId;
		final String lastMessageId;
		final boolean forceSet;

		public Params(MailboxContext mailboxContext, long folderId, String lastMessageId, boolean forceSet)
		{
			super(mailboxContext);
			this.folderId = folderId;
			this.lastMessageId = lastMessageId;
			this.forceSet = forceSet;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass() != o.getClass())
			{
				return false;
			}
			// The mailbox context held by the base class must also be equal.
			if (!super.equals(o))
			{
				return false;
			}

			Params params = (Params) o;

			if (folderId != params.folderId)
			{
				return false;
			}
			if (forceSet != params.forceSet)
			{
				return false;
			}
			//noinspection SimplifiableIfStatement
			if (lastMessageId != null ? !lastMessageId.equals(params.lastMessageId) : params.lastMessageId != null)
			{
				return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = super.hashCode();
			// Folds the high and low 32 bits of the long id into one int.
			result = 31 * result + (int) (folderId ^ (folderId >>> 32));
			result = 31 * result + (lastMessageId != null ? lastMessageId.hashCode() : 0);
			result = 31 * result + (forceSet ? 1 : 0);
			return result;
		}

		public boolean getForceSet() {
			return forceSet;
		}
	}
}
