/*
 * One callback whose boolean argument carries the new validity of a phone field.
 */
package ru.pelraro.registration.ui;

/**
 * Told when the phone number typed becomes complete and valid, or stops being so.
 */
public interface PhoneTextLengthChanged {
    void onPhoneValidationChanged(boolean valid);
}
