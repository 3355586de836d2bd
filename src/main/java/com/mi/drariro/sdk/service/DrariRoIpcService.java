/*
 * Base service that exposes IDrariRoServer over binder and forwards each request to the subclass's
 * sendAsync or sendSync. For an async request the remote callback is registered in
 * mRemoteCallbackList. The local Callback given to the subclass then delivers the result to that
 * same remote callback through a broadcast and unregisters it. Sync requests return the subclass's
 * reply directly.
 */
package com.mi.drariro.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.AsyncCallback;
import com.mi.drariro.sdk.Call;
import com.mi.drariro.sdk.Callback;
import com.mi.drariro.sdk.IDrariRoServer;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.exception.ResponseException;

@Deprecated
public abstract class DrariRoIpcService extends Service {

    public final RemoteCallbackList<AsyncCallback> mRemoteCallbackList = new RemoteCallbackList<>();

    public abstract void sendAsync(PacketData packetData, Callback callback);

    public abstract PacketData sendSync(PacketData packetData);

    /**
     * Walks the registered callbacks and invokes only the one identical to callback, so nothing is
     * delivered if it was dropped, for example after its process died. Locking mRemoteCallbackList
     * keeps broadcasts from overlapping, because a RemoteCallbackList allows only one active
     * beginBroadcast at a time, and each beginBroadcast must be followed by finishBroadcast.
     */
    private void callAsyncResponse(PacketData response, AsyncCallback callback) {
        synchronized (mRemoteCallbackList) {
            int broadcastItemCount = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < broadcastItemCount; i++) {
                AsyncCallback asyncCallback = mRemoteCallbackList.getBroadcastItem(i);
                if (asyncCallback != null) {
                    if (asyncCallback == callback) {
                        try {
                            callback.onResponse(response);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    /**
     * Does the same lookup as callAsyncResponse but delivers onFailure.
     */
    private void callAsyncFailure(ResponseException responseException, AsyncCallback callback) {
        synchronized (mRemoteCallbackList) {
            int broadcastItemCount = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < broadcastItemCount; i++) {
                AsyncCallback asyncCallback = mRemoteCallbackList.getBroadcastItem(i);
                if (asyncCallback != null) {
                    if (asyncCallback == callback) {
                        try {
                            callback.onFailure(responseException);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    public IDrariRoServer.IDrariRoServerStub mDrariRoServer = new IDrariRoServer.IDrariRoServerStub() {

        @Override
        public void sendAsync(PacketData packetData, final AsyncCallback callback) throws RemoteException {
            // Registers before delegating, so a subclass that answers from within sendAsync still
            // finds the callback in the list.
            mRemoteCallbackList.register(callback);

            DrariRoIpcService.this.sendAsync(packetData, new Callback() {
                @Override
                public void onResponse(Call call, PacketData packetData) {
                    callAsyncResponse(packetData, callback);
                    // Unregistering after delivery keeps the list from growing with finished
                    // requests.
                    mRemoteCallbackList.unregister(callback);
                }

                @Override
                public void onFailure(Call call, ResponseException responseException) {
                    callAsyncFailure(responseException, callback);
                    mRemoteCallbackList.unregister(callback);

                }

            });
        }

        @Override
        public PacketData sendSync(PacketData packetData) throws RemoteException {
            PacketData packetDataRet = null;
            try {
                // Any error thrown by the subclass becomes a null reply rather than crossing the
                // binder; it is logged here.
                packetDataRet = DrariRoIpcService.this.sendSync(packetData);
            } catch (Throwable e) {
                DrariRoLog.get(0).e("DrariRoIpcService", "sendSync error:" + e);
            }

            return packetDataRet;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder object.
        return mDrariRoServer.asBinder();
    }
}
