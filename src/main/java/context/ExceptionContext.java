package context;

/**
 * The context an uncaught exception is handed on in.
 */
public interface ExceptionContext {
}
