/*
 * Header-list operations (update, paging, refresh, check-more), plus the inherited lifecycle
 * listener callbacks.
 */
package unnamed;

public interface HeadersController extends ActivityLifecycleListener {
    void updateHeaders();
    void loadMoreHeaders(int offset);
    void refreshHeaders();
    void forceRefreshHeaders();
    void checkForMore();
}
