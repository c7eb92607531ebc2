package com.ai.aif.amber.dfs.fastdfs;

/**
 * Encryption types for DFS content.
 */
public enum EncryptMethod {
	DES("DES"), AES("AES");

	private final String value;

	EncryptMethod(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
