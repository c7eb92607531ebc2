/*
 * Loads a classpath properties file once at construction and answers key lookups from it, giving
 * an empty string for absent keys instead of null.
 */
package com.ai.aif.amber.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * 读取配置文件的类
 */
class Configuration {
	private final Properties properties = new Properties();

	/**
	 * 初始化
	 */
	Configuration(String filePath) throws Exception {
		InputStream inputFile = null;
		try {
			inputFile = Configuration.class.getClassLoader().getResourceAsStream(filePath);
			properties.load(inputFile);
		} catch (IOException e) {
			// Only IOException is wrapped here; the stream is closed in finally either way.
			throw new RuntimeException("初始化Configuration类异常", e);
		} finally {
			IOUtils.closeQuietly(inputFile);
		}
	}

	/**
	 * 从配置文件中获取指定的key的值
	 * 
	 * @param key
	 *            属性
	 * @return 属性值
	 */
	String getValue(String key) {
		String value = "";
		if (properties.containsKey(key)) {
			value = properties.getProperty(key);
		}
		return value;
	}
}
