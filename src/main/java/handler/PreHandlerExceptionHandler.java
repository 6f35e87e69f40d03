/*
 * Coroutine exception handler that acts only on Android API 26 and 27. There, it looks up a public
 * static Thread.getUncaughtExceptionPreHandler through reflection and calls it. If the call
 * returns an UncaughtExceptionHandler, the exception is passed to it together with the current
 * thread. On any other version, or when the method is missing or returns something else, it does
 * nothing. The lookup result is cached in _preHandler after the first lookup.
 */
package handler;

import android.os.Build;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import org.jetbrains.annotations.Nullable;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Holds this until the reflective lookup has run, then the found method or null.
    @Nullable
    private volatile Object _preHandler = this;

    public PreHandlerExceptionHandler() {
        super(CoroutineExceptionHandler.Key);
    }

    /**
     * A cached value other than this means the lookup has already run. A cached null means nothing
     * was found, and no retry is made.
     */
    private final Method findPreHandler() {
        Object cached = this._preHandler;
        if (cached != this) {
            return (Method)cached;
        } else {
            Method preHandler = null;

            try {
                Method m = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // The method is accepted only if it is public and static, because it is later
                // invoked with a null target.
                if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
                    preHandler = m;
                }
            } catch (Throwable ignored) {
            }

            // Storing the result, even null, replaces the sentinel so later calls skip reflection.
            this._preHandler = preHandler;
            return preHandler;
        }
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {

        // O <= SDK_INT < P selects exactly API levels 26 and 27.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Method preHandlerMethod = this.findPreHandler();
            Object handlerObject = null;
            Object result;
            if (preHandlerMethod != null) {
                try {
                    result = preHandlerMethod.invoke(null);
                } catch (ReflectiveOperationException e) {
                    // A reflective failure during the call is rethrown wrapped in a
                    // RuntimeException rather than ignored.
                    throw new RuntimeException(e);
                }
            } else {
                result = null;
            }

            // instanceof is also false for null, so a missing method or a null result leads to no
            // handler call.
            if (result instanceof Thread.UncaughtExceptionHandler) {
                handlerObject = result;
            }

            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler)handlerObject;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }

    }
}
