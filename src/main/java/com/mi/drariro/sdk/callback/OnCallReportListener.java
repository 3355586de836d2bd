package com.mi.drariro.sdk.callback;

import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.sdk.data.DrariRoOptions;

/**
 * call report call back
 * 
 * callback must not receive all the tasks, maybe a few tasks only.
 */

public interface OnCallReportListener
{
    /**
     * if enable detect packet result.
     */
    public void setBasicModeEnable(boolean enable);

    
    /**
     * call task success
     * 
     * 呼叫成功
     * 
     * @param options:          call options
     *                          呼叫时的配置
     * @param packetId          packet id
     *                          数据包id
     * @param serviceName       service name
     *                          服务名称
     * @param commandId         command id
     *                          命令唯一标识
     * @param resultCode        result code
     * @param costTime          -> the time of total request, from init packet to receive response no matter how many times been sent
     *                          从初始化数据包到接收响应的时间，不管重试了几次
     * @param requestTime       -> the time when sent last packet
     *                          发出最后一个报文的时间
     * @param responseTime      -> the time when received last packet
     *                          接收到最后一个报文的时间
     * @param appRespTraceId -> trace id of app sdk, the id is to retrieve log
     *                          应用侧的tracid，可通过该id查询指定区间的日志
     */
    public void onCallSuccess(DrariRoOptions options, String packetId, int serviceName, String commandId, int resultCode,
                              long costTime, long requestTime, long responseTime, String appRespTraceId);

    /** 
     * call task fail
     * 
     * 呼叫失败
     * 
     * @param options:          call options
     *                          呼叫时的配置
     * @param packetId          packet id
     *                          数据包id
     * @param serviceName       service name
     *                          服务名称
     * @param commandId         command id
     *                          命令唯一标识
     * @param resultCode        result code if the call request has been response
     *                          服务器报文返回的 resultcode
     * @param t                 drariro exception, describe the detail of the error
     *                          drariro 异常，描述失败的原因
     * @param costTime          total time cost
     *                          从初始化数据包到接收响应的时间，不管重试了几次
     * @param requestTime       the time when start the first request
     *                          发出第一个报文的时间
     * @param responseTime      the time when received first packet
     *                          该参数表示第一个让整个flow失败的报文的收到时间（不一定是最后一个收到的）
     * @param appRespTraceId trace id of app sdk, the id is to retrieve log
     */
    public void onCallFail(DrariRoOptions options, String packetId, int serviceName, String commandId, int resultCode,
                           final CoreException t, long costTime, long requestTime, long responseTime, String appRespTraceId);
}
