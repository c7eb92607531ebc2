package com.ai.aif.amber.util;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * 读取属性文件
 */
public final class PropertyLoadUtil {

	private PropertyLoadUtil() {
	}

	public static Properties getPropertiesByPro(FileReader reader) throws IOException {
		Properties properties = new Properties();
		properties.load(reader);
		return properties;
	}
}
