/*
 * Socket factory that returns a new, unconnected plain Socket on each call; ConnectionThread then
 * connects it.
 */
package app.drariro.net;

import com.mi.drariro.core.connection.ICoreSocketFactory;

import java.net.Socket;

public class PlainSocketFactory implements ICoreSocketFactory {
    public PlainSocketFactory(CoreTcpConnection connection) {
    }

    @Override
    public Socket createSocket() throws Exception {
        return new Socket();
    }
}
