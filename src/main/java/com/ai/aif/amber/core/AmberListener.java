/*
 * Decides once per process whether the library runs against ZooKeeper: start registers this host's
 * IP through the loader, and a reply of "1" selects remote mode while anything else selects local
 * mode.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.monitor.ZkClientMonitorAndLoader;
import com.ai.aif.amber.util.IpUtil;
import com.ai.aif.amber.util.SysConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应用启动入口: 向ZK注册当前实例, 注册成功为生产模式, 否则为本地模式
 */
public final class AmberListener {

    private static final Logger LOG = LoggerFactory.getLogger(AmberListener.class);

    private AmberListener() {
    }

    public static ZkClientMonitorAndLoader getLoader() {
        return ZkClientMonitorAndLoader.getInstance();
    }

    /**
     * 应用启动时调用一次
     */
    public static synchronized void start() {
        // The flag makes repeat calls do nothing; StartTest clears it with
        // setIsModeInitialized(false) so the mode can be chosen again.
        if (!SysConfig.isModeInitialized()) {
            SysConfig.setRemote("1".equals(getLoader().registerAppNode(IpUtil.getLocalIp())));
            SysConfig.setIsModeInitialized(true);
            LOG.info("amber started, remote = {}", SysConfig.isRemote());
        }
    }
}
