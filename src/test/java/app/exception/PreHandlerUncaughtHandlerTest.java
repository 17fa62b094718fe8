/*
 * Checks that PreHandlerUncaughtHandler hands no exception on, both at the current SDK level and
 * with SDK_INT lowered to 27. A collecting default handler is installed first, so any exception
 * passed on would show up in caught. The finally block puts back SDK_INT and the earlier default
 * handler, so later tests see the real state.
 */
package app.exception;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreHandlerUncaughtHandlerTest {

    @Test
    public void handsOnNothingFromApi28AndNothingWhereThePlatformHasNoPreHandler() throws Exception {
        List<Throwable> caught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> caught.add(e));
        int sdk = Build.VERSION.SDK_INT;
        try {
            PreHandlerUncaughtHandler handler = new PreHandlerUncaughtHandler();
            // The thread argument is null; the call is expected to return without throwing.
            handler.handleException(null, new RuntimeException("from 28"));
            // Below 28 on a JVM, whose Thread has no getUncaughtExceptionPreHandler: looked up once, dropped.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
            handler.handleException(null, new RuntimeException("below 28"));
            handler.handleException(null, new RuntimeException("again"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), caught); // not handed to the default handler instead
    }
}
