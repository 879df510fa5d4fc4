/*
 * Declares one getter that returns an array of string ids.
 */
package unnamed;

public interface IdsProvider {
    String[] getIds();
}
