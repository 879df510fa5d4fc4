/*
 * Declares a source that reports removals, changes and insertions of items to a listener given
 * through setListener.
 */
package unnamed;

import ru.pelraro.mailbox.cmd.database.InsertPosition;

public interface MergeEventSource<T> {
    void setListener(MergeListener<T> listener);

    public interface MergeListener<T> {
        void onItemRemoved(T item);

        void onItemChanged(T oldItem, T item);

        void onItemInserted(T item, InsertPosition position);
    }
}
