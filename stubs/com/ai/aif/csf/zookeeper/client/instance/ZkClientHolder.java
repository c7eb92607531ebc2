/*
 * Stand-in for the maker's ZooKeeper client, which is not served: only what this library calls.
 */
package com.ai.aif.csf.zookeeper.client.instance;

import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One started client per ZooKeeper address.
 */
public final class ZkClientHolder {
    private static final Map<String, CuratorZkClient> CLIENTS = new ConcurrentHashMap<String, CuratorZkClient>();

    private ZkClientHolder() {
    }

    public static CuratorZkClient getInstance(String address) {
        return getInstance(address, null);
    }

    public static synchronized CuratorZkClient getInstance(String address, Passport passport) {
        CuratorZkClient client = CLIENTS.get(address);
        if (client == null) {
            client = new CuratorZkClient(address, passport);
            CLIENTS.put(address, client);
        }
        return client;
    }
}
