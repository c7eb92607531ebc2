/*
 * Stand-in for the maker's ZooKeeper client, which is not served: only what this library calls.
 */
package com.ai.aif.csf.zookeeper.client.curator;

/**
 * Digest credentials for ZooKeeper.
 */
public final class Passport {
    final String user;
    final String password;

    public Passport(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
