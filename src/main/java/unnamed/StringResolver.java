/*
 * Looks up text by string identifier; implementations define the source.
 */
package unnamed;

public interface StringResolver {

	String resolve(String stringId);
}
