/*
 * ORMLite row holding one domain pattern, tied to its provider's ImapPersistProviderInfo row
 * through the service_info_id column. getDomainFromLogin gives the lowercase domain that such
 * patterns are checked against.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One domain pattern of a provider, matched with SQL LIKE against the domain of a login.
 */
@DatabaseTable(tableName = ImapDomainMatchInfo.TABLE_NAME)
public class ImapDomainMatchInfo implements Serializable, Identifier<Long> {
    public static final String TABLE_NAME = "imap_domains_match_info";

    private static final long serialVersionUID = 4103391781740372417L;

    private static final String COL_NAME_PATTERN = "pattern";
    private static final String COL_NAME_SERVICE_INFO_ID = "service_info_id";

    /**
     * Generated by the database on insert; it stays 0 until the row is stored.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_PATTERN)
    private String mPattern;

    /**
     * Stored as the provider row's id; on load, ORMLite by default fills in only that id in the
     * referenced object.
     */
    @DatabaseField(columnName = COL_NAME_SERVICE_INFO_ID, foreign = true)
    private ImapPersistProviderInfo mImapServiceInfo;

    public ImapDomainMatchInfo() {
    }

    /**
     * The part after the last '@'; a login without one is taken as a domain already.
     */
    public static String getDomainFromLogin(String login) {
        // With several '@' signs, only the part after the last one is kept; a null login throws
        // NullPointerException.
        int at = login.lastIndexOf('@');
        return (at >= 0 ? login.substring(at + 1) : login).toLowerCase();
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(Long id) {
        // mId is a primitive, so passing null unboxes and throws NullPointerException.
        mId = id;
    }

    public String getPattern() {
        return mPattern;
    }

    public void setPattern(String pattern) {
        mPattern = pattern;
    }

    public ImapPersistProviderInfo getImapServiceInfo() {
        return mImapServiceInfo;
    }

    public void setImapServiceInfo(ImapPersistProviderInfo imapServiceInfo) {
        mImapServiceInfo = imapServiceInfo;
    }
}
