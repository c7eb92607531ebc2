/*
 * Stand-in for the maker's ZooKeeper client, which is not served: only what this library calls,
 * handed on to Apache Curator.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A started ZooKeeper client. When the server can't be reached, calls fail within a few seconds.
 */
public class CuratorZkClient {
    private static final Logger LOG = LoggerFactory.getLogger(CuratorZkClient.class);

    private final CuratorFramework client;
    /**
     * One single-node cache per watched path and listener.
     */
    private final Map<Map.Entry<String, DataChangeListener>, CuratorCache> caches =
            new ConcurrentHashMap<Map.Entry<String, DataChangeListener>, CuratorCache>();

    public CuratorZkClient(String address, Passport passport) {
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(address)
                .connectionTimeoutMs(2000).retryPolicy(new RetryOneTime(500));
        if (passport != null) {
            builder.authorization("digest", (passport.user + ":" + passport.password).getBytes(StandardCharsets.UTF_8));
        }
        client = builder.build();
        client.start();
    }

    public boolean isPathExist(String path) throws Exception {
        return client.checkExists().forPath(path) != null;
    }

    /**
     * The node's current data.
     */
    public byte[] getCachedData(String path) throws Exception {
        return client.getData().forPath(path);
    }

    /**
     * Returns the node's data now; the listener is then called for every later change or deletion
     * of the node until it is removed.
     */
    public byte[] getDataAndRegisterForeverListener(final String path, final DataChangeListener listener) throws Exception {
        byte[] data = getCachedData(path);
        Map.Entry<String, DataChangeListener> key = key(path, listener);
        if (!caches.containsKey(key)) {
            CuratorCache cache = CuratorCache.build(client, path, CuratorCache.Options.SINGLE_NODE_CACHE);
            cache.listenable().addListener(CuratorCacheListener.builder()
                    .forCreatesAndChanges((oldNode, node) -> notify(listener, path, node))
                    .forDeletes(oldNode -> notify(listener, path, null))
                    .afterInitialized().build());
            caches.put(key, cache);
            cache.start();
        }
        return data;
    }

    public void removeDataListener(String path, DataChangeListener listener) {
        CuratorCache cache = caches.remove(key(path, listener));
        if (cache != null) {
            cache.close();
        }
    }

    public void delete(String path) throws Exception {
        client.delete().forPath(path);
    }

    public void createEphemeral(String path, boolean sequential, byte[] data) throws Exception {
        client.create().creatingParentsIfNeeded()
                .withMode(sequential ? CreateMode.EPHEMERAL_SEQUENTIAL : CreateMode.EPHEMERAL).forPath(path, data);
    }

    private static Map.Entry<String, DataChangeListener> key(String path, DataChangeListener listener) {
        return new AbstractMap.SimpleImmutableEntry<String, DataChangeListener>(path, listener);
    }

    private static void notify(DataChangeListener listener, String path, ChildData node) {
        try {
            listener.nodeChanged(path, node == null ? null : new DataCache.NodeData(node.getPath(), node.getData()));
        } catch (Exception e) {
            LOG.error("listener failed for " + path, e);
        }
    }
}
