/*
 * Looks up the IMAP provider configuration for a domain taken from a login or given as a service
 * name. When the provider table is empty, it first seeds all provider tables with the list from
 * ImapProvidersLoader. Seeding inserts providers, then server infos, domain matches and folder
 * names, each group in its own batch call. The lookup runs the same LIKE query as the removal
 * command, with the domain on the left and stored patterns on the right. The response carries the
 * matched provider, or 0 when no pattern matches.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.CommandStatusUtils;
import unnamed.ImapProvidersLoader;

public class SelectImapProviderCmd extends CommandStatusUtils<String, ImapPersistProviderInfo, Long> {

	/**
	 * The text matched against stored patterns; it is also the command parameter passed to the
	 * base class.
	 */
	private final String mDomain;

	public static SelectImapProviderCmd createInstanceForLogin(Context context, String login) {
		return new SelectImapProviderCmd(context, ImapDomainMatchInfo.getDomainFromLogin(login));
	}

	public static SelectImapProviderCmd createInstanceForServiceName(Context context,
	                                                                 String imapServiceName) {
		return new SelectImapProviderCmd(context, imapServiceName);
	}

	private SelectImapProviderCmd(Context context, String domain) {
		super(context, ImapPersistProviderInfo.class, domain);
		mDomain = domain;
	}

	public String getDomain() {
		return mDomain;
	}

	@Override
	public AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long> request(Dao<ImapPersistProviderInfo, Long> dao)
			throws SQLException {
		// Seeding is lazy and checks only the provider table, so it runs again on any request that
		// finds that table empty.
		if (dao.countOf() == 0) {
			insertImapProvidersInfoFromAssets();
		}
		GenericRawResults<String[]> preResult =
				getDao(ImapDomainMatchInfo.class).queryRaw(
						"SELECT service_info_id FROM `imap_domains_match_info` WHERE ? LIKE `pattern`", mDomain);
		// Only the first matching row is used, so when several patterns match, the provider chosen
		// depends on row order, which this query leaves unspecified.
		String[] results = preResult.getFirstResult();

		final AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long> response;
		if (results != null && results.length > 0 && results[0] != null) {
			// The id comes back as text from the raw query and is parsed before the lookup.
			ImapPersistProviderInfo info = dao.queryForId(Long.parseLong(results[0]));
			response = new AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long>(info);
		} else {
			response = new AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long>(0);
		}

		return response;
	}

	private void insertImapProvidersInfoFromAssets() {
		// Any exception while loading or inserting is printed and swallowed, so request goes on to
		// the lookup, which may then find no match.
		try {
			ImapProvidersLoader imapProvidersLoader = new ImapProvidersLoader(getContext());
			final List<ImapPersistProviderInfo> providerInfos = imapProvidersLoader.getProviders();
			// Providers are inserted first, so their ids are assigned before the child rows are
			// created.
			insertPersistProvidersInfos(providerInfos);
			insertImapServerInfos(providerInfos);
			insertImapDomainMatchInfos(providerInfos);
			insertImapFolderNames(providerInfos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts every folder name of every provider inside one callBatchTasks call; the other insert
	 * helpers follow the same shape.
	 */
	private void insertImapFolderNames(final List<ImapPersistProviderInfo> providerInfos) throws Exception {
		final Dao<ImapFolderName, Long> imapFolderNameDao = getDao(ImapFolderName.class);
		imapFolderNameDao.callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (ImapPersistProviderInfo info : providerInfos) {
					for (ImapFolderName infoFolderName : info.getImapFolderNames()) {
						imapFolderNameDao.create(infoFolderName);
					}
				}
				return null;
			}
		});
	}

	private void insertImapDomainMatchInfos(final List<ImapPersistProviderInfo> providerInfos) throws Exception {
		final Dao<ImapDomainMatchInfo, Long> imapDomainMatchInfoDao = getDao(ImapDomainMatchInfo.class);
		imapDomainMatchInfoDao.callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (ImapPersistProviderInfo info : providerInfos) {
					for (ImapDomainMatchInfo domainMatchInfo : info.getImapDomainMatchInfos()) {
						imapDomainMatchInfoDao.create(domainMatchInfo);
					}
				}
				return null;
			}
		});
	}

	private void insertImapServerInfos(final List<ImapPersistProviderInfo> providerInfos) throws Exception {
		final Dao<ImapServerInfo, Long> imapServerInfoDao = getDao(ImapServerInfo.class);
		imapServerInfoDao.callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (ImapPersistProviderInfo info : providerInfos) {
					for (ImapServerInfo infoServerInfo : info.getServerInfos()) {
						imapServerInfoDao.create(infoServerInfo);
					}
				}
				return null;
			}
		});
	}

	private void insertPersistProvidersInfos(final List<ImapPersistProviderInfo> providerInfos) throws Exception {
		final Dao<ImapPersistProviderInfo, Long> persistProviderInfoDao = getDao(ImapPersistProviderInfo.class);
		persistProviderInfoDao.callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (ImapPersistProviderInfo info : providerInfos) {
					persistProviderInfoDao.create(info);
				}
				return null;
			}
		});
	}
}
