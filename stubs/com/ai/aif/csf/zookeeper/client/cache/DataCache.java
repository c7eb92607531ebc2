/*
 * Stand-in for the maker's ZooKeeper client, which is not served: only what this library calls.
 */
package com.ai.aif.csf.zookeeper.client.cache;

/**
 * Holds the node data handed to a DataChangeListener.
 */
public final class DataCache {

    private DataCache() {
    }

    public static final class NodeData {
        private final String path;
        private final byte[] data;

        public NodeData(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }

        public String getPath() {
            return path;
        }

        public byte[] getData() {
            return data;
        }
    }
}
