/*
 * Runs in the DATABASE pool after an attachment request finishes and updates the counters on that
 * attachment's status row. request looks up the row by the attach's generated id, and if no row
 * exists it returns 0 without logging or updating. Otherwise it reports errors through
 * AttachmentsLogger. For network downloads only, it then sends one UPDATE that increments
 * times_requested. The same UPDATE also increments times_downloaded when the result was OK and the
 * downloaded file exists on disk. The response carries the number of rows updated.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.AttachmentsLogger;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachStatus;
import ru.pelraro.mailbox.content.RawId;

import unnamed.StatusUtils;
import unnamed.AttachmentLoader;
import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class UpdateAttachStatus<T extends AttachInformation> extends CommandStatusUtils<AttachRequestCommand, T, Integer> {
	public UpdateAttachStatus(Context context, Class<T> clz, AttachRequestCommand params) {
		super(context, clz, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<T, Integer> request(Dao<T, Integer> dao) throws SQLException {
		// The attach in the request params must be an AttachStatus that also implements RawId,
		// because the lookup and the where clause cast it to both.
		AttachStatus attach = queryAttachStatus(dao,
				(AttachStatus) getParams().getParams().getAttach());
		if (attach == null) {
			return new AsyncDbHandler.CommonResponse<T, Integer>(0);
		}
		new AttachmentsLogger(getParams(), attach).reportErrors();
		return new AsyncDbHandler.CommonResponse<T, Integer>(updateAttachCounters(dao, attach));
	}

	private AttachStatus queryAttachStatus(Dao<T, Integer> dao, AttachStatus attach) throws SQLException {
		return (AttachStatus) dao.queryBuilder().where()
				.eq(attach.getIdColumn(), ((RawId) attach).getGeneratedId()).queryForFirst();

	}

	private int updateAttachCounters(Dao<T, Integer> dao, AttachStatus attach) throws SQLException {
		// Stays 0 for downloads that are not network downloads, so those report no rows updated.
		int result = 0;
		if (getParams().isNetworkDownload()) {
			UpdateBuilder<T, Integer> updateBuilder = dao.updateBuilder();
			incrementCounterColumn(updateBuilder, "times_requested");
			if (StatusUtils.statusOK(getParams().getResult())) {
				// An OK result must carry a AttachmentLoader.FileResult, or this cast throws.
				if (((AttachmentLoader.FileResult) ((CommandStatus.OK) getParams().getResult()).getData()).getFile()
						.exists()) {
					incrementCounterColumn(updateBuilder, "times_downloaded");
				}
			}

			// Limits the update to the row with the same generated id used in the lookup, since
			// without a where clause every row would be incremented.
			whereAttachStatus(updateBuilder.where(), attach);
			result = updateBuilder.update();
		}
		return result;
	}

	private StatementBuilder<T, ?> incrementCounterColumn(UpdateBuilder<T, ?> updateBuilder, String counter) throws SQLException {
		// The column is set to an SQL expression so the database does the increment itself; a
		// times_requested value of 3 becomes 4 without first reading the value.
		return updateBuilder.updateColumnExpression(counter, " ( " + counter + " + 1 )");
	}

	private void whereAttachStatus(Where<T, ?> boxesWhere, AttachStatus att) throws SQLException {
		boxesWhere.eq(att.getIdColumn(), ((RawId) att).getGeneratedId());
	}
}
