/*
 * Parses key=value text from a Reader into a new Properties; the caller keeps ownership of the
 * reader, and read errors propagate.
 */
package com.ai.aif.amber.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * 读取属性文件
 */
public final class PropertyLoadUtil {

	private PropertyLoadUtil() {
	}

	public static Properties getPropertiesByPro(Reader reader) throws IOException {
		Properties properties = new Properties();
		properties.load(reader);
		return properties;
	}
}
