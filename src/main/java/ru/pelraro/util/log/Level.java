/*
 * Ordered severities from ALL (0) to OFF (6). Handlers log a call when their threshold value is at
 * most the call's value. valueToName returns null for unknown numbers.
 */
package ru.pelraro.util.log;

public enum Level {
    ALL(0),
    V(1), D(2), I(3), W(4), E(5),
    OFF(6);

    public int getValue() {
        return value;
    }

    private final int value;

    Level(int value) {
        this.value = value;
    }

    public static String valueToName(int level) {
        Level[] levels = values();
        for (Level l : levels) {
            if (level == l.getValue()) {
                return l.name();
            }
        }
        return null;
    }
}
