/*
 * Final IllegalStateException subtype, built from a message alone and catchable on its own.
 */
package channels;

public final class ClosedSendChannelException extends IllegalStateException {
    public ClosedSendChannelException(String message) {
        super(message);
    }
}
