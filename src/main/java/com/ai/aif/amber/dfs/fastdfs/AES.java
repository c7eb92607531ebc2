/*
 * Symmetric AES cipher in CBC mode with PKCS5 padding, implementing ISecurity for byte arrays and
 * hex strings. The constructor turns a key string into a 128-bit AES key and builds one encrypt
 * Cipher and one decrypt Cipher, both using the shared IV. encode and decode wrap encrypt and
 * decrypt with SecurityUtils hex conversion.
 */
package com.ai.aif.amber.dfs.fastdfs;

import com.ai.aif.amber.dfs.fastdfs.inter.ISecurity;

import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

public class AES implements ISecurity{

	private static String strDefaultKey="CHANGE_ME_DEFAULT_KEY";
	/**
	 * One IV is shared by all instances, so a decrypt cipher built in another instance from the
	 * same key can reverse an encryption.
	 */
	private static byte[] iv = { (byte) 244, '#', (byte) 231, 'A', '-', (byte) 169, '_', (byte) 234, (byte) 241, '-', '7', (byte) 190, ' ', 1, 'T', '7' };
    private static AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
	
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;
    
    public AES() throws Exception{
    	this(strDefaultKey);
    }
    
    /**
     * Builds the encrypt and decrypt ciphers from the given key.
     * 
     * @throws Exception
     */
    public AES(String strKey) throws Exception {
    	// The key bytes use the platform default charset, so for non-ASCII keys the derived key
    	// can differ between JVMs with different default charsets.
    	Key key = getKey(strKey.getBytes());
    	encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    	encryptCipher.init(Cipher.ENCRYPT_MODE, key,paramSpec);
    	decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    	decryptCipher.init(Cipher.DECRYPT_MODE, key,paramSpec);
    }
    
    private Key getKey(byte[] keyValue) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        //128-bit key seeded with the key bytes
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // The AES key comes from this seeded generator, not from the key bytes directly.
        // Decrypting data from another instance works only if the same seed yields the same key.
        random.setSeed(keyValue);
        kgen.init(128, random);
        return kgen.generateKey();
    }
    
	@Override
	public byte[] encrypt(byte[] sourceArray) throws Exception {
		return encryptCipher.doFinal(sourceArray);
	}

	@Override
	public String encode(String source) throws Exception {
		return SecurityUtils.byte2Hex(encrypt(source.getBytes()));
	}

	@Override
	public byte[] decrypt(byte[] encryptArray) throws Exception{
		return decryptCipher.doFinal(encryptArray);
	}

	@Override
	public String decode(String encrypt) throws Exception {
		return new String(decrypt(SecurityUtils.hex2Byte(encrypt)));
	}
	
	public static void main(String[] args) throws Exception{
		String imsi="sample-text";
		String str=new AES().encode(imsi);
		System.out.println("encrypt text:"+str);
		System.out.println("decrypt text:"+new AES().decode(str));
	}
}
