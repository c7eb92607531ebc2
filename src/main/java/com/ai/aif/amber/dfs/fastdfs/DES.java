/*
 * Encrypts DFS content with DES and gives hex string forms through SecurityUtils. The constructor
 * derives one key from the key string and prepares both ciphers, so encode and decode are ready at
 * once. Decode reverses encode only when the same key string is used.
 */
package com.ai.aif.amber.dfs.fastdfs;

import com.ai.aif.amber.dfs.fastdfs.inter.ISecurity;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class DES implements ISecurity{

    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;
    
    /**
     * Builds the encrypt and decrypt ciphers from the given key.
     * 
     * @throws Exception
     */
    public DES(String strKey) throws Exception {
    	Key key = getKey(strKey.getBytes());
    	// Plain "DES" uses the provider's default mode and padding; UtilTest expects decoding with
    	// a wrong key to fail.
    	encryptCipher = Cipher.getInstance("DES");
    	encryptCipher.init(Cipher.ENCRYPT_MODE, key);
    	decryptCipher = Cipher.getInstance("DES");
    	decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }
    
    private Key getKey(byte[] keyValue) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("DES");
        //56-bit key seeded with the key bytes
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // Seeding before any output ties the generated key to the key bytes, which UtilTest relies
        // on when a new instance decodes another instance's text.
        random.setSeed(keyValue);
        kgen.init(56, random);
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
}
