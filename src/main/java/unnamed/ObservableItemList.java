package unnamed;

import android.support.v7.widget.RecyclerView;

/**
 * A list that recycler adapter observers can be attached to.
 */
public interface ObservableItemList {
    /**
     * Throws IndexOutOfBoundsException when the position is out of range.
     */
    AdapterPosition getEntry(int position) throws IndexOutOfBoundsException;

    /**
     * Takes a RecyclerView.AdapterDataObserver.
     */
    void registerObserver(Object observer);

    void unregisterObserver(Object observer);

    /**
     * Tells every registered observer that the whole list changed.
     */
    void notifyDataChanged();

    /**
     * Drops every observer; the list is no longer in use.
     */
    void onStarted();
}
