/*
 * Maps a path string to a category built by a subclass, testing it in a fixed order where the
 * first match wins. Most checks compare the whole string, case-insensitively, against an extension
 * list from app resources, reloaded on every call; the video, audio, image and text checks look up
 * a MIME type through MimeTypeMap instead. Subclasses only implement the fifteen factory methods,
 * one for each outcome, and isOther tests the same fourteen checks to report when resolveType
 * would fall through to createOther.
 */
package unnamed;

import android.content.Context;
import android.webkit.MimeTypeMap;

public abstract class MediaTypeResolver<T extends MediaTypeResolver.MediaCategory> {
    public T resolveType(String path, Context context) {
        // Because the order decides ties, a string listed in more than one resource array resolves
        // to the earliest category here, e.g. zip before archive; createOther is reached only when
        // every test fails.
        return
                isDocument(path, context) ? createDocument() :
                        isSpreadsheet(path, context) ? createSpreadsheet() :
                                isPresentation(path, context) ? createPresentation() :
                                        isZip(path, context) ? createZip() :
                                                isApk(path, context) ? createApk() :
                                                        isFont(path, context) ? createFont() :
                                                                isDrawing(path, context) ? createDrawing() :
                                                                        isEbook(path, context) ? createEbook() :
                                                                                isArchive(path, context) ? createArchive() :
                                                                                        isVideoMime(path) ? createVideo() :
                                                                                                isAudioMime(path) ? createAudio() :
                                                                                                        isImageMime(path) ? createImage() :
                                                                                                                isBinary(path, context) ? createBinary() :
                                                                                                                        isTextMime(path) ? createTextFile() :
                                                                                                                                createOther();
    }

    protected abstract T createDocument();

    protected abstract T createSpreadsheet();

    protected abstract T createPresentation();

    protected abstract T createZip();

    protected abstract T createApk();

    protected abstract T createFont();

    protected abstract T createDrawing();

    protected abstract T createArchive();

    protected abstract T createEbook();

    protected abstract T createVideo();

    protected abstract T createAudio();

    protected abstract T createImage();

    protected abstract T createBinary();

    protected abstract T createTextFile();

    protected abstract T createOther();

    public static String getMimeType(String path) {
        // Strips one leading dot, so ".mp4" is looked up as "mp4" and maps to "video/mp4"; a
        // string without a leading dot is looked up as an empty extension.
        String ext = path.startsWith(".") ? path.substring(1) : "";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static boolean isZip(String path, Context context) {
        // Each resource-based check loads its string array again on every call.
        String[] zipExtensions = context.getResources().getStringArray(R.array.zipExtensions);
        return containsIgnoreCase(path, zipExtensions);
    }

    public static boolean isApk(String path, Context context) {
        String[] apkExtensions = context.getResources().getStringArray(R.array.apkExtensions);
        return containsIgnoreCase(path, apkExtensions);
    }

    public static boolean isFont(String path, Context context) {
        String[] fontExtensions = context.getResources().getStringArray(R.array.fontExtensions);
        return containsIgnoreCase(path, fontExtensions);
    }

    public static boolean isDocument(String path, Context context) {
        String[] docExtensions = context.getResources().getStringArray(R.array.documentExtensions);
        return containsIgnoreCase(path, docExtensions);
    }

    public static boolean isPresentation(String path, Context context) {
        String[] presentationExtensions = context.getResources().getStringArray(R.array.presentationExtensions);
        return containsIgnoreCase(path, presentationExtensions);
    }

    public static boolean isSpreadsheet(String path, Context context) {
        String[] spreadsheetExtensions = context.getResources().getStringArray(R.array.spreadsheetExtensions);
        return containsIgnoreCase(path, spreadsheetExtensions);
    }

    public static boolean isDrawing(String path, Context context) {
        String[] drawingExtensions = context.getResources().getStringArray(R.array.drawingExtensions);
        return containsIgnoreCase(path, drawingExtensions);
    }

    public static boolean isArchive(String path, Context context) {
        String[] archiveExtensions = context.getResources().getStringArray(R.array.archiveExtensions);
        return containsIgnoreCase(path, archiveExtensions);
    }

    public static boolean isEbook(String path, Context context) {
        String[] ebookExtensions = context.getResources().getStringArray(R.array.ebookExtensions);
        return containsIgnoreCase(path, ebookExtensions);
    }

    public static boolean isVideoMime(String path) {
        String mimeType = getMimeType(path);
        // Matches by MIME prefix, so any "video/..." type counts; a null MIME type never matches.
        return mimeType != null && mimeType.startsWith("video");
    }

    public static boolean isAudioMime(String path) {
        String mimeType = getMimeType(path);
        return mimeType != null && mimeType.startsWith("audio");
    }

    public static boolean isImageMime(String path) {
        String mimeType = getMimeType(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isTextMime(String path) {
        String mimeType = getMimeType(path);
        return mimeType != null && mimeType.startsWith("text");
    }

    public static boolean isBinary(String path, Context context) {
        String[] binaryExtensions = context.getResources().getStringArray(R.array.binaryExtensions);
        return containsIgnoreCase(path, binaryExtensions);
    }

    /**
     * True only when value equals some entry as a whole, ignoring case, so "ZIP" matches an entry
     * "zip" but a longer string containing it does not; an empty array gives false.
     */
    public static boolean containsIgnoreCase(String value, String[] sample) {
        boolean result = false;

        for(String str : sample) {
            if(str.equalsIgnoreCase(value)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Negates the same fourteen checks resolveType uses, so it is true exactly when resolveType
     * would call createOther.
     */
    public static boolean isOther(String path, Context context) {
        return !isDocument(path, context)
                && !isSpreadsheet(path, context)
                && !isPresentation(path, context)
                && !isZip(path, context)
                && !isApk(path, context)
                && !isFont(path, context)
                && !isDrawing(path, context)
                && !isEbook(path, context)
                && !isArchive(path, context)
                && !isVideoMime(path)
                && !isAudioMime(path)
                && !isImageMime(path)
                && !isBinary(path, context)
                && !isTextMime(path);
    }

    /**
     * Marker type bounding the result type returned by the factory methods.
     */
    public interface MediaCategory {}
}
