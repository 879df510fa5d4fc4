/*
 * Maps content URIs under a single provider authority to integer codes through a static
 * UriMatcher, and turns a matched code into the MIME type a content provider reports for it.
 * Collection paths get the dir prefix and single-row paths get the item prefix, each followed by a
 * table suffix. The static helpers build folder and filter URIs by appending an account segment to
 * the CONTENT_URI constants of MailBoxFolder and Filter.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.UriMatcher;
import android.net.Uri;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class UriMapper {
    /**
     * MIME type prefixes for collections and for single rows, to which getContentType appends a
     * table name. For example, a mail id URI yields the item prefix plus mail_message.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tormail.mail.ru.content.";
    
    /**
     * Match codes returned by sUriMatcher. Since getContentType switches on them, they only need
     * to be distinct from each other and from UriMatcher.NO_MATCH.
     */
    private static final int ACCOUNTS = 8;
    private static final int ACCOUNT_ID = 9;
    private static final int SESSIONS = 10;
    private static final int SESSION_ID = 11;
    private static final int FOLDERS = 1;
    private static final int FILTERS = 14;
    private static final int MAILS = 3;
    private static final int MAILS_ALL = 2;
    private static final int MAIL_ID = 4;
    private static final int MAIL_BODY_ID = 5;
    private static final int MAIL_ATTACHES = 6;
    private static final int MAIL_ATTACHE_ID = 7;
    private static final int THREAD_REPRESENTATION = 15;
    private static final int THREAD_REPRESENTATION_ID = 16;

    private static final int CONTACTS_ALL = 19;

    private static final int PUSH_FILTERS = 20;
    private static final int PUSH_FILTER_ID = 21;
    private static final int PUSH_GROUP_FILTERS = 22;
    private static final int PUSH_GROUP_FILTER_ID = 23;

    /**
     * In the patterns, * matches any one path segment and # only a numeric one. So
     * account/x/mail/42/body matches MAIL_BODY_ID, while account/x/mail/abc matches nothing.
     * Contacts are registered with and without a trailing slash, and both map to CONTACTS_ALL.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("tormail.mail.ru.content", "account", ACCOUNTS);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*", ACCOUNT_ID);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/session", SESSIONS);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/session/*", SESSION_ID);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/folder", FOLDERS);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/folder/#", MAILS);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/mail", MAILS_ALL);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/mail/#", MAIL_ID);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/mail/#/body", MAIL_BODY_ID);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/mail/#/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/mail/#/attachment/#", MAIL_ATTACHE_ID);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/filters/", FILTERS);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/thread_representation", THREAD_REPRESENTATION);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/thread_representation/*", THREAD_REPRESENTATION_ID);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/contacts", CONTACTS_ALL);
        sUriMatcher.addURI("tormail.mail.ru.content", "account/*/contacts/", CONTACTS_ALL);
        sUriMatcher.addURI("tormail.mail.ru.content", "push_filter_item", PUSH_FILTERS);
        sUriMatcher.addURI("tormail.mail.ru.content", "push_filter_item/#", PUSH_FILTER_ID);
        sUriMatcher.addURI("tormail.mail.ru.content", "push_filter_group", PUSH_GROUP_FILTERS);
        sUriMatcher.addURI("tormail.mail.ru.content", "push_filter_group/#", PUSH_GROUP_FILTER_ID);
    }

    /**
     * Unknown URIs throw IllegalArgumentException carrying the match code, which is
     * UriMatcher.NO_MATCH for a path no pattern covers. A numbered folder path such as
     * account/x/folder/7 reports the mail_message dir type, the same as account/x/mail. Attachment
     * URIs get the bare prefixes with no table suffix, and contacts use their own full type
     * string.
     */
    String getContentType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ACCOUNTS:
                return CONTENT_TYPE + "accounts";
            case ACCOUNT_ID:
                return CONTENT_ITEM_TYPE + "accounts";
            case SESSIONS:
                return CONTENT_TYPE + "sessions";
            case FILTERS:
                return CONTENT_TYPE + "filters_table";
            case SESSION_ID:
                return CONTENT_ITEM_TYPE + "sessions";
            case FOLDERS:
                return CONTENT_TYPE + "folder";
            case MAILS:
                return CONTENT_TYPE + "mail_message";
            case MAILS_ALL:
                return CONTENT_TYPE + "mail_message";
            case MAIL_ID:
                return CONTENT_ITEM_TYPE + "mail_message";
            case MAIL_BODY_ID:
                return CONTENT_ITEM_TYPE + "mail_message_content";
            case MAIL_ATTACHES:
                return CONTENT_TYPE;
            case MAIL_ATTACHE_ID:
                return CONTENT_ITEM_TYPE;
            case THREAD_REPRESENTATION:
                return CONTENT_TYPE + "mail_thread_representation";
            case THREAD_REPRESENTATION_ID:
                return CONTENT_ITEM_TYPE + "mail_thread_representation";

            case CONTACTS_ALL:
                return "vnd.android.cursor.dir/vnd.tormail.mail.ru.contacts.contact";

            case PUSH_FILTERS:
                return CONTENT_TYPE + "push_filter_item";

            case PUSH_FILTER_ID:
                return CONTENT_ITEM_TYPE + "push_filter_item";

            case PUSH_GROUP_FILTERS:
                return CONTENT_TYPE + "push_filter_group";

            case PUSH_GROUP_FILTER_ID:
                return CONTENT_ITEM_TYPE + "push_filter_group";


            default:
                throw new IllegalArgumentException("Unsupported uri " + uri + ", matched value = " + match);
        }
    }

    /**
     * Gives MailBoxFolder.CONTENT_URI followed by the account name and a folder segment. The
     * account name is appended exactly as given.
     */
    public static Uri getFolderContentUri(final String accountName) {
        return Uri.withAppendedPath(MailBoxFolder.CONTENT_URI, accountName + "/folder");
    }

    /**
     * Uses the literal account segment any, for callers that do not target one account.
     */
    public static Uri getFolderContentUri() {
        return getFolderContentUri("any");
    }


    /**
     * Appends folderId as an already encoded segment, so any escaping it needs is the caller's
     * job.
     */
    public static Uri getFolderItemUri(final String accountName, final String folderId) {
        return getFolderContentUri(accountName).buildUpon().appendEncodedPath(folderId).build();
    }

    /**
     * Same pattern as the folder URI, with a filters segment after the account name on
     * Filter.CONTENT_URI.
     */
    public static Uri getFilterContentUri(final String accountName) {
        return Uri.withAppendedPath(Filter.CONTENT_URI, accountName + "/" + "filters");
    }

    /**
     * Uses the any account segment, as getFolderContentUri() does.
     */
    public static Uri getFilterContentUri() {
        return getFilterContentUri("any");
    }



}
