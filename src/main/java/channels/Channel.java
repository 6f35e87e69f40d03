package channels;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * A channel made by ChannelKt.createChannel: send to it and receive from it.
 */
public interface Channel {
    public Object send(Object element, Continuation<? super Unit> continuation);

    public Object receive(Continuation<Object> continuation);

    public ChannelIterator iterator();

    public boolean close(Throwable cause);

    public static final class Factory {
        /**
         * The buffer size of a channel made with the default capacity.
         */
        public static int getDefaultCapacity() {
            // 64 unless the system property is set to an integer, e.g. 128 gives 128; a missing or
            // unreadable value falls back to 64.
            return Integer.getInteger("kotlinx.coroutines.channels.defaultBuffer", 64);
        }
    }
}
