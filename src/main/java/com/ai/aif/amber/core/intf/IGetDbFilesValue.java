/*
 * Declares lookups of configuration by key, returned as JSON text, a list of row maps, or a typed
 * array built through an IDbCommander.
 */
package com.ai.aif.amber.core.intf;

import java.util.List;
import java.util.Map;

public interface IGetDbFilesValue {

    String getDBFileByJson(String key);

    /**
     * @param key 编译对应关系的编码名称
     */
    List<Map<String, Object>> getDBFileByList(String key);

    /**
     * 根据配置编码，加载配置并组装成指定类型的数组
     *
     * @param key 配置编码
     */
    <T> T[] getDBConfig(String key, Class<T> className, IDbCommander<T> dbCommander) throws Exception;


    void setFieldMap(Map<String, String> fieldMap);

}
