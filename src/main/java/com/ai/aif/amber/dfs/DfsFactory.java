/*
 * Chooses a distributed file store from the tracker settings in SysConfig and forwards uploads and
 * downloads to it.
 */
package com.ai.aif.amber.dfs;

import com.ai.aif.amber.dfs.aifs.AifsDfsFactory;
import com.ai.aif.amber.dfs.fastdfs.FastDfsFactory;
import com.ai.aif.amber.dfs.iterf.IDfsFactory;
import com.ai.aif.amber.util.SysConfig;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DfsFactory implements IDfsFactory {

    private static Logger LOG = LoggerFactory.getLogger(DfsFactory.class);

    /**
     * FastDFS wins when both tracker settings are present; with neither set this returns null. The
     * settings are read on every call, so a change in SysConfig takes effect on the next call.
     */
    public static IDfsFactory getInstance() {

        String fastDfsConnectStr = SysConfig.FAST_DFS_TRACKER_SERVER;

        String aifsDfsConnectStr = SysConfig.AIFS_DFS_TRACKER_SERVER;

        if (StringUtils.isNotEmpty(fastDfsConnectStr)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("返回 fast dfs 分布式文件系统实例");
            }
            return FastDfsFactory.getInstance();
        } else if (StringUtils.isNotEmpty(aifsDfsConnectStr)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("返回 dfs dfs 分布式文件系统实例");
            }
            return AifsDfsFactory.getInstance();
        }

        return null;

    }

    public static boolean useDfs() {

        String fastDfsConnectStr = SysConfig.FAST_DFS_TRACKER_SERVER;

        String aifsDfsConnectStr = SysConfig.AIFS_DFS_TRACKER_SERVER;

        // True exactly when getInstance would return a non-null factory.
        return StringUtils.isNotEmpty(fastDfsConnectStr) || StringUtils.isNotEmpty(aifsDfsConnectStr);
    }

    @Override
    public String doUpload(String content, String fileName) throws Exception {
        // Each call resolves the backing factory afresh; when no store is configured the upload is
        // skipped and null is returned instead of an exception.
        IDfsFactory inst = getInstance();
        if (inst != null) {
            return inst.doUpload(content, fileName);
        } else {
            return null;
        }
    }

    @Override
    public String doUpload(String content, String fileName, String encryptType, String strDefaultKey) throws Exception {
        IDfsFactory inst = getInstance();
        if (inst != null) {
            return inst.doUpload(content, fileName, encryptType, strDefaultKey);
        } else {
            return null;
        }
    }

    @Override
    public byte[] doDownload(String dfsId, String encryptType, String strDefaultKey) throws Exception {
        // The encryption type and key go unchanged to the chosen store, and null comes back when
        // no store is configured.
        IDfsFactory inst = getInstance();
        if (inst != null) {
            return inst.doDownload(dfsId, encryptType, strDefaultKey);
        } else {
            return null;
        }
    }
}
