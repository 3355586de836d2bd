package com.mi.drariro.sdk.client;

/**
 * 服务事件监听器
 * <p>listener of event<br />
 */
public interface IEventListener {


    /**
     * 通知上层获取ServiceToken
     * <p>inform the app to get ServiceToken</p>
     */
    @Deprecated
    void onEventGetServiceToken();

    /**
     * 在登录后，告诉应用serviceToken失效，应用需要重新获取
     * <p>
     * <p>when logined, this method will be called to tell the app that serviceToken is invalid<br/>
     * App need to get serviceToken again</p>
     */
    void onEventServiceTokenExpired();

    /**
     * Kept for older callers; the shown code never calls it.
     */
    @Deprecated
    void onEventInvalidPacket();
   
    /**
     * 通知应用被服务器踢出
     * <p>inform the app that it was kicked off by the server
     * @param kickoffReason  login status value causing the kickoff
     * @param timestamp    时间戳
     * @param pushContent  推送内容
     */
    void onEventKickedByServer(int kickoffReason, final long timestamp, String pushContent);
    
    /**
     * Kept for older callers; the shown code never calls it.
     */
    @Deprecated
    void onEventShouldCheckUpdate();
}
