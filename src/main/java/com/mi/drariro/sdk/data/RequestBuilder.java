/*
 * Builds the outgoing packets of the link protocol: each factory fills a PacketData with a command
 * string, a sequence id and usually a serialized protobuf body, then wraps it in a
 * PacketRequestData with a priority byte. Handshake, channel login, real-name login and logoff go
 * through createInternalRequest, which adds the fixed internal timeout. Heartbeat and ping return
 * the bare request data, and push acks and general packets go through createRequest. Per-channel
 * values such as the cached SUID are read from CacheStore by channel id.
 */
package com.mi.drariro.sdk.data;

import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.Request;
import com.mi.drariro.core.connection.IRequestData;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.channel.PacketRequestData;
import com.mi.drariro.sdk.channel.RealLinkClientApi;
import com.mi.drariro.sdk.proto.SystemPacketProto;
import com.mi.drariro.sdk.support.CacheStore;
import com.mi.drariro.sdk.utils.DrariRoApp;

public class RequestBuilder
{
    /**
     * Timeout given to every request built by createInternalRequest; general requests take the
     * caller's timeout instead.
     */
    private static final int  INTERNAL_CALL_TIMEOUT = 7000;
    
    private RequestBuilder()
    {
    }
    
    /**
     * Keeps a sequence id the caller has set and replaces only a zero id with a fresh one from
     * DrariRoApp, so zero means the id is not yet assigned.
     */
    public static IRequestData create(PacketData data, byte priority)
    {
        if (data.getSeqId() == 0)
        {
            data.setSeqId(DrariRoApp.getUniqueSeqId());
        }
        return new PacketRequestData(data, priority);
    }
    
    /**
     * Protobuf setters reject null, so password and imei must be non-null; the packet goes out at
     * priority 9.
     */
    public static Request createChannelFastLogin(String password, String imei)
    {
        SystemPacketProto.MnsCmdChannelReq channelReq = SystemPacketProto.MnsCmdChannelReq.newBuilder()
                                                                                          .setPrivacyKey(password)
                                                                                          .setDeviceinfo(imei)
                                                                                          .build();
        PacketData packetData = new PacketData();
        packetData.setCommand("drariro.channel");
        packetData.setSeqId(DrariRoApp.getUniqueSeqId());
        packetData.setData(channelReq.toByteArray());
        return RequestBuilder.createInternalRequest(new PacketRequestData(packetData, (byte) 9),
            packetData.isNeedResponse());
    }
    
    public static Request createHandshake()
    {
        SystemPacketProto.MnsCmdHandShakeReq.Builder builder = SystemPacketProto.MnsCmdHandShakeReq.newBuilder();
        
        builder.setType(1);
        SystemPacketProto.MnsCmdHandShakeReq handShakeReq = builder.build();
        PacketData packetData = new PacketData();
        packetData.setCommand("drariro.handshake");
        packetData.setSeqId(DrariRoApp.getUniqueSeqId());
        packetData.setData(handShakeReq.toByteArray());
        return RequestBuilder.createInternalRequest(new PacketRequestData(packetData, (byte) 5),
            packetData.isNeedResponse());
    }
    
    public static IRequestData createHeartBeat(CoreLinkClient client, int channelId)
    {
        // An empty cached SUID leaves the field unset rather than sending an empty string, unlike
        // the login and logoff builders.
        String heartbeatSUID = CacheStore.getStore(channelId)
                                         .getString("real_name_suid", "");
        SystemPacketProto.MnsCmdHeartBeat.Builder heartBeatBuilder = SystemPacketProto.MnsCmdHeartBeat.newBuilder();
        if (!TextUtils.isEmpty(heartbeatSUID))
        {
            heartBeatBuilder.setSUID(heartbeatSUID);
        }
        PacketData packetData = new PacketData();
        packetData.setCommand("drariro.heartbeat");
        packetData.setSeqId(DrariRoApp.getUniqueSeqId());
        packetData.setData(heartBeatBuilder.build()
                                            .toByteArray());
        // Priority follows the channel type: type 1 gets 2 and any other type gets 10. A client
        // that isn't a RealLinkClientApi counts as type 2, so it also gets 10.
        int real_channel_id = 2;
        if (client instanceof RealLinkClientApi)
        {
            real_channel_id = ((RealLinkClientApi) client).getChannelType();
        }
        byte priority = 10;
        if (real_channel_id == 1)
        {
            priority = 2;
        }
        return RequestBuilder.create(packetData, priority);
    }
    
    /**
     * Every system command shares this wrapper, so they all use INTERNAL_CALL_TIMEOUT;
     * needResponse is read from the packet at each call site.
     */
    private static Request createInternalRequest(IRequestData requestData, boolean needResponse)
    {
        return new Request.Builder()
                .setRequestData(requestData)
                .setNeedResponse(needResponse)
                .setTimeout(INTERNAL_CALL_TIMEOUT)
                .build();
    }
    
    public static IRequestData createPing()
    {
        PacketData packetData = new PacketData();
        packetData.setCommand("drariro.ping");
        packetData.setSeqId(DrariRoApp.getUniqueSeqId());
        PacketRequestData requestData = new PacketRequestData(packetData, (byte) 0);
        // A ping goes out plain: the packet carries no body and uses priority 0.
        requestData.plain = true;
        return requestData;
    }
    
    public static Request createPushAck(int pushId, int priority)
    {
        // Negative ids are clamped to 0, and the ack's sequence id is the negated push id: push 42
        // gives seq -42. Push 0 or -5 gives seq 0, which create then replaces with a fresh unique
        // id.
        int pushId2 = Math.max(pushId, 0);
        PacketData packetData = new PacketData();
        packetData.setCommand("drariro.push.ack");
        packetData.setSeqId(pushId2 * -1);
        // The ack has an empty body and asks for neither a response nor client info.
        packetData.setData(new byte[0]);
        packetData.setNeedResponse(false);
        packetData.setNeedClientInfo(false);
        // createRequest maps the int priority, so 1 becomes byte 2 and anything else 10; the
        // timeout stays null.
        return RequestBuilder.createRequest(packetData, priority);
    }
    
    public static Request createRealNameFastLogin(byte[] fastLoginExtra, boolean isPassportLogin, int channelId)
    {
        // The SUID is read from this channel's cache and set even when empty, since the setter is
        // called unconditionally.
        String fastloginSUID = CacheStore.getStore(channelId)
                                         .getString("real_name_suid", "");
        SystemPacketProto.MnsCmdFastloginReq.Builder fastLoginBuilder = SystemPacketProto.MnsCmdFastloginReq.newBuilder()
                                                                                                           .setSUID(fastloginSUID)
                                                                                                           .setPassportlogin(isPassportLogin)
                                                                                                           .setOnoff(true);
        // The extra bytes are copied into a ByteString, so later changes to the caller's array
        // don't affect the request; null leaves the field unset.
        if (fastLoginExtra != null)
        {
            fastLoginBuilder.setExtra(ByteString.copyFrom(fastLoginExtra));
        }
        SystemPacketProto.MnsCmdFastloginReq fastLoginReq = fastLoginBuilder.build();
        PacketData packetData = new PacketData();
        packetData.setCommand("drariro.fastlogin");
        packetData.setSeqId(DrariRoApp.getUniqueSeqId());
        packetData.setData(fastLoginReq.toByteArray());
        return RequestBuilder.createInternalRequest(new PacketRequestData(packetData, (byte) 3),
            packetData.isNeedResponse());
    }
    
    public static Request createRealNameLogoff(int channelId)
    {
        String logoffSUID = CacheStore.getStore(channelId)
                                      .getString("real_name_suid", "");
        SystemPacketProto.MnsCmdLoginOff loginOff = SystemPacketProto.MnsCmdLoginOff.newBuilder()
                                                                                    .setSUID(logoffSUID)
                                                                                    .build();
        PacketData data = new PacketData();
        data.setCommand("drariro.loginoff");
        data.setSeqId(DrariRoApp.getUniqueSeqId());
        data.setData(loginOff.toByteArray());
        // Logoff is built with needResponse false, so the wrapped Request expects no reply; its
        // priority is 2.
        data.setNeedResponse(false);
        return RequestBuilder.createInternalRequest(new PacketRequestData(data, (byte) 2),
            data.isNeedResponse());
    }
    
    public static Request createRequest(PacketData data, int priority)
    {
        return RequestBuilder.createRequest(data, priority, null);
    }
    
    public static Request createRequest(PacketData data, int priority, Integer timeout)
    {
        // Maps the public priority to the wire byte: 1 gives 2, and any other value (0, 2, ...)
        // gives 10, the same mapping the heartbeat uses for channel types.
        byte p = 10;
        if (priority == 1)
        {
            p = 2;
        }
        IRequestData requestData = RequestBuilder.create(data, p);
        return RequestBuilder.createRequest(requestData, data.isNeedResponse(), timeout);
    }
    
    /**
     * A null timeout is passed to the builder as it is.
     */
    public static Request createRequest(IRequestData requestData, boolean needResponse, Integer timeout)
    {
        return new Request.Builder().setRequestData(requestData)
                                    .setNeedResponse(needResponse)
                                    .setTimeout(timeout)
                                    .build();
    }
}
