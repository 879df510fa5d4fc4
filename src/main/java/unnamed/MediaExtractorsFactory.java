/*
 * Answers whether a MIME type is one of the four listed container types.
 */
package unnamed;

/**
 * Which containers the player splits into tracks: the ones the platform's media player reads.
 */
public class MediaExtractorsFactory {

    private static final String[] MIME_TYPES = {"video/mp4", "video/3gpp", "video/webm", "video/x-matroska"};

    /**
     * The match is exact and case-sensitive. Null or "VIDEO/MP4" gives false.
     */
    public boolean supports(String mimeType) {
        for (String type : MIME_TYPES) {
            if (type.equals(mimeType)) {
                return true;
            }
        }
        return false;
    }
}
