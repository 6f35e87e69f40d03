package channels;

import r0.y2;

/**
 * Holds a waiting continuation so it can be stored and printed.
 */
final class WaiterEB {
    public final y2 continuation;

    public WaiterEB(y2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.continuation + ')';
    }
}
