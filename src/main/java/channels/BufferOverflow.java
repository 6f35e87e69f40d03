package channels;

/**
 * What a full buffer does with one more element.
 */
public enum BufferOverflow {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST;

    kotlinx.coroutines.channels.BufferOverflow toKotlinx() {
        return kotlinx.coroutines.channels.BufferOverflow.valueOf(name());
    }
}
