/*
 * Maps one phone number of a contact to the contact_phone table through ORMLite. The contact
 * column holds the owning contact's id as a foreign key, which lets Contact load its phones as an
 * eager collection. The provider's phone routes find these rows by resolving that id from account
 * and email. Values are set only through the constructor and read back through getters.
 */
package ru.pelraro.mailbox.content.contact;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = Phone.TABLE_NAME)
public class Phone implements Serializable {

    private static final long serialVersionUID = -3622411584336898623L;

    /**
     * Contact phones table name
     */
    public static final String TABLE_NAME = "contact_phone";

    public static final String URI_PART = "contact_phones";

    /**
     * Type of data, when list of contact phones is retrieved
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.contacts." + TABLE_NAME;

    /**
     * Table columns names
     */

    public static final String COL_NAME_CONTACT = "contact";

    public static final String COL_NAME_TYPE = "type";

    public static final String COL_NAME_PHONE_NUMBER = "phone_number";

    /**
     * Uses the same _id column name as Contact.
     */
    @DatabaseField(columnName = Contact._ID, generatedId = true)
    private long mId;

    /**
     * Foreign field: only the contact's id is stored, and on load ORMLite fills in just that id
     * unless the object is refreshed.
     */
    @DatabaseField(columnName = COL_NAME_CONTACT, foreign = true)
    private Contact mContact;

    @DatabaseField(columnName = COL_NAME_TYPE, dataType = DataType.INTEGER)
    private int mType;

    @DatabaseField(columnName = COL_NAME_PHONE_NUMBER)
    private String mPhoneNumber;

    public Phone() {
    }

    public Phone(Contact contact, int type, String phoneNumber) {
        super();
        mContact = contact;
        mType = type;
        mPhoneNumber = phoneNumber;
    }

    public Contact getContact() {
        return mContact;
    }

    public int getType() {
        return mType;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
