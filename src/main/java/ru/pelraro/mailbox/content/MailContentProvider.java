/*
 * Exposes mail data through an Android content provider and hands out ORMLite DAOs for the mail
 * database. A static UriMatcher maps paths under AUTHORITY, whose first segment may be any text,
 * to integer codes that getType turns into MIME types. initHelper supplies the SqliteHelper that
 * the base provider works with. The static DAO getters all route through getDao, which asks the
 * helper that getDataBaseHelper returns for AUTHORITY.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(logLevel = Level.I, logTag = "MailContentProvider")
public class MailContentProvider extends OrmContentProvider {

    public static final String AUTHORITY = "tormail.mail.ru.content";

    private static final int FOLDERS = 1;

    private static final int MAILS_ALL = 2;

    private static final int MAILS = 3;

    private static final int MAIL_ID = 4;

    private static final int MAIL_BODY_ID = 5;

    private static final int MAIL_ATTACHES = 6;

    private static final int MAIL_ATTACHE_ID = 7;

    private static final int COLLECTORS = 8;

    /**
     * The constructor argument is the code returned for the bare authority; a path matching no
     * pattern gives UriMatcher.NO_MATCH, and none of the codes above uses either value.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(0);

    static {
        // In these patterns * matches any one segment and # matches only digits, so /acc/folder/12
        // gives MAILS while /acc/folder/abc matches nothing; the leading wildcard segment comes
        // first in every path.
        sUriMatcher.addURI(AUTHORITY, "/*/folder", FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "/*/folder/#", MAILS);
        sUriMatcher.addURI(AUTHORITY, "/*/mail", MAILS_ALL);
        // MAIL_ID accepts any segment as the message id, not only digits; the body, attachments
        // and attachment patterns add one more segment after that id.
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*", MAIL_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/body", MAIL_BODY_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachment/#", MAIL_ATTACHE_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/collector", COLLECTORS);
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    public OrmLiteSqliteOpenHelper initHelper() {
        return new SqliteHelper(getContext());
    }

    /**
     * Returns a dir type for lists and an item type for single rows; both mail list patterns share
     * one message list type.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch (sUriMatcher.match(uri)) {
            case MAILS_ALL:
            case MAILS:
                type = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_message";
                break;
            case MAIL_ID:
                type = "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_message";
                break;
            case FOLDERS:
                type = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.folder";
                break;
            case MAIL_BODY_ID:
                type = "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_message_content";
                break;
            // Any unmatched path ends here, and so do the attachment and collector codes, which
            // have no case above; the method throws IllegalArgumentException rather than returning
            // null.
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return type;
    }

    /**
     * Returns null when the helper throws SQLException, after printing the trace, so callers of
     * this method and of every getter below must check for null. ID is inferred from the caller's
     * declared result type and is not checked against the entity class.
     */
    public static <T, ID> Dao<T, ID> getDao(Context context, Class<T> clazz) {
        Dao<T, ID> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * Each getter fixes the entity class and its id type. Attach, MailboxProfile, Session,
     * NewMailPush and Phone are keyed by String, and the others by Integer.
     */
    public static Dao<MailBoxFolder, Integer> getFoldersDao(Context context) {
        return getDao(context, MailBoxFolder.class);
    }

    public static Dao<MailMessage, Integer> getMailsDao(Context context) {
        return getDao(context, MailMessage.class);
    }

    public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
        return getDao(context, MailMessageContent.class);
    }

    public static Dao<Attach, String> getAttachDao(Context context) {
        return getDao(context, Attach.class);
    }

    public static Dao<AttachLink, Integer> getAttachLinkDao(Context context) {
        return getDao(context, AttachLink.class);
    }

    public static Dao<AttachCloud, Integer> getCloudAttachmentsDao(Context context) {
        return getDao(context, AttachCloud.class);
    }

    public static Dao<MailboxProfile, String> getAccountDao(Context context) {
        return getDao(context, MailboxProfile.class);
    }

    public static Dao<Session, String> getSessionDao(Context context) {
        return getDao(context, Session.class);
    }

    public static Dao<Filter, Integer> getFilterDao(Context context) {
        return getDao(context, Filter.class);
    }

    public static Dao<FilterCondition, Integer> getFilterConditionsDao(Context context) {
        return getDao(context, FilterCondition.class);
    }

    public static Dao<NewMailPush, String> getNotificationsDao(Context context) {
        return getDao(context, NewMailPush.class);
    }

    public static Dao<BannersContent, Integer> getAdvertisingContentDao(Context context) {
        return getDao(context, BannersContent.class);
    }

    public static Dao<AdvertisingBanner, Integer> getAdvertisingBannerDao(Context context) {
        return getDao(context, AdvertisingBanner.class);
    }

    public static Dao<AdsStatistic, Integer> getAdvertisingBannerStatisticDao(Context context) {
        return getDao(context, AdsStatistic.class);
    }

    public static Dao<AdvertisingSettingsImpl, Integer> getAdvertisingSettingsDao(Context context) {
        return getDao(context, AdvertisingSettingsImpl.class);
    }

    public static Dao<AdvertisingUrl, Integer> getAdvertisingUrlDao(Context context) {
        return getDao(context, AdvertisingUrl.class);
    }

    public static Dao<Phone, String> getPhonesDao(Context context) {
        return getDao(context, Phone.class);
    }

    public static Dao<MailThreadRepresentation, Integer> getThreadRepresentationDao(Context context) {
        return getDao(context, MailThreadRepresentation.class);
    }

    public static Dao<MailThread, Integer> getThreadDao(Context context) {
        return getDao(context, MailThread.class);
    }
}
