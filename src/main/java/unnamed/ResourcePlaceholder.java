/*
 * Holds one drawable resource id as the icon for a media category.
 */
package unnamed;

public class ResourcePlaceholder implements MediaTypeResolver.MediaCategory {

    private int resId;

    public ResourcePlaceholder(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
