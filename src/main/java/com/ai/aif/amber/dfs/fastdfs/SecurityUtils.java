/*
 * Converts bytes to lowercase hex and back with Guava; hex2Byte lowercases its input first, so
 * upper and lower case hex both decode.
 */
package com.ai.aif.amber.dfs.fastdfs;

import com.google.common.io.BaseEncoding;

/**
 * Hex conversion for the encrypted bytes.
 */
public final class SecurityUtils {

	private SecurityUtils() {
	}

	public static String byte2Hex(byte[] bytes) {
		return BaseEncoding.base16().lowerCase().encode(bytes);
	}

	public static byte[] hex2Byte(String hex) {
		return BaseEncoding.base16().lowerCase().decode(hex.toLowerCase());
	}
}
