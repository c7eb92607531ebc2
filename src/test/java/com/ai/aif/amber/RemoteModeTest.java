package com.ai.aif.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.monitor.ZkClientMonitorAndLoader;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.IpUtil;
import com.ai.aif.amber.util.SysConfig;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 5 to 9: reading through ZooKeeper and DFS, the file-to-node mapping, listening, and the
 * machine and app nodes.
 */
public class RemoteModeTest {
    private final ZkClientMonitorAndLoader loader = ZkClientMonitorAndLoader.getInstance();
    private final String base = PathCreator.getConfigPath();

    /**
     * The application's callback: keeps each content it is reloaded with.
     */
    static class Recorder implements IAmbUpListener {
        final BlockingQueue<String> reloads = new LinkedBlockingQueue<String>();

        @Override
        public void reload(InputStream ins) throws Exception {
            reloads.add(IOUtils.toString(ins, "utf-8"));
        }

        String next(long millis) throws InterruptedException {
            return reloads.poll(millis, TimeUnit.MILLISECONDS);
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        TestEnv.start();
    }

    @Before
    public void remoteMode() throws Exception {
        SysConfig.setRemote(true);
        CacheMapManager.clearCache();
        GetRelationNode.clearDynamicConfig();
        // This machine's entries sit beside an entry for another id on the same file, so the
        // mapping must match on m_id as well as on path.
        TestEnv.setNode("relationinfo", TestEnv.versioned("["
                + "{\"path\":\"remote.properties\",\"m_id\":\"other\",\"dist_path\":\"other-node\"},"
                + "{\"path\":\"remote.properties\",\"m_id\":\"" + SysConfig.APP_MID + "\",\"dist_path\":\"remote-node\"},"
                + "{\"path\":\"listen.properties\",\"m_id\":\"" + SysConfig.APP_MID + "\",\"dist_path\":\"listen-node\"}]"));
    }

    @Test
    public void fileIsMappedToItsNode() {
        assertEquals("remote-node", GetRelationNode.getZkNodeName("remote.properties"));
        assertEquals("plain.properties", GetRelationNode.getZkNodeName("plain.properties"));
        GetRelationNode.addDynamicConfig("remote.properties", "dynamic-node");
        assertEquals("dynamic-node", GetRelationNode.getZkNodeName("remote.properties"));
        GetRelationNode.clearDynamicConfig();
        assertEquals("remote-node", GetRelationNode.getZkNodeName("remote.properties"));
    }

    @Test
    public void fileIsReadThroughZooKeeperAndDfs() throws Exception {
        // Stores a 14-digit version followed by the DFS id of the uploaded k=v1 in remote-node.
        TestEnv.publish("remote-node", "remote.properties", "k=v1");
        GetFilesPathValue files = GetFilesPathValue.getInstance();
        assertEquals("v1", files.getPropertiesConfig("remote.properties").getProperty("k"));
        // The downloaded text is cached under the file name; after the cache is cleared it is
        // fetched again.
        assertEquals("k=v1", CacheMapManager.getCache("remote.properties"));
        CacheMapManager.clearCache();
        assertEquals("k=v1", IOUtils.toString(files.getInputStreamConfig("remote.properties"), "utf-8"));

        // A file with no mapping and no node gives null.
        assertNull("no node", files.getInputStreamConfig("absent.properties"));
        TestEnv.setNode("broken-node", TestEnv.versioned("group1/M00/00/00/none"));
        // A node holding an id the DFS server does not know gives empty Properties rather than an
        // error.
        assertTrue("unknown DFS id", files.getPropertiesConfig("broken-node").isEmpty());
    }

    @Test
    public void listenerIsReloadedUntilRemoved() throws Exception {
        TestEnv.publish("listen-node", "listen.properties", "v=1");
        Recorder listener = new Recorder();
        assertEquals("v=1", loader.addListener(base, listener, "listen.properties"));

        TestEnv.publish("listen-node", "listen.properties", "v=2");
        // Republishing the node reloads the listener and refreshes the cache with the new text.
        assertEquals("v=2", listener.next(10000));
        assertEquals("v=2", CacheMapManager.getCache("listen.properties"));
        // the machine node is deleted and written again after each reload
        String[] written = new String[1];
        // Waits until this machine's node under listen-node is non-empty; the one-element array
        // carries the last value out of the lambda.
        assertTrue(TestEnv.await(() -> !(written[0] = loader.getMachineInfo(base + "listen-node", SysConfig.APP_MID)).isEmpty()));
        Map<?, ?> state = new Gson().fromJson(written[0], Map.class);
        // Gson reads a JSON boolean into an untyped map as Boolean, hence the comparison with
        // true.
        assertEquals(true, state.get("ok"));
        assertFalse(((String) state.get("data")).isEmpty());
        assertFalse(((String) state.get("md5")).isEmpty());

        // A selectedmachine child with semicolon-separated ids that leave out this machine blocks
        // its reloads.
        TestEnv.setNode("listen-node/selectedmachine", "m1;m2");
        TestEnv.publish("listen-node", "listen.properties", "v=3");
        assertNull("not selected", listener.next(1500));
        // Empty items are tolerated, and this machine's id anywhere in the list lets the reload
        // through.
        TestEnv.setNode("listen-node/selectedmachine", "m1;;" + SysConfig.APP_MID);
        TestEnv.publish("listen-node", "listen.properties", "v=4");
        assertEquals("v=4", listener.next(10000));
        TestEnv.delete("listen-node/selectedmachine");

        loader.removeListener(listener);
        TestEnv.publish("listen-node", "listen.properties", "v=5");
        assertNull("removed", listener.next(1500));
    }

    @Test
    public void removeAllListenerDeletesMachineNodes() throws Exception {
        TestEnv.publish("listen-node", "listen.properties", "v=1");
        Recorder listener = new Recorder();
        loader.addListener(base, listener, "listen.properties");
        assertFalse(loader.getMachineInfo(base + "listen-node", SysConfig.APP_MID).isEmpty());

        loader.removeAllListener();
        // removeAllListener deletes the machine node, which getMachineInfo reports as an empty
        // string, and it stops reloads.
        assertEquals("", loader.getMachineInfo(base + "listen-node", SysConfig.APP_MID));
        TestEnv.publish("listen-node", "listen.properties", "v=2");
        assertNull(listener.next(1500));
    }

    @Test
    public void machineAndAppNodes() throws Exception {
        // addMachineInfo reports success as "1"; an absent machine child reads back as an empty
        // string.
        assertEquals("1", loader.addMachineInfo(base + "machine-node", "m1", "state"));
        assertEquals("state", loader.getMachineInfo(base + "machine-node", "m1"));
        assertEquals("", loader.getMachineInfo(base + "machine-node", "m2"));

        String ip = IpUtil.getLocalIp();
        assertEquals("1", loader.registerAppNode(ip));
        // The app node is named by IP under getAppNodePath and holds JSON with the app id, the
        // environment and the address.
        Map<?, ?> app = new Gson().fromJson(loader.getMachineInfo(PathCreator.getAppNodePath(), ip), Map.class);
        assertEquals("amber-test", app.get("APP_ID"));
        assertEquals("test", app.get("ENV_ID"));
        assertEquals(ip, app.get("IP_ADDRESS"));

        // isConfigUpdated takes a node name relative to the config path; no selection and an empty
        // selection both count as all machines.
        assertTrue("no selection", loader.isConfigUpdated("machine-node"));
        TestEnv.setNode("machine-node/selectedmachine", "");
        assertTrue("empty selection", loader.isConfigUpdated("machine-node"));
        TestEnv.setNode("machine-node/selectedmachine", "m1;m2");
        assertFalse(loader.isConfigUpdated("machine-node"));

        TestEnv.publish("listen-node", "listen.properties", "v=1");
        Recorder listener = new Recorder();
        loader.addListener(base, listener, "listen.properties");
        // Deleting this machine's node and then calling updateMacInfo shows that registered
        // listeners get their node written again.
        TestEnv.delete("listen-node/" + SysConfig.APP_MID);
        loader.updateMacInfo();
        assertFalse("rewritten", loader.getMachineInfo(base + "listen-node", SysConfig.APP_MID).isEmpty());
        // Removes the listener and its node so that later tests start without them.
        loader.removeAllListener();
    }
}
