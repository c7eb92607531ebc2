/*
 * Holds at most one Redis cluster client, built in the static initializer from the comma-separated
 * host:port list in SysConfig.JEDIS_URL and stored under a fixed key in a concurrent map. set and
 * get look that client up on every call. If the URL was empty or building the client failed, the
 * map stays empty, so set does nothing and get returns null.
 */
package com.ai.aif.amber.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

public final class JedisUtil {
	private static Logger LOG = LoggerFactory.getLogger(JedisUtil.class);
	private static final String redisKey = "amber-web";
	private static final Map<String, JedisCluster> CLUSTER_MAP = new ConcurrentHashMap<String, JedisCluster>();
	static {
		try {
			// Failure is only logged, so the class still loads and callers get the no-cluster
			// behaviour.
			init();
		} catch (Exception e) {
			LOG.error("初始化缓存路由失败", e);
		}
	}

	/**
	 * 设置缓存
	 * 
	 * @param key redis key
	 * @param val redis val
	 */
	public static void set(String key, String val) throws Exception {
		JedisCluster jedisCluster = getJedisCluster();
		if (jedisCluster != null) {
			jedisCluster.set(key, val);
		}
	}

	/**
	 * 读缓存
	 * 
	 * @param key key
	 * @return 返回值
	 */
	public static String get(String key) throws Exception {
		JedisCluster jedisCluster = getJedisCluster();
		if(jedisCluster != null){
			return jedisCluster.get(key);
		}
		return null;
	}

	/**
	 * 根据配置的redis地址初始化缓存路由
	 */
	private static void init() throws Exception {
		String redisServers = SysConfig.JEDIS_URL;
		if(StringUtils.isNotEmpty(redisServers)){
			String[] instances = redisServers.split(",");
			CLUSTER_MAP.put(redisKey, createJedisCluster(instances));
			if (LOG.isInfoEnabled()) {
				LOG.info("{} 的缓存路由初始化成功", redisKey);
			}
		}
	}

	private static JedisCluster createJedisCluster(String[] instances) {
		Set<HostAndPort> hostAndPorts = new HashSet<HostAndPort>();
		for (String node : instances) {
			String[] split = node.split(":");
			hostAndPorts.add(new HostAndPort(split[0], Integer.parseInt(split[1])));
		}
		return new JedisCluster(hostAndPorts);
	}
	/**
	 * 获取缓存中心，未初始化时返回null
	 * 
	 * @return JedisCluster
	 */
	private static JedisCluster getJedisCluster() throws Exception {
		return CLUSTER_MAP.get(redisKey);
	}
}
