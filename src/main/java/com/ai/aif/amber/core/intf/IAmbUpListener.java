/*
 * Implemented by applications to receive new configuration content as a stream.
 */
package com.ai.aif.amber.core.intf;

import java.io.InputStream;

/**
 * 业务回调接口, 配置节点变更时以新的配置内容调用
 */
public interface IAmbUpListener {

    void reload(InputStream ins) throws Exception;
}
