/*
 * Maps a task's error to the value the task returns in its place.
 */
package unnamed;

/**
 * Turns the failure of a task into the task's result.
 */
public interface ErrorHandler {

    Object call(Object error);
}
