/*
 * Checks the startup mode choice. With ZooKeeper up, start picks remote. Once ZooKeeper is stopped
 * a repeated start keeps that choice, and only after the initialized flag is cleared does start
 * fall back to local. ZooKeeper is restarted in finally for the other test classes.
 */
package com.ai.aif.amber;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.util.SysConfig;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 1: the start registers this instance and picks the mode.
 */
public class StartTest {

    @BeforeClass
    public static void startServers() throws Exception {
        TestEnv.start();
    }

    @Test
    public void remoteWithZooKeeperLocalWithout() throws Exception {
        SysConfig.setIsModeInitialized(false);
        AmberListener.start();
        assertTrue(SysConfig.isRemote());

        TestEnv.zk.stop();
        try {
            AmberListener.start();
            assertTrue("a second start changes nothing", SysConfig.isRemote());
            SysConfig.setIsModeInitialized(false);
            AmberListener.start();
            assertFalse(SysConfig.isRemote());
        } finally {
            TestEnv.zk.restart();
        }
    }
}
