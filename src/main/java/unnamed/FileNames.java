package unnamed;

/**
 * File name helpers.
 */
public class FileNames {

    private FileNames() {
    }

    /**
     * The last dot of the name and what follows it, such as ".pdf"; empty when there is none.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        return dot > slash ? fileName.substring(dot) : "";
    }
}
