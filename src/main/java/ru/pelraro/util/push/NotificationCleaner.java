/*
 * Contract for one clearing run, which may fail on the database or be interrupted.
 */
package ru.pelraro.util.push;

import java.sql.SQLException;

/**
 * Forgets some of the stored pushes and updates the notification bar to match.
 */
public interface NotificationCleaner {

    void clear() throws SQLException, InterruptedException;
}
