/*
 * Holds one Waiter in a final field, and toString shows the wrapped waiter.
 */
package channels;

import kotlinx.coroutines.Waiter;

final class WaiterEB {
    public final Waiter continuation;

    public WaiterEB(Waiter continuation) {
        this.continuation = continuation;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.continuation + ')';
    }
}
