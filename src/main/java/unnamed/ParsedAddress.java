/*
 * Holds one address as name, e-mail and comment, and renders it three ways: display text, display
 * string and a quoted RFC 822 form. Name and e-mail can change; the comment cannot.
 */
package unnamed;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One parsed address: the display name, the e-mail and the comment that followed it, if any.
 */
public class ParsedAddress implements NameEntry, Serializable {

    /**
     * Fixed, so serialized instances stay readable while the class keeps the same shape.
     */
    private static final long serialVersionUID = 2383170826374924614L;

    private String mName;
    private String mEmail;
    private final String mComment;

    public ParsedAddress(String name, String email, String comment) {
        mName = name;
        mEmail = email;
        mComment = comment;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Same value as getEmail.
     */
    public String getAddress() {
        return mEmail;
    }

    public String getComment() {
        return mComment;
    }

    /**
     * The name where there is one, else the e-mail.
     */
    public String getDisplayText() {
        return TextUtils.isEmpty(mName) ? mEmail : mName;
    }

    /**
     * "Name <e-mail>", or the e-mail alone when there is no name.
     */
    public String getDisplayString() {
        if (TextUtils.isEmpty(mName)) {
            return mEmail;
        }
        // A null e-mail becomes an empty pair of angle brackets after the name.
        return mName + " <" + (mEmail == null ? "" : mEmail) + ">";
    }

    /**
     * The RFC 822 form, with the name quoted, that InternetAddress parses.
     */
    @Override
    public String toString() {
        if (TextUtils.isEmpty(mName)) {
            return mEmail == null ? "" : mEmail;
        }
        // Backslashes are doubled before quotes get their backslash, because the other order would
        // double those new backslashes too.
        return "\"" + mName.replace("\\", "\\\\").replace("\"", "\\\"") + "\" <" + (mEmail == null ? "" : mEmail) + ">";
    }
}
