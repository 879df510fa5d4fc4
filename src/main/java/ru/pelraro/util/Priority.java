/*
 * Three levels whose ordinals run from 0 for HIGH to 2 for LOW.
 */
package ru.pelraro.util;

/**
 * Priority of queued work; the order of the constants is the order of execution (HIGH first).
 */
public enum Priority {
    HIGH,
    MEDIUM,
    LOW
}
