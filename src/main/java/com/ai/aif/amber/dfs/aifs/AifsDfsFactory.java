package com.ai.aif.amber.dfs.aifs;

import com.ai.aif.amber.dfs.iterf.IDfsFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Placeholder DFS factory: uploads return an empty id and downloads return null.
 */
public final class AifsDfsFactory implements IDfsFactory  {
	 private Logger LOG = LoggerFactory.getLogger(this.getClass());
	
	 private static AifsDfsFactory instance = null;
	 private boolean bInit = false;
	 
	 static {
		 instance=new AifsDfsFactory();
	 }
	 
	 private AifsDfsFactory(){
		 init();
	 }
	 
    public static AifsDfsFactory getInstance(){
       if(null == instance){
           instance = new AifsDfsFactory();
       }
       return instance;
    }
    
    
    /**
	 * Uploads the content without encryption.
		* @param content file content
		* @param fileName file name
		* @return dfs id
		* @throws Exception
	 */
	public String doUpload(String content,String fileName)throws Exception{
		return doUpload(content,fileName,null,null);
	}
	
	/**
	 * Uploads the content.
		* @param content file content
		* @param fileName file name
		* @return dfs id
		* @throws Exception
	 */
	public String doUpload(String content,String fileName,String encryptType,String strDefaultKey)throws Exception{
		return "";
	}
	
	public byte[] doDownload(String dfsId)throws Exception{
		return null;
	}
    
	/**
	 * Downloads the file content.
    * @return
    * @throws Exception
    */
	public byte[] doDownload(String dfsId,String encryptType,String strDefaultKey)throws Exception{
		return null;
	}
    
    private synchronized void init(){
    }

	private List<String> getConfigList() {
		return null;
	}
	
}
