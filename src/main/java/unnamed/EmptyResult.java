/*
 * Marks a command that succeeded with no data; it has no state, and its text form is a fixed
 * label.
 */
package unnamed;

/**
 * The data of a command that succeeds without giving anything back.
 */
public class EmptyResult {

    @Override
    public String toString() {
        return "EmptyResult";
    }
}
