package unnamed;

import android.support.v7.widget.RecyclerView;

/**
 * A list that recycler adapter observers can be attached to.
 */
public interface ObservableItemList extends CallbackListener<RecyclerView.AdapterDataObserver> {
    /**
     * Throws IndexOutOfBoundsException when the position is out of range.
     */
    AdapterPosition getEntry(int position) throws IndexOutOfBoundsException;
}
