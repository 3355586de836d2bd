/*
 * Callback a connection invokes when its read or write channel dies, with the error.
 */
package app.drariro.net;

import com.mi.drariro.core.exception.CoreException;

public interface ChannelDeadListener {
    void onChannelDead(CoreException error);
}
