/*
 * Iterates over a channel; hasNext takes a coroutine continuation and returns a result object.
 */
package channels;

import kotlin.coroutines.Continuation;

/**
 * Channel 迭代器
 */
public interface ChannelIterator {
    public Object hasNext(Continuation<? super Boolean> continuation);
    public Object next();
}
