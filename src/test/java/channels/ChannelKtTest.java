package channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.BufferOverflow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// under Robolectric: with the Android classes on the path, kotlinx.coroutines takes itself for Android
@RunWith(RobolectricTestRunner.class)
public class ChannelKtTest {
    /**
     * What a suspend function returns in place of a value when it would have to wait.
     */
    private static final Object SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();

    /**
     * Never resumed: calls go straight from Java, and one that suspends simply stays suspended.
     */
    private static final Continuation<Object> NONE = new Continuation<Object>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
        }
    };

    /** Sends until a send would suspend, and returns how many went in. */
    private static int fill(Channel channel, int most) {
        for (int i = 0; i < most; i++) {
            // send is called as a suspend function; SUSPENDED means the buffer was full.
            if (channel.send(i, NONE) == SUSPENDED) {
                return i;
            }
        }
        return most;
    }

    @Test
    public void capacitiesFollowTheBranches() {
        // -2 gives the default capacity; fill stops at 1000, so the default must be below that for
        // the count to match.
        assertEquals(Channel.Factory.getDefaultCapacity(), fill(ChannelKt.createChannel(-2, BufferOverflow.SUSPEND, null), 1000));
        // Mask 7 (binary 111) defaults all three arguments and ignores the 5, giving a rendezvous
        // channel whose first send suspends.
        assertEquals(0, fill(ChannelKt.createChannel$default(5, null, null, 7, null), 10));
        assertEquals(3, fill(ChannelKt.createChannel(3, BufferOverflow.SUSPEND, null), 10));
        // MAX_VALUE is unlimited: none of the 5000 sends suspends.
        assertEquals(5000, fill(ChannelKt.createChannel(Integer.MAX_VALUE, BufferOverflow.DROP_LATEST, null), 5000));
    }

    @Test
    public void droppingChannelsKeepTheRightElements() {
        // -1 is conflated: sends never suspend and only the last value, 9, is kept.
        Channel conflated = ChannelKt.createChannel(-1, BufferOverflow.SUSPEND, null);
        assertEquals(10, fill(conflated, 10));
        assertEquals(9, conflated.receive(NONE));

        Channel dropOldest = ChannelKt.createChannel(2, BufferOverflow.DROP_OLDEST, null);
        // Capacity 2 with DROP_OLDEST: of 0 to 4, only the last two, 3 and 4, remain.
        fill(dropOldest, 5);
        assertEquals(3, dropOldest.receive(NONE));
        assertEquals(4, dropOldest.receive(NONE));

        // Capacity 0 with DROP_LATEST still holds one value: 0 stays, 1 to 4 are dropped, and the
        // next receive suspends.
        Channel dropLatest = ChannelKt.createChannel(0, BufferOverflow.DROP_LATEST, null);
        fill(dropLatest, 5);
        assertEquals(0, dropLatest.receive(NONE));
        assertSame(SUSPENDED, dropLatest.receive(NONE));
    }

    @Test
    public void conflatedRejectsAnotherOverflow() {
        try {
            // A conflated channel keeps only the latest value, so any overflow policy other than
            // SUSPEND is refused.
            ChannelKt.createChannel(-1, BufferOverflow.DROP_LATEST, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("CONFLATED"));
        }
    }

    @Test
    public void closedChannelEndsIterationAndRefusesSends() {
        Channel channel = ChannelKt.createChannel(4, BufferOverflow.SUSPEND, null);
        channel.send("a", NONE);
        channel.close(null);
        // Closing keeps buffered elements: the iterator still yields "a" before it ends.
        ChannelIterator iterator = channel.iterator();
        assertEquals(true, iterator.hasNext(NONE));
        assertEquals("a", iterator.next());
        assertEquals(false, iterator.hasNext(NONE));
        try {
            channel.send("b", NONE);
            fail();
        } catch (ClosedSendChannelException expected) {
        }
        try {
            // Once the channel is drained, receive on it throws instead of suspending.
            channel.receive(NONE);
            fail();
        } catch (ClosedReceiveChannelException expected) {
        }
    }
}
