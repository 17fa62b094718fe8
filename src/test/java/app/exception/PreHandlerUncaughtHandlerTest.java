package app.exception;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreHandlerUncaughtHandlerTest {

    @Test
    public void handsOnNothingFromApi28AndNothingWhereThePlatformHasNoPreHandler() throws Exception {
        PreHandlerUncaughtHandler handler = new PreHandlerUncaughtHandler();
        handler.handleException(null, new RuntimeException("from 28"));
        // Below 28 on a JVM, whose Thread has no getUncaughtExceptionPreHandler: looked up once, dropped.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            handler.handleException(null, new RuntimeException("below 28"));
            handler.handleException(null, new RuntimeException("again"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
