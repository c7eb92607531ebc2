/*
 * Keeps one shared ZooKeeper client that loads configuration for this application instance and
 * watches it for changes, and it registers the instance's machine and application nodes. A
 * registered listener is wrapped in an adapter that is attached to its ZooKeeper node. Each config
 * node stores a version prefix of SysConfig.LEFT_TRIM_SIZE characters and then either a DFS file
 * ID or, for relationinfo, the content itself. Two maps keyed by the caller's listener track the
 * watched path and the adapter. These maps let removeListener, removeAllListener and updateMacInfo
 * find every registration. Every method uses the static client, which the private constructor
 * sets, so getInstance must run first.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.dfs.DfsFactory;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.amber.util.encrypt.EncryptionUtil;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZkClientMonitorAndLoader implements RemoteConfLoader, ZkConfMonitor {
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * instance to another thread.
     */
    private static volatile ZkClientMonitorAndLoader instance;
    private final static Logger LOG = LoggerFactory.getLogger(ZkClientMonitorAndLoader.class);

    /**
     * Maps each listener to the full ZooKeeper path it watches (basePath + distPath), which
     * removeListener needs to detach the adapter.
     */
    private Map<IAmbUpListener, String> listenersRecord = new ConcurrentHashMap<IAmbUpListener, String>();
    /**
     * One adapter per listener; addListener reuses it, so a second registration of the same
     * listener keeps the first adapter's fileName and distPath.
     */
    private Map<IAmbUpListener, IZkDataListenerAdapter> adaptersMapping = new ConcurrentHashMap<IAmbUpListener, IZkDataListenerAdapter>();
    /**
     * Static but assigned in the constructor, which runs once under the getInstance lock.
     */
    private static CuratorZkClient client;

    private ZkClientMonitorAndLoader() {
        // Uses the authenticated client only when both user and password are non-empty, otherwise
        // it connects anonymously to the same address.
        if (StringUtils.isNotEmpty(SysConfig.ZK_USER) && StringUtils.isNotEmpty(SysConfig.ZK_PWD)) {
            client = ZkClientHolder.getInstance(SysConfig.ZK_ADDRESS, new Passport(SysConfig.ZK_USER, SysConfig.ZK_PWD));
        }
        else {
            client = ZkClientHolder.getInstance(SysConfig.ZK_ADDRESS);
        }
    }

    public static ZkClientMonitorAndLoader getInstance() {
        if (instance == null) {
            synchronized (ZkClientMonitorAndLoader.class) {
                if (instance == null) {
                    instance = new ZkClientMonitorAndLoader();
                }
            }
        }
        return instance;
    }

    /**
     * 增加zookeeper变更的监听事件
     *
     * @param basePath 当前联动任务的根目录地址 比如examples/1402472926284-0
     * @param listener 监听事件的处理类
     * @param fileName 文件名称
     * @return 当前zk节点的配置值
     * @throws Exception 异常统一抛出
     */
    @Override
    public String addListener(String basePath, IAmbUpListener listener, String fileName) throws Exception {
        if (LOG.isInfoEnabled()) {
            LOG.info("添加监控, => {}", listener.getClass().getCanonicalName());
        }
        // An empty node name means the file has no configuration or no watch, so nothing is
        // registered and null is returned.
        String distPath = GetRelationNode.getZkNodeName(fileName);
        if (StringUtils.isEmpty(distPath)) {
            LOG.info("没有配置或者没有配置监听, =====> {}", fileName);
            return null;
        }
        listenersRecord.put(listener, basePath + distPath);

        // 增加监听事件
        IZkDataListenerAdapter listenerAdapter;
        if (adaptersMapping.containsKey(listener)) {
            listenerAdapter = adaptersMapping.get(listener);
        }
        else {
            // The adapter keeps the file and node names so that later change events and
            // removeAllListener can map back to the node.
            listenerAdapter = new IZkDataListenerAdapter(listener, fileName, distPath);
            adaptersMapping.put(listener, listenerAdapter);
        }
        // 加载zk节点值并注册监听, 前14位为版本号, 之后为文件ID
        byte[] data = client.getDataAndRegisterForeverListener(basePath + distPath, listenerAdapter);

        // 从dfs下载文件
        String configVal;
        // 如果是关联关系文件
        if ("relationinfo".equals(fileName)) {
            // The relationinfo content is stored directly in the node after the version prefix, so
            // no DFS download is made. If the node holds fewer characters than LEFT_TRIM_SIZE,
            // substring throws and the exception reaches the caller.
            configVal = new String(data, "utf-8").substring(SysConfig.LEFT_TRIM_SIZE);
        }
        else {
            String dfsId = new String(data, "utf-8").substring(SysConfig.LEFT_TRIM_SIZE);
            // For other files the text after the prefix is a DFS file ID, and the file body
            // downloaded for it is the configuration value.
            byte[] configData = DfsFactory.getInstance().doDownload(dfsId, null, null);
            configVal = new String(configData, "utf-8");
        }
        // 数据签名存储
        String newDataSign = EncryptionUtil.md5(configVal);
        // The MD5 of the loaded content is handed to the adapter as the current data signature for
        // the machine information it reports.
        listenerAdapter.updateMacInfo(newDataSign);

        return configVal;
    }

    public String getRemoteConfByIns(String path) {
        // Uses the same string as both the cache key path and the ZooKeeper sub-path.
        return getRemoteConfByIns(path, path);
    }

    @Override
    public String getRemoteConfByIns(String path, String distPath) {
        if(LOG.isDebugEnabled()){
        	LOG.debug("ZkClientMonitorAndLoader.getRemoteConfByIns called, path = [{}]", distPath);
        }
        String data;
        String basePath = PathCreator.getConfigPath();
        try {
            // 先从zk中取出文件ID
            String dfsId;
            try {
            	// Reads the client's cached copy of the node; a failure is wrapped and ends in the
            	// outer catch, which falls back to the local cache.
            	dfsId = new String(client.getCachedData(basePath + distPath), "utf-8");
            }catch (Exception ex){
            	throw new RuntimeException("获取分布式文件ID失败", ex);
            }

            // 前14位为版本号, 之后为文件ID
            if (StringUtils.isNotEmpty(dfsId) && dfsId.length() > SysConfig.LEFT_TRIM_SIZE) {
                dfsId = dfsId.substring(SysConfig.LEFT_TRIM_SIZE, dfsId.length());
            }
            else{
            	dfsId = "";
            }
            if(LOG.isDebugEnabled()){
            	LOG.debug("ZkClientMonitorAndLoader.getRemoteConfByIns called, dfsId = {}", dfsId);
            }
            // relationinfo文件不需要到dfs去取
            if (distPath.endsWith("relationinfo")) {
                data =  dfsId;
            }else{
            	// For non-relationinfo files the local cache is tried first, and DFS is contacted
            	// only when the cache returns an empty value.
            	data =  CacheMapManager.getCachedConfig(path, distPath);
            	//如果缓存中取不出，改为dfs中取
            	if(StringUtils.isEmpty(data)){
	            	try {
			            byte[] zkByte = DfsFactory.getInstance().doDownload(dfsId, null, null);
			            data =  new String(zkByte, "utf-8");
	            	}catch (Exception ex){
	            		throw new RuntimeException("获取分布式文件内容失败", ex);
	            	}
            	}
            }
            
            if(LOG.isDebugEnabled()){
            	LOG.debug("ZkClientMonitorAndLoader.getRemoteConfByIns finished, zkData = {}", data);
            }
        } catch (Exception ex) {
            LOG.error("获取远程配置失败", ex);
            // Any failure, including those wrapped above, returns whatever the local cache holds,
            // which may be empty or null.
            data = CacheMapManager.getCachedConfig(path, distPath);
        }
        if(LOG.isDebugEnabled()){
        	LOG.debug("ZkClientMonitorAndLoader.getRemoteConfByIns finished, data = [{}]", data);
        }
        return data;
    }

    /**
     * 判断当前实例是否属于该节点, 需要更新
     */
    public boolean isConfigUpdated(String distPath) {
        try {
            // The optional selectedmachine child lists, separated by semicolons, the machine IDs
            // that should take this update.
            String selectedMachine = PathCreator.getConfigPath() + distPath + "/selectedmachine";
            if (!client.isPathExist(selectedMachine)) {
                // A missing or empty list means the update applies to every instance.
                return true;
            }
            String data = new String(client.getCachedData(selectedMachine), "utf-8");
            if (StringUtils.isEmpty(data)) {
                return true;
            }
            // Example: "m1;m2" with APP_MID "m2" returns true, and "m1;;m3" returns false because
            // empty entries are skipped. Any exception also yields false.
            String[] machines = data.split(";");
            for (String machine : machines) {
                if (StringUtils.isNotEmpty(machine) && machine.equals(SysConfig.APP_MID)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LOG.error("判断节点是否需要更新失败", ex);
        }
        return false;
    }

    /**
     * 移除指定监听事件
     *
     * @param listener 待移除的监听事件
     */
    @Override
    public void removeListener(IAmbUpListener listener) {
        // 解除自定义监听事件使用
        if (listenersRecord.containsKey(listener)) {
            // Detaches the adapter from the path recorded at registration, then drops both map
            // entries.
            client.removeDataListener(listenersRecord.get(listener), adaptersMapping.get(listener));
            listenersRecord.remove(listener);
            adaptersMapping.remove(listener);
        } else {
            LOG.error("在注册的监听中未找到该监听事件!");
        }
        listenersRecord.remove(listener);
    }

    /**
     * 移除所有注册的监控事件
     */
    @Override
    public void removeAllListener() {
        // 删除所有的注册节点
        Iterator<Map.Entry<IAmbUpListener, IZkDataListenerAdapter>> it = adaptersMapping.entrySet().iterator();
        String distPath;
        IZkDataListenerAdapter listenerAdapter;
        while (it.hasNext()) {
            Map.Entry<IAmbUpListener, IZkDataListenerAdapter> entry = it.next();
            listenerAdapter = entry.getValue();
            distPath = listenerAdapter.getDistPath();
            // 如果不是relationinfo, 则删除注册节点
            if (!StringUtils.isEmpty(distPath) && !"relationinfo".equals(distPath)) {
                try {
                    String basePath = PathCreator.getConfigPath();
                    // The machine node sits under the config node and is named by
                    // SysConfig.APP_MID.
                    String machinePath = basePath + distPath + "/" + SysConfig.APP_MID;
                    if (client.isPathExist(machinePath)) {
                        client.delete(machinePath);
                        LOG.info(" ==> {} 注销注册监听成功，注销客户端成功", machinePath);
                    }
                } catch (Exception e) {
                    // A delete failure is only logged, so the watch below is still removed and the
                    // loop goes on.
                    LOG.error("删除注册机器节点失败", e);
                }
                client.removeDataListener(listenersRecord.get(entry.getKey()), listenerAdapter);
            } else {
                client.removeDataListener(listenersRecord.get(entry.getKey()), listenerAdapter);
            }
        }
        adaptersMapping.clear();
        listenersRecord.clear();
    }

    /**
     * 添加机器节点信息
     *
     * @param path    path
     * @param machineId machineId
     * @param info    info
     * @return 1/0
     */
    @Override
    public String addMachineInfo(String path, String machineId, String info) {
        String fullPath = "";
        try {
            fullPath = path + "/" + machineId;
            // An existing node is deleted before creation so that the new data replaces it instead
            // of the create failing on an existing path. The node is ephemeral and disappears when
            // the client session ends.
            if (client.isPathExist(fullPath)) {
                client.delete(fullPath);
            }
            client.createEphemeral(fullPath, false, info.getBytes("utf-8"));
            // Returns the strings "1" for success and "0" for failure, not a boolean.
            return  "1";
        } catch (Exception e) {
            LOG.error(fullPath + info + ", 回写注册机器信息失败!", e);
        }
        return "0";
    }

    /**
     * Returns "" when the node is absent, holds no bytes or cannot be read.
     */
    public String getMachineInfo(String path, String machineId){
        String fullPath = "";
        String data = "";
        try {
            fullPath = path + "/" + machineId;
            if (client.isPathExist(fullPath)) {
                byte[] machineData = client.getCachedData(fullPath);
                if(machineData != null && machineData.length > 0) {
                    data = new String(machineData, "utf-8");
                }
            }
        } catch (Exception e) {
            LOG.error(fullPath + ", 获取注册机器信息失败!", e);
        }
        return data;
    }
    
    /**
     * 应用启动时，向zookeeper注册当前启动的应用服务节点
     *
     * @param ipAddress ipAddress
     * @return 1/0
     */
    public String registerAppNode(String ipAddress) {
        Gson gson = new GsonBuilder().create();
        String appNodePath = PathCreator.getAppNodePath();
        String registerPath = "";
        try {
            // Builds a JSON object with APP_ID, ENV_ID and IP_ADDRESS, stored under the app node
            // path in a child named by the IP address.
            Map<String, String> appNodeMap = new HashMap<String, String>();
            appNodeMap.put("APP_ID", SysConfig.APP_NAME);
            appNodeMap.put("ENV_ID", SysConfig.APP_ENV);
            appNodeMap.put("IP_ADDRESS", ipAddress);
            String nodeJson = gson.toJson(appNodeMap);

            registerPath = appNodePath + "/" + ipAddress;
            // As in addMachineInfo, an existing node for the same IP is replaced, and the
            // ephemeral node is removed when the session ends.
            if (client.isPathExist(registerPath)) {
                client.delete(registerPath);
            }
            client.createEphemeral(registerPath, false, nodeJson.getBytes("utf-8"));
            return "1";
        } catch (Exception e) {
            LOG.error("注册应用节点信息失败, registerPath = " + registerPath, e);
        }
        return "0";
    }

    /**
     * 更新所有节点信息
     */
    public void updateMacInfo() {
        if (LOG.isInfoEnabled()) {
            LOG.info("回写所有客户端节点信息开始");
        }
        Iterator<Map.Entry<IAmbUpListener, IZkDataListenerAdapter>> it = adaptersMapping.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<IAmbUpListener, IZkDataListenerAdapter> entry = it.next();
            IZkDataListenerAdapter listener = entry.getValue();
            if (LOG.isDebugEnabled()) {
                LOG.debug("回写所有客户端节点: {}", listener.getDistPath());
            }
            listener.updateMacInfo();
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("回写所有客户端节点信息完成");
        }
    }
}
