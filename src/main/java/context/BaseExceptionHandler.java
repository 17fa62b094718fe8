package context;

/**
 * An exception handler of a context, which names it by a key.
 */
public abstract class BaseExceptionHandler {
    protected BaseExceptionHandler(Object key) {
    }
}
