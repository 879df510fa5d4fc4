/*
 * Callers report whether the drawable is displayed or cached; canBeReused tells whether the bitmap
 * may be drawn into.
 */
package unnamed;

/**
 * A drawable whose bitmap may be recycled once no view shows it and no cache holds it.
 */
public interface Recyclable {

    void setIsDisplayed(boolean isDisplayed);

    void setIsCached(boolean isCached);

    boolean canBeReused();
}
