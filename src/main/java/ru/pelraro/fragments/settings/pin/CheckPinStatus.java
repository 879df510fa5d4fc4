/*
 * Lists the three results a PIN check can report: valid, invalid, or an error.
 */
package ru.pelraro.fragments.settings.pin;

public enum CheckPinStatus {
    VALID,
    INVALID,
    ERROR
}
