/*
 * Picks a BufferedChannel or a ConflatedChannel from a requested capacity and overflow policy, and
 * passes the handler through unchanged. The BUFFERED, CONFLATED and RENDEZVOUS constants and
 * Integer.MAX_VALUE are checked first. Any other capacity is taken as a buffer size.
 */
package channels;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.BufferOverflow;

import static kotlinx.coroutines.channels.Channel.BUFFERED;
import static kotlinx.coroutines.channels.Channel.CONFLATED;
import static kotlinx.coroutines.channels.Channel.RENDEZVOUS;

public abstract class ChannelKt {
    public static final Channel createChannel(int capacity, BufferOverflow onBufferOverflow, Function1 handler) {
        BufferedChannel channel;
        if (capacity != BUFFERED) {
            if (capacity != CONFLATED) {
                if (capacity != RENDEZVOUS) {
                    if (capacity != Integer.MAX_VALUE) {
                        // A plain size with SUSPEND buffers that many elements. With any other
                        // policy a ConflatedChannel applies it, e.g. capacity 5 with DROP_OLDEST
                        // gives ConflatedChannel(5, DROP_OLDEST).
                        if (onBufferOverflow == BufferOverflow.SUSPEND) {
                            channel = new BufferedChannel(capacity, handler);
                        } else {
                            channel = new ConflatedChannel(capacity, onBufferOverflow, handler);
                        }
                    } else {
                        channel = new BufferedChannel(Integer.MAX_VALUE, handler);
                    }
                } else if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    channel = new BufferedChannel(RENDEZVOUS, handler);
                } else {
                    // RENDEZVOUS has no buffer, so a non-suspending policy gets a one-slot
                    // ConflatedChannel that applies it.
                    channel = new ConflatedChannel(1, onBufferOverflow, handler);
                }
            } else {
                // CONFLATED accepts only SUSPEND, which it turns into a one-slot DROP_OLDEST
                // channel.
                if (onBufferOverflow != BufferOverflow.SUSPEND) {
                    throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
                }

                channel = new ConflatedChannel(1, BufferOverflow.DROP_OLDEST, handler);
            }
        } else if (onBufferOverflow == BufferOverflow.SUSPEND) {
            // BUFFERED with SUSPEND takes the default capacity from Channel.Factory.
            channel = new BufferedChannel(Channel.Factory.getDefaultCapacity(), handler);
        } else {
            channel = new ConflatedChannel(1, onBufferOverflow, handler);
        }

        return channel;
    }

    // Fills in the defaults for every argument whose bit is set in the mask
    public static Channel createChannel$default(int capacity, BufferOverflow onBufferOverflow, Function1 handler, int mask, Object marker) {
        if ((mask & 1) != 0) {
            // Omitted arguments become RENDEZVOUS, SUSPEND and null; marker is never read.
            capacity = RENDEZVOUS;
        }

        if ((mask & 2) != 0) {
            onBufferOverflow = BufferOverflow.SUSPEND;
        }

        if ((mask & 4) != 0) {
            handler = null;
        }

        return createChannel(capacity, onBufferOverflow, handler);
    }
}
