/*
 * Called when the observed media content reports a change.
 */
package unnamed;

interface MediaChangeListener {
    void onMediaChanged();
}
