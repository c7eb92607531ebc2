package com.ai.aif.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.amber.dfs.DfsFactory;
import com.ai.aif.amber.dfs.iterf.IDfsFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: files stored in and fetched from FastDFS, plain and encrypted.
 */
public class DfsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        TestEnv.start();
    }

    @Test
    public void uploadThenDownload() throws Exception {
        assertTrue(DfsFactory.useDfs());
        IDfsFactory dfs = DfsFactory.getInstance();
        String id = dfs.doUpload("plain text", "notes.txt");
        // The id also serves as the failure message, so a mismatch shows what came back.
        assertTrue(id, id.matches("group1/.+\\.txt"));
        assertEquals("plain text", new String(dfs.doDownload(id, null, null), "utf-8"));
        // Appending x yields an id the server lacks; the client returns null rather than throwing.
        assertNull("an unknown id fails", dfs.doDownload(id + "x", null, null));
    }

    @Test
    public void encryptedWithKeyAndReversedOnDownload() throws Exception {
        IDfsFactory dfs = new DfsFactory();
        for (String method : new String[] {"DES", "AES"}) {
            String id = dfs.doUpload("secret text", "s.txt", method, "key-1");
            assertNotEquals(method, "secret text", new String(dfs.doDownload(id, null, null), "utf-8"));
            assertEquals(method, "secret text", new String(dfs.doDownload(id, method, "key-1"), "utf-8"));
        }
    }
}
