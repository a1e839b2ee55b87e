/*
 * Holds an app update description covering the base and newest package, its OBB data, CRC values,
 * version code and name, peer update entries, ignore and notice lists, patch maps and per-version
 * random CRC ranges. Load fetches a JSON file from GlobalUtils.ServerAddress, and
 * LoadLocalConfigFile reads one from the app's files directory. Each sets FileName, starts a
 * worker thread and blocks on that worker's one-shot latch; afterwards the caller reads the public
 * fields or asks helpers such as IsNeedUpdate, IsNeedShowNotice or GetP2PUpdateDir. Both workers
 * parse the same schema, may replace GlobalUtils.ServerAddress, and then download loadingtext.json
 * into Loadingtext. In both loaders failures are caught and at most recorded in nLastError and
 * szLastError.
 */
package ht.update.phoneupdate;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are filled in place by the worker runnables. Scalar fields are overwritten by each
 * load, but nothing clears the lists and maps, so a second load into the same object adds to them.
 * Values written on the worker thread are visible to the caller after await returns, because a
 * CountDownLatch countDown happens-before the matching await returns.
 */
class ConfigFile
{
	/**
	 * Taken from the required UpdateMode key and parsed as an int, so a non-numeric value throws
	 * and ends the whole parse. It keeps 0 until a load reaches this key.
	 */
	public int       UpdateMode=0;
	/**
	 * Replaced by the required ServiceState key, which is parsed right after UpdateMode. The
	 * default 1 remains when no load gets this far.
	 */
	public int       ServiceState=1;
	public String    ServiceMessage=null;
	public String    ApkVerName=null;
	/**
	 * Stays -1 until a load parses VerCode, the version code of the newest package. VerCode is
	 * read just before VerName, so a failure at VerCode leaves both of them at their defaults.
	 */
	public int       ApkVerCode=-1; 
	public String    ApkName=null;	
	/**
	 * CRC values arrive as decimal strings and go through Long.parseLong. A value that is not a
	 * valid long throws NumberFormatException, which stops the parse at that key.
	 */
	public long      ApkCRC=0;
	/**
	 * Set by Load or LoadLocalConfigFile just before the worker starts, and read by that worker.
	 * It is appended to the server address plus a timestamp query, or to the local files path.
	 */
	public String    FileName=null;
	/**
	 * Optional ApkLength, parsed as an int. It stays 0 when the config omits it, and a size above
	 * Integer.MAX_VALUE makes the parse fail.
	 */
	public int       ApkLength=0;
	/**
	 * Overwritten only when the config carries ApkLengthThreshold. Otherwise 1024 remains.
	 */
	public int       ApkLengthThreshold=1024;
	
	/**
	 * Required BaseApkName and BaseApkCRC, together with the optional BaseApkCRCSecond, which
	 * stays 0 when absent. They describe the base package as opposed to the newest one in ApkName.
	 */
	public String    BaseApkName=null;
	public long      BaseApkCRC=0;
	public long      BaseApkCRCSecond=0;
	
	public long      ApkCRCSecond=0;
	/**
	 * One-shot latch for Load. The server worker counts it down on each of its exits: the non-200
	 * early return, the end of a successful parse, and after its outer catch. The latch is never
	 * replaced, so once the first load is done any later await on it returns at once.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	/**
	 * One-shot latch for LoadLocalConfigFile, counted down at the very end of the local worker
	 * whether or not parsing succeeded. Like latch it is never recreated, so only the first local
	 * load really waits.
	 */
	private CountDownLatch latchlocal = new CountDownLatch(1);
	
	/**
	 * Set to 1 only as the last step of a successful local parse, and returned by
	 * LoadLocalConfigFile. It stays 0 when the file can't be read or a required key fails. A
	 * failed loading-text download does not stop it from being set.
	 */
	public int       IsLocalConfigFile=0;
	
	/**
	 * Values this class sets: 22 for a non-200 status of the config request, 11 for an exception
	 * in the server parse, 12 for a failed loading-text download in the server worker, and 1 for a
	 * bad CRCPatch or RandomCRCList entry. Each new record overwrites the previous one.
	 */
	public int    nLastError=0;     //最后错误代码
	public String szLastError=null; //最后错误信息
	
	/**
	 * Defaults to 1 and is changed only by an IsCleanTmpPath key.
	 */
	public int       IsCleanTmpPath=1;
	
	/**
	 * The base OBB fields are all optional. The name stays null and the CRCs stay 0 when the
	 * config leaves them out.
	 */
	public String BaseObbName=null;
	public long    BaseObbCRC=0;
	public long    BaseObbCRCSecond=0;
	
	/**
	 * The newest OBB fields are optional too. ObbLength is parsed as an int like ApkLength.
	 */
	public String    ObbName=null;
	public long      ObbCRC=0;
	public long      ObbCRCSecond=0;
	public int       ObbLength=0;

	/**
	 * Keyed by the exact version strings used as object keys in the P2PUpdateList array. Lookups
	 * through IsHasP2PUpdateKey and its siblings are case-sensitive map lookups.
	 */
	public HashMap<String,p2pupdatelist> P2PUpdateList=new HashMap<String,p2pupdatelist>();
	/**
	 * Same dir and name pairs, but the JSON key strings are parsed to Long. A key that is not a
	 * decimal long is skipped, and the other keys in the same object are kept.
	 */
	public HashMap<Long,p2pupdatelist> P2PUpdateListCRC=new HashMap<Long,p2pupdatelist>();
	/**
	 * Version strings from the name field of each IgnoreList entry. Their order matters in
	 * IsNeedUpdate, because the first entry that is either all or the current version decides the
	 * result.
	 */
	public ArrayList<String>	IgnoreList=new ArrayList<String>();
	/**
	 * CRCs parsed from the name field of each IgnoreCRCList entry. A non-numeric name is dropped.
	 * Duplicates are kept and do no harm to IsNeedUpdateByCRC.
	 */
	public ArrayList<Long>	IgnoreCRCList=new ArrayList<Long>();
	/**
	 * Version strings from ShowNoticeList. The special values none and all are matched
	 * case-insensitively by the two notice helpers.
	 */
	public ArrayList<String>	ShowNoticeList=new ArrayList<String>();
	
	/**
	 * Maps a second CRC to its primary CRC, both parsed from string key and value pairs in
	 * OrigCRCSecond. GetOrigCRCbySecondCRC reads this map.
	 */
	public HashMap<Long,Long> OrigFilesCRCSecond=new HashMap<Long,Long>();
	/**
	 * Filled from the required OrigCRC array. Keys are parsed to Long and values are kept as raw
	 * strings.
	 */
	public HashMap<Long,String> OrigFilesCRC=new HashMap<Long,String>();
	/**
	 * Filled from the required OrigVer array, with string keys and string values.
	 */
	public HashMap<String,String> OrigFilesVer=new HashMap<String,String>();
	/**
	 * The patch maps come from optional arrays of objects. PatchCRC parses its values to Long,
	 * while PatchCRCMap and PatchVerMap keep them as strings.
	 */
	public HashMap<String,Long> PatchCRC=new HashMap<String,Long>();
	public HashMap<String,String> PatchCRCMap=new HashMap<String,String>();
	public HashMap<String,String> PatchVerMap=new HashMap<String,String>();
	
	/**
	 * The CRCPatch maps are filled in the same way as the Patch maps, from CRCPatchCRC,
	 * CRCPatchCRCMap and CRCPatchVerMap.
	 */
	public HashMap<String,Long> CRCPatchCRC=new HashMap<String,Long>();
	public HashMap<String,String> CRCPatchCRCMap=new HashMap<String,String>();
	public HashMap<String,String> CRCPatchVerMap=new HashMap<String,String>();
	
	/**
	 * Holds ranges only for the entry of RandomCRCList whose key equals
	 * PhoneUpdate.ClientApkVerName. Entries for other versions are never read.
	 */
	public HashMap<String,randomcrclist> RandomCRCList=new HashMap<String,randomcrclist> ();
	
	/**
	 * Lines from loadingtext.json in the order of their numeric keys 1 to Count.
	 */
	public ArrayList<String>     Loadingtext= new ArrayList<String>();
	public int                   CurrentTextIndex=0;
	public long                  CurrentTime=0;
	
	/**
	 * A directory and file name pair taken from the dir and name fields of one P2P list entry.
	 * Both fields are required, or the entry is skipped.
	 */
	class p2pupdatelist
	{
		String dir;
		String name;
	}
	
	/**
	 * One byte range with its expected CRC, parsed from a comma-separated value. For example
	 * "0,4096,123" gives offset 0, length 4096 and crc 123.
	 */
	class randomcrclist
	{
		   Long offset;
		   Long length;
		   Long crc;
	}
	
	/**
	 * Every field keeps its declared default until one of the loaders fills it.
	 */
	public ConfigFile()
    {
	    
    }
	
	/**
	 * Scans the whole ShowNoticeList and returns true on the first entry equal to none, ignoring
	 * case. An empty list gives false.
	 */
	public boolean IsHasForceHideNotice()
    {
		boolean bRet=false;
		for(int i=0;i<ShowNoticeList.size();i++)
		{
			String ver=ShowNoticeList.get(i);
			if(ver.equalsIgnoreCase("none"))
			{
				bRet=true;
				break;
			}
		}
		return bRet;
    }
	
	/**
	 * Returns true on the first entry that is all or equals CurVer, ignoring case. An empty list
	 * gives false, and none is treated like any non-matching version here. For example, with
	 * ["1.0.3","ALL"] and CurVer "1.0.2", the first entry misses and the second returns true. A
	 * null CurVer can still match all, since equalsIgnoreCase(null) just returns false.
	 */
	public boolean IsNeedShowNotice(String CurVer)
    {
		boolean bRet=false;
		
		if(ShowNoticeList.size()!=0)
		{
		    for(int i=0;i<ShowNoticeList.size();i++)
		    {
			    String ver=ShowNoticeList.get(i);
			    if(ver.equalsIgnoreCase("all"))
			    {
				    bRet=true;
				    break;
			    }
			    if(ver.equalsIgnoreCase(CurVer))
			    {
				    bRet=true;
				    break;	
			    }
		    }
	    }
		
		return bRet;
    }
	
	/**
	 * True once any P2PUpdateListCRC entry has parsed.
	 */
	public boolean IsHasP2PUpdateListCRC()
	{
		return(P2PUpdateListCRC.size()==0)?false:true;
	}
	
	/**
	 * The size check comes before containsKey, so for a non-empty map this equals containsKey.
	 * Parsing never stores a null key, so a null argument yields false.
	 */
	public boolean IsHasP2PUpdateCRCKey(Long CurVerCRC)
	{
		return(P2PUpdateListCRC.size()==0)?false:(P2PUpdateListCRC.containsKey(CurVerCRC))?true:false;
	}
	
	/**
	 * Falls back to ApkVerName, which is null if no load parsed VerName, when the CRC has no
	 * entry. For example, a stored key 12345 with dir "v2" returns "v2" for 12345L, and returns
	 * ApkVerName for any other CRC.
	 */
	public String GetP2PUpdateCRCDir(Long CurVerCRC)
	{
		String VerPath=ApkVerName;
		if(P2PUpdateListCRC.size()!=0)
	    {
		    if(P2PUpdateListCRC.containsKey(CurVerCRC))
		    {
		    	p2pupdatelist item=P2PUpdateListCRC.get(CurVerCRC);
			    VerPath=item.dir;
		    }
	    }
		return VerPath;
	}
	
	/**
	 * Returns null when the map is empty or has no entry for the CRC. Unlike the dir lookup, it
	 * has no fallback.
	 */
	public String GetP2PUpdateCRCName(Long CurVerCRC)
	{
		return(P2PUpdateListCRC.size()==0)?null:(P2PUpdateListCRC.containsKey(CurVerCRC))?P2PUpdateListCRC.get(CurVerCRC).name:null;
	}
	
	public boolean IsHasP2PUpdateList()
	{
		return(P2PUpdateList.size()==0)?false:true;
	}
	
	/**
	 * The version string must match a JSON key exactly, including case, unlike the
	 * case-insensitive IgnoreList checks.
	 */
	public boolean IsHasP2PUpdateKey(String CurVer)
	{
		return(P2PUpdateList.size()==0)?false:(P2PUpdateList.containsKey(CurVer))?true:false;
	}
	
	/**
	 * Returns the stored dir for an exact version match, or ApkVerName otherwise.
	 */
	public String GetP2PUpdateDir(String CurVer)
	{
		String VerPath=ApkVerName;
		if(P2PUpdateList.size()!=0)
	    {
		    if(P2PUpdateList.containsKey(CurVer))
		    {
		    	p2pupdatelist item=P2PUpdateList.get(CurVer);
			    VerPath=item.dir;
		    }
	    }
		return VerPath;
	}
	
	/**
	 * Returns the stored file name for an exact version match, or null.
	 */
	public String GetP2PUpdateName(String CurVer)
	{
		return(P2PUpdateList.size()==0)?null:(P2PUpdateList.containsKey(CurVer))?P2PUpdateList.get(CurVer).name:null;
	}
	
	public boolean IsHasIgnoreCRCList()
	{
		return(IgnoreCRCList.size()==0)?false:true;
	}
	
	/**
	 * Starts from true and turns false on the first IgnoreCRCList entry equal to CurCRC. Each Long
	 * is unboxed and compared as a primitive, so the values are compared and not the references.
	 * An empty list means an update is always needed.
	 */
	public boolean IsNeedUpdateByCRC(long CurCRC)
	{
		boolean bRet=true;
		
		if(IgnoreCRCList.size()!=0)
		{
		    for(int i=0;i<IgnoreCRCList.size();i++)
		    {
			    long crc=IgnoreCRCList.get(i);
			    if(crc==CurCRC)
			    {
				    bRet=false;
				    break;
			    }
		    }
	    }
		
		return bRet;	
	}
	
	/**
	 * Starts from true and stops at the first decisive entry. An entry of all forces true, and an
	 * entry equal to CurVer (ignoring case) gives false. The order therefore decides the result:
	 * with ["all","1.0"] and CurVer "1.0" the result is true, while ["1.0","all"] gives false.
	 */
	public boolean IsNeedUpdate(String CurVer)
	{
		boolean bRet=true;
		
		if(IgnoreList.size()!=0)
		{
		    for(int i=0;i<IgnoreList.size();i++)
		    {
			    String ver=IgnoreList.get(i);
			    if(ver.equalsIgnoreCase("all"))
			    {
				    bRet=true;
				    break;
			    }
			    if(ver.equalsIgnoreCase(CurVer))
			    {
				    bRet=false;
				    break;	
			    }
		    }
	    }
		
		return bRet;
	}
	
	/**
	 * Looks up the primary CRC for a second CRC. The long argument is boxed to Long for the
	 * lookup, and a missing key yields 0.
	 */
	public long GetOrigCRCbySecondCRC(long secondCRC)
    {
		return(OrigFilesCRCSecond.containsKey(secondCRC))?(long)OrigFilesCRCSecond.get(secondCRC):0;
    }
	
	/**
	 * Reads the named file from the app's private files area on a worker thread and waits for it
	 * to finish. It returns 1 when parsing completed and 0 when name is null or the parse failed.
	 */
	public int LoadLocalConfigFile(String name)
	{
       int ret=0;
		
		if(name!=null)
		{
		    try
		    {
		    	// FileName must be set before the thread starts, because the worker reads it at
		    	// once.
		    	FileName=name;
		    	Thread thread=new Thread(new GetLocalConfigFileRunnable());
			    thread.start();
		    	// Blocks the calling thread until the worker counts down. An interrupt lands in
		    	// the empty catch, and the method then returns whatever IsLocalConfigFile holds at
		    	// that moment.
		    	latchlocal.await();
		    }
	        catch(Exception e)
	        {
	        }
		    
		    // Read after the await, so it reflects the worker's final state unless the wait was
		    // interrupted.
		    ret=IsLocalConfigFile;
		}
		
		return ret;
	}
	
	/**
	 * Fetches the named config from GlobalUtils.ServerAddress on a worker thread and blocks until
	 * it finishes. It returns nothing: callers check nLastError, szLastError and the parsed fields
	 * afterwards. A null name starts no worker and leaves everything unchanged.
	 */
	public void Load(String name)
	{
		if(name!=null)
		{
		    try
		    {
		    	FileName=name;
		    	Thread thread=new Thread(new GetServerVerRunnable());
			    thread.start();
		    	latch.await();
		    }
	        catch(Exception e)
	        {
	        }
		    
		}
	}
	
	/**
	 * Parses the local copy of the config, fetches the loading texts, sets IsLocalConfigFile to 1,
	 * and finally releases latchlocal. Any exception outside the per-entry catches abandons the
	 * rest but still reaches the countDown.
	 */
	private class GetLocalConfigFileRunnable implements Runnable  
    {    
        public void run()  
        {
			try
			{
				String packageName=PhoneUpdate.Context.getPackageName();
				File root=PhoneUpdate.Context.getFilesDir();//private to the app
				// The path is built as <filesDir>/Android/Data/<package name>/files/<FileName>,
				// which is inside the app's private files directory.
				File exp=new File(root.toString()+"/Android/Data/"+packageName);
				
				String FullStr=exp.toString()+"/files/"+FileName;
				
				GlobalUtils.LogError("--Reading local configuration file "+FullStr);
				
				InputStream file = new FileInputStream(FullStr);
					
				// available() is taken as the file size, and a single read fills the buffer.
				int len = file.available();
					
				byte[] bytes = new byte[len];
				file.read(bytes);
				file.close();
				
				// Decodes with the platform default charset.
				String json = new String(bytes);
					
				// A leading byte order mark is removed so that JSONObject can parse the text.
				if (json != null && json.startsWith("\ufeff"))
                {
                    json = json.substring(1);
                }
					
				JSONObject jsonObj = new JSONObject(json);
				
				// UpdateMode, ServiceState, BaseApkName, BaseApkCRC, ApkName, ApkCRC, VerCode and
				// VerName are required. A missing one makes getString throw, and the parse stops
				// with the fields read so far already assigned.
				UpdateMode=Integer.parseInt(jsonObj.getString("UpdateMode"));
				ServiceState=Integer.parseInt(jsonObj.getString("ServiceState"));
				
				BaseApkName = jsonObj.getString("BaseApkName");
				BaseApkCRC = Long.parseLong(jsonObj.getString("BaseApkCRC"));
				// Optional keys are guarded by has(), so leaving them out keeps the current field
				// values.
				if(jsonObj.has("BaseApkCRCSecond"))
				    BaseApkCRCSecond = Long.parseLong(jsonObj.getString("BaseApkCRCSecond"));
				
				if(jsonObj.has("BaseObbName"))
					BaseObbName = jsonObj.getString("BaseObbName");
				if(jsonObj.has("BaseObbCRC"))
					BaseObbCRC = Long.parseLong(jsonObj.getString("BaseObbCRC"));
				if(jsonObj.has("BaseObbCRCSecond"))
					BaseObbCRCSecond = Long.parseLong(jsonObj.getString("BaseObbCRCSecond"));
				
				if(jsonObj.has("IsCleanTmpPath"))
					IsCleanTmpPath =Integer.parseInt(jsonObj.getString("IsCleanTmpPath"));
				
				ApkName = jsonObj.getString("ApkName");
				ApkCRC = Long.parseLong(jsonObj.getString("ApkCRC"));
				if(jsonObj.has("ApkCRCSecond"))
				   ApkCRCSecond = Long.parseLong(jsonObj.getString("ApkCRCSecond"));

				if(jsonObj.has("ObbName"))
				   ObbName = jsonObj.getString("ObbName");
				if(jsonObj.has("ObbCRC"))
                   ObbCRC = Long.parseLong(jsonObj.getString("ObbCRC"));
				if(jsonObj.has("ObbCRCSecond"))
                   ObbCRCSecond = Long.parseLong(jsonObj.getString("ObbCRCSecond"));
				
				ApkVerCode=Integer.parseInt(jsonObj.getString("VerCode"));
				ApkVerName = jsonObj.getString("VerName");
				if(jsonObj.has("ApkLength"))
					ApkLength=Integer.parseInt(jsonObj.getString("ApkLength"));
				if(jsonObj.has("ApkLengthThreshold"))
					ApkLengthThreshold=Integer.parseInt(jsonObj.getString("ApkLengthThreshold"));
				if(jsonObj.has("ObbLength"))
					ObbLength=Integer.parseInt(jsonObj.getString("ObbLength"));
				
				// Replacing the shared server address here affects everything that runs later,
				// including the loadingtext.json download below, which then goes to the new
				// address.
				if(jsonObj.has("UpdateAddress"))
			    {
				    GlobalUtils.ServerAddress=jsonObj.getString("UpdateAddress");
			    }

				GlobalUtils.LogError(String.format("--下载器服务器地址<%s>",GlobalUtils.ServerAddress));
				GlobalUtils.LogError(String.format("--原始APK的名称=%s",BaseApkName));
				GlobalUtils.LogError(String.format("--原始APK的CRC=%d",BaseApkCRC));
				GlobalUtils.LogError(String.format("--原始APK的CRCSecond=%d",BaseApkCRCSecond));
				GlobalUtils.LogError(String.format("--原始APK的IsCleanTmpPath=%d",IsCleanTmpPath));
				GlobalUtils.LogError(String.format("--最新APK的名称=%s",ApkName));
				GlobalUtils.LogError(String.format("--最新APK的CRC=%d",ApkCRC));
				GlobalUtils.LogError(String.format("--最新APK的CRCSecond=%d",ApkCRCSecond));
				GlobalUtils.LogError(String.format("--最新APK的VerCode=%d",ApkVerCode));
				GlobalUtils.LogError(String.format("--最新APK的VerName=%s",ApkVerName));
				GlobalUtils.LogError(String.format("--最新APK的ApkLength=%d",ApkLength));
				GlobalUtils.LogError(String.format("--最新APK的ApkLengthThreshold=%d",ApkLengthThreshold));
				GlobalUtils.LogError(String.format("--原始OBB的名称=%s",BaseObbName));
				GlobalUtils.LogError(String.format("--原始OBB的CRC=%d",BaseObbCRC));
				GlobalUtils.LogError(String.format("--原始OBB的CRCSecond=%d",BaseObbCRCSecond));
				GlobalUtils.LogError(String.format("--最新OBB的名称=%s",ObbName));
				GlobalUtils.LogError(String.format("--最新OBB的CRC=%d",ObbCRC));
				GlobalUtils.LogError(String.format("--最新OBB的CRCSecond=%d",ObbCRCSecond));
				GlobalUtils.LogError(String.format("--最新OBB的ApkLength=%d",ObbLength));
				
				// The expected form is an array of objects whose keys are decimal CRCs mapped to
				// {"dir":...,"name":...}. For example [{"12345":{"dir":"v2","name":"a.apk"}}]
				// stores key 12345L. Elements that are not objects are ignored.
				if(jsonObj.has("P2PUpdateListCRC"))
			    {
					JSONArray joArr=jsonObj.getJSONArray("P2PUpdateListCRC");
					for(int i=0;i<joArr.length();i++)
				    {
						// The outer try skips a whole bad array element, and the inner try skips
						// only one bad key. The other entries still load.
						try
			            {
					         if((joArr.get(i) instanceof JSONObject)) 
					         {
					             JSONObject jo=(JSONObject)joArr.get(i);
					             Iterator<String> keys=jo.keys();
					             while(keys.hasNext())
						         {
							         try
				                     {
							             String key1=keys.next();
							
								         JSONObject josub=jo.getJSONObject(key1);
							
				                         String dir=josub.getString("dir");
				                         String name=josub.getString("name");
				                
				                         p2pupdatelist value=new p2pupdatelist();
				                         value.dir=dir;
					                     value.name=name;
							
				                         P2PUpdateListCRC.put(Long.parseLong(key1),value);
							         }
							         catch(JSONException | NumberFormatException e)
							         {
							         }
						         }
					         }
				        }
				        catch(JSONException e)
				        {
				        }
				    }
			    }
				
				// Same layout as P2PUpdateListCRC, but the keys stay strings, so no
				// NumberFormatException can occur.
				if(jsonObj.has("P2PUpdateList"))
			    {
					JSONArray joArr=jsonObj.getJSONArray("P2PUpdateList");
					for(int i=0;i<joArr.length();i++)
				    {
						try
			            {
					         if((joArr.get(i) instanceof JSONObject)) 
					         {
					             JSONObject jo=(JSONObject)joArr.get(i);
					             Iterator<String> keys=jo.keys();
					             while(keys.hasNext())
						         {
							         try
				                     {
							             String key1=keys.next();
							
								         JSONObject josub=jo.getJSONObject(key1);
							
				                         String dir=josub.getString("dir");
				                         String name=josub.getString("name");
				                
				                         p2pupdatelist value=new p2pupdatelist();
				                         value.dir=dir;
					                     value.name=name;
							
				                         P2PUpdateList.put(key1,value);
							         }
							         catch(JSONException e)
							         {
							         }
						         }
					         }
				        }
				        catch(JSONException e)
				        {
				        }
				    }
			    }
				
				// Each element looks like {"name":"<decimal CRC>"}. A missing name or a
				// non-numeric value drops only that element.
				if(jsonObj.has("IgnoreCRCList"))
			    {
					JSONArray joArr=jsonObj.getJSONArray("IgnoreCRCList");
					for(int i=0;i<joArr.length();i++)
				    {
					    try
			            {
					         if((joArr.get(i) instanceof JSONObject)) 
					         {
					             JSONObject jo=(JSONObject)joArr.get(i);
					             String ver=jo.getString("name");
					             IgnoreCRCList.add(Long.parseLong(ver));
				             }
				        }
				        catch(JSONException | NumberFormatException e)
				        {
				        }
			        }
			    }
				
				// Each element's name field is appended as a version string. Duplicates are kept.
				if(jsonObj.has("IgnoreList"))
			    {
					JSONArray joArr=jsonObj.getJSONArray("IgnoreList");
					for(int i=0;i<joArr.length();i++)
				    {
					    try
			            {
					         if((joArr.get(i) instanceof JSONObject)) 
					         {
					             JSONObject jo=(JSONObject)joArr.get(i);
					             String ver=jo.getString("name");
					             IgnoreList.add(ver);
				             }
				        }
				        catch(JSONException e)
				        {
				        }
			        }
			    }
				
				if(jsonObj.has("ShowNoticeList"))
			    {
					JSONArray joArr=jsonObj.getJSONArray("ShowNoticeList");
					for(int i=0;i<joArr.length();i++)
				    {
					    try
			            {
					         if((joArr.get(i) instanceof JSONObject)) 
					         {
					             JSONObject jo=(JSONObject)joArr.get(i);
					             String ver=jo.getString("name");
					             ShowNoticeList.add(ver);
				             }
				        }
				        catch(JSONException e)
				        {
				        }
			        }
			    }
				
				// Each element is an object of secondCRC to primaryCRC string pairs. Both sides
				// are parsed to Long, and a pair fails as a whole if either side is not a number.
				if(jsonObj.has("OrigCRCSecond"))
			    {
					JSONArray joArr=jsonObj.getJSONArray("OrigCRCSecond");
					for(int i=0;i<joArr.length();i++)
				    {
						try
			            {
					         if((joArr.get(i) instanceof JSONObject)) 
					         {
					             JSONObject jo=(JSONObject)joArr.get(i);
					             Iterator<String> keys=jo.keys();
					             while(keys.hasNext())
						         {
							         try
				                     {
							             String key1=keys.next();
							
								         String key2=jo.getString(key1);
							
				                         OrigFilesCRCSecond.put(Long.parseLong(key1), Long.parseLong(key2));
							         }
							         catch(JSONException | NumberFormatException e)
							         {
							         }
						         }
					         }
				        }
				        catch(JSONException e)
				        {
				        }
				    }
			    }

				// OrigCRC has no has() guard, so a config without it throws here, skips everything
				// below (including the loading text), and leaves IsLocalConfigFile at 0.
				JSONArray joArr=jsonObj.getJSONArray("OrigCRC");
				for(int i=0;i<joArr.length();i++)
				{
					try
			        {
					    if((joArr.get(i) instanceof JSONObject)) 
					    {
					        JSONObject jo=(JSONObject)joArr.get(i);
					        Iterator<String> keys=jo.keys();
					        while(keys.hasNext())
						    {
							    try
				                {
							        String key1=keys.next();
							
								    String key2=jo.getString(key1);
							
				                    OrigFilesCRC.put(Long.parseLong(key1), key2);
							    }
							    catch(JSONException | NumberFormatException e)
							    {
							    }
						    }
					    }
				    }
				    catch(JSONException e)
				    {
				    }
				}
				
				// OrigVer is required in the same way. joArr is reused from OrigCRC.
				joArr=jsonObj.getJSONArray("OrigVer");
				for(int i=0;i<joArr.length();i++)
				{
					try
			        {
					    if((joArr.get(i) instanceof JSONObject)) 
					    {
					        JSONObject jo=(JSONObject)joArr.get(i);
					        Iterator<String> keys=jo.keys();
					        while(keys.hasNext())
						    {
							    try
				                {
							        String key1=keys.next();
							
								    String key2=jo.getString(key1);
							
				                    OrigFilesVer.put(key1, key2);
							    }
							    catch(JSONException e)
							    {
							    }
						    }
					    }
				    }
				    catch(JSONException e)
				    {
				    }
				}
				
				// The PatchCRC values are parsed to Long, and an unparseable value drops that key
				// only.
				if(jsonObj.has("PatchCRC"))
			    {
				    joArr=jsonObj.getJSONArray("PatchCRC");
				    for(int i=0;i<joArr.length();i++)
				    {
					    try
			            {
					        if((joArr.get(i) instanceof JSONObject)) 
					        {
					            JSONObject jo=(JSONObject)joArr.get(i);
					            Iterator<String> keys=jo.keys();
					            while(keys.hasNext())
						        {
							        try
				                    {
							            String key1=keys.next();
							
								        String key2=jo.getString(key1);
							
				                        PatchCRC.put(key1,Long.parseLong(key2));
							        }
							        catch(JSONException | NumberFormatException e)
							        {
							        }
						        }
					        }
				        }
				        catch(JSONException e)
				        {
				        }
				    }
			    }
				
				if(jsonObj.has("PatchCRCMap"))
			    {
				    joArr=jsonObj.getJSONArray("PatchCRCMap");
				    for(int i=0;i<joArr.length();i++)
				    {
					    try
			            {
					        if((joArr.get(i) instanceof JSONObject)) 
					        {
					            JSONObject jo=(JSONObject)joArr.get(i);
					            Iterator<String> keys=jo.keys();
					            while(keys.hasNext())
						        {
							        try
				                    {
							            String key1=keys.next();
							
								        String key2=jo.getString(key1);
								        
								        PatchCRCMap.put(key1, key2);
							        }
							        catch(JSONException e)
							        {
							        }
						        }
					        }
				        }
				        catch(JSONException e)
				        {
				        }
				    }
			    }
				
				if(jsonObj.has("PatchVerMap"))
			    {
				    joArr=jsonObj.getJSONArray("PatchVerMap");
				    for(int i=0;i<joArr.length();i++)
				    {
					    try
			            {
					        if((joArr.get(i) instanceof JSONObject)) 
					        {
					            JSONObject jo=(JSONObject)joArr.get(i);
					            Iterator<String> keys=jo.keys();
					            while(keys.hasNext())
						        {
							        try
				                    {
							            String key1=keys.next();
							
								        String key2=jo.getString(key1);
								        
								        PatchVerMap.put(key1, key2);
							        }
							        catch(JSONException e)
							        {
							        }
						        }
					        }
				        }
				        catch(JSONException e)
				        {
				        }
				    }
			    }
				
				
				// In this reader only the CRCPatch and RandomCRCList sections pass entry failures
				// to PrintException, which sets nLastError to 1. The other sections skip silently.
				if(jsonObj.has("CRCPatchCRC"))
			    {
				    joArr=jsonObj.getJSONArray("CRCPatchCRC");
				    for(int i=0;i<joArr.length();i++)
				    {
					    try
			            {
					        if((joArr.get(i) instanceof JSONObject)) 
					        {
					            JSONObject jo=(JSONObject)joArr.get(i);
					            Iterator<String> keys=jo.keys();
					            while(keys.hasNext())
						        {
							        try
				                    {
							            String key1=keys.next();
							
								        String key2=jo.getString(key1);
							
				                        CRCPatchCRC.put(key1,Long.parseLong(key2));
							        }
							        catch(JSONException | NumberFormatException e)
							        {
								        PrintException(e);
							        }
						        }
					        }
				        }
				        catch(JSONException e)
				        {
				        }
				    }
			    }
				
				if(jsonObj.has("CRCPatchCRCMap"))
			    {
				    joArr=jsonObj.getJSONArray("CRCPatchCRCMap");
				    for(int i=0;i<joArr.length();i++)
				    {
					    try
			            {
					        if((joArr.get(i) instanceof JSONObject)) 
					        {
					            JSONObject jo=(JSONObject)joArr.get(i);
					            Iterator<String> keys=jo.keys();
					            while(keys.hasNext())
						        {
							        try
				                    {
							            String key1=keys.next();
							
								        String key2=jo.getString(key1);
								        
								        CRCPatchCRCMap.put(key1, key2);
							        }
							        catch(JSONException e)
							        {
								        PrintException(e);
							        }
						        }
					        }
				        }
				        catch(JSONException e)
				        {
				        }
				    }
			    }
				
				if(jsonObj.has("CRCPatchVerMap"))
			    {
				    joArr=jsonObj.getJSONArray("CRCPatchVerMap");
				    for(int i=0;i<joArr.length();i++)
				    {
					    try
			            {
					        if((joArr.get(i) instanceof JSONObject)) 
					        {
					            JSONObject jo=(JSONObject)joArr.get(i);
					            Iterator<String> keys=jo.keys();
					            while(keys.hasNext())
						        {
							        try
				                    {
							            String key1=keys.next();
							
								        String key2=jo.getString(key1);
								        
								        CRCPatchVerMap.put(key1, key2);
							        }
							        catch(JSONException e)
							        {
								        PrintException(e);
							        }
						        }
					        }
				        }
				        catch(JSONException e)
				        {
				        }
				    }
			    }
				
				// The random CRC table is selected by the client's own version name, taken from
				// PhoneUpdate.ClientApkVerName.
				String verName=PhoneUpdate.ClientApkVerName;
				if(jsonObj.has("RandomCRCList"))
			    {
					JSONObject joobjrand=jsonObj.getJSONObject("RandomCRCList");
					
					if(joobjrand.has(verName))
				    {
				        JSONObject joobj=joobjrand.getJSONObject(verName);
				        // getInt throws JSONException when Count is missing or not numeric. There
				        // is no local catch, so this abandons the rest of the parse and
				        // IsLocalConfigFile stays 0.
				        joobj.getInt("Count");
					
						joArr=joobj.getJSONArray("Table");
					    for(int i=0;i<joArr.length();i++)
					    {
						    try
			                {
					            if((joArr.get(i) instanceof JSONObject)) 
					            {
					                JSONObject jo=(JSONObject)joArr.get(i);
					                Iterator<String> keys=jo.keys();
					                while(keys.hasNext())
						            {
							            try
				                        {
							                String key1=keys.next();
							
								            String key2=jo.getString(key1);
								            
								            // The limit of 30 only caps the number of pieces.
								            // Fields after the third are ignored, and fewer than
								            // three make fields[2] throw
								            // ArrayIndexOutOfBoundsException, which is caught
								            // below.
								            String[] fields = key2.split(",",30);
								            
								            randomcrclist value=new randomcrclist();
								            value.offset=Long.parseLong(fields[0]);
								            value.length=Long.parseLong(fields[1]);
								            value.crc=Long.parseLong(fields[2]);
								           
								            // A later duplicate key replaces the earlier range.
								            RandomCRCList.put(key1,value);
							            }
							            catch(JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e)
							            {
								            PrintException(e);
							            }
						            }
					            }
				            }
				            catch(JSONException e)
				            {
				            }
				        }
				    }
				}
				
                // The millisecond timestamp query gives each request a distinct URL, which lies
                // under the possibly updated server address.
                long timeTxt = System.currentTimeMillis();
		        String NewStrTxt = "loadingtext.json" + String.format("?%d",timeTxt);
		        String FullStrTxt = GlobalUtils.ServerAddress + NewStrTxt;
		        GlobalUtils.LogError(String.format("--Reading txt file<%s>", FullStrTxt));

		        HttpClient httpClientTxt = new DefaultHttpClient();
		        HttpGet httpGetTxt = new HttpGet(FullStrTxt); 
		        HttpParams paramsTxt = new BasicHttpParams();    
		        // Both the connection and socket read timeouts are 15 seconds. A stalled server
		        // delays the release of the latch by that long.
		        HttpConnectionParams.setConnectionTimeout(paramsTxt, 15000);    
		        HttpConnectionParams.setSoTimeout( paramsTxt, 15000 );   
		        HttpClientParams.setRedirecting(paramsTxt, true);
		        httpGetTxt.setParams(paramsTxt);
		        try
		        {
		            HttpResponse httpResponse = httpClientTxt.execute(httpGetTxt); 
		            byte[] bytesTxt = EntityUtils.toByteArray(httpResponse.getEntity());
		            httpClientTxt.getConnectionManager().shutdown();
		            String jsonTxt = new String(bytesTxt);
		            if (jsonTxt != null && jsonTxt.startsWith("\ufeff"))
                    {
                        jsonTxt = jsonTxt.substring(1);
                    }
		            JSONObject jsonObjTxt = new JSONObject(jsonTxt);
				
				    // Keys "1" through Count are probed in order, and missing ones are skipped.
				    // For example, Count "3" with keys "1" and "3" adds two strings. A Count of 0
				    // or less adds nothing.
				    int nCount = Integer.parseInt(jsonObjTxt.getString("Count"));
				    int index = 1;
			      
				    for (; index <= nCount; index++)
				    {
					    String temp = String.format("%d", index);
					    if (jsonObjTxt.has(temp))
					    {
					        Loadingtext.add(jsonObjTxt.getString(temp));
					    }
				    }
		        }
		        catch(Exception e)
		        {
		        }
				
				// Reached only when every required key parsed. This is the success flag that
				// LoadLocalConfigFile returns.
				IsLocalConfigFile=1;
				
			}
			catch(Exception e)
			{
			}
			
			// This runs after the outer catch, so it runs on success and on failure alike. Without
			// it LoadLocalConfigFile would block forever.
			latchlocal.countDown();
        }
	}
	
	/**
	 * Downloads and parses the server config, then fetches the loading texts, and releases latch.
	 * It reports a non-200 status as error 22 and a parse failure as error 11.
	 */
	private class GetServerVerRunnable implements Runnable  
    {    
        public void run()  
        {
			long time=System.currentTimeMillis();
			
			// The timestamp is added as a query so that each request differs. For example,
			// FileName "cfg.json" at millisecond 1000 becomes "cfg.json?1000", appended to
			// GlobalUtils.ServerAddress.
			String NewStr=FileName+String.format("?%d",time);
			String FullStr=GlobalUtils.ServerAddress+NewStr;
			
			GlobalUtils.LogError("Reading configuration file "+FullStr);
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(FullStr); 
			
			HttpParams params = new BasicHttpParams();    
	        HttpConnectionParams.setConnectionTimeout(params, 15000);    
	        HttpConnectionParams.setSoTimeout( params, 15000 );   
	        HttpClientParams.setRedirecting(params, true);
	        httpGet.setParams(params);
			
			try
		    {
			    HttpResponse httpResponse = httpClient.execute(httpGet);
			    
			    byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
			    // The connection is shut down once the body is in memory. The status line is still
			    // read afterwards from the response object.
			    httpClient.getConnectionManager().shutdown();
				
			    String json = new String(bytes);
			    
				int code=httpResponse.getStatusLine().getStatusCode();
				
				// Any status other than 200 stops the load before JSON parsing and leaves the
				// fields from earlier loads untouched.
				if(code!=200)
				{
					nLastError=22;
					// The response body becomes the error text, so callers see whatever the server
					// returned with the failing status.
					szLastError=json;
					GlobalUtils.LogError("HTTP Return Error: "+szLastError);
					// The latch must be released before this early return, or Load would wait
					// forever.
					latch.countDown();
					return;
				}
				
				if (json != null && json.startsWith("\ufeff"))
                {
                    json = json.substring(1);
                }
				
				JSONObject jsonObj = new JSONObject(json);
				
				// The required keys are the same as in the local reader, but the order differs.
				// Here VerCode and VerName are parsed before the OBB fields, so a bad OBB value
				// leaves the version fields already set.
				UpdateMode=Integer.parseInt(jsonObj.getString("UpdateMode"));
				ServiceState=Integer.parseInt(jsonObj.getString("ServiceState"));
				
				BaseApkName = jsonObj.getString("BaseApkName");
				BaseApkCRC = Long.parseLong(jsonObj.getString("BaseApkCRC"));
				if(jsonObj.has("BaseApkCRCSecond"))
				   BaseApkCRCSecond = Long.parseLong(jsonObj.getString("BaseApkCRCSecond"));
				
				if(jsonObj.has("IsCleanTmpPath"))
				   IsCleanTmpPath =Integer.parseInt(jsonObj.getString("IsCleanTmpPath"));
				
				if(jsonObj.has("BaseObbName"))
				   BaseObbName = jsonObj.getString("BaseObbName");
				if(jsonObj.has("BaseObbCRC"))
				   BaseObbCRC = Long.parseLong(jsonObj.getString("BaseObbCRC"));
			    if(jsonObj.has("BaseObbCRCSecond"))
				   BaseObbCRCSecond = Long.parseLong(jsonObj.getString("BaseObbCRCSecond"));
				
				ApkName = jsonObj.getString("ApkName");
				ApkCRC = Long.parseLong(jsonObj.getString("ApkCRC"));
				if(jsonObj.has("ApkCRCSecond"))
				   ApkCRCSecond = Long.parseLong(jsonObj.getString("ApkCRCSecond"));
				
				ApkVerCode=Integer.parseInt(jsonObj.getString("VerCode"));
				ApkVerName = jsonObj.getString("VerName");
				
				if(jsonObj.has("ObbName"))
				   ObbName = jsonObj.getString("ObbName");
				if(jsonObj.has("ObbCRC"))
				  ObbCRC = Long.parseLong(jsonObj.getString("ObbCRC"));
			    if(jsonObj.has("ObbCRCSecond"))
				  ObbCRCSecond = Long.parseLong(jsonObj.getString("ObbCRCSecond"));
				
				if(jsonObj.has("ApkLength"))
				   ApkLength=Integer.parseInt(jsonObj.getString("ApkLength"));
				if(jsonObj.has("ApkLengthThreshold"))
			    	ApkLengthThreshold=Integer.parseInt(jsonObj.getString("ApkLengthThreshold"));
			    
				if(jsonObj.has("ObbLength"))
				   ObbLength=Integer.parseInt(jsonObj.getString("ObbLength"));
				
				// This overrides the shared server address for the loading-text download below and
				// for any later use of GlobalUtils.ServerAddress.
				if(jsonObj.has("UpdateAddress"))
				{
					GlobalUtils.ServerAddress=jsonObj.getString("UpdateAddress");
				}
				
				GlobalUtils.LogError(String.format("下载器服务器地址<%s>",GlobalUtils.ServerAddress));
				GlobalUtils.LogError(String.format("原始APK的名称=%s",BaseApkName));
				GlobalUtils.LogError(String.format("原始APK的CRC=%d",BaseApkCRC));
				GlobalUtils.LogError(String.format("原始APK的CRCSecond=%d",BaseApkCRCSecond));
				GlobalUtils.LogError(String.format("原始APK的IsCleanTmpPath=%d",IsCleanTmpPath));
				GlobalUtils.LogError(String.format("最新APK的名称=%s",ApkName));
				GlobalUtils.LogError(String.format("最新APK的CRC=%d",ApkCRC));
				GlobalUtils.LogError(String.format("最新APK的CRCSecond=%d",ApkCRCSecond));
				GlobalUtils.LogError(String.format("最新APK的VerCode=%d",ApkVerCode));
				GlobalUtils.LogError(String.format("最新APK的VerName=%s",ApkVerName));
				GlobalUtils.LogError(String.format("最新APK的ApkLength=%d",ApkLength));
				GlobalUtils.LogError(String.format("最新APK的ApkLengthThreshold=%d",ApkLengthThreshold));
				GlobalUtils.LogError(String.format("原始OBB的名称=%s",BaseObbName));
				GlobalUtils.LogError(String.format("原始OBB的CRC=%d",BaseObbCRC));
				GlobalUtils.LogError(String.format("原始OBB的CRCSecond=%d",BaseObbCRCSecond));
				GlobalUtils.LogError(String.format("最新OBB的名称=%s",ObbName));
				GlobalUtils.LogError(String.format("最新OBB的CRC=%d",ObbCRC));
				GlobalUtils.LogError(String.format("最新OBB的CRCSecond=%d",ObbCRCSecond));
				GlobalUtils.LogError(String.format("最新OBB的ApkLength=%d",ObbLength));
				
				// Same structure and per-entry error handling as the local reader.
				if(jsonObj.has("P2PUpdateListCRC"))
			    {
				    JSONArray joArr=jsonObj.getJSONArray("P2PUpdateListCRC");
				    for(int i=0;i<joArr.length();i++)
				    {
					    try
		                {
				            if((joArr.get(i) instanceof JSONObject)) 
				            {
				                JSONObject jo=(JSONObject)joArr.get(i);
				                Iterator<String> keys=jo.keys();
				                while(keys.hasNext())
					            {
						            try
			                        {
						                String key1=keys.next();
						
							            JSONObject josub=jo.getJSONObject(key1);
						
			                            String dir=josub.getString("dir");
			                            String name=josub.getString("name");
			                
			                            p2pupdatelist value=new p2pupdatelist();
			                            value.dir=dir;
				                        value.name=name;
						
			                            P2PUpdateListCRC.put(Long.parseLong(key1),value);
						            }
						            catch(JSONException | NumberFormatException e)
						            {
						            }
					            }
				            }
			            }
			            catch(JSONException e)
			            {
			            }
			        }
		        }
				
				
				if(jsonObj.has("P2PUpdateList"))
			    {
				    JSONArray joArr=jsonObj.getJSONArray("P2PUpdateList");
				    for(int i=0;i<joArr.length();i++)
				    {
					    try
		                {
				            if((joArr.get(i) instanceof JSONObject)) 
				            {
				                JSONObject jo=(JSONObject)joArr.get(i);
				                Iterator<String> keys=jo.keys();
				                while(keys.hasNext())
					            {
						            try
			                        {
						                String key1=keys.next();
						
							            JSONObject josub=jo.getJSONObject(key1);
						
			                            String dir=josub.getString("dir");
			                            String name=josub.getString("name");
			                
			                            p2pupdatelist value=new p2pupdatelist();
			                            value.dir=dir;
				                        value.name=name;
						
			                            P2PUpdateList.put(key1,value);
						            }
						            catch(JSONException e)
						            {
						            }
					            }
				            }
			            }
			            catch(JSONException e)
			            {
			            }
			        }
		        }

		        
			    if(jsonObj.has("IgnoreCRCList"))
		        {
			        JSONArray joArr=jsonObj.getJSONArray("IgnoreCRCList");
			        for(int i=0;i<joArr.length();i++)
			        {
				        try
		                {
				            if((joArr.get(i) instanceof JSONObject)) 
				            {
				                JSONObject jo=(JSONObject)joArr.get(i);
				                String ver=jo.getString("name");
				                IgnoreCRCList.add(Long.parseLong(ver));
			                }
			            }
			            catch(JSONException | NumberFormatException e)
			            {
			            }
		            }
		        }
			    
			    if(jsonObj.has("IgnoreList"))
		        {
			        JSONArray joArr=jsonObj.getJSONArray("IgnoreList");
			        for(int i=0;i<joArr.length();i++)
			        {
				        try
		                {
				            if((joArr.get(i) instanceof JSONObject)) 
				            {
				                JSONObject jo=(JSONObject)joArr.get(i);
				                String ver=jo.getString("name");
				                IgnoreList.add(ver);
			                }
			            }
			            catch(JSONException e)
			            {
			            }
		            }
		        }
			    
			    if(jsonObj.has("ShowNoticeList"))
		        {
			        JSONArray joArr=jsonObj.getJSONArray("ShowNoticeList");
			        for(int i=0;i<joArr.length();i++)
			        {
				        try
		                {
				            if((joArr.get(i) instanceof JSONObject)) 
				            {
				                JSONObject jo=(JSONObject)joArr.get(i);
				                String ver=jo.getString("name");
				                ShowNoticeList.add(ver);
			                }
			            }
			            catch(JSONException e)
			            {
			            }
		            }
		        }
			    
			    if(jsonObj.has("OrigCRCSecond"))
		        {
			        JSONArray joArr=jsonObj.getJSONArray("OrigCRCSecond");
			        for(int i=0;i<joArr.length();i++)
			        {
				        try
		                {
				            if((joArr.get(i) instanceof JSONObject)) 
				            {
				                JSONObject jo=(JSONObject)joArr.get(i);
				                Iterator<String> keys=jo.keys();
				                while(keys.hasNext())
					            {
						            try
			                        {
						                String key1=keys.next();
						
							            String key2=jo.getString(key1);
						
			                            OrigFilesCRCSecond.put(Long.parseLong(key1), Long.parseLong(key2));
						            }
						            catch(JSONException | NumberFormatException e)
						            {
						            }
					            }
				            }
			            }
			            catch(JSONException e)
			            {
			            }
			        }
		        }

		        // Required just as in the local reader. A config without OrigCRC goes to the outer
		        // catch and sets error 11.
		        JSONArray joArr=jsonObj.getJSONArray("OrigCRC");
		        for(int i=0;i<joArr.length();i++)
		        {
			        try
		            {
				        if((joArr.get(i) instanceof JSONObject)) 
				        {
				            JSONObject jo=(JSONObject)joArr.get(i);
				            Iterator<String> keys=jo.keys();
				            while(keys.hasNext())
					        {
						        try
			                    {
						            String key1=keys.next();
						
							        String key2=jo.getString(key1);
						
			                        OrigFilesCRC.put(Long.parseLong(key1), key2);
						        }
						        catch(JSONException | NumberFormatException e)
						        {
						        }
					        }
				        }
			        }
			        catch(JSONException e)
			        {
			        }
			    }
				
			    joArr=jsonObj.getJSONArray("OrigVer");
		        for(int i=0;i<joArr.length();i++)
		        {
			        try
		            {
				        if((joArr.get(i) instanceof JSONObject)) 
				        {
				            JSONObject jo=(JSONObject)joArr.get(i);
				            Iterator<String> keys=jo.keys();
				            while(keys.hasNext())
					        {
						        try
			                    {
						            String key1=keys.next();
						
							        String key2=jo.getString(key1);
						
			                        OrigFilesVer.put(key1, key2);
						        }
						        catch(JSONException e)
						        {
						        }
					        }
				        }
			        }
			        catch(JSONException e)
			        {
			        }
			    }
				
				// The patch sections mirror the local reader key for key.
				if(jsonObj.has("PatchCRC"))
		        {
			        joArr=jsonObj.getJSONArray("PatchCRC");
			        for(int i=0;i<joArr.length();i++)
			        {
				        try
		                {
				            if((joArr.get(i) instanceof JSONObject)) 
				            {
				                JSONObject jo=(JSONObject)joArr.get(i);
				                Iterator<String> keys=jo.keys();
				                while(keys.hasNext())
					            {
						            try
			                        {
						                String key1=keys.next();
						
							            String key2=jo.getString(key1);
						
			                            PatchCRC.put(key1,Long.parseLong(key2));
						            }
						            catch(JSONException | NumberFormatException e)
						            {
						            }
					            }
				            }
			            }
			            catch(JSONException e)
			            {
			            }
			        }
		        }
			    
			    if(jsonObj.has("PatchCRCMap"))
			    {
			    	joArr=jsonObj.getJSONArray("PatchCRCMap");
			        for(int i=0;i<joArr.length();i++)
			        {
			        	try{
			        		   if((joArr.get(i) instanceof JSONObject)){
			        			   JSONObject jo=(JSONObject)joArr.get(i);
			                       Iterator<String> keys=jo.keys();
			                       while(keys.hasNext()){
			                    	   try{
			                    		   String key1=keys.next();
			                    		   String key2=jo.getString(key1);
			                    		   PatchCRCMap.put(key1,key2);
			                    		   
			                    	   }
			                    	   catch(JSONException e){
			        			        }
			                       }
			        		   }
			        	   }catch(JSONException e){
			           }
			        }
			    }
			    
			    if(jsonObj.has("PatchVerMap"))
			    {
			    	joArr=jsonObj.getJSONArray("PatchVerMap");
			        for(int i=0;i<joArr.length();i++)
			        {
			        	try{
			        		   if((joArr.get(i) instanceof JSONObject)){
			        			   JSONObject jo=(JSONObject)joArr.get(i);
			                       Iterator<String> keys=jo.keys();
			                       while(keys.hasNext()){
			                    	   try{
			                    		   String key1=keys.next();
			                    		   String key2=jo.getString(key1);
			                    		   PatchVerMap.put(key1,key2);
			                    		   
			                    	   }
			                    	   catch(JSONException e){
			        			        }
			                       }
			        		   }
			        	   }catch(JSONException e){
			           }
			        }
			    }
				
				// Unlike the local reader, the three CRCPatch sections here skip bad entries
				// silently and leave nLastError alone.
				if(jsonObj.has("CRCPatchCRC"))
		        {
			        joArr=jsonObj.getJSONArray("CRCPatchCRC");
			        for(int i=0;i<joArr.length();i++)
			        {
				        try
		                {
				            if((joArr.get(i) instanceof JSONObject)) 
				            {
				                JSONObject jo=(JSONObject)joArr.get(i);
				                Iterator<String> keys=jo.keys();
				                while(keys.hasNext())
					            {
						            try
			                        {
						                String key1=keys.next();
						
							            String key2=jo.getString(key1);
						
			                            CRCPatchCRC.put(key1,Long.parseLong(key2));
						            }
						            catch(JSONException | NumberFormatException e)
						            {
						            }
					            }
				            }
			            }
			            catch(JSONException e)
			            {
			            }
			        }
		        }
			    
			    if(jsonObj.has("CRCPatchCRCMap"))
			    {
			    	joArr=jsonObj.getJSONArray("CRCPatchCRCMap");
			        for(int i=0;i<joArr.length();i++)
			        {
			        	try{
			        		   if((joArr.get(i) instanceof JSONObject)){
			        			   JSONObject jo=(JSONObject)joArr.get(i);
			                       Iterator<String> keys=jo.keys();
			                       while(keys.hasNext()){
			                    	   try{
			                    		   String key1=keys.next();
			                    		   String key2=jo.getString(key1);
			                    		   CRCPatchCRCMap.put(key1,key2);
			                    		   
			                    	   }
			                    	   catch(JSONException e){
			        			        }
			                       }
			        		   }
			        	   }catch(JSONException e){
			           }
			        }
			    }
			    
			    if(jsonObj.has("CRCPatchVerMap"))
			    {
			    	joArr=jsonObj.getJSONArray("CRCPatchVerMap");
			        for(int i=0;i<joArr.length();i++)
			        {
			        	try{
			        		   if((joArr.get(i) instanceof JSONObject)){
			        			   JSONObject jo=(JSONObject)joArr.get(i);
			                       Iterator<String> keys=jo.keys();
			                       while(keys.hasNext()){
			                    	   try{
			                    		   String key1=keys.next();
			                    		   String key2=jo.getString(key1);
			                    		   CRCPatchVerMap.put(key1,key2);
			                    		   
			                    	   }
			                    	   catch(JSONException e){
			        			        }
			                       }
			        		   }
			        	   }catch(JSONException e){
			           }
			        }
			    }
			    
			    
			    // Only the RandomCRCList entry for the client's own version name is loaded. Bad
			    // range strings are recorded as error 1.
			    String verName=PhoneUpdate.ClientApkVerName;
			    if(jsonObj.has("RandomCRCList"))
			    {
			    	JSONObject joobjrand=jsonObj.getJSONObject("RandomCRCList");
				
				    if(joobjrand.has(verName))
			        {
			            JSONObject joobj=joobjrand.getJSONObject(verName);
			            // As in the local reader, a missing or non-numeric Count abandons the rest
			            // of this run through the outer catch, including the loading texts.
			            joobj.getInt("Count");
				
			            joArr=joobj.getJSONArray("Table");
				        for(int i=0;i<joArr.length();i++)
				        {
			                try
		                    {
				                if((joArr.get(i) instanceof JSONObject)) 
				                {
				                    JSONObject jo=(JSONObject)joArr.get(i);
				                    Iterator<String> keys=jo.keys();
				                    while(keys.hasNext())
					                {
						                try
			                            {
						                    String key1=keys.next();
						
							                String key2=jo.getString(key1);
							            
							                String[] fields = key2.split(",",30);
							            
							                randomcrclist value=new randomcrclist();
							                value.offset=Long.parseLong(fields[0]);
							                value.length=Long.parseLong(fields[1]);
							                value.crc=Long.parseLong(fields[2]);
							           
							                RandomCRCList.put(key1,value);
						                }
						                catch(JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e)
						                {
							                PrintException(e);
						                }
					                }
				                }
			                }
			                catch(JSONException e)
			                {
			                }
			            }
			        }
			    }
			    
			    // The download and parse of the loading texts match the local reader, except that
			    // a failure is recorded as error 12 and does not abort the load.
			    long timeTxt = System.currentTimeMillis();
		        String NewStrTxt = "loadingtext.json" + String.format("?%d",timeTxt);
		        String FullStrTxt = GlobalUtils.ServerAddress + NewStrTxt;
		        GlobalUtils.LogError(String.format("Reading txt file<%s>", FullStrTxt));

		        HttpClient httpClientTxt = new DefaultHttpClient();
		        HttpGet httpGetTxt = new HttpGet(FullStrTxt); 
		        HttpParams paramsTxt = new BasicHttpParams();    
		        HttpConnectionParams.setConnectionTimeout(paramsTxt, 15000);    
		        HttpConnectionParams.setSoTimeout( paramsTxt, 15000 );   
		        HttpClientParams.setRedirecting(paramsTxt, true);
		        httpGetTxt.setParams(paramsTxt);
		        try
		        {
		            HttpResponse httpResponseTxt = httpClientTxt.execute(httpGetTxt); 
		            byte[] bytesTxt = EntityUtils.toByteArray(httpResponseTxt.getEntity());
		            httpClientTxt.getConnectionManager().shutdown();
		            String jsonTxt = new String(bytesTxt);
		            if (jsonTxt != null && jsonTxt.startsWith("\ufeff"))
                    {
                        jsonTxt = jsonTxt.substring(1);
                    }
		            JSONObject jsonObjTxt = new JSONObject(jsonTxt);
				
				    int nCount = Integer.parseInt(jsonObjTxt.getString("Count"));
				    int index = 1;
			      
				    for (; index <= nCount; index++)
				    {
					    String temp = String.format("%d", index);
					    if (jsonObjTxt.has(temp))
					    {
					        Loadingtext.add(jsonObjTxt.getString(temp));
					    }
				    }
		        }
		        catch(Exception e)
		        {
			        PrintException(e,12);
		        }
			}
			catch(Exception e)
		    {
			    // This records error 11 only when the exception has a message. Otherwise
			    // nLastError keeps its previous value.
			    PrintException(e,11);
		    }
			
			// This runs on both success and failure after the outer catch, and it releases the
			// caller blocked in Load.
			latch.countDown();
        }
	}   
	
	/**
	 * This records code 1 and the message, but only for a non-null exception with a non-null
	 * message. It overwrites any earlier error.
	 */
	private void PrintException(Exception e)
	{
		if(e!=null)
		{
			if(e.getMessage()!=null)
			{
				nLastError=1;
				szLastError=e.getMessage();
				GlobalUtils.LogError("PrintException : "+szLastError);
			}
		}
	}
	
	/**
	 * This is the same as the one-argument form, but it stores the given code, such as 11 or 12,
	 * in nLastError.
	 */
	private void PrintException(Exception e, int ErrorID)
	{
		if(e!=null)
		{
			if(e.getMessage()!=null)
			{
				nLastError=ErrorID;
				szLastError=e.getMessage();
				GlobalUtils.LogError("PrintException : "+szLastError);
			}
		}
	}
	 
    /**
     * Runs a shell command through Runtime.exec and returns everything it wrote to standard
     * output. I/O and interrupt failures are rethrown unchecked as RuntimeException. Standard
     * error is not read.
     */
    public String GetSysteminfo()
    {
    	Process process = null;
    	 
    	try {
    		process = Runtime.getRuntime().exec("adb shell dumpsys SurfaceFlinger");
    		
    		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    		char[] buffer = new char[4096];
    		StringBuffer output = new StringBuffer();
    		int read;

    		// This reads in 4096-character chunks until end of stream and appends only the count
    		// actually read on each pass.
    		while ((read = reader.read(buffer)) > 0) {
    		    output.append(buffer, 0, read);
    	    }
    		// 使用完毕后，记得要把BufferedReader对象关掉,释放内存。
    		 reader.close();
    		 
    		  // Draining the output before waitFor keeps the child process from blocking on a full
    		  // output pipe.
    		  process.waitFor();
    		 return output.toString();
    		 } catch (IOException e) {
    		             throw new RuntimeException(e);
    		         } catch (InterruptedException e) {
    		             throw new RuntimeException(e);
    		         }
    }
    
    
    /**
     * POSTs jsonArgs as the request body to httpUrl and returns the response text for a 200
     * status. It returns null for any other status or for any exception. The context argument is
     * not used by the code shown.
     */
    public String postSystemInfo(String httpUrl,String jsonArgs,Context context)
   {
	   InputStream input = null;
	   InputStreamReader isr = null;
	   BufferedReader buffer = null;
	   StringBuffer sb = null;
	   GlobalUtils.LogError("post:"+httpUrl);
	   try{
		     HttpPost httpRequest =new HttpPost(httpUrl);
		     // The JSON text is sent as a plain string entity, and no content type is set here.
		     StringEntity se=new StringEntity(jsonArgs);//将请求参数转成StringEntity
		     httpRequest.setEntity(se);
			 HttpClient httpClient=new DefaultHttpClient();
			 HttpResponse httpResponse=httpClient.execute(httpRequest);
			 int code = httpResponse.getStatusLine().getStatusCode();
			 GlobalUtils.LogError("postCode= "+code);

		  // Only a 200 response is read. For any other status sb stays null, and the method
		  // returns null below.
		  if(code == 200){
		      input = httpResponse.getEntity().getContent();
		      isr = new InputStreamReader(input);
		      buffer = new BufferedReader(isr, 10240);
		      String inputLine ;
		      sb = new StringBuffer();
		      // readLine strips line terminators, so a multi-line body comes back joined into one
		      // line.
		      while ((inputLine = buffer.readLine()) != null) {
		    	  sb.append(inputLine);
		    	}        
		  }
		  httpClient.getConnectionManager().shutdown();
	   }catch(Exception e)
	   {
		   GlobalUtils.LogError("HttpClient post data error");
		   return null;
	   }finally {
		// The reader, the stream reader and the raw stream are closed on every path, and
		// exceptions during closing are ignored. A return from the catch block still runs this
		// cleanup first.
		try {
			if (buffer != null) {
				buffer.close();
			}
			if (isr != null) {
				isr.close();
			}
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
		}
	}
	// non-200 response: nothing was read
	if (sb == null) {
		return null;
	}
	// The whole response body is logged before it is returned.
	GlobalUtils.LogError("PostData:"+sb.toString());
	return sb.toString();
  }
}
