package app.drariro.channel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds a channel's count of failed calls, the count that makes it low availability, and the
 * listener to tell then.
 */
public class ChannelInspector {
    /**
     * Atomic, so failures counted from several threads are not lost.
     */
    public final AtomicInteger failCount = new AtomicInteger(0);
    public final int maxFailCount;
    /**
     * Volatile, so a listener set on one thread is seen by the others.
     */
    public volatile LowAvailabilityListener listener;

    public ChannelInspector(int maxFailCount) {
        this.maxFailCount = maxFailCount;
    }

    public void setListener(LowAvailabilityListener listener) {
        this.listener = listener;
    }
}
