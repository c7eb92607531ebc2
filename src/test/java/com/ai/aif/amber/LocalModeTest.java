/*
 * Tests reading in local mode against TestEnv's servers; each test first forces local mode and
 * empties the static cache and the dynamic mapping. Cached text wins over a classpath file, and a
 * name found only in Redis is returned and cached. Misses give null or empty Properties. Cases
 * that need other settings reload the library through a child-first class loader.
 */
package com.ai.aif.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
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
        // Nothing is cached yet, so the text comes from demo.properties on the test classpath.
        assertEquals("name=demo", read(files.getInputStreamConfig("demo.properties")).trim());

        CacheMapManager.addCache("demo.properties", "name=cached");
        // The cached text now wins over the classpath file, also through the two-argument overload
        // with null.
        assertEquals("name=cached", read(files.getInputStreamConfig("demo.properties", null)));

        // A random name rules out a classpath file or a cache entry, which leaves Redis as the
        // only source.
        String name = "redis-" + UUID.randomUUID() + ".properties";
        // The Redis key carries the config path prefix, while the cache entry is keyed by the bare
        // name.
        JedisUtil.set(PathCreator.getConfigPath() + name, "name=redis");
        assertEquals("name=redis", read(files.getInputStreamConfig(name)));
        assertEquals("a Redis hit is copied into the cache", "name=redis", CacheMapManager.getCache(name));

        assertNull(files.getInputStreamConfig("missing-" + UUID.randomUUID()));
    }

    @Test
    public void propertiesComeFromCacheThenClasspath() throws Exception {
        assertEquals("demo", files.getPropertiesConfig("demo.properties").getProperty("name"));
        CacheMapManager.addCache("demo.properties", "name=cached");
        assertEquals("cached", files.getPropertiesConfig("demo.properties", "").getProperty("name"));
        assertTrue(files.getPropertiesConfig("missing.properties").isEmpty());

        // A temporary jar holding jarred.properties shows that files are also read from inside
        // jars.
        File jar = File.createTempFile("amber", ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("jarred.properties"));
            out.write("name=jarred".getBytes("utf-8"));
        }
        // The reloaded library searches the jar first, so the call goes by reflection to that
        // copy's class.
        try (URLClassLoader isolated = childFirst(jar.toURI().toURL())) {
            Class<?> type = isolated.loadClass(GetFilesPathValue.class.getName());
            Object instance = type.getMethod("getInstance").invoke(null);
            Properties jarred = (Properties) type.getMethod("getPropertiesConfig", String.class).invoke(instance, "jarred.properties");
            assertEquals("a file inside a jar", "jarred", jarred.getProperty("name"));
        }
    }

    @Test
    public void messageFileIsNamedBySettings() throws Exception {
        // With no argument the file name comes from message.key in amber.properties; here it names
        // a file holding greeting=hello.
        assertEquals("greeting=hello", read(files.getInputStreamConfig()).trim());
    }

    /**
     * SysConfig reads its settings once, so the library is loaded again, child first, with an
     * amber.properties that has no message.key.
     */
    @Test
    public void missingMessageKeyThrows() throws Exception {
        // The temporary amber.properties has the required app settings and the live ZooKeeper
        // address but no message.key.
        File dir = Files.createTempDirectory("amber").toFile();
        FileUtils.writeStringToFile(new File(dir, "amber.properties"),
                "app.name=a\napp.version=1\napp.env=e\napp.zk_address=" + SysConfig.ZK_ADDRESS, "utf-8");
        try (URLClassLoader isolated = childFirst(dir.toURI().toURL())) {
            Class<?> type = isolated.loadClass(GetFilesPathValue.class.getName());
            Object instance = type.getMethod("getInstance").invoke(null);
            // Reflection wraps whatever the method throws in InvocationTargetException, which the
            // catch unwraps.
            type.getMethod("getInputStreamConfig").invoke(instance);
            fail("message.key is missing");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause().toString(), e.getCause() instanceof IllegalArgumentException);
        }
    }

    /**
     * Loads the library again, child first, with the given folder or jar ahead of the classpath.
     */
    private URLClassLoader childFirst(URL first) {
        // The given folder or jar comes first, then the location of the library's compiled
        // classes, from which amber classes are defined again.
        URL[] urls = {first, GetFilesPathValue.class.getProtectionDomain().getCodeSource().getLocation()};
        return new URLClassLoader(urls, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    // Only com.ai.aif.amber classes are defined here, which gives them fresh
                    // static state including SysConfig; every other class comes from the parent
                    // loader.
                    return loaded != null ? loaded : name.startsWith("com.ai.aif.amber.") ? findClass(name) : super.loadClass(name, resolve);
                }
            }

            @Override
            public URL getResource(String name) {
                // Resources are looked up here first, so the temporary amber.properties or jar
                // entry shadows the one on the test classpath.
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        };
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
        // Reads of alias.properties follow the dynamic mapping to the a.properties entry, through
        // both getCache and getCachedConfig.
        assertEquals("x=1", CacheMapManager.getCache("alias.properties"));
        assertEquals("x=1", CacheMapManager.getCachedConfig("alias.properties", "unused"));

        // removeCache takes the full path, config prefix plus name, and drops the entry keyed by
        // the bare name.
        CacheMapManager.removeCache(PathCreator.getConfigPath() + "a.properties");
        assertNull(CacheMapManager.getCache("a.properties"));

        String dist = "dist-" + UUID.randomUUID();
        // On a cache miss getCachedConfig looks in Redis under the config path plus its second
        // argument, which holds nothing yet.
        assertNull(CacheMapManager.getCachedConfig("a.properties", dist));
        JedisUtil.set(PathCreator.getConfigPath() + dist, "x=redis");
        assertEquals("x=redis", CacheMapManager.getCachedConfig("a.properties", dist));
    }
}
