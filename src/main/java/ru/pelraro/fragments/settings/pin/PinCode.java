/*
 * An immutable four-character PIN, built from a character list or a string and compared by its
 * text.
 */
package ru.pelraro.fragments.settings.pin;

import java.io.Serializable;
import java.util.List;

public class PinCode implements Serializable {
    private final String pin;

    public PinCode(List<Character> list) {
        // The check counts list elements: ['1','2','3','4'] joins to "1234", while any other count
        // throws IllegalArgumentException.
        if (list.size() != 4) {
            throw new IllegalArgumentException("pin lenth != 4");
        }

        StringBuilder builder = new StringBuilder();
        for (Character symbol : list) {
            builder.append(symbol);
        }

        this.pin = builder.toString();
    }

    public PinCode(String pin) {
        if (pin.length() != 4) {
            throw new IllegalArgumentException("pin lenth != 4");
        }
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash both use only the text, so a PIN built from a list equals one
        // built from the same string.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PinCode pinCode = (PinCode) o;

        return pin.equals(pinCode.pin);
    }

    @Override
    public int hashCode() {
        return pin.hashCode();
    }
}
