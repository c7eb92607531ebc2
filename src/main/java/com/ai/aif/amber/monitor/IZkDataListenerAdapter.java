/*
 * Reacts to changes of a ZooKeeper config node by fingerprinting the new data with MD5. It then
 * obtains the config either inline from the node or by downloading it from DFS, caches it under
 * filePath and passes it to the IAmbUpListener to reload. After each change, or when updateMacInfo
 * is called directly, it writes a MachineBean holding the last applied fingerprint and update
 * time. That record goes under the config path plus distPath for this application's id.
 * oldDataSign is the state both paths share.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.bean.MachineBean;
import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.dfs.DfsFactory;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.amber.util.encrypt.EncryptionUtil;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to ZK node changes, reloads the configuration through the listener
 * and writes this machine's state back to ZK.
 */
public class IZkDataListenerAdapter implements DataChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(IZkDataListenerAdapter.class);
    /**
     * MD5 of the last config that was reloaded successfully, or one seeded through
     * updateMacInfo(String). Null means nothing has been applied yet, which forces the next
     * reload.
     */
    private String oldDataSign;
    private IAmbUpListener listener;
    private String filePath;
    private String distPath;
    private String updateTime;
    
    IZkDataListenerAdapter(IAmbUpListener listener,String filePath,String distPath) {
    	 if (listener == null) {
             throw new IllegalArgumentException("cant register a null listener to this adapter");
         }
         this.listener = listener;
         this.filePath = filePath;
         this.distPath = distPath; 
	}

    public void nodeChanged(String dataPath, DataCache.NodeData nodeData) throws Exception {
        // A null nodeData means the node is gone; nothing is reloaded and no machine info is
        // written.
        if (nodeData == null) {
        	if (LOG.isInfoEnabled()) {
                LOG.info("\u8282\u70b9\u88ab\u5220\u9664, \u8282\u70b9\u8def\u5f84 = [{}]", dataPath);
            }
            return;
        }
        Long startTime = System.currentTimeMillis();
        String data = new String(nodeData.getData(), "utf-8");
        if(LOG.isDebugEnabled()){
            LOG.debug("ZkDataListenerAdapter.nodeChanged called, \u6ce8\u518c\u8def\u5f84 = [{}], \u6570\u636e = [{}]", nodeData.getPath(), data);
        }
        // The first SysConfig.LEFT_TRIM_SIZE characters are a header left out of the fingerprint;
        // data shorter than that makes substring throw here.
        String newDataSign = EncryptionUtil.md5(data.substring(SysConfig.LEFT_TRIM_SIZE));
        // Without a listened path the method returns before updateTime is set or anything is
        // written back.
        if (StringUtils.isEmpty(distPath)) {
        	LOG.info("\u5f53\u524d\u670d\u52a1\u5668\u6ca1\u6709\u76d1\u542c\u914d\u7f6e, \u76d1\u542c\u8def\u5f84 = [{}]", distPath);
        	return;
        }
        //only reload when the path is listened to and the data sign changed
        if (AmberListener.getLoader().isConfigUpdated(distPath)
				&& (oldDataSign == null || !oldDataSign.equals(newDataSign))) {
			LOG.info("\u6570\u636e\u53d1\u751f\u53d8\u5316, \u76d1\u542c\u8def\u5f84 = [{}]", nodeData.getPath());
			InputStream ins = null;
			try {
				if (dataPath.endsWith("relationinfo")) {// the node holds the config itself after a 14-character header
					String configData = data.substring(SysConfig.LEFT_TRIM_SIZE);
					CacheMapManager.addCache(filePath, configData);
					ins = new ByteArrayInputStream(configData.getBytes("utf-8"));
				} else {// the node holds a DFS id after a 14-character header
					String dfsId = data.substring(SysConfig.LEFT_TRIM_SIZE);
					byte[] configData = DfsFactory.getInstance().doDownload(dfsId, null, null);
					CacheMapManager.addCache(filePath, new String(configData,"utf-8"));
					newDataSign = EncryptionUtil.md5(new String(configData,"utf-8"));// the sign is of the content, as addListener stores it
					ins = new ByteArrayInputStream(configData);
				}
				// The stream holds the whole config in memory and is closed in finally after
				// reload returns.
				listener.reload(ins);
				// The sign advances only after reload succeeds. If the download or reload throws,
				// the old sign stays and the same data is tried again on the next event.
				oldDataSign=newDataSign;
			} catch (Exception ex) {
				LOG.error("\u8c03\u7528\u4e1a\u52a1\u56de\u8c03\u7c7b\u5931\u8d25", ex);
			} finally {
				IOUtils.closeQuietly(ins);
			}
        }
        if(LOG.isDebugEnabled()){
            Long endTime = System.currentTimeMillis();
            LOG.debug("ZkDataListenerAdapter.nodeChanged finished, \u6ce8\u518c\u8def\u5f84 = [{}], \u8017\u65f6 = [{} millisecond]", nodeData.getPath(), (endTime - startTime));
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// updateTime is reset on every non-null event with a listened path, even when no reload
		// took place. updateMacInfo later restores the stored time if the fingerprint is
		// unchanged.
		updateTime = dateFormat.format(new Date());
        updateMacInfo();
    }

    public String getDistPath() {
		return distPath;
	}
    
    public void updateMacInfo(String md5){
    	this.oldDataSign=md5;
    	this.updateMacInfo();
    }
    
    public void updateMacInfo(){
    	// updateTime is filled in on first use, so a record written before any node event still
    	// carries a time.
    	if (StringUtils.isEmpty(updateTime)) {
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		updateTime=dateFormat.format(new Date());
		}
    	MachineBean bean=new MachineBean();
    	bean.setOk(true);
    	bean.setData(updateTime);
    	bean.setMd5(oldDataSign); 
		if(StringUtils.isEmpty(distPath)){
			return;
		}
		//回写ZK
		String basePath=PathCreator.getConfigPath();
		try {
			if("relationinfo".equals(filePath))//关联配置信息不存在md5回写操作.
				return;
			// 第一步，先从zk中读取点
			Gson gson=new GsonBuilder().create();
			String machineData=ZkClientMonitorAndLoader.getInstance().getMachineInfo(basePath + distPath, SysConfig.APP_MID);
			if(StringUtils.isNotEmpty(machineData)){
				//已经存在数据,进行合并。
				MachineBean oldBean=gson.fromJson(machineData, MachineBean.class);
				if(null!=oldBean){
					// Keeping the stored time when fingerprints match makes the record's time mark
					// the last real config change; for example, a repeated event with the same MD5
					// keeps the earlier time.
					if(StringUtils.isNotEmpty(oldBean.getMd5())  && oldBean.getMd5().equals(oldDataSign)){//MD5一样，没有更新，将旧的时间拿出来。
						bean.setData(oldBean.getData());
					}
				}
			}
			String addResult = ZkClientMonitorAndLoader.getInstance().addMachineInfo(basePath + distPath, SysConfig.APP_MID, gson.toJson(bean));
			// The result "1" is logged as success and any other result as failure. Exceptions from
			// ZK access are logged and not rethrown.
			if ("1".equals(addResult)) {
		           if (LOG.isInfoEnabled()) {
		               LOG.info("注册监听成功，回写客户端成功, ==> {}", filePath);
		           }
			} else {
			   if (LOG.isInfoEnabled()) {
				   LOG.info("注册监听失败，回写客户端失败, ==> {}", filePath);
			   }
			}
		} catch (Exception e) {
			LOG.error("回写ZK，告知注册更新失败", e);
		}
    }
}
