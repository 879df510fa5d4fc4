/*
 * Anything that exposes a name through getName.
 */
package unnamed;

public interface Titled {

    String getName();
}
