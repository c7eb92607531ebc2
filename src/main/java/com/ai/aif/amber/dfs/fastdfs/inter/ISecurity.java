package com.ai.aif.amber.dfs.fastdfs.inter;

/**
 * Symmetric encryption contract, implemented by DES/AES.
 */
public interface ISecurity {
	byte[] encrypt(byte[] sourceArray) throws Exception;
	
	byte[] decrypt(byte[] sourceArray) throws Exception;
	
	//encrypts a string and returns it hex encoded
	String encode(String source) throws Exception;
	
	//decrypts a hex encoded string
	String decode(String encrypt) throws Exception;
	
}
