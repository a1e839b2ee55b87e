package ht.update.phoneupdate;

public interface DownloadCallback {

	public void OnDownloadFailed(String filename,String savepath);
	/**
	 * Overloaded: this form reports an unzipped entry's CRC and its place in the list, the other
	 * the saved file.
	 */
	public void OnDownloadSucceeded(String filename, long crc, int current, int total);
	public void OnDownloading(String filename,int curlen, int totallen);
	public void OnDownloadSucceeded(String filename, String savepath);
	
}
