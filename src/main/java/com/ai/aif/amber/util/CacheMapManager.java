/*
 * Keeps configuration values in a process-local map whose keys are the config base path plus a key
 * resolved by GetRelationNode.getDynamicConfig, and falls back to Redis through JedisUtil when the
 * local entry is absent or empty. addCache and getCache resolve keys the same way, so a value is
 * found again only while the base path and resolution give the same result. removeCache instead
 * expects the already-composed full key.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地缓存的配置
 */
public final class CacheMapManager {
	/**
	 * Shared by every static method here with no locking; clearCache drops all entries at once.
	 */
	private static Map<String, Object> caches = new HashMap<String, Object>();
	private static final Logger LOG = LoggerFactory.getLogger(CacheMapManager.class);
	
	private CacheMapManager() {}
	
	/**
	 * 把配置添加到 map <br>
	 * 如果配置为动态配置，则根据cmp的关系判断。如果是通用配置，可以不用多级分发。
	 *
	 * @param key   规范+zk配置的key
	 * @param value 配置
	 */
	public static void addCache(String key, Object value) {
		String dynamicKey = GetRelationNode.getDynamicConfig(key);
		caches.put(PathCreator.getConfigPath() + dynamicKey, value);
	}
	
	/**
	 * 从map里面获取配置
	 *
	 * @param key 规范+zk配置的key
	 * @return 配置
	 */
	public static Object getCache(String key) {
		String dynamicKey = GetRelationNode.getDynamicConfig(key);
		return caches.get(PathCreator.getConfigPath() + dynamicKey);
	}
	
	public static void clearCache() {
		caches.clear();
	}
	
	/**
	 * 删除本地缓存
	 * @param key 缓存的完整key
	 */
	public static void removeCache(String key){
		caches.remove(key);
	}
	
	/**
	 * 从本地cache和redis中获取cache
	 * @param path
	 *            规范key
	 * @param distPath
	 *            最终的地址
	 * @return 配置数据
	 */
	public static String getCachedConfig(String path, String distPath) {
		String basePath = PathCreator.getConfigPath();
		// The cast assumes stored values are Strings, and an empty local string counts as a miss
		// that falls through to Redis.
		String localConfigData = (String) CacheMapManager.getCache(path);
		if (StringUtils.isNotEmpty(localConfigData)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("获取本地缓存配置：{}", path);
			}
			return localConfigData;
		}
		try {
			// Redis is queried with distPath rather than path, and a missing cluster, an empty
			// reply or any exception all end in null.
			String redisConfigData = JedisUtil.get(basePath + distPath);
			if (StringUtils.isNotEmpty(redisConfigData)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("获取redis缓存配置：{}", distPath);
				}
				return redisConfigData;
			}else{
				return null;
			}
		} catch (Exception ex) {
			LOG.error("获取redis缓存配置失败", ex);
			return null;
		}
	}
}
