/*
 * Reads the same file in chunks as LogFileData but never trims it. Instead it keeps an in-memory
 * read offset and seeks there before each read. Each part ends one part size past that offset, and
 * more data is reported while the offset is below the file length.
 */
package ru.pelraro.util.log.logger.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaitingFileData extends LogFileData {
    private long mReadedOffset;

    public WaitingFileData(String logFilePath) {
        super(logFilePath);
        mReadedOffset = 0;
    }

    @Override
    public boolean hasMoreData() {
        File file = new File(getFilePath());
        return mReadedOffset < file.length();
    }

    @Override
    protected void onPartReaded(long filePointerOffset) throws IOException {
        // the file pointer is absolute, since reading starts at mReadedOffset
        mReadedOffset = filePointerOffset;
    }

    @Override
    protected void setOffset(RandomAccessFile randomAccessFile) throws IOException {
        randomAccessFile.seek(mReadedOffset);
    }

    @Override
    protected long getPartEndPointer(RandomAccessFile inFile) {
        return getDataPartSize() + mReadedOffset;
    }
}
