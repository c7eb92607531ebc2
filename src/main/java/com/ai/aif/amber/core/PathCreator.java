/*
 * Builds ZooKeeper paths from the SysConfig name, version and environment; for name a, version 1
 * and env e they are /a/1/e/ and /a/1/e/appnode.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.util.SysConfig;

/**
 * ZK中的路径
 */
public final class PathCreator {

    private PathCreator() {
    }

    /**
     * 应用配置的根路径, 也是缓存和redis key的前缀, 格式 /应用/版本/环境/
     */
    public static String getConfigPath() {
        return "/" + SysConfig.APP_NAME + "/" + SysConfig.APP_VERSION + "/" + SysConfig.APP_ENV + "/";
    }

    /**
     * 应用实例注册节点的父路径
     */
    public static String getAppNodePath() {
        return getConfigPath() + "appnode";
    }
}
