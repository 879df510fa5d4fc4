/*
 * One read chunk: its text, how many lines it holds, and the file position just past its last
 * line, which is used to trim or to advance.
 */
package ru.pelraro.util.log.logger.data;

public class DataPart {
    private final long lineCount;
    private final String data;
    private final long filePointerOffset;

    public DataPart(long lineCount, String data, long filePointerOffset) {
        this.lineCount = lineCount;
        this.data = data;
        this.filePointerOffset = filePointerOffset;
    }

    public long getLineCount() {
        return lineCount;
    }

    public String getData() {
        return data;
    }

    public long getFilePointerOffset() {
        return filePointerOffset;
    }
}
