/*
 * Checks the ciphers, the settings lookup and small helpers. Each cipher must decode text encoded
 * by a separate instance built from the same key string, and the output AES.main prints is
 * captured by swapping System.out. Settings resolve from a system property before the environment,
 * and required keys throw when absent.
 */
package com.ai.aif.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.amber.dfs.fastdfs.AES;
import com.ai.aif.amber.dfs.fastdfs.DES;
import com.ai.aif.amber.dfs.fastdfs.FastDfsFactory;
import com.ai.aif.amber.util.IpUtil;
import com.ai.aif.amber.util.JsonToList;
import com.ai.aif.amber.util.StringUtil;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.amber.util.encrypt.EncryptionUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 11, 13 and 15: encryption, settings and helpers.
 */
public class UtilTest {

    @BeforeClass
    public static void startServers() throws Exception {
        TestEnv.start();
    }

    @Test
    public void textEncodedByOneInstanceDecodesInAnother() throws Exception {
        String encoded = new AES("key-1").encode("secret text");
        assertEquals("secret text", new AES("key-1").decode(encoded));
        // Another AES key must give different ciphertext for the same text.
        assertNotEquals(encoded, new AES("key-2").encode("secret text"));
        assertEquals("secret text", new DES("key-1").decode(new DES("key-1").encode("secret text")));
        try {
            // DES text must not decode under another key; the expected failure is caught.
            new DES("key-2").decode(new DES("key-1").encode("secret text"));
            fail("another key must not decode");
        } catch (Exception expected) {
            // bad padding
        }
    }

    @Test
    public void aesMainPrintsItsTextBack() throws Exception {
        // System.out is restored in finally, so later output is unaffected even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "utf-8"));
        try {
            AES.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("utf-8"), printed.toString("utf-8").contains("decrypt text:sample-text"));
    }

    @Test
    public void settingsComeFromPropertyThenEnvironmentThenFile() {
        assertEquals("amber-test", SysConfig.APP_NAME);
        // The test run is expected to supply from-env for amber.probe through the environment.
        assertEquals("from-env", SysConfig.getConfig("amber.probe", true));
        System.setProperty("amber.probe", "from-property");
        try {
            assertEquals("from-property", SysConfig.getConfig("amber.probe", true));
        } finally {
            System.clearProperty("amber.probe");
        }
        // A missing optional key gives an empty string, while a missing required key throws.
        assertEquals("", SysConfig.getConfig("no.such.key", false));
        try {
            SysConfig.getConfig("no.such.key", true);
            fail("a missing required key throws");
        } catch (RuntimeException expected) {
            // required
        }
        assertEquals(IpUtil.getLocalIp(), SysConfig.APP_MID);
        assertEquals("x.cb,com.ai.aif.amber.callback", SysConfig.APP_CALLBACK_PATH);
    }

    @Test
    public void helpers() {
        List<Map<String, Object>> list = JsonToList.jsonTolistKeyMaps("[{\"path\":\"a\",\"n\":1}]");
        assertEquals("a", list.get(0).get("path"));
        // Gson parses JSON numbers in untyped maps as Double, so 1 becomes 1.0.
        assertEquals(1.0, list.get(0).get("n"));
        assertEquals(list, JsonToList.jsonTolistKeyMaps(JsonToList.listKeyMapsToJson(list)));
        // Malformed JSON gives an empty list instead of an exception.
        assertEquals(Collections.emptyList(), JsonToList.jsonTolistKeyMaps("{not json"));

        // contains matches whole comma-separated items: ab is one item, b is only part of one, and
        // empty text has none.
        assertTrue(StringUtil.contains("a,ab,c", "ab", ","));
        assertFalse(StringUtil.contains("a,ab,c", "b", ","));
        assertFalse(StringUtil.contains("", "b", ","));

        assertEquals("0", FastDfsFactory.readableFileSize(0));
        // 1536 bytes is 1.5 times 1024, shown with one decimal and the KB unit, while zero prints
        // as plain 0.
        assertEquals("1.5 KB", FastDfsFactory.readableFileSize(1536));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionUtil.md5("abc"));
    }
}
