package com.ai.aif.amber;

import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.dfs.DfsFactory;

import fdfs.FdfsStandInServer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;

/**
 * Starts a real ZooKeeper and the FastDFS stand-in once per test JVM, before SysConfig reads its
 * settings, and publishes files the way the configuration console does.
 */
public final class TestEnv {
    public static TestingServer zk;
    private static CuratorFramework console;
    private static long version = 20261217000000L;

    private TestEnv() {
    }

    public static synchronized void start() throws Exception {
        if (zk == null) {
            zk = new TestingServer();
            FdfsStandInServer dfs = new FdfsStandInServer(0);
            System.setProperty("app.zk_address", zk.getConnectString());
            System.setProperty("tracker_server", "127.0.0.1:" + dfs.getPort());
            console = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(200));
            console.start();
        }
    }

    /**
     * A new 14-character version, then the value: what a config node holds.
     */
    public static synchronized String versioned(String value) {
        return String.valueOf(version++) + value;
    }

    /**
     * Writes the node under the config path.
     */
    public static void setNode(String node, String value) throws Exception {
        String path = PathCreator.getConfigPath() + node;
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        if (console.checkExists().forPath(path) == null) {
            console.create().creatingParentsIfNeeded().forPath(path, data);
        } else {
            console.setData().forPath(path, data);
        }
    }

    /**
     * Uploads the content to DFS and points the node at its id.
     */
    public static void publish(String node, String fileName, String content) throws Exception {
        setNode(node, versioned(DfsFactory.getInstance().doUpload(content, fileName)));
    }

    public static void delete(String node) throws Exception {
        console.delete().deletingChildrenIfNeeded().forPath(PathCreator.getConfigPath() + node);
    }

    /**
     * Polls until the condition holds, for at most ten seconds.
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
