/*
 * An ORMLite entity for one mail provider: a name plus three child collections holding server
 * settings, folder names and domain match rules. ORMLite loads all three eagerly whenever a
 * provider row is queried. Each child links back to its provider through setImapServiceInfo, which
 * InsertImapProviderCmd calls before inserting it. The two contains methods scan the server list
 * for a protocol string. Equality and hash use the name and the three collections, never the id.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = ImapPersistProviderInfo.TABLE_NAME)
public class ImapPersistProviderInfo implements Serializable, Identifier<Long> {
    public static final String TABLE_NAME = "imap_provider_info";
    private static final String COL_NAME_PROVIDER_NAME = "provider_name";

    /**
     * The database assigns the id on insert. Because the field is a primitive long, an unsaved
     * instance reports 0 from getId.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_PROVIDER_NAME)
    private String mProviderName;

    /**
     * With eager = true, querying a provider also reads all its child rows at once. The initial
     * ArrayList lets a new, unsaved provider collect children before it is inserted.
     */
    @ForeignCollectionField(eager = true)
    private Collection<ImapServerInfo> mImapServerInfos = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    private Collection<ImapFolderName> mImapFolderNames = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    private Collection<ImapDomainMatchInfo> mImapDomainMatchInfos = new ArrayList<>();

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(final Long id) {
        // The Long is unboxed here, so passing null throws NullPointerException.
        mId = id;
    }

    public String getProviderName() {
        return mProviderName;
    }

    public void setProviderName(final String providerName) {
        mProviderName = providerName;
    }

    public Collection<ImapServerInfo> getServerInfos() {
        return mImapServerInfos;
    }

    public void setImapServerInfos(Collection<ImapServerInfo> imapServerInfos) {
        this.mImapServerInfos = imapServerInfos;
    }

    public Collection<ImapFolderName> getImapFolderNames() {
        return mImapFolderNames;
    }

    public void setImapFolderNames(final Collection<ImapFolderName> imapFolderNames) {
        mImapFolderNames = imapFolderNames;
    }

    public Collection<ImapDomainMatchInfo> getImapDomainMatchInfos() {
        return mImapDomainMatchInfos;
    }

    public void setImapDomainMatchInfos(final Collection<ImapDomainMatchInfo> imapDomainMatchInfos) {
        mImapDomainMatchInfos = imapDomainMatchInfos;
    }

    /**
     * @return true if persistProviderInfo contains imap server info with
     * {@link ImapServerInfo#IMAP_TYPE}.
     */
    public boolean containsImapServerInfo() {
        // The match is exact and case-sensitive, and null protocols are skipped. For servers with
        // protocols "smtp" and "IMAP" the result is false, and an empty list also gives false.
        for (ImapServerInfo imapServerInfo : mImapServerInfos) {
            if (imapServerInfo.getProtocol() != null
                    && imapServerInfo.getProtocol().equals(ImapServerInfo.IMAP_TYPE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if persistProviderInfo contains smtp server info with
     * {@link ImapServerInfo#SMTP_TYPE}.
     */
    public boolean containsSmtpServerInfo() {
        // This is the same scan as above, matched against "smtp".
        for(ImapServerInfo imapServerInfo : mImapServerInfos) {
            if (imapServerInfo.getProtocol() != null
                    && imapServerInfo.getProtocol().equals(ImapServerInfo.SMTP_TYPE)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}

        final ImapPersistProviderInfo that = (ImapPersistProviderInfo) o;

        // The id is left out, so an unsaved copy equals a saved provider with the same content.
        // Collections are compared with their own equals, so element order matters when both are
        // lists.
        if (mProviderName != null ? !mProviderName.equals(that.mProviderName) : that.mProviderName != null)
            return false;
        if (mImapServerInfos != null ? !mImapServerInfos.equals(that.mImapServerInfos) : that.mImapServerInfos != null)
            return false;
        if (mImapFolderNames != null ? !mImapFolderNames.equals(that.mImapFolderNames) : that.mImapFolderNames != null)
            return false;
        return mImapDomainMatchInfos != null ? mImapDomainMatchInfos.equals(that.mImapDomainMatchInfos) : that.mImapDomainMatchInfos == null;
    }

    @Override
    public int hashCode() {
        // The hash combines the same four fields that equals compares, with multiplier 31, so
        // equal objects hash alike.
        int result = mProviderName != null ? mProviderName.hashCode() : 0;
        result = 31 * result + (mImapServerInfos != null ? mImapServerInfos.hashCode() : 0);
        result = 31 * result + (mImapFolderNames != null ? mImapFolderNames.hashCode() : 0);
        result = 31 * result + (mImapDomainMatchInfos != null ? mImapDomainMatchInfos.hashCode() : 0);
        return result;
    }
}
