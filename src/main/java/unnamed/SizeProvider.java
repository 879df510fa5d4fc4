/*
 * Gives a size on demand; the sending listener uses it as the total when a progress report has
 * none.
 */
package unnamed;

public interface SizeProvider {
    long getSize();
}
