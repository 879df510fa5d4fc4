/*
 * ORMLite row that pairs one of the app's folder ids with the name a provider uses for that
 * folder. Each row links to the provider's ImapPersistProviderInfo row through service_info_id.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The name a provider gives one of the app's folders on its server.
 */
@DatabaseTable(tableName = ImapFolderName.TABLE_NAME)
public class ImapFolderName implements Serializable, Identifier<Long> {
    public static final String TABLE_NAME = "imap_folders_names";

    private static final long serialVersionUID = -1766034781234806641L;

    private static final String COL_NAME_FOLDER_ID = "folder_id";
    private static final String COL_NAME_FOLDER_NAME = "folder_name_in_service";
    private static final String COL_NAME_SERVICE_INFO_ID = "service_info_id";

    /**
     * Generated by the database on insert; it stays 0 until the row is stored.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long mId;

    /**
     * The app's own folder id; folder_name_in_service holds the provider's name for it.
     */
    @DatabaseField(columnName = COL_NAME_FOLDER_ID)
    private long mFolderId;

    @DatabaseField(columnName = COL_NAME_FOLDER_NAME)
    private String mFolderName;

    @DatabaseField(columnName = COL_NAME_SERVICE_INFO_ID, foreign = true)
    private ImapPersistProviderInfo mImapServiceInfo;

    /**
     * No-argument constructor that ORMLite uses to build rows when reading.
     */
    public ImapFolderName() {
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

    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public String getFolderName() {
        return mFolderName;
    }

    public void setFolderName(String folderName) {
        mFolderName = folderName;
    }

    public ImapPersistProviderInfo getImapServiceInfo() {
        return mImapServiceInfo;
    }

    public void setImapServiceInfo(ImapPersistProviderInfo imapServiceInfo) {
        mImapServiceInfo = imapServiceInfo;
    }
}
