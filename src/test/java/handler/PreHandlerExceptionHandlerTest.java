package handler;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Build;

import java.lang.reflect.Field;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreHandlerExceptionHandlerTest {
    /**
     * Reads the private _preHandler field by reflection, since the test has no other way to see
     * it.
     */
    private static Object preHandler(PreHandlerExceptionHandler handler) throws Exception {
        Field field = PreHandlerExceptionHandler.class.getDeclaredField("_preHandler");
        field.setAccessible(true);
        return field.get(handler);
    }

    @Test
    public void looksUpOnlyOnApi26And27() throws Exception {
        PreHandlerExceptionHandler handler = new PreHandlerExceptionHandler();
        handler.handleException(EmptyCoroutineContext.INSTANCE, new RuntimeException());
        // Off API 26 and 27 no lookup runs, and the field holds the handler itself.
        assertSame(handler, preHandler(handler));

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is final, so ReflectionHelpers overwrites it; the finally block restores it for
        // the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            handler.handleException(EmptyCoroutineContext.INSTANCE, new RuntimeException());
            // the JVM's Thread has no public static getUncaughtExceptionPreHandler: the failed lookup is kept
            assertNull(preHandler(handler));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
