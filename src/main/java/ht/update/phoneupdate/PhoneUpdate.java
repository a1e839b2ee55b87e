/*
 * Runs an Android client's startup update: it reads switches from verfile.ini, picks a data
 * directory, loads the version config, and then starts the game, unpacks or binary-patches the
 * installed APK or OBB, or downloads a new package. The constructor loads the settings and takes
 * the CRC of the installed APK and OBB; Init checks RAM and network, then runs InitInternal on a
 * worker thread. Background work mostly reports back by posting message codes through
 * sendEmptyMessage to mHandler. mHandler's switch shows dialogs, updates progress views and starts
 * the next step: the download thread, the install thread, or AppCallback.OnDone. BDDownloader
 * splits one file into two HTTP Range requests and keeps per-block byte counts in side files, so
 * an interrupted download can resume. GlobalDataPath, the CRC values and the last error code are
 * fields shared by all these threads.
 */
package ht.update.phoneupdate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import ht.boyaa.patchupdate.PatchUpdate;
import ht.gg.lod.en.HTSDK;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Each instance drives one update run. Several fields are static so that the static Native* and
 * report methods can reach the context and APK data captured by the most recently constructed
 * instance.
 */
@SuppressLint("NewApi")
public class PhoneUpdate {

	/**
	 * Message codes posted to mHandler. The DOWN_* codes follow a package download from its start,
	 * through progress, to success or failure.
	 */
	private static final int DOWN_START = 1231;  
	private static final int DOWN_UPDATE = 1232;  
	private static final int DOWN_OVER = 1233;  
	private static final int DOWN_ERROR = 1234;

	/**
	 * UI requests posted from worker threads; the handler switch below maps each code to a dialog
	 * or an action.
	 */
	private static final int UPDATE_SHOWNOTICEDIALOG= 1235;//显示界面
	private static final int UPDATE_STARTUNITY= 1236;//启动游戏
	private static final int ERROR_MSGBOX= 1237;//错误信息
	private static final int INFO_MSGBOX= 1238;//服务器维护
	private static final int INIT_UPDATECOPY= 1239;//解压文件
	private static final int INFO_SDERROR= 12310;//内存不足	
	private static final int INFO_SDERROR1= 12311;//内存不足	
	private static final int ERROR_NOTENOUGHSPACE= 12312;//空间不足
	private static final int UPDATE_SHOWGOOGLEDOWNLOADDIALOG= 12313;

		
	/**
	 * Update modes read from VerConfigFile.UpdateMode. Crc fetches the files listed in
	 * UpdateFiles, Apk installs a full package, and CrcPackage unzips a patch over GlobalDataPath.
	 * BSApk binary-patches the installed APK, and OBB binary-patches the expansion file.
	 */
	private static final int kUpdate_Disable = 0;  
	private static final int kUpdate_Crc = 1;
	private static final int kUpdate_Apk = 2;
	private static final int kUpdate_CrcPackage=3;
	private static final int kUpdate_BSApk=4;
	private static final int kUpdate_OBB=5;
		
	/**
	 * Static so the static helpers can use it. Each constructor call overwrites it, so only the
	 * latest instance's context is kept.
	 */
	public static Context Context=null;	
	public static String NewApkFile=null;	
	private static String ClientApkInstallPath=null;//客户端APK的安装包路径c:/xx/android.apk
	public static String ClientApkVerName=null;//客户端APK版本	
	/**
	 * Computed in the constructor and compared with the config's BaseApkCRC and ApkCRC. That
	 * comparison decides between starting, patching and reinstalling.
	 */
	public static long ClientApkCRC=0L;//客户端APK的CRC校验值
	/**
	 * Set by getOBBInfo to <external storage>/Android/obb/<package>/ with a trailing slash. It
	 * stays null when external storage is not mounted.
	 */
	private static String ClientObbInstallPath=null;//客户端OBB的安装包路径c:/xx/
	private static String ClientObbName=null;//客户端OBB的文件名
	public static long ClientObbCRC=0L;//客户端OBB的CRC有效数值
	
	
	/**
	 * Expected OBB name for this APK's versionCode, main.<versionCode>.<package>.obb; InstallBSObb
	 * renames the patched file to it.
	 */
	private static String VerObbName=null;//新版本的名字

	
	/**
	 * Read back as the second byte of savepath.txt. When it is 1, ReadSDCard also checks free
	 * space in the private files directory before checking the external one.
	 */
	public static int IsFirst=1; 
	/**
	 * Root for downloaded and unpacked data. It ends in '/' when set by SetGlobalDataPath or
	 * InitInternal; when IsFull is 1, the constructor points it at the installed APK file itself.
	 */
	public static String GlobalDataPath=null;
	/**
	 * Full local path of the package being downloaded. InstallBSObb reads it as the OBB patch or
	 * whole OBB, and clears it after patching.
	 */
	public static String DownloadOBBFile=null;
	public static String ApkPath=null;
	
	/**
	 * Creates and installs the crash handler once, when the class is first loaded, before any
	 * instance exists.
	 */
	static
	{
        CrashHandler crashHandler = new CrashHandler();  
        crashHandler.install();  

	}

	private Bundle Settings = null;
	
	public Activity ActivityParent=null;
	
	/**
	 * CRC the data directory was last brought up to. Joined with the config's ApkCRC it forms the
	 * patch key "<LastApkCRC>-<ApkCRC>", and it is persisted under LastApkCRCDark.
	 */
	private long LastApkCRC=0L;
	private long LastApkCRCSecond=0L;

    /**
     * Server-side file CRCs consulted by VerifyCRC; a name with no entry reads as 0 and passes.
     */
    protected VerifyCRC ServerCRCList = new VerifyCRC();
    /**
     * Local record of the installed state, saved to GlobalDataPath/down_android.dat. Its
     * LastApkCRCDark entry tells InitInternal whether the data directory already matches this APK.
     */
    protected VerifyCRC ClientCRCList = new VerifyCRC();
    protected Downloader SDownloader = new Downloader();
    
	/**
	 * Version config loaded in InitInternal. It holds the update mode, the target CRCs, the
	 * package names and the patch lookup tables that every later step reads.
	 */
	private ConfigFile VerConfigFile = new ConfigFile();
	/**
	 * Files fetched one by one in Crc mode. DOWN_START queues each entry, and TotalFileCount is
	 * taken from this list's size.
	 */
	public ArrayList<String> UpdateFiles = new ArrayList<String>();
	
	/**
	 * Set to 1 by GetSavePatchPackageName when a whole package is fetched instead of a patch.
	 * GetPatchPackagePath and both binary-patch installers branch on it, so the name lookup must
	 * run before any of them.
	 */
	private int DownloadFullPak=0;//是否下载完整的包
	/**
	 * CheckFilesUpdate branches on this value; GetSavePatchPackageName resets it to 0 on every
	 * call.
	 */
	private int DownloadFileType=0;

    /**
     * Byte counts of the file being fetched. Download threads and callbacks write them; the
     * DOWN_UPDATE handler reads them to draw the percentage.
     */
    public int nAFileTotalSize=0;
    public int nAFileSize=0;		

 	private int ClientApkVerCode=-1;	
 	private String ClientApkName=null;
 	
 	/**
 	 * Persisted as the first byte of savepath.txt. A value of 1 keeps data in the app's private
 	 * files directory; any other value lets SetGlobalDataPath choose by free space.
 	 */
 	public int CurrentSelectSavePosition=0;
 	/**
 	 * When 1, ReadSDCard skips its space checks and the constructor uses the APK path as
 	 * GlobalDataPath. InitInternal sets it when updating is disabled and no down_android.dat
 	 * exists yet.
 	 */
 	public int IsFull=0;

	// 提示对话框
	private Dialog NoticeDialog = null;
	// 下载对话框
	ProgressDialog DownloadDialog=null;
 	// 检测更新对话框
	ProgressDialog mProgress=null;
	/**
	 * Unpack progress reported through UpdateCallback and shown by INIT_UPDATECOPY as "Processing
	 * data(current/total)".
	 */
	private int CurrentCopy=0;
	private int TotalCopy=0;
	private String UpdateMessage=new String();
	private int UpdateMsgState=0; //0显示拷贝进度,否则显示UpdateMessage
	
	private Thread DownLoadThread=null;
	// 进度条
	private ProgressBar Progress=null;
	// 进度值
	public int progress=0;

	/**
	 * Error code shown in the TIPS title: 3 means a file download failed, 4 patch unpack failed, 5
	 * the server sent no length, 6 a block failed its retry, and 7 the download could not start.
	 * It can also be a code copied from the config loader; szLastError holds the text.
	 */
	private int nLastError=0;
	private String szLastError=null;	

	/**
	 * UpdateCallback counts successes and failures alike here, so DOWN_OVER fires once every file
	 * has been attempted.
	 */
	public int DownloadedFileCount=0;
	public int TotalFileCount=0;

	/**
	 * Supplies the progress views and receives OnDone when the game may start; every use checks it
	 * for null.
	 */
	public AppCallback Appcallback=null;

	/**
	 * Taken from the callback in the constructor and taken again after OnInitLayout in
	 * ShowNoticeDialog. Any of them may be null, and each use checks.
	 */
	public TextView ProgressText=null;
	public TextView ProgressText1=null;

	public ProgressBar ProgressBar =null;
 		
	/**
	 * Loads the update switches, picks the data directory, and takes the CRC and version of the
	 * installed APK and OBB. It must run on a thread with a Looper, normally the UI thread,
	 * because mHandler is created during construction with the no-argument Handler constructor.
	 */
	public PhoneUpdate(Context context, AppCallback callback,Activity Parent) {
		this.ActivityParent = Parent;
		Context=context;
		Appcallback=callback;

		if(Appcallback!=null)
		{
			ProgressText=Appcallback.OnGetTextView();
			ProgressText1=Appcallback.OnGetTextView1();
			ProgressBar =Appcallback.OnGetProgressBar();				
		}
		
		// The presence of showlog.txt under external Android/Data turns logging on; an
		// enableshowlog key in verfile.ini read later can override it.
		File root = Environment.getExternalStorageDirectory();//sdcard
		File showLogFile = new File(root.toString() + "/Android/Data/" + "showlog.txt");
		boolean readfromdisk=false;
		if(showLogFile.exists())
		{
			GlobalUtils.EnableShowLog=1;
		}
		
		String packageName=context.getPackageName();

		// Looks for an override verfile.ini in two places under the private files directory.
		// readfromdisk records a hit so the packaged copy is skipped.
		File filetxt = null;
		try {
			File root1 = Context.getFilesDir();//private to the app
			File exp = new File(root1.toString() + "/Android/Data/" + "verfile.ini");
			if(exp.exists())
			{
				filetxt=exp;
				readfromdisk=true;	
				GlobalUtils.LogError("Read verfile.ini from :"+exp.toString());
			}
			else
			{
				String pkgName=Context.getPackageName();
				File root2 = Context.getFilesDir();//private to the app
				File exp2 = new File(root2.toString() + "/Android/Data/" + pkgName);			
				String FullStr = exp2.toString()+"/files/"+"verfile.ini";
				filetxt = new File(FullStr);
				if(filetxt.exists())
				{

					readfromdisk=true;
					GlobalUtils.LogError("Read verfile.ini from :"+filetxt.toString());
				}
			}
		}
		catch (Exception e2) 
		{
		}
		// Falls back to a path under the package code path, and failing that to the asset stream.
		// Any exception here leaves the GlobalUtils values unchanged for every key not yet read.
		try {
			InputStream is;
			if(readfromdisk==false)
                filetxt = new File(Context.getPackageCodePath(), "assets/verfile.ini");

			if(filetxt.exists())
			{

				is = new FileInputStream(filetxt);
				GlobalUtils.LogError("Read verfile.ini from :"+filetxt.toString());
			}
			else
			{
				is = Context.getAssets().open("verfile.ini");
			}
			// Decoded as GBK, with all lines concatenated and their line breaks dropped before
			// JSON parsing.
			InputStreamReader read = new InputStreamReader(is,"GBK");
			BufferedReader bufferedReader = new BufferedReader(read);
			String result="";
			while(true)
			{
				String tmp = bufferedReader.readLine();
				if(tmp==null)
				{
					break;	
				}
				result=result+tmp;	
			}    	
			
			// Numeric keys are stored as strings and parsed with Integer.parseInt. A non-numeric
			// value throws, the catch below stops the reading, and every later key keeps its
			// previous value.
			JSONObject jsonObj = new JSONObject(result);
			if(jsonObj.has("vername"))
			{            	
				GlobalUtils.JsonFileName=jsonObj.getString("vername");
			}
			// An absent or empty vername falls back to ver_android.json.
			if(GlobalUtils.JsonFileName==null||GlobalUtils.JsonFileName.equalsIgnoreCase(""))
			{
				GlobalUtils.JsonFileName="ver_android.json";
			}

			if(jsonObj.has("readfromapk"))
			{            	
				GlobalUtils.UseAPKPackageMode=Integer.parseInt(jsonObj.getString("readfromapk"));
			}
			if(jsonObj.has("checknetwork"))
			{            	
				GlobalUtils.EnableCheckNetwork=Integer.parseInt(jsonObj.getString("checknetwork"));
			}
			if(jsonObj.has("needdiskspace"))
			{            	
				GlobalUtils.NeedDiskSpace=Integer.parseInt(jsonObj.getString("needdiskspace"));
			}
			if(jsonObj.has("needram"))
			{            	
				GlobalUtils.NeedRAMSpace=Integer.parseInt(jsonObj.getString("needram"));
			}
			if(jsonObj.has("shownoticedialog"))
			{
				GlobalUtils.ShowNoticeDialog=Integer.parseInt(jsonObj.getString("shownoticedialog"));
			}
			if(jsonObj.has("needupdate"))
			{
				GlobalUtils.NeedUpdate=Integer.parseInt(jsonObj.getString("needupdate"));
			}
			if(jsonObj.has("needupdateobb"))
			{
				GlobalUtils.NeedUpdateOBB=Integer.parseInt(jsonObj.getString("needupdateobb"));
			}	
			if(jsonObj.has("showgoogledownloaddialog"))
			{
				GlobalUtils.ShowGoogleDownloadDialog=Integer.parseInt(jsonObj.getString("showgoogledownloaddialog"));
			}				
			if(jsonObj.has("reporturl"))
			{            	
				GlobalUtils.ReportURL=jsonObj.getString("reporturl");
			}
			if(jsonObj.has("reportuncaughtexceptionurl"))
			{            	
				GlobalUtils.ReportuncaughtExceptionURL=jsonObj.getString("reportuncaughtexceptionurl");
			}
			if(jsonObj.has("serverurl"))
			{            	
				GlobalUtils.ServerAddress=jsonObj.getString("serverurl");
			}
			if(jsonObj.has("enableshowlog"))
			{
				GlobalUtils.EnableShowLog=Integer.parseInt(jsonObj.getString("enableshowlog"));
			}		
			if(jsonObj.has("enablesandbox"))
			{
				GlobalUtils.EnableSandbox=Integer.parseInt(jsonObj.getString("enablesandbox"));
			}
			GlobalUtils.LogError("Debug.UseOBBMode :false");
			GlobalUtils.LogError("JsonFileName:"+GlobalUtils.JsonFileName);
			GlobalUtils.LogError("UseAPKPackageMode:"+GlobalUtils.UseAPKPackageMode);
			GlobalUtils.LogError("EnableCheckNetwork:"+GlobalUtils.EnableCheckNetwork);
			GlobalUtils.LogError("NeedDiskSpace:"+GlobalUtils.NeedDiskSpace);
			GlobalUtils.LogError("NeedRAMSpace:"+GlobalUtils.NeedRAMSpace);
			GlobalUtils.LogError("ShowNoticeDialog:"+GlobalUtils.ShowNoticeDialog);
			GlobalUtils.LogError("NeedUpdate:"+GlobalUtils.NeedUpdate);
			GlobalUtils.LogError("NeedUpdateOBB:"+GlobalUtils.NeedUpdateOBB);
			GlobalUtils.LogError("ShowGoogleDownloadDialog:"+GlobalUtils.ShowGoogleDownloadDialog);
			GlobalUtils.LogError("ShowLog:"+GlobalUtils.EnableShowLog);
			GlobalUtils.LogError("EnableSandbox:"+GlobalUtils.EnableSandbox);
			GlobalUtils.LogError("ReportURL:"+GlobalUtils.ReportURL);   
			GlobalUtils.LogError("ReportuncaughtExceptionURL:"+GlobalUtils.ReportuncaughtExceptionURL);   
			GlobalUtils.LogError("ServerAddress:"+GlobalUtils.ServerAddress);   			
			read.close();
		} catch (Exception e1) {
			GlobalUtils.LogError("Error read verfile.ini");
		}


		// APK package mode records position 0, IsFull 1 and IsFirst 0 instead of probing disk
		// space.
		if(GlobalUtils.UseAPKPackageMode==1)
		{
			this.CurrentSelectSavePosition=0;    //0在生产目录,1在data目录
			this.IsFull=1;
			this.IsFirst = 0;
			SaveSetGlobalDataPathFile(this.CurrentSelectSavePosition,this.IsFirst,this.IsFull);
		}
		else
		{		
			SetGlobalDataPath();
		}			
		ApkPath=context.getPackageCodePath();

		
		// Takes the APK path from ApplicationInfo.sourceDir along with its CRC. A
		// NameNotFoundException leaves these fields unset and is only logged.
		try {
			PackageManager pm1 = Context.getPackageManager();
			ApplicationInfo appInfo1 = pm1.getApplicationInfo(Context.getPackageName(),0);
			File source = new File(appInfo1.sourceDir);
			this.ClientApkInstallPath=source.toString();
			if(IsFull==1)
				GlobalDataPath=this.ClientApkInstallPath;
			GlobalUtils.LogError("Save path: "+GlobalDataPath);
			// Keeps the part after the last '/', e.g. /data/app/x/base.apk gives base.apk; without
			// a slash the name stays null.
			int pos=this.ClientApkInstallPath.lastIndexOf('/');
			if (pos != -1) {
				this.ClientApkName = this.ClientApkInstallPath.substring(pos+1);
			} 
			this.ClientApkCRC=VerifyCRC.GetCRC32Check(this.ClientApkInstallPath);			
			PackageInfo info = Context.getPackageManager().getPackageInfo(packageName,0);
			this.ClientApkVerCode = info.versionCode;		
			this.ClientApkVerName = info.versionName;		

			GlobalUtils.LogError(String.format(Locale.CHINA, "APK的安装路径=%1$s",this.ClientApkInstallPath));
			GlobalUtils.LogError(String.format(Locale.CHINA, "APK的CRC=%d",this.ClientApkCRC));
			GlobalUtils.LogError(String.format(Locale.CHINA, "APK的VerCode=%d",this.ClientApkVerCode));
			GlobalUtils.LogError(String.format(Locale.CHINA, "APK的VerName=%s",this.ClientApkVerName));

			getOBBInfo(Context);
			
			// An APK under 50,000,000 bytes turns updating off. For example, a 40,000,000-byte APK
			// sets NeedUpdate to 0, which makes InitInternal start the game at once.
			long size= VerifyCRC.GetApkFileSize(this.ClientApkInstallPath);
			GlobalUtils.LogError("--->APK File Size="+size);	
			if(size<50*1000*1000){
				GlobalUtils.NeedUpdate=0;
				GlobalUtils.LogError("--->APK File Size="+size+"GlobalUtils.NeedUpdate ="+GlobalUtils.NeedUpdate);
			}			
		} catch (PackageManager.NameNotFoundException e) {
			// A null exception message is replaced by the generic network text; the same fallback
			// recurs in every catch below.
			String err=e.getMessage();
			if(err==null)
				err="Your network is not stable, please try again later";	
			GlobalUtils.LogError(err);
		} 		
	}
	

	/**
	 * Static pass-throughs to GlobalUtils switches, usable without an instance. The server address
	 * set here is the base of every download URL.
	 */
	public static void SetServerAdress(String add)
	{
		GlobalUtils.ServerAddress=add;
	}

	public static int IsSandbox()
	{
		return GlobalUtils.EnableSandbox;
	}		
	public static void SetSandbox(int flag)
	{
		GlobalUtils.EnableSandbox=flag;
	}		
	
	public static int IsDebug()
	{
		return GlobalUtils.EnableShowLog;
	}	
	
	public static void SetDebug(int flag)
	{
		GlobalUtils.EnableShowLog=flag;
	}	

	public static int IsEnableMTATrack()
	{
		return GlobalUtils.EnableMTATrack;
	}	
	public static void EnableMTATrack(int flag)
	{
		GlobalUtils.EnableMTATrack=flag;
	}	

	/**
	 * Shows a modal progress message, then applies the font size. A Dialog builds its views when
	 * first shown, so the sizing has to run after show().
	 */
	protected final void showProgressDialog(String message,boolean cancel,int textsize) {
		mProgress = new ProgressDialog(Context);
		mProgress.setMessage(message);
		mProgress.setCancelable(cancel);
		mProgress.setOnCancelListener(null);
		mProgress.show();

		setDialogFontSize(mProgress,textsize);
	}
	
	/**
	 * Starting at the window's decor view reaches every text view in the dialog, including its
	 * title and buttons.
	 */
	private void setDialogFontSize(Dialog dialog,int size)
	{
		Window window = dialog.getWindow();
		// 通过Window获得界面的顶级view ，然后递归访问所有控件，并改变字体大小
		View view = window.getDecorView();
		setViewFontSize(view,size);
	}
	
	/**
	 * Recurses depth first through ViewGroups and sets the size, in scaled pixels, on each
	 * TextView leaf; Button and EditText are included as subclasses. Other views are left alone.
	 */
	private void setViewFontSize(View view,int size) {
	    if (view instanceof ViewGroup) {
	        ViewGroup parent = (ViewGroup) view;
	        int count = parent.getChildCount();
	        for (int i = 0; i < count; i++) {
	            setViewFontSize(parent.getChildAt(i),size);
	        }
	    } else if (view instanceof TextView) {
	        TextView textview = (TextView) view;
	        textview.setTextSize(size);
	    }
	}	

	/**
	 * CrcPackage install, run on InstallPatchPackageRunnable's thread. It unpacks the downloaded
	 * archive over GlobalDataPath, deletes the archive, records the config's ApkCRC as
	 * LastApkCRCDark and asks to start. Any exception sets error 4 and shows the error box.
	 */
	private void InstallPatchPackage() {
		try {
			// Rebuilds the archive name with the same lookup used for the download, so the fields
			// that lookup reads must be unchanged since then.
			String PatchName=GlobalDataPath+GetSavePatchPackageName();
			GlobalUtils.LogError("Unzip APK "+PatchName);
			ziputil.unZip(PatchName,GlobalDataPath,new UpdateCallback(this));
			
			PackageManager pm1 = Context.getPackageManager();
			PackageInfo packinfo = pm1.getPackageArchiveInfo(PatchName,PackageManager.GET_ACTIVITIES);
			File f = new File(PatchName);
			if(f.exists())
			{
				f.delete();
			}		
			GlobalUtils.LogError("保存文件 "+GlobalDataPath+"down_android.dat");
			LastApkCRC=VerConfigFile.ApkCRC;
			// Saving the new CRC lets the next launch treat the data directory as current.
			ClientCRCList.AddCRC32ToPackage("LastApkCRCDark", LastApkCRC);			
			ClientCRCList.SaveToFile(GlobalDataPath+"down_android.dat");
			
			sendEmptyMessage(UPDATE_STARTUNITY);				
		} catch (Exception e) {
				String err=e.getMessage();
				if(err==null)
					err="Your network is not stable, please try again later";			
				this.nLastError=4;
				this.szLastError=err;
				GlobalUtils.LogError(this.szLastError);
				sendEmptyMessage(ERROR_MSGBOX);				
		}	
	}
	
	/**
	 * Runs only when the config sets IsCleanTmpPath. It removes down_android.dat, the app's data
	 * tree and the external cache, so the new install starts with empty data.
	 */
	private void ClearTmpPath()
	{
		if(VerConfigFile.IsCleanTmpPath!=0&&Context!=null)
		{
			GlobalUtils.LogError("清除缓存文件...");
			String clientcrcfile=GlobalDataPath+"down_android.dat";
			File file = new File(clientcrcfile);
			if(file.exists())
			{
				file.delete();
			}
			
			GlobalUtils.DeleteFileRecursiveSafe(new File("data/data/"+Context.getPackageName()));
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				GlobalUtils.LogError("---清除缓存目录..."+Context.getExternalCacheDir().toString());
				GlobalUtils.DeleteFileRecursiveSafe(Context.getExternalCacheDir());
				
				File del= new File(Context.getExternalCacheDir()+"/UnityShaderCache");
				if(del.exists())
				{
					del.delete();
				}
				
				del= new File(Context.getExternalCacheDir()+"/qmi-plugins");
				if(del.exists())
				{
					del.delete();
				}				
			}
			DataCleanManager.cleanExternalCache(Context);
		}
	}	

	/**
	 * BSApk install. It builds the new APK from a full download or by applying a binary patch to
	 * the installed APK, then checks its CRC against the config's ApkCRC. After that it copies the
	 * channel comment, records the CRC and hands the file to the system installer before exiting.
	 */
	private void InstallBSApk() {
		String NewApkPath=null;
		// DownloadFullPak still holds the value set by the lookup made before the download; the
		// GetSavePatchPackageName call below runs that lookup again.
		if(this.DownloadFullPak==1)
		{
			NewApkPath=GlobalDataPath+GetSavePatchPackageName();
			GlobalUtils.LogError("DownloadFullPak=1 "+NewApkPath);
		}
		else
		{
			String Patch=GlobalDataPath+GetSavePatchPackageName();   
			 
			try{
				
				// Patched output goes to <GlobalDataPath><package>.apk, recreated empty first. A
				// nonzero bspatch result deletes it, so the CRC check below falls through to the
				// error box.
				NewApkPath = GlobalDataPath+Context.getPackageName()+".apk";

				File dfile = new File(NewApkPath);
				dfile.delete();
				dfile.createNewFile();			
				
				GlobalUtils.LogError("开始合并文件 "+this.ClientApkInstallPath+NewApkPath+Patch); 
				if(PatchUpdate.bspatch(this.ClientApkInstallPath,NewApkPath, Patch)!=0)
					dfile.delete();
			}catch(IOException e){
				String err=e.getMessage();
				if(err==null)
					err="Your network is not stable, please try again later";					
			    GlobalUtils.LogError("Error in creating file "+err);
			}
			// The patch file is removed whether or not patching succeeded.
			File dfile = new File(Patch);
			if(dfile.exists())
				dfile.delete();
		}
        File apkfile = new File(NewApkPath);		
        // A missing file, or a CRC other than ApkCRC, shows "Error in creating file" with the path
        // instead of installing.
        if(apkfile.exists()&&VerifyCRC.GetCRC32Check(NewApkPath)==VerConfigFile.ApkCRC)
        { 
        	// Copies the zip comment struct read from the installed APK into the new APK, so the
        	// comment survives the update; nothing is written when none is found.
        	ziputil.ChannelIdStruct idstruct = ziputil.extractZipCommentStruct(this.ClientApkInstallPath);
    		if(idstruct!=null)
    		{
    			String commentInfo=String.format("Len=%d,Magic=%d,StrLen=%d,CommonStr=[%s].",idstruct.CommentLen,idstruct.Magic,idstruct.StrLen,idstruct.Comment);
    			GlobalUtils.LogError("准备合并渠道信息:  "+commentInfo);
    			ziputil.writeCommentStr(NewApkPath,idstruct);
    		}        			     	
        	this.NewApkFile=NewApkPath;
			LastApkCRC=VerConfigFile.ApkCRC;
			LastApkCRCSecond=VerConfigFile.ApkCRCSecond;
			ClientCRCList.AddCRC32ToPackage("LastApkCRCDark", LastApkCRC);			
			ClientCRCList.SaveToFile(GlobalDataPath+"down_android.dat");

			// Data is cleared before the installer launches because the app exits right after
			// starting it.
			ClearTmpPath();

			Intent intent = new Intent(Intent.ACTION_VIEW); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive"); 
			Context.startActivity(intent); 
		    ExitApplication.getInstance().exit();          		
        }
        else{
		    MsgBox("Error in creating file "+NewApkPath);
        }
	}		
	
	/**
	 * OBB install. It makes the new expansion file from a full download, or by patching the
	 * current OBB into tmp.obb, and verifies it against ObbCRC. It then renames the file to
	 * VerObbName and records both CRCs before asking to start the game.
	 */
	private void InstallBSObb() {
		String NewObbPath=null;
		String OldName=ClientObbInstallPath+ClientObbName;
		String NewName=ClientObbInstallPath+VerObbName;
		
		if(this.DownloadFullPak==1)
		{	
			// For a full download, the file already sits at DownloadOBBFile under
			// ClientObbInstallPath.
			NewObbPath=this.DownloadOBBFile;	
			GlobalUtils.LogError("DownloadFullPak=1 "+NewObbPath);
		}
		else
		{
			try{
				
				NewObbPath = ClientObbInstallPath+"tmp.obb";

				File dfile = new File(NewObbPath);
				dfile.delete();
				dfile.createNewFile();			
				String Msg=String.format("开始合并文件 %s,%s,%s",OldName,NewObbPath,this.DownloadOBBFile);
				
				GlobalUtils.LogError(Msg); 
				if(PatchUpdate.bspatch(OldName,NewObbPath, this.DownloadOBBFile)!=0)
					dfile.delete();
			}catch(IOException e){
				String err=e.getMessage();
				if(err==null)
					err="Your network is not stable, please try again later";					
			    GlobalUtils.LogError("Error in creating file "+err);
			}
			// After patching, the patch file is deleted; the old OBB is deleted only if tmp.obb
			// exists.
			File dfile = new File(this.DownloadOBBFile);
			if(dfile.exists())
				dfile.delete();
			DownloadOBBFile=null;
			
			File dfile1 = new File(OldName);
			if(dfile1.exists()&&new File(NewObbPath).exists())
				dfile1.delete();			
		}
        File obbfile = new File(NewObbPath);		
        if(obbfile.exists()&&VerifyCRC.GetCRC32Check(NewObbPath)==VerConfigFile.ObbCRC)
        { 
        	// Renaming first deletes any file already named VerObbName; for versionCode 12,
        	// tmp.obb becomes main.12.<package>.obb.
        	if(!NewObbPath.equalsIgnoreCase(NewName))
        	{
				File dfile = new File(NewName);
				dfile.delete();        		       		
        		
        		File from = new File(NewObbPath);
			    File to = new File(NewName);
        		from.renameTo(to);
        		GlobalUtils.LogError("Rename: from->"+NewObbPath);
        		GlobalUtils.LogError("Rename: to->"+NewName);
        	}
        	this.NewApkFile=NewObbPath;
			LastApkCRC=VerConfigFile.ApkCRC;
			LastApkCRCSecond=VerConfigFile.ApkCRCSecond;
			// Both keys are written, and the record is saved after each one.
			ClientCRCList.AddCRC32ToPackage("LastApkCRCDark", LastApkCRC);			
			ClientCRCList.SaveToFile(GlobalDataPath+"down_android.dat");
			ClientCRCList.AddCRC32ToPackage("LastOBBCRCDark", VerConfigFile.ObbCRC);			
			ClientCRCList.SaveToFile(GlobalDataPath+"down_android.dat");
			MTAEvent_Track("MTAEvent_SetupBegin");
			MTAEvent_Track("MTAEvent_SetupEnd");
			sendEmptyMessage(UPDATE_STARTUNITY);//启动游戏
        }
        else{
		    MsgBox("Error in creating file "+NewObbPath);
        }
	}		
	
	/**
	 * 安装APK文件
	 */
	private void InstallApk() {
		// In Apk mode, the downloaded full package must match BaseApkCRC; otherwise the error box
		// shows its path and nothing is installed.
		String NewApkPath=GlobalDataPath+GetSavePatchPackageName();
        File apkfile = new File(NewApkPath);
        if(!apkfile.exists()||VerifyCRC.GetCRC32Check(NewApkPath)!=VerConfigFile.BaseApkCRC){
            MsgBox(NewApkPath);  
            return;
        }
        // Hands the file to the package installer in a new task, then exits the app.
        Intent intent = new Intent(Intent.ACTION_VIEW); 
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive"); 
        Context.startActivity(intent);  
        ExitApplication.getInstance().exit();        
	}

	/**
	 * Finishes the shared Context only when it is an Activity that is not already finishing.
	 */
	private void finish() {
		if ((Context instanceof Activity) && !((Activity) Context).isFinishing()) {
			((Activity) Context).finish();
		}
	}

	/**
	 * Stores the text, using the generic network text when it is null, and posts ERROR_MSGBOX. The
	 * dialog itself shows a fixed message with nLastError in its title and exits on OK.
	 */
	public void MsgBox(String error) {

		if (error == null) {
			this.szLastError="Your network is not stable, please try again later";
		} else {
			this.szLastError=error;
		}
		sendEmptyMessage(ERROR_MSGBOX);

		GlobalUtils.LogError(this.szLastError);
	}

	/**
	 * Non-cancelable prompt used in OBB mode when ShowGoogleDownloadDialog is 1. Update opens the
	 * store address from HTSDK and exits; the back key is swallowed, so that button is the only
	 * way out.
	 */
	private void ShowGoogleDownloadDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(Context);  
		builder.setTitle("Software update");  
		builder.setMessage("A new version of Rise of Darkness is available. Go to Play Store and download it now!");  
		builder.setCancelable(false);
		// 更新  
		builder.setNegativeButton("Update",  
				new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
						if(dialog!=null)
							dialog.dismiss();  						
						Context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HTSDK.PlayStoreDownloadAddress))); 
						ExitApplication.getInstance().exit();						
					}  
		});  
			
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {  
			@Override  
			public boolean onKey(DialogInterface dialog, int keyCode,  
					KeyEvent event) {  
				if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {  
					return true;  
				} else {  
					return false;  
				}  
			}  
		});  
		Dialog tmpDialog = builder.create();  
		tmpDialog.show();
		setDialogFontSize(tmpDialog,18);		
	}	
	
	/** 
	 * 显示软件更新对话框 
	 */  
	private void ShowNoticeDialog() {
		// Rebuilds the layout through the callback and resets the progress widgets to 0% before
		// any choice is made.
		if(Appcallback!=null)
					{
						Appcallback.OnInitLayout();
						ProgressText=Appcallback.OnGetTextView();
						ProgressText1=Appcallback.OnGetTextView1();
						ProgressBar =Appcallback.OnGetProgressBar();					
						if(ProgressBar !=null)
						{
							ProgressBar.setVisibility(View.VISIBLE);
							ProgressBar.setProgress(0);
						}
						if(ProgressText1!=null)
						{
							ProgressText1.setText("0%");
						}						
					}

		// Forced path. With the global ShowNoticeDialog at 0, a version the config does not mark
		// for a notice goes straight to downloading; with it nonzero, a config-level force-hide
		// does the same.
		if(GlobalUtils.ShowNoticeDialog==0)
		{			
			if(!VerConfigFile.IsNeedShowNotice(this.ClientApkVerName))
			{
				GlobalUtils.LogError(String.format("----------------IsNeedShowNotice 强行更新 <%s.",this.ClientApkVerName));
				ShowDownloadDialog();
				return;
			}
		}
		else
		{
			if(VerConfigFile.IsHasForceHideNotice())
			{
				GlobalUtils.LogError(String.format("----------------IsHasForceHideNotice 强行更新 <%s.",this.ClientApkVerName));
				ShowDownloadDialog();
				return;
			}
		}
		// Optional update: Later dismisses the dialog and lets the game start through OnDone,
		// while Update begins the download. Back is consumed, so one of the buttons must be
		// pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(Context);  
		builder.setTitle("Software update");  
		builder.setMessage("A new version is available");  
		builder.setCancelable(false);
		builder.setPositiveButton("Later",  
				new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
						if(dialog!=null)
							dialog.dismiss(); 
						if(mProgress!=null)
							mProgress.dismiss(); 
						if(Appcallback!=null)
						{
							Appcallback.OnDone();							
						}												
						
					}  
				}); 		
		// 更新  
		builder.setNegativeButton("Update",  
				new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
						if(dialog!=null)
							dialog.dismiss();  
						ShowDownloadDialog();  
					}  
				});  
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {  
			@Override  
			public boolean onKey(DialogInterface dialog, int keyCode,  
					KeyEvent event) {  
				if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {  
					return true;  
				} else {  
					return false;  
				}  
			}  
		});  
		NoticeDialog = builder.create();  
		NoticeDialog.show();
		setDialogFontSize(NoticeDialog,18);
	}  
	

	/** 
	* 显示软件下载对话框 
	*/  
	private void ShowDownloadDialog() {
		// Swaps the init progress dialog for the in-layout progress views, then starts the package
		// download in every mode except Crc.
		if(mProgress != null){
			mProgress.dismiss();
		}
				
		if(ProgressText!=null)
			ProgressText.setText("Updating...");

		if(ProgressBar !=null)
		{
			ProgressBar.setVisibility(View.VISIBLE);
			ProgressBar.setProgress(0);
		}
		if(ProgressText1!=null)
		{
			ProgressText1.setText("0%");
		}
		
		// Crc mode gets no thread here; its files are fetched through DOWN_START instead.
		if(VerConfigFile.UpdateMode!=kUpdate_Crc)
		{
			DownloadApk();			
		}	
	}


	// 下载apk
	private void DownloadApk() {
		// The download runs on its own thread because BDDownloader.Wait blocks until both blocks
		// finish.
		DownLoadThread = new Thread(DownApkBreakDownRunnable);
		DownLoadThread.start();
	}	

	private String GetSavePatchPackageName()
	{
		this.DownloadFileType=0;
		this.DownloadFullPak=0; 
		String Find=null;
		//如果APKCRC错误，直接下载完整包
		if(this.VerConfigFile.UpdateMode==kUpdate_Apk)
		{
			Find = this.VerConfigFile.BaseApkName;			
		}
		//版本号是1.0.0.0时(OBB模式除外)，下载完整包
		else if(kUpdate_OBB!=VerConfigFile.UpdateMode&&VerConfigFile.ApkVerName.equals("1.0.0.0"))
		{
			this.DownloadFullPak=1;
			Find = this.VerConfigFile.BaseApkName;			 
		}
		else
		{
			if(this.VerConfigFile.UpdateMode==kUpdate_BSApk||kUpdate_OBB==VerConfigFile.UpdateMode)
			{
				//如果是直接更新模式,按照新的版本合并包的方法开始
				if(VerConfigFile.IsHasP2PUpdateList()&&VerConfigFile.IsHasP2PUpdateKey(VerConfigFile.ApkVerName))
				{
					Find=VerConfigFile.GetP2PUpdateName(VerConfigFile.ApkVerName);			
					if(Find!=null)
					{					
						Log.e("<Dark>",String.format("An update packet is found in the direct update list[%s][%s].", VerConfigFile.ApkVerName,Find)); 
						return Find;	
					}
					Log.e("<Dark>",String.format("An update packet is can't found in the direct update list...[%s].", VerConfigFile.ApkVerName)); 
				}
				// This direct list is keyed by the installed APK's CRC, computed fresh here rather
				// than taken from ClientApkCRC.
				if(VerConfigFile.IsHasP2PUpdateListCRC())
				{
					// 计算CRC32的校验值
					long ApkCRC = VerifyCRC.GetCRC32(ClientApkInstallPath);
					if(VerConfigFile.IsHasP2PUpdateCRCKey(ApkCRC))
					{
						Find=VerConfigFile.GetP2PUpdateCRCName(ApkCRC);			
						if(Find!=null)
						{					
							Log.e("<Dark>",String.format("An update packet is found in the direct update list[%s][%d][%s].", VerConfigFile.ApkVerName,ApkCRC,Find)); 
							return Find;	
						}
						Log.e("<Dark>",String.format("An update packet is can't found in the direct update list...[%s].", VerConfigFile.ApkVerName)); 
					}				
				}									
			}		

			//本地APK的crc可能会变的
			if(this.VerConfigFile.UpdateMode==kUpdate_BSApk||this.VerConfigFile.UpdateMode==kUpdate_CrcPackage||kUpdate_OBB==VerConfigFile.UpdateMode)
			{
				// The patch key joins the from-CRC and to-CRC with '-'; LastApkCRC 123 and ApkCRC
				// 456 give "123-456". OBB mode uses the OBB CRCs instead.
				String Str=String.format("%d-%d",this.LastApkCRC,this.VerConfigFile.ApkCRC);
				if(kUpdate_OBB==VerConfigFile.UpdateMode)
				{
					Str=String.format("%d-%d",this.ClientObbCRC,this.VerConfigFile.ObbCRC);
				}
				Find = this.VerConfigFile.CRCPatchCRCMap.get(Str);
				
				if(Find==null)
				{
					if(this.VerConfigFile.UpdateMode==kUpdate_CrcPackage)
					{
						if(ClientApkCRC==VerConfigFile.BaseApkCRC||ClientApkCRC==VerConfigFile.ApkCRC)
						{
							GlobalUtils.LogError(String.format("在服务器表中无法找到对应文件[%s],将下载最全的差异包.",Str));
							Str=String.format("%s-%s","1.0.0.0",this.VerConfigFile.ApkVerName);
							Find = this.VerConfigFile.CRCPatchVerMap.get(Str);	
							if(Find!=null)
							{						
								return Find;
							}				
						}				
					}	
									
					//如果在表中没有找到，尝试下载完整文件
					if(kUpdate_OBB==VerConfigFile.UpdateMode)
					{
						// Nothing matched, so the whole latest file is fetched and flagged as a
						// full package.
						GlobalUtils.LogError(String.format("--->本机OBBCRC=[%d],原始OBBCRC=[%d],最新OBBCRC=[%d].下载最新的OBB文件:%s",
								this.ClientObbCRC,this.VerConfigFile.BaseObbCRC,this.VerConfigFile.ObbCRC,VerConfigFile.ObbName)); 
						this.DownloadFullPak=1;
						Find = VerConfigFile.ObbName;					
					}
					else
					{ 
						GlobalUtils.LogError(String.format("--->本机APKCRC=[%d],原始APKCRC=[%d],最新APKCRC=[%d].下载最新的APK文件.",this.ClientApkCRC,this.VerConfigFile.BaseApkCRC,this.VerConfigFile.ApkCRC));
						this.DownloadFullPak=1;
						Find = VerConfigFile.ApkName;							
					}
				}
			}
		}
				
		return Find;
	}

	public String GetPatchPackagePath()
	{
		String Find=GlobalUtils.ServerAddress;
		if(VerConfigFile.UpdateMode==kUpdate_Apk)
		{
		}
		else if(VerConfigFile.ApkVerName.equals("1.0.0.0"))
		{
		}
		else if(this.DownloadFullPak==1)
		{
		}
		else
		{
			if(this.VerConfigFile.UpdateMode==kUpdate_BSApk||kUpdate_OBB==VerConfigFile.UpdateMode)
			{
				//如果是直接更新模式,按照新的版本合并包的方法开始
				if(VerConfigFile.IsHasP2PUpdateList()&&VerConfigFile.IsHasP2PUpdateKey(VerConfigFile.ApkVerName))
				{
					String Str=VerConfigFile.GetP2PUpdateDir(VerConfigFile.ApkVerName);			
					if(Str!=null)
					{
						Log.e("<Dark>",String.format("在直接更新列表中发现更新包目录[%s][%s].", VerConfigFile.ApkVerName,Str)); 
						return GlobalUtils.ServerAddress+Str+"/";	
					}
					Log.e("<Dark>",String.format("在直接更新列表中没有发现更新包目录.继续检测...[%s].", VerConfigFile.ApkVerName)); 
				}
				if(VerConfigFile.IsHasP2PUpdateListCRC())
				{
					long ApkCRC = VerifyCRC.GetCRC32(ClientApkInstallPath);
					if(VerConfigFile.IsHasP2PUpdateCRCKey(ApkCRC))
					{
						String Str=VerConfigFile.GetP2PUpdateCRCDir(ApkCRC);			
						if(Str!=null)
						{
							Log.e("<Dark>",String.format("在直接更新列表中发现更新包目录[%s][%d][%s].", VerConfigFile.ApkVerName,ApkCRC,Str)); 
							return GlobalUtils.ServerAddress+Str+"/";	
						}
						Log.e("<Dark>",String.format("在直接更新列表中没有发现更新包目录.继续检测...[%s].", VerConfigFile.ApkVerName)); 
					}				
				}								
			}
			Find+=VerConfigFile.ApkVerName+"/";			
		}

		return Find;
	}
		
	/**
	 * Writes three single bytes to savepath.txt in the private files directory: position, then
	 * IsFirst, then IsFull. DataOutputStream.write keeps only the low 8 bits of each value, and a
	 * write failure is only logged.
	 */
	public void SaveSetGlobalDataPathFile(int savePosition,int isfirst,int isfull)
	{
		try 
		{
			File root = Context.getFilesDir();//data
			String SaveFile = root.toString()+"/"+"savepath.txt";
			OutputStream file = new FileOutputStream(SaveFile);
			DataOutputStream Writer = new DataOutputStream(file);
			Writer.write(savePosition);
			Writer.write(isfirst);
			Writer.write(isfull);
			Writer.close();
		} catch (IOException e) {
			GlobalUtils.LogError("Cannot save the savepath file.");
		}
	}

	/**
	 * Reads the saved position, where 1 means the private files directory. For any other value,
	 * free space in that directory decides where the data goes.
	 */
	public void SetGlobalDataPath()
	{
		this.CurrentSelectSavePosition=0;
 		
	    File root = Context.getFilesDir();//data

		try 
		{
			String SaveFile = root.toString()+"/"+"savepath.txt";
			InputStream file = new FileInputStream(SaveFile);
			DataInputStream Reader = new DataInputStream(file);
			
			// Each read returns one byte from 0 to 255, or -1 when the file is shorter. A missing
			// file throws and drops through to the space check with position 0.
			this.CurrentSelectSavePosition=Reader.read();
			this.IsFirst=Reader.read();
			this.IsFull=Reader.read();
			
			Reader.close();
			if(this.CurrentSelectSavePosition==1)
			{
				GlobalDataPath=root.toString()+"/";
				GlobalUtils.LogError("----------------当前存储路径修改为 "+GlobalDataPath);
				return;
			}
		} 
		catch (IOException e)
		{
		}		
		
		//如果data下面的存储不够,那么使用android/data
		StatFs sfcache = new StatFs(root.getPath());   
	      long cacheblockSize = sfcache.getBlockSize();   
	      long cacheblockCount = sfcache.getBlockCount();   
	      long cacheavailCount = sfcache.getAvailableBlocks();   
	      // Free space in KB is available blocks times block size over 1024; for example, 100,000
	      // blocks of 4096 bytes give 400,000 KB. That figure is compared directly with
	      // NeedDiskSpace.
	      long cachesize=(cacheavailCount*cacheblockSize)/1024;
	      // Below the need, the position is saved unchanged and data goes to external
	      // Android/Data/<package>/, so the next launch checks space again. Otherwise position 1
	      // is saved and data stays private.
	      if(cachesize<GlobalUtils.NeedDiskSpace)
	      {
	    	  //空间不足,则使用android/data
	    	  SaveSetGlobalDataPathFile(this.CurrentSelectSavePosition,this.IsFirst,this.IsFull);
	    	  
	    	String packageName=Context.getPackageName();
			File root1 = Environment.getExternalStorageDirectory();//sdcard
			File exp = new File(root1.toString() + "/Android/Data/" + packageName);
			if(!exp.exists())
			{
				exp.mkdirs();
			}
	    	  GlobalDataPath=exp.toString()+"/";
	    	  
	  		GlobalUtils.LogError("----------------当前存储路径修改为 "+GlobalDataPath);	    	  
	    	  return;
	      }
	      else//如果存储是够的，走data目录
	      {
	    	  this.CurrentSelectSavePosition=1;
	    	  SaveSetGlobalDataPathFile(this.CurrentSelectSavePosition,this.IsFirst,this.IsFull);
	    	  GlobalDataPath=Context.getFilesDir().toString()+"/";
	  		GlobalUtils.LogError("----------------当前存储路径修改为 "+GlobalDataPath);
	      }			
	}	

	/*
	 * 检测Android/obb目录中的OBB文件,删除多余的旧版本
	 */
	private static void getOBBInfo(Context ctx){
		// Finds the current OBB under external Android/obb/<package>/ and sets ClientObbName and
		// ClientObbCRC. Stale files are deleted when the OBB for this versionCode is present; with
		// external storage unmounted it only logs.
		if(ctx!=null){
			GlobalUtils.LogError("--->getOBBInfo... ");
			String packageName = ctx.getPackageName();
			int patchVersion = 0;
			
			try{
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
				patchVersion = pi.versionCode;
			}
			catch(PackageManager.NameNotFoundException e){
				GlobalUtils.LogError("--->读取APK文件出错 "+packageName);
				return;
			}
			
			int mainVersion = patchVersion;
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){								
				File root = Environment.getExternalStorageDirectory();//sdcard
				File exp = new File(root.toString() + "/Android/obb/" + packageName);
				File expPath = new File(exp.toString());
				ClientObbInstallPath=expPath.toString()+"/";
				GlobalUtils.LogError("--->ClientObbInstallPath : "+ClientObbInstallPath);
				// For versionCode 12 and package p, the expected name is main.12.p.obb.
				VerObbName="main."+mainVersion+"."+packageName+".obb";
				
				// When the current OBB exists, every file whose name neither equals it nor
				// contains "main.<versionCode>" is deleted; main.11.p.obb goes when the version is
				// 12.
				String mainObbPrefix="main."+mainVersion;
				if(expPath.exists()){
					File[] files = expPath.listFiles();
					if(files!=null && files.length>0){
						File obbFile=new File(ClientObbInstallPath+VerObbName);								
						if(obbFile.exists()){
							ClientObbName=VerObbName;
							ClientObbCRC = VerifyCRC.GetCRC32Check(ClientObbInstallPath+ClientObbName);
							GlobalUtils.LogError("--->发现最新版本的OBB文件: "+ClientObbName);
							//确认是否有过期的文件?
							for(File sfile : files) {
								if( !sfile.getName().equalsIgnoreCase(VerObbName) && !sfile.getName().contains(mainObbPrefix) ){
									GlobalUtils.LogError("--->删除多余的OBB文件:: "+sfile.getName());															
									sfile.delete();
								}
							}																	
						}
						else{
							// Without the current OBB, the last matching .obb file visited whose
							// name contains the package becomes the client OBB to patch from.
							for(File sfile : files) {	
								String tmp = sfile.getName();
								boolean isObb=checkIsOBBFile(tmp);
								if(isObb&&tmp.contains(packageName)){
									ClientObbName=sfile.getName();
									ClientObbCRC = VerifyCRC.GetCRC32Check(sfile.getPath());					            
								}
							}	
						}
					}
				}
				else{
					// The directory is created so that a later download has somewhere to land.
					expPath.mkdirs();
				}				
				
				if(ClientObbName==null){
					GlobalUtils.LogError("--->OBB目录中没有发现OBB文件");
				}
				else{
					GlobalUtils.LogError("--->VerObbName : "+VerObbName);
					GlobalUtils.LogError("--->ClientObbName : "+ClientObbName);
					GlobalUtils.LogError("--->ClientObbCRC : "+ClientObbCRC);
				}
			}
			else {
	            GlobalUtils.LogError("----------------------------->没有内存卡.");
	            return;
	        } 
		}
	}	
	
	/**
	 * Compares the lower-cased text after the last dot, so "main.3.a.OBB" gives "obb"; a name with
	 * no dot is compared whole.
	 */
	private static boolean checkIsOBBFile(String fName) {
		boolean isOBBFile = false;
 
		// 获取扩展名
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		if (end.equals("obb")) {
			isOBBFile = true;
		}
		return isOBBFile;
	}

	/**
	 * Also clears the reference, so later null checks skip the dialog.
	 */
	public  void DismissDialog()
	{
		if(mProgress!=null)
			mProgress.dismiss();
		mProgress=null;
	}
	/*
	 * 存储空间检测,查看存储卡内存空间
	 */			
	public int CheckNeedSpace(int needspace) {
		// 存储卡检测
		String state = Environment.getExternalStorageState();
		// Returns 0 only when external storage is mounted and its free KB is below needspace;
		// unmounted storage returns 1.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();//得到SDCARD的目录作为一个文件对象
			StatFs sf = new StatFs(sdcardDir.getPath());//StatFs看文件系统空间使用情况
			long blockSize = sf.getBlockSize();   //Block的size
			long blockCount = sf.getBlockCount(); //总Block数量
			long availCount = sf.getAvailableBlocks();//可用的Block的数量
			GlobalUtils.LogError("block大小:"+ blockSize+",block数目:"+ blockCount+",总大小:"+blockSize*blockCount/1024+"KB");
			GlobalUtils.LogError("可用的block数目：:"+ availCount+",剩余空间:"+availCount*blockSize/1024+"KB");		
			
			long size=(availCount*blockSize)/1024;
			if(size<needspace)
			{
				return 0;
			}				
		}
		return 1;
	}

	/**
	 * Returns 1 to go on, or 0 after posting a space error. An existing down_android.dat, IsFull 1
	 * or position 1 passes with no check. Otherwise, with external storage mounted, a first run
	 * checks the private directory, then external free space is checked against NeedDiskSpace.
	 * Unmounted storage passes.
	 */
	public  int ReadSDCard()
	{
		int bEnableRead=0;
		String clientcrcfile=this.GlobalDataPath+"down_android.dat";
		File file = new File(clientcrcfile);
		if(file.exists())
		{
			bEnableRead=1;
		}
		else
		{
			if( this.IsFull==1)
				bEnableRead=1;
			else if(this.CurrentSelectSavePosition==1)
				bEnableRead=1;
			else
			{
				// 存储卡检测
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) 
				{			
					if(this.IsFirst==1)
					{
						File cacheDir=Context.getFilesDir();
						StatFs sfcache = new StatFs(cacheDir.getPath());   
						long cacheblockSize = sfcache.getBlockSize();   
						long cacheblockCount = sfcache.getBlockCount();   
						long cacheavailCount = sfcache.getAvailableBlocks();   
						long cachesize=(cacheavailCount*cacheblockSize)/1024;
						if(cachesize<GlobalUtils.NeedDiskSpace)
						{
							// IsFirst is cleared and saved before the error, so the private-space
							// check runs only once.
							this.IsFirst=0;
							SaveSetGlobalDataPathFile(this.CurrentSelectSavePosition,this.IsFirst,this.IsFull);
							//空间不足,提示错误
							sendEmptyMessage(INFO_SDERROR1);
							return 0;
						}	
					}
						
					File sdcardDir = Environment.getExternalStorageDirectory();//得到SDCARD的目录作为一个文件对象
					StatFs sf = new StatFs(sdcardDir.getPath());//StatFs看文件系统空间使用情况
					long blockSize = sf.getBlockSize();   //Block的size
					long blockCount = sf.getBlockCount(); //总Block数量
					long availCount = sf.getAvailableBlocks();//可用的Block的数量
					GlobalUtils.LogError("block大小:"+ blockSize+",block数目:"+ blockCount+",总大小:"+blockSize*blockCount/1024+"KB");
					GlobalUtils.LogError("可用的block数目：:"+ availCount+",剩余空间:"+availCount*blockSize/1024+"KB");					
					long size=(availCount*blockSize)/1024;

					if(size<GlobalUtils.NeedDiskSpace)
					{
						//空间不足,提示错误
						sendEmptyMessage(INFO_SDERROR);
						return 0;
					}
				}			
			}			
		}				
		return 1;		
	}
	
	/**
	 * Static entry points that read state captured by the last constructor.
	 */
	public static final long NativeGetRamMemory(Context ctx)
	{
		return ReportHardware.getRamMemory(ctx);
	}	
	public static final long NativeGetAPKCRC()
	{
		return ClientApkCRC;
	}
	/**
	 * CRC over length bytes of the installed APK starting at offset, logged with its inputs.
	 */
	public static final long NativeGetAPKCRCOffset(int offset,int length)
	{
		long newcrc=VerifyCRC.GetCRC32Offset(ClientApkInstallPath,offset,length);
		GlobalUtils.LogError(String.format("APK:<%s> Offset:%d Length:%d CRC:%d",ClientApkInstallPath,offset,length,newcrc));
		return newcrc;
	}

	
	public static final void ReportHardwareInfo()
	{
		ReportHardware.ReportHardwareInfo(Context);
	}		

	//-------------------------------------------------------------------------------
	//埋点事件
	public static void MTAEvent_Track(String event_id, float number)
	{
		// Each tracking overload only logs the event id, and only while EnableMTATrack is nonzero.
		if(GlobalUtils.EnableMTATrack!=0)
		{
			GlobalUtils.LogError(event_id);
			String numberText;
			// A negative number is written as '-' followed by its absolute value, e.g. -2.5 gives
			// "-2.500000".
			if(number<0)
			{
				numberText=String.format("-%f", Math.abs(number));
			}
			else
				numberText=String.format("%f", number);
			
    		Properties properties = new Properties();
    		properties.setProperty("number", numberText);
		}
	}	

	public static void MTAEvent_Track(String event_id, int number)
	{
		if(GlobalUtils.EnableMTATrack!=0)
		{
			GlobalUtils.LogError(event_id);
			String numberText;
			if(number<0)
			{
				numberText=String.format("-%d", Math.abs(number));
			}
			else
				numberText=String.format("%d", number);
			
    		Properties properties = new Properties();
    		properties.setProperty("number", numberText);
		}
	}	
	
	public static void MTAEvent_Track(String event_id)
	{
		if(GlobalUtils.EnableMTATrack!=0)
		{
			GlobalUtils.LogError(event_id);
    		Properties properties = new Properties();
    		properties.setProperty("name", "OK");
		}
	}		
	
	public static void MTAEvent_Track(String event_id,Properties properties)
	{
		if(GlobalUtils.EnableMTATrack!=0)
		{
			GlobalUtils.LogError(event_id);
		}
	}	
//----------------------------------------------------------------------------------	
	
	public int InitInternal()
	{
		// Decides what the update run does, on the init worker thread. It returns 1 only when
		// CheckFilesUpdate should follow. Every 0 return has already posted the next message:
		// start, notice, space error, maintenance or error box.
		int ret=1;
		
		PhoneUpdate.ReportHardwareInfo();

		ret=this.ReadSDCard();
		if(ret==0)
			return 0;
		// In APK package mode with IsFull already set, no config is needed and the game starts
		// straight from the APK.
		if(this.IsFull==1&&GlobalUtils.UseAPKPackageMode==1)
		{
			sendEmptyMessage(UPDATE_STARTUNITY);
			return 0;
		}
		
		if(GlobalUtils.JsonFileName==null||GlobalUtils.JsonFileName.equalsIgnoreCase(""))
		{
			GlobalUtils.LogError("----->JsonFileName is null ");
			GlobalUtils.JsonFileName="ver_android.json";	
			GlobalUtils.LogError("----->JsonFileName is null "+GlobalUtils.JsonFileName);
		}
		GlobalUtils.LogError("----->Reading configuration file "+GlobalUtils.JsonFileName);			
				
		// NeedUpdate 0, set by verfile.ini or by the small-APK rule, skips the version config and
		// starts at once.
		if(GlobalUtils.NeedUpdate==0)
		{
			VerConfigFile.UpdateMode=kUpdate_Disable; 
			VerConfigFile.ServiceState=1;
			VerConfigFile.nLastError=0;
			GlobalUtils.LogError("----->GlobalUtils.NeedUpdate标志为0,立刻启动");
			sendEmptyMessage(UPDATE_STARTUNITY);
			return 0;
		}
		
		// A local config file is used when present; only a 0 result makes VerConfigFile.Load read
		// the config by name.
		int readfromdisk=VerConfigFile.LoadLocalConfigFile(GlobalUtils.JsonFileName);
		if(readfromdisk == 0)
		{			
        	MTAEvent_Track("MTAEvent_GetUpdateVersionBegin");
			VerConfigFile.Load(GlobalUtils.JsonFileName);
		}
		
	    GlobalUtils.LogError(String.format("----->Reading configuration file OK<%d>", VerConfigFile.ServiceState)); 	
	    
	    // ServiceState 0 means maintenance; the maintenance box exits the app.
	    if(VerConfigFile.ServiceState==0)
	    {
	    	sendEmptyMessage(INFO_MSGBOX);
	    	MTAEvent_Track("MTAEvent_GetUpdateVersionBad");
	    	return 0;
	    }
	    else if(VerConfigFile.nLastError!=0)
    	{
			if(VerConfigFile.szLastError==null)
				VerConfigFile.szLastError="Your network is not stable, please try again later";
			this.nLastError=VerConfigFile.nLastError;
			MsgBox(VerConfigFile.szLastError);	            	
            Properties properties = new Properties();
            properties.setProperty("name", "ok");
            properties.setProperty("nLastError", String.format("%d", VerConfigFile.nLastError));
            properties.setProperty("szLastError", VerConfigFile.szLastError);            	
        	MTAEvent_Track("MTAEvent_GetUpdateVersionBad",properties);
        	return 0;
	    }
	    else
	    {
	    	MTAEvent_Track("MTAEvent_GetUpdateVersionEnd");
	    	//判断忽略列表
	    	//判断当前版本是否需要更新
	    	if(VerConfigFile.UpdateMode!=kUpdate_Disable)
	    	{
	    		// A version or CRC on the config's ignore lists switches the mode to Disable, so
	    		// the game starts after the data step below.
	    		if(VerConfigFile.IsNeedUpdate(this.ClientApkVerName)==false||GlobalUtils.NeedUpdate==0)
	    		{
	    			VerConfigFile.UpdateMode=kUpdate_Disable;
	    			GlobalUtils.LogError(String.format("----->APK版本是=%s,在忽略列表中，不需要更新，直接进入游戏。",this.ClientApkVerName));
	    		}
	    		else
	    		{
	    			int flag=0;
				    //是否是忽略列表中的CRC
				    if(VerConfigFile.IsHasIgnoreCRCList())
				    {
						// 计算CRC32的校验值
						long origCRC = VerifyCRC.GetCRC32(ClientApkInstallPath);	
						if(VerConfigFile.IsNeedUpdateByCRC(origCRC)==false)
						{
							flag=1;							
			    			VerConfigFile.UpdateMode=kUpdate_Disable;
			    			GlobalUtils.LogError(String.format("----->APK版本是=%s,在忽略列表中，不需要更新，直接进入游戏。",this.ClientApkVerName));
						}
				    }
				    if(flag==0)
				    	GlobalUtils.LogError(String.format("----->APK版本是=%s,不在忽略列表中，继续检测...",this.ClientApkVerName));
	    		}
	    	}
	    		    	
	    	// Binary-patch modes always work in external Android/Data/<package>/ and save IsFull
	    	// as 1 for the next launch, while the field itself keeps its current value.
	    	if(VerConfigFile.UpdateMode==kUpdate_BSApk||kUpdate_OBB==VerConfigFile.UpdateMode)
	    	{	    		
				this.SaveSetGlobalDataPathFile(this.CurrentSelectSavePosition,this.IsFirst,1);
				String packageName=Context.getPackageName();
				File root = Environment.getExternalStorageDirectory();//sdcard
				File exp = new File(root.toString() + "/Android/Data/" + packageName);
				if(!exp.exists())
				{
					exp.mkdirs();
				}
				GlobalDataPath=exp.toString()+"/";   
				GlobalUtils.LogError("----->当前存储路径修改为 "+GlobalDataPath);
	    	}
	    	          		  	
            // In Apk mode, an installed APK matching neither BaseApkCRC nor ApkCRC gets its data
            // directory wiped and the full-update notice.
            if(VerConfigFile.UpdateMode==kUpdate_Apk)
            {
            	//如果APKCRC不一致,那么先下载完整包,更新本地的包
            	if((this.ClientApkCRC!=VerConfigFile.BaseApkCRC)&&(this.ClientApkCRC!=VerConfigFile.ApkCRC))
            	{
            		//清空data目录,防止读取到老版本
            		File file = new File(GlobalDataPath);
            		GlobalUtils.DeleteFileRecursive(file);
            		file.mkdirs();

            		GlobalUtils.LogError(String.format("----->本地CRC=%d,服务器=%d,更新最新的APK...",this.ClientApkCRC,this.VerConfigFile.BaseApkCRC));
					sendEmptyMessage(UPDATE_SHOWNOTICEDIALOG);
					return 0;
            	}            	
            }
            
            // An APK that is exactly the base build is served by patches instead, as CrcPackage.
            if(VerConfigFile.UpdateMode==kUpdate_Apk&&(this.ClientApkCRC==VerConfigFile.BaseApkCRC))
            {
            	VerConfigFile.UpdateMode=kUpdate_CrcPackage;
            }
			// The file downloader points at <server><target version>/ for Crc-mode files.
			this.SDownloader.Init(GlobalUtils.ServerAddress + VerConfigFile.ApkVerName + "/",null,null,null,0);
			String clientcrcfile=GlobalDataPath+"down_android.dat";
			File file = new File(clientcrcfile);
			// When down_android.dat is present, binary-patch modes start from the installed APK's
			// CRC. Other modes read the recorded LastApkCRCDark, and an empty record or a zero CRC
			// wipes the directory and unpacks the APK into it again. In every case LastApkCRC ends
			// as the installed CRC.
			if(file.exists())
			{
				if(VerConfigFile.UpdateMode==kUpdate_BSApk||kUpdate_OBB==VerConfigFile.UpdateMode)
				{
					this.LastApkCRC=this.ClientApkCRC;     					
				}
				else
				{
					ClientCRCList.LoadFromFile(clientcrcfile);
					this.LastApkCRC=ClientCRCList.GetCRC32FromPackage("LastApkCRCDark");
		        	if(ClientCRCList.GetSize()==0||this.LastApkCRC==0)
					{
		        		GlobalUtils.LogError("----->是新版本需要清空数据目录...");
					//清空data目录,防止读取到老版本
					File file2 = new File(GlobalDataPath);
					GlobalUtils.DeleteFileRecursive(file2);
		        		try{
		        			GlobalUtils.LogError("----->拷贝APK内容到数据目录...");
							ziputil.unZip(new File(Context.getPackageManager().getApplicationInfo(Context.getPackageName(), 0).sourceDir).toString(),GlobalDataPath,new UpdateCallback(this));
							this.LastApkCRC=this.ClientApkCRC;
							ClientCRCList.AddCRC32ToPackage("LastApkCRCDark", LastApkCRC);			
							ClientCRCList.SaveToFile(GlobalDataPath+"down_android.dat");							
		        		} catch (PackageManager.NameNotFoundException e) {
							String err=e.getMessage();
							if(err==null)
								err="Your network is not stable, please try again later";					
		        			GlobalUtils.LogError(err);
		        		} catch (Exception e) {
							String err=e.getMessage();
							if(err==null)
								err="Your network is not stable, please try again later";					
		        			GlobalUtils.LogError(err);
						}
					}
					
				}
				this.LastApkCRC=this.ClientApkCRC;
			}
			else
			{
				// On a first run with no record, Disable mode treats the APK itself as the data
				// (IsFull 1, position 0), and the other non-binary modes unpack the APK into
				// GlobalDataPath. The record is then created with the installed CRC.
				try {
					if(VerConfigFile.UpdateMode!=kUpdate_BSApk&&kUpdate_OBB!=VerConfigFile.UpdateMode)
					{
						if( VerConfigFile.UpdateMode==kUpdate_Disable)
						{
							this.IsFull=1;
							this.CurrentSelectSavePosition=0;
							this.SaveSetGlobalDataPathFile(this.CurrentSelectSavePosition,this.IsFirst,this.IsFull);
						}
						else
						{
							GlobalUtils.LogError("拷贝APK内容到数据目录...");
							ziputil.unZip(new File(Context.getPackageManager().getApplicationInfo(Context.getPackageName(), 0).sourceDir).toString(),GlobalDataPath,new UpdateCallback(this));
						}
					}
					this.LastApkCRC=this.ClientApkCRC;
					ClientCRCList.AddCRC32ToPackage("LastApkCRCDark", LastApkCRC);			
					ClientCRCList.SaveToFile(GlobalDataPath+"down_android.dat");	
				} catch (PackageManager.NameNotFoundException e) {
					String err=e.getMessage();
					if(err==null)
						err="Your network is not stable, please try again later";					
        			GlobalUtils.LogError(err);
				} catch (Exception e) {
					String err=e.getMessage();
					if(err==null)
						err="Your network is not stable, please try again later";					
        			GlobalUtils.LogError(err);
				}
			}
			
			GlobalUtils.LogError("----->拷贝APK内容到数据目录完毕.");
			
			if(VerConfigFile.UpdateMode==kUpdate_Disable)
			{
				GlobalUtils.LogError("----->没有开启自动更新,立刻启动");
				sendEmptyMessage(UPDATE_STARTUNITY);
				return 0;
			}
			
			// If the installed APK already has the target CRC, the game starts, unless OBB mode
			// still lacks an OBB or has one with a different CRC.
			if(this.ClientApkCRC==VerConfigFile.ApkCRC)
			{
				if(VerConfigFile.UpdateMode==kUpdate_OBB)
				{
					if(this.ClientObbName==null||this.ClientObbCRC!=VerConfigFile.ObbCRC){
						sendEmptyMessage(UPDATE_SHOWNOTICEDIALOG);
						return 0;
					}					
				}
				GlobalUtils.LogError("----->安装的就是最新版本,立刻启动");
				sendEmptyMessage(UPDATE_STARTUNITY);//启动游戏
				return 0;
			}
			
			// State 0 makes INIT_UPDATECOPY show copy counts rather than UpdateMessage.
			UpdateMsgState=0;
			UpdateMessage="Initialization data,Please Wait...";
		    sendEmptyMessage(INIT_UPDATECOPY);//这个只跟拷贝文件有关系
			GlobalUtils.LogError(String.format("Count=%d,Mode=%d,LastCRC=%d,VerCRC=%d.",UpdateFiles.size(),VerConfigFile.UpdateMode,this.LastApkCRC,this.VerConfigFile.ApkCRC));		
			// An outdated CRC outside Crc mode leads to the notice dialog. In OBB mode it leads
			// instead to the store prompt when that is enabled, to the notice when the OBB is
			// missing or differs, or to starting when the OBB already matches.
			if(VerConfigFile.UpdateMode!=kUpdate_Crc&&LastApkCRC!=VerConfigFile.ApkCRC)
		    {
				if(VerConfigFile.UpdateMode==kUpdate_OBB)
				{
					if(GlobalUtils.ShowGoogleDownloadDialog==1)
					{
						sendEmptyMessage(UPDATE_SHOWGOOGLEDOWNLOADDIALOG);
						return 0;
					}					
					if(this.ClientObbName==null||this.ClientObbCRC!=VerConfigFile.ObbCRC)
					{
						sendEmptyMessage(UPDATE_SHOWNOTICEDIALOG);
						return 0;
					}	
					else
					{
						GlobalUtils.LogError("--->安装的就是最新版本,立刻启动"+this.ClientObbCRC);
						sendEmptyMessage(UPDATE_STARTUNITY);//启动游戏
						return 0;
					}						
				}
				sendEmptyMessage(UPDATE_SHOWNOTICEDIALOG);
				return 0;
		    }
		    else
		    {
		    	if(VerConfigFile.UpdateMode!=kUpdate_Crc&&LastApkCRC==VerConfigFile.ApkCRC)
		    	{   
		    		GlobalUtils.LogError("456");
		    		if(VerConfigFile.UpdateMode==kUpdate_OBB)
					{
						if(this.ClientObbName==null||this.ClientObbCRC!=VerConfigFile.ObbCRC)
						{
							sendEmptyMessage(UPDATE_SHOWNOTICEDIALOG);
							return 0;
						}	
						else
						{
							GlobalUtils.LogError("安装的就是最新版本,立刻启动"+this.ClientObbCRC);
							sendEmptyMessage(UPDATE_STARTUNITY);//启动游戏
							return 0;
						}						
					} 
			    		
		    		if(VerConfigFile.ApkVerName.compareTo("1.0.0.0")==0)//如果是1.0.0.0的差异包，那么不下载此补丁包
		    		{
		    			sendEmptyMessage(UPDATE_STARTUNITY);//启动游戏
		    			return 0;
		    		}
		    	}
		    	// Crc mode, or a matching CRC that passed the checks above, returns 1 so that
		    	// CheckFilesUpdate runs.
		    	GlobalUtils.LogError("return 1");
		    	return 1;
		    }
		}
	}
	
	/*
	 * 初始化
	 */		
	public int Init() {
		
		// Total RAM is read from /proc/meminfo in MB. A read failure gives 0, which skips the RAM
		// check; available memory is only logged.
		long ram = getRamMemory(Context);
		long am = getAvailMemory(Context);

		GlobalUtils.LogError(String.format("手机ram:<%dM,%dM>",ram,am));

		// Too little RAM, e.g. 1024 MB against a NeedRAMSpace of 1536, reports hardware and shows
		// a box whose only button exits.
		if(ram>0&&ram<GlobalUtils.NeedRAMSpace)
		{
			PhoneUpdate.ReportHardwareInfo();

			String str=String.format("Not enough memory. Please make sure that you have at least %d M to play the game.",GlobalUtils.NeedRAMSpace); 					
			new AlertDialog.Builder(Context).setTitle(String.format("TIPS%d",ram)).setCancelable(false).setMessage(str).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				ExitApplication.getInstance().exit();						
			}
		    }).show();
		}	
		else if(GlobalUtils.EnableCheckNetwork==1&&this.isConnect(Context)==false)
		{  
			// With checking enabled and no connection, Confirm kills the process.
			new AlertDialog.Builder(Context)  
			.setTitle("NetworkError")  
			.setCancelable(false)
			.setMessage("Connection failure. Please try again.")  
			.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface arg0, int arg1) {  
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0); 					
				}  
			}).show();  

		}
		else
		{
			// Otherwise shows the init dialog and runs InitInternal off the UI thread; this is the
			// only path that returns 1.
			showProgressDialog("Initialization data,Please Wait...",false,20);
			
			new Thread(new InitUpdateRunnable()).start();
			return 1;			
		}
		return 0;
	}

	/**
	 * Releases the per-file downloader.
	 */
	public void Quit() {
		this.SDownloader.Release();
	}

	/**
	 * Posts to mHandler, so the matching case runs on the handler's thread whichever thread calls;
	 * this is how workers reach the dialogs.
	 */
	public void sendEmptyMessage(int msg) {
		this.mHandler.sendEmptyMessage(msg);
	}
	
	/**
	 * Chooses between Crc-mode file downloads, an immediate DOWN_OVER, or starting the game, based
	 * on DownloadFileType. GetSavePatchPackageName resets that field to 0, which selects the start
	 * branch.
	 */
	public void CheckFilesUpdate() {
		GlobalUtils.LogError("开始检测是否有更新...");
		this.DownloadedFileCount=0;
		this.TotalFileCount=this.UpdateFiles.size();
		if(this.DownloadFileType==1&&VerConfigFile.UpdateMode==kUpdate_Crc)
			sendEmptyMessage(DOWN_START);
		else if(this.DownloadFileType==1)
		{
			progress=100;
			Progress.setProgress(progress);
			sendEmptyMessage(DOWN_OVER);
		}
		else
		{
			if(mProgress!=null)
				mProgress.dismiss();
			sendEmptyMessage(UPDATE_STARTUNITY);					
		}			
	}

	public boolean IsNeedUpdate(String file) {
		
		if(file.equalsIgnoreCase("LastApkCRCDark"))
			return false;
		
		return false;
	}

	/**
	 * True when every listed file has been attempted in Crc or Disable mode, or, in other modes,
	 * when LastApkCRC already equals the target ApkCRC.
	 */
	public boolean WaitForComletion() {

		if(VerConfigFile.UpdateMode==kUpdate_Crc||VerConfigFile.UpdateMode==kUpdate_Disable)
		{
			if(this.DownloadedFileCount>=this.TotalFileCount)
				return true;
		}
		else if(VerConfigFile.UpdateMode==kUpdate_Crc||LastApkCRC==VerConfigFile.ApkCRC)
			return true;		
		
		return false;
	}

	/**
	 * Both pass the same name as source and destination, each with a fresh UpdateCallback for
	 * progress and counting.
	 */
	public void DownloadFileI(String srcFile) {
		this.SDownloader.DownloadFileI(srcFile, srcFile, new UpdateCallback(this));	
	}	
	public void DownloadFile(String srcFile) {
		this.SDownloader.DownloadFile(srcFile, srcFile, new UpdateCallback(this));
	}	
	
	/**
	 * Synchronized on this instance. With bSaveNow false, the change stays in memory until a later
	 * save writes down_android.dat.
	 */
	public synchronized void AddToClientCRCList(String filename,long Crc,boolean bSaveNow) {
					
		ClientCRCList.AddCRC32ToPackage(filename, Crc);
		if(bSaveNow)
		{
			String filepath = this.GlobalDataPath + "down_android.dat";
			ClientCRCList.SaveToFile(filepath);
		}
		

	}

	// -----------------------------------------------------------------------
	//验证CRC是否正确
	public boolean VerifyCRC(String filename) 
	{
		// Passes verify_android.dat and any name the server list has no CRC for, since a missing
		// entry reads as 0. Otherwise the file's computed CRC must equal the server's.
		if(filename.equalsIgnoreCase("verify_android.dat"))
			return true;
		
		long scrc = ServerCRCList.GetCRC32FromPackage(filename);
		if(scrc==0)
		{
			return true;
		}
		// 计算CRC32的校验值
		long ccrc = VerifyCRC.GetCRC32(filename);
		if (scrc != 0 && scrc == ccrc)
			return true;
		else
			return false;
	}

	// -----------------------------------------------------------------------
	//检测是否cmwap网络
	public boolean isCmwapNet(Context context)  
	{  
    // True only for an available active mobile network whose extra info is "cmwap"; Wi-Fi and
    // other types return false.
    ConnectivityManager  cnn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
    NetworkInfo  networkInfo =cnn.getActiveNetworkInfo();  

    if (networkInfo != null && networkInfo.isAvailable())   
    {  
        if(networkInfo.getTypeName().equals("mobile") )
        {    
           String enInfo=networkInfo.getExtraInfo();  
           if(enInfo.equals("cmwap"))  
           {
           	return true;//cmwap
           }
           else//3gnet
           {
           	return false;
           }
        }//wifi
    }  
    return false;  
	}   

	// -------------------------------------------------------------开启手势锁屏功能
	public void setLockPatternEnabled(boolean enabled) {
		// Writes 1 or 0 to the lock_pattern_autolock system setting through the shared Context.
		setBoolean("lock_pattern_autolock", enabled);

	}

	private void setBoolean(String systemSettingKey, boolean enabled) {
		android.provider.Settings.System.putInt(Context.getContentResolver(),
				systemSettingKey, enabled ? 1 : 0);
	}  

	/**
	 * Runs cat /proc/meminfo and returns its lines joined with newlines; on an IOException it
	 * returns whatever was read before the failure.
	 */
	private String showMemInfo() {
		StringBuilder meminfo = new StringBuilder();
		try {
			ArrayList<String> commandLine = new ArrayList<String>();
			commandLine.add("cat");
			commandLine.add("/proc/meminfo");
			Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				meminfo.append(line);
				meminfo.append("\n");
			}
		} catch (IOException e) {
			GlobalUtils.LogError("Could not read /proc/meminfo");
		}
		return meminfo.toString();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------
	private class InitUpdateRunnable implements Runnable
	{
		/**
		 * Worker body started by Init: it runs InitInternal and, only on a result of 1,
		 * CheckFilesUpdate.
		 */
		@Override
		public void run() {
			
			if(InitInternal()==1)
			{
				CheckFilesUpdate();
			}
		}		
	}
	
	/**
	 * Started after DOWN_OVER on a new thread, so patching and unpacking stay off the handler's
	 * thread. BSApk and OBB apply binary patches; CrcPackage unzips.
	 */
	private class InstallPatchPackageRunnable implements Runnable
	{
		@Override
		public void run() {
			if(VerConfigFile.UpdateMode==kUpdate_BSApk)
			{
				InstallBSApk();
			}
			else if(VerConfigFile.UpdateMode==kUpdate_OBB)
			{
				InstallBSObb();
			}
			else
			{
				InstallPatchPackage();					
			}   
		}		
	}	
	
	/**
	 * Download thread body. It resolves the name, URL and local path, then blocks in BDDownloader
	 * until the blocks finish; the last block thread posts DOWN_OVER or DOWN_ERROR.
	 */
	private Runnable DownApkBreakDownRunnable = new Runnable()//断点续传
	{
		@Override
		public void run() {
			PhoneUpdate.MTAEvent_Track("MTAEvent_DownloadBegin");
			
			{
				String PatchPackageName = GetSavePatchPackageName();
				// The name "NotFind" switches to Crc mode and goes through CheckFilesUpdate
				// instead of downloading.
				if(PatchPackageName!=null&&PatchPackageName.compareTo("NotFind")==0)//没有找到相应的文件就直接进入
				{
					VerConfigFile.UpdateMode=kUpdate_Crc;
					CheckFilesUpdate();
				}
				else
				{
					// When no name was chosen, the full latest file is used.
					if(PatchPackageName==null)
					{
						if(VerConfigFile.UpdateMode==kUpdate_OBB)
							PatchPackageName=VerConfigFile.ObbName;
						else
							PatchPackageName=VerConfigFile.ApkName;
					}
					// OBB downloads land in the OBB directory and everything else under
					// GlobalDataPath; DownloadOBBFile keeps the path for InstallBSObb.
					String apkFile = GlobalDataPath + PatchPackageName;
					if(VerConfigFile.UpdateMode==kUpdate_OBB)
						apkFile = ClientObbInstallPath + PatchPackageName;
					// GetPatchPackagePath runs after GetSavePatchPackageName, so it sees the
					// DownloadFullPak value just set.
					String NewURL=GetPatchPackagePath()+PatchPackageName;
					GlobalUtils.LogError("--->在服务器上下载文件="+NewURL);	
					GlobalUtils.LogError("--->保存到本地的文件="+apkFile);
					DownloadOBBFile=apkFile;					
					BDDownloader downloader= new BDDownloader();
					try 
					{
						downloader.Start(NewURL, apkFile);
						
						downloader.Wait();
					} catch (Exception e) {
						String err=e.getMessage();
						if(err==null)
							err="Your network is not stable, please try again later";					
						nLastError=7;
						szLastError=err;
						sendEmptyMessage(DOWN_ERROR);
					}
				}				
			}
		}
	};

	
	// 更新msg
	public Handler mHandler = new Handler() {

		// Runs each posted code on mHandler's thread, where dialogs and views may be touched.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case DOWN_START:
				// Crc mode queues a download for every UpdateFiles entry; UpdateCallback counts
				// each one toward DOWN_OVER.
				progress=0;
				Progress.setProgress(progress);
				int nIndex=0;
				for( nIndex=0;nIndex<UpdateFiles.size();nIndex++) {//此处开始下载数据
					String name=UpdateFiles.get(nIndex);
					DownloadFile(name);
				}
				break;
			case DOWN_UPDATE:
				// CurrentTime is set on the first update. After that it times the 5-second
				// rotation of the tip text.
				if(VerConfigFile.CurrentTime==0)
					VerConfigFile.CurrentTime=System.currentTimeMillis();
				switch(VerConfigFile.UpdateMode)
				{
					case kUpdate_Disable:
						break;
					case kUpdate_Crc:
						if(ProgressBar != null && ProgressBar.isShown()) 
						{
							if(ProgressText!=null)
								ProgressText.setText("Updating...");
				            // Percent of the current file: 31,457,280 of 125,829,120 bytes gives
				            // 25 and the text "25%(30.00MB/120.00MB)". A total of 0 with 0 done
				            // makes the float division NaN, which the int cast turns into 0.
				            int p=(int)(((float)nAFileSize / (float)nAFileTotalSize)*100);
				            ProgressBar.setMax(100);
				            ProgressBar.setProgress(p);
				            if(ProgressText1!=null)
				            {
					            float total=(float)nAFileTotalSize/1024/1024;
					            float nSize=(float)nAFileSize/1024/1024;
					            String percentText=String.format("%d", p)+"%";
					            String sizeText=String.format("%s(%.2fMB/%.2fMB)", percentText,nSize,total);
					            ProgressText1.setText(sizeText);
				            }
						}
				        else
				        {
				            // With the in-layout bar hidden, the separate DownloadDialog shows
				            // sizes in KB and the file count in its title.
				            if(DownloadDialog!=null)
				            {
				            	DownloadDialog.setTitle(String.format("Updating data(%d/%d)...", DownloadedFileCount,TotalFileCount));
				            	DownloadDialog.setMax((int)((float)nAFileTotalSize / 1024.0));
				            	DownloadDialog.setProgress((int)((float)nAFileSize / 1024.0));
				            }	
				        }
						break;
					case kUpdate_Apk:
					case kUpdate_CrcPackage:
					case kUpdate_BSApk:
					case kUpdate_OBB:
						// Every 5 seconds the tip text advances through the config's Loadingtext,
						// wrapping to index 0 after the last entry; with no tips, a fixed line is
						// shown.
						if((System.currentTimeMillis()-VerConfigFile.CurrentTime)>=1000*5)
						{
							if(ProgressText!=null)
							{
								if(VerConfigFile.Loadingtext.size()>0)
								{
								
									ProgressText.setText(VerConfigFile.Loadingtext.get(VerConfigFile.CurrentTextIndex));
									VerConfigFile.CurrentTextIndex++;
									if(VerConfigFile.CurrentTextIndex>=VerConfigFile.Loadingtext.size())
										VerConfigFile.CurrentTextIndex=0;
								}
								else
								{	
									ProgressText.setText("Story Mode has hidden Boss on the last stage of each Chap");
								}
							}								
							
							VerConfigFile.CurrentTime=System.currentTimeMillis();
						}
						if(ProgressBar != null && ProgressBar.isShown()) 
						{
				            int p=(int)(((float)nAFileSize / (float)nAFileTotalSize)*100);
				            ProgressBar.setMax(100);
				            ProgressBar.setProgress(p);
				            if(ProgressText1!=null)
				            {
					            float total=(float)nAFileTotalSize/1024/1024;
					            float nSize=(float)nAFileSize/1024/1024;
					            String percentText=String.format("%d", p)+"%";
					            String sizeText=String.format("%s(%.2fMB/%.2fMB)", percentText,nSize,total);
					            ProgressText1.setText(sizeText);
				            }
						}							
					break;
				}
			
				break;
			case DOWN_ERROR:
				// Acts only when an error code is set, so a DOWN_ERROR that arrives without one is
				// ignored.
				if(nLastError!=0)
				{
		            if(DownloadDialog!=null)
						DownloadDialog.dismiss();	
		            if(mProgress!=null)
		            	mProgress.dismiss();	            
					MsgBox(szLastError);
				}
				break;
			case DOWN_OVER:
				if(DownloadDialog!=null)
				{
					DownloadDialog.dismiss();
				}
				// Picks the next step by mode: Crc finishes through OnDone, Apk installs the full
				// package, and the patch modes install on a new thread.
				switch(VerConfigFile.UpdateMode)
				{
					case kUpdate_Crc:
						if(mProgress!=null)
			            	mProgress.dismiss();						
						if(Appcallback!=null)
						{
							Appcallback.OnDone();
						}
						break;
					case kUpdate_Apk:
						if(mProgress!=null)
			            	mProgress.dismiss();
						InstallApk();
						break;
					case kUpdate_CrcPackage:	
					case kUpdate_BSApk:
					case kUpdate_OBB:
						new Thread(new InstallPatchPackageRunnable()).start();							
						break;
				}
				break;
			case UPDATE_STARTUNITY:
				GlobalUtils.LogError("UPDATE_STARTUNITY...");
				// The progress dialog is dismissed only while the parent activity is still alive;
				// OnDone then hands control to the game.
				if(mProgress != null && ActivityParent != null && !ActivityParent.isFinishing())
				{
					mProgress.dismiss();
					mProgress=null;
				}				
				if(Appcallback!=null)
				{
					GlobalUtils.LogError("StartUnity...");
					Appcallback.OnDone();
					break;
				}
				break;
			case ERROR_MSGBOX:
				// Both branches show a fixed connection message whose OK exits the app;
				// szLastError goes only to the log, with nLastError in the title.
				if(szLastError!=null)
				{	
					GlobalUtils.LogError(szLastError);
					
					new AlertDialog.Builder(Context).setTitle("TIPS"+nLastError).setMessage("Connection failure. Please try again....").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {					
						
						@Override						
						public void onClick(DialogInterface arg0, int arg1) {
							ExitApplication.getInstance().exit();
						}
					}).show();		
				}
				else
				{	
					new AlertDialog.Builder(Context).setTitle("TIPS").setMessage("Connection failure. Please Try again....").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() 
					{
					@Override										
						public void onClick(DialogInterface arg0, int arg1) {
						ExitApplication.getInstance().exit();
					}									
					}).show();		
				}				
				break;
			case INFO_MSGBOX:
				if(mProgress!=null)
					mProgress.dismiss();
				// Maintenance notice; OK exits the app.
				AlertDialog.Builder builder1 = new AlertDialog.Builder(Context);
				builder1.setTitle("SysMessage").setCancelable(false).setMessage("Server under maintenance. Please try again later.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {										
						public void onClick(DialogInterface arg0, int arg1) {
						ExitApplication.getInstance().exit();
						}	}).show();
				
				break;
			case UPDATE_SHOWNOTICEDIALOG://普通更新界面和强行更新界面
				ShowNoticeDialog();
				break;
			case UPDATE_SHOWGOOGLEDOWNLOADDIALOG://跳转商店下载界面
				ShowGoogleDownloadDialog();
				break;
				
			case INIT_UPDATECOPY://Copy文件显示			
				// Copy progress: 3 of 12 gives 25%, with the text "Processing data(3/12)" while
				// the state is 0 and copying is unfinished. With the bar hidden, only the init
				// dialog's message changes.
				if(ProgressBar != null && ProgressBar.isShown()){
					String strmsg="Initialization data,Please Wait...";
					if(UpdateMsgState==0)
					{
						if(CurrentCopy<TotalCopy)
							strmsg=String.format("Processing data(%d/%d)", CurrentCopy,TotalCopy);
					}
					else
						strmsg=UpdateMessage;
					
					if(ProgressText!=null)
						ProgressText.setText(strmsg);
                    int p=(int)(((float)CurrentCopy / (float)TotalCopy)*100);
                    ProgressBar.setMax(100);
                    ProgressBar.setProgress(p);
                    if(ProgressText1!=null)
                    {
                        String percentText=String.format("%d", p)+"%";
                        ProgressText1.setText(percentText);
                    }					
				
				}
				else
				{				
					if(mProgress!=null)
					{
						String strmsg="Initialization data,Please Wait...";
						if(UpdateMsgState==0)
						{
							if(CurrentCopy<TotalCopy)
								strmsg=String.format("Processing data(%d/%d)", CurrentCopy,TotalCopy);
						}
						else
							strmsg=UpdateMessage;
							
						mProgress.setMessage(strmsg);
					}
				}
				break;
			// Both space errors show NeedDiskSpace in the text and exit on OK. INFO_SDERROR1 comes
			// from the private-directory check and INFO_SDERROR from the external one.
			case INFO_SDERROR1://显示空间不足界面			
				{
					String memoryMsg=String.format("Not enough memory on your built-in memory card. Please make sure that you have at least <%d> MB free...",GlobalUtils.NeedDiskSpace); 					
					GlobalUtils.LogError(memoryMsg);
					
					if(mProgress!=null)
						mProgress.dismiss();
					AlertDialog.Builder builder21 = new AlertDialog.Builder(Context);
					builder21.setTitle("SysMessage").setCancelable(false).setMessage(memoryMsg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {	
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    ExitApplication.getInstance().exit();
                                }	}).show();
				break;
				}
			case INFO_SDERROR://显示空间不足界面			
				{
					String memoryMsg=String.format("Not enough memory on your built-in memory card. Please make sure that you have at least <%d> MB Free...",GlobalUtils.NeedDiskSpace); 					
					GlobalUtils.LogError(memoryMsg);
					
					if(mProgress!=null)
						mProgress.dismiss();
					AlertDialog.Builder builder21 = new AlertDialog.Builder(Context);
					builder21.setTitle("SysMessage").setCancelable(false).setMessage(memoryMsg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {	
                            public void onClick(DialogInterface arg0, int arg1) {
                            ExitApplication.getInstance().exit();
                        }	}).show();
				break;
				}
			// Fixed-text variant that also checks for a null Context before building the dialog.
			case ERROR_NOTENOUGHSPACE://显示空间不足界面			
				String memoryMsg="Not enough memory on your built-in memory card. Please make sure that you have at least 600. MB free....";

				GlobalUtils.LogError(memoryMsg);
				
				if(mProgress!=null)
					mProgress.dismiss();
				if(Context!=null)
				{
					AlertDialog.Builder builder21 = new AlertDialog.Builder(Context);

					builder21.setTitle("SysMessage").setCancelable(false).setMessage(memoryMsg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {	
	                                    public void onClick(DialogInterface arg0, int arg1) {
	                                    ExitApplication.getInstance().exit();
	                                }	}).show();
				}
				break;
			default:
				break;
			}
			
		}
	};
	
	
    /**
     * Passed to ziputil.unZip and to the file downloader. The four-argument success reports copy
     * progress; the other callbacks count whole files or record byte progress.
     */
    public class UpdateCallback implements DownloadCallback {

        private PhoneUpdate ptr;
        public UpdateCallback(PhoneUpdate userdata) {
            ptr = userdata;
        }
		@Override
		public void OnDownloadSucceeded(String filename, long crc,int current,int total) {
			// Stores current and total and posts INIT_UPDATECOPY.
			CurrentCopy=current;
			TotalCopy=total;
			sendEmptyMessage(INIT_UPDATECOPY);
		}

		@Override
		public void OnDownloadSucceeded(String filename, String savepath) {

			String savefile=savepath+filename;

			// Counts the file and posts DOWN_OVER once the count reaches a nonzero total, e.g. the
			// 10th of 10 files.
			DownloadedFileCount++;
			progress=(int)(((float)DownloadedFileCount / (float)TotalFileCount)*100);
			sendEmptyMessage(DOWN_UPDATE);
			if(TotalFileCount!=0&&DownloadedFileCount>=TotalFileCount)
				sendEmptyMessage(DOWN_OVER);			
		}  

		@Override
		public void OnDownloadFailed(String filename, String savepath) {
			
			// A failure also counts toward the total, so DOWN_OVER still fires; error 3 and the
			// file name are recorded.
			DownloadedFileCount++;
			progress=(int)(((float)DownloadedFileCount / (float)TotalFileCount)*100);
			sendEmptyMessage(DOWN_UPDATE);

			if(TotalFileCount!=0&&DownloadedFileCount>=TotalFileCount)
				sendEmptyMessage(DOWN_OVER);
			szLastError=String.format("“Download File Failed.”<%s>", filename);
			nLastError=3;
		}

		@Override
		public void OnDownloading(String filename, int curlen, int totallen) {
			// Current and total sizes in bytes, used for the DOWN_UPDATE percentage.
			nAFileSize=curlen;
			nAFileTotalSize=totallen;
		}
    }

	/**
	 * Available memory in MB is availMem in bytes over 1,048,576; for example, 2,147,483,648 gives
	 * 2048.
	 */
	private long getAvailMemory(Context context) {
		// 获取android当前可用内存大小
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// mi.availMem; 当前系统的可用内存
		return mi.availMem / (1024 * 1024);
		} 

	/**
	 * Reads the first line of /proc/meminfo, which is MemTotal in kB. "MemTotal: 3987652 kB" gives
	 * 3987652 × 1024 bytes, returned as 3894 MB. An IOException leaves the result at 0.
	 */
	private long getRamMemory(Context context) {
		long initial_memory = 0;
		String meminfoPath = "/proc/meminfo";
			try {
			FileReader localFileReader = new FileReader(meminfoPath);
			BufferedReader localBufferedReader = new BufferedReader(
			localFileReader, 8192);
			// The second whitespace-separated token is the kB count.
			initial_memory = Long.valueOf(
			localBufferedReader.readLine().split("\\s+")[1]
			).longValue() * 1024L;
			if (initial_memory < 0) {
			initial_memory = -initial_memory;
			}
			localBufferedReader.close();
		} catch (IOException localIOException) {
		}
			System.out.println("总运存--->>>" + (initial_memory / (1024 * 1024)));
			return initial_memory / (1024 * 1024);
		}

	/**
	 * True only when an active network exists, is connected and reports CONNECTED; any exception
	 * is logged and gives false.
	 */
	public boolean isConnect(Context context){   
		   
        try{   
              
            ConnectivityManager connectivity =   
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);   
              
            if (connectivity != null){   
                
                NetworkInfo info = connectivity.getActiveNetworkInfo();   
                
                if (info != null && info.isConnected()){   
                      
                    if (info.getState() == NetworkInfo.State.CONNECTED){   
                        
                        return true;   
                    }   
                }   
            }   
        }
        catch (Exception e){   
              
        	GlobalUtils.LogError(e.toString());   
        }   
        return false;   
    }   

	
	
	/**
	 * Two-thread resumable HTTP downloader for a single file. Start sizes the local file and
	 * launches one DownLoadTask per block. Each task writes its byte range and saves its running
	 * count to <save><id>.txt about once a second, while Wait polls until livingThread reaches 0.
	 * The last task to finish posts DOWN_OVER and deletes the records, or posts DOWN_ERROR and
	 * keeps them.
	 */
	class BDDownloader {
		private int blockSize = 0;
		/**
		 * Volatile so that Wait's polling loop sees the decrements made by the block threads.
		 */
		private volatile int livingThread = 0;
		private static final int threadCount = 2;

		/**
		 * Bytes per block, seeded from the records on resume and summed by Wait for progress; each
		 * thread writes only its own slot.
		 */
		private int sizearray[]=new int[threadCount];
		
		public BDDownloader() {
		}

		/**
		 * Busy-polls without sleeping; about once a second it refreshes nAFileSize and posts
		 * DOWN_UPDATE. It gives up after 30 minutes and returns whether all blocks finished.
		 */
		public synchronized boolean Wait() {
			//显示进度
			
			long t=System.currentTimeMillis(); 
			long t0=t;
			while(true)
			{
				if(livingThread==0)
					break;
				if(System.currentTimeMillis()-t0>=1000)
				{
					nAFileSize=0;					
					for (int i = 0; i < threadCount; i++) {
						nAFileSize+=sizearray[i];
					}	
					t0=System.currentTimeMillis();//显示进度 
					sendEmptyMessage(DOWN_UPDATE);
				}
				if(System.currentTimeMillis()-t>30*60*1000)
					break;
			}				
			return livingThread == 0;
		}

		public void Start(String inurl, String insave) throws Exception{
			GlobalUtils.LogError("Downloading files…:"+inurl);
			// The content length comes from the server before any range request; -1 (unknown) ends
			// with error 5 and DOWN_ERROR.
			HttpURLConnection conn = (HttpURLConnection) new URL(inurl).openConnection();
			conn.setInstanceFollowRedirects(true);//默认为true
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			int length = conn.getContentLength();
			if (length != -1)
			{
	            nAFileTotalSize=length;
	            nAFileSize=0;	
	            // On resume, each record's count is added to the overall progress and to its
	            // sizearray slot.
	            for (int i = 1; i <= threadCount; i++) 
				{
					File f=new File(insave+i+".txt");
					if (f.exists()&&f.length()>0) 
					{
						FileInputStream fis=new FileInputStream(f);
						BufferedReader br=new BufferedReader(new InputStreamReader(fis));
						String lasttimeString=br.readLine();
						int lasttime=Integer.parseInt(lasttimeString);
						sizearray[i-1]=lasttime;
						nAFileSize+=lasttime;
						br.close();
						fis.close();
					}
				}
				//如果下载的总长度比实际从服务器大,那么重新下载
				if(nAFileSize>nAFileTotalSize)
				{
					// A saved total larger than the server file means the records do not fit this
					// file; they are deleted and the download restarts from 0.
					GlobalUtils.LogError("Saved data inconsistent with data on Server. Downloading again…");
					for (int i = 1; i <= threadCount; i++) 
		            {
						File f=new File(insave+i+".txt");
						if (f.exists()&&f.length()>0) 
						{
							f.delete();
							sizearray[i-1]=0;
						}
		            }
					nAFileSize=0;
				}
				if(ProgressBar != null){
					ProgressBar.setMax(100);
					ProgressBar.setProgress(0);
				}
				//在本地建立一个跟服务器一样大小的文件
				RandomAccessFile raf = new RandomAccessFile(insave, "rw");
				// Pre-sizes the target to the full length so each block can be written at its own
				// offset.
				raf.setLength(length);
				raf.close();
				System.err.println("文件的总长度:"+length);
				// A length of 1000 gives a blockSize of 500: thread 1 asks for bytes 0-499 and
				// thread 2 for 500-1000, with the last block's end set to length. Integer division
				// leaves an odd byte in the last block.
				blockSize = length / threadCount;
				System.err.println("每一个块的平均长度:"+blockSize);

				// Set before any task starts, so the count only goes down from here.
				livingThread = threadCount;

				for (int i = 1; i <= threadCount; i++) 
				{
					int startIndex = (i - 1) * blockSize;
					int endIndex = blockSize * i - 1;
					if (i == threadCount) 
			        {
						endIndex = length;
					}
					new Thread(new DownLoadTask(i, startIndex, endIndex, inurl, insave)).start();
				}
			}
			else
			{	
				String Error="Downloading files error.can't find the file.";
				nLastError=5;
				szLastError=Error;
				GlobalUtils.LogError(Error+inurl);		
				sendEmptyMessage(DOWN_ERROR);
			}
		}

		private class DownLoadTask implements Runnable 
		{
			private int id;
			private int startIndex;
			private int endIndex;
			private String url;
			private String save;

			public DownLoadTask(int id, int startIndex, int endIndex,String url, String save) 
			{
				super();
				this.id = id;
				this.startIndex = startIndex;
				this.endIndex = endIndex;
				this.url = url;
				this.save = save;
			}

			/**
			 * Second attempt after a failure. It repeats run's steps but adds the saved count to
			 * the startIndex field, resuming from the block start plus the record. Returns 1 on
			 * completion and 0 on any exception.
			 */
			@SuppressWarnings("unused")
			public int Retry()
			{
				try
				{
					
					URL url = new URL(this.url);
					// 构建一个对象, 该对象代表的是一个连接了网络的url
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// 指定使用的请求方式
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setInstanceFollowRedirects(true);//默认为true
					int total = 0;
					// 每个线程的下载进度记录文件
					File f = new File(save + id + ".txt");
					if (f.exists()&&f.length()>0) 
					{
						FileInputStream fis = new FileInputStream(f);
						BufferedReader br = new BufferedReader(new InputStreamReader(fis));
						String lasttimeString = br.readLine();
						int lasttime = Integer.parseInt(lasttimeString);
						total += lasttime;// 已经下载好的文件的总大小
						startIndex += lasttime;// 会从上一次下载的地方继续下载
						br.close();
						fis.close();
					}
					// An HTTP Range includes both end offsets.
					conn.setRequestProperty("Range", "bytes=" + startIndex + "-" + endIndex);
					GlobalUtils.LogError("线程id:" + id + " 下载的位置:" + startIndex +"~~~" + endIndex);
					RandomAccessFile raf = new RandomAccessFile(save, "rwd");
					InputStream is = conn.getInputStream();

					raf.seek(startIndex);
					int len = 0;
					byte[] buffer = new byte[1024 * 4]; 
					long t1 = System.currentTimeMillis();
					while ((len = is.read(buffer)) != -1)
					{
						// 写入文件
						raf.write(buffer, 0, len);
						total += len;
						// About once a second, the running total overwrites the record; mode "rwd"
						// writes it through to storage.
						if (System.currentTimeMillis() - t1 >= 1000)
						{
							t1 = System.currentTimeMillis();
							File file = new File(save + id + ".txt");// 以后记录当前的下载信息
							RandomAccessFile positionRaf = new RandomAccessFile(file, "rwd");// 实时记录效果最好
							// 写入的是当前最新的下载的总大小
							positionRaf.write(String.valueOf(total).getBytes());//必须要转化成字节
							positionRaf.close();
						}
						BDDownloader.this.sizearray[id-1]+=len;
					}
					raf.close();
					is.close();
					GlobalUtils.LogError("线程:" + id + "下载完毕...");
				}catch(Exception e)
				{
					return 0;
				}
				
				return 1;
			}
			/**
			 * First attempt at the block. The resume position is the block start plus the saved
			 * count, kept in a local so the field stays at the block start.
			 */
			public void run() 
			{	
				// 连接网络
				try 
				{	
					URL url = new URL(this.url);
					int startIndex = this.startIndex;// the block's own start stays for Retry, which reads the record again
					// 构建一个对象, 该对象代表的是一个连接了网络的url
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// 指定使用的请求方式
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setInstanceFollowRedirects(true);//默认为true

					int total = 0;
					// 每个线程的下载进度记录文件
					File f = new File(save + id + ".txt");
					if (f.exists()&&f.length()>0) 
					{
						FileInputStream fis = new FileInputStream(f);
						BufferedReader br = new BufferedReader(new InputStreamReader(fis));
						String lasttimeString = br.readLine();
						int lasttime = Integer.parseInt(lasttimeString);
						total += lasttime;// 已经下载好的文件的总大小
						startIndex += lasttime;// 会从上一次下载的地方继续下载
						br.close();
						fis.close();
					}
					if (startIndex > endIndex || startIndex >= nAFileTotalSize)
						return;// the record shows the whole block saved: no range is left to ask
					// 请求数据参数 bytes = 0 - 100
					// 服务器会进行识别
					conn.setRequestProperty("Range","bytes=" + startIndex + "-" + endIndex);
					GlobalUtils.LogError("线程id:" + id + " 下载的位置:" + startIndex +"~~~" + endIndex);
					RandomAccessFile raf = new RandomAccessFile(save, "rwd");
					InputStream is = conn.getInputStream();

					// Seeking to the absolute offset lets both blocks write into the same file
					// independently.
					raf.seek(startIndex);
					int len = 0;
					byte[] buffer = new byte[1024 * 4]; 
					long t1 = System.currentTimeMillis();
					while ((len = is.read(buffer)) != -1)
					{
						// 写入文件
						raf.write(buffer, 0, len);
						total += len;
						if (System.currentTimeMillis() - t1 >= 1000)
						{
							t1 = System.currentTimeMillis();
							File file = new File(save + id + ".txt");// 以后记录当前的下载信息
							RandomAccessFile positionRaf = new RandomAccessFile(file, "rwd");// 实时记录效果最好
							// 写入的是当前最新的下载的总大小
							positionRaf.write(String.valueOf(total).getBytes());//必须要转化成字节
							positionRaf.close();
						}
						BDDownloader.this.sizearray[id-1]+=len;
					}
					raf.close();
					is.close();
					GlobalUtils.LogError("线程:" + id + "下载完毕...");
				} 
				catch (Exception e) 
				{
					// 等待1秒后重试
					long tt=System.currentTimeMillis();
					// Waits one second by spinning, then retries once; only a failed retry records
					// error 6.
					while(true)
					{
						if (System.currentTimeMillis() - tt>=1000)
						{
							break;
						}
					}
					int ret=this.Retry();
					if(ret==0)
					{
						String err=e.getMessage();
						if(err==null)
							err="Your network is not stable, please try again later";					
						nLastError=6;
						szLastError=err;
					}					
				}				
				finally
				{
					// Decrements under a class-wide lock, so only the task that brings the count
					// to 0 posts the final message.
					synchronized (BDDownloader.class) 
					{
						livingThread--;
						if (livingThread <= 0 && nLastError != 0)
							sendEmptyMessage(DOWN_ERROR);// a block failed on its retry too: the records stay to resume from
						else if (livingThread <= 0)
						{
							sendEmptyMessage(DOWN_OVER);

							GlobalUtils.LogError("全部下载完毕...");
							// On success the per-block records are deleted, so a later download to
							// the same path starts fresh.
							for (int i = 1; i <= threadCount; i++) 
				            {
								File f=new File(save+i+".txt");
								System.err.println(f.delete());
				            }
						}
					}
				}
			}
		}

	}
		
}
