/*
 * Inserts a provider row, then every domain match, server and folder-name child, pointing each
 * child at the parent before creating it. The parent must go first so its generated id exists when
 * the children write their foreign key.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import unnamed.CommandStatusUtils;

/**
 * This command for inserting instance of the {@link ImapPersistProviderInfo} class and any rows of {@link ImapServerInfo},
 * {@link ImapDomainMatchInfo}, {@link ImapFolderName} with related persisted ones.
 *
 */
public class InsertImapProviderCmd extends CommandStatusUtils<ImapPersistProviderInfo, ImapPersistProviderInfo, Long> {

    public InsertImapProviderCmd(final Context context, final ImapPersistProviderInfo params) {
        super(context, ImapPersistProviderInfo.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long> request(final Dao<ImapPersistProviderInfo, Long> dao) throws SQLException {
        // create writes the generated id into the params object, which the children reference
        // below. The result counts only this parent row.
        final int requestResult = dao.create(getParams());

        Dao<ImapDomainMatchInfo, Long> daoDomain = getDao(ImapDomainMatchInfo.class);
        for (ImapDomainMatchInfo domainMatchInfo : getParams().getImapDomainMatchInfos()) {
            // Without this back-reference, the child's foreign key column would be stored empty.
            domainMatchInfo.setImapServiceInfo(getParams());
            daoDomain.create(domainMatchInfo);
        }

        Dao<ImapServerInfo, Long> daoServerInfo = getDao(ImapServerInfo.class);
        for (ImapServerInfo serverInfo : getParams().getServerInfos()) {
            serverInfo.setImapServiceInfo(getParams());
            daoServerInfo.create(serverInfo);
        }

        Dao<ImapFolderName, Long> daoFolderName = getDao(ImapFolderName.class);
        for (ImapFolderName folderName : getParams().getImapFolderNames()) {
            folderName.setImapServiceInfo(getParams());
            daoFolderName.create(folderName);
        }

        // The response carries only the parent's row count, not the number of children inserted.
        return new AsyncDbHandler.CommonResponse<>(requestResult);
    }
}
