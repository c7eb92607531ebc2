package com.ai.aif.amber.monitor;

import com.ai.aif.amber.core.intf.IAmbUpListener;

/**
 * 需要监控功能的接口类
 */
public interface ZkConfMonitor {
    /**
     * 注册一个节点
     *
     * @param path path
     * @param machineId machineId
     * @param info info
     */
    String addMachineInfo(String path, String machineId, String info);

    /**
     * 增加一个监听项
     *
     * @param basePath basePath
     * @param listener listener
     * @param fileName fileName
     */
    String addListener(String basePath, IAmbUpListener listener, String fileName) throws Exception;

    /**
     * 注销一个监听项
     *
     * @param listener listener
     */
    void removeListener(IAmbUpListener listener);

    /**
     * 注销所有监听项
     */
    void removeAllListener();
}
