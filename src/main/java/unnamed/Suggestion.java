/*
 * Serializable search suggestion whose identity is its email alone. Typed input is matched against
 * a text that defaults to its lowercased name and email.
 */
package unnamed;

import java.io.Serializable;

/**
 * A person suggested while typing a search: name and email, and the lowercased key the typed text
 * is matched against.
 */
public class Suggestion implements Serializable {

    private static final long serialVersionUID = -2710463526419822837L;

    private final String mName;
    private final String mEmail;
    private String mSearchKey;

    public Suggestion(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setSearchKey(String searchKey) {
        mSearchKey = searchKey;
    }

    /**
     * The key set by the search, or the lowercased name and email when none was set.
     */
    public String getSearchText() {
        if (mSearchKey != null) {
            return mSearchKey;
        }
        // Null parts become empty: name "Ann" with no email gives "ann " with a trailing space.
        // Lowercasing uses the default locale.
        return ((mName == null ? "" : mName) + " " + (mEmail == null ? "" : mEmail)).toLowerCase();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Suggestion)) {
            return false;
        }
        Suggestion that = (Suggestion) o;
        // Name and search key are ignored, so two suggestions with the same email are equal, and
        // so are two with null emails.
        return mEmail == null ? that.mEmail == null : mEmail.equals(that.mEmail);
    }

    @Override
    public int hashCode() {
        // Hashes the email only, matching equals.
        return mEmail == null ? 0 : mEmail.hashCode();
    }
}
