/*
 * Resolves startup parameters once, in static initializers, through getConfig, which checks a JVM
 * system property, then an environment variable named with the key's first dot turned into an
 * underscore, then amber.properties on the classpath. A required key that resolves empty throws
 * and fails class initialization; optional ones become empty strings. The instance code falls back
 * to the local IP, and the callback package list is made to include the default package. Two
 * mutable mode flags are kept alongside.
 */
package com.ai.aif.amber.util;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 项目的启动参数
 */
public final class SysConfig {
	private static final Logger LOG = LoggerFactory.getLogger(SysConfig.class);
	/**
	 * Stays null when the properties file fails to load, and getConfig then skips the file step.
	 */
	private static Configuration config;
	
	public static final String APP_NAME;
	public static final String APP_VERSION;
	public static final String APP_ENV;
	public static final String ZK_ADDRESS;
	public static final String ZK_USER;
	public static final String ZK_PWD;
	// 实例编码
	public static String APP_MID;
	// 应用的回调函数所在的包的名字
	public static String APP_CALLBACK_PATH;
	//consumer key相关
	public static final String MESSAGE_KEY;
	public static final String MESSAGE_ENCODING;
	// 配置文件名字
	private static final String DIS_FILE = "amber.properties";

	// 配置
	public static final int BUFFER_SIZE = 2048; // 长度
	public static final int LEFT_TRIM_SIZE = 14;

	static {
		try {
			// Only logged, so system properties and environment variables can still supply every
			// key.
			config = new Configuration(DIS_FILE);
		} catch (Exception e) {
			LOG.error("SysConfig初始化异常", e);
		}

		// A missing required key throws inside this static block, so first use of the class raises
		// ExceptionInInitializerError.
		APP_NAME = getConfig("app.name", true);
		APP_VERSION = getConfig("app.version", true);
		APP_ENV = getConfig("app.env", true);
		ZK_ADDRESS = getConfig("app.zk_address", true);
		ZK_USER = getConfig("app.zk_user", false);
		ZK_PWD = getConfig("app.zk_pwd", false);

		String appMid = getConfig("app.m_id", false);
		if (StringUtils.isNotEmpty(appMid)) {
			APP_MID = appMid;
		} else {
			APP_MID = IpUtil.getLocalIp();
		}

		String callbackPath = getConfig("app.callback_path", false);
		String defaultPackage = "com.ai.aif.amber.callback";

		if (StringUtils.isNotEmpty(callbackPath)) {
			// Example: "a.b,com.ai.aif.amber.callback" already holds the default as a whole
			// element and is kept; "a.b" becomes "a.b,com.ai.aif.amber.callback".
			if(StringUtil.contains(callbackPath, defaultPackage, ",")){ // 如果用户已经配置了
				APP_CALLBACK_PATH = callbackPath;
			}else{
				APP_CALLBACK_PATH = callbackPath + "," + defaultPackage;
			}
			
		} else {
			APP_CALLBACK_PATH = defaultPackage;
		}
	}

	// 读写类型常量---------------------
	public static final String RELATION_INFO = "relationinfo";
	public static final String SELECTED_MACHINE = "selectedmachine"; // 被选中机器.

	public static final String ENCODING_UTF8 = "utf-8";

	// fast dfs属性
	public static final String FAST_DFS_CONNECT_TIMEOUT;
	public static final String FAST_DFS_NETWORK_TIMEOUT;
	public static final String FAST_DFS_CHARSET;
	public static final String FAST_DFS_TRACKER_SERVER;
	public static final String FAST_DFS_GROUP_NAME;
	public static final String FAST_DFS_TRACKER_HTTP_PORT;
	public static final String FAST_DFS_ANTI_STEAL_TOKEN;
	public static final String FAST_DFS_SECRET_KEY;

	public static final String AIFS_DFS_TRACKER_SERVER;

	// redis相关属性
	public static final String JEDIS_URL;

	static {
		FAST_DFS_CONNECT_TIMEOUT = getConfig("connect_timeout", false);
		FAST_DFS_NETWORK_TIMEOUT = getConfig("network_timeout", false);
		FAST_DFS_CHARSET = getConfig("charset", false);
		FAST_DFS_TRACKER_SERVER = getConfig("tracker_server", false);
		FAST_DFS_GROUP_NAME = getConfig("group_name", false);
		FAST_DFS_TRACKER_HTTP_PORT = getConfig("http.tracker_http_port", false);
		FAST_DFS_ANTI_STEAL_TOKEN = getConfig("http.anti_steal_token", false);
		FAST_DFS_SECRET_KEY = getConfig("http.secret_key", false);

		AIFS_DFS_TRACKER_SERVER = getConfig("aifs_server", false);

		// JedisUtil builds its cluster from this value; empty means it creates no Redis client.
		JEDIS_URL = getConfig("jedis.server", false);
		
		MESSAGE_KEY = getConfig("message.key", false);
		MESSAGE_ENCODING = getConfig("message.encoding", false);
	}

	private static boolean isModeInitialized = false;
	private static boolean isRemote = false;


	private SysConfig() {
	};

	public static boolean isModeInitialized() {
		return isModeInitialized;
	}

	public static void setIsModeInitialized(boolean isModeInitialized) {
		SysConfig.isModeInitialized = isModeInitialized;
	}

	public static boolean isRemote() {
		return isRemote;
	}

	public static void setRemote(boolean isRemote) {
		SysConfig.isRemote = isRemote;
	}

	/**
	 * 获取所有配置的顺序<br>
	 * 1、从系统配置中获取<br>
	 * 2，从环境变量中获取<br>
	 * 3、从文件中获取<br>
	 * 
	 * @param key
	 *            配置的key
	 * @param required
	 *            是否一定需要
	 * @return 获取参数
	 */
	public static String getConfig(String key, boolean required) {
		String sysConfig = System.getProperty(key);
		if (StringUtils.isNotEmpty(sysConfig)) {
			return sysConfig;
		}

		// 在环境变量中，_转成点了. 系统属性中还是用了.
		String envKey = key.replaceFirst("[.]" , "_"); // 第一个.改成了_
		String envConfig = System.getenv(envKey);
		if (StringUtils.isNotEmpty(envConfig)) {
			return envConfig;
		}

		String projConfig = null;
		if (config != null) {
			projConfig = config.getValue(key);
		}
		
		if (StringUtils.isNotEmpty(projConfig)) {
			return projConfig;
		}

		// An empty value from every source counts as absent.
		if (required) {
			throw new RuntimeException("无法加载启动参数: " + key);
		} else {
			return "";
		}
	}
}
