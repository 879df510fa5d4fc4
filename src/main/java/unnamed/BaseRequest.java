/*
 * Lazy request base: the input given to the constructor is kept until get(), which runs the
 * subclass's compute on it and turns any RuntimeException into a result through the stored error
 * handler.
 */
package unnamed;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "BaseRequestImpl", logLevel = Level.D)
public abstract class BaseRequest<T, V> implements Request<T> {
    private final V input;
    private Function<Throwable, T> errorHandler;

    public BaseRequest(V input) {
        this.input = input;
    }

    @Override
    public Request<T> setErrorHandler(Function<Throwable, T> errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    @Override
    public Request<T> returnOnError(final T t) {
        return setErrorHandler(new Function<Throwable, T>() {
            @Override
            public T call(Throwable param) {
                return t;
            }
        });
    }

    @Override
    public T get() {
        // A handler must be set through setErrorHandler or returnOnError before get(); otherwise
        // get() throws instead of computing.
        if (errorHandler == null) {
            throw new IllegalStateException("Use one of onError(...), onErrorReturn(...) and onErrorThrow(...) methods to set error handler");
        }
        T output;
        try {
            output = compute(input);
        } catch (RuntimeException e) {
            output = handleError(e);
        }
        return output;
    }

    /**
     * Subclasses call this for checked exceptions, which get() does not catch.
     */
    protected T handleError(Throwable e) {
        return errorHandler.call(e);
    }

    protected abstract T compute(V input);
}
