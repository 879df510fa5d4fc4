/*
 * Reads a log file in chunks of about 100 KB for sending and deletes each chunk from the file once
 * it is read. getNextDataPart reads whole lines from the position chosen by setOffset up to
 * getPartEndPointer. It then passes the end position to onPartReaded, which here trims the read
 * prefix off the file. setOffset, getPartEndPointer and onPartReaded are the hooks a subclass
 * overrides to read without trimming.
 */
package ru.pelraro.util.log.logger.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "LogFileData")
public class LogFileData implements Data {
    private static final Log LOG = Log.getLog(LogFileData.class);

    private static final long MAX_DATA_PART_SIZE = 100 * 1024;

    private String mFilePath;

    private final long mDataPartSize;

    public LogFileData(String logFilePath) {
        mFilePath = logFilePath;
        mDataPartSize = MAX_DATA_PART_SIZE;
    }

    protected String getFilePath() {
        return mFilePath;
    }

    protected long getDataPartSize() {
        return mDataPartSize;
    }

    /**
     * Returns null when reading or trimming fails; the send loop then stops as failed.
     */
    public DataPart getNextDataPart() {
        DataPart dataPart = null;
        try {
            dataPart = readLogFilePart(mFilePath);
            // Trimming happens before the part is returned, so the file no longer holds this text
            // once it is handed out.
            onPartReaded(dataPart.getFilePointerOffset());
            LOG.d(mFilePath + " lineCount=" + dataPart.getLineCount());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dataPart = null;
        } catch (IOException e) {
            e.printStackTrace();
            dataPart = null;
        }
        return dataPart;
    }

    protected void onPartReaded(long filePointerOffset) throws IOException {
        trimFile(filePointerOffset);
    }

    /**
     * Copies everything after the read position into a _tmp file and renames it over the original,
     * which leaves the unread tail as the whole file.
     */
    private void trimFile(long filePointerOffset) throws IOException {
        if (filePointerOffset > 0) {
            File tmpFile = new File(mFilePath + "_tmp");
            copyFile(new File(mFilePath), filePointerOffset, tmpFile);
            tmpFile.renameTo(new File(mFilePath));
        }
    }

    public boolean hasMoreData() {
        File file = new File(mFilePath);
        return file.length() > 0;
    }

    protected void addLineToResult(StringBuilder res, String line) {
        res.append(line);
        res.append(System.getProperty("line.separator"));
    }

    private DataPart readLogFilePart(String filePath) throws IOException {
        long lineCount = 0;
        RandomAccessFile inFile = null;
        StringBuilder res = new StringBuilder();
        try {
            // Opening in rw mode creates the file if it is missing; in that case no lines are read
            // and an empty part is returned.
            inFile = new RandomAccessFile(filePath, "rw");
            setOffset(inFile);
            if (inFile != null) {
                // The limit is checked before each line, so a part can run past it by up to one
                // line. For example, with the pointer at 102390 and a limit of 102400, a 200-byte
                // line is still read in full.
                while (inFile.getFilePointer() < getPartEndPointer(inFile)) {
                    String line = inFile.readLine();
                    if (line != null) {
                        // readLine maps each byte to one char, so re-encoding as ISO-8859-1
                        // restores the raw bytes before they are decoded in the default charset.
                        addLineToResult(res, new String(line.getBytes("ISO-8859-1")));
                        lineCount++;
                    } else {
                        break;
                    }
                }
            }
            return new DataPart(lineCount, res.toString(), inFile.getFilePointer());
        } finally {
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected long getPartEndPointer(RandomAccessFile inFile) {
        return mDataPartSize;
    }

    protected void setOffset(RandomAccessFile randomAccessFile) throws IOException {

    }

    /**
     * Writes the source from sourceOffset to its end into destFile, replacing its contents. An
     * offset at or past the end leaves destFile empty.
     */
    public static void copyFile(File sourceFile, long sourceOffset, File destFile)
            throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            if (source.size() > sourceOffset) {
                source.transferTo(sourceOffset, source.size() - sourceOffset, destination);
            }
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }
}
