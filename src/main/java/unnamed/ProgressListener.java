/*
 * Receives progress as a current count against a total, both as ints.
 */
package unnamed;

public interface ProgressListener {

    void onProgress(int progress, int total);
}
