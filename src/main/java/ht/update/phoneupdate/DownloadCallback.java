package ht.update.phoneupdate;

public interface DownloadCallback {

	public void OnDownloadFailed(String fileURL,String errmessage);
	/**
	 * Overloaded: this form reports timing and size, the other the local path.
	 */
	public void OnDownloadSucceeded(String filename, long downloadTimeNs, int throughputKbps, int fileSizeKB);
	public void OnDownloading(String fileURL,int precent, int errorCode);
	public void OnDownloadSucceeded(String fileURL, String fileLocalPath);
	
}
