/*
 * Turns an out-of-memory failure during bitmap decoding into an error whose message lists what was
 * being decoded. Decoding code fills a MemoryErrorBuilder step by step. Where no context is at
 * hand, it throws the builder wrapped in HolderException, and the code that catches it calls
 * build. The resulting message is the collected details followed by the runtime's memory figures.
 */
package ru.pelraro.util;

import android.content.Context;

import java.io.File;
import java.io.FileDescriptor;

/**
 * An OutOfMemoryError while decoding a bitmap, with what was being decoded: the file or the byte
 * count, the image bounds, the sample size, the requested size and the memory state.
 */
public class DecodeBitmapFileMemoryError extends OutOfMemoryError {

    private static final long serialVersionUID = 6350237640374612117L;

    public DecodeBitmapFileMemoryError(String message, OutOfMemoryError cause) {
        super(message);
        // The original error stays reachable as the cause, so its stack trace is kept.
        initCause(cause);
    }

    /**
     * Collects the details where the error happens; the error itself is built later, where a
     * context is at hand.
     */
    public static class MemoryErrorBuilder {
        private final OutOfMemoryError mCause;
        /**
         * Each append adds a "name: value; " part, in call order.
         */
        private final StringBuilder mDetails = new StringBuilder();

        public MemoryErrorBuilder(OutOfMemoryError cause) {
            mCause = cause;
        }

        public MemoryErrorBuilder appendFileInfo(File file) {
            mDetails.append("file: ").append(file.getAbsolutePath())
                    .append(", exists: ").append(file.exists())
                    .append(", length: ").append(file.length()).append("; ");
            return this;
        }

        public MemoryErrorBuilder appendFileDescriptor(FileDescriptor fileDescriptor) {
            mDetails.append("file descriptor: ").append(fileDescriptor)
                    .append(", valid: ").append(fileDescriptor != null && fileDescriptor.valid()).append("; ");
            return this;
        }

        public MemoryErrorBuilder appendImageBytes(int length) {
            mDetails.append("image bytes: ").append(length).append("; ");
            return this;
        }

        public MemoryErrorBuilder appendBitmapOptions(int outHeight, int outWidth, int inSampleSize,
                                                      int reqHeight, int reqWidth) {
            // Width is written before height even though height is the first parameter: outHeight
            // 300 and outWidth 400 give "bounds: 400x300".
            mDetails.append("bounds: ").append(outWidth).append("x").append(outHeight)
                    .append(", inSampleSize: ").append(inSampleSize)
                    .append(", requested: ").append(reqWidth).append("x").append(reqHeight).append("; ");
            return this;
        }

        public DecodeBitmapFileMemoryError build(Context context) {
            Runtime runtime = Runtime.getRuntime();
            // The memory figures are taken at build time, not when the details were appended.
            String memory = "max memory: " + runtime.maxMemory()
                    + ", total memory: " + runtime.totalMemory()
                    + ", free memory: " + runtime.freeMemory();
            return new DecodeBitmapFileMemoryError(mDetails + memory, mCause);
        }

        public DecodeBitmapFileMemoryError create(Context context) {
            // Gives the same result as build.
            return build(context);
        }
    }

    /**
     * Carries the builder out of code that has no context. Unchecked, so cache reads that may hit
     * the disk need not declare it.
     */
    public static class HolderException extends RuntimeException {
        private static final long serialVersionUID = -3113386733127393064L;

        private final MemoryErrorBuilder mBuilder;

        public HolderException(MemoryErrorBuilder builder) {
            mBuilder = builder;
        }

        public MemoryErrorBuilder getBuilder() {
            return mBuilder;
        }
    }
}
