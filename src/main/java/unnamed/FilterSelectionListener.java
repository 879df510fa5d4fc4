package unnamed;

/**
 * Callback used to report the computed height of the rendered message content.
 */
public interface FilterSelectionListener {
    void onContentHeightComputed(int contentHeight);
}
