/*
 * Loads configuration text by path, either as a stream or as Properties, in one of two modes
 * chosen by SysConfig.isRemote(). Locally, a stream comes from the in-process cache, then Redis
 * (key basePath plus the node name from GetRelationNode), then the classpath. Locally, Properties
 * come from the cache or the classpath only. Remotely, both go through getStringConfig, which
 * prefers cached data and otherwise fetches the mapped node through AmberListener's loader and
 * caches it. The public reads log and swallow errors, so callers get null or an empty Properties
 * rather than an exception.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.core.intf.IGetFilesPathValue;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.PropertyLoadUtil;
import com.ai.aif.amber.util.SysConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程或本地的方式，获取配置文件
 */
public final class GetFilesPathValue implements IGetFilesPathValue {

    private static final Logger LOG = LoggerFactory.getLogger(GetFilesPathValue.class);

    /**
     * 从初始化路径中获得zk基础路径  格式 XX/XX/XX
     * 用于redis缓存node
     */
    private String basePath = PathCreator.getConfigPath();

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile GetFilesPathValue _instance = null;

    private GetFilesPathValue() {
    }

    public static GetFilesPathValue getInstance() {
        if (_instance == null) {
            synchronized (GetFilesPathValue.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each building an instance.
                if (_instance == null) {
                    _instance = new GetFilesPathValue();
                }
            }
        }
        return _instance;
    }

    /**
     * 根据配置文件路径获取配置文件数据
     *
     * @param path 配置文件路径
     * @return config 配置流
     */
    @Override
    public InputStream getInputStreamConfig(String path) {
        return getInputStreamConfig(path, "utf-8");
    }

    /**
     * 根据配置文件路径获取配置流
     *
     * @param path 配置文件路径
     * @return 配置流
     */
    public InputStream getInputStreamConfig(String path, String encoding) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetDbFilesValue.getInputStreamConfig called, path = [{}],  encoding = [{}]", path, encoding);
        }
        InputStream is = null;
        // An empty encoding falls back to UTF-8; the encoding is used only in remote mode, since
        // local cache and Redis text is always encoded as UTF-8.
        if (StringUtils.isEmpty(encoding)) {
            encoding = "utf-8";
        }
        try {
            if (!SysConfig.isRemote()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("getInputStreamConfig, 本地模式");
                }
                // Both the local cache and Redis are read up front, so Redis is queried even when
                // the local cache hits.
                String configCache = (String) CacheMapManager.getCache(path);
                String distPath = GetRelationNode.getZkNodeName(path);
                //从redis中获取数据
                String redisCache = JedisUtil.get(basePath + distPath);
                if (StringUtils.isNotEmpty(configCache)) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("从本地缓存加载");
                    }
                    is = new ByteArrayInputStream(configCache.getBytes("utf-8"));
                } else if (StringUtils.isNotEmpty(redisCache)) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("从Redis缓存加载");
                    }
                    // Copying the Redis value into the local cache lets the next call for this
                    // path stop at the first branch.
                    CacheMapManager.addCache(path, redisCache);
                    is = new ByteArrayInputStream(redisCache.getBytes("utf-8"));
                } else {
                    // When neither cache has data, the context class loader resolves path as a
                    // classpath resource, which yields null if no such resource exists.
                    if (LOG.isInfoEnabled()) {
                        LOG.info("从文件加载配置");
                    }
                    is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
                }
                if (LOG.isDebugEnabled()) {
                    // The log reads the stream to its end, so the caller gets a new stream over
                    // the same bytes.
                    byte[] config = IOUtils.toByteArray(is);
                    is.close();
                    is = new ByteArrayInputStream(config);
                    LOG.debug("getInputStreamConfig, 本地模式, config = {}", new String(config, "utf-8"));
                }
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("getInputStreamConfig, 生产模式");
                }
                // getStringConfig can return null when both the remote read and the cache come up
                // empty; getBytes then throws, the catch below logs it and null is returned.
                String configData = getStringConfig(path);
                is = new ByteArrayInputStream(configData.getBytes(encoding));
                if (LOG.isDebugEnabled()) {
                    LOG.debug("getInputStreamConfig, 生产模式, config = {}", configData);
                }
            }
        } catch (Exception e) {
            // Any failure ends here, and the caller gets whatever stream was assigned before it,
            // often null.
            LOG.error("getInputStreamConfig, 根据配置文件路径获取配置数据失败", e);
        }
        return is;
    }

    /**
     * 根据配置文件路径获取属性配置
     *
     * @param path 配置文件路径
     * @return 属性配置
     */
    @Override
    public Properties getPropertiesConfig(String path) {
        return getPropertiesConfig(path, "utf-8");
    }

    /**
     * 根据配置文件路径获取属性配置
     *
     * @param path 配置文件路径
     * @return 属性配置
     */
    public Properties getPropertiesConfig(String path, String encoding) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetDbFilesValue.getPropertiesConfig called, path = [{}], encoding = [{}]", path, encoding);
        }
        // Starts empty and is returned empty when nothing loads or any step fails.
        Properties properties = new Properties();
        if (StringUtils.isEmpty(encoding)) {
            encoding = "utf-8";
        }
        try {
            if (!SysConfig.isRemote()) {
                //获取配置路径的缓存配置信息
                String cachedConfig = (String) CacheMapManager.getCache(path);
                if (StringUtils.isNotEmpty(cachedConfig)) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("从缓存加载配置");
                    }
                    InputStream is = null;
                    try {
                        is = new ByteArrayInputStream(cachedConfig.getBytes("utf-8"));
                        // A load error is handed to the outer catch, which logs it. Closing a
                        // ByteArrayInputStream has no effect, so skipping the close on success
                        // holds nothing open.
                        properties.load(is);
                    } catch (Exception ex) {
                        IOUtils.closeQuietly(is);
                        throw ex;
                    }
                } else {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("从文件加载配置");
                    }
                    InputStreamReader fr = null;
                    try {
                        // The leading slash makes the lookup absolute on the classpath rather than
                        // relative to this class's package; a missing resource leaves properties
                        // empty.
                        URL resource = getClass().getResource("/" + path);
                        if (resource != null) {
                            // Read through the URL, so a resource inside a jar opens too. A read
                            // error is handed to the outer catch, which logs it.
                            fr = new InputStreamReader(resource.openStream());
                            // The Properties returned by PropertyLoadUtil replace the empty one
                            // built above.
                            properties = PropertyLoadUtil.getPropertiesByPro(fr);
                            fr.close();
                            // Nulling fr after the close keeps the catch from closing it a second
                            // time.
                            fr = null;
                        }
                    } catch (Exception ex) {
                        IOUtils.closeQuietly(fr);
                        throw ex;
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("getPropertiesConfig, 本地模式, config = {}", properties);
                }
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("getPropertiesConfig, 生产模式");
                }
                InputStream ins = null;
                try {
                    // Remote text is encoded with the requested encoding before Properties.load
                    // reads the bytes.
                    String configData = getStringConfig(path);
                    ins = new ByteArrayInputStream(configData.getBytes(encoding));
                    properties.load(ins);
                    ins.close();
                    ins = null;
                } catch (Exception ex) {
                    IOUtils.closeQuietly(ins);
                    throw ex;
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("getPropertiesConfig, 本地模式, config = {}", properties);
                }
            }
        } catch (Exception e) {
            LOG.error("对外接口getPropertiesConfig,根据配置文件路径获取配置文件数据失败", e);
        }
        return properties;
    }

    /**
     * 远程配置信息获取,获取ZK节点path的值
     *
     * @param path zk的节点
     * @return zk节点中的value
     * @throws Exception
     */
    String getStringConfig(String path) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetDbFilesValue.getStringConfig called, path = [{}]", path);
        }
        String zKData;
        // The cache lookup and the remote fetch both use the relation-mapped node name, while a
        // fresh value is cached under the original path.
        String distPath = GetRelationNode.getZkNodeName(path);
        try {
            zKData = CacheMapManager.getCachedConfig(path, distPath);
            if (StringUtils.isNotEmpty(zKData)) {
                LOG.info("生产模式, 返回缓存配置数据 {} = {}", path, zKData);
            } else {
                // On a cache miss the loader fetches the node and its value is cached under path,
                // so later calls return it without a remote read.
                zKData = AmberListener.getLoader().getRemoteConfByIns(path, distPath);
                CacheMapManager.addCache(path, zKData);
                LOG.info("生产模式, 返回ZK配置数据 {} = {}", path, zKData);
            }
        } catch (Exception ex) {
            LOG.error("获取远程配置失败,返回本地缓存数据", ex);
            // If the remote read throws, the cache is read again as a fallback; this can still be
            // empty or null, and callers then hit it when encoding the result.
            zKData = CacheMapManager.getCachedConfig(path, distPath);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetDbFilesValue.getStringConfig finished, path = [{}], zKData = [{}]", path, zKData);
        }
        return zKData;
    }

    /**
     * Path and encoding come from SysConfig. An empty MESSAGE_KEY throws IllegalArgumentException
     * before any lookup. A null encoding becomes UTF-8 in the two-argument call.
     */
    public InputStream getInputStreamConfig() {
        String path = SysConfig.MESSAGE_KEY;
        String encoding = SysConfig.MESSAGE_ENCODING;
        Validate.notEmpty(path, "message.key can't be null");
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetDbFilesValue.getInputStreamConfig called, path = [{}], encoding = [{}]", path, encoding);
        }
        return getInputStreamConfig(path, encoding);
    }

}
