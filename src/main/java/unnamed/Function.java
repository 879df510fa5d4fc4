/*
 * Single-method callback from one parameter to a result, used for error handlers.
 */
package unnamed;

public interface Function<P, R> {
    R call(P param);
}
