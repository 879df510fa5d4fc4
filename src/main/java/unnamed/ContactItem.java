/*
 * An immutable value built only through create(), holding one contact's fields for the system
 * contacts writer. ContactManager turns the server id into the raw contact's source id and matches
 * existing rows by it. The phone list is never null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the mail address book as it is written to the system contacts: names, email,
 * avatar URL, phones and the id it is known by in the system (the source id of its raw contact).
 */
public class ContactItem {

    private final String mRawContactId;
    private final String mFirstName;
    private final String mLastName;
    private final String mNick;
    private final String mEmail;
    private final String mAvatarUrl;
    /**
     * Written as text into SOURCE_ID, so two items with one server id map to the same raw contact.
     */
    private final long mServerId;
    private final List<ContactField> mPhones;

    private ContactItem(String rawContactId, String firstName, String lastName, String nick, String email,
                        String avatarUrl, long serverId, List<ContactField> phones) {
        mRawContactId = rawContactId;
        mFirstName = firstName;
        mLastName = lastName;
        mNick = nick;
        mEmail = email;
        mAvatarUrl = avatarUrl;
        mServerId = serverId;
        // A null list becomes a new empty one, so callers can loop over phones without a null
        // check. A non-null list is kept as given, so the caller's later changes to it show here.
        mPhones = phones == null ? new ArrayList<ContactField>() : phones;
    }

    public static ContactItem create(String rawContactId, String firstName, String lastName, String nick,
                                     String email, String avatarUrl, long serverId, List<ContactField> phones) {
        return new ContactItem(rawContactId, firstName, lastName, nick, email, avatarUrl, serverId, phones);
    }

    public String getRawContactId() {
        return mRawContactId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getNick() {
        return mNick;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public long getServerId() {
        return mServerId;
    }

    public List<ContactField> getPhones() {
        return mPhones;
    }

    /**
     * A phone number with its ContactsContract phone type.
     */
    public static class ContactField {
        private final String mValue;
        private final int mType;

        /**
         * ContactManager writes the value to Phone.NUMBER and the type unchanged to Phone.TYPE.
         */
        public ContactField(String value, int type) {
            mValue = value;
            mType = type;
        }

        public String getValue() {
            return mValue;
        }

        public int getType() {
            return mType;
        }
    }
}
