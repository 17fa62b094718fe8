package context;

/**
 * An exception handler that stands in its context under a key.
 */
public abstract class BaseExceptionHandler {
    private final Object key;

    protected BaseExceptionHandler(Object key) {
        this.key = key;
    }
}
