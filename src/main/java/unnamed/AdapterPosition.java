/*
 * Identifies a list item by the adapter it belongs to, its position within that adapter and an
 * item id. All three take part in equals and hashCode, so the id must be non-null.
 */
package unnamed;

import ru.pelraro.mailbox.content.Identifier;

public class AdapterPosition<T extends Comparable<T>> implements Identifier<T> {
    private int mRelativePosition;
    private final int mAdapterIndex;
    private T mItemId;

    public AdapterPosition(int relativePosition, int adapterIndex, T itemID) {
        mRelativePosition = relativePosition;
        mAdapterIndex = adapterIndex;
        mItemId = itemID;
    }

    public int getAdapterIndex() {
        return mAdapterIndex;
    }

    public int getRelativePosition() {
        return mRelativePosition;
    }

    /**
     * Position and id are mutable and feed hashCode, so changing them while the instance is a key
     * in a hash-based collection leaves it filed under its old hash.
     */
    void setRelativePosition(int relativePosition) {
        mRelativePosition = relativePosition;
    }

    @Override
    public String toString() {
        // Adapter index 1 is labelled BANNER; every other index is labelled MSG.
        return "AdapterConvertPositionInfo{" +
                "mItemId=" + mItemId +
                ", mRelativePosition=" + mRelativePosition +
                ", mAdapterIndex=" + ((mAdapterIndex == 1) ? "BANNER" : "MSG") +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdapterPosition)) {
            return false;
        }

        AdapterPosition that = (AdapterPosition) o;

        return mAdapterIndex == that.mAdapterIndex
                && mRelativePosition == that.mRelativePosition
                && mItemId.equals(that.mItemId);
    }

    @Override
    public int hashCode() {
        int result = mRelativePosition;
        result = 31 * result + mAdapterIndex;
        result = 31 * result + mItemId.hashCode();
        return result;
    }

    @Override
    public T getId() {
        return mItemId;
    }

    @Override
    public void setId(T id) {
        mItemId = id;
    }
}
