package com.ai.aif.amber.core.intf;

import java.io.InputStream;
import java.util.Properties;

/**
 * 获取配置文件的对外接口
 */
public interface IGetFilesPathValue {

    /**
     * 根据配置文件路径获取配置流
     *
     * @param path 配置文件路径
     */
    InputStream getInputStreamConfig(String path);

    /**
     * 根据配置文件路径获取属性配置
     *
     * @param path 配置文件路径
     */
    Properties getPropertiesConfig(String path);
}
