package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * The last dot of the name and what follows it, such as ".pdf"; empty when there is none.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = getFileName(fileName);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static String getFileExtension(String fileName) {
        return getExtension(fileName);
    }

    /**
     * The last part of a path.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf(File.separatorChar);
        return slash < 0 ? path : path.substring(slash + 1);
    }

    public static void copyFile(File source, File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            StreamUtils.closeQuietly(in, out);
        }
    }

    /**
     * @return false when the copy failed
     */
    public static boolean copy(File source, File destination) {
        try {
            copyFile(source, destination);
            return true;
        } catch (IOException e) {
            destination.delete();
            return false;
        }
    }

    /**
     * Hands every file under the folder, at any depth, to the calculator.
     */
    public static void traverseFolder(String folderPath, FolderCalculator<?> calculator) {
        traverse(new File(folderPath), calculator);
    }

    private static void traverse(File file, FolderCalculator<?> calculator) {
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                traverse(child, calculator);
            } else {
                calculator.onFile(child);
            }
        }
    }

    /**
     * Adds up something about the files a traversal finds.
     */
    public abstract static class FolderCalculator<T> {
        protected abstract void onFile(File file);

        public abstract T getResult();
    }

    public static class FolderSizeCalculator extends FolderCalculator<Long> {
        private long mSize;

        @Override
        protected void onFile(File file) {
            mSize += file.length();
        }

        @Override
        public Long getResult() {
            return mSize;
        }
    }

    public static class FileCountCalculator extends FolderCalculator<Long> {
        private long mCount;

        @Override
        protected void onFile(File file) {
            mCount++;
        }

        @Override
        public Long getResult() {
            return mCount;
        }
    }
}
