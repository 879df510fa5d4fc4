/*
 * Base for database commands over mail thread representations, which builds nested subqueries
 * linking them to mail threads. buildAccountThreadQuery selects the ids of one account's threads.
 * queryRepresentationIdsInFolder selects the _id of each representation in a folder whose
 * mail_thread is among the ids of a given thread query. queryRepresentationsInIds wraps that as an
 * IN subquery to load the full representation rows.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public abstract class BaseThreadsDbCmd<P> extends BaseThreadsAndMailsDbCmd<P, MailThreadRepresentation, Integer> {

	public BaseThreadsDbCmd(Context context, P params) {
		super(context, MailThreadRepresentation.class, params);
	}

	protected QueryBuilder<MailThreadRepresentation, Integer> queryRepresentationsInIds(long folderId, QueryBuilder<MailThread, String> mailThreadQueryBuilder) throws SQLException {
		QueryBuilder<MailThreadRepresentation, Integer> queryBuilder = getDao(MailThreadRepresentation.class).queryBuilder();
		queryBuilder.where().in("_id", queryRepresentationIdsInFolder(folderId, mailThreadQueryBuilder));
		return queryBuilder;
	}

	protected QueryBuilder<MailThreadRepresentation, Integer> queryRepresentationIdsInFolder(long folderId, QueryBuilder<MailThread, String> mailThreadQueryBuilder) throws SQLException {
		QueryBuilder<MailThreadRepresentation, Integer> queryBuilder = getDao(MailThreadRepresentation.class).queryBuilder();
		// selectColumns("id") is applied to the caller's thread builder itself, so that builder is
		// changed to return only ids before it is used as the subquery.
		queryBuilder.selectColumns("_id").where().eq("folder_id", folderId)
				.and().in("mail_thread", mailThreadQueryBuilder.selectColumns("id"));
		return queryBuilder;
	}

	@Override
	protected QueryBuilder<MailThread, String> buildAccountThreadQuery(String account) throws SQLException {
		QueryBuilder<MailThread, String> threadQueryBuilder =
				getDao(MailThread.class).queryBuilder();
		threadQueryBuilder.selectColumns("id").where().eq("account", account);
		return threadQueryBuilder;
	}
}
