/*
 * Deletes the IMAP provider whose stored domain patterns match a domain, together with its folder
 * names, server infos and domain match rows. The domain is either taken from a login or given
 * directly as a service name. Matching uses SQL LIKE with the stored pattern on the right, so
 * patterns may hold % and _ wildcards. The response carries 1 when a provider was removed and 0
 * when nothing matched.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;

import unnamed.CommandStatusUtils;

public class RemoveImapProviderCmd extends CommandStatusUtils<String, ImapPersistProviderInfo, Long> {

	/**
	 * The text used as the left operand of LIKE; it is also passed to the base class as the
	 * command parameter.
	 */
	private final String mDomain;

	public static RemoveImapProviderCmd createInstanceForLogin(Context context, String login) {
		return new RemoveImapProviderCmd(context, ImapDomainMatchInfo.getDomainFromLogin(login));
	}

	public static RemoveImapProviderCmd createInstanceForServiceName(Context context,
	                                                                 String imapServiceName) {
		return new RemoveImapProviderCmd(context, imapServiceName);
	}

	private RemoveImapProviderCmd(Context context, String domain) {
		super(context, ImapPersistProviderInfo.class, domain);
		mDomain = domain;
	}

	@Override
	public AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long> request(Dao<ImapPersistProviderInfo, Long> dao)
			throws SQLException {
		Dao<ImapDomainMatchInfo, Long> domainDao = getDao(ImapDomainMatchInfo.class);
		// Only the first returned row is used, so when several patterns match, the provider chosen
		// depends on row order, which this query leaves unspecified.
		GenericRawResults<String[]> preResult =
				domainDao.queryRaw("SELECT service_info_id FROM `imap_domains_match_info` WHERE ? LIKE `pattern`",
						mDomain);
		String[] results = preResult.getFirstResult();

		final AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long> response;
		if (results != null && results.length > 0 && results[0] != null) {
			// The raw query returns the id as text, so it is parsed to a long before the lookup.
			ImapPersistProviderInfo info = dao.queryForId(Long.parseLong(results[0]));
			//remove all dependencies
			Dao<ImapFolderName, Long> folderNameLongDao = getDao(ImapFolderName.class);
			// Child rows are deleted before the provider row itself, so no dependent row is left
			// pointing at a removed provider.
			for (ImapFolderName imapFolderName : info.getImapFolderNames()) {
				folderNameLongDao.delete(imapFolderName);
			}
			Dao<ImapServerInfo, Long> serverInfoLongDao = getDao(ImapServerInfo.class);
			for (ImapServerInfo imapServerInfo : info.getServerInfos()) {
				serverInfoLongDao.delete(imapServerInfo);
			}
			for (ImapDomainMatchInfo matchInfo : info.getImapDomainMatchInfos()) {
				domainDao.delete(matchInfo);
			}
			dao.delete(info);
			response = new AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long>(1);
		} else {
			response = new AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long>(0);
		}

		return response;
	}

}
