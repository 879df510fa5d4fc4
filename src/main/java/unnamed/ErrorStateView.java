/*
 * A registration field that can be marked as refused, with a label naming it.
 */
package unnamed;

/**
 * A registration view that is drawn in its error state while its value is refused.
 */
public interface ErrorStateView {

    String getLabel();

    void setHasError(boolean value);
}
