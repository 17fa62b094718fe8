package app.exception;

import android.os.Build;

import handler.UncaughtHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import context.BaseExceptionHandler;
import context.ExceptionContext;

/**
 * API 28 미만에서 예외를 스레드의 uncaught exception pre-handler 에 전달.
 */
public final class PreHandlerUncaughtHandler extends BaseExceptionHandler implements UncaughtHandler {

    /**
     * Cached reflective lookup of the pre-handler getter; {@code this} until resolved.
     */
    private volatile Object preHandlerGetter = this;

    /**
     * preHandlerGetter holding this means not yet looked up. Null means looked up and unusable, so a
     * failed lookup is never retried.
     */
    public PreHandlerUncaughtHandler() {
        super(UncaughtHandler.KEY);
    }

    // Thread.getUncaughtExceptionPreHandler 는 public static 일 때만 사용
    private Method findPreHandlerGetter() {
        Object cached = preHandlerGetter;
        if (cached != this)
            return ((Method) cached);

        Method method = null;

        try {
            method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");

            int modifiers = method.getModifiers();
            var expected =
                    Modifier.isPublic(modifiers) &&
                    Modifier.isStatic(modifiers);

            if (!expected)
                method = null;
        } catch (Throwable e) {
            // Any failure, including a missing method on this platform, is cached as null.
            method = null;
        }

        preHandlerGetter = method;
        return method;
    }

    @Override
    public void handleException(
            ExceptionContext exceptionContext,
            Throwable throwable
    ) throws IllegalAccessException, InvocationTargetException {
        // On API 28 and above this handler does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Object handler;

            Method method = findPreHandlerGetter();
            if (method != null)
                handler = method.invoke(null);
            else
                handler = null;

            // A null or non-handler return value is dropped, so nothing is forwarded.
            if (!(handler instanceof Thread.UncaughtExceptionHandler))
                handler = null;

            if (handler != null)
                ((Thread.UncaughtExceptionHandler) handler).uncaughtException(Thread.currentThread(), throwable);
        }
    }
}
