/*
 * Declares attach counters for requests and downloads, the column names they persist under, and a
 * way to name the id column.
 */
package ru.pelraro.mailbox.content;

/**
 * Represents status of loading of the attach.
 *
 */
public interface AttachStatus {

    public static final String COL_NAME_TIMES_REQUESTED = "times_requested";

    public static final String COL_NAME_TIMES_DOWNLOADED = "times_downloaded";

	int getTimesRequested();

    void incrementRequested();

    public String getIdColumn();

    int getTimesDownloaded();

    void incrementDownloaded();

}
