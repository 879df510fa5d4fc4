/*
 * A callback that receives one result value of type T through onResult.
 */
package unnamed;

public interface ResultCallback3<T> {
    void onResult(T result);
}
