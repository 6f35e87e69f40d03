package coroutine;

import java.lang.reflect.InvocationTargetException;

import kotlin.coroutines.CoroutineContext;

/**
 * A coroutine context element that is handed the exceptions no coroutine caught.
 */
public interface ExceptionHandler extends CoroutineContext.Element {
    public static final CoroutineContext.Key<ExceptionHandler> KEY = new CoroutineContext.Key<ExceptionHandler>() {
    };

    public void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException;
}
