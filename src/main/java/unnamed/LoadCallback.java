/*
 * Merge listener that is also told when a load starts and finishes.
 */
package unnamed;

public interface LoadCallback<T> extends MergeEventSource.MergeListener<T> {
    void onLoadStarted();
    void onLoadFinished();
}
