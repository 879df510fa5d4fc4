/*
 * Deletes rows of mails_cloud_attachments whose messageContent is not among the kept message
 * contents. It then runs the attach-links cleanup and the basic cleanup it inherits.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AttachCloudCleaner")
public class AttachCloudCleaner extends AttachLinksCleaner {

    /**
     * Registered in CleanUpFactory at this version, so it answers requests for versions 52 to 54.
     */
    public static final int SCHEME_VERSION = 52;

    public AttachCloudCleaner() {
        super();
    }

    @Override
    public void cleanUp(SQLiteDatabase db) throws SQLException {

        String sqlDeleteCloudAttachments = createCloudAttachesStatement();
        long start = System.currentTimeMillis();
        db.execSQL(sqlDeleteCloudAttachments);
        long finish = System.currentTimeMillis();
        super.cleanUp(db);
    }

    private String createCloudAttachesStatement() {
        return createDeleteStatement("mails_cloud_attachments", "messageContent");
    }
}
