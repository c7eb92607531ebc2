/*
 * Signs configuration text with MD5; for example "abc" gives 900150983cd24fb0d6963f7d28e17f72, as
 * UtilTest checks.
 */
package com.ai.aif.amber.util.encrypt;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * 数据签名
 */
public final class EncryptionUtil {

    private EncryptionUtil() {
    }

    /**
     * UTF-8字节的MD5, 小写十六进制
     */
    @SuppressWarnings("deprecation")
    public static String md5(String source) {
        return Hashing.md5().hashString(source, StandardCharsets.UTF_8).toString();
    }
}
