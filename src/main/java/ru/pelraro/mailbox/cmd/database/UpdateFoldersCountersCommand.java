/*
 * Copies the unread and total message counters from a list of folder objects onto the matching
 * stored folder rows, one folder at a time. For each input folder, request queries by account name
 * and id. applyCounters then overwrites only those two counters on the stored copy and updates it,
 * so the other stored fields keep their database values. The summed update count is returned, and
 * folders with no stored row are skipped.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

import unnamed.CommandStatusUtils;

public class UpdateFoldersCountersCommand extends CommandStatusUtils<UpdateFoldersCountersCommand.FoldersCountersParams, MailBoxFolder, Long>
{
	public UpdateFoldersCountersCommand(Context context, FoldersCountersParams params) {
		super(context, MailBoxFolder.class, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailBoxFolder, Long> request(Dao<MailBoxFolder, Long> dao) throws SQLException {
		int result = 0;
		for (MailBoxFolder folderToUpdate : getParams().folders) {
			// A new builder is made on each pass because the where clause differs for every
			// folder.
			final QueryBuilder<MailBoxFolder, Long> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("account", folderToUpdate.getAccountName()).and().eq("_id", folderToUpdate.getId());
			final MailBoxFolder storedFolder = queryBuilder.queryForFirst();
			if (storedFolder != null) {
				result += applyCounters(folderToUpdate, storedFolder, dao);
			}
		}
		return new AsyncDbHandler.CommonResponse<>(result);
	}

	/**
	 * Only `to` is changed and saved; `from` is used only as the source of the two counts.
	 */
	private int applyCounters(MailBoxFolder from, MailBoxFolder to, Dao<MailBoxFolder, Long> dao) throws SQLException {
		to.setUnreadMessagesCount(from.getUnreadMessagesCount());
		to.setMessagesCount(from.getMessagesCount());
		return dao.update(to);
	}

	public static class FoldersCountersParams {

		private final List<MailBoxFolder> folders;

		public FoldersCountersParams(List<MailBoxFolder> folders) {
			this.folders = folders;
		}
	}
}
