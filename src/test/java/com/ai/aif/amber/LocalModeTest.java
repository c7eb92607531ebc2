package com.ai.aif.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;

import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2, 3, 4, 12 and 14: reading in local mode, the Redis cache and the local cache.
 */
public class LocalModeTest {
    private final GetFilesPathValue files = GetFilesPathValue.getInstance();

    @BeforeClass
    public static void startServers() throws Exception {
        TestEnv.start();
    }

    @Before
    public void localMode() {
        SysConfig.setRemote(false);
        CacheMapManager.clearCache();
        GetRelationNode.clearDynamicConfig();
    }

    private static String read(InputStream is) throws Exception {
        return is == null ? null : IOUtils.toString(is, "utf-8");
    }

    @Test
    public void streamComesFromClasspathThenCacheThenRedis() throws Exception {
        assertEquals("name=demo", read(files.getInputStreamConfig("demo.properties")).trim());

        CacheMapManager.addCache("demo.properties", "name=cached");
        assertEquals("name=cached", read(files.getInputStreamConfig("demo.properties", null)));

        String name = "redis-" + UUID.randomUUID() + ".properties";
        JedisUtil.set(PathCreator.getConfigPath() + name, "name=redis");
        assertEquals("name=redis", read(files.getInputStreamConfig(name)));
        assertEquals("a Redis hit is copied into the cache", "name=redis", CacheMapManager.getCache(name));

        assertNull(files.getInputStreamConfig("missing-" + UUID.randomUUID()));
    }

    @Test
    public void propertiesComeFromCacheThenClasspath() {
        assertEquals("demo", files.getPropertiesConfig("demo.properties").getProperty("name"));
        CacheMapManager.addCache("demo.properties", "name=cached");
        assertEquals("cached", files.getPropertiesConfig("demo.properties", "").getProperty("name"));
        assertTrue(files.getPropertiesConfig("missing.properties").isEmpty());
    }

    @Test
    public void messageFileIsNamedBySettings() throws Exception {
        assertEquals("greeting=hello", read(files.getInputStreamConfig()).trim());
    }

    @Test
    public void redisKeepsWhatIsSet() throws Exception {
        String key = "amber-test-" + UUID.randomUUID();
        assertNull(JedisUtil.get(key));
        JedisUtil.set(key, "v1");
        assertEquals("v1", JedisUtil.get(key));
    }

    @Test
    public void cacheKeysFollowDynamicMapping() throws Exception {
        CacheMapManager.addCache("a.properties", "x=1");
        GetRelationNode.addDynamicConfig("alias.properties", "a.properties");
        assertEquals("x=1", CacheMapManager.getCache("alias.properties"));
        assertEquals("x=1", CacheMapManager.getCachedConfig("alias.properties", "unused"));

        CacheMapManager.removeCache(PathCreator.getConfigPath() + "a.properties");
        assertNull(CacheMapManager.getCache("a.properties"));

        String dist = "dist-" + UUID.randomUUID();
        assertNull(CacheMapManager.getCachedConfig("a.properties", dist));
        JedisUtil.set(PathCreator.getConfigPath() + dist, "x=redis");
        assertEquals("x=redis", CacheMapManager.getCachedConfig("a.properties", dist));
    }
}
