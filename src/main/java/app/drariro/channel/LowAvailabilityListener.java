package app.drariro.channel;

/**
 * Marks what handles a channel that has fallen into low availability. The client calls its
 * handler by its own type, so this declares no method.
 */
public interface LowAvailabilityListener {
}
