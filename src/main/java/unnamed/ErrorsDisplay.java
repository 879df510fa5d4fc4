/*
 * Gathers error messages one by one and shows them at once.
 */
package unnamed;

/**
 * Collects error messages and shows them together.
 */
public interface ErrorsDisplay {

    void addError(String message);

    void clearErrors();

    void showErrors();
}
