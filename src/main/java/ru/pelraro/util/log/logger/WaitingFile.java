/*
 * Appends text to a log file and then keeps the file near a size limit by cutting whole lines off
 * its start. Each addDataPart call appends first and then trims. getLineRoundOffset finds where
 * the kept tail begins. trimFileTop copies that tail to a sibling file with the suffix _tmp and
 * renames it over the original.
 */
package ru.pelraro.util.log.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import ru.pelraro.util.log.logger.data.LogFileData;

public class WaitingFile {
    private long mMaxSize;
    private String mFilePath;

    public WaitingFile(long maxSize, String filePath) {
        mMaxSize = maxSize;
        mFilePath = filePath;
    }

    public void addDataPart(String dataPart) throws IOException {
        writeToFile(dataPart, createFileIfNotExist());
        trimFileTop();
    }

    private File createFileIfNotExist() throws IOException {
        File result = new File(mFilePath);
        if (!result.exists()) {
            result.createNewFile();
        }
        return result;
    }

    /**
     * Returns 0 when the file is within the limit. Otherwise it seeks to the first of the last
     * mMaxSize bytes and skips to the end of that line, so the tail starts on a line boundary.
     * Example: a length of 1500 with a limit of 1000 seeks to 500; if that line ends at 520, the
     * result is 520 and 980 bytes are kept.
     */
    private long getLineRoundOffset() throws IOException {
        long result = 0;
        RandomAccessFile inFile = null;
        try {
            inFile = new RandomAccessFile(mFilePath, "r");
            if (inFile.length() > mMaxSize) {
                inFile.seek(inFile.length() - mMaxSize);
                inFile.readLine();
                result = inFile.getFilePointer();
            }
        } finally {
            if (inFile != null) {
                inFile.close();
            }
        }

        return result;
    }

    private void trimFileTop() throws IOException {
        File tmpFile = new File(mFilePath + "_tmp");
        try {
            long lineRoundOffset = getLineRoundOffset();
            File inFile = new File(mFilePath);
            // An offset equal to the length means the tail holds no complete line, so the file is
            // left as it is rather than emptied.
            if (lineRoundOffset > 0 && lineRoundOffset < inFile.length()) {
                LogFileData.copyFile(inFile, lineRoundOffset, tmpFile);
                tmpFile.renameTo(inFile);
            }
        } finally {
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    private void writeToFile(String dataPart, File file) throws IOException {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), Charset.defaultCharset())));
            out.print(dataPart);
            out.close();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
