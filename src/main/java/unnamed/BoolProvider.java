/*
 * Reports whether something is available as a single boolean.
 */
package unnamed;

public interface BoolProvider {
    boolean isAvailable();
}
