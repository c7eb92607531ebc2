package com.ai.aif.amber.monitor;

/**
 * 远程配置加载接口.
 * 
 */
public interface RemoteConfLoader {
	/**
	 * 获取远程配置信息
	 * @param serviceId 服务ID
	 * @param fileName  文件名称
	 * @return
	 * @throws Exception
	 */
	String getRemoteConfByIns(String serviceId,String fileName) throws Exception;
	
}
