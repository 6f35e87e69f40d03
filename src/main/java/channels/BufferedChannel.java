package channels;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * A channel with a buffer of the given capacity; kotlinx.coroutines' channel does the work.
 */
public class BufferedChannel implements Channel {
    /**
     * Every call is handed to this kotlinx channel.
     */
    private final kotlinx.coroutines.channels.BufferedChannel channel;

    public BufferedChannel(int capacity, Function1 onUndeliveredElement) {
        this(new kotlinx.coroutines.channels.BufferedChannel(capacity, onUndeliveredElement));
    }

    /**
     * Lets a subclass wrap another kotlinx channel kind, as ConflatedChannel does.
     */
    BufferedChannel(kotlinx.coroutines.channels.BufferedChannel channel) {
        this.channel = channel;
    }

    @Override
    public Object send(Object element, Continuation<? super Unit> continuation) {
        // Following Kotlin's suspend convention, the result is either the value or the suspended
        // marker, with the continuation resumed later.
        try {
            return channel.send(element, continuation);
        } catch (kotlinx.coroutines.channels.ClosedSendChannelException e) {
            // Turns kotlinx's closed error into this package's own, so callers catch one type;
            // only the message is carried over.
            throw new ClosedSendChannelException(e.getMessage());
        }
    }

    @Override
    public Object receive(Continuation<Object> continuation) {
        try {
            return channel.receive(continuation);
        } catch (kotlinx.coroutines.channels.ClosedReceiveChannelException e) {
            // Same translation for a receive on a closed, empty channel.
            throw new ClosedReceiveChannelException(e.getMessage());
        }
    }

    @Override
    public ChannelIterator iterator() {
        // next() must follow a hasNext() that returned true, as with kotlinx's iterator.
        final kotlinx.coroutines.channels.ChannelIterator iterator = channel.iterator();
        return new ChannelIterator() {
            @Override
            public Object hasNext(Continuation<? super Boolean> continuation) {
                return iterator.hasNext(continuation);
            }

            @Override
            public Object next() {
                return iterator.next();
            }
        };
    }

    @Override
    public boolean close(Throwable cause) {
        // True only for the call that actually closes the channel; closing again returns false.
        return channel.close(cause);
    }
}
