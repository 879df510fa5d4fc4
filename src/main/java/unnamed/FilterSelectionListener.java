package unnamed;

/**
 * Callback used to report the index of a newly chosen filter.
 */
public interface FilterSelectionListener {
    void onFilterChanged(int index);
}
