/*
 * Uploads string content to FastDFS and downloads it back as bytes, with optional DES or AES
 * encryption keyed by a caller-supplied string. A single instance is created in a static
 * initializer. Its init builds an fdfs client config from SysConfig values, writes it to a
 * temporary file and hands the path to ClientGlobal. Each upload or download opens its own tracker
 * connection, does one operation and closes the servers in finally. The DFS id from upload is the
 * group name and remote file name joined by "/", and download splits it back at the first "/".
 */
package com.ai.aif.amber.dfs.fastdfs;

import com.ai.aif.amber.dfs.iterf.IDfsFactory;
import com.ai.aif.amber.util.SysConfig;
import com.google.common.io.Files;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DFS factory backed by FastDFS.
 */
public final class FastDfsFactory implements IDfsFactory  {
	 private Logger LOG = LoggerFactory.getLogger(this.getClass());
	
	 private static FastDfsFactory instance = null;
	 /**
	  * Set only after ClientGlobal.init succeeds; while false, each getInstance call retries init.
	  */
	 private boolean bInit = false;
	 
	 static {
		 instance=new FastDfsFactory();
	 }
	 
	 private FastDfsFactory(){
		 init();
	 }
	 
    public static FastDfsFactory getInstance(){
       if(null == instance){
           instance = new FastDfsFactory();
       }
       // init is synchronized and returns at once when bInit is set, so calling it here costs
       // little but lets a failed startup configuration be retried.
       instance.init();
       return instance;
    }
    
    
    /**
	 * Uploads the content without encryption.
		* @param content file content
		* @param fileName file name, its extension is used for the stored file
		* @return dfs id
		* @throws Exception
	 */
	public String doUpload(String content,String fileName)throws Exception{
		return doUpload(content,fileName,null,null);
	}
	
	/**
	 * Uploads the content, optionally encrypted with DES or AES.
		* @param content file content
		* @param fileName file name, its extension is used for the stored file
		* @return dfs id
		* @throws Exception
	 */
	public String doUpload(String content,String fileName,String encryptType,String strDefaultKey)throws Exception{
		String dfsId;
		TrackerServer trackerServer=null;
		StorageServer storageServer=null;
		try{
			TrackerClient tracker=new TrackerClient();
			trackerServer=tracker.getConnection();
			storageServer=tracker.getStoreStorage(trackerServer);
			StorageClient client=new StorageClient(trackerServer,storageServer);
			byte[] data=content.getBytes();
			// A null or unmatched encryptType uploads the raw bytes of content, encoded with the
			// platform default charset.
			if(EncryptMethod.DES.getValue().equals(encryptType)){
				data=new DES(strDefaultKey).encrypt(data);
			}else if(EncryptMethod.AES.getValue().equals(encryptType)){
				data=new AES(strDefaultKey).encrypt(data);
			}
			// Only the extension of fileName reaches FastDFS; for example "report.txt" gives
			// "txt", and a name without a dot gives an empty extension.
			String[] results=client.upload_file(null, data, Files.getFileExtension(fileName), null);
			if(null==results||2!=results.length){
				LOG.error("Upload file [{}] fail.",fileName);
				throw new Exception("Upload file [{"+fileName+"}] fail.");
			}
			// For results {"group1", "M00/00/00/abc.txt"} the id is "group1/M00/00/00/abc.txt",
			// which doDownload splits back apart.
			dfsId=results[0]+"/"+results[1];
		}catch(Exception e){
			LOG.error("\u4e0a\u4f20\u5931\u8d25\uff1a", e);
			// The exception is logged and rethrown, so callers see the original failure; the
			// finally block still closes both servers.
			throw e;
		}finally{
			if (storageServer != null) {
				try{
					storageServer.close();
				}catch(Exception e){
					LOG.error(" storage server close error:", e);
				}
			}
			if (trackerServer != null) {
				try{
					trackerServer.close();
				}catch(Exception e){
					LOG.error(" tracker server close error:", e);
				}
			}
		}
		return dfsId;
	}
	
	public byte[] doDownload(String dfsId)throws Exception{
		return doDownload(dfsId,null,null);
	}
    
	/**
	 * Downloads the file content, decrypting it when a type and key are given.
    * @return
    * @throws Exception
    */
	public byte[] doDownload(String dfsId,String encryptType,String strDefaultKey)throws Exception{
		TrackerServer trackerServer=null;
		StorageServer storageServer=null;
		TrackerClient tracker=new TrackerClient();
		try{
			trackerServer=tracker.getConnection();
			// No storage server is looked up here, so storageServer stays null and the finally
			// block only closes the tracker connection.
			StorageClient client=new StorageClient(trackerServer,storageServer);
			// The group is everything before the first "/" and the remote name is everything after
			// it. An id without "/" makes indexOf return -1, and substring then throws.
			String groupName=dfsId.substring(0,dfsId.indexOf("/"));
			byte[] data=client.download_file(groupName, dfsId.substring(groupName.length()+1));
			//retry once when the first download returns nothing
			if(data==null||data.length==0){
				if(LOG.isInfoEnabled()){
					LOG.info("----dfsId:"+dfsId+"------\u7b2c\u4e00\u6b21data\u6570\u7ec4\u957f\u5ea6\u4e3a\u7a7a");
				}
				data=client.download_file(groupName, dfsId.substring(groupName.length()+1));
			}
			
			if(LOG.isInfoEnabled()){
				LOG.info("----dfsId:"+dfsId+"------\u89e3\u5bc6\u524ddata\u6570\u7ec4\u957f\u5ea6\uff1a"+(data==null?"\u6570\u636e\u4e3a\u7a7a":data.length));
			}
			// Decryption needs both a matching type and a non-blank key. Otherwise the bytes are
			// returned as stored, which may be null if both download attempts returned nothing.
			if(EncryptMethod.DES.getValue().equals(encryptType)&&StringUtils.isNotBlank(strDefaultKey)){
				data=new DES(strDefaultKey).decrypt(data);
			}else if(EncryptMethod.AES.getValue().equals(encryptType)&&StringUtils.isNotBlank(strDefaultKey)){
				data=new AES(strDefaultKey).decrypt(data);
			}
			return data;
		}catch(Exception e){
			LOG.error("\u4e0b\u8f7d\u5931\u8d25", e);
			throw e;
		}finally{
			if (storageServer != null) {
				try{
					storageServer.close();
				}catch(Exception e){
					LOG.error(" storage server close error:", e);
				}
			}
			if (trackerServer != null) {
				try{
					trackerServer.close();
				}catch(Exception e){
					LOG.error(" tracker server close error:", e);
				}
			}
		}
	}
    
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups is the power of 1024 below size: 1536 gives log10(1536)/log10(1024) ≈ 1.06,
        // truncated to 1, so the result is "1.5 KB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    
    private synchronized void init(){
    	if (!bInit) {
    		InputStream ins=null;
			try {
				List<String> configList = getConfigList();
				// Config lines are joined with the platform line separator and written to a temp
				// file, because ClientGlobal.init takes a file path.
				String configParams  = StringUtils.join(configList, IOUtils.LINE_SEPARATOR);
				ins = IOUtils.toInputStream(configParams);
				File conf = File.createTempFile("fdfs_client", ".conf");
				conf.deleteOnExit();
				FileUtils.copyInputStreamToFile(ins, conf);
				ClientGlobal.init(conf.getAbsolutePath());
				bInit = true;
			} catch (Exception e) {
				// Failure is only logged; bInit stays false, so the next getInstance call tries
				// again.
				LOG.error("init fast dfs client config file error.", e);
				e.printStackTrace();
			}finally{
				IOUtils.closeQuietly(ins);
			}
    	}
    }

	/**
	 * Builds fdfs client config lines from SysConfig. Each setting is added only when non-empty,
	 * except charset, which falls back to UTF-8.
	 */
	private List<String> getConfigList() {
		List<String> configList = new ArrayList<String>();
		//connect_timeout=10
		String connectTimeout = SysConfig.FAST_DFS_CONNECT_TIMEOUT;
		if (StringUtils.isNotEmpty(connectTimeout)) {
			configList.add("connect_timeout=" + connectTimeout);
		}
		//network_timeout=10
		String networkTimeout = SysConfig.FAST_DFS_NETWORK_TIMEOUT;
		if (StringUtils.isNotEmpty(networkTimeout)) {
			configList.add("network_timeout=" + networkTimeout);
		}
		//charset=UTF-8
		String charset = SysConfig.FAST_DFS_CHARSET;
		if (StringUtils.isNotEmpty(charset)) {
			configList.add("charset=" + charset);
		} else {
			configList.add("charset=UTF-8");
		}
		String trackerServer = SysConfig.FAST_DFS_TRACKER_SERVER;
		if (StringUtils.isNotEmpty(trackerServer)) {
			configList.add("tracker_server=" + trackerServer);
		}
		//http.tracker_http_port=80
		String trackerHttpPort = SysConfig.FAST_DFS_TRACKER_HTTP_PORT;
		if (StringUtils.isNotEmpty(trackerHttpPort)) {
			configList.add("http.tracker_http_port=" + trackerHttpPort);
		}
		//http.anti_steal_token=no
		String antiStealToken = SysConfig.FAST_DFS_ANTI_STEAL_TOKEN;
		if (StringUtils.isNotEmpty(antiStealToken)) {
			configList.add("http.anti_steal_token=" + antiStealToken);
		}
		String secretKey = SysConfig.FAST_DFS_SECRET_KEY;
		if (StringUtils.isNotEmpty(secretKey)) {
			configList.add("http.secret_key=" + secretKey);
		}
		return configList;
	}
	
}
