/*
 * Deferred computation whose failures can map to a value through an error handler.
 */
package unnamed;

public interface Request<T> {
    Request<T> setErrorHandler(Function<Throwable, T> f);

    Request<T> returnOnError(T t);
    T get();
}
