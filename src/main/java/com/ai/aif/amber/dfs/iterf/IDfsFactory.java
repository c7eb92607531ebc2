package com.ai.aif.amber.dfs.iterf;

public interface IDfsFactory  {
	public String doUpload(String content,String fileName)throws Exception;
	
	public String doUpload(String content,String fileName,String encryptType,String strDefaultKey)throws Exception;
	
	/**
   * Description:return the file content.
   * @param dfsid
   * @param encryptType
   * @param strDefaultKey
   * @return
   * @throws Exception
   */
	public byte[] doDownload(String dfsid,String encryptType,String strDefaultKey)throws Exception;
}
