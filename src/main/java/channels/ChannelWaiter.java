/*
 * Waits on a channel: tryResume hands it an element and onClosed passes it the close cause.
 */
package channels;

public interface ChannelWaiter {
    public Object tryResume(Object element);

    public boolean onClosed(Throwable cause);
}
