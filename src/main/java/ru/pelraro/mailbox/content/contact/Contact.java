/*
 * Maps a row of the contact table through ORMLite and supplies the column names, MIME types and
 * content URI that the contacts provider uses for it. Besides the stored fields, it derives two
 * kinds of values lazily. One is a display name chosen from name, last name, nick and email. The
 * other is a pair of search-word strings, made by splitting the name or the email into lowercase
 * words, each followed by its Cyrillic transliteration, all joined with "*". The word strings are
 * cached in fields mapped to their own columns, while the display name, connect data and selection
 * flag live only in memory. Contacts are ordered by email and are equal only when both id and
 * email match.
 */
package ru.pelraro.mailbox.content.contact;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.MediaStore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.content.Identifier;

import unnamed.CyrillicTransliterator;

@DatabaseTable(tableName = Contact.TABLE_NAME, daoClass = ContactDao.class)
public class Contact implements MediaStore.MediaColumns, Serializable, Comparable<Contact>, Identifier<Long> {

    private static final long serialVersionUID = -3622413584336898623L;

    /**
     * Separates words in the name and email word strings; each string also starts with it, so
     * every word sits between two dividers.
     */
    public static final String WORDS_DIVIDER = "*";

    /**
     * Splits text into words at "@", whitespace, comma, semicolon, hyphen, dot or double quote.
     */
    private static Pattern sWordsSplitPattern = Pattern.compile("@|\\s|,|;|-|\\.|\"");

    /**
     * Captures everything before the last "@", because the greedy group runs as far right as a
     * following "@" allows.
     */
    private static Pattern sEmailWordsPattern = Pattern.compile("^(.+)@.*");

    /**
     * Contacts table name
     */
    public static final String TABLE_NAME = "contact";

    /**
     * Type of data, when one contact is retrieved
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tormail.mail.ru.contacts." + TABLE_NAME;

    /**
     * Type of data, when list of contacts is retrieved
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.contacts." + TABLE_NAME;

    /**
     * Base URI for contacts, built from the provider's authority; item URIs append the row id to
     * it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + ContactsProvider.CONTACTS_AUTHORITY);

    /**
     * Table columns names
     */

    public static final String COL_NAME_EMAIL = "email";

    public static final String COL_NAME_NAME = "name";

    public static final String COL_NAME_LAST_NAME = "lastname";

    public static final String COL_NAME_NICK = "display_name";

    public static final String COL_NAME_PRIORITY = "priority";

    public static final String COL_NAME_ACCOUNT = "account";

    public static final String COL_NAME_NAME_WORDS = "name_words";

    public static final String COL_NAME_EMAIL_WORDS = "email_words";

    public static final String COL_NAME_PHONE = "phone";

    @DatabaseField(columnName = _ID, generatedId = true)
    private long mId;

    /**
     * Phones whose contact column holds this contact's id; eager means ORMLite fills the
     * collection when the contact itself is read.
     */
    @ForeignCollectionField(columnName = COL_NAME_PHONE, eager = true)
    private Collection<Phone> mPhones = new ArrayList<Phone>();

    /**
     * Email and account form a unique pair through uniqueCombo on both fields, so one email may
     * appear once per account.
     */
    @DatabaseField(columnName = COL_NAME_EMAIL, uniqueCombo = true)
    private String mEmail;

    @DatabaseField(columnName = COL_NAME_NAME)
    private String mName;

    @DatabaseField(columnName = COL_NAME_LAST_NAME)
    private String mLastName;

    @DatabaseField(columnName = COL_NAME_NICK)
    private String mNick;
    
    @DatabaseField(columnName = COL_NAME_PRIORITY)
    private int mPriority;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccount;

    /**
     * Cached search words, null until getNameWords or getEmailWords computes them.
     */
    @DatabaseField(columnName = COL_NAME_NAME_WORDS)
    private String mNameWords;

    @DatabaseField(columnName = COL_NAME_EMAIL_WORDS)
    private String mEmailWords;

    /**
     * The avatar URI is stored in the MediaColumns DATA ("_data") column.
     */
    @DatabaseField(columnName = DATA)
    private String mAvatarUri;

    /**
     * The fields from here on carry no DatabaseField annotation, so ORMLite neither stores nor
     * loads them.
     */
    private String mDisplayName;

    private String mConnectData;

    private boolean mSelected;

    public Contact() {
    }

    /**
     * Leaves both word fields null so that they are derived from these values on first request.
     */
    public Contact(String email, String name, String lastName, String nick, int priority, String account) {
        super();
        mEmail = email;
        mName = name;
        mLastName = lastName;
        mNick = nick;
        mPriority = priority;
        mAccount = account;
        mNameWords = null;
        mEmailWords = null;
    }

    private static String getWordsWithDivider(String emailLocalPart, String[] nameParts, String fullName) {
        StringBuilder result = new StringBuilder();
        result.append(WORDS_DIVIDER);
        // A local part of a single word is skipped here because the loop below already adds it as
        // the only part.
        if (nameParts.length > 1 && emailLocalPart != null) {
            result.append(emailLocalPart + WORDS_DIVIDER);
            result.append(CyrillicTransliterator.getInstance().transliterate(emailLocalPart) + WORDS_DIVIDER);
        }
        for (String namePart : nameParts) {
            result.append(namePart + WORDS_DIVIDER);
            result.append(CyrillicTransliterator.getInstance().transliterate(namePart) + WORDS_DIVIDER);
        }
        result.append(fullName.toLowerCase() + WORDS_DIVIDER).append(
                CyrillicTransliterator.getInstance().transliterate(fullName).toLowerCase() + WORDS_DIVIDER);
        return result.toString();
    }
    
    private static String getWordsWithDivider(String[] nameParts, String fullName) {
        return getWordsWithDivider(null, nameParts, fullName);
    }

    public static String getEmailWords(String email) {
        // Lowercasing first makes the local part and every split word lowercase; a null email
        // throws here.
        email = email.toLowerCase();
        Matcher emailMatcher = sEmailWordsPattern.matcher(email);
        String emailLocalPart;
        if (emailMatcher.find()) {
            emailLocalPart = emailMatcher.group(1);
            return getWordsWithDivider(emailLocalPart, sWordsSplitPattern.split(emailLocalPart), email);
        } else {
            // Without an "@", nothing is indexed and the result is the empty string.
            return "";
        }
    }

    public static String getNameWords(String namePart) {
        // Only the split parts come from the lowercased text; the full text is lowercased inside
        // the builder.
        return getWordsWithDivider(sWordsSplitPattern.split(namePart.toLowerCase()), namePart);
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(Long id) {
        mId = id;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }
    
    public String getAvatarUri() {
        return mAvatarUri;
    }

    public String getNick() {
        return mNick;
    }
    public void setNick(String nick) {
        mNick = nick;
    }

    public void setAvatarUri(String avatarUri) {
        mAvatarUri = avatarUri;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getConnectData() {
        return mConnectData;
    }

    public void setConnectData(String connectData) {
        mConnectData = connectData;
    }

    /**
     * Computed once and then kept; later changes to email, name, last name or nick do not refresh
     * it, and only setDisplayName replaces it.
     */
    public String getDisplayName() {
        if (mDisplayName == null) {
            mDisplayName = getDisplayName(mEmail, mName, mLastName, mNick);
        }
        return mDisplayName;
    }

    /**
     * Returns "lastName name" when both are non-empty; otherwise a non-empty name alone, else the
     * last name, else the nick, else the email. For name "Ivan" and last name "Petrov" the result
     * is "Petrov Ivan"; with an empty name, a null last name and nick "ip" it is "ip".
     */
    public static String getDisplayName(String email, String name, String lastName, String nick) {
        String result = name;
        if ((name != null) && !name.equals("") && (lastName != null) && !lastName.equals("")) {
            result = lastName + " " + name;
        } else if ((name == null) || name.equals("")) {
            if ((lastName != null) && !lastName.equals("")) {
                result = lastName;
            } else if ((nick != null) && !nick.equals("")) {
                result = nick;
            } else {
                result = email;
            }
        }
        return result;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Hashes only the email; equals also requires the same email, so equal contacts always share a
     * hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mEmail == null ? 0 : mEmail.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) obj;
        // Ids must match as well, so two unsaved contacts with id 0 and the same email are equal,
        // while rows with different ids are not.
        if (mId != other.mId) {
            return false;
        }
        if (mEmail == null) {
            if (other.mEmail != null) {
                return false;
            }
        } else if (!mEmail.equals(other.mEmail)) {
            return false;
        }
        return true;
    }

    @SuppressLint("FieldGetter")
    @Override
    public String toString() {
        return getDisplayName() + "<" + getEmail() + ">";
    }

    @Override
    public int compareTo(Contact another) {
        // Orders by email alone; this contact's email must not be null.
        return mEmail.compareTo(another.getEmail());
    }

    public String getEmailWords() {
        if (mEmailWords == null) {
            mEmailWords = getEmailWords(mEmail);
        }
        return mEmailWords;
    }

    /**
     * Built from the display name, so a contact without name, last name or nick is indexed by its
     * email text.
     */
    public String getNameWords() {
        if (mNameWords == null) {
            mNameWords = getNameWords(getDisplayName());
        }
        return mNameWords;
    }

    public void setPhones(Collection<Phone> phones) {
        mPhones = phones;
    }
    
    public Collection<Phone> getPhones() {
        return mPhones;
    }
}
