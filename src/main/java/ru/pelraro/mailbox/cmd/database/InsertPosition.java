/*
 * Three insert positions: above all, below the newest, and unknown.
 */
package ru.pelraro.mailbox.cmd.database;

public enum InsertPosition {
    ABOVE_ALL,
    BELOW_NEWEST,
    UNKNOWN
}
