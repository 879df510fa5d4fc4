/*
 * Callback that receives the path a browser reports as chosen.
 */
package unnamed;

public interface PathCallback<T> {

    void onPathChosen(T path);

}
