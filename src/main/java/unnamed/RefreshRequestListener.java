/*
 * Selection listener that is also told when a refresh is requested.
 */
package unnamed;

public interface RefreshRequestListener extends SelectionListener {

    void onRefreshRequested();
}
