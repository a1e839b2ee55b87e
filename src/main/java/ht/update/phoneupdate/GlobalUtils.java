/*
 * Shared static settings for the updater, together with a log helper and two recursive deletion
 * helpers. The settings cover the log tag, the names of the verify, version and loading-text
 * files, switches kept as 0/1 ints, disk and RAM thresholds, the report and file-server addresses,
 * and a user-facing network error text.
 */
package ht.update.phoneupdate;

import android.util.Log;

import java.io.File;

class GlobalUtils
{
	public static final String    AppTag = "<Dark>";
	
	public static final String    ServerVerifyFile = "verify_android.dat";
	public static final String    ClientVerifyFile = "down_android.dat";
	
	
	public static String          JsonFileName = "ver_android.json";
	
	public static int             UseAPKPackageMode = 0;
	
	public static int             EnableCheckNetwork = 1;
	
	public static long            NeedDiskSpace = 50;
	
	public static long            NeedRAMSpace = 0;
	
	public static int             ShowNoticeDialog = 0;
	
	public static int             NeedUpdate = 1;
	
	public static int             NeedUpdateOBB = 1;
	
	public static int             ShowGoogleDownloadDialog = 1;
	
	public static int             EnableShowLog = 0;
	
	public static int             EnableSandbox = 0;
	
	public static int             EnableMTATrack = 1;
	
	public static final String    LoadingTextJsonFileName = "loadingtext.json";
	
	public static String          ReportURL = "http://203.0.113.10:8131/api/info";
	
	public static String          ReportuncaughtExceptionURL = "http://203.0.113.10:8131/api/exception";
	
	public static String          ServerAddress = "http://files.example/100006/up/a/";

	public static final String    ErrorString = "Your network is not stable, please try again later"; // 检查更新错误信息
	
	/**
	 * Logs only when EnableShowLog is exactly 1; any other value drops the message.
	 */
	public static final void LogError( String error )
	{
		if( EnableShowLog == 1 )
		{
			Log.e( AppTag,error );
		}
	}
	
	/**
	 * Deletes depth-first, removing a directory's children before the directory itself, because a
	 * directory that is not empty cannot be deleted.
	 */
	public static final void DeleteFileRecursive(File file)
	{
		if( file.exists() )
		{
			if( file.isFile() )
			{
				file.delete();
			}
			else if( file.isDirectory() )
			{
				File files[] = file.listFiles();
				for( int i = 0 ; i < files.length ; ++i )
				{
					DeleteFileRecursive(files[i]);
				}
			}
			file.delete();
		}
	}
	
	/**
	 * Deletes only files whose name does not end in ".apk", and it never deletes directories, so
	 * the directory tree stays in place. For example, "a.obb" is removed and "a.apk" is kept.
	 */
	public static final void DeleteFileRecursiveSafe(File file)
	{
		if( file.exists() )
		{
			if( file.isFile() )
			{
				String name = file.getName();
				if( !name.endsWith(".apk") )
				{
					GlobalUtils.LogError("---清除缓存文件..." + name );
					file.delete();
				}
			}
			else if( file.isDirectory() )
			{
				File files[] = file.listFiles();
				for( int i = 0 ; i < files.length ; ++i )
				{
					DeleteFileRecursiveSafe(files[i]);
				}
			}
		}
	}
}
