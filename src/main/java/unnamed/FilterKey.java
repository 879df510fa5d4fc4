package unnamed;

import java.io.Serializable;

/**
 * Selects one entity of one account: its id and the account's login.
 */
public class FilterKey<ID> implements Serializable {

    private static final long serialVersionUID = -4377286512760432957L;

    private final ID mId;
    private final String mAccount;

    public FilterKey(ID id, String account) {
        mId = id;
        mAccount = account;
    }

    public ID getId() {
        return mId;
    }

    public String getAccount() {
        return mAccount;
    }

    public ID getFirst() {
        return mId;
    }

    public String getSecond() {
        return mAccount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FilterKey<?> that = (FilterKey<?>) o;
        return (mId != null ? mId.equals(that.mId) : that.mId == null)
                && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FilterKey{id=" + mId + ", account=" + mAccount + "}";
    }
}
