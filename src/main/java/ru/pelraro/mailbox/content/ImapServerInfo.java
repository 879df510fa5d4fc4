/*
 * An ORMLite entity for one server endpoint of a provider: protocol, host, port, SSL and STARTTLS
 * flags, auth mechanism, and a foreign key to the owning ImapPersistProviderInfo row. The protocol
 * string decides whether the provider's containsImapServerInfo or containsSmtpServerInfo finds
 * this entry. Equality and hash cover only the connection settings, not the id or the owner.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = ImapServerInfo.TABLE_NAME)
public class ImapServerInfo implements Serializable, Identifier<Long> {
    public static final String TABLE_NAME = "imap_server_info";

    /**
     * These values are compared with case-sensitive equals. A row with any other protocol string
     * counts as neither IMAP nor SMTP.
     */
    public static final String IMAP_TYPE = "imap";
    public static final String SMTP_TYPE = "smtp";

    private static final String COL_NAME_PROTOCOL = "protocol";
    private static final String COL_NAME_HOST_NAME = "host_name";
    private static final String COL_NAME_PORT = "port";
    private static final String COL_NAME_USING_SSL = "using_ssl";
    private static final String COL_NAME_USING_STARTTLS = "using_starttls";
    private static final String COL_NAME_AUTH_MECHANISM = "auth_mechanism";
    /**
     * This column stores the id of the owning provider row.
     */
    private static final String COL_NAME_SERVICE_INFO_ID = "service_info_id";

    @DatabaseField(columnName = "id", generatedId = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_PROTOCOL)
    private String mProtocol;

    @DatabaseField(columnName = COL_NAME_HOST_NAME)
    private String mHost;

    /**
     * The port is a primitive int, so a port that was never set is stored as 0.
     */
    @DatabaseField(columnName = COL_NAME_PORT)
    private int mPort;

    /**
     * SSL and STARTTLS are independent flags, and nothing here prevents both from being true.
     */
    @DatabaseField(columnName = COL_NAME_USING_SSL)
    private boolean mUsingSsl;

    @DatabaseField(columnName = COL_NAME_USING_STARTTLS)
    private boolean mUsingStarttls;

    @DatabaseField(columnName = COL_NAME_AUTH_MECHANISM)
    private String mAuthMechanism;

    /**
     * With foreign = true, only the provider's id is stored in service_info_id. foreignAutoRefresh
     * makes a query load the whole provider object.
     */
    @DatabaseField(columnName = COL_NAME_SERVICE_INFO_ID, foreign = true, foreignAutoRefresh = true)
    private ImapPersistProviderInfo mImapServiceInfo;

    public String getProtocol() {
        return mProtocol;
    }

    public void setProtocol(final String protocol) {
        mProtocol = protocol;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(final String host) {
        mHost = host;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(final int port) {
        mPort = port;
    }

    public boolean isUsingSsl() {
        return mUsingSsl;
    }

    public void setUsingSsl(final boolean usingSsl) {
        mUsingSsl = usingSsl;
    }

    public boolean isUsingStarttls() {
        return mUsingStarttls;
    }

    public void setUsingStarttls(final boolean usingStarttls) {
        mUsingStarttls = usingStarttls;
    }

    public String getAuthMechanism() {
        return mAuthMechanism;
    }

    public void setAuthMechanism(final String authMechanism) {
        mAuthMechanism = authMechanism;
    }

    public ImapPersistProviderInfo getImapServiceInfo() {
        return mImapServiceInfo;
    }

    public void setImapServiceInfo(final ImapPersistProviderInfo imapServiceInfo) {
        mImapServiceInfo = imapServiceInfo;
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(final Long id) {
        mId = id;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}

        final ImapServerInfo that = (ImapServerInfo) o;

        // The owner and id are excluded, so the same settings under two providers compare equal.
        // Including the owner would also recurse, because the provider's equals compares its
        // server collection.
        if (mPort != that.mPort) {return false;}
        if (mUsingSsl != that.mUsingSsl) {return false;}
        if (mUsingStarttls != that.mUsingStarttls) {return false;}
        if (mProtocol != null ? !mProtocol.equals(that.mProtocol) : that.mProtocol != null)
            return false;
        if (mHost != null ? !mHost.equals(that.mHost) : that.mHost != null)
            return false;
        return mAuthMechanism != null ? mAuthMechanism.equals(that.mAuthMechanism) : that.mAuthMechanism == null;
    }

    @Override
    public int hashCode() {
        // The hash covers exactly the fields equals compares, with booleans counted as 1 or 0.
        int result = mProtocol != null ? mProtocol.hashCode() : 0;
        result = 31 * result + (mHost != null ? mHost.hashCode() : 0);
        result = 31 * result + mPort;
        result = 31 * result + (mUsingSsl ? 1 : 0);
        result = 31 * result + (mUsingStarttls ? 1 : 0);
        result = 31 * result + (mAuthMechanism != null ? mAuthMechanism.hashCode() : 0);
        return result;
    }
}
