/*
 * Queues HTTP file downloads and runs them one at a time on a single background thread, writing
 * each under PhoneUpdate.GlobalDataPath and reporting progress, success or failure through
 * DownloadCallback. Init must run first, because it stores the base URL and starts the
 * DownloadThread that DownloadFile, DownloadFileI, GetRequestCount and Release all use.
 * DownloadFile only queues a request. DownloadFileI queues one and then spins on a volatile flag
 * that DoTask sets when a request ends. MulileDownloader splits one file into four byte ranges,
 * each fetched by its own thread, and keeps per-thread progress files so an interrupted range can
 * resume.
 */
package ht.update.phoneupdate;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

public class Downloader 
{
	/**
	 * The FTP fields and nFromFTP are stored only when ftpserverurlString is non-null. The
	 * download thread is started and the multi-part downloader is created either way.
	 */
	public void Init( String serverurl ,String ftpserverurlString ,String username ,String userpassword,int fromFTP )
	{
		Log.e( GlobalUtils.AppTag, String.format("初始化下载器服务器地址<%s>", serverurl) );
		
		HTTPFileServerURL = serverurl;
		
		if( ftpserverurlString != null )
		{
			nFromFTP = fromFTP;
			FTPFileServerURL = ftpserverurlString;
			
			FTPUserName = username;
			FTPUserPassword = userpassword;
			// The credentials are joined with a colon, so user "a" and password "b" give "a:b".
			FTPNameAndPassword = FTPUserName;
			FTPNameAndPassword += ":";
			FTPNameAndPassword += FTPUserPassword;
		}

		FileDownloadThread = new DownloadThread();
		FileDownloadThread.start();
		
		MulileFileDownload = new MulileDownloader();
	}

	/**
	 * Queues the request the same way DownloadFile does, then busy-waits on the flag. AddTask
	 * clears the flag, and DoTask sets it again when the next request finishes, whether it
	 * succeeded or failed.
	 */
	public void DownloadFileI( String filename ,String savefilename ,DownloadCallback callback )
	{
		String url = HTTPFileServerURL;
		url += filename;
		String save = PhoneUpdate.GlobalDataPath;
		save += savefilename;

		FileDownloadThread.AddTask(url ,save ,callback);
		
		while( FileDownloadThread.WaitAFileDownloadSucceeded() == false ){};
	}

	/**
	 * Returns as soon as the request is queued. The outcome arrives later through the callback,
	 * which runs on the download thread.
	 */
	public void DownloadFile( String filename ,String savefilename ,DownloadCallback callback )
	{
		String url = HTTPFileServerURL;
		url += filename;
		String save = PhoneUpdate.GlobalDataPath;
		save += savefilename;
		
		FileDownloadThread.AddTask(url, save ,callback);
	}
	
	/**
	 * Counts only the requests still waiting in the queue. The one being downloaded has already
	 * been polled off, so it is not included.
	 */
	public int GetRequestCount()
	{
		return FileDownloadThread.GetRequestCount();
	}

	/**
	 * Blocks until the worker exits. The worker checks the end flag before taking each request, so
	 * any requests still queued at that point are never downloaded.
	 */
	public void Release()
	{
		FileDownloadThread.ExitAndWait();
	}

	private String               HTTPFileServerURL;
	private String               FTPFileServerURL;
	private String               FTPNameAndPassword;
	private String               FTPUserName;
	private String               FTPUserPassword;
	
	private int                  nFromFTP;
	
	// 后台下载线程
	private DownloadThread       FileDownloadThread = null;
	// 多线程下载
	private MulileDownloader     MulileFileDownload = null;
	
	// 后台下载线程,按队列顺序下载
	class DownloadThread extends Thread
	{
		/**
		 * Holds one queued download. The connection and streams are kept on the request so that
		 * DoTask's finally block can close whatever was opened. FileLength counts the bytes
		 * written so far.
		 */
		class Request
		{
			public DownloadCallback     Callback = null;
			
			public HttpURLConnection    Connection;
			public InputStream          InputStream;
			public OutputStream         OutputStream;
			public int                  FileLength = 0;

			public String               Save = null;
			public String               Url = null;

			public Request()
			{
			}
		}

		// 下载队列
		private LinkedList<Request>    Requests = new LinkedList<Request>();
		/**
		 * Written under the thread's lock in ExitAndWait and read at the top of each pass of run.
		 */
		private boolean                bEnd = false;
		/**
		 * Volatile so that the spin loop in DownloadFileI, running on another thread, sees the
		 * writes made by the download thread.
		 */
		private volatile boolean       bDownloadSucceeded = false;

		public DownloadThread()
		{
			setName("DownloadThread");
		}

		public synchronized int GetRequestCount()
		{
			return Requests.size();
		}
		
		/**
		 * The end flag is set and notify is called inside the same lock that run waits on, so an
		 * idle worker wakes and exits. join then returns only after any download in progress has
		 * finished.
		 */
		public void ExitAndWait()
		{
			synchronized( this )
			{
				bEnd = true;
				notify();
			}
			
			try
			{
			    join();
			} 
			catch (InterruptedException e) 
			{
			    // If the wait is interrupted, the interrupt status is restored and the method
			    // returns without waiting for the thread to end.
			    Thread.currentThread().interrupt();
			}
		}
		
		public boolean WaitAFileDownloadSucceeded()
		{
			return bDownloadSucceeded;
		}

		/**
		 * The flag is cleared inside the same lock as the enqueue, so a DownloadFileI caller
		 * cannot see a true value left over from an earlier request. notify wakes the worker if it
		 * is waiting on an empty queue.
		 */
		public void AddTask( String url ,String save ,DownloadCallback callback )
		{
			Request request = new Request();
			request.Url = url;
			request.Save = save;
			request.Callback = callback;
			
			synchronized( this )
			{
				bDownloadSucceeded = false;
				Requests.addLast( request );
				notify();
			}
		}
		
		public void run()
		{
			while( true )
			{
				if( bEnd == true ) return;
				
				Request request = null;
				synchronized( this )
				{
					int size = Requests.size();
					// The worker waits only while the queue is empty. An interrupt ends the
					// thread.
					if( size == 0 )
					{
						try
						{
							wait();
						}
						catch (InterruptedException e )
						{
							return;
						}
					}
					// 被退出请求唤醒时队列可能为空
					request = Requests.pollFirst();
				}
				
				// The request is null when the worker was woken only to exit; the loop then
				// returns to the end-flag check.
				if( null != request )
				{
					DoTask( request );
				}
			}
		}
		
		/**
		 * Applies the same space rewrite as DoTask, then hands the URL to MulileFileDownload and
		 * blocks in Wait until every part thread has ended or 30 minutes have passed. No callback
		 * is called here, and failures are only logged.
		 */
		public void DoTaskMutilThread(Request request)
		{
			if( request != null )
			{
				bDownloadSucceeded = false;
				request.FileLength = 0;
				
				try
				{
					String newstr = new String();
					for( int i = 0 ;i < request.Url.length(); ++i )
					{
						if( request.Url.charAt(i) == ' ' )
						{
							newstr += "__";
						}
						else
						{
							newstr += request.Url.charAt(i);
						}
					}

					Log.e( "下载文件", newstr );
					MulileFileDownload.Start(newstr);
					MulileFileDownload.Wait();
				}
				catch( Exception e )
				{
					Log.e( "下载文件失败", e.getMessage() );
				}
			}
		}

		/**
		 * Downloads one request in these steps: rewrite spaces in the URL, connect, check the
		 * status, create the parent directories, then stream the body to the Save path in
		 * 4096-byte chunks. Every path through a finished request sets bDownloadSucceeded. A
		 * failure reaches the callback exactly once, either from the status check or from the
		 * bFailed block after the finally.
		 */
		public void DoTask( Request request )
		{
			if( request != null )
			{
				bDownloadSucceeded = false;
				request.FileLength = 0;
				boolean bFailed = true;

				// 下载文件
				try
				{
					String newstr = new String();
					// Each space becomes "__" and every other character is copied unchanged, so "a
					// b.zip" becomes "a__b.zip".
					for( int i = 0 ;i < request.Url.length(); ++i )
					{
						if( request.Url.charAt(i) == ' ' )
						{
							newstr += "__";
						}
						else
						{
							newstr += request.Url.charAt(i);
						}
					}
					
					Log.e( "下载文件", newstr );
					
					// 取得文件
					URL url = new URL( newstr );
					request.Connection = (HttpURLConnection)url.openConnection();
					// Only the connect timeout is set here, at 10 seconds; no read timeout is set.
					request.Connection.setConnectTimeout(10 * 1000);
					
					// When a callback is present, this branch reports the failure, sets the flag
					// and returns. The finally block still runs on that return, and the later
					// bFailed report is skipped.
					if( request.Connection.getResponseCode() != HttpURLConnection.HTTP_OK
						|| request.Connection.getReadTimeout() == 5 )
					{
						Log.e("Error","当前网络有问题");
						if( request.Callback != null )
						{
							String filename = request.Save;

							// The first GlobalDataPath.length() characters are stripped: with
							// GlobalDataPath "/d/x/" and Save "/d/x/res/a.zip", the name reported
							// is "res/a.zip".
							if( request.Save.indexOf(PhoneUpdate.GlobalDataPath) != -1 )
							{
								filename = request.Save.substring( PhoneUpdate.GlobalDataPath.length() ,request.Save.length() );
							}
							request.Callback.OnDownloadFailed( filename ,PhoneUpdate.GlobalDataPath );
							bDownloadSucceeded = true;
							return;
						}
					}
					
					request.InputStream = request.Connection.getInputStream();
					
					//获取存储文件路径
					String path = new String("");
					// Walks the Save path one character at a time and calls mkdir on the prefix at
					// each '/'. Each level is created before the next, so for "/d/res/a.zip" it
					// makes "/d" and then "/d/res". The last segment is the file, so no directory
					// is made for it.
					for( int i = 0 ;i < request.Save.length(); ++i )
					{
						if( request.Save.charAt(i) == '/' || request.Save.charAt(i) == 0 )
						{
							File dir = new File(path);
							if( !dir.exists() )
							{
								dir.mkdir();
							}
							
							// A NUL character ends the walk once the directory for the prefix
							// before it has been made.
							if( request.Save.charAt(i) == 0 )
							{
								break;
							}
							path += '/';
						}
						else
						{
							path += request.Save.charAt(i);
						}
					}
					
					// In both branches, the FileOutputStream opened below creates the file anew. A
					// createNewFile error is only logged, and opening the stream will then throw
					// into the catch below.
					File file = new File( request.Save );
					if( !file.exists() )
					{
						try
						{
							file.createNewFile();
						}
						catch (IOException e1)
						{
							Log.e("下载文件失败", e1.getMessage());
						}
					}
					else
					{
					     file.delete();
					}
					
					try
					{
						String filename = request.Save;

						if( request.Save.indexOf(PhoneUpdate.GlobalDataPath) != -1 )
						{
							filename = request.Save.substring( PhoneUpdate.GlobalDataPath.length() ,request.Save.length() );
						}
						
						request.OutputStream = new FileOutputStream(file);
						// getContentLength returns -1 when the length is unknown; the loop then
						// reads until end of stream. With a total of 10000, reads of 4096, 4096
						// and 1808 reach the total and stop the loop without a further read.
						int TotalFileLength = request.Connection.getContentLength();
						
						byte[] buffer = new byte[4096];
						int readLen = 0 ;
						while( TotalFileLength < 0 || request.FileLength < TotalFileLength ) 
						{
							readLen = request.InputStream.read( buffer );
							// Progress is reported before the -1 check, so the last call can pass
							// readLen -1. readLen is the size of this chunk only, not the running
							// total.
							if( request.Callback != null )
							{
								request.Callback.OnDownloading( filename ,readLen,TotalFileLength );
							}
							
							if( readLen == -1 )
							{
								break;
							}
							
							request.OutputStream.write(buffer ,0 ,readLen);
							request.FileLength += readLen;
						}
						
						//关闭资源
						request.Connection.disconnect();
						request.OutputStream.close();
						request.InputStream.close();
						
						Log.e( "下载文件成功", newstr );
						// bFailed is cleared only after all three close calls succeed. The success
						// callback and the flag are set here only when a callback exists; without
						// one, the flag is set at the end of the method.
						bFailed = false;
						if( request.Callback != null )
						{
							request.Callback.OnDownloadSucceeded( filename ,PhoneUpdate.GlobalDataPath );
							
							bDownloadSucceeded = true;
						}
						
					}
					catch (FileNotFoundException e)
					{
						// Write or read errors leave bFailed true, so the failure is reported by
						// the block after the finally.
						Log.e("下载文件失败", e.getMessage());
					}
					catch (IOException e)
					{
						Log.e("下载文件失败", e.getMessage());
					}
				}
				catch (MalformedURLException e)
				{
					Log.e("下载文件失败", e.getMessage());
				}
				catch (IOException e)
				{
					Log.e("下载文件失败", e.getMessage());
				}
				finally
				{
					// Runs on every exit, including the early return for a bad status. Errors from
					// close are ignored.
					try
					{
						if( request.OutputStream != null ) request.OutputStream.close();
						if( request.InputStream != null ) request.InputStream.close();
					}
					catch (IOException e)
					{
					}
					if( request.Connection != null ) request.Connection.disconnect();
				}
				
				// Reached for any exception thrown before bFailed was cleared.
				if( bFailed && request.Callback != null )
				{
					String filename = request.Save;

					if( request.Save.indexOf(PhoneUpdate.GlobalDataPath) != -1 )
					{
						filename = request.Save.substring( PhoneUpdate.GlobalDataPath.length() ,request.Save.length() );
					}
					request.Callback.OnDownloadFailed( filename ,PhoneUpdate.GlobalDataPath );
				}
				// Set after every request, including failures, which is what releases a
				// DownloadFileI caller.
				bDownloadSucceeded = true;
			}
		}
	}
	
	
	//多线程下载 MulileDownloader
	class MulileDownloader
	{
		/**
		 * The source URL set by Start and read by every part thread.
		 */
		private String path;
		private int threadCount = 4;
		/**
		 * The size of each thread's share, from integer division of the content length.
		 */
		private int blockSize = 0;
		/**
		 * Part threads still running. Each DownLoadTask decrements it in its finally block, so a
		 * part that fails also counts as ended.
		 */
		private int livingThread = 0;

		public MulileDownloader()
		{
		}

		/**开始下载文件
		 * @param file  下载路径
		 * @throws Exception */
		public void Start(String file) throws Exception
		{ 
			// A first connection is opened only to read the content length and is then closed. The
			// parts are fetched over fresh connections.
			path = file;

			URL url = new URL(path); 
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET"); 
			conn.setConnectTimeout(5 * 1000);

			//获取到需要下载的文件的大小 
			int length = conn.getContentLength(); 
			conn.disconnect();

			//本地新建一个与它同样大小的文件
			RandomAccessFile raf = new RandomAccessFile(getFileName(path), "rw"); 
			// Pre-sizes the local file, named after the last URL segment in the working directory,
			// so each part can seek to its own offset and write there.
			raf.setLength(length);
			raf.close();

			System.out.println("文件的总长度:" + length); 

			//算出每一个线程要下载多少的数据 
			this.blockSize = length / threadCount; 

			System.out.println("每一个块的平均长度:" + blockSize);

			// Set before any thread starts, so a thread that finishes early decrements from 4 and
			// not from a lower count.
			this.livingThread = this.threadCount;
			//开启多线程下载
			for (int i = 1; i <= this.threadCount; i++) 
			{ 
				// With a length of 10000 the block size is 2500, giving ranges 0–2499, 2500–4999
				// and 5000–7499, and the last thread gets 7500–10000. Any remainder from the
				// division also falls into the last range.
				int startIndex = (i - 1) * blockSize; 
				int endIndex = (blockSize * i) - 1; 
				if (i == threadCount) 
				{ 
					endIndex = length; 
				}

				//开启第i线程下载
				new Thread(new DownLoadTask(i,startIndex,endIndex)).start();
			}
		}
		
		/**
		 * Polls the counter without sleeping for at most 1000*60*30 = 1,800,000 ms. Returns true
		 * only if every part thread has ended.
		 */
		public synchronized boolean Wait()
		{
			long t = System.currentTimeMillis();
			while( this.livingThread != 0 )
			{
				if( System.currentTimeMillis() - t > 1000 * 60 * 30 )
				{
					break;
				}
			}
			
			if( this.livingThread == 0 )
			{
				return true;
			}
			return false;
		}

		/**
		 * 根据路径获取文件的名称
		 * @param path
		 * @return
		 */
		private String getFileName(String path)
		{
			int start = path.lastIndexOf("/") + 1;
			return path.substring(start);
		}

		private class DownLoadTask implements Runnable
		{ 
			private int id;
			private int startIndex;
			private int endIndex;

			public DownLoadTask(int id, int startIndex, int endIndex)
			{ 
				this.id = id; 
				this.startIndex = startIndex;
				this.endIndex = endIndex;
			}

			@Override
			public void run()
			{ 
				RandomAccessFile raf = null;
				InputStream is = null;
				try
				{ 
					URL url = new URL( path );

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("GET"); 
					conn.setConnectTimeout(5 * 1000);

					File f = new File(getFileName(path) + id + ".txt"); 

					//判断是否存在和文件长度是否大于0
					if (f.exists() && f.length() > 0) 
					{ 
						//断点续传的原理：http Range
						FileInputStream fis = new FileInputStream(f); 
						// The first line holds the bytes this thread has already written.
						// startIndex moves forward by that amount, so thread 2 with 1000 done and
						// a block size of 2500 resumes at 3500.
						BufferedReader br = new BufferedReader(
								new InputStreamReader(fis));

						//已经下载的大小 
						int downloadCount = Integer.parseInt(br.readLine()); 

						//修改每一条线程的下载的开始位置
						this.startIndex += downloadCount;
						br.close();
						fis.close();
					}

					// HTTP Range bounds are inclusive at both ends.
					conn.setRequestProperty("Range","bytes=" + startIndex + "-" + endIndex); 
                    System.out.println("线程id:" + id + " 下载的位置:" + startIndex + "~~~" + endIndex); 
                    
                    //在本地新建一个存储数据的文件 
                    raf = new RandomAccessFile(getFileName(path), "rwd");
                    
                    is = conn.getInputStream(); 
                  
                    // "rwd" mode writes the file content to storage synchronously. The seek places
                    // this range at its offset in the shared file.
                    raf.seek(startIndex); 
                    
                    byte[] buffer = new byte[1024 * 4];
                    
                    int len = 0;
                    // Recovers the bytes already done within this block: the resumed thread 2
                    // above gets 3500 - 2500 = 1000, and a fresh start gets 0.
                    int total = startIndex - (id - 1) * blockSize;
                    while ((len = is.read(buffer)) != -1)
                    { 
                    	//每一条线程下载多本地临时文件
                    	File file = new File(getFileName(path) + id + ".txt"); 
                    	// The progress file is reopened for each chunk and written at position 0,
                    	// overwriting the previous decimal count. Because the total only grows,
                    	// the new text is never shorter than the old.
                    	RandomAccessFile positionRaf = new RandomAccessFile(file,"rwd"); 
                    	
                    	raf.write(buffer, 0, len);
                    	total += len;
                    	
                    	//把当前已经下载的实际写入对应的临时文件 
                    	positionRaf.write(String.valueOf(total).getBytes());
                    	positionRaf.close();
                    }  
                    
                    raf.close();
                    is.close();
                    System.out.println("线程:" + id + "下载完毕...");
				} 
				catch (Exception e)
				{ 
					e.printStackTrace(); 
				}
				finally
				{
					try
					{
						if (raf != null) raf.close();
						if (is != null) is.close();
					}
					catch (IOException e)
					{
					}
					// 最后一条线程结束时删除临时文件
					synchronized (MulileDownloader.class)
					{
						// The decrement is made under the class lock. The thread that brings the
						// count to zero deletes the progress files of all parts, numbered 1 to
						// threadCount.
						livingThread--;
						if (livingThread <= 0)
						{
							System.out.println("全部下载完毕...");

							for (int i = 1; i <= threadCount; i++)
							{
								File f = new File(getFileName(path) + i + ".txt");
								System.out.println(f.delete());
							}
						}
					}
				}
			}
		}
	}
}
