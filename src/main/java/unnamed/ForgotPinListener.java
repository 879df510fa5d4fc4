/*
 * A one-method callback that takes no arguments and returns nothing.
 */
package unnamed;

/**
 * Told when the user says the pin is forgotten.
 */
public interface ForgotPinListener {
    void onForgotPinClicked();
}
