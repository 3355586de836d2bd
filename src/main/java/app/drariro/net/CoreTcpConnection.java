/*
 * Runs one TCP connection, with a background thread for each connect attempt. connect() tears down
 * the previous socket and starts a ConnectionThread that holds connectLock while it opens the
 * socket and starts the dispatcher listening, then sets the state to connected or failed and
 * signals connectCondition. waitForConnect blocks on that same lock and condition until the
 * outcome arrives or the timeout runs out. Both disconnect and a new connect go through
 * closeConnection, which cancels the thread, stops listening and closes the socket, and both hold
 * the connection's monitor while doing so.
 */
package app.drariro.net;

import android.os.SystemClock;

import com.mi.drariro.core.bean.CoreConnectionInfo;
import com.mi.drariro.core.connection.BaseCoreCallDispatcher;
import com.mi.drariro.core.connection.BaseCoreConnection;
import com.mi.drariro.core.connection.CoreConnectionOptions;
import com.mi.drariro.core.connection.ICoreCallDispatcher;
import com.mi.drariro.core.connection.ICoreSocketFactory;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.exception.EmptyException;
import com.mi.drariro.core.exception.ErrorCode;
import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.log.DrariRoLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CoreTcpConnection extends BaseCoreConnection {

    /**
     * Shared counter used here only to number thread names.
     */
    public final AtomicInteger threadCounter;
    /** Where the next connect goes; the client updates it. */
    public volatile CoreConnectionInfo connectionInfo;
    /**
     * Falls back to a new CoreCallDispatcher when none is given, so it is never null after
     * construction.
     */
    public final BaseCoreCallDispatcher callDispatcher;
    /**
     * True while the dispatcher is not listening; closeConnection calls stopListen only when it is
     * false, then sets it back.
     */
    public final AtomicBoolean listenerIdle = new AtomicBoolean(true);

    /**
     * The connect thread holds this for its whole attempt; waiters take it to learn the outcome.
     */
    public final Lock connectLock = new ReentrantLock();

    public final Condition connectCondition = connectLock.newCondition();

    /**
     * Only the latest attempt; closeConnection cancels and clears it.
     */
    public volatile ConnectionThread connectThread;
    public volatile Socket socket;
    /**
     * Set by disconnect and cleared by connect; together with state 4 it makes
     * isDisconnectedProactive true.
     */
    public volatile boolean manualDisconnect = false;
    public final ChannelDeadListener channelListener;
    /**
     * Created on the first connect and reused by later attempts.
     */
    public ICoreSocketFactory socketFactory;

    public CoreTcpConnection(AtomicInteger counter, CoreConnectionInfo connectionInfo, CoreConnectionOptions connectionOptions, BaseCoreCallDispatcher callDispatcher, ChannelDeadListener deadListener) {
        super(connectionOptions);
        this.threadCounter = counter;
        this.connectionInfo = connectionInfo;
        this.channelListener = deadListener;
        if (callDispatcher != null) {
            this.callDispatcher = callDispatcher;
        } else {
            this.callDispatcher = new CoreCallDispatcher(connectionOptions);
        }
    }

    public static void startListening(CoreTcpConnection connection, Socket socket) throws Exception {
        // Listening is skipped for a null socket or when the state is 3 or 4.
        if (socket != null && connection.getCurrentState() != 3 && connection.getCurrentState() != 4) {
            // Marked busy before startListen, so a later closeConnection will call stopListen.
            connection.listenerIdle.getAndSet(false);
            if (connection.callDispatcher != null) {
                connection.callDispatcher.startListen(connection, socket.getInputStream(), socket.getOutputStream());
            }
        }
    }

    @Override
    public void connect(boolean reconnect) {
        connect(reconnect, 0);
    }

    @Override
    public void disconnect(boolean manual, CoreException coreException) {
        // Listeners are notified before and after the close, both times outside the monitor.
        CoreException error = CoreUtils.safeProactiveException(manual, coreException);
        notifyDisconnecting(manual, error);
        synchronized (this) {
            // Set before closing, so isDisconnectedProactive reflects a manual request once the
            // state reaches 4.
            this.manualDisconnect = manual;
            closeConnection(manual, error);
        }
        notifyDisconnected(manual, error);
    }

    @Override
    public ICoreCallDispatcher getCallDispatcher() {
        return callDispatcher;
    }

    @Override
    public boolean isConnected() {
        return getCurrentState() == 2;
    }

    @Override
    public boolean isDisconnectedProactive() {
        return this.manualDisconnect && getCurrentState() == 4;
    }

    @Override
    public void notifyChannelDead(CoreException error) {
        if (channelListener != null) {
            channelListener.onChannelDead(error);
        }
    }

    @Override
    public boolean waitForConnect(int timeout) {
        // Already connected returns at once; in any state other than 1 there is nothing to wait
        // for, so it returns false.
        if (isConnected()) {
            return true;
        } else if (getCurrentState() != 1) {
            return false;
        } else {
            boolean acquired = false;
            try {
                long startWaitTime = SystemClock.elapsedRealtime();
                // While a connect thread holds the lock, tryLock waits and uses up part of the
                // budget.
                acquired = connectLock.tryLock(timeout, TimeUnit.MILLISECONDS);
                if (acquired) {
                    // Example: timeout 3000 ms and lock taken after 1000 ms gives an await of at
                    // most 2000 ms. The result is read from the state afterwards, so a timed-out
                    // or early wake gives false unless connected.
                    long remaining = timeout - (SystemClock.elapsedRealtime() - startWaitTime);
                    if (getCurrentState() == CONNECTING && remaining > 0) {
                        // The lock may be taken only after the connect thread has set the outcome
                        // and signalled, so the state is checked again before waiting.
                        connectCondition.await(remaining, TimeUnit.MILLISECONDS);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; it is logged, and the answer still comes from
                // the state.
                DrariRoLog.get(getId()).e("CoreTcpConnection", "wait connect error:%s", e.toString());
            } finally {
                // only release the lock when it was actually taken
                if (acquired) {
                    connectLock.unlock();
                }
            }
            return isConnected();
        }
    }

    @Override
    public void connect(boolean isAutoReconnect, int delayConnectTime) {
        ConnectionThread threadNew = null;
        synchronized (this) {
            // Calling connect while connected or in state 1 does nothing.
            if (isConnected() || getCurrentState() == 1) {
                return;
            }
            this.manualDisconnect = false;
            // The previous thread, listener and socket are torn down before the new attempt, with
            // an EmptyException as the error.
            closeConnection(false, new EmptyException());
            CoreConnectionInfo info = connectionInfo;
            if (socketFactory == null) {
                this.socketFactory = new PlainSocketFactory(this);
            }
            // connectionInfo is read once here, so a change during an attempt only affects the
            // next one.
            threadNew = connectThread = new ConnectionThread(info, socketFactory, isAutoReconnect, delayConnectTime);
        }
        // Listeners are notified before the thread starts, outside the monitor.
        notifyConnecting(isAutoReconnect);
        threadNew.start();
    }

    public final void closeConnection(boolean manual, CoreException error) {
        // The cancel flag is set under the thread's monitor; the interrupt wakes a delay sleep,
        // after which run sees the flag and returns.
        ConnectionThread thread = this.connectThread;
        if (thread != null) {
            synchronized (thread) {
                thread.cancelled = true;
            }
            thread.interrupt();
            this.connectThread = null;
        }
        if (this.callDispatcher != null && !listenerIdle.get()) {
            this.callDispatcher.stopListen(this, manual, error);
            listenerIdle.getAndSet(true);
        }
        // Close errors are only printed; the field is cleared either way.
        Socket currentSocket = this.socket;
        if (currentSocket != null) {
            try {
                currentSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.socket = null;
        }
    }

    public class ConnectionThread extends Thread {
        public final CoreConnectionInfo info;
        public final ICoreSocketFactory socketFactory;
        public final boolean autoReconnect;
        public final int delayMillis;
        /**
         * Checked at several points in run; once the thread sees it, the attempt ends without
         * setting the state or notifying listeners.
         */
        public volatile boolean cancelled = false;

        public ConnectionThread(CoreConnectionInfo info, ICoreSocketFactory factory, boolean autoReconnect, int delayMills) {
            super("ml-cnn-thread-" + threadCounter.getAndIncrement());
            this.info = info;
            this.socketFactory = factory;
            this.autoReconnect = autoReconnect;
            this.delayMillis = delayMills;
        }

        @Override
        public void run() {
            super.run();
            if (cancelled) {
                return;
            }
            // -1: no result, 0: failed, 1: connected
            int connectResult = -1;
            Exception error = null;
            CoreConnectionInfo info = this.info;
            String ip = "";
            int id = CoreTcpConnection.this.getId();
            DrariRoLog.get(id).d("CoreTcpConnection", this.getName() + " work start.");
            try {
                // Held until the finally block, so waitForConnect cannot take the lock until this
                // attempt is over.
                CoreTcpConnection.this.connectLock.lock();
                if (delayMillis > 0) {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException ignored) {
                    }
                }
                // A cancel during the delay returns here; the finally block still signals and
                // unlocks.
                if (cancelled) {
                    return;
                }
                Socket socket = null;
                try {
                    socket = this.socketFactory.createSocket();
                } catch (Exception e) {
                    DrariRoLog.get(id).e("CoreTcpConnection", "create Socket exception:%s", e.toString());
                    // A failure to create the socket becomes an IllegalStateException, which the
                    // outer catch turns into a connect failure.
                    throw new IllegalStateException("Socket create error.");
                }
                try {
                    String host = info.getIp();
                    int port = info.getPort();

                    // Blocks for up to the connect timeout from the options; TCP_NODELAY is set
                    // only after connecting.
                    socket.connect(new InetSocketAddress(host, port), getConnectionOptions().getConnectTimeout());
                    socket.setTcpNoDelay(true);
                } catch (IOException e) {
                    // A connect error after cancellation is not reported; the socket is just
                    // closed.
                    if (cancelled) {
                        CoreUtils.closeSocket(socket);
                    } else {
                        connectResult = 0;
                        error = e;
                    }
                }

                // A socket that connected but whose attempt was cancelled meanwhile is closed and
                // never stored.
                if (cancelled || connectResult == 0) {
                    CoreUtils.closeSocket(socket);
                } else {
                    // Stored under the connection's monitor, the one connect and disconnect hold
                    // around closeConnection.
                    synchronized (CoreTcpConnection.this) {
                        CoreTcpConnection.this.socket = socket;
                    }
                    // Listening starts while the lock is still held and before the state is set,
                    // so a waiter woken as connected finds the dispatcher already running.
                    CoreTcpConnection.startListening(CoreTcpConnection.this, socket);
                    connectResult = 1;
                    DrariRoLog.get(id).i("CoreTcpConnection", "socket is connected.");
                    InetAddress netIp = socket.getInetAddress();
                    // Peer address passed to notifyConnected; empty when the socket reports none.
                    ip = netIp == null ? "" : netIp.getHostAddress();
                }
            } catch (Exception e) {
                DrariRoLog.get(id).e("CoreTcpConnection", "ConnectionThread connect error:" + e.toString());
                // Errors after cancellation leave the result at -1, so no state change or failure
                // notice follows.
                if (!cancelled) {
                    error = e;
                    connectResult = 0;
                }
            } finally {
                // The outcome is set before waiters are signalled, so a waiter wakes to it. Waiters
                // are signalled on every exit, including cancellation and errors, so none waits
                // the full timeout for nothing.
                if (!cancelled && connectResult != -1) {
                    setCurrentState(connectResult == 1 ? CONNECTED : CONNECT_FAILED);
                }
                CoreTcpConnection.this.connectCondition.signalAll();
                CoreTcpConnection.this.connectLock.unlock();
            }
            // Listeners are notified only after the lock is released.
            if (cancelled) {
                return;
            }
            if (connectResult == 1) {
                notifyConnected(autoReconnect, ip);
            } else if (connectResult == 0) {
                notifyConnectFailed(autoReconnect, CoreUtils.safeException(ErrorCode.CONNECT_ERROR, error));
            }
            DrariRoLog.get(id).d("CoreTcpConnection", this.getName() + " work stop.");
        }
    }
}
