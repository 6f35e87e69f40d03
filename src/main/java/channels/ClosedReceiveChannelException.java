/*
 * Final NoSuchElementException subtype, built from a message alone and catchable on its own.
 */
package channels;

import java.util.NoSuchElementException;

public final class ClosedReceiveChannelException extends NoSuchElementException {
    public ClosedReceiveChannelException(String message) {
        super(message);
    }
}
