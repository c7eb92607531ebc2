/*
 * Stand-in for the maker's ZooKeeper client, which is not served: only what this library calls.
 */
package com.ai.aif.csf.zookeeper.client.api;

import com.ai.aif.csf.zookeeper.client.cache.DataCache;

/**
 * Called for each change of a watched node; nodeData is null when the node is deleted.
 */
public interface DataChangeListener {

    void nodeChanged(String dataPath, DataCache.NodeData nodeData) throws Exception;
}
