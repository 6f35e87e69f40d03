package channels;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.BufferOverflow;

/**
 * A buffered channel that drops an element instead of suspending when its buffer is full.
 */
public class ConflatedChannel extends BufferedChannel {
    public ConflatedChannel(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement) {
        // onBufferOverflow decides which element is dropped once capacity is reached.
        super(new kotlinx.coroutines.channels.ConflatedBufferedChannel(capacity, onBufferOverflow, onUndeliveredElement));
    }
}
