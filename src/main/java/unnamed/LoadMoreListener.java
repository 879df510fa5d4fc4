package unnamed;

public interface LoadMoreListener {
    /**
     * @param position equivalent to item position in adapter
     */
    void onPositionVisible(int position);

    /**
     * Callbacks for requesting the next page and for reporting that an empty list needs a refresh.
     */
    public interface LoadMoreCallbacks {

        void onLoadMore();

        void onLoadComplete();
    }
}
