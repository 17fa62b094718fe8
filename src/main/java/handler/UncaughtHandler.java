package handler;

import context.ExceptionContext;

/**
 * Handles an exception that nothing caught, in the context it was thrown in.
 */
public interface UncaughtHandler {

    /**
     * The key a handler stands under in its context.
     */
    Object KEY = new Object();

    void handleException(ExceptionContext exceptionContext, Throwable throwable) throws Exception;
}
