package com.mi.drariro.log.printer;

/**
 * 文件写入模版  可根据自定义实现要写入的数据
 */
public interface FileEncoder {
    /**
     * 编码   日志数据转换为符合自定义规则的数据
     *
     * @param logData 日志数据
     * @return 编码后数据
     */
    byte[] encode(String logData);
}
