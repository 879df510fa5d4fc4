/*
 * Deletes rows of mais_attachlinks whose messageContent_id is not among the kept message contents.
 * It then hands over to the basic cleanup.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AttachLinksCleaner")
public class AttachLinksCleaner extends BasicCleaner {

    /**
     * Registered in CleanUpFactory at this version, so it answers requests for versions 48 to 51.
     */
    public static final int SCHEME_VERSION = 48;

    public AttachLinksCleaner() {
        super();
    }

    @Override
    public void cleanUp(SQLiteDatabase db) throws SQLException {

        String sqlDeleteAttachLinks = createAttachLinksStatement();
        long start = System.currentTimeMillis();
        db.execSQL(sqlDeleteAttachLinks);
        long finish = System.currentTimeMillis();
        super.cleanUp(db);
    }

    private String createAttachLinksStatement() {
        return createDeleteStatement("mais_attachlinks", "messageContent_id");
    }
}
