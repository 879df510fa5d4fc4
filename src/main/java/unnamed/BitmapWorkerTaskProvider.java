/*
 * Lets an object expose its ImageWorker.BitmapWorkerTask.
 */
package unnamed;

public interface BitmapWorkerTaskProvider {
    ImageWorker.BitmapWorkerTask getBitmapWorkerTask();
}
