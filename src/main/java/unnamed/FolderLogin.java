/*
 * Credentials for unlocking one folder: its id, a password, and a token set later. Equality and
 * hashing use only the folder id. So logins for the same folder with different passwords or tokens
 * are interchangeable as set members or map keys.
 */
package unnamed;

public class FolderLogin {
    private final long folderId;
    private final String password;
    private String token;

    public FolderLogin(long folderId, String password) {
        this.folderId = folderId;
        this.password = password;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by xoring its high and low halves, then adds it to 31 *
        // 1; for example, id 5 gives 36.
        result = prime * result + (int) (folderId ^ (folderId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FolderLogin))
            return false;
        FolderLogin other = (FolderLogin) obj;
        if (folderId != other.folderId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The password is masked, so printing or logging the object does not show it.
        return "FolderLogin [folderId=" + folderId + ", password=***]";
    }

    public String getPassword() {
        return password;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
