package com.mi.drariro.core.connection;

/**
 * 读协议规则
 */
public interface IReaderProtocol {

    /**
     * @return 长连的header头是定长的，所以长连的读需要提供header的长度，然后根据header 算出bodyLength
     */
    int getHeaderLength();

    /**
     * @param headerData header 数据
     * @return 读取body的长度
     */
    int getBodyLength(byte[] headerData);

    /**
     * @param headerData header 数据
     * @param bodyData   body数据
     * @return 此次读请求的SeqId
     */
    String getSeqId(byte[] headerData, byte[] bodyData);

}
