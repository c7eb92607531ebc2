/*
 * Maps a configuration file name to the node name its data is stored under. Entries put through
 * addDynamicConfig take precedence. Otherwise the name is looked up in the relationinfo JSON,
 * which is fetched through AmberListener's loader once and then kept in CacheMapManager.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JsonToList;
import com.ai.aif.amber.util.SysConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取配置文件与存放到ZK上的映射关系
 */
public final class GetRelationNode {

    private static final Logger LOG = LoggerFactory.getLogger(GetRelationNode.class);
    /**
     * Static, so a mapping added here applies to every caller until clearDynamicConfig empties it.
     */
    private static final Map<String, String> dynamicConfigMap = new HashMap<String, String>();

    private GetRelationNode() {
    }

    public static void addDynamicConfig(String config, String distConfig) {
        dynamicConfigMap.put(config, distConfig);
    }

    public static String getDynamicConfig(String config){
        String newPath = dynamicConfigMap.get(config);
        // An unmapped name, or one mapped to an empty string, returns the name itself.
        if(StringUtils.isEmpty(newPath)){
            newPath = config;
        }
        return newPath;
    }

    public static void clearDynamicConfig(){
        dynamicConfigMap.clear();
    }


    /**
     * 根据文件名获取ZK文件
     * config:本地配置
     * 映射后的Znode名称
     */
    public static String getZkNodeName(String fileName) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetRelationZnode.getZkNodeName called, fileName = [{}]", fileName);
        }
        String returnDistPath = fileName;
        // The relation node itself is never remapped.
        if ("relationinfo".equals(fileName)) {
            return fileName;
        }
        if (dynamicConfigMap.containsKey(fileName)) {
            return dynamicConfigMap.get(fileName);
        }
        String json;
        try {
            if (CacheMapManager.getCache("relationinfo") == null) {
                //获得注册中心对应的ZK关系信息
                json = AmberListener.getLoader().getRemoteConfByIns("relationinfo");
                CacheMapManager.addCache("relationinfo", json);
            } else {
                json = String.valueOf(CacheMapManager.getCache("relationinfo"));
            }
        } catch (Exception ex) {
            LOG.warn("加载注册中心关系节点失败");
            // A load failure is not cached, so the next call tries the remote read again; with
            // "[]" the name maps to itself.
            json = "[]";
        }
        List<Map<String, Object>> ls = JsonToList.jsonTolistKeyMaps(json);
        //获取文件名和ZKNode的映射关系
        if (ls != null && !ls.isEmpty()) {
            // There is no break, so when several entries match, the last one's dist_path wins.
            // Example: with APP_MID "A", an entry {path:"db.properties", m_id:"A",
            // dist_path:"db1"} maps db.properties to db1, while an m_id of "B" leaves
            // db.properties unchanged.
            for (int i = 0; i < ls.size(); i++) {
                Map<String, Object> rMap = ls.get(i);
                // Each entry must carry path and m_id; a missing key makes toString throw out of
                // this method.
                String path = rMap.get("path").toString();
                String mId = rMap.get("m_id").toString();
                //根据组件ID 和文件名 匹配
                if (SysConfig.APP_MID.equals(mId) && path.equals(fileName)) {
                    returnDistPath = rMap.get("dist_path").toString();
                }
            }
        }
        if (LOG.isInfoEnabled()) {
            LOG.debug("GetRelationZnode.getZkNodeName finished, config=[{}], dist_path=[{}]", fileName, returnDistPath);
        }
        return returnDistPath;
    }

}
