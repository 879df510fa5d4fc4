package ru.pelraro.ui;

/**
 * Request codes of activities, dialogs and permission requests; {@link #id()} is the number passed
 * to the framework and {@link #from(int)} maps it back.
 */
public enum RequestCode {
    UNKNOWN,
    ADD_ADDRESS,
    ADD_CONTACT,
    ARCHIVE_MAIL,
    ARCHIVE_THREAD,
    ATTACHMENTS_ACTIVITY,
    CANCEL_LOADING,
    CHANGE_PIN,
    CLEAR_BIN,
    CLEAR_SPAM,
    COLLECT_DEBUG_INFO,
    CREATE_FOLDER,
    CROP_AVATAR,
    DELETE_FILTER,
    DELETE_FOLDER,
    DELETE_WEB_VIEW,
    EDIT_WEB_VIEW,
    EXIT_ALL,
    FACEBOOK_LIKE,
    FILE_FROM_ANOTHER_APP,
    FILE_FROM_GALLERY_BROWSER,
    FILTER_ADDED_SUCCESS,
    GET_ATTACH_FROM_ANOTHER_APP,
    GET_ATTACH_FROM_CLOUD,
    GET_ATTACH_FROM_FILE_BROWSER,
    GET_ATTACH_FROM_GALLERY_BROWSER,
    GET_CONTACTS_PERMISSION,
    GET_EXTERNAL_STORAGE_PERMISSION,
    GET_FINGERPRINT_PERMISSION,
    GET_PERMISSIONS_FOR_ACTIVITY,
    GET_PERMISSIONS_FOR_FRAGMENT,
    GET_SOUND_FILE,
    GET_VITAL_PERMISSIONS,
    GOOGLE_SHARE,
    INPUT_FIRST_NAME,
    INPUT_LAST_NAME,
    MARK_SPAM,
    MARK_SPAM_ADDRESS_BOOK,
    MOVE_DIALOG,
    MOVE_MAIL,
    MOVE_THREAD,
    MOVE_TO_FOLDER,
    NO_SPAM_DIALOG,
    PLUS_ONE,
    PROGRESS,
    READ_MAIL,
    REMOVE_DIALOG,
    REMOVE_FROM_TRASH_DIALOG,
    REMOVE_FROM_TRASH_MAIL,
    REMOVE_FROM_TRASH_THREAD,
    REMOVE_MAIL,
    REMOVE_THREAD,
    RENAME_FOLDER,
    SAVE_ATTACHMENTS_TO_CLOUD,
    SAVE_SMART_LOCK_ACCOUNT,
    SELECT_AVATAR_SOURCE,
    SEND_TO_SHARE,
    SET_PIN,
    SPAM_DIALOG,
    SPAM_MAIL,
    SPAM_THREAD,
    TAKE_PHOTO,
    TERMINATE_SESSIONS,
    UNSPAM_MAIL,
    UNSPAM_THREAD,
    UNSUBSCRIBE_MAIL,
    UNSUBSCRIBE_THREAD,
    UPDATE_FILTER,
    VALIDATE_PIN,
    VALIDATE_PIN_BEFORE_ENTER_SETTINGS;

    /**
     * UNKNOWN is 0; the others count up from 1, well below the 16 bits a fragment's request code
     * may use.
     */
    public int id() {
        return ordinal();
    }

    public static RequestCode from(int id) {
        RequestCode[] codes = values();
        if (id > 0 && id < codes.length) {
            return codes[id];
        }
        return UNKNOWN;
    }
}
